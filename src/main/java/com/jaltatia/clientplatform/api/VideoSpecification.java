/*
 * Read-only width, height and fps of one getSupportedCameraCaptureResolutions entry.
 */
package com.jaltatia.clientplatform.api;

public interface VideoSpecification
{
    int getWidth();

    int getHeight();

    int getFps();

}
