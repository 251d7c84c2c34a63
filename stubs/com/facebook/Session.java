/*
 * Stand-in for the Facebook SDK's Session (a sign-in service that can't be had here): only the
 * members that the app calls. Opening a session moves it to OPENED with an access token that this
 * stand-in makes, then calls the callback; closing it clears the token. No one is asked to log in.
 */
package com.facebook;

import android.content.Context;
import android.os.Bundle;

import java.io.Serializable;
import java.util.UUID;

public class Session implements Serializable {

    private static Session activeSession;
    private SessionState state = SessionState.CREATED;
    private String accessToken;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class Builder {
        public Builder(Context context) {
        }

        /**
         * Ignores the application id, which the SDK's builder keeps for the session.
         */
        public Builder setApplicationId(String applicationId) {
            return this;
        }

        public Session build() {
            return new Session();
        }
    }

    public static class OpenRequest {
        private StatusCallback callback;

        public OpenRequest(Context context) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    /**
     * The session saved in the bundle under this class's name, or null.
     */
    public static Session restoreSession(Context context, Object cachingStrategy, StatusCallback callback, Bundle bundle) {
        return (Session) bundle.getSerializable(Session.class.getName());
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    /**
     * Ignores allowLoginUI and always opens; the SDK opens nothing and returns null when login UI
     * isn't allowed and no token is cached.
     */
    public static Session openActiveSession(Context context, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session();
        setActiveSession(session);
        session.openForRead(new OpenRequest(context).setCallback(callback));
        return session;
    }

    public void openForRead(OpenRequest request) {
        accessToken = UUID.randomUUID().toString();
        state = SessionState.OPENED;
        request.callback.call(this, state, null);
    }

    public void closeAndClearTokenInformation() {
        accessToken = null;
        state = SessionState.CLOSED;
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public boolean isClosed() {
        return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
