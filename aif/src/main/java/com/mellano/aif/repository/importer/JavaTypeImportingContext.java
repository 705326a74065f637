/*
 * Holds the results of importing a Java type: the imported interface, its operations, a
 * String-to-String map and an interface id. Each value is stored and returned through plain
 * accessors with no checks or copies, so one instance can carry these results between callers.
 */
package com.mellano.aif.repository.importer;

import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.datamodel.Operation;

import java.util.HashMap;

public class JavaTypeImportingContext {

    private Interface importedInterface;

    private Operation[] importedOperations;

    /**
     * Stored by reference; changes made through the map returned by the getter are seen by every
     * holder of this context.
     */
    private HashMap<String,String> fixed2MethodMap;

    private String interfaceId;

    public Interface getImportedInterface() {
        return importedInterface;
    }

    public void setImportedInterface(Interface importedInterface) {
        this.importedInterface = importedInterface;
    }

    public Operation[] getImportedOperations() {
        return importedOperations;
    }

    public void setImportedOperations(Operation[] importedOperations) {
        this.importedOperations = importedOperations;
    }

    public HashMap<String, String> getFixed2MethodMap() {
        return fixed2MethodMap;
    }

    public void setFixed2MethodMap(HashMap<String, String> fixed2MethodMap) {
        this.fixed2MethodMap = fixed2MethodMap;
    }

    public String getInterfaceId() {
        return interfaceId;
    }

    public void setInterfaceId(String interfaceId) {
        this.interfaceId = interfaceId;
    }
}
