/*
 * Groups the sender and receiver security settings with the private and public key information for
 * one configuration. getSenderConfig binds a session and resource name onto the single stored
 * sender config before returning it, which WebServicesSecSenderConfig needs in order to resolve
 * credentials.
 */
package com.mellano.aif.consumer;

import mellano.core.CoreSession;

public class WebServicesSecurityConfig
{
	protected WebServicesSecSenderConfig senderConfig = null;
	protected WebServicesSecRececiverConfig receiverConfig = null;

	protected KeyInfo privateKeyInfo;
	protected KeyInfo publicKeyInfo;

	public WebServicesSecurityConfig() 
	{
	}

	public WebServicesSecSenderConfig getSenderConfig(CoreSession session, String resourceName)
	{
		// Mutates the one shared sender instance, so the most recent caller's session and resource
		// name are the ones in effect. senderConfig must already be set.
		this.senderConfig.setSession(session);
		this.senderConfig.setResourceName(resourceName);
		return this.senderConfig;
	}

	public boolean hasSenderConfig()
	{
		// True only when a sender config exists and reports itself enabled.
		return this.senderConfig != null && this.senderConfig.isEnabled();
	}
	
	public boolean hasReceiverConfig(){
		return this.receiverConfig != null && this.receiverConfig.isEnabled();
	}

	public void setSenderConfig(WebServicesSecSenderConfig senderConfig)
	{
		this.senderConfig = senderConfig;
	}

	public WebServicesSecRececiverConfig getReceiverConfig()
	{
		return this.receiverConfig;
	}

	public void setReceiverConfig(WebServicesSecRececiverConfig receiverConfig)
	{
		this.receiverConfig = receiverConfig;
	}


	public KeyInfo getPrivateKeyInfo()
	{
		return this.privateKeyInfo;
	}

	public void setPrivateKeyInfo(KeyInfo privateKeyInfo)
	{
		this.privateKeyInfo = privateKeyInfo;
	}

	public KeyInfo getPublicKeyInfo()
	{
		return this.publicKeyInfo;
	}

	public void setPublicKeyInfo(KeyInfo publicKeyInfo)
	{
		this.publicKeyInfo = publicKeyInfo;
	}

}
