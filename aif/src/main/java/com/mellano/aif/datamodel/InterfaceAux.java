package com.mellano.aif.datamodel;

import com.mellano.aif.repository.OperationRefPersistant;

import java.util.ArrayList;
import java.util.Map;

/**
 * InterfaceAux is an InterfaceRef wrapper for an aux interface element
 */
public class InterfaceAux extends InterfaceRef {
    /**
     * Create the InterfaceAux
     * 
     * @param origInterface
     * @param operationsPersist
     * @param container
     */
    public InterfaceAux(Interface origInterface, Map<String, OperationRefPersistant> operationsPersist,
            ModelObject container) throws ModelException {
        // The container is kept for the OperationAux wrappers. It must be null, an Interface or an
        // Operation, or the constructor throws.
        super(origInterface, container, operationsPersist);
    }

    /**
     * Create the InterfaceAux
     * 
     * @param origInterface
     * @param operationsPersist
     */
    public InterfaceAux(Interface origInterface, Map<String, OperationRefPersistant> operationsPersist)
            throws ModelException {
        super(origInterface, null, operationsPersist);
    }

    /**
     * Create the InterfaceAux
     * 
     * @param origInterface
     */
    public InterfaceAux(Interface origInterface) throws ModelException {
        // No persisted operation data is given, so wrapped operations keep their default
        // properties, bindings and generation data.
        super(origInterface, null, null);
    }

    @Override
    protected OperationRef newOperation(Operation origOper) {
        // Runs during InterfaceRef's constructor. The container is already set by then.
        return new OperationAux(origOper, getContainer());
    }

    /**
     * Forces validation off whatever the caller asks. InterfaceRef's constructor calls the
     * superclass version directly, so this override is not used while wrapping.
     */
    @Override
    protected InterfaceRef addExtendedInterfaceInternal(Interface extended, boolean performValidation,
            Map<String, OperationRefPersistant> operationsPersist, ArrayList<ModelProblem> modelReport)
            throws ModelException {

        // disable validation !!!
        return super.addExtendedInterfaceInternal(extended, false, operationsPersist, modelReport);
    }

}
