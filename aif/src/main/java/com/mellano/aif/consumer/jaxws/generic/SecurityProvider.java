/*
 * Keeps one eagerly created shared instance whose ThreadLocal gives each thread its own
 * SecurityContext.
 */
package com.mellano.aif.consumer.jaxws.generic;

class SecurityProvider {
	private SecurityProvider() {
	}
	
	private static SecurityProvider instance = new SecurityProvider();
	/**
	 * A thread that never called setSecurityContext gets null from get, and a stored value stays
	 * until that thread overwrites it.
	 */
	private ThreadLocal<SecurityContext> secContextLocal = new ThreadLocal<SecurityContext>();
	
	public static SecurityProvider getInstance() {
		return instance;
	}
	
	public SecurityContext getSecurityContext(){
		return secContextLocal.get();
	}
	
	public void setSecurityContext(SecurityContext secContext) {
		secContextLocal.set(secContext);
	}
}
