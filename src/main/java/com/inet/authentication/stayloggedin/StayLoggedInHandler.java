package com.inet.authentication.stayloggedin;

import com.inet.annotations.JsonData;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.cache.MemoryStoreMap;
import com.inet.http.ExpandableHttpSessionListener;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.lib.util.PasswordHashing;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.SecurityEventLog;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceListener;
import com.inet.plugin.veto.VetoManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Handle "stay logged in" for multiple devices.
 */
public class StayLoggedInHandler {

    private static final String                      COOKIE                   = "SID";

    private static final int                         MAX_LOGIN_TIME_SECONDS   = 28 * 24 * 60 * 60;                                       // 28 days

    private static final int                         MAX_SESSION_COUNT        = 100;

    private static final Json                        json                     = new Json();

    private static final MemoryStoreMap<StayLoggedInSession, String[]> sessionTokens = new MemoryStoreMap<>();

    static {
        // limit how long the tokens stay in the memory map
        sessionTokens.setTimeout(2, false);
        Persistence.getInstance().registerListener(new NodeEventListener());
    }

    /**
     * Append the login cookie to the response. If we have another cookie then delete the old cookie.
     *
     * @param loginProvider the name of the LoginProcessor responsible for this cookie
     * @param request the servlet request with the login cookie
     * @param response the servlet response to add the modified/new login cookie
     * @param addNewSession true to validate the token of the cookie and store a renewed session
     * @return true if a user is logged in
     */
    public static boolean handleCookie(String loginProvider, @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, boolean addNewSession) {
        if (VetoManager.getInstance().isCurrentlyVetoed()) {
            return false;
        }
        GUID currentLoginAccountId = UserManager.getInstance().getCurrentUserAccountID();
        // The cookie name includes the local port, so servers on different ports of one host keep
        // separate cookies.
        String cookieName = COOKIE + request.getLocalPort();
        // read tokens from cookie
        String[] tokens = findTokensInCookie(request);
        // A cookie only counts when it decodes to exactly three non-null parts: user ID, client ID
        // and token value.
        if (tokens != null) {
            // ensure that this cookie really fits to the logged in user
            String userId = tokens[0];
            // The cookie belongs to another account than the one currently logged in. Its
            // server-side entry is removed, and the cookie is replaced as if no cookie had been
            // sent.
            if (currentLoginAccountId != null && !StringFunctions.isEmpty(userId) && !userId.equals(currentLoginAccountId.toString())) {
                updateLoginToken(null, tokens, request, false); // delete token
                tokens = null;
            }
        }
        if (tokens == null) {
            // new login
            if (currentLoginAccountId == null) {
                return false;
            }
            if (loginProvider == null) {
                return false;
            }
            // generate/update login token
            tokens = new String[3];
            tokens[0] = currentLoginAccountId.toString();
        }
        // validate token in cookie and renew it with a new value. This should
        // frustrate anyone who tries to replay a copied cookie value.
        updateLoginToken(loginProvider, tokens, request, addNewSession);
        // An empty value means the token was rejected or the account is gone. The cookie is then
        // expired through max age 0.
        String value = encodeTokens(tokens);
        Cookie cookie = new Cookie(cookieName, value);
        cookie.setHttpOnly(true);
        cookie.setPath("/");
        if (StringFunctions.isEmpty(value)) {
            cookie.setMaxAge(0);
            LoginProcessor.LOGGER.debug( "Delete login cookie" );//$NON-NLS-1$
        } else {
            cookie.setMaxAge(MAX_LOGIN_TIME_SECONDS);
            LoginProcessor.LOGGER.debug( "Send new login cookie" );//$NON-NLS-1$
        }
        response.addCookie(cookie);
        // updateLoginToken clears tokens[0] whenever the user may not stay logged in.
        return !StringFunctions.isEmpty(tokens[0]);
    }

    @Nullable
    private static String[] findTokensInCookie(@Nonnull HttpServletRequest request) {
        String cookieName = COOKIE + request.getLocalPort();
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (cookieName.equals(cookie.getName())) {
                    return decodeTokens(cookie.getValue());
                }
            }
        }
        return null;
    }

    private static void updateLoginToken(String providerName, @Nonnull String[] tokens, HttpServletRequest request, boolean validateCookie) {
        GUID user = GUID.valueOf(tokens[0]);
        UserManager manager = UserManager.getInstance();
        UserAccount account = manager.getUserAccount(user);
        // For missing or inactive accounts the stored sessions are left untouched, but the cookie
        // is still cleared.
        if (account == null || !account.isActive()) {
            tokens[0] = null;
            return;
        }
        // Runs as an update of the stored JSON list of sessions for this user. Stored data that
        // cannot be parsed is replaced by an empty list, so a corrupt field drops all remembered
        // devices instead of failing the login.
        manager.updateUserData(user, FieldStayLoggedIn.INSTANCE, s -> {
            List<StayLoggedInSession> sessions;
            try {
                sessions = json.fromJson(s, new JsonParameterizedType(ArrayList.class, StayLoggedInSession.class));
            } catch (Throwable e) {
                sessions = new ArrayList<>();
            }
            String[] existingTokens = null;
            String provider = providerName;
            String clientId = tokens[1];
            // A cookie without a client ID counts as correct, because there is nothing to check
            // yet. A client ID that matches no stored session leaves this false.
            boolean isCorrectToken = clientId == null;

            // remove existing token set if available
            long outdatedDate = System.currentTimeMillis() - (MAX_LOGIN_TIME_SECONDS * 1000l);
            for (Iterator<StayLoggedInSession> iterator = sessions.iterator(); iterator.hasNext();) {
                StayLoggedInSession session = iterator.next();
                if (session.getLastUse() < outdatedDate) {
                    iterator.remove();
                    if (LoginProcessor.LOGGER.isDebug()) {
                        LoginProcessor.LOGGER.debug( "Login token removed because outdated: user: " + account.getDisplayName()//$NON-NLS-1$
                             + "; os: " + session.getOS() + "; browser: " + session.getBrowser() + "; date: " + new Timestamp(session.getLastUse()));//$NON-NLS-1$ //$NON-NLS-2$
                    }
                } else if (clientId != null && clientId.equals(session.getClientID())) {
                    // The matching entry is always removed here. When the token is accepted, a
                    // fresh entry with the new token is added below. Otherwise the device stays
                    // forgotten.
                    iterator.remove();
                    provider = session.getProvider();
                    if (validateCookie) {
                        // we found a matching token
                        // now validate its content or ensure that it is already known
                        existingTokens = sessionTokens.get(session);
                        final String sessionProvider = provider;
                        if (existingTokens == null && !PasswordHashing.isMatching(session.getHashToken(), tokens[2].toCharArray())) {
                            // an other client send a wrong token -> invalidate the current session
                            isCorrectToken = false;
                            tokens[1] = clientId = null;
                            try (UserAccountScope use = UserAccountScope.create(user)) {
                                SecurityEventLog.InvalidSessionCookie.log();
                            }
                        } else if (!LoginManager.getAllAuthenticationDescriptions().stream().anyMatch(d -> sessionProvider.equals(d.getName()))) {
                            isCorrectToken = false;
                            tokens[1] = clientId = null;
                            try (UserAccountScope use = UserAccountScope.create(user)) {
                                SecurityEventLog.InvalidSessionCookie.log();
                            }
                        } else {
                            // both token number match -> all fine
                            isCorrectToken = true;
                            LoginProcessor.LOGGER.debug("Login token validated");//$NON-NLS-1$
                        }
                    }
                    // Client IDs are unique per user, so the scan stops at the first match.
                    // Outdated entries after it stay until a later call.
                    break;
                }
            }
            // A rejected cookie is not the end when a provider was passed in. That means a real
            // login just happened, so a brand new client ID is issued for it.
            if (validateCookie && !isCorrectToken && providerName != null && tokens[0] != null) {
                provider = providerName;
                clientId = null;
                isCorrectToken = true;
            }
            // generate/update login token
            if (validateCookie && isCorrectToken) {
                // when we have a existing token we use it and skip all new token creation
                if (existingTokens != null) {
                    // Only the token value is reused. The client ID in tokens[1] is already the
                    // matching one from the cookie.
                    tokens[2] = existingTokens[2];
                } else {
                    if (clientId == null) {
                        tokens[1] = GUID.generateNew().toString(); // client ID
                    }
                    tokens[2] = GUID.generateNew().toString();  // token value
                }
                StayLoggedInSession session = new StayLoggedInSession(request, provider, tokens);
                // The session is also stored as an attribute of the HTTP session. This lets
                // getActiveSession find it without a cookie, and lets invalidateHttpSessions end
                // it.
                sessionTokens.put(session, tokens);
                request.getSession().setAttribute(StayLoggedInSession.class.getName(), session);
                sessions.add(session);
            } else {
                // tokens[0] set to null tells the caller to delete the cookie and report no login.
                tokens[0] = null;
            }
            // The oldest entry is dropped first. Only one is removed per call, since at most one
            // entry is added.
            if (sessions.size() > MAX_SESSION_COUNT) {
                sessions.remove(0);
            }
            return json.toJson(sessions);
        });
        // Runs when there was no explicit provider, so the login came from the cookie. The session
        // is then switched to the account's non-session login processor, which fixes its timeout.
        if (!StringFunctions.isEmpty(tokens[0]) && providerName == null) {
            // session login.. so ensure that session timeout for this login is correctly set.
            LoginManager.setCurrentLoginProcessor(request, manager.getNonSessionLoginProcessor(user));
        }
    }

    private static String encodeTokens(String[] tokens) {
        if (tokens == null || StringFunctions.isEmpty(tokens[0])) {
            return "";
        }
        // ISO-8859-1 is used here and on decoding as well. Only GUID strings are stored, so no
        // characters are lost.
        byte[] bytes = json.toJson(tokens).getBytes(StandardCharsets.ISO_8859_1);
        return Base64.getUrlEncoder().encodeToString(bytes);
    }

    /**
     * Returns null for empty, non-Base64, non-JSON or incomplete values. The caller then treats
     * the request as having no cookie.
     */
    private static String[] decodeTokens(@Nullable String value) {
        if (StringFunctions.isEmpty(value)) {
            return null;
        }
        try {
            byte[] bytes = Base64.getUrlDecoder().decode(value);
            String[] result = json.fromJson(bytes, String[].class);
            if(result == null || result.length != 3) {
                return null;
            }
            if (result[0] == null || result[1] == null || result[2] == null) {
                return null;
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Return the current StayLoggedInSessions of a user
     *
     * @param accountID the user ID to search for
     * @return the list of all existing sessions, or an empty list
     */
    @Nonnull
    public static List<StayLoggedInSession> getSessions(GUID accountID) {
        return getSessions(accountID, UserManager.getInstance());
    }

    /**
     * Return the current StayLoggedInSessions of a user.
     *
     * @param accountID the user ID to search for
     * @param userManager the UserManager
     * @return the list of all existing sessions, or an empty list
     */
    @Nonnull
    public static List<StayLoggedInSession> getSessions(GUID accountID, UserManager userManager) {
        UserAccount account = userManager.getUserAccount(accountID);
        if (account == null) {
            return Collections.emptyList();
        }
        String serializedList = account.getValue(FieldStayLoggedIn.INSTANCE);
        if (serializedList == null) {
            return Collections.emptyList();
        }
        Json json = new Json();
        return json.fromJson(serializedList, new JsonParameterizedType(ArrayList.class, StayLoggedInSession.class));
    }

    /**
     * Find the StayLoggedInSession for the current HttpSession
     *
     * @param sessions the session list to search in
     * @return the matching session, or null
     */
    public static StayLoggedInSession getActiveSession(List<StayLoggedInSession> sessions) {
        HttpServletRequest request = SessionStore.getHttpServletRequest();
        if(request == null) {
            return null;
        }
        String[] token = findTokensInCookie(request);
        if(token == null) {
            HttpSession httpSession = SessionStore.getHttpSession();
            if(httpSession != null) {
                String sessionId = httpSession.getId();
                for(HttpSession session : ExpandableHttpSessionListener.getActiveSessions()) {
                    if(sessionId.equals(session.getId())) {
                        StayLoggedInSession stayLoggedInSession = (StayLoggedInSession)session.getAttribute(StayLoggedInSession.class.getName());
                        if(stayLoggedInSession != null) {
                            token = new String[]{null, stayLoggedInSession.getClientID(), null};
                        }
                    }
                }
            }
        }
        if(token == null) {
            return null;
        }
        for(StayLoggedInSession session : sessions) {
            if(session.getClientID().equals(token[1])) {
                return session;
            }
        }
        return null;
    }

    /**
     * Delete a list of StayLoggedInSessions
     *
     * @param accountID the userID
     * @param toDelete the sessions to delete
     */
    public static void deleteSessions(@Nonnull GUID accountID, @Nonnull List<StayLoggedInSession> toDelete) {
        deleteSessions( accountID, toDelete, UserManager.getInstance() );
    }

    /**
     * Delete a list of StayLoggedInSessions
     *
     * @param accountID the userID
     * @param toDelete the sessions to delete
     * @param userManager the UserManager
     */
    public static void deleteSessions(@Nonnull GUID accountID, @Nonnull List<StayLoggedInSession> toDelete, UserManager userManager ) {
        userManager.updateUserData(accountID, FieldStayLoggedIn.INSTANCE, s -> {
            List<StayLoggedInSession> sessions;
            try {
                sessions = json.fromJson(s, new JsonParameterizedType(ArrayList.class, StayLoggedInSession.class));
            } catch (Throwable e) {
                sessions = new ArrayList<>();
            }
            sessions.removeAll(toDelete);
            return json.toJson(sessions);
        });
        try {
            invalidateHttpSessions(toDelete);
        } catch (NoClassDefFoundError e) {
            // session classes are not available, nothing to invalidate
        }
        StayLoggedinNodeEvent event = new StayLoggedinNodeEvent();
        event.delete = toDelete;
        Persistence.getInstance().sendEvent( event );
    }

    private static void invalidateHttpSessions(List<StayLoggedInSession> list) {
        for(HttpSession session : ExpandableHttpSessionListener.getActiveSessions()) {
            Object sll = session.getAttribute(StayLoggedInSession.class.getName());
            // list.contains relies on the equality of StayLoggedInSession.
            if(sll != null && list.contains(sll)) {
                try {
                    session.invalidate();
                } catch (IllegalStateException e) {
                    //already invalid
                }
            }
        }
    }

    /**
     * This invalidates the given sessions on the current node.
     *
     * @param delete the sessions to delete
     */
    static void invalidateSessions(List delete) {
        invalidateHttpSessions(delete);
    }

    @JsonData
    private static class StayLoggedinNodeEvent{

        private List<StayLoggedInSession> delete;

    }
    private static class NodeEventListener implements PersistenceListener {

        public void handleNodeEvent( StayLoggedinNodeEvent event ) {
            StayLoggedInHandler.invalidateSessions( event.delete );
        }

        @Override
        public void eventReceived(Object event) {
            // Every event received by this listener is cast to StayLoggedinNodeEvent. Any other
            // event type throws ClassCastException.
            handleNodeEvent((StayLoggedinNodeEvent) event);
        }
    }
}
