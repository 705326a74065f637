/*
 * Base for pooled back-end connections that link themselves into a singly linked free list, track
 * usage and error counts, and build JAAS login contexts for their connection type. A pool calls
 * initialize once, then takes the head with assignConn and pushes it back with returnConn.
 * returnConn closes the connection instead of relinking it after ten failed returns in a row.
 * Subclasses supply close, which closeImpl and finalize call only while the connection is not yet
 * marked closed. getLoginContext takes the user and password from the arguments, the resource
 * descriptor, the session's ASM ticket or UAMS-mapped credentials, depending on the type set at
 * initialize.
 */
package com.mellano.aif.consumer;

import mellano.core.CoreRuntimeException;
import mellano.core.CoreSession;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsSystem;
import mellano.uams.cred.external.UamsPwdExternalCredentials;
import mellano.uams.external.sess.UamsNativeSessionService;

import com.mellano.aif.LStr;
import com.mellano.aif.j2ee.JAASAwareJ2eeConnector;

import java.io.IOException;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

public abstract class ConnectionBase  {

    private static final Logger LOGGER = Logger.getLogger("com.mellano.aif.consumer");
    /**
     * Number of consecutive failed returns after which returnConn closes the connection rather
     * than putting it back on the list.
     */
    private static final int MAX_ERRORS = 10;

    /**
     * Next entry in the free list; null while the connection is handed out or is the tail.
     */
    private ConnectionBase m_NextLink = null;
    private long m_CrTime = System.currentTimeMillis();
    private long m_LastAccessTime = m_CrTime;   // stores last access/return time
    /**
     * Stays -1 until initialize sets it to 0; each assignConn adds one.
     */
    private int m_UseCount = -1;
    private int m_ErrCount = 0;
    /**
     * Reset to 0 by any successful return, so only an unbroken run of failures reaches MAX_ERRORS.
     */
    private int m_ConseqErrCount = 0;
    /**
     * Milliseconds summed over each hand-out until its return, used for the average in toString.
     */
    private long m_UseTime = 0;
    private String m_SvcName = "";
    private ConnType m_ConnType = null;
    private int m_nConnId = 1;
    private boolean m_bClosed = false;
    private String m_PrivateMapKey = null;
    static final String EmptyString = "";

    void initialize(String p_strSvcName, ConnType p_connType, int p_nConnId, String i_PrivateMapKey)
    {
        m_ConnType = p_connType;
        m_nConnId = p_nConnId;
        m_UseCount = 0;
        // Display name used by toString, e.g. service Orders with id 3 gives "(<type>Connection)
        // Orders:3", where <type> is the connection type's string form.
        m_SvcName = "(" + p_connType.toString() + "Connection) " + p_strSvcName + ":" + m_nConnId;
        m_PrivateMapKey = i_PrivateMapKey;
    }

    long getCreationTime()
    {
        return m_CrTime;
    }

    protected abstract void close();

    void closeImpl()
    {
        if (!m_bClosed)
        {
            // Any throwable from the subclass close is swallowed and the connection is still
            // marked closed, so later calls do nothing.
            try
            {
                close();
            }
            catch (Throwable t)
            {
            }
            m_bClosed = true;
        }
    }

    ConnectionBase assignConn()
    {
        // Called on the current list head: detaches it and returns the former next entry, which
        // the caller keeps as the new head.
        ConnectionBase ret = m_NextLink;
        m_NextLink = null;
        m_UseCount++;
        m_LastAccessTime = System.currentTimeMillis();
        return ret;
    }

    ConnectionBase returnConn(ConnectionBase listHead, boolean bFailed)
    {
        // Counts are updated first so this return's failure counts toward the limit; e.g. the
        // tenth failure in a row closes the connection here.
        update(bFailed);

        if (m_ConseqErrCount >= MAX_ERRORS)
            closeImpl();
        // A closed connection drops out of the pool because the old head is returned unchanged;
        // otherwise this one is pushed in front and becomes the new head.
        if (!m_bClosed)
        {
            m_NextLink = listHead;
            listHead = this;
        }
        return listHead;
    }

    boolean hasExpired(int nExpireTimeSeconds)
    {
        // Idle time is measured from the last assignConn, or from creation if never assigned,
        // against the limit converted to milliseconds.
        return ((System.currentTimeMillis() - m_LastAccessTime) > (nExpireTimeSeconds * 1000));
    }

    void update(boolean bFailed)
    {
        if (bFailed)
        {
            m_ErrCount++;
            m_ConseqErrCount++;
        }
        else
            m_ConseqErrCount = 0;
        // Adds the time since the last hand-out, e.g. assigned at t=1000 and returned at t=1400
        // adds 400 ms.
        m_UseTime += System.currentTimeMillis() - m_LastAccessTime;
    }
    ConnectionBase getNextLink()
    {
        return m_NextLink;
    }

    public String toString()
    {
        StringBuffer str = new StringBuffer();

        str.append("Connection " + m_SvcName + "->UsageCount=" + m_UseCount + ",Errors=" + m_ErrCount);
        // The average is printed only after at least one use, which avoids dividing by zero; e.g.
        // 900 ms over 3 uses shows 300. Later links are appended recursively, one per line, so
        // calling this on the head prints the whole list.
        if (m_UseCount > 0)
            str.append(",avgUsageTime=" + m_UseTime / m_UseCount);
        if (m_NextLink != null)
            str.append("\n" + m_NextLink.toString());
        return str.toString();
    }

    boolean isAnonymous()
    {
        return (m_ConnType == ConnType.ANONYMOUS);
    }

    boolean isProxyUser()
    {
        return (m_ConnType == ConnType.PROXY_USER);
    }

    boolean isClosed()
    {
        return m_bClosed;
    }

    boolean isAsmTicket()
    {
        return (m_ConnType == ConnType.ASM_TICKET);
    }

    boolean isCredentialRepository()
    {
        return (m_ConnType == ConnType.CREDENTIAL_REPOSITORY);
    }

    boolean isPrivate()
    {
        return (m_ConnType == ConnType.PRIVATE);
    }

    boolean isExternalUser()
    {
        return (m_ConnType == ConnType.EXTERNAL_USER);
    }

    /**
     * The type stays null and the use count -1 until initialize is called, so no is* check matches
     * before that.
     */
    public ConnectionBase()
    {
        m_SvcName = EmptyString;
        m_bClosed = false;
        m_PrivateMapKey = null;
    }

    String getPrivateMapKey() {
        return m_PrivateMapKey;
    }

    public long getLastAccessTime()
    {
        return m_LastAccessTime;
    }

    public int getUseCount()
    {
        return m_UseCount;
    }

    protected void finalize()
    {
        closeImpl();
    }

    protected LoginContext getLoginContext(CoreSession session, ResourceDesc resourceDesc, String resourceName, JAASAwareJ2eeConnector j2eeConnector,
            String userName, String password) {

        String url = resourceDesc.getProviderUrl();
        String realmName = resourceDesc.getSecurityRealmName();
        String jaasModuleName = resourceDesc.getJaasModuleName();

        LoginContext lc = null;
        String user = null;
        String pwd = null;
        // An empty or null userName falls back to the credentials configured on the resource
        // descriptor, and the password argument is then ignored.
        if (userName == null || userName.length() == 0) {
            user = resourceDesc.getUserName();
            pwd = resourceDesc.getPassword();
        } else {
            user = userName;
            pwd = password;
        }
        try {
            // If no branch matches, e.g. before initialize sets a type, lc stays null and null is
            // returned.
            if (isAnonymous())
                lc = AifAnonymousLoginContext.getLoginContext();

            else if (isProxyUser())
                lc = j2eeConnector.getLoginContext(user, pwd, url, realmName, jaasModuleName);
            else if (isAsmTicket()) {
                // The ASM ticket itself is the user name, with an empty password, unless a native
                // token is found for the resource's application id; in that case the token
                // replaces it.
                user = session.getAsmTicket();
                if (user == null)
                    throw new CoreRuntimeException(LStr.make("expAsmTktIsNull"));

                String ckey = resourceDesc.getApplicationId();
                if (ckey != null && ckey.length() > 0) {
                    UamsNativeSessionService svc = getUamsNativeSessionService();
                    if (svc != null) {
                        String nativeToken = getNativeToken(svc, user, ckey);
                        if (nativeToken != null)
                            user = nativeToken;
                    }
                }
                lc = j2eeConnector.getLoginContext(user, "", url, realmName, jaasModuleName);
            } else if (isCredentialRepository()) {
                String tkt = session.getAsmTicket();
                if (tkt == null)
                    throw new CoreRuntimeException(LStr.make("expAsmTktIsNull"));
                String ckey = resourceDesc.getApplicationId();
                if (ckey.length() <= 0)
                    throw new CoreRuntimeException(LStr.make("expNoCredKey", resourceName));
                // The credentials UAMS maps to this ticket and application id supply the user and
                // password; the password is turned into a String for the connector.
                UamsPwdExternalCredentials creds = ConsumerUtil.decryptAsmTicket(tkt, ckey, resourceName);
                if (creds == null)
                    throw new CoreRuntimeException(LStr.make("expNoCredMapping", ckey, resourceName));
                lc = j2eeConnector.getLoginContext(creds.getUsername(), new String(creds.getPassword()), url, realmName, jaasModuleName);
            } else if (isPrivate())
                lc = j2eeConnector.getLoginContext(user, pwd, url, realmName, jaasModuleName);
            else if (isExternalUser()) {
                lc = j2eeConnector.getLoginContext(user, pwd, url, realmName, jaasModuleName);
            }
            return lc;

        } catch (Throwable t) {
            // Every failure, including the CoreRuntimeExceptions thrown above, becomes a
            // connection error that carries the resource, URL and chosen user.
            throw ServiceContext.mapToConnectionError(resourceName, url, user, t);
        }
    }

    private static UamsNativeSessionService getUamsNativeSessionService() {
        UamsNativeSessionService svc = null;
        try {
            // Any failure to get the service is only logged at debug level and yields null, so the
            // caller keeps the plain ticket.
            svc = (UamsNativeSessionService) UamsSystem.getService(null, "UamsNativeSessionService");
        } catch (Throwable e) {
            if(LOGGER.isLoggable(LogLevel.DEBUG))
                LOGGER.log(LogLevel.DEBUG, LStr.make("expInvalidUamsService", "UamsNativeSessionService"), e);
        }
        return svc;
    }

    private static String getNativeToken(UamsNativeSessionService svc, String ticket, String ckey) {
        try {
            String nativeToken = null;
            try {
                // A missing mapping gives null, so the ticket is used as it is; any other
                // exception is rethrown as a CoreRuntimeException.
                nativeToken = svc.getNativeToken(ticket, ckey);
            } catch (UamsNotFoundException e) {
                if(LOGGER.isLoggable(LogLevel.DEBUG))
                    LOGGER.log(LogLevel.DEBUG, e.getMessage(), e);
            }
            return nativeToken;
        } catch (Exception e) {
            throw new CoreRuntimeException(e);
        }
    }

    // LoginContext that does nothing
    private static class AifAnonymousLoginContext extends LoginContext {

        /**
         * A context built from these authenticates nothing: the handler ignores callbacks and the
         * configuration has no entries, login and logout are empty, and getSubject returns null.
         */
        private static final CallbackHandler noopCb = new NoopCallbackHandler();
        private static final Configuration noopConfig = new NoopConfiguration();

        private static LoginContext singleton = null;

        private AifAnonymousLoginContext() throws LoginException {
            super("", null, noopCb, noopConfig);
        }

        /**
         * Creates one shared instance lazily under the class lock; if construction throws, the
         * exception is swallowed, null is returned and the next call tries again.
         */
        static private synchronized LoginContext getLoginContext() throws LoginException {
            if (singleton == null)
                try {
                    singleton = new AifAnonymousLoginContext();
                } catch (LoginException e) {
                }

            return singleton;
        }

        public void logout() throws LoginException {
        }

        public Subject getSubject() {
            return null;
        }

        public void login() throws LoginException {
        }

    }

    private static class NoopCallbackHandler implements CallbackHandler {
        public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        }
    }

    private static class NoopConfiguration extends Configuration {
        public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
            return new AppConfigurationEntry[0];
        }
    }
}
