/*
 * Contract for obtaining a method's parameter names: as plain names, as new Input objects carrying
 * name and type, or written into an Operation's existing inputs; ArgumentsParserFactory supplies a
 * BCEL-based implementation.
 */
package com.mellano.aif.util.arguments.parse;

import com.mellano.aif.datamodel.Input;
import com.mellano.aif.datamodel.Operation;

import java.util.List;

public interface ArgumentsParserProvider {
    public List<String> parseMethodArgNames(Class type, String methodName, Class[] argumentTypes) throws Exception;

    public List<Input> parseMethodArgNames2Inputs(Class type, String methodName, Class[] argumentTypes) throws Exception;

    public void updateOperationInputs(Class type, Operation oper)  throws Exception;
}
