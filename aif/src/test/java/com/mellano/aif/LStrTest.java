/*
 * Checks that LStr.make finds a message by its key and fills in the given arguments, in order, to
 * produce one sentence.
 */
package com.mellano.aif;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LStrTest {

    @Test
    public void messageIsLookedUpInTheBundleAndFormattedWithItsArguments() {
        assertEquals("The ErrorHandler class com.acme.Handler could not be instantiated.",
                LStr.make("expCannotInstantiateClass", "ErrorHandler", "com.acme.Handler").toString());
    }
}
