package com.mellano.aif.genmodel;

import com.mellano.aif.datamodel.Operation;

/**
 * Context to be used for configuring and generating simulation code
 */
public interface SimulationContext
{
    /**
     * Container types that simulation code can be generated for, as returned by getSimulationType.
     */
    static public enum SimulationType
    {
        WAS,

        WLS,

        AWSI;

    }

    /**
     * returns the simulation container type (WAS/WLS/AWSI)
     */
    SimulationType getSimulationType();

    /**
     * returns the operation to be used for simulation code generation
     */
    Operation getOperation();

    /**
     * sets the operation to be used for simulation code generation
     */

    void setOperation(Operation oper);
}
