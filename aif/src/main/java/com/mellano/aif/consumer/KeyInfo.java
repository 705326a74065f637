package com.mellano.aif.consumer;

/**
 * A key in a key store, as a web service resource's WS-Security configuration names it: the
 * key store file and password, and the alias and password of the key.
 */
public class KeyInfo
{
	/**
	 * Plain holder with no validation. Values are stored as given, and all four fields are null
	 * until set.
	 */
	protected String keyStoreFile;
	protected String keyStorePassword;
	protected String keyStoreAlias;
	protected String keyStoreKeyPassword;

	public KeyInfo()
	{
	}

	public String getKeyStoreFile()
	{
		return this.keyStoreFile;
	}

	public void setKeyStoreFile(String keyStoreFile)
	{
		this.keyStoreFile = keyStoreFile;
	}

	public String getKeyStorePassword()
	{
		return this.keyStorePassword;
	}

	public void setKeyStorePassword(String keyStorePassword)
	{
		this.keyStorePassword = keyStorePassword;
	}

	public String getKeyStoreAlias()
	{
		return this.keyStoreAlias;
	}

	public void setKeyStoreAlias(String keyStoreAlias)
	{
		this.keyStoreAlias = keyStoreAlias;
	}

	public String getKeyStoreKeyPassword()
	{
		return this.keyStoreKeyPassword;
	}

	public void setKeyStoreKeyPassword(String keyStoreKeyPassword)
	{
		this.keyStoreKeyPassword = keyStoreKeyPassword;
	}
}
