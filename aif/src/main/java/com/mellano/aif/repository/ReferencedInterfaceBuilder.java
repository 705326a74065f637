/*
 * Reads and writes the XML that records which repository interfaces, and which of their
 * operations, a model refers to. On load, buildRefInterfaces visits each interface element, loads
 * that interface from the FileRepository by its id attribute, clones it, attaches generation data
 * when the repository has a generation model provider, and rebuilds its operations from the
 * operation elements plus whatever buildFromUnreferenced returns for operations the XML leaves
 * out. On save, xmlRefInterfaces walks the other way, reloading each interface so that only
 * operations that still exist are written. Subclasses supply the four element tags and may
 * override the id attribute names. An interface or operation that can't be resolved is logged as a
 * warning and skipped rather than failing the whole load or save.
 */
package com.mellano.aif.repository;

import mellano.core.jdom.Element;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.genmodel.AIFGenerationException;
import com.mellano.aif.genmodel.GenerationData;
import com.mellano.aif.genmodel.GenerationModelProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

abstract class ReferencedInterfaceBuilder extends DataModelBuilder {
    
    /**
     * Message keys for LStr.make: the interface id, and for operation messages also an operation
     * name, fill the message when a reference can't be resolved while writing XML.
     */
    public final static String SAVING_OMITTED_INTF_REF_MSG_PN = "msgXmlRefIntfNotFound";
    public final static String SAVING_OMITTED_OPER_REF_MSG_PN = "msgXmlRefOperNotFound";
    /**
     * Loading counterparts; the unreferenced key is used when the repository interface has an
     * operation that the XML does not list.
     */
    public final static String LOADING_OMITTED_INTF_REF_MSG_PN = "msgLoadRefIntfNotFound";
    public final static String LOADING_OMITTED_OPER_REF_MSG_PN = "msgLoadRefOperNotFound";
    public final static String LOADING_UNREFFERED_OPER_MSG_PN = "msgLoadUnreferencedOperFound";
    
    /**
     * Named after the concrete subclass, because getClass() is evaluated on the actual instance.
     */
    protected Logger m_Logger = null;

    protected ReferencedInterfaceBuilder(final FileRepository repository) {
        m_Repository = repository;
        m_Logger = Logger.getLogger(getClass().getName());
    }
    
    protected abstract String interfacesWrapperTag();
    protected abstract String interfaceTag();

    protected abstract String operationsWrapperTag();
    protected abstract String operationTag();
    
    /**
     * Defaults: interfaces are matched by an "Id" attribute, operations by a "Name" attribute
     * holding the operation name, both on read and on write.
     */
    protected String interfaceIdAttributeName() { return "Id"; }
    protected String operationIdAttributeName() { return "Name"; }

    /**
     * Returns an empty array when nothing is built; the visitor wraps a checked
     * AIFGenerationException in a RuntimeException, so one bad interface element aborts the whole
     * traversal.
     */
    protected Interface[] buildRefInterfaces(final Element e){
        Interface[] intfs = new Interface[0];

        Element intfsEl = e.getChild(interfacesWrapperTag());
        if (e != null){
            intfs = (Interface[])
                traverse(intfsEl, interfaceTag(), new Visitor(new Interface[0]) {
                    public Object visit(Element e) {
                        try {
                            Interface intf = buildRefInterface(e);
                            return intf;
                        } catch (AIFGenerationException e1) {
                            e1.printStackTrace();
                            throw new RuntimeException(e1);
                        }
                    }
                    });
        }
        
        return intfs;
    }

    /**
     * The id attribute must be present and non-empty, otherwise an AIFGenerationException is
     * thrown.
     */
    protected Interface buildRefInterface(final Element e) throws AIFGenerationException{
        String id = val(e, interfaceIdAttributeName());
        
        if (id == null || "".equals(id)) {
            throw new AIFGenerationException(
                "No referenced interface ID is found");
        }

        Interface refIntf = null;
        
        try {
            Interface loadedIntf = m_Repository.loadInterface(id);
            // Generation data and operations are set below on the clone rather than on the object
            // the repository returned.
            refIntf = (Interface) loadedIntf.clone();
        } catch (RepositoryException e1) {
            m_Logger.log(LogLevel.WARNING, LStr.make(LOADING_OMITTED_INTF_REF_MSG_PN, id));
            return null;
        }
        
        GenerationModelProvider gmProvider = 
            m_Repository == null ? null : m_Repository.getGenerationModelProvider();

        // Generation data is read from this same element only when the repository offers a
        // generation model provider.
        if(gmProvider != null) {
            GenerationDataBuilder genDataBuilder = new GenerationDataBuilder(m_Repository);
            refIntf.setGenerationData(
                genDataBuilder.buildGenerationData(e, refIntf));
        }
        
        // The clone's operations are replaced by the XML-selected subset, not merged with the full
        // list.
        Operation[] ops = buildRefOperations(refIntf, e);
        refIntf.setDeclaredOperations(ops);

        return refIntf;
    }

    /**
     * Example: the repository interface has operations A, B, C and the XML lists A and C; B is not
     * in the set, so a warning is logged and buildFromUnreferenced(B) is called; with the default
     * hook returning null the result holds only A and C.
     */
    protected Operation[] buildRefOperations(final Interface refIntf, final Element e) {
        Operation[] ops = new Operation[0];

        Element opsEl = e.getChild(operationsWrapperTag());
        if (e != null){
            final Interface referencedIntf = refIntf;
            ops = (Operation[])
                traverse(opsEl, operationTag(), new Visitor(new Operation[0]) {
                    public Object visit(Element e) {
                        try {
                            Operation op = buildRefOperation(referencedIntf, e);
                            return op;
                        } catch (AIFGenerationException e1) {
                            e1.printStackTrace();
                            throw new RuntimeException(e1);
                        }
                    }
                    });
        }
        
        // Membership below uses HashSet contains, so whether a repository operation counts as
        // listed depends on Operation's equals and hashCode; duplicates collapse to one entry.
        Set<Operation> opsSet = new HashSet<Operation>(); 
        Collections.addAll(opsSet, ops);

        final Operation[] refOps = refIntf.getOperations();
        int len = refOps == null ? 0 : refOps.length;
        
        for (int i = 0; i < len; i++){
            Operation op = refOps[i];
            if(op != null && ! opsSet.contains(op)){
                m_Logger.log(LogLevel.WARNING, LStr.make(LOADING_UNREFFERED_OPER_MSG_PN, refIntf.getId(), op.getName()));
                try {
                    Operation referencingOp =  buildFromUnreferenced(refIntf, op);
                    if(referencingOp != null){
                        opsSet.add(referencingOp);
                    }
                } catch (AIFGenerationException e1) {
                    e1.printStackTrace();
                    throw new RuntimeException(e1);
                }
            }
        }
        
        // The array order follows HashSet iteration, not the order of the XML elements.
        ops = (Operation[]) opsSet.toArray(new Operation[opsSet.size()]);

        return ops;
    }

    /**
     * Returns null for a null element or when no operation of the interface has the given name; an
     * empty or missing name attribute throws instead.
     */
    protected Operation buildRefOperation(final Interface referencedInterface, final Element e) throws AIFGenerationException  {
        if (e == null){ return null; }
        
        String id = val(e, operationIdAttributeName());
        
        if (id == null || "".equals(id)) {
            throw new AIFGenerationException(
                "Unexpected referenced operation id: " + id);
        }
        
        Operation referencedOp = null;
        final Operation[] ops = referencedInterface.getOperations();
        int len = ops == null ? 0 : ops.length;
        // The loop stops at the first match, so with duplicate names the earliest operation wins;
        // the match is cloned before generation data is set on it.
        for (int inx = 0; inx < len && referencedOp == null; ++inx) {
			if (id.equals(ops[inx].getName())) {
				referencedOp = (Operation)ops[inx].clone();
            }
        }
        
        if(referencedOp == null){
            m_Logger.log(LogLevel.WARNING, LStr.make(LOADING_OMITTED_OPER_REF_MSG_PN, referencedInterface.getName(), id));
            return null;
        }
        
        GenerationModelProvider gmProvider = 
            m_Repository == null ? null : m_Repository.getGenerationModelProvider();

        if(gmProvider != null) {
            GenerationDataBuilder genDataBuilder = new GenerationDataBuilder(m_Repository);
            referencedOp.setGenerationData(
                genDataBuilder.buildGenerationData(e, referencedOp));
        }
        
        return referencedOp;
    }
    
    // Hook for subclasses to build a referencing operation for one not listed in the XML; none by default
    protected Operation buildFromUnreferenced(final Interface refIntf, final Operation op) throws AIFGenerationException  {
        return null;
    }

    /**
     * The wrapper element is returned even for a null or empty array, giving an empty element;
     * null entries and interfaces that xmlRefInterface drops are left out.
     */
    protected Element xmlRefInterfaces(final Interface[] refInterfaces) throws AIFGenerationException {
        Element auxInterfacesEl = new Element(interfacesWrapperTag());

        int len = refInterfaces == null ? 0 : refInterfaces.length;
        
        for (int i = 0; i < len; i++){
            Interface ref = refInterfaces[i];
            if(ref != null){
                Element refEl = xmlRefInterface(ref);
                if(refEl != null){
                    auxInterfacesEl.addContent(refEl);
                }
            }
        }
        
        return auxInterfacesEl;
    }
    
    /**
     * The interface is reloaded from the repository so its current operations can be checked; if
     * it can no longer be loaded a warning is logged and null is returned, omitting it from the
     * output.
     */
    protected Element xmlRefInterface(final Interface refInterface) throws AIFGenerationException{
        if(refInterface == null){ return null; }

        Interface freshInterface = null;
        try {
            freshInterface = m_Repository.loadInterface(refInterface.getId());
        } catch (RepositoryException e) {
            m_Logger.log(LogLevel.WARNING, LStr.make(SAVING_OMITTED_INTF_REF_MSG_PN, refInterface.getId()));
            return null;
        }

        Element refInterfaceEl = new Element(interfaceTag());
        refInterfaceEl.setAttribute(interfaceIdAttributeName(), refInterface.getId());
        
        GenerationModelProvider gmProvider = 
            m_Repository == null ? null : m_Repository.getGenerationModelProvider();

        if(gmProvider != null) {
            // Generation data is written only when a provider exists and the interface carries
            // data, and it is added before the operations wrapper, so it comes first among the
            // children.
            GenerationData genData = refInterface.getGenerationData();
            if (genData!= null){
                GenerationDataBuilder gb = new GenerationDataBuilder(m_Repository);
                Element genDataElt = gb.buildXml(genData);
                refInterfaceEl.addContent(genDataElt);
            }
        }

        Element refOperationsEl = 
            xmlRefOperations(refInterface.getOperations(), freshInterface);

        refInterfaceEl.addContent(refOperationsEl);
        
        return refInterfaceEl;
    }
    
    /**
     * Each referencing operation is written only if the reloaded interface still has an operation
     * with the same id. Matches are removed from the map, so each one is used at most once: with
     * reloaded ids 1 and 2 and referencing ids 1, 3, 1, the first 1 is written, while 3 and the
     * second 1 are logged as omitted.
     */
    protected Element xmlRefOperations(final Operation[] referencingOperations, final Interface referencedInterface) throws AIFGenerationException {
        final Operation[] referencedOperations = referencedInterface.getOperations();
        final Map<String, Operation> referencedOpsMap = new HashMap<String, Operation>();
        
        int len = referencedOperations == null ? 0 : referencedOperations.length;
        for (int i = 0; i < len; i++){
            Operation reffered = referencedOperations[i];
            // With duplicate ids in the reloaded interface, the later operation replaces the
            // earlier one in the map.
            referencedOpsMap.put(reffered.getId(), reffered);
        }
        
        Element refOperationsEl = new Element(operationsWrapperTag());
        
        len = referencingOperations == null ? 0 : referencingOperations.length;
        
        for (int i = 0; i < len; i++){
            Operation refferer = referencingOperations[i];
            if(refferer != null){
                Operation reffered = referencedOpsMap.remove(refferer.getId());
                if(reffered == null){
                    m_Logger.log(LogLevel.WARNING, LStr.make(SAVING_OMITTED_OPER_REF_MSG_PN, referencedInterface.getId(), refferer.getName()));
                    continue;
                }
                
                Element refferEl = xmlRefOperation(refferer);
                if(refferEl != null) {
                    refOperationsEl.addContent(refferEl);
                }
            }
        }
        
        return refOperationsEl;
    }
    
    protected Element xmlRefOperation(final Operation refOperation) throws AIFGenerationException{
        if(refOperation == null){ return null; }

        Element refOperationEl = new Element(operationTag());
        // The attribute holds the operation name, which buildRefOperation matches against getName
        // when loading.
        refOperationEl.setAttribute(operationIdAttributeName(), refOperation.getName());
        
        GenerationModelProvider gmProvider = 
            m_Repository == null ? null : m_Repository.getGenerationModelProvider();

        if(gmProvider != null) {
            GenerationData genData = refOperation.getGenerationData();
            if (genData!= null){
                GenerationDataBuilder gb = new GenerationDataBuilder(m_Repository);
                Element genDataElt = gb.buildXml(genData);
                refOperationEl.addContent(genDataElt);
            }
        }

        return refOperationEl;
    }

}
