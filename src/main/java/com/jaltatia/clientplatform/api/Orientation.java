/*
 * Maps each quarter turn to its angle in degrees and back; getAngle and valueOf(int) undo each
 * other over 0, 90, 180 and 270.
 */
package com.jaltatia.clientplatform.api;

/**
 * Camera capture orientation, clockwise.
 */
public enum Orientation
{
    ZERO(0), NINETY(90), ONE_EIGHTY(180), TWO_SEVENTY(270);

    private final int angle;

    Orientation(int angle)
    {
        this.angle = angle;
    }

    public int getAngle()
    {
        return angle;
    }

    /**
     * @param degrees one of 0, 90, 180 and 270
     */
    public static Orientation valueOf(int degrees)
    {
        // Linear search over the four constants: 90 returns NINETY, while 45, 360 or -90 match
        // none and fall through to the throw.
        for (Orientation orientation : values())
        {
            if (orientation.angle == degrees)
            {
                return orientation;
            }
        }
        throw new IllegalArgumentException("No orientation of " + degrees + " degrees");
    }
}
