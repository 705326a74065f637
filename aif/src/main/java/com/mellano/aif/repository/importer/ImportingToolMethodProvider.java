package com.mellano.aif.repository.importer;

import com.mellano.aif.exception.WSDLImportParseException;

/**
 * This Provider will give a exec method for each tool (java wsimport for start).
 * from user side, exec method has single signature.
 * from tool side, exec may contain complicated inner logic (such as reflection) but this implementation is
 * hidden from client, from client point of view everything done by exec call.
 *
 */
public interface ImportingToolMethodProvider {

    /**
     * Varargs: a caller passing an Object[] supplies the argument array itself, not one element
     * holding it.
     */
    public void exec(WSDLImportingContext ctx, Object... arguments) throws WSDLImportParseException;
}
