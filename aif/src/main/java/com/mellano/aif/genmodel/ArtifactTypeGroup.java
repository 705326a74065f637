/*
 * Wraps one configured product type group. Its name, description, display name and metadata
 * getters delegate to the group and rethrow ACMException as AIFGenerationException.
 * getArtifactTypes and getSubGroups build ArtifactType and child ArtifactTypeGroup wrappers on
 * their first call, passing this group as parent along with m_artifactProvider. They cache the
 * arrays, so later calls return the same instances, and a null collection becomes an empty array.
 * The group tree is therefore built one level at a time, as callers descend.
 */
package com.mellano.aif.genmodel;

import mellano.acmarch.exceptions.ACMException;
import mellano.jf.workenv.generation.config.IProductTypeGroup;
import mellano.jf.workenv.generation.config.IProductTypeGroups;
import mellano.jf.workenv.generation.config.IProductTypes;

/**
 * 
 *         This class represents an artifact type group.
 *         
 */
public class ArtifactTypeGroup extends BasicArtifactType {
    
    private IProductTypeGroup m_productTypeGroup;
    /**
     * Null until getArtifactTypes first runs.
     */
    private ArtifactType[] m_artifactTypes;
    /**
     * Null until getSubGroups first runs.
     */
    private ArtifactTypeGroup[] m_artifactTypeGroups;

    public ArtifactTypeGroup(IProductTypeGroup productTypeGroup,
            BasicArtifactType parentType, String profile)
            throws AIFGenerationException {
        super(parentType, profile);
        m_productTypeGroup = productTypeGroup;
    }
    
    /**
     * Returns the description of the artifact group.
     */
    public String getDescription() throws AIFGenerationException {
        try {
            return m_productTypeGroup.getDescription();
        } catch (ACMException acme) {
            throw new AIFGenerationException(acme);
        }
    }

    @Override
    public String getDisplayName() throws AIFGenerationException {
        try {
            return m_productTypeGroup.getDisplayName();
        } catch (ACMException acme) {
            throw new AIFGenerationException(acme);
        }
    }

    @Override
    public AttributeMetadata getMetaData() throws AIFGenerationException {
        try {
            return new AttributeMetadataJF(m_productTypeGroup.getMetaData());
        } catch (ACMException acme) {
            throw new AIFGenerationException(acme);
        }
    }

    @Override
    public String getName() throws AIFGenerationException {
        try {
            return m_productTypeGroup.getName();
        } catch (ACMException acme) {
            throw new AIFGenerationException(acme);
        }
    }

    /**
     * Each call returns the same cached array instance, not a copy.
     */
    public ArtifactType[] getArtifactTypes() throws AIFGenerationException {
        if (m_artifactTypes == null) {
            try {
                IProductTypes productTypes = m_productTypeGroup
                        .getProductTypes();
                if (productTypes != null) {
                    int numOfProductTypes = productTypes.getProductTypeCount();
                    m_artifactTypes = new ArtifactType[numOfProductTypes];

                    for (int i = 0; i < numOfProductTypes; i++) {
                        // Each ArtifactType constructor reads initiallySelected and
                        // generationModes at this point, so a bad generationModes value fails
                        // while the array is being built.
                        m_artifactTypes[i] = new ArtifactType(productTypes
                                .getProductType(i), this, m_artifactProvider);
                    }

                } else {
                    m_artifactTypes = new ArtifactType[0];
                }

            } catch (ACMException acme) {
                throw new AIFGenerationException(acme);
            }
        }
        return m_artifactTypes;
    }

    public ArtifactTypeGroup[] getSubGroups() throws AIFGenerationException {
        if (m_artifactTypeGroups == null) {
            try {
                IProductTypeGroups productTypeGroups = m_productTypeGroup
                        .getSubGroups();
    
                if (productTypeGroups != null) {
                    int numOfProductTypeGroups = productTypeGroups
                            .getProductTypeGroupCount();
                    m_artifactTypeGroups = new ArtifactTypeGroup[numOfProductTypeGroups];
    
                    for (int i = 0; i < numOfProductTypeGroups; i++) {
                        // Each child gets this group as its parent; its own children are built
                        // only when getSubGroups or getArtifactTypes is called on it.
                        m_artifactTypeGroups[i] = new ArtifactTypeGroup(
                                productTypeGroups.getProductTypeGroup(i), this,
                                m_artifactProvider);
                    }
                } else {
                    m_artifactTypeGroups = new ArtifactTypeGroup[0];
                }
            } catch (ACMException acme) {
                throw new AIFGenerationException(acme);
            }
        }
        return m_artifactTypeGroups;
    }

}
