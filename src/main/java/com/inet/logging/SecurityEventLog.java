package com.inet.logging;

import com.inet.http.servlet.SessionStore;

import java.util.Locale;

/**
 * Log of security related events like successful or failed login attempts.
 * 
 */
public enum SecurityEventLog
{

    /** successful user login. */
    UserLogin,
    /** user logout. */
    UserLogout,
    /** failed login atempt because the user is deactivated. */
    DeactivatedUser,
    /** failed login atempt. */
    LoginFailed,
    /** The session finished. */
    SessionDestroyed,
    /** The request had invalid session cookie. */
    InvalidSessionCookie,
    /** The creation of this account was blocked. */
    CreationBlocked;

    /**
     * This registers the log under the name "security" when the class loads. Loading a second log
     * with the same name throws IllegalStateException.
     */
    private final static EventLog<SecurityEventLog> eventLog = EventLog.register("security");

    /**
     * Log this event.
     *
     * @param params
     *            arguments to the log message
     */
    public void log(Object... params)
    {
        String msg = SystemEventLog.MSG.getMsg(Locale.getDefault(), "eventlog." + name(), params);
        // The message is resolved in the server's default locale. The client's remote address is
        // passed as the single extra column.
        eventLog.log(this, msg, null, getRemoteAddress());
    }

    private static String getRemoteAddress()
    {
        try {
            // Outside a request context this may fail, and the entry is then logged with a null
            // address.
            return SessionStore.getRemoteAddr();
        } catch (Throwable e) {
            return null;
        }
    }
}
