package com.jaltatia.clientplatform.api;

/**
 * BaseClientPlatformImpl answers getUserAgentBrowser with the fixed "Android" and
 * getUserAgentVersion with the OS release string.
 */
public interface BaseClientPlatform
{
    /**
     * Gets the version of this SDK.
     * 
     * @return the version of this SDK
     */
    String getVersion();

    /**
     * Gets the user agent browser
     * <p>
     * Get the user agent browser for the even package Subscribe partial notifications for dialog etc.
     * 
     * @return the user agent browser
     */
    String getUserAgentBrowser();

    /**
     * Gets the user agent version
     * 
     * @return the user agent version for the even package SUBSCRIBE partial notifications for dialog etc
     */
    String getUserAgentVersion();
}
