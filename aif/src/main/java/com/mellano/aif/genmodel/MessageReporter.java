package com.mellano.aif.genmodel;

/**
 * Interface that has to be implemented by adapter of message reporting console
 * 
 */
public interface MessageReporter {
	 /**
	  * Receives one message text to show on the console.
	  */
	 void report(String message);
}
