/*
 * Wraps an AifProject for template generation, exposing its name, description, state, modification
 * date and customization level by delegation, along with an array of interface wrappers. The
 * interface array is cloned when set and when read, so the caller's array and the wrapper's array
 * are separate, and a null array is stored as an empty one.
 */
package com.mellano.aif.genmodel;

import com.mellano.aif.datamodel.AifProject;
import com.mellano.aif.datamodel.ObjectState;

import java.util.Date;
import java.util.Map;

public class AifProjectGenerationWrapper extends BasicGenerationWrapper {

    protected AifProject project = null;

    protected InterfaceGenerationWrapper[] interfaces = null;

    public AifProjectGenerationWrapper(AifProject project, Map<String, Object> properties) {
        this(project, null, properties);
    }

    public AifProjectGenerationWrapper(AifProject project, InterfaceGenerationWrapper[] interfaces,
            Map<String, Object> properties) {
        super(properties);

        // Rejecting a null project here lets every delegating getter below call the project
        // without a null check.
        if (project == null) {
            throw new IllegalArgumentException("project can't be null");
        }

        this.project = project;
        setInterfaces(interfaces);
    }

    public InterfaceGenerationWrapper[] getInterfaces() {
        return (InterfaceGenerationWrapper[]) interfaces.clone();
    }

    public void setInterfaces(InterfaceGenerationWrapper[] interfaces) {
        this.interfaces = (interfaces == null) ? new InterfaceGenerationWrapper[0] : (InterfaceGenerationWrapper[]) interfaces
                .clone();
    }

    public int getCustomizationLevel() {
        return project.getCustomizationLevel();
    }

    public Date getDateModified() {
        return project.getDateModified();
    }

    public String getDescription() {
        return project.getDescription();
    }

    public String getName() {
        return project.getName();
    }

    public ObjectState getState() {
        return project.getState();
    }
}
