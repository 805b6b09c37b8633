package com.alvetec.viplibrary;

import android.graphics.Point;

/**
 * Four corner points of a quadrilateral. The no-argument constructor puts every corner at (0, 0).
 */
public class VIPQuadrilateral
{
    public Point topLeft;
    public Point topRight;
    public Point bottomLeft;
    public Point bottomRight;

    public VIPQuadrilateral()
    {
        topLeft = new Point();
        topRight = new Point();
        bottomLeft = new Point();
        bottomRight = new Point();
    }

    /**
     * Stores the given Point objects themselves, so later changes to them show through here.
     */
    public VIPQuadrilateral(Point topLeft, Point topRight, Point bottomLeft, Point bottomRight)
    {
        this.topLeft = topLeft;
        this.topRight = topRight;
        this.bottomLeft = bottomLeft;
        this.bottomRight = bottomRight;
    }

    /**
     Compute the angle created by the lines between the anchor and the p1, anchor and p2
     points
     @param anchor apex
     @param p1 arm
     @param p2 arm
     @return the angle in degrees
     */
    public static double getAngle(Point anchor, Point p1, Point p2)
    {
        // Result lies in 0 to 180; for example, anchor (0,0), p1 (1,0), p2 (0,1) gives 90. If p1
        // or p2 equals anchor, a length is 0 and the result is NaN.
        double
            nDot = (p1.x - anchor.x) * (p2.x - anchor.x) + (p1.y - anchor.y) * (p2.y - anchor.y),
            nLen1 = Math.hypot(p1.x - anchor.x, p1.y - anchor.y),
            nLen2 = Math.hypot(p2.x - anchor.x, p2.y - anchor.y);
        return Math.acos(nDot /  (nLen1 * nLen2)) * (180.0 / Math.PI);
    }
}
