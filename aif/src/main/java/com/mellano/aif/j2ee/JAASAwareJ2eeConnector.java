/*
 * Caches logged-in JAAS login contexts so that repeated requests with the same user, password,
 * provider URL, realm and module name can reuse one instead of logging in again. Each
 * getLoginContext overload builds a LoginContextInfo key and asks the LoginContextCache for an
 * idle context under it. On a miss, the subclass creates a context and this class logs it in.
 * Calling logout on an AifLoginContext that carries a key puts it back in its entry's idle queue
 * instead of ending the session. Idle contexts past the TTL are logged out when polled, and whole
 * entries are dropped by a rate-limited purge.
 */
package com.mellano.aif.j2ee;

import mellano.core.logging.LogLevel;

import com.mellano.aif.LStr;
import com.mellano.aif.configuration.refresh.LifeCycleManager;
import com.mellano.aif.configuration.refresh.Refreshable;
import com.mellano.config.CNode;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

public abstract class JAASAwareJ2eeConnector extends AbstractJ2eeConnector {

	protected abstract String getJaasLoginModuleName();

	protected abstract LoginContext createLoginContext(String user,
			String password, String providerUrl) throws LoginException;

	protected abstract LoginContext createLoginContext(String user,
			String password, String providerUrl, String secRealmName)
			throws LoginException;

	protected abstract LoginContext createLoginContext(String user,
			String password, String providerUrl, String secRealmName,
			String jaasModuleName) throws LoginException;

	/**
	 * The key leaves realm and module null, so contexts from this overload are never shared with
	 * the five-argument overload, even when the subclass would apply the same defaults. If login
	 * throws, the exception propagates and nothing is cached. A context obtained here is reused
	 * only after the caller calls logout on it.
	 */
	public LoginContext getLoginContext(String user, String password,
			String providerUrl) throws LoginException {
		if (LOGGER.isLoggable(LogLevel.DEBUG)) {
			LOGGER.log(LogLevel.DEBUG, LStr.make("msgCreatingLoginContext",
					user, providerUrl));
		}
		LoginContextInfo lci = new LoginContextInfo(user, password, providerUrl,
				null, null);
		LoginContext ctx = getCachedLoginContext(lci);
		if (ctx == null) {
			ctx = createLoginContext(user, password, providerUrl);
			ctx.login();
			setLoginContextInfo(ctx, lci);
		}
		return ctx;
	}

	public LoginContext getLoginContext(String user, String password,
			String providerUrl, String secRealmName) throws LoginException {
		if (LOGGER.isLoggable(LogLevel.DEBUG)) {
			LOGGER.log(LogLevel.DEBUG, LStr.make("msgCreatingLoginContext",
					user, providerUrl));
		}
		LoginContextInfo lci = new LoginContextInfo(user, password, providerUrl,
				secRealmName, null);
		LoginContext ctx = getCachedLoginContext(lci);
		if (ctx == null) {
			ctx = createLoginContext(user, password, providerUrl, secRealmName);
			ctx.login();
			setLoginContextInfo(ctx, lci);
		}
		return ctx;
	}

	public LoginContext getLoginContext(String user, String password,
			String providerUrl, String secRealmName, String jaasModuleName)
			throws LoginException {
		if (LOGGER.isLoggable(LogLevel.DEBUG)) {
			LOGGER.log(LogLevel.DEBUG, LStr.make("msgCreatingLoginContextExt",
					user, providerUrl, secRealmName, jaasModuleName));
		}
		LoginContextInfo lci = new LoginContextInfo(user, password, providerUrl,
				secRealmName, jaasModuleName);
		LoginContext ctx = getCachedLoginContext(lci);
		// Login must succeed before the key is attached, since the attached key is what makes
		// logout return the context to the cache.
		if (ctx == null) {
			if (LOGGER.isLoggable(LogLevel.DEBUG)) {
				LOGGER.log(LogLevel.DEBUG, LStr.make("msgCreateNewLoginContext",
						lci));
			}
			ctx = createLoginContext(user, password, providerUrl, secRealmName,
					jaasModuleName);
			ctx.login();
			setLoginContextInfo(ctx, lci);
		} else {
			if (LOGGER.isLoggable(LogLevel.DEBUG)) {
				LOGGER.log(LogLevel.DEBUG, LStr.make(
						"msgGotLoginContextFromCache", lci));
			}
		}
		return ctx;
	}

	/**
	 * Polling removes the context from the idle queue, so it belongs to this caller alone until it
	 * logs out. Null means either that no entry exists yet or that every idle context had expired.
	 */
	private LoginContext getCachedLoginContext(LoginContextInfo lci) {
		LifeCycleManager<LoginContextCache> lifeCycleManager = (LifeCycleManager<LoginContextCache>) LifeCycleManager
				.getLifeCycleManager();
		LoginContextCache cache = lifeCycleManager
				.getInstance(LoginContextCache.class);
		LoginContextCacheEntry cacheEntry = cache.fetchEntry(lci);
		// Look for existing login context to reuse
		LoginContext ctx = cacheEntry == null ? null : cacheEntry
				.getLoginContext();
		return ctx;
	}

	private static void setLoginContextInfo(LoginContext ctx,
			LoginContextInfo lci) {
		if (ctx instanceof AifLoginContext) {
			((AifLoginContext) ctx).setLoginContextInfo(lci);
		}
	}

	/**
	 * Remembers its cache key and when it was constructed. The construction time, not the time of
	 * last use, bounds how long the context may be reused.
	 */
	protected static class AifLoginContext extends LoginContext {
		private LoginContextInfo info = null;
		private final long creationTime = System.currentTimeMillis();

		public AifLoginContext(String name, CallbackHandler callbackHandler)
				throws LoginException {
			super(name, callbackHandler);
		}

		/**
		 * With a key attached, the JAAS session stays open and the context is queued under its key
		 * again, recreating the entry if a purge removed it.
		 */
		public void logout() throws LoginException {
			if (info == null) {
				// Real logout - from the cleanup routine
				doLogout();
			} else {
				// Return to cache
				LifeCycleManager<LoginContextCache> lifeCycleManager = (LifeCycleManager<LoginContextCache>) LifeCycleManager
						.getLifeCycleManager();
				LoginContextCache cache = lifeCycleManager
						.getInstance(LoginContextCache.class);
				LoginContextCacheEntry cacheEntry = cache.getCreateEntry(info);
				cacheEntry.putLoginContext(this);
			}
		}

		public void doLogout() throws LoginException {
			super.logout();
		}

		public void setLoginContextInfo(LoginContextInfo lci) {
			info = lci;
		}

		public LoginContextInfo getLoginContextInfo() {
			return info;
		}

		public long getCreationTime() {
			return creationTime;
		}
	}

	/**
	 * Cache key built from the login parameters. creationTime orders purging but is left out of
	 * equals and hashCode, so two calls with the same parameters map to one entry.
	 */
	protected static class LoginContextInfo {
		private final String user;
		private final String password;
		private final String providerUrl;
		private final String secRealmName;
		private final String jaasModuleName;
		private final long creationTime;

		LoginContextInfo(String user, String password, String providerUrl,
				String secRealmName, String jaasModuleName) {
			this.user = user;
			this.password = password;
			this.providerUrl = providerUrl;
			this.secRealmName = secRealmName;
			this.jaasModuleName = jaasModuleName;
			this.creationTime = System.currentTimeMillis();
		}

		public long getCreationTime() {
			return creationTime;
		}

		/**
		 * The password is part of the key, so the same user with a changed password gets a
		 * separate entry.
		 */
		public boolean equals(Object obj) {
			if (obj instanceof LoginContextInfo) {
				LoginContextInfo lci = (LoginContextInfo) obj;
				// Compare all parameters but creation time
				return ((user == lci.user) || (user != null && user
						.equals(lci.user)))
						&& ((password == lci.password) || ((password != null) && password
								.equals(lci.password)))
						&& ((providerUrl == lci.providerUrl) || ((providerUrl != null) && providerUrl
								.equals(lci.providerUrl)))
						&& ((secRealmName == lci.secRealmName) || ((secRealmName != null) && secRealmName
								.equals(lci.secRealmName)))
						&& ((jaasModuleName == lci.jaasModuleName) || ((jaasModuleName != null) && jaasModuleName
								.equals(lci.jaasModuleName)));
			}
			return false;
		}

		/**
		 * Adds the hash codes of the non-null fields, with null counting as zero, so equal keys
		 * hash equally.
		 */
		public int hashCode() {
			int hashCode = providerUrl == null ? 0 : providerUrl.hashCode();
			if (user != null) {
				hashCode += user.hashCode();
			}
			if (password != null) {
				hashCode += password.hashCode();
			}
			if (secRealmName != null) {
				hashCode += secRealmName.hashCode();
			}
			if (jaasModuleName != null) {
				hashCode += jaasModuleName.hashCode();
			}
			return hashCode;
		}

		public String toString() {
			return "LoginContextInfo(" + "user=" + user + ",password="
					+ (password == null ? null : "****") + ",providerUrl=" + providerUrl
					+ ",secRealmName=" + secRealmName + ",jaasModuleName="
					+ jaasModuleName + ")";
		}
	}

	/**
	 * The entry for a particular login context info. Holds idle login
	 * contexts and discards those older than the TTL.
	 */
	protected static class LoginContextCacheEntry {
		/**
		 * Maximum age in milliseconds from a context's construction; it stays zero until
		 * storeEntry copies in the cache TTL.
		 */
		private long ttl; // time to live
		private ConcurrentLinkedQueue<AifLoginContext> contexts = new ConcurrentLinkedQueue<AifLoginContext>();

		public long getTtl() {
			return ttl;
		}

		public void setTtl(long ttl) {
			this.ttl = ttl;
		}

		/**
		 * Expired contexts met on the way are logged out and dropped, and the first unexpired one
		 * is returned. Example with ttl 300000: a context built at 0 and returned at 290000 is
		 * requeued. If it is polled at 310000, it is closed and the next one is tried.
		 */
		public AifLoginContext getLoginContext() {
			AifLoginContext ctx = null;
			// Return first UNEXPIRED
			ctx = contexts.poll();
			while (ctx != null && !verify(ctx)) {
				// close expired entry
				close(ctx);
				ctx = contexts.poll();
			}
			return ctx;
		}

		public void putLoginContext(AifLoginContext ctx) {
			if (!verify(ctx)) {
				// do not keep expired
				return;
			}
			contexts.offer(ctx);
			if (LOGGER != null && LOGGER.isLoggable(LogLevel.DEBUG)) {
				LOGGER.log(LogLevel.DEBUG, LStr.make(
						"msgReturnLoginContextToCache", ctx
								.getLoginContextInfo()));
			}
		}

		// Verify the context
		protected boolean verify(AifLoginContext ctx) {
			// A context exactly ttl milliseconds old fails this strict comparison.
			long ttlCutOff = System.currentTimeMillis() - ttl;
			boolean res = ctx.getCreationTime() > ttlCutOff;
			return res;
		}

		protected void close(AifLoginContext ctx) {
			if (ctx == null) {
				return;
			}
			// Logout failures are swallowed so that one bad context does not stop polling or
			// purging.
			try {
				ctx.doLogout();
			} catch (Throwable th) {
				// ignore
			}
			if (LOGGER != null && LOGGER.isLoggable(LogLevel.DEBUG)) {
				LOGGER.log(LogLevel.DEBUG, LStr.make(
						"msgPurgeLoginContextFromCache", ctx
								.getLoginContextInfo()));
			}
		}

		protected void clean() {
			AifLoginContext alc;
			Iterator<AifLoginContext> it = contexts.iterator();
			while (it.hasNext()) {
				alc = (AifLoginContext) it.next();
				close(alc);
			}
			contexts.clear();
		}
	}

	/**
	 * The login context cache; uses the login parameters as a key
	 */
	protected static class LoginContextCache implements Refreshable {
		// Configuration
		public static final String LOGIN_CONTEXT_TTL_PROPERTY = "mellano.aif.login.cache.TTL";
		private static final int DEFAULT_LOGIN_CONTEXT_TTL = 1000* 60 * 5;

		// Cache map
		private Map<LoginContextInfo, LoginContextCacheEntry> loginContextCacheMap = new ConcurrentHashMap<LoginContextInfo, LoginContextCacheEntry>();
		// Controls the map cleanup priority - earlier created contexts
		// are cleaned first
		private ConcurrentLinkedQueue<LoginContextInfo> keysQ = new ConcurrentLinkedQueue<LoginContextInfo>();

		private Lock cleaningLock = new ReentrantLock();
		/**
		 * purgeExpired skips all work until a full TTL has passed since this time.
		 */
		private long cacheMapLastPurgeTime = System.currentTimeMillis();
		private int TTL = determineLoginContextTTL();

		/**
		 * The property is read as whole milliseconds; a missing or non-numeric value gives
		 * 1000*60*5 = 300000, five minutes.
		 */
		protected int determineLoginContextTTL() {
			int ttl = DEFAULT_LOGIN_CONTEXT_TTL;
			String ttlStr = System.getProperty(LOGIN_CONTEXT_TTL_PROPERTY);
			if (ttlStr != null) {
				try {
					ttl = Integer.parseInt(ttlStr);
				} catch (Exception ignored) {
					// use default TTL
				}
			}
			return ttl;
		}

		// or Create
		protected LoginContextCacheEntry getCreateEntry(LoginContextInfo key) {
			if (key == null) {
				return null;
			}

			// Cleanup the connections pool
			purgeExpired();

			LoginContextCacheEntry entry = loginContextCacheMap.get(key);
			if (entry == null) {
				entry = new LoginContextCacheEntry();
				// save the new cache entry
				storeEntry(key, entry);
			}
			return entry;
		}

		protected LoginContextCacheEntry fetchEntry(LoginContextInfo key) {
			// Cleanup the connections pool
			purgeExpired();

			LoginContextCacheEntry entry = key == null ? null
					: loginContextCacheMap.get(key);
			return entry;
		}

		/**
		 * The key also goes into the purge queue, and the entry receives the cache TTL, so its
		 * contexts expire on the same clock.
		 */
		protected void storeEntry(LoginContextInfo key,
				LoginContextCacheEntry entry) {

			// Cleanup the cache map - this is important
			// as we keep putting (possibly new) entries
			purgeExpired();

			if (key != null) {
				keysQ.offer(key);
				loginContextCacheMap.put(key, entry);
				if (entry != null) {
					entry.setTtl(TTL);
				}
			}

		}

		/**
		 * Used for post-dynamic-reload purge
		 */
		public void read(CNode aifConfiguration) {
			purgeAll();
		}

		protected void purgeAll() {
			purge(false);
		}

		protected void purgeExpired() {
			purge(true);
		}

		// cleanup
		protected void purge(boolean onlyExpired) {
			// Example with TTL 300000: last purge at 100000 and a call at 200000 give a cutoff of
			// -100000, so this returns. A call at 450000 gives a cutoff of 150000, and purging
			// proceeds.
			long ttlCutOff = System.currentTimeMillis() - TTL;

			// test if we have not cleaned recently
			if (onlyExpired && (cacheMapLastPurgeTime > ttlCutOff)) {
				return;
			}

			// only one thread at any time
			boolean isBeingCleaned = cleaningLock.tryLock();
			if (!isBeingCleaned) {
				// cleaning someone else
				return;
			}

			try {
				// test for cleanup oportunity
				LoginContextInfo lci = keysQ.peek();
				// In full mode the condition is always true and the queue is emptied. In expired
				// mode the loop stops at the first key created at or after the cutoff.
				while (lci != null
						&& !(onlyExpired && (lci.getCreationTime() >= ttlCutOff))) {
					// purge this oldest entry
					lci = keysQ.poll(); // this is the same as the peek() above
					// The whole entry is removed, including idle contexts younger than the TTL,
					// because the age tested is the key's and not each context's.
					LoginContextCacheEntry entry = loginContextCacheMap
							.remove(lci);
					// purge all idle connections in this entry
					if (entry != null) {
						entry.clean();
					}
					if (LOGGER != null && LOGGER.isLoggable(LogLevel.DEBUG)) {
						LOGGER.log(LogLevel.DEBUG, LStr.make(
								"msgPurgeLoginContextFromCache", lci));
					}
					// next one to cleanup
					lci = keysQ.peek();
				}
			} finally {
				cleaningLock.unlock();
			}

			this.cacheMapLastPurgeTime = System.currentTimeMillis();

		}
	}

}
