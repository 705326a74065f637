package com.mellano.aif.repository.customization;

import com.mellano.aif.configuration.AifExtension;
import com.mellano.aif.configuration.ConfigurationManager;
import com.mellano.aif.datamodel.ArtifactContainer;
import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.datamodel.ModelObject;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.genmodel.Artifact;
import com.mellano.aif.genmodel.ArtifactType;
import com.mellano.aif.genmodel.GenerationContext;

/**
 * This class is an abstract class for customizing the behavior of the
 * repository.
 * 
 */
public abstract class CustomizationPolicyProvider
{
    /**
     * Lazily created default, returned only when no extension supplies a provider.
     */
    protected static CustomizationPolicyProvider instance = null;

    /**
     * Consults the extension on every call, so a provider configured there always takes precedence
     * over the cached default.
     */
    public static CustomizationPolicyProvider getInstance()
    {
        AifExtension ext = 
            ConfigurationManager.getAifConfigurationManager().getAIFExtension();

        CustomizationPolicyProvider custPolicy = null;
        if (ext != null)
        {
            custPolicy = ext.getCustomizationPolicy();
        }
        // Reached both when there is no extension and when the extension returns no provider.
        if (custPolicy == null)
        {
            // Double-checked so the lock is taken only until the default exists, and only one
            // default is created.
            if (instance == null)
            {
                synchronized (CustomizationPolicyProvider.class)
                {
                    if (instance == null)
                    {
                        instance = new CustomizationPolicyProviderImpl();
                    }
                }
            }
            custPolicy = instance;
        }
        return custPolicy;
    }

    /**
     * @param artifact
     * @param container
     * @param targetCustomizationLevel
     *           The target level for customization which the generation
     *           target is used against. A level of 0 is used for full
     *           generation.
     * @param genContext
     * @return true if the given artifact should be generated for the given
     * customization level.
     */
    public abstract boolean shouldGenerateCustomized(
        Artifact artifact, 
        ArtifactContainer container,
        int targetCustomizationLevel,
        GenerationContext genContext);

    
    /**
     * @param artifactType
     * @param container
     * @param targetCustomizationLevel
     *           The target level for customization which the generation
     *           target is used against. A level of 0 is used for full
     *           generation.
     * @return true if the given artifact type should be added for the given
     * target customization level.
     */
    public boolean shouldAddArtifact(
        ArtifactType artifactType, 
        ArtifactContainer container,
        int targetCustomizationLevel)
    {
        boolean result = false;
        // A null artifact type is not restricted by any level range, so it is always added.
        if (artifactType != null)
        {
            // Both limits are inclusive: with lower 1 and upper 3, levels 1, 2 and 3 add the
            // artifact, while 0 (full generation) and 4 do not.
            if ((targetCustomizationLevel >= 
                        artifactType.getCustomizationLowerLimit()) &&
                (targetCustomizationLevel <=
                        artifactType.getCustomizationUpperLimit()))
            {
                        result = true;
            }
        }
        else
        {
            result = true;
        }
        return result;
    }

    /**
     * Determines whether a given parent interface can be inherited by a child
     * interface.
     * 
     * @param parentIntf The parent interface.
     * @param childIntf The child interface that inherits the parent interface.
     * @param targetCustomizationLevel
     *          The target level for customization which the generation
     *          target is used against. A level of 0 is used for full
     *          generation.
     * @return true if the given interface should be inherited.
     */
    public boolean canAddInheritedInterface(
                        Interface       parentIntf,
                        Interface       childIntf,
                        int             targetCustomizationLevel)
    {
        // The base policy allows every inheritance; subclasses override this to restrict it.
        return true;
    }
    
    /**
     * Get customization policy or property of a model object.
     * 
     * @param mo
     * @param propertyName
     * @param targetCustomizationLevel The target level for customization which the generation
     * target is used against. A level of 0 is used for full
     * generation.
     * @return The customization policy which was set to a given 
     *         given property or to the object (in general).
     */
    public abstract CustomizationPolicy getCustomizationPolicy(
        ModelObject         mo,
        String              propertyName, 
        int                 targetCustomizationLevel);

    /**
     * Get customization policy or property of an interface.
     * 
     * @param intf
     * @param propertyName
     * @param targetCustomizationLevel The target level for customization which the generation
     * target is used against. A level of 0 is used for full
     * generation.
     * @return The customization policy which was set to a given 
     *         given property or to the object (in the general).
     */
    public abstract CustomizationPolicy getCustomizationPolicy(
        Interface           intf,
        String              propertyName, 
        int                 targetCustomizationLevel);

    /**
     * Get customization policy or parameter of an operation.
     * 
     * @param operation
     * @param propertyName
     * @param targetCustomizationLevel The target level for customization which the generation
     * target is used against. A level of 0 is used for full
     * generation.
     * @return The customization policy which was set to a given 
     *         given parameter or to the object (in the general).
     */
    public abstract CustomizationPolicy getCustomizationPolicy(
        Operation           operation,
        String              propertyName, 
        int                 targetCustomizationLevel);

    
    /**
     * Get the customization policy of a model object in general, without
     * naming a property.
     * 
     * @param mo
     * @param targetCustomizationLevel The target level for customization which the generation
     * target is used against.
     * @return the customization policy of the given object.
     */
    public CustomizationPolicy getCustomizationPolicy(
        ModelObject     mo, 
        int             targetCustomizationLevel)
    {
        // A null property name asks for the policy of the object as a whole. Overloads are chosen
        // by static type, so this always calls the ModelObject variant, even when mo is an
        // Interface or Operation at runtime.
        return getCustomizationPolicy(
            mo,
            null,
            targetCustomizationLevel);
    }

    /**
     * @param artifact
     * @param propertyName
     * @param targetCustomizationLevel
     * @return the customization policy for the given property of an
     * artifact.
     */
    public abstract CustomizationPolicy getCustomizationPolicy(
        Artifact artifact,
        String   propertyName, 
        int      targetCustomizationLevel);

    /**
     * returns the customization policy according to the given identifiers.
     * @param artifactType
     * @param objectMetadataName
     * @param propertyName
     * @return the customization policy according to the given identifiers.
     */
    public abstract CustomizationPolicy getCustomizationPolicy(
        String artifactType, 
        String objectMetadataName,
        String propertyName);
}
