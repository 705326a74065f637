package com.mellano.aif.repository;

import com.mellano.aif.datamodel.Binding;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.genmodel.GenerationData;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Persistent representation of an operation reference
 *
 */
public class OperationRefPersistant {
    /**
     * Starts empty rather than null, because getOperation converts it to an array without a null
     * check.
     */
    private List<Binding> m_Bindings = new ArrayList<Binding>();
    private GenerationData m_GenerationData = null;
    /**
     * Null until set; it is not carried into getOperation.
     */
    private Properties m_Properties;

    /**
     * Gets bindings of the OperationRef.
     * @return the bindings
     */
    public List<Binding> getBindings() {
        return m_Bindings;
    }

    /**
     * Sets bindings of the OperationRef
     * @param bindings the bindings to set
     */
    public void setBindings(List<Binding> bindings) {
        m_Bindings = bindings;
    }

    /**
     * @return the generationData
     */
    public GenerationData getGenerationData() {
        return m_GenerationData;
    }

    /**
     * @param generationData the generationData to set
     */
    public void setGenerationData(GenerationData generationData) {
        m_GenerationData = generationData;
    }
    
    /**
     * Converts to Operation
     * @return the operation
     */
    public Operation getOperation() {
        // Every call creates a new Operation with the literal id "Id" and only the bindings.
        // Generation data and properties are not transferred.
        Operation op = new Operation("Id");
        op.setBindings(m_Bindings.toArray(Binding.EMPTY_ARRAY));
        return op;
    }

    /**
     * @return the properties
     */
    public Properties getProperties() {
        return m_Properties;
    }

    /**
     * @param properties the properties to set
     */
    public void setProperties(Properties properties) {
        m_Properties = properties;
    }
}
