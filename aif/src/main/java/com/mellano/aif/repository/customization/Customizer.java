package com.mellano.aif.repository.customization;

import mellano.core.jdom.Attribute;
import mellano.core.jdom.Element;

import com.mellano.aif.LStr;
import com.mellano.aif.repository.RepositoryCustomizationException;
import com.mellano.aif.repository.RepositoryException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *	Responsible for applying customizations to base repository objects.
 *	<p>
 *	There are 2 methods that you can use:
 *	applyCustomization and createCustomization.
 *	<p>
 *	applyCustomization()
 *	<p>
 *	Applies specific customizations to a base e.g. enables users to change the base repository in a controlled way.
 *	<p>
 *	createCustomization()
 *	<p>
 *	Takes a base and extended repository and creates a XML customization file.
 *	It only catches the differences e.g:
 *		 1. when an attribute is changed
 *		 2. when an element is added
 *		 3. When Element text is changed e.g. KEY element for ObjectV2 and FK element for ManyToOneReference
 *		 
 *		note: when an element is removed there is no key word e.g. no removeElement
 *		<p>
 *		for example
 *		if you change model/package/@name
 *		=&gt;
 *		&lt;Customization&gt;
 *			&lt;ChangeAttribute path="aifrepo/model/package" name="name" value="Data Link UI"/&gt;
 *		&lt;/Customization&gt;
 *		<p>
 *		if you add an element
 *		=&gt; 
 *		&lt;Customization&gt;
 *			&lt;AddElement path="aifrepo/model"&gt; 
 * 				&lt;package name="Data Link UI"/&gt;					
 * 			&lt;/AddElement&gt;
 *		&lt;/Customization&gt;
 *		
 */
public class Customizer  {
    /**
     * Keys and element names of the customization XML; they must match the tags that
     * createCustomization writes, or applyCustomization will not recognise its own output.
     */
    private static final String expInvalidCustomization	 = "expInvalidCustomization";
    private static final String s_Customization			 = "Customization";
    private static final String s_AddElement	         = "AddElement";
    private static final String s_ChangeAttribute        = "ChangeAttribute";
    private static final String s_ChangeElementText      = "ChangeElementText";
    private static final String s_path	                 = "path";
    private static final String s_name	                 = "name";
    private static final String s_value	                 = "value";
	private CustomizationPolicyProvider policyProvider = null;
	
	
	/**
	 * Default Constructor
	 */
	public Customizer() {
	    // Uses the shared provider returned by getInstance, so every Customizer built this way
	    // checks against the same policies.
	    this(CustomizationPolicyProvider.getInstance());
	}
	
	/**
	 * Constructor which allows caller to override policy provider.
	 * Used by repository itself when installing 
	 * 
	 * @param policyProvider An instance of CustomizationPolicyProvider, as returned from getInstance
	 */
	public Customizer(CustomizationPolicyProvider policyProvider) {
	    this.policyProvider = policyProvider;
	}
	
	/**
	 * applies customizations to base repostiory and returns the updated object
	 * 
	 * @param original The original document to apply the customization to
	 * @param customizations The customizations to apply
	 * @return The customized document
	 * @throws RepositoryException something is orng
	 */
	public Element applyCustomization(Element original, Element customizations) throws RepositoryException {
	    //apply changes of attribute
	    List atrChanges = customizations.getChildren(s_ChangeAttribute);
	    // Order matters. Attribute and text changes are resolved against the base before any
	    // AddElement content is attached, so their paths cannot reach elements added by this same
	    // customization.
	    for (int i=0; i<atrChanges.size(); i++) {
	        Element atrChange = (Element) atrChanges.get(i);
	        applyAtrChange(original, atrChange);
	    }
	    
	    //apply change of element text e.g. VocabularyUsage/key
        List elementTextChanges = customizations.getChildren(s_ChangeElementText);
        for (int i=0; i<elementTextChanges.size(); i++) {
            Element elementTextChange = (Element) elementTextChanges.get(i);
            applyElementTextChange(original, elementTextChange);
        }	    
	    
        //apply any additional elements
        List elemChanges = customizations.getChildren(s_AddElement);
        for (int i=0; i<elemChanges.size(); i++) {
            Element elemChange = (Element) elemChanges.get(i);
            // Only the first child of an AddElement is used, and an AddElement with no child fails
            // here. The level is set on the customization's own element before it is cloned, so
            // the copy added to the base carries it too.
            Element realElem = (Element)elemChange.getChildren().get(0);
            CustomizationUtils.setBaseCustomizationLevel(realElem);
            applyElementChange(original, elemChange);
        }
        
        // The base is changed in place and the same instance is returned. There is no rollback: if
        // a later entry fails policy validation, the earlier entries stay applied.
        return original;
	}	
	
	/**
	 * @param original The Original element for which to create a customization
	 * @param customized Customized version taken to calc diffs
	 * @return Customized document containing the diff objs.
	 * 		      This document contains elements describing the difference between original obj 
	 * 		      and customized
	 * @throws RepositoryException somethings is bad
	 */
	public Element createCustomization(Element original, Element customized) throws RepositoryException {
	    Element result = new Element(s_Customization);
	    // The root path segment is the base root's name, which is what findElement checks first
	    // when the result is applied back to the same base.
	    addDiffs(original, customized, original.getName(), result);
	    return result;
	}
	
    /**
     * private function 
     */
    private void applyAtrChange(Element e, Element atrChange) throws RepositoryException {
        Attribute pathAtr   = atrChange.getAttribute(s_path);
        Attribute nameAtr   = atrChange.getAttribute(s_name);
        Attribute valueAtr  = atrChange.getAttribute(s_value);
        
        // An entry needs path, name and value attributes.
        String path = pathAtr.getValue();
        Element subElement = findElement(e,path);

        //find new value and field name
        String newVal           = valueAtr.getValue();
        String fieldname        = nameAtr.getValue();
	    // This is null when the base lacks the attribute, and validation treats null as "not set".
	    String currVal          = subElement.getAttributeValue(nameAtr.getValue());
	    
	    validateAttributeCustomization(path, fieldname, currVal);
        
        // This is reached only if validation passed, so a rejected change leaves the element
        // untouched.
        subElement.setAttribute(fieldname, newVal);	    
    }

    /**
     * private function 
     */
    private void applyElementTextChange(Element e, Element elementTextChange) throws RepositoryException {
        Attribute pathAtr       = elementTextChange.getAttribute(s_path);
        Attribute valueAtr      = elementTextChange.getAttribute(s_value);

        String path             = pathAtr.getValue();
        Element subElement      = findElement(e,path);
        
        //find the new text value
        String newVal           = valueAtr.getValue();
        
        // A null field name means only a READ_ONLY policy on the element blocks the text change.
        validateElementCustomization(path, null);
        
        subElement.setText(newVal);         
    }   
    
    /**
     * private function 
     */
    private void applyElementChange(Element e, Element elemChange) throws RepositoryException {
        Attribute pathAtr = elemChange.getAttribute(s_path);
        String path = pathAtr.getValue();
        Element subElement = findElement(e,path);
        
        //extract the real element to add
        Element newElem = (Element) elemChange.getChildren().get(0);
        
        // The policy is looked up with the added element's name as the field.
        validateElementCustomization(path, newElem.getName());

        // Cloned so the node stays in the customization document and the base receives its own
        // copy.
        subElement.addContent((Element)newElem.clone());	    
    }

    /**
     * private function 
     */
    private Element findElement(Element e, String path) throws RepositoryException {
        Element currElem = e;
        // Example: "aifrepo/model/package[name='Data Link UI']" gives segments aifrepo, model and
        // package[...]. A "/" inside an attribute value would split the path wrongly.
        String[] elementNames = path.split("/");
	    if (!elementNames[0].equals(e.getName())) {
	        throw new RepositoryException(LStr.make("expBadPath", elementNames[0]));
	    }
        //find elem to change
        for (int i=1; i<elementNames.length; i++) {
            String iPath = elementNames[i];
            /*
            iPath cases:
            1) single square brackets, e.g. attributes[1]
                1a) being numeric, e.g. attributes[2]
                1b) not being numeric, in which case it's identified by an attribute value pair, 
                    such as attributes[Name='Service Name']
            2) an element name by itself, e.g. properties
            */
                
            int subscriptStart = iPath.indexOf("[");
            try {
                if (subscriptStart == -1) {
                    // This takes the first child with that name. If there is none it becomes null,
                    // and the next segment then fails and is reported as a bad path.
                    currElem = currElem.getChild(iPath);
                }
                else {
                    // a subscript is involved
                    int subscriptEnd = iPath.indexOf("]");
                    String name = iPath.substring(0, subscriptStart);
                    List nodeKids = currElem.getChildren(name);
                    String identifier = iPath.substring(subscriptStart+1, subscriptEnd);
                    try {
                        // numeric case
                        int subscr = Integer.parseInt(identifier);
                        // Subscripts are 1-based, so attributes[2] is the second "attributes"
                        // child. Out-of-range values are reported as a bad path.
                        currElem = (Element)nodeKids.get(subscr-1);
                    }
                    catch (NumberFormatException nfex) {
                        // identifier is not numeric, must be in attr = val format
                        int inx = identifier.indexOf('=');
                        if (inx == -1) {
                            throw new Exception("illegal identifier format: " + identifier);
                        }
                        // The key ends at the first '=', so the value may itself contain '='.
                        // Whitespace and one pair of single quotes around the value are removed.
                        String attrID = identifier.substring(0, inx).trim();
                        String attrVal = identifier.substring(inx+1).trim();
                        // strip single quotes if they exist
                        if (attrVal.startsWith("'")) {
                            attrVal = attrVal.substring(1);
                        }
                        if (attrVal.endsWith("'")) {
                            attrVal = attrVal.substring(0, attrVal.length()-1);
                        }
                         // search kids that match
                        ArrayList foundNodes = new ArrayList();
                        for (Iterator itr = nodeKids.iterator(); itr.hasNext();) {
                            Element child = (Element)itr.next();
                            String val = child.getAttributeValue(attrID);
                            if (attrVal.equals(val)) {
                                foundNodes.add(child);
                            }
                        }
                        switch (foundNodes.size()) {
                            case 0:
                                // No match is not an error here. If this is the last segment, the
                                // caller receives null.
                                currElem = null;
                                break;
                            case 1:
                                currElem = (Element)foundNodes.get(0);
                                break;
                            default:
                                throw new Exception("ambiguous attribute key + " + attrID + 
                                                    " for element " + name);
                        }
                    }
                }
	        }
	        catch (Exception exp) {
	            // Any failure in a segment, including a null element from the previous one, is
	            // reported with both the segment and the full path.
	            throw new RepositoryException(LStr.make("expBadPath", iPath, path), exp);
	        }
        }

        return currElem;	    
    }
    
    /**
     * recursive function
     */
    private void addDiffs(Element original, Element customized, String currentPath, Element diffs) throws RepositoryException {     
        //get all customized attributes
        List customizedAtrs = customized.getAttributes();
        
        //go over all attributes to find changed ones
        for (Iterator i = customizedAtrs.iterator(); i.hasNext();) {
            // Only attributes present in the customized element are compared. An attribute removed
            // there produces no entry. One missing from the base is always recorded as a change.
            Attribute customizedAtr  	= (Attribute)i.next();
            String customizedAtrName	= customizedAtr.getName();
            String customizedAtrVal  	= customizedAtr.getValue();
            Attribute origAtr       	= original.getAttribute(customizedAtrName);
            String origVal			  	= origAtr == null ? null : origAtr.getValue();
            
			if ((origVal == null) || (!origVal.equals(customizedAtrVal))) {
                //value was changed
			    validateAttributeCustomization(currentPath, customizedAtrName, origVal);
			    
                //add a sub element with information about the customization
                Element e = new Element(s_ChangeAttribute);
                e.setAttribute(s_path, currentPath);
                e.setAttribute(s_name, customizedAtrName);
                e.setAttribute(s_value, customizedAtrVal);
                diffs.addContent(e);
			}	
        }
        
        //check for differences with the text trimmed.        
        String origText = original.getTextTrim();
        // Text is compared trimmed, so whitespace-only differences produce no entry, and the
        // trimmed customized text is what gets written.
        String custText = customized.getTextTrim();
        
        if (origText != null && !origText.equals(custText)) {
            //value was changed
            validateElementCustomization(currentPath, null);
            
            //add a sub element with information about the customization
            Element e = new Element(s_ChangeElementText);
            e.setAttribute(s_path, currentPath);
            e.setAttribute(s_value, custText);
            diffs.addContent(e);
        }        
		
        //now handle all customized children
        int custIndex = 0;        
        Map usedNames = new HashMap();
        List custChildren = customized.getChildren();
        for (int i=0; i<custChildren.size(); i++) {
            //get customized element
            Element custElem    = (Element)custChildren.get(i);
            
            // keep track of element names
            Integer count = (Integer)usedNames.get(custElem.getName());
            // custIndex is the 0-based position of this child among customized siblings of the
            // same name. Three <property> children get 0, 1 and 2.
            if (count == null) {
                custIndex = 0;
            }
            else {
                custIndex = count.intValue();
                custIndex++;
            }
            usedNames.put(custElem.getName(), new Integer(custIndex));
            
            // first see if an element with the same name can be found
            String custName = custElem.getName();
            List namedChildren = original.getChildren(custName);
            
            // try to find a unique matching element by name
            Element matchedOriginalElement = findMatchedElement(custElem, namedChildren);
            
            // Named elements are paired by unique name, ignoring case, regardless of their
            // position.
            if (matchedOriginalElement != null) {
				//both exists add difs diff with the original element if there where any changes
				String nextPath = currentPath + "/" + matchedOriginalElement.getName();
				String origUnique = getUniqueName(custElem);
				// A selector is added only when the name alone is ambiguous. It is the unique name
				// if there is one, otherwise the 1-based position, e.g. the second unnamed
				// property becomes property[2].
				if (custIndex > 0 || namedChildren.size() > 1) {
                    if (origUnique == null) {
                        origUnique = String.valueOf(custIndex+1);
                    }
                    nextPath += '[' + origUnique + ']';
				}
				
				//recurse to add sub changes
				addDiffs(matchedOriginalElement, custElem, nextPath, diffs);
			}
			else {
			    // cases
			    // 1) no unique name, and custIndex <= namedChildren.size() - 1 
			        // diff with orig element of the same relative index, 
			    // 2) neither of the above
			        // add new customization element
			    if (getUniqueName(custElem) == null && custIndex <= namedChildren.size()-1) {
                    Element nextOrigElem = (Element)namedChildren.get(custIndex);
                    String nextPath = currentPath + "/" + nextOrigElem.getName();
    				String origUnique = getUniqueName(custElem);
    				if (custIndex > 0 || namedChildren.size() > 1) {
                        if (origUnique == null) {
                            origUnique = String.valueOf(custIndex+1);
                        }
                        nextPath += '[' + origUnique + ']';
    				}
                    addDiffs(nextOrigElem, custElem, nextPath, diffs);
			    }
			    else {
    			    // Element was added	
    				validateElementCustomization(currentPath, custName);            
    			    
    				//add a sub element with information about the customization
    				Element e = new Element(s_AddElement);
    				// The whole subtree is recorded under the parent's path, so its own children
    				// produce no separate entries.
    				e.setAttribute(s_path, currentPath);
    				//clone the element to ensure that sharing of the element between elements will not take place            
    				e.addContent((Element)custElem.clone());
    				diffs.addContent(e);
			    }
			}
        }
    }

    /*
    find first match by unique name
    */
    private Element findMatchedElement(Element custElem, List origChildern) {
        String custUnique = getUniqueName(custElem);
        Element matchOrigElem = null;
        for (Iterator iter = origChildern.iterator(); iter.hasNext();) {
            // The first base child whose unique name matches wins. Children without one never
            // match here.
            matchOrigElem = (Element)iter.next();
            String origUnique = getUniqueName(matchOrigElem);
            if (custUnique != null && origUnique != null) {
                if (custUnique.equalsIgnoreCase(origUnique)) {
                    // found it!
                    return matchOrigElem;
                }
            }
        }
        return null;
    }
    
    private String getUniqueName(Element e) {
        if (e == null) {
            return null;
        }
        String unique = null;
        String[] identifiers = getKnownUniqueIdentifiers();
        int len = identifiers == null ? 0 : identifiers.length;
        // Identifiers are tried in order and the first present one wins. The result is in the
        // Name='x' form that findElement parses.
        for (int j=0; j < len && unique == null; j++) {
            String identifier = identifiers[j];
            String val = e.getAttributeValue(identifier);
            if (val != null) {
                unique = identifier + "='" + val + "'";
            }
        }
        return unique;
    }
    
    /**
     * may be overridden by subclasses
     */
    protected String[] getKnownUniqueIdentifiers() {
        // Subclasses may return null or an empty array; then no element has a unique name and all
        // pairing is positional.
        return new String[]{"Name", "Name".toLowerCase(), "Type"};        
    }

    /**
     * validate that sub-element customization adhear to the flags
     */
    private void validateElementCustomization(String path, String fieldname) throws RepositoryException {
        /**
         * sub element customization is rejected only when the policy is READ_ONLY
         */
        CustomizationPolicy policy = findPolicy(path, fieldname, null);
        
        // A null policy or any policy other than READ_ONLY lets element additions and text changes
        // through.
        if (policy == CustomizationPolicy.READ_ONLY) {
            throw new RepositoryCustomizationException(LStr.make(expInvalidCustomization,
                    new Object[]{path, fieldname, policy.value()}));
        }
    }  

    /**
     * validate that customization adhear to the flags
     */
    private void validateAttributeCustomization(String path, String fieldname, String currVal) throws RepositoryException {
        /**
         * cases where the customization should be enabled
         * 1. no policy, or set to CAN_OVERRIDE or ALWAYS_OVERRIDE
         * 2. set to CAN_WRITE_NO_OVERRIDE and was empty when customized
         *    or its modified value would be READ_ONLY
         */
        CustomizationPolicy policy = findPolicy(path, fieldname, currVal);
        
        if (policy == null || (policy == CustomizationPolicy.CAN_OVERRIDE || policy == CustomizationPolicy.ALWAYS_OVERRIDE) ) {
            //customization policy pass
            return;
        } 
        // CAN_WRITE_NO_OVERRIDE passes if the base value was empty, or if the provider would make
        // any other value READ_ONLY. The suffix only makes the probe value differ from currVal.
        if (policy == CustomizationPolicy.CAN_WRITE_NO_OVERRIDE
            && (
                (currVal == null || currVal.equals("")) 
                || (findPolicy(path, fieldname, currVal + "___") == CustomizationPolicy.READ_ONLY) ) ) {
            //can write no override but it wasnt set in the original repository
            //or it can write no override but it can only be modified to its current value
            return;
        }
        
        // policy is non-null here, since null returned earlier. READ_ONLY and any unlisted policy
        // end up here.
        throw new RepositoryCustomizationException(LStr.make(expInvalidCustomization,
                new Object[]{path, fieldname, policy.value()}));
    }
    
    private CustomizationPolicy findPolicy(String path, String fieldname, String currVal) {
        //currVal optional used for:
        //  1. shouln't happen for sub elements customizations
        //  2. for checking if CAN_WRITE_NO_OVERRIDE fields were customized 
        //     and should really be CAN_WRITE_NO_OVERRIDE or READ_ONLY
        
        // get last token in path
        int inx = path.lastIndexOf('/');
        // Policies are keyed by the last path segment only. With no '/', inx is -1 and the whole
        // path is kept.
        path = path.substring(inx+1) + "";
            
        // remove any selctor. e.g. Property[1] turns into Property
        if (path.endsWith("]")) {
            inx = path.indexOf('[');
            // Example: "package[name='x']" becomes "package".
            path = path.substring(0, inx);
        }
        CustomizationPolicy policy = policyProvider.getCustomizationPolicy(path, fieldname, currVal);
        return policy;
    }
}
