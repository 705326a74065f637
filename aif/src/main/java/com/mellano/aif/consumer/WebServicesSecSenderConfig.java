/*
 * Holds the sender-side WS-Security settings: the user authentication, a basic-auth flag, the
 * elements chosen for partial encryption, and the encryption and signature key identifiers.
 * Credentials are not fixed when setUserAuth stores them. Each getUserAuth call runs
 * UserAuthentication.parse, which fills the user name and password according to the auth type. It
 * may read the session and resource name held by the superclass, so those should be set first, as
 * WebServicesSecurityConfig.getSenderConfig does. UserAuthentication is an inner class so that
 * parse can reach those outer values.
 */
package com.mellano.aif.consumer;

import mellano.core.CoreRuntimeException;
import mellano.uams.cred.external.UamsPwdExternalCredentials;

import com.mellano.aif.AIFConstants;
import com.mellano.aif.LStr;
import com.mellano.aif.util.ClassUtil;
import com.mellano.aif.util.StringHelper;
import com.mellano.aif.ws.conf.sec.DefaultUsernameCallback;
import com.mellano.aif.ws.conf.sec.UsernameCallback;
import com.mellano.aif.ws.conf.sec.UsernamePasswordCallback;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class WebServicesSecSenderConfig extends WebServicesSecCommonConfig
{
	/**
	 * Class name used by createUsernameCallback when no callback class is configured.
	 */
	protected static final String DEF_CALLBACK_IMPL = DefaultUsernameCallback.class.getName();

	/**
	 * Stays null until setUserAuth is called, and getUserAuth then returns null without parsing.
	 */
	protected UserAuthentication userAuth = null;
	protected boolean basicAuth = false;

	/**
	 * Keeps insertion order, and duplicates are allowed; hasPartialEncription only checks that the
	 * list is non-empty.
	 */
	protected List<PartialEncryption> elementsToEncrypt = new ArrayList<PartialEncryption>();
	

	protected String encryptionKeyIdentifier = "";
	protected String signatureKeyIdentifier = "";

	public WebServicesSecSenderConfig()
	{
	}

	public String getEncryptionKeyIdentifier()
	{
		return this.encryptionKeyIdentifier;
	}

	public void setEncryptionKeyIdentifier(String encryptionKeyIdentifier)
	{
		this.encryptionKeyIdentifier = encryptionKeyIdentifier;
	}

	public String getSignatureKeyIdentifier()
	{
		return this.signatureKeyIdentifier;
	}

	public void setSignatureKeyIdentifier(String signatureKeyIdentifier)
	{
		this.signatureKeyIdentifier = signatureKeyIdentifier;
	}

	public UserAuthentication getUserAuth()
	{
		// Parsing runs again on every call, so values tied to the session are re-read each time,
		// such as the ASM ticket used as the user name.
		if (this.userAuth != null)
			this.userAuth.parse();
		return this.userAuth;
	}

	/**
	 * The type string must exactly match a UserAuthType constant name, such as "AsmTicket".
	 * Otherwise Enum.valueOf throws IllegalArgumentException, or NullPointerException for a null
	 * type.
	 */
	public void setUserAuth(String type, String name, String password, String usernameCallbackClass,String credntialKey)
	{
		this.userAuth = new UserAuthentication(type, name, password,usernameCallbackClass,credntialKey);
	}

	public boolean isBasicAuth()
	{
		return this.basicAuth;
	}

	public void setBasicAuth(boolean basicAuth)
	{
		this.basicAuth = basicAuth;
	}


    public void addEncryptedElement(String namespace , String localpart , String encryptionMode)
	{
    	PartialEncryption element = new PartialEncryption(namespace, localpart, encryptionMode);
		this.elementsToEncrypt.add(element);
	}

    /**
     * Returns the field itself, so a caller that changes the list changes this configuration.
     */
    public List<PartialEncryption> getEelementsToEncrypt()
	{
		return this.elementsToEncrypt;
	}

	public boolean hasPartialEncription(){
		return this.elementsToEncrypt.size() > 0;
	}

	/**
	 * Pairs the qualified name of one XML element with the encryption mode string to apply to it.
	 */
	public static class PartialEncryption
	{
		protected String namespace = "";
		protected String localpart = "";
		protected String encryptionMode = "";

		public PartialEncryption(String namespace, String localpart, String encryptionMode) {
			this.namespace = namespace;
			this.localpart = localpart;
			this.encryptionMode = encryptionMode;
		}

		public String getNamespace() {
			return namespace;
		}
		public void setNamespace(String namespace) {
			this.namespace = namespace;
		}
		public String getLocalpart() {
			return localpart;
		}
		public void setLocalpart(String localpart) {
			this.localpart = localpart;
		}
		public String getEncryptionMode() {
			return encryptionMode;
		}
		public void setEncryptionMode(String encryptionMode) {
			this.encryptionMode = encryptionMode;
		}

		public QName getQName()
		{
			// Builds a new QName on each call. A null namespace becomes the empty namespace URI,
			// and a null local part makes the QName constructor throw IllegalArgumentException.
			return new QName(namespace, localpart);
		}

	}

	public enum UserAuthType
	{
		ProxyUser, AsmTicket, CredentialMapping, UsernameCallback
	}

	public class UserAuthentication
	{
		protected UserAuthType type;
		protected String username = "";
		protected String password = "";
		protected String usernameCallbackClass = "";
		protected String credentialKey = "";

		protected UsernameCallback usernameCallback;

		public UserAuthentication(String type, String name, String password,String usernameCallbackClass,String credentialKey)
		{
			this.type = UserAuthType.valueOf(type);
			this.username = name;
			this.password = password;
			this.usernameCallbackClass = usernameCallbackClass;
			this.credentialKey=credentialKey;
		}

		/**
		 * Leaves type unset, so setType has to supply one before parse can choose a case.
		 */
		public UserAuthentication(String name, String password)
		{
			this.username = name;
			this.password = password;
		}

		public UserAuthType getType()
		{
			return this.type;
		}

		public void setType(String type)
		{
			this.type = UserAuthType.valueOf(type);
		}

		/**
		 * Package-private and called from getUserAuth. It overwrites username and password in
		 * place, so the values read afterwards reflect the latest parse.
		 */
		void parse()
		{
			switch (this.type)
			{
				case ProxyUser:
					// A password that StringHelper.isStrNull rejects is replaced by null rather
					// than kept as an empty value.
					if (StringHelper.isStrNull(this.password))
					{
						this.password = null;
					}
					break;
				case AsmTicket:
					// The password is always the constant. The user name becomes the session's ASM
					// ticket only when a session exists; otherwise the configured name is kept.
					this.password = AIFConstants.DEFAULT_AUTHENTICATION_PASSWORD;
					if (WebServicesSecSenderConfig.this.getSession() != null)
					{
						this.username = WebServicesSecSenderConfig.this.getSession().getAsmTicket();
					}
					break;
				case CredentialMapping:
					// This case reads the session's ticket without first checking for a session,
					// unlike the AsmTicket case.
					handleRepositoryEncryption();
					break;
				case UsernameCallback:
					handleUsernameCallback();
					break;
				default:
					break;
			}
		}

		/**
		 * Creates the instance of the {@link UsernameCallback}
		 * interface. This instance will be used to get the user name
		 * and, if supported, the password.
		 *
		 * @return an instance of a class implementing the UsernameCallback interface.
		 *
		 * @throws Exception
		 *            if any error while getting the callback instance
		 */
		private UsernameCallback createUsernameCallback() throws Exception
		{
			UsernameCallback callback = null;
			Class<?> cls = null;

			String clsName = getUsernameCallbackClass();

			if (StringHelper.isStrNull(clsName))
			{
				// Client has not defined the class, use the default one.
				clsName = DEF_CALLBACK_IMPL;
			}

			// newInstance needs an accessible no-argument constructor. The cast fails when the
			// class does not implement UsernameCallback, and handleUsernameCallback wraps any such
			// exception.
			cls = ClassUtil.safeForName(clsName);
			callback = (UsernameCallback) cls.newInstance();

			return callback;
		}


		protected void handleUsernameCallback()
		{
			try
			{
				// The callback is created once and reused on later parses of the same
				// UserAuthentication.
				if (this.usernameCallback == null)
				{
					this.usernameCallback = createUsernameCallback();
				}
				
				// Only the outer session is passed; every other argument is null.
				this.username = this.usernameCallback.getUserName(WebServicesSecSenderConfig.this.session,
						null,null,null,null,null,null,null,null);
				
				// The password is taken from the callback only if it also implements
				// UsernamePasswordCallback; otherwise the configured password stays.
				if (this.usernameCallback instanceof UsernamePasswordCallback)
				{
					UsernamePasswordCallback usernamePasswordCallback = (UsernamePasswordCallback)this.usernameCallback;
					this.password = usernamePasswordCallback.getPassword(WebServicesSecSenderConfig.this.session,
							null,null,null,null,null,null,null,null);
				}
						
				if (StringHelper.isStrNull(this.password))
				{
					// No password available, don't allow empty string.
					this.password = null;
				}
			}
			catch (Exception e)
			{
				// The message names the configured class, which is empty or null when the default
				// class was used.
				throw new CoreRuntimeException(LStr.make("expUsernameCallbackErr", this.usernameCallbackClass).toString(), e);
			}
		}

		protected void handleRepositoryEncryption()
		{
			String ticket = WebServicesSecSenderConfig.this.getSession().getAsmTicket();
			String resourceName = WebServicesSecSenderConfig.this.getResourceName();
			UamsPwdExternalCredentials creds = ConsumerUtil.decryptAsmTicket(ticket,credentialKey, resourceName);
			// When no credentials come back, the previous user name and password are left
			// unchanged.
			if (creds != null)
			{
				this.username = creds.getUsername();
				this.password = String.valueOf(creds.getPassword());
			}
		}

		public String getUsername()
		{
			return this.username;
		}

		public String getPassword()
		{
			return this.password;
		}

		public String getUsernameCallbackClass()
		{
			return this.usernameCallbackClass;
		}
		
	}

}
