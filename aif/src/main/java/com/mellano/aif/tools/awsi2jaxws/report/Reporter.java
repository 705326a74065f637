/*
 * Single entry point through which migration messages are reported.
 */
package com.mellano.aif.tools.awsi2jaxws.report;

public interface Reporter {
	public void reportMessage(Message message);
}
