package com.mellano.aif.util;

import java.lang.reflect.Method;

/**
 * EJB helpers.
 */
public class EjbHelper {

	/**
	 * Finds the component interface of an EJB 2.x home interface: the return type of its
	 * <code>create</code> method.
	 *
	 * @param homeClass the remote or local home interface.
	 * @return the remote (or local) component interface, or <code>null</code> if the home has
	 *         no <code>create</code> method.
	 */
	public static Class extractRemoteIntfClass(Class homeClass) {
		// getMethods includes inherited public methods. The first method named create is used, so
		// with overloaded create methods the result follows reflection order, which is
		// unspecified.
		Method[] methods = homeClass.getMethods();
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().equals("create")) {
				return methods[i].getReturnType();
			}
		}
		return null;
	}
}
