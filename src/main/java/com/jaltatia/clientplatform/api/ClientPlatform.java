/*
 * Returns the full Device and User rather than their audio-only counterparts.
 */
package com.jaltatia.clientplatform.api;

/**
 * Platform for voice and video calls, from ClientPlatformFactory.getClientPlatformInterface.
 */
public interface ClientPlatform extends BaseClientPlatform
{
    Device getDevice();

    User getUser();
}
