/*
 * Stand-in for the Facebook SDK's SessionState (a sign-in service that can't be had here): only
 * the states that the app reads or that the stand-in Session moves to.
 */
package com.facebook;

public enum SessionState {
    /**
     * Lacks the SDK's OPENING and OPENED_TOKEN_UPDATED states.
     */
    CREATED, CREATED_TOKEN_LOADED, OPENED, CLOSED_LOGIN_FAILED, CLOSED
}
