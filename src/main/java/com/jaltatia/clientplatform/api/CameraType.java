/*
 * Names the two cameras a caller can choose between, by facing.
 */
package com.jaltatia.clientplatform.api;

public enum CameraType
{
    FRONT, BACK
}
