/*
 * Loads a WSDL document with WSDL4J, finds the port types, operations, inputs, outputs and faults
 * whose names match the interface model objects, and writes those objects' descriptions into their
 * wsdl:documentation elements. It also adds xsd:annotation blocks to the request and response
 * elements of the message schema that the WSDL imports for its own target namespace. All update
 * methods change the single in-memory Definition held in wsdlDef, or the DOM of the referenced
 * schema reachable from it. outputWsdlReader and outputMsgSchema serialize that shared state, so
 * they show only the updates made before they are called.
 */
package com.mellano.aif.tools.ant.wsdl;

import com.mellano.aif.datamodel.Fault;
import com.mellano.aif.datamodel.Input;
import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.datamodel.ModelObject;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.datamodel.Output;
import com.mellano.aif.datamodel.Parameter;

import java.io.File;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.wsdl.Definition;
import javax.wsdl.Message;
import javax.wsdl.Part;
import javax.wsdl.PortType;
import javax.wsdl.Types;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.extensions.schema.SchemaImport;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.wsdl.xml.WSDLWriter;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Wsdl4JWsdlProcessor extends AbstractWsdlProcessor {
    /**
     * Parsed WSDL built once by the constructor; every lookup and update reads or changes this
     * same object tree.
     */
    protected Definition wsdlDef = null;
    /**
     * Empty DOM document used only as a factory for new wsdl:documentation elements, so those
     * elements belong to this document rather than to any WSDL node they are later attached to.
     */
    protected Document elementsCreator = null;
    
    public Wsdl4JWsdlProcessor(String wsdlIN, String wsdlOUT) throws Exception {
        super(wsdlIN, wsdlOUT);
        WSDLFactory factory = WSDLFactory.newInstance();
        WSDLReader reader = factory.newWSDLReader();
        // Parsing happens here, so a missing or malformed input fails construction with an
        // exception instead of failing later inside an update method.
        wsdlDef = reader.readWSDL(wsdlIN);
        DocumentBuilderFactory builderF = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = builderF.newDocumentBuilder();
        elementsCreator = builder.newDocument();
    }

    protected QName[] getPortQNames() throws Exception {
        Set portQNs = wsdlDef.getPortTypes().keySet();
        // Returns the keys of the port-type map, so the array order follows that map's iteration
        // order; an empty array means the WSDL declares no port types.
        QName[] qnames = (QName[])portQNs.toArray(new QName[0]);
        return qnames;
    }

    protected boolean updateIntferfaceDoc(Interface sourceIntf) {
        PortType portT = findPortType(sourceIntf);
        DocElementAccessor accessor = asDocElementAccessor(portT);
        boolean res = updateDocumentation(accessor, sourceIntf);
        return res;
    }

    protected boolean updateOperationDoc(Operation sourceOp) {
        javax.wsdl.Operation portOp = findOperation(sourceOp);
        DocElementAccessor accessor = asDocElementAccessor(portOp);
        boolean res = updateDocumentation(accessor, sourceOp);
        return res;
    }

    protected boolean updateInputDoc(Operation aifOper){
        // Each step runs only if the one before produced a value, so any missing piece returns
        // false without throwing: no operation, no inputs, an empty input array, a null block
        // description, no matching WSDL operation, or an operation without an input.
        Input[] inputs = aifOper != null ? aifOper.getInputParameters() : null;
        String descr = inputs != null && inputs.length > 0 ? getParamsBlockDescr(inputs) : null;
        javax.wsdl.Operation portOp = descr != null ? findOperation(aifOper) : null;
        javax.wsdl.Input portInp = portOp != null ? portOp.getInput() : null;
        DocElementAccessor accessor = portInp != null ? asDocElementAccessor(portInp) : null;
        // Here the whole parameter block description is written, not the operation's own
        // description.
        boolean res = accessor != null && updateDocumentation(accessor, descr);
        return res;
    }

    protected boolean updateOutputDoc(Operation aifOper){
        Output[] outputs = aifOper != null ? aifOper.getOutputParameters() : null;
        String descr = outputs != null && outputs.length > 0 ? getParamsBlockDescr(outputs) : null;
        javax.wsdl.Operation portOp = descr != null ? findOperation(aifOper) : null;
        javax.wsdl.Output portOut = portOp != null ? portOp.getOutput() : null;
        DocElementAccessor accessor = portOut != null ? asDocElementAccessor(portOut) : null;
        boolean res = accessor != null && updateDocumentation(accessor, descr);
        return res;
    }
    
    protected boolean updateFaultDoc(Operation oper, Fault fault){
        javax.wsdl.Fault wsdlFault = findFault(oper, fault);
        DocElementAccessor accessor = asDocElementAccessor(wsdlFault);
        boolean res = updateDocumentation(accessor, fault);
        return  res;
    }
    
    /**
     * Constants are named in lower case because messageDescription puts direction.name() directly
     * into the text.
     */
    protected static enum ParamDirection {input, output};
    
    /**
     * For opname "getUser" and input this builds "Operation getUser input parameters:\n" followed
     * by the block description, or by "none" when getParamsBlockDescr returns null, and then wraps
     * the result in newlines through ident.
     */
    protected String messageDescription(String opname, ParamDirection direction, Parameter[] params){
        String paramsDescr = getParamsBlockDescr(params);
        if(paramsDescr == null){
            paramsDescr = "none";
        }
        String descr = "Operation "+opname+" "+direction.name()+" parameters:\n"+paramsDescr;
        String res = ident(descr);
        return res;
    }
    
    protected boolean updateMsgSchemaDocs(Operation oper){
        javax.wsdl.Operation wsdlop = findOperation(oper);
        // With no matching WSDL operation neither message is touched.
        if(wsdlop == null) return false;
        javax.wsdl.Input input = wsdlop.getInput();
        Message inmsg = input != null ? input.getMessage() : null; 
        String opname = oper.getName();
        Parameter[] inParams = oper.getInputParameters();
        String indescr = messageDescription(opname, ParamDirection.input, inParams);
        boolean res =  inmsg == null ? false : updateMessageElement(inmsg, indescr);
        javax.wsdl.Output output = wsdlop.getOutput();
        Message outmsg = output != null ? output.getMessage() : null;
        Parameter[] outParams = oper.getOutputParameters();
        String outdescr = messageDescription(opname, ParamDirection.output, outParams);
        // The output message is processed even if the input update failed, and the result is true
        // when at least one of the two messages got an annotation.
        res |= outmsg == null ? false : updateMessageElement(outmsg, outdescr);
        return res;
    }
    
    protected boolean updateMessageElement(Message message, String descr){
        // Only the part named "parameters" is used, and the schema element is matched by the local
        // part of that part's element QName.
        Part part = message.getPart("parameters");
        QName elementName = part.getElementName();
        Element schemaElt = getMessageSchemaDocElement();
        if(schemaElt == null) return false;
        String xmlNS = "http://www.w3.org/2001/XMLSchema";
        Element msgElement = null;
        // getElementsByTagNameNS searches all descendants, so nested and local element
        // declarations are candidates too; the first one in document order with a matching name
        // attribute wins.
        NodeList list = schemaElt.getElementsByTagNameNS(xmlNS, "element");
        int size = list.getLength();
        for(int j = 0; j < size && msgElement == null; j++){
            Element elt = (Element)list.item(j);
            String name = elt.getAttribute("name");
            if(elementName.getLocalPart().equals(name)){
                msgElement = elt;
            }
        }
        if(msgElement == null) return false;
        // The null description is checked only after the search, so a missing element and a
        // missing description both give false.
        if(descr == null) return false;
        Document msgDoc = msgElement.getOwnerDocument();
        // The annotation is created in the schema element's own document so it can be inserted
        // there without importing it.
        Element docEL = createXsdDocumentationElement(msgDoc, descr);
        Node oldAnn = null;
        for(Node n = msgElement.getFirstChild(); n != null && oldAnn == null; n = n.getNextSibling()){
            if(n.getNodeType() != Node.ELEMENT_NODE) continue;
            // If the DOM was built without namespace awareness getLocalName is null, so the prefix
            // is stripped from the node name; for example "xsd:annotation" becomes "annotation".
            String ln = n.getLocalName() != null ? n.getLocalName() : elementName(n.getNodeName());
            if("annotation".equals(ln)){
                oldAnn = n;
            }
        }
        // Replacing an existing annotation keeps at most one annotation per element, so running
        // the update again overwrites the text instead of piling up annotation blocks.
        if(oldAnn != null){
            msgElement.replaceChild(docEL, oldAnn);
        } else {
            // The annotation goes in as the first child; if the element has no children,
            // insertBefore with a null reference node appends it.
            msgElement.insertBefore(docEL, msgElement.getFirstChild());
        }
        return true;
    }
    
    protected boolean updateDocumentation(DocElementAccessor accessor, ModelObject descrOwner) {
        DescriptableAifMO descr = asDescriptable(descrOwner);
        boolean res = updateDocumentation(accessor, descr);
        return res;
    }
    
    /**
     * Returns false when either the accessor or the model object is missing, so callers can pass
     * the results of failed lookups directly.
     */
    protected boolean updateDocumentation(DocElementAccessor accessor, DescriptableAifMO aifDesc) {
        String descr = null;
        boolean res = accessor != null && aifDesc != null;
        if(res){
            descr = aifDesc.getDescription();
        }
        if(res){
            res = updateDocumentation(accessor, descr);
        }
        return res;
    }
    
    /**
     * A documentation element that already exists is reused and has its text replaced; otherwise a
     * new one is made. The element is set back through the accessor in both cases.
     */
    protected boolean updateDocumentation(DocElementAccessor accessor, String descr){
        boolean res = accessor != null && descr != null;
        if(res) {
            Element docEL = accessor.getDocumentationElement();
            if(docEL == null){
                docEL = createWsdlDocumentationElement();
            }
            String idented = ident(descr);
            docEL.setTextContent(idented);
            accessor.setDocumentationElement(docEL);
            res = true;
        }
        return res;
    }
    
    protected Reader outputWsdlReader() throws Exception{
        WSDLFactory factory = WSDLFactory.newInstance();
        WSDLWriter writer = factory.newWSDLWriter();
        // The definition is written to a string first, so the returned Reader holds a full
        // snapshot and later updates do not change it.
        StringWriter sw = new StringWriter();
        writer.writeWSDL(wsdlDef, sw);
        String wsdlStr = sw.toString();
        StringReader reader = new StringReader(wsdlStr);
        return reader;
    }
    
    protected ModifiedMessagesSchema outputMsgSchema() throws Exception{
        Element schemaElement = getMessageSchemaDocElement();
        if(schemaElement == null) return null;
        Source source = new DOMSource(schemaElement);
        StringWriter stringWriter = new StringWriter();
        Result result = new StreamResult(stringWriter);
        TransformerFactory factory = TransformerFactory.newInstance();
        Transformer transformer = factory.newTransformer();
        // "indent" is the standard output property key, so the schema is written with line breaks
        // and indentation.
        transformer.setOutputProperty("indent", "yes");
        transformer.transform(source, result);
        String serialized = stringWriter.getBuffer().toString();
        Reader reader = new StringReader(serialized);
        // This import is looked up again here, so it is also what gives getMessageSchemaDocElement
        // a non-null result above.
        SchemaImport schemaImport = getMsgsSchemaImport();
        String schemaLocation = schemaImport.getSchemaLocationURI();
        // schemaLocation is resolved against the directory that holds the input WSDL and then made
        // canonical, so relative paths such as "../types/msgs.xsd" become absolute.
        File wsdlDir = wsdlIN.getParentFile();
        File schemaFile = new File(wsdlDir, schemaLocation);
        schemaFile = schemaFile.getCanonicalFile();
        // A schema location that does not point to an existing file gives a null schema file,
        // while the serialized schema Reader is still returned.
        if(!schemaFile.exists()){
            schemaFile = null;
        }
        ModifiedMessagesSchema res = new ModifiedMessagesSchema();
        res.setModifiedSchemaReader(reader);
        res.setSchemaFile(schemaFile);
        return res;
    }
    
    protected PortType findPortType(Interface sourceIntf){
        PortType targetPortT = null;
        Map portsMap = wsdlDef.getPortTypes();
        Iterator<PortType> itr = portsMap.entrySet().iterator();
        // Port types are matched only by the local part of their QName, so the namespace is
        // ignored and the first match in map iteration order is taken.
        while(itr.hasNext() && targetPortT == null){
            Map.Entry entry = (Map.Entry)itr.next();
            QName portQ = (QName)entry.getKey();
            String portName = portQ.getLocalPart();
            String intfName = sourceIntf.getName();
            if(intfName.equals(portName)){
              targetPortT = (PortType)entry.getValue();  
            }
        }
        return targetPortT;
    }
    
    protected javax.wsdl.Operation findOperation(Operation sourceOp){
        javax.wsdl.Operation targetOp = null;
        Interface sourceIntf = sourceOp.getInterface();
        PortType port = findPortType(sourceIntf);
        List opsL = port != null ? port.getOperations() : null;
        Iterator opsItr = opsL != null ? opsL.iterator() : null;
        // Operations are matched only by name, so for overloaded operations in one port type only
        // the first in list order is returned.
        while(opsItr != null && targetOp == null && opsItr.hasNext()){
            javax.wsdl.Operation portOp = (javax.wsdl.Operation)opsItr.next();
            String name = portOp.getName();
            if(name.equals(sourceOp.getName())){
                targetOp = portOp;
            }
        }
        return targetOp;
    }

    protected javax.wsdl.Fault findFault(Operation sourceOper, Fault sourceFault) {
        javax.wsdl.Operation tgtOp = findOperation(sourceOper);
        // The WSDL fault name comes from getWsdlOperationFaultName, not directly from the model
        // fault, and is looked up only in the matching operation.
        String faultName = getWsdlOperationFaultName(sourceFault);
        javax.wsdl.Fault targetFlt = tgtOp != null ? tgtOp.getFault(faultName) : null;
        return targetFlt;
    }

    protected SchemaImport getMsgsSchemaImport(){
        String currNS = wsdlDef.getTargetNamespace();
        // A WSDL without a types section makes getTypes return null.
        Types types = wsdlDef.getTypes();
        List exts = types.getExtensibilityElements();
        SchemaImport msgsSchemaImport = null;
        Iterator itr = exts.iterator();
        while(itr.hasNext() && msgsSchemaImport == null){
            ExtensibilityElement ext = (ExtensibilityElement)itr.next();
            if(!(ext instanceof Schema)) continue; //not a schema
            Schema schema = (Schema)ext;
            Map imports = schema.getImports();
            // WSDL4J keys a schema's imports by namespace URI, each with a list of imports; only
            // imports of the WSDL's own target namespace are read.
            Vector impsV = (Vector)imports.get(currNS);
            if(impsV == null) continue; //no import of the target namespace
            Iterator impsitr = impsV.iterator();
            while(impsitr.hasNext() && msgsSchemaImport == null){
                SchemaImport schemaImport = (SchemaImport)impsitr.next();
                String schemaNS = schemaImport.getNamespaceURI();
                // The match is made with endsWith on the target namespace, and the first import
                // that passes is kept across all schemas.
                if(currNS.endsWith(schemaNS)){
                  msgsSchemaImport = schemaImport;
                } 
            }
        }
        return msgsSchemaImport;
    }
    
    protected Element getMessageSchemaDocElement() {
        SchemaImport msgsSchemaImport = getMsgsSchemaImport();
        if(msgsSchemaImport == null) return null;
        String wsdlNS = wsdlDef.getTargetNamespace();
        // An exact namespace match is still required here, so an import that passed only the
        // endsWith test above gives no schema element.
        if(! msgsSchemaImport.getNamespaceURI().equals(wsdlNS)) return null;
        Schema msgSchema = msgsSchemaImport.getReferencedSchema();
        if(msgSchema == null) return null;
        Element schemaElt = msgSchema.getElement();
        return schemaElt;
    }
    
    protected Element createWsdlDocumentationElement(){
        // The element is created without namespace support, using a prefixed name, and declares
        // the wsdl prefix itself, so it serializes correctly wherever it is attached.
        Element docEL = elementsCreator.createElement("wsdl:documentation");
        docEL.setAttribute("xmlns:wsdl", "http://schemas.xmlsoap.org/wsdl/");
        return docEL;
    }
    
    protected Element createXsdDocumentationElement(Document schemaDoc, String desc){
        // Like the WSDL documentation element, this declares its own xsd prefix, so the output
        // does not depend on the prefixes the schema root declares.
        Element annEL = schemaDoc.createElement("xsd:annotation");
        annEL.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
        Element docEL = schemaDoc.createElement("xsd:documentation");
        docEL.setTextContent(desc);
        annEL.appendChild(docEL);
        return annEL;
    }
    
    protected String elementName(String localname){
        int inx = localname.indexOf(':');
        // Keeps the text after the first colon; for "xs:element" this gives "element", and a name
        // without a colon comes back unchanged.
        String res = inx == -1 ? localname : localname.substring(inx+1);
        return res;
    }
    
    protected String ident(String descr) {
        // A null description becomes an empty one, so the result is always non-null: "abc" becomes
        // "\nabc\n" and null becomes "\n\n".
        if(descr == null) descr = "";
        String res = "\n"+descr+"\n";
        return res;
    }

    protected DocElementAccessor asDocElementAccessor(Object target){
        // A null target gives a null accessor, which the updateDocumentation overloads treat as
        // "nothing to update" and answer with false.
        return target != null ? new DocElementAccessorImpl(target) : null;
    }
    
    /**
     * Lets the port type, operation, input, output and fault objects be updated through one code
     * path even though they share no interface used here.
     */
    protected static interface DocElementAccessor {
        Element getDocumentationElement();
        void setDocumentationElement(Element e);
    }
    
    /**
     * Finds getDocumentationElement and setDocumentationElement on the target's runtime class by
     * reflection, once, when constructed.
     */
    protected static class DocElementAccessorImpl implements DocElementAccessor{
        protected Method getter = null;
        protected Method setter = null;
        protected Object target = null;
        
        protected DocElementAccessorImpl(Object target){
            try {
                this.target = target;
                Class tgtClazz = target.getClass();
                getter = tgtClazz.getMethod("getDocumentationElement");
                setter = tgtClazz.getMethod("setDocumentationElement", Element.class);
            }
            catch(Exception ex) {
                throw new RuntimeException(ex);
            }
        }

        public Element getDocumentationElement() {
            try {
                Element docEL = (Element)getter.invoke(target);
                return docEL;
            }
            catch(Exception ex) {
                throw new RuntimeException(ex);
            }
        }

        public void setDocumentationElement(Element e) {
            try {
                setter.invoke(target, e);
            }
            catch(Exception ex) {
                throw new RuntimeException(ex);
            }
        }

    }
}
