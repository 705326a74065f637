package com.mellano.aif.genmodel;

import java.util.EnumSet;

/**
 * 
 *         The artifact type filter level is used in order to control which artifact types
 *         are accepted, according to which filter property is
 *         placed in the artifact configuration.
 */
public enum ArtifactTypeFilterLevel
{
    /**
     * Filter the project level.
     */
    PROJECT,
    
    /**
     * Filter the interface level.
     */
    INTERFACE,
    
    /**
     * Filter the conversational interface level.
     */
    CONVERSATIONAL_INTERFACE,
    
    /**
     * Filter the non-conversational interface level.
     */
    NON_CONVERSATIONAL_INTERFACE,
    
    /**
     * Filter the auxiliary interface level.
     */
    AUXILIARY_INTERFACE,
    
    /**
     * Filter the conversational auxiliary interface level.
     */
    CONVERSATIONAL_AUXILIARY_INTERFACE,
    
    /**
     * Filter the non-conversational auxiliary interface level.
     */
    NON_CONVERSATIONAL_AUXILIARY_INTERFACE,
    
    /**
     * Filter the operation level.
     */
    OPERATION,
    
    /**
     * Filter the void operation level.
     */
    VOID_OPERATION,
    
    /**
     * Filter the non-void operation level.
     */
    NON_VOID_OPERATION,
    
    /**
     * Filter the operation level which has input parameters.
     */
    WITH_INPUT_PARAMS_OPERATION,
    
    /**
     * Filter the operation level which has no input parameters.
     */
    WITH_NO_INPUT_PARAMS_OPERATION,
    
    /**
     * Filter the auxiliary operation level.
     */
    AUXILIARY_OPERATION,
    
    /**
     * Filter the conversational interface operation level.
     */
    CONVERSATIONAL_INTERFACE_OPERATION,
    
    /**
     * Filter the non-conversational interface operation level.
     */
    NON_CONVERSATIONAL_INTERFACE_OPERATION,
    
    /**
     * Filter the bulk operation level.
     */
    BULK_OPERATION;
    
    /**
     * Each call returns a new, modifiable EnumSet. Constant names are matched exactly against the
     * "filter" property in ArtifactType, so renaming one breaks existing configurations.
     */
    public static EnumSet<ArtifactTypeFilterLevel> ALL_OPERATIONS()
    {
        // Covers every operation filter except AUXILIARY_OPERATION, which belongs to
        // ALL_AUXILIARY.
        return EnumSet.of(OPERATION, VOID_OPERATION, NON_VOID_OPERATION,
                        WITH_INPUT_PARAMS_OPERATION, WITH_NO_INPUT_PARAMS_OPERATION,
                        CONVERSATIONAL_INTERFACE_OPERATION, NON_CONVERSATIONAL_INTERFACE_OPERATION,
                        BULK_OPERATION
                );
    }
    
    public static EnumSet<ArtifactTypeFilterLevel> ALL_INTERFACES()
    {
        return EnumSet.of(INTERFACE, CONVERSATIONAL_INTERFACE, NON_CONVERSATIONAL_INTERFACE);
    }
    
    public static EnumSet<ArtifactTypeFilterLevel> ALL_AUXILIARY()
    {
        return EnumSet.of(AUXILIARY_INTERFACE, CONVERSATIONAL_AUXILIARY_INTERFACE,
                NON_CONVERSATIONAL_AUXILIARY_INTERFACE, AUXILIARY_OPERATION);
    }
    
    /**
     * Everything except the auxiliary filters, including PROJECT.
     */
    public static final EnumSet<ArtifactTypeFilterLevel> ALL_NONAUXILIARY()
    {
        return EnumSet.of(PROJECT, INTERFACE, CONVERSATIONAL_INTERFACE,
                NON_CONVERSATIONAL_INTERFACE, OPERATION, VOID_OPERATION,
                NON_VOID_OPERATION, WITH_INPUT_PARAMS_OPERATION,
                WITH_NO_INPUT_PARAMS_OPERATION, CONVERSATIONAL_INTERFACE_OPERATION,
                NON_CONVERSATIONAL_INTERFACE_OPERATION, BULK_OPERATION
                );
    }
}
