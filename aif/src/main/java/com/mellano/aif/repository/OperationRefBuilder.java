/*
 * Writes a list of operations as reference elements under a container tag. Each element carries
 * one identifying attribute whose value the subclass supplies. Reference properties are added only
 * for OperationRef instances, bindings are added for every operation, and generation data only for
 * design-time targets. Subclasses can override the tag and attribute names.
 */
package com.mellano.aif.repository;

import mellano.core.jdom.Element;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.datamodel.OperationRef;

import java.util.Properties;

/** Helper base class for builders that build operation references. */
abstract class OperationRefBuilder<K, V> extends DataModelRefBuilder<K, V> {

    private static final Logger m_Log = Logger.getLogger(OperationRefBuilder.class.getName());
    
    
    /** Instantiates new builder. */
    public OperationRefBuilder(FileRepository rep)  {
        setRepository(rep);
    }

    protected String getOperationsTag() {
        return "InheritedOperations";
    }
    
    protected String getOperationTag() {
        return "InheritedOperation";
    }
    
    protected String getOperationAttribute() {
        // Evaluates to "name", lower case, unlike the capitalised attribute names the other
        // builders use.
        return "Name".toLowerCase();
    }
    
    protected abstract String getOperationAttrValue(Operation op);
    
    
    /**
     * Builds XML representation of Operation references.
     * @param operations Operations to convert to XML.
     * @param target Encoding target.
     * @return XML representation of list of Operations references. 
     */
    public Element buildXml(Operation[] operations, EncodingTarget target) {
        Element root = new Element(getOperationsTag());
        // A null array is treated as empty and yields a bare container element.
        int size = (operations != null) ? operations.length : 0;
        try {
        for(int i=0; i<size; ++i) {
            Element opElement = new Element(getOperationTag());
            opElement.setAttribute(getOperationAttribute(), getOperationAttrValue(operations[i]));

            if (operations[i] instanceof OperationRef)
            {
                Properties refProps = ((OperationRef)operations[i]).getRefProperties(); 
                Element refPropsElement = new PropertiesBuilder().buildXml(refProps);
                opElement.addContent(refPropsElement);
            }
            
            BindingsBuilder bindingBuilder = new BindingsBuilder();
            Element bindingElement = bindingBuilder.buildXml(operations[i].getBindings(), target);
            opElement.addContent(bindingElement);
            
            // Created for every operation, but used only when the target is design time.
            GenerationDataBuilder genDataBuilder = new GenerationDataBuilder(getRepository());
            if (target == EncodingTarget.DESIGN_TIME) {
                Element genDataElement = genDataBuilder.buildXml(operations[i].getGenerationData());
                opElement.addContent(genDataElement);
            }
            
            root.addContent(opElement);
        }
        }
        catch(Throwable t) {
            m_Log.log(LogLevel.WARNING, t.getLocalizedMessage());
            throw new IllegalStateException(t.getLocalizedMessage(), t);
        }
        return root;
    }

}
