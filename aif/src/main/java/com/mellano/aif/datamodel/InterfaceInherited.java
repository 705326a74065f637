package com.mellano.aif.datamodel;

import com.mellano.aif.repository.OperationRefPersistant;

import java.util.Map;

/**
 * InterfaceInherited is an InterfaceRef wrapper for an inherited interface element
 */
public class InterfaceInherited extends InterfaceRef {

    /**
     * Create the InterfaceInherited
     * 
     * @param origIntf
     * @param operationsPersist
     * @param container
     */
    public InterfaceInherited(Interface origIntf, Map<String, OperationRefPersistant> operationsPersist,
            Interface container) throws ModelException {
        // The container is typed as Interface here, so InterfaceRef's container check always
        // passes.
        super(origIntf, container, operationsPersist);
    }

    /**
     * Create the InterfaceInherited
     * 
     * @param origIntf
     * @param container
     */
    public InterfaceInherited(Interface origIntf, Interface container) throws ModelException {
        super(origIntf, container, null);
    }

    @Override
    protected OperationRef newOperation(Operation origOper) {
        // Called from the superclass constructor, after the container field is assigned.
        return new OperationInherited(origOper, getContainer());
    }

}
