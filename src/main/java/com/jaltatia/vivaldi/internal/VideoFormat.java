package com.jaltatia.vivaldi.internal;

import java.io.Serializable;

/**
 * VideoFormat specifies video size and frame rate.
 * 
 */
public interface VideoFormat extends Serializable {
    /**
     * Serializable, so implementing fields must be serializable too; the Resolution enum
     * serializes by its name.
     */
    public Resolution getResolution();
    public int getFrameRate();
}
