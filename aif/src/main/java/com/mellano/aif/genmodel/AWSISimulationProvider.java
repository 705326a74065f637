package com.mellano.aif.genmodel;

import com.mellano.aif.LStr;
import com.mellano.aif.consumer.AIFSimulationUtils;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.datamodel.Output;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This is the class which is responsible to parse the simulation 
 * values retrieved from interface.xml file and add them to scwc.xml file 
 * 
 */
public class AWSISimulationProvider implements AIFSimulationProvider {

	public static final String REP_ROOT_ARG = "-rep";
	public static final String SIM_FILE_ARG = "-sim";
	public static final String INTF_ID_ARG = "-intf";
	
	protected static final String NODE_OBJ = "object";
	protected static final String NODE_VOID = "void";
	
	protected static final String ATTR_CLASS = "class";
	protected static final String ATTR_PROP = "property";
	protected static final String VAL_PROP_NAME = "returnValue";
	
	private String repositoryRoot;
	private String intfId;
	private String simFileLocation;
	
	public AWSISimulationProvider() {
		super();
	}

	/**
	 * Parses the simulation file, fills in simulated values for every matching object element,
	 * then writes the document back over the same file. The file is rewritten only after every
	 * node has been processed.
	 */
	@Override
	public void convert(SimulationContext ctx) {
		try {

			
			// first create an XML parser
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			factory.setValidating(false);
			factory.setNamespaceAware(true);
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

			// obtain the document builder
			DocumentBuilder builder = factory.newDocumentBuilder();

			// parse the scwc.xml document in order to modify it
			Document simDoc = builder.parse(simFileLocation);
			
			//get all parameter types and subtypes nodes(classes)
			NodeList list = simDoc.getElementsByTagName(NODE_OBJ);
			// getElementsByTagName returns all descendant object elements in document order,
			// nested ones included. A nested object whose class name contains '_' is therefore
			// also treated as an operation.
			int len = (list != null) ? list.getLength() : 0;
			
			//iterate through simDoc
			for (int i = 0; i < len; i++) {
				Node oprNode = list.item(i);
				NamedNodeMap attrs = oprNode.getAttributes();
				if (attrs != null) {
					Node classAttr = attrs.getNamedItem(ATTR_CLASS);
					if (classAttr != null) {
						String clsName = classAttr.getTextContent();
						// Keeps the text after the first '$', or the whole name if there is none.
						// Example: "a.Outer$getUser_Result" gives "getUser_Result", then opName
						// "getUser" and opId intfId + ".getUser".
						clsName = clsName.substring(clsName.indexOf('$') + 1);
						// Class names without '_' are not operations and are left unchanged.
						if (clsName.indexOf('_') != -1) {
							//clsName - contains class simple name
							String opName = clsName.substring(0, clsName.indexOf('_'));
							String opId = intfId + '.' + opName;//fully qualified name
							Map<String, Object> simValues = AIFSimulationUtils.getSimulatedValueMap(opId, repositoryRoot, ctx);

							//extracting simulation values and applying them on class 
							parseOperationNode(oprNode, getAppliedSimulation(simValues, ctx));
						}
					}
				}
			}
			//write the information to scwc.xml
			writeDocument(simDoc, new File(simFileLocation));
		} catch (Exception e) {
			// Any failure from parsing, lookup or writing is rethrown as one runtime exception
			// with a localized message naming the AWSI provider.
			throw new RuntimeException(LStr.make("expSimConv",
							new String[] { "AWSI" }).toString(), e);
		}
	}
	
	
	/**
	 * Return simulation map by operation's output parameters name-value
	 * @param values
	 * @param ctx
	 * @return Map values
	 */
	private Map<String, Object> getAppliedSimulation(Map<String, Object> values, SimulationContext ctx) {
		// Always returns a non-null map, which is empty when the context has no operation, the
		// operation has no outputs, or there are no simulated values.
		Map<String, Object> retMap = new HashMap<String, Object>();
		Operation op = null;
		Output[] params = null;
		if (ctx != null && ctx.getOperation() != null) {
			op = ctx.getOperation();
			params = op.getOutputParameters();
		}
		if (params != null && params.length != 0 && values != null && values.size() != 0) {
			if (params.length == 1) {
				//we have one(return) parameter so the first map value becomes the return value
				String name = values.keySet().iterator().next();
				Object value = values.get(name);
				if (value != null) {
					retMap.put(VAL_PROP_NAME, value);
				}
			} else {
				//we have more parameters
				for (String name : values.keySet()) {
					//get the parameter value
					Object value = values.get(name);
					// Null values are dropped, so those properties keep their text from the file.
					if (value == null) {
						continue;
					}
					retMap.put(name,value);
				}
			}
		} else {
			//no output params
			return retMap;
		}
		return retMap;
	}

	
	/**
	 * Walks only the direct void children of the node. Each one's property attribute is looked up
	 * as a key in values. Complex values recurse with their inner map, and leaf values get their
	 * text replaced.
	 */
	private void parseOperationNode(Node oprNode, Map<String, Object> values) {
		if (values != null && values.size() != 0 && oprNode != null) {
			//get all parameter types and subtypes nodes(classes)
			NodeList retProps = oprNode.getChildNodes();
			int propslen = (retProps != null) ? retProps.getLength() : 0;
			String propertyName = "";
			//iterate through operation properties
			for (int j = 0; j < propslen; j++) {
				Node proprtyNode = retProps.item(j);
				// only void nodes hold property values
				if (NODE_VOID.equals(proprtyNode.getNodeName())) {
					// Reset for each void element, so a property name never carries over from the
					// previous sibling. A void without a property attribute looks up the key "".
					propertyName = "";
					NamedNodeMap propertyNodeAttrs = proprtyNode.getAttributes();
					if (propertyNodeAttrs != null && propertyNodeAttrs.getNamedItem(ATTR_PROP) != null) {
						//prop value is equal to values map key
						Node propertyAttr = propertyNodeAttrs.getNamedItem(ATTR_PROP);
						propertyName = propertyAttr.getTextContent(); 
					}
					// Skips the first child, expected to be the text node before the value
					// element.
					Node valueNode = proprtyNode.getFirstChild().getNextSibling();
					if (valueNode != null && valueNode.getNodeType() == Node.ELEMENT_NODE && NODE_OBJ.equals(valueNode.getNodeName())) {
						//nested object node - apply the inner values recursively
						parseOperationNode(valueNode, assignInnerValues(values.get(propertyName)));
					} else if (valueNode != null && valueNode.getNodeType() == Node.ELEMENT_NODE){
						NamedNodeMap attrs = valueNode.getAttributes();
						if (attrs != null && attrs.getNamedItem(ATTR_CLASS) != null) {
							//go another level if it has class attribute means it's complex type 
							parseOperationNode(valueNode, assignInnerValues(values.get(propertyName)));
						} else {
							//found value node
							if (values.containsKey(propertyName)) {
								//change the text value for the found value node
								valueNode.setTextContent(String.valueOf(values.get(propertyName)));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Each flag takes the following argument as its value. Flags may come in any order, a later
	 * repeat overrides an earlier one, and unrecognized arguments are skipped.
	 */
	@Override
	public boolean parseArgs(String[] args) {
		//       converter.exe -sim scwc.xml -intf <interface id> -rep <repository path>
		// see method getUsage() for more details
		int len = (args != null) ? args.length : 0;
		int idx = 0;
		while (idx < len) {
			if (REP_ROOT_ARG.equals(args[idx])) {
				idx++;
				if ((idx < args.length) && (args[idx] != null) && (args[idx].length() > 0)) {
					repositoryRoot = args[idx];
					idx++;
					continue;
				}
			}
			if (INTF_ID_ARG.equals(args[idx])) {
				idx++;
				if ((idx < args.length) && (args[idx] != null) && (args[idx].length() > 0)) {
					intfId = args[idx];
					idx++;
					continue;
				}
			}
			if (SIM_FILE_ARG.equals(args[idx])) {
				idx++;
				if ((idx < args.length) && (args[idx] != null) && (args[idx].length() > 0)) {
					simFileLocation = args[idx];
					idx++;
					continue;
				}
			}
			idx++; // advance to next argument and let this one be ignored
		}
		// Returns false rather than throwing when any of the three values is absent, so the caller
		// can show the usage text.
		if (simFileLocation == null
				|| repositoryRoot == null
				|| intfId == null) {
			return false;
		}

		// file simulation exists and readable
		File rep = new File(repositoryRoot);
		File sim = new File(simFileLocation);
		// Unlike a missing flag, an unreadable path is an error. The repository may be a
		// directory; only existence and readability are checked.
		if (rep.exists() == false || rep.canRead() == false) {
			throw new RuntimeException(LStr.make("expIoReadErr",
							new String[] { repositoryRoot }).toString());
		}
		if (sim.exists() == false || sim.canRead() == false) {
			throw new RuntimeException(LStr.make("expIoReadErr",
					new String[] { simFileLocation }).toString());
		}
		return true;
	}
	
	
	/**
	 * Assign values from an inner map
	 * @param value
	 * @return Map<String, Object> value map
	 */
	@SuppressWarnings("unchecked")
	private  Map<String, Object> assignInnerValues(Object value) {
		// Always returns a non-null map. A value that is not a map yields an empty map, so
		// recursing with it changes nothing. Keys are turned into strings and null values are
		// dropped.
		Map<String, Object> retMap = new HashMap<String, Object>();
		if (value == null) {
			return retMap;
		}
		if (Map.class.isAssignableFrom(value.getClass())) {
			Map<String, Object> inner = (Map<String, Object>) value;
			for(Object key : inner.keySet()) {
				Object v = inner.get(key);
				if (v != null) {
					retMap.put(String.valueOf(key), v);
				}
			}
		}
		return retMap;
	}
	
	
	
	
	/**
	 * Write xml document
	 * @param doc
	 * @param target
	 * @throws TransformerFactoryConfigurationError
	 * @throws TransformerConfigurationException
	 * @throws TransformerException
	 */
	private void writeDocument(Document doc, File target) throws TransformerFactoryConfigurationError, TransformerConfigurationException, TransformerException {
		// A default transformer copies the DOM unchanged, with no indentation or output properties
		// set.
		TransformerFactory factory = TransformerFactory.newInstance();
		Transformer transformer;
		transformer = factory.newTransformer();
		DOMSource source = new DOMSource(doc);
		StreamResult result = new StreamResult(target);
		transformer.transform(source, result);
	}

	@Override
	public String getUsage() {
		String usage = LStr.make("msgAWSISimConv", new String[] { SIM_FILE_ARG, INTF_ID_ARG, REP_ROOT_ARG}).toString();
		return usage;
	}
	
}
