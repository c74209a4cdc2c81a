/*
 * The two sides of a call; frameSizeChanged uses it to say whose frame changed.
 */
package com.jaltatia.clientplatform.api;

/**
 * Whose video a view shows.
 */
public enum Participant
{
    LOCAL, REMOTE
}
