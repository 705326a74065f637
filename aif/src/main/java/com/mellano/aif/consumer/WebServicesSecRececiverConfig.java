package com.mellano.aif.consumer;

import java.util.ArrayList;
import java.util.List;

/**
 * WS-Security configuration of the receiving side of a web service resource: the action the
 * replies are checked with and, for <code>UsernameToken</code>, the local users and the
 * password callback that checks them.
 */
public class WebServicesSecRececiverConfig extends WebServicesSecCommonConfig
{
	/** The password callback of the AWSI WSS4J add-on that answers from the local users. */
	protected static final String DEF_PASSWORD_CALLBACK_IMPL =
		"mellano.awsi.tools.configuration.addons.wss4j.LocalUsersPasswordCallback";

	/**
	 * Users are kept in the order added, and a repeated name is stored as a separate entry.
	 */
	protected List<User> users = new ArrayList<User>();

	public WebServicesSecRececiverConfig()
	{
	}

	public void addUser(String name, String password)
	{
		this.users.add(new User(name, password));
	}

	/**
	 * This is the live list, so changes made through it change this configuration.
	 */
	public List<User> getUsersList()
	{
		return this.users;
	}

	public boolean hasUsers()
	{
		return this.users.size() > 0;
	}

	/**
	 * Points the callback at the add-on class that answers from the local users added here.
	 */
	public void setDefaultPasswordCallback()
	{
		setPasswordCallbackClass(DEF_PASSWORD_CALLBACK_IMPL);
	}

	public static class User
	{
		protected String name;
		protected String password;

		public User(String name, String password)
		{
			this.name = name;
			this.password = password;
		}

		public String getName()
		{
			return this.name;
		}

		public String getPassword()
		{
			return this.password;
		}
	}
}
