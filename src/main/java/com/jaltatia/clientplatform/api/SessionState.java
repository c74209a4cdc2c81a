/*
 * A new session is IDLE and becomes INITIATING on start; calls finish as ENDED or FAILED.
 */
package com.jaltatia.clientplatform.api;

public enum SessionState
{
    IDLE, INITIATING, REMOTE_ALERTING, ESTABLISHED, ENDED, FAILED
}
