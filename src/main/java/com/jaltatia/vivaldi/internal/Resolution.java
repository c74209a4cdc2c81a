/*
 * A fixed set of video sizes, each holding a width and a height. toString gives a label such as
 * "640x480", and fromDimensions maps a pair of numbers back to a constant.
 */
package com.jaltatia.vivaldi.internal;

public enum Resolution {
    @Deprecated
    RESOLUTION_174x144(174, 144),
    // QCIF (Quarter CIF)
    RESOLUTION_176x144(176, 144),
    // CIF (Common Intermediate Format)
    RESOLUTION_352x288(352, 288),
    RESOLUTION_640x480(640, 480),
    RESOLUTION_960x720(960, 720),
    // HDTV (720p)
    RESOLUTION_1280x720(1280, 720);
    
    private int width;
    private int height;
    
    private Resolution(int width, int height) {
        this.width = width;
        this.height = height;
    }
    
    /**
     * Returns a boxed Integer, so comparing two results with == tests identity and can fail for
     * equal values such as 640.
     */
    public Integer getWidth() {
        return width;
    }
    
    public Integer getHeight() {
        return height;
    }
    
    public String toString() {
        return this.width + "x" + this.height;
    }
    
    /**
     * A linear scan that needs both values to match exactly and in order: (640, 480) returns
     * RESOLUTION_640x480, while (480, 640) throws.
     */
    public static Resolution fromDimensions(int width, int height) {
        for (Resolution resolution : Resolution.values()) {
            if (resolution.width == width && resolution.height == height) {
                return resolution;
            }
        }
        throw new ResolutionNotFoundException("Resolution: " + width + "x" + height + " not found.");
    }
}
