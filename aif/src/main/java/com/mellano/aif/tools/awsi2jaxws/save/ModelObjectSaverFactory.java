/*
 * Returns a new ModelObjectSaver on each call as the default saver.
 */
package com.mellano.aif.tools.awsi2jaxws.save;

public class ModelObjectSaverFactory {
	public static IModelObjectSaver getDefaultSaver() {
		return new ModelObjectSaver();
	}
}
