package com.mellano.aif;

/**
 * This class constains AIF constants used by both AIF and other (AWSI, Vela) modules that incorporate with AIF.
 */
public class AIFConstants {

	/**
	 * The default authentication password in the AXSession given in most cases (e.g. LocalCallSeeder,
	 * and the RegistrySeeder, that are both part of the AIF supplied event generators).
	 * <p>
	 * This constant is intentially duplicated in the Authentication package on the client side, so that
	 * client applications can use it without having AIF agents on their class path. Retain the value synchronically.
	 */
	public static String DEFAULT_AUTHENTICATION_PASSWORD = "na";

}
