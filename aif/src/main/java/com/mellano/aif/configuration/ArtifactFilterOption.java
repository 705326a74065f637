package com.mellano.aif.configuration;

/**
 * ArtifactFilterOption.
 *  
 * Indicates how we want to filter a given artifact - default, include or exclude. 
 * 
 */
public enum ArtifactFilterOption {
    /**
     * The values that AifExtension.filterArtifactType returns for an artifact type.
     */
    Default,
    Include,
    Exclude
}
