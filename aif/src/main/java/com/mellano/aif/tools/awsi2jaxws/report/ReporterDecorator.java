/*
 * Chains reporters: reportMessage passes each message to the wrapped reporter first, if any, then
 * to this one's reportDecorated.
 */
package com.mellano.aif.tools.awsi2jaxws.report;

abstract class ReporterDecorator implements Reporter {

	private Reporter reporter;
	
	public ReporterDecorator() {
	}
	
	public ReporterDecorator(Reporter reporter) {
		this.reporter = reporter;
	}

	public abstract void reportDecorated(Message message);
	
	public void reportMessage(Message message) {
		if (reporter != null)
			reporter.reportMessage(message);
		reportDecorated(message);
	}
	
	
}
