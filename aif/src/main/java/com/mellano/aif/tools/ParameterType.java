/*
 * Describes a parameter's type: field and type names, usage, description, default-value support,
 * child types, and which usages or description edits a given parent Parameter allows.
 */
package com.mellano.aif.tools;

import com.mellano.aif.datamodel.Parameter;
import com.mellano.aif.datamodel.ParameterUsage;

public interface ParameterType {

	public String getFieldName();
	public String getTypeName();
	public ParameterUsage getUsage();
    public String getDescription();
    public boolean isDefaultSupported();
    public String getDefaultValue() throws UnsupportedOperationException;
    public ParameterType[] getChildren();
    public ParameterUsage[] getUsageOptions(Parameter parent);
    public boolean canModifyDescription(Parameter parent);
    
}
