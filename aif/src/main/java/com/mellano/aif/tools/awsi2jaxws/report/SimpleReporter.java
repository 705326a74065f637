/*
 * Prints each message as one console line (level, a dash, optional action, then text); errors go
 * to System.err followed by their throwable's stack trace, which printStackTrace also writes to
 * System.err, and everything else goes to System.out.
 */
package com.mellano.aif.tools.awsi2jaxws.report;

import com.mellano.aif.util.StringHelper;

import java.io.PrintStream;

public class SimpleReporter extends ReporterDecorator {

	public SimpleReporter() {
		super();
	}
	
	public SimpleReporter(Reporter reporter) {
		super(reporter);
	}

	public void reportDecorated(Message message) {
		PrintStream out = System.out;
		Throwable t = null;
		if (message.getLevel() == Message.Level.Error) {
			out = System.err;
			t = message.getThrowable();
		}
		if (!StringHelper.isStrNull(message.getAction()))
			out.println(message.getLevel() + "- " + message.getAction() + " " + message.getMessage());
		else
			out.println(message.getLevel() + "- " + message.getMessage());

		if (t != null) {
			t.printStackTrace();
		}
	}
}
