package com.mellano.aif.configuration;

import com.mellano.aif.datamodel.ArtifactContainer;
import com.mellano.aif.genmodel.ArtifactType;
import com.mellano.aif.repository.customization.CustomizationPolicyProvider;
import com.mellano.aif.tools.ParameterType;

/**
 * AIF extension interface -- described extension.
 * 
 */

public interface AifExtension {

    /**
     * Get the external defined parameter types.
     * @return parameters types
     */
    ParameterType[] getExternalParameterTypes();

    /**
     * Get the external defined parameter type by name.
     * @param name -- parameter name
     * @return parameter type
     */
    ParameterType getExternalParameterType(String name);

    /**
     * Supplied by the extension about required parameters and their parents; this interface
     * attaches no behaviour to the flag itself.
     */
    boolean isParentRequiredIfParameterRequired();
    
    /** Return configuration adapter
     * @return configuration adapter
     */
    ConfigurationAdapter getExternalConfigurationAdapter();

    /**
     * Method getCustomizationPolicy.
     * @return CustomizationPolicyProvider
     */
    CustomizationPolicyProvider  getCustomizationPolicy();
    
    /**
     * Initialize extension with Ant project. NOTE: tentatively Object type.
     * @param project -- Ant project
     */
    void setProject(Object project);

    /**
     * Avoid unnecessary artifact generation / add artifact 
     * @param type
     * @param container
     * @return artifact filter option, e.g include/exclude artifact
     */
    ArtifactFilterOption filterArtifactType(ArtifactType type, ArtifactContainer container);
    
    /**
     * Supplied by the extension; nothing in this interface acts on the flag, so its effect lies
     * with callers.
     */
    boolean isRefreshable();
}
