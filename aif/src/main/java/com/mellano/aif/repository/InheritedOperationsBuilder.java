/*
 * Reads per-operation reference data from an element into a map keyed by each entry's operation
 * attribute value. The visitor from getBuilderVisitor builds one OperationRefPersistant per
 * visited element, holding its properties, its bindings and its generation data, then indexes it.
 * build hands that visitor's work to buildMap using the operation tag. Only the map view is
 * supported. Failures on a single element are logged and that element is left out.
 */
package com.mellano.aif.repository;

import mellano.core.jdom.Element;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.datamodel.Binding;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.genmodel.GenerationData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

class InheritedOperationsBuilder extends OperationRefBuilder<java.lang.String, OperationRefPersistant> {


    /**
     * Logs under the OperationRefBuilder class name.
     */
    private static final Logger m_Log  = Logger.getLogger(OperationRefBuilder.class.getName());

    public InheritedOperationsBuilder(FileRepository rep){
        super(rep);
    }

    protected DataModelRefBuilder.BuilderVisitor<java.lang.String, OperationRefPersistant> getBuilderVisitor() {
        return new DataModelRefBuilder.BuilderVisitor<String, OperationRefPersistant>(){
           // Each call to getBuilderVisitor creates a new visitor with its own index, so separate
           // builds share no entries.
           private Map<String, OperationRefPersistant> m_Index = new HashMap<String, OperationRefPersistant>();
           public void build(Element e) {
                try
                {

                    OperationRefPersistant orp = new OperationRefPersistant();

                    // The map key is the value of the attribute named by getOperationAttribute.
                    // With a duplicate key, HashMap.put keeps the later element.
                    String key = e.getAttributeValue(getOperationAttribute());

                    PropertiesBuilder propBuilder = new PropertiesBuilder();
                    Properties refProps = propBuilder.buildProperties (e);
                    orp.setProperties(refProps);

                    BindingsBuilder bindingBuilder = new BindingsBuilder();
                    com.mellano.aif.datamodel.Binding[] bindings = bindingBuilder.buildBindings(e.getChild("Bindings"));
                    // Bindings are set only when buildBindings returns non-null. Otherwise orp
                    // keeps whatever bindings it starts with.
                    if ( bindings != null ) {
                        List<Binding> bindList = new ArrayList<Binding>();
                        for (com.mellano.aif.datamodel.Binding bnd : bindings)
                            bindList.add(bnd);
                        orp.setBindings(bindList);
                    }

                    GenerationDataBuilder gdb = new GenerationDataBuilder(getRepository());
                    // The generation data is null when the element has no GenerationData child,
                    // because buildGenerationData returns null in that case.
                    GenerationData genData = gdb.buildGenerationData(e, orp.getOperation());
                    orp.setGenerationData(genData);

                    m_Index.put(key, orp);
                }catch(Throwable t){
                    m_Log.log(LogLevel.SEVERE, t.getLocalizedMessage(), t);
                }
            }
            public Map<String, OperationRefPersistant> getValuesIndex() {
                return m_Index;
            }
            public List<OperationRefPersistant> getValuesList() {
                // Callers must use getValuesIndex, because the list view always throws.
                throw new UnsupportedOperationException();
            }
       };

    }

    protected java.lang.String getOperationAttrValue(Operation op) {
        // A null operation maps to the empty-string key.
        if ( op == null) return "";
        return op.getName();
    }

    public Map<String, OperationRefPersistant> build(Element e){
        // Delegates to buildMap with the operation tag, which collects the visitor's index.
        return super.buildMap(e, getOperationTag());
    }

}
