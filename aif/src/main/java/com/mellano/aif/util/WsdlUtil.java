package com.mellano.aif.util;

import com.mellano.aif.LStr;
import com.mellano.aif.exception.CodeCompilationException;
import com.mellano.aif.exception.CodeGenerationException;
import com.mellano.aif.exception.CodeParsingException;
import com.mellano.aif.exception.GenerationCleanupException;
import com.mellano.aif.exception.WsdlGenerationException;
import com.mellano.aif.exception.WsdlParsingException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.wsdl.Binding;
import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.wsdl.xml.WSDLWriter;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathVariableResolver;

import org.apache.axis.utils.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class holds static utility methods and constants for the wsdl operations
 *
 */
public class WsdlUtil {

    /**
     * normalize splits on '/', which collapses the "//" after a scheme, so a token equal to one of
     * these prefixes is followed by "//" again when rebuilding.
     */
    private static final String HTTP_PREFIX = "http:";
    private static final String HTTPS_PREFIX = "https:";

    /**
     * Obtain wsdl as w3c Document from its text url
     * @param wsdlURI URI text
     * @return w3c Document of the given wsdlURI
     * @throws Exception if any communications or parsing arise
     */
    public Document loadWsdlDocument(String wsdlURI) throws Exception {
        // Same result as getWsdlDocument(getWsdlDefinition(wsdlURI)): the DOM is rebuilt from the
        // parsed definition, not taken from the fetched text.
        Definition wsdlDefinition = getWsdlDefinition(wsdlURI);

        WSDLFactory wsdlFactory = WSDLFactory.newInstance();
        WSDLWriter writer = wsdlFactory.newWSDLWriter();
        Document wsdldoc = writer.getDocument(wsdlDefinition);
        return wsdldoc;
    }


    /**
     * Obtain wsdl Definition from its text url
     * @param wsdlURI URI text
     * @return Definition of the given wsdlURI
     * @throws Exception if any communications or parsing arise
     */
    public static Definition getWsdlDefinition(String wsdlURI) throws Exception {
        WSDLFactory wsdlFactory = WSDLFactory.newInstance();
        WSDLReader reader = wsdlFactory.newWSDLReader();
        Definition wsdlDefinition =  reader.readWSDL(wsdlURI);
        return wsdlDefinition;
    }


    /**
     * Obtain w3c Document from the Definition object
     * @param definition wsdl definition to get dom from
     * @return w3c document for the given definition
     * @throws Exception if any communications or parsing arise
     */
    public static Document getWsdlDocument(Definition definition) throws Exception {
        WSDLFactory wsdlFactory = WSDLFactory.newInstance();
        WSDLWriter writer = wsdlFactory.newWSDLWriter();
        Document doc = writer.getDocument(definition);
        return doc;
    }


    /**
     * Saves the wsdl definition to the given file
     * @param definition the wsdl definition
     * @param targetWsdl the handler of the target file
     * @throws Exception if any exception arise
     */
    public static void saveWsdlDefinition(Definition definition, File targetWsdl) throws Exception {
        Document doc = getWsdlDocument(definition);
        Writer docwriter = new BufferedWriter(new FileWriter(targetWsdl));
        XMLUtils.PrettyDocumentToWriter(doc, docwriter);
        docwriter.flush();
        docwriter.close();
    }


    /**
     * Finds all the Http bindings over SOAP in the given Definition
     * @param definition the wsdl definition
     * @return array of SOAP+Http bindings
     */
    public static Binding[] findHttpBindings(Definition definition) {
        Map bindingsMap = definition.getBindings();
        Binding httpBinding = null;
        SOAPBinding httpSOAPBinding = null;
        ArrayList<Binding> resultList = new ArrayList<Binding>();

        // Result order follows the iteration order of the bindings map; an empty array comes back
        // when no binding qualifies.
        Binding[] allBindings = (Binding[]) bindingsMap.values().toArray(new Binding[] {} );
        for (int ii = 0; ii < allBindings.length; ii++) {
            Binding bnd = allBindings[ii];
            // Only bindings carrying a SOAP binding with the SOAP HTTP transport are kept; SOAP
            // bindings over other transports are left out.
            SOAPBinding soapBnd = findSOAPBinding(bnd);
            if(soapBnd!=null){
            	resultList.add(bnd);
            }
        }

        Binding[] result = (Binding[]) resultList.toArray(new Binding[] {});
        return result;
    }

    /**
     * Finds the SoapBinding representation into the given wsdl binding
     * @param binding the wsdl binding
     * @return the soap binding or null if there is no SoapBinding extension elements
     */
    public static SOAPBinding findSOAPBinding(Binding binding) {
        SOAPBinding soapBnd = null;
        List extEltsList = binding.getExtensibilityElements();
        // The loop stops at the first SOAP binding with the HTTP transport; a SOAP binding with
        // another transport is passed over, so null also means no HTTP one was present.
        for (int jj = 0; jj < extEltsList.size() && soapBnd == null; jj++) {
            ExtensibilityElement extElt = (ExtensibilityElement) extEltsList.get(jj);
            SOAPBinding _sb = null;
            if(extElt instanceof SOAPBinding) {
                _sb = (SOAPBinding)extElt;
            }
            if(_sb!=null) {
                if("http://schemas.xmlsoap.org/soap/http".equals(_sb.getTransportURI())){
        	        soapBnd = _sb;
                }
            }
        }
        return soapBnd;
    }

    /**
     * Finds the first SoapAddress representation into the given wsdl port
     * @param port the wsdl port
     * @return the SoapAddress or null if there is no Soap address extension element
     */
    public static SOAPAddress findAddress(Port port) {
        SOAPAddress address = null;
         List extLets = port.getExtensibilityElements();
        // Only the first SOAP address counts; later ones are ignored.
        for (int k=0; k<extLets.size() && address==null;k++) {
            Object o = extLets.get(k);
            if (o instanceof SOAPAddress) {
                address = (SOAPAddress) o;
            }
        }
        return address;
    }

    /**
     * Obtains the location (service url) of the given wsdl port
     * @param port the wsdl port
     * @return the string uri of the SoapAddress location
     */
    public static String findLocationURI(Port port) {
        SOAPAddress address = findAddress(port);
        String location = address==null ? null : address.getLocationURI();
        return location;
    }

    /**
     * Find the dom element for the given wsdl port within the given dom document of wsdl
     * @param wsdlDoc w3c wsdl document
     * @param port wsdl port
     * @return dom Element for this port
     * @throws Exception
     */
    public static Element findPortElement(Document wsdlDoc, Port port) throws Exception {
        final String portName = port.getName();
        XPathFactory xpathFac = XPathFactory.newInstance();
        XPath xpath = xpathFac.newXPath();
        // port name is bound as an XPath variable rather than concatenated into the expression
        xpath.setXPathVariableResolver(new XPathVariableResolver() {
            // Every variable name resolves to the port name, so the expression must use only
            // $portName.
            public Object resolveVariable(QName variableName) {
                return portName;
            }
        });
        // local-name() matches port elements under any namespace prefix, and only the first match
        // in document order is returned, so two ports sharing a name in different services resolve
        // to the first.
        String expr = "//*[local-name()='port' and @name=$portName]";
        XPathExpression xepr = xpath.compile(expr);
        Object res = xepr.evaluate(wsdlDoc, XPathConstants.NODESET);
        NodeList list = (res!=null && res instanceof NodeList) ? (NodeList)res : null;
        Element portElement = (list==null || list.getLength()<=0) ? null : (Element) list.item(0);
        return portElement;
    }

    /**
     * Normalizes URL, removes redundant ../ and ./ within it
     * @param uri the url to normalize
     * @return the normalized url
     */
    public static String normalize(String uri) {
        if (uri == null || uri.length() == 0) return "";
        int leadingSlashes = 0;
        // Leading slashes are counted here because the tokenizer drops them; they are written back
        // unchanged in front of the path.
        for(leadingSlashes = 0; leadingSlashes<uri.length() && uri.charAt(leadingSlashes)=='/'; ++leadingSlashes) {}
        boolean isDir = uri.charAt(uri.length() - 1) == '/';
        StringTokenizer st = new StringTokenizer(uri, "/");
        LinkedList<String> normalized = new LinkedList<String>();
        while (st.hasMoreTokens()) {
            String token = (String) st.nextToken();
            if ("..".equals(token)) {
                // A ".." with nothing left to cancel is kept, so relative paths can still climb
                // above their start.
                if (normalized.isEmpty() || "..".equals(normalized.getLast())) {
                    normalized.add("..");
                } else {
                    normalized.removeLast();
                    // Cancelling the final segment leaves a directory: "a/b/.." gives "a/".
                    if (! st.hasMoreTokens()) isDir = true;
                }
            } else if (!".".equals(token) && !"".equals(token)) {
                normalized.add(token);
            }
        }
        StringBuffer sb = new StringBuffer();
        while(leadingSlashes-->0) sb.append('/');
        for(Iterator<String> it = normalized.iterator(); it.hasNext(); ) {
            String next = it.next();
            sb.append(next);
            if (it.hasNext()) {
                if (HTTP_PREFIX.equals(next) || HTTPS_PREFIX.equals(next)){
                    sb.append("//");
                } else {
                    sb.append('/');
                }
            }
        }
        // A path that normalizes to nothing, such as "./", returns an empty string even though it
        // ended with a slash.
        if (isDir && sb.length() > 0 && (sb.charAt(sb.length() - 1) != '/')) sb.append('/');
        return sb.toString();
    }


    /**
     * Creates a URI from the given string representation
     * @param schemaLocationFromWsdl string representation
     * @return URI object for the given string representation
     * @throws MalformedURLException if the string is not a valid URL
     */
    public static URI getURIFromString(String schemaLocationFromWsdl) throws MalformedURLException {
        URI uri = null;
        try {
            // Parsing through URL first rejects strings without a known protocol as
            // MalformedURLException; a URL that is not valid URI syntax, such as one containing a
            // space, is rethrown as an unchecked IllegalArgumentException.
            uri = new URL(schemaLocationFromWsdl).toURI();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
        return uri;
    }

    /**
     * Builds user friendly error message for caught throwable
     * @param t the throwable
     * @param param the parameters to enrich the error message with
     * @return the error message text
     */
    public static String getErrorMessage(Throwable t, Object[] param) {
        String msg = t.getMessage();
        // A null param becomes a one-element array holding an empty string, so the message lookups
        // below always receive an argument.
        if(param == null) {
            param = new Object[] { "" };
        }
        // Types not listed keep the throwable's own message, which may be null. The first matching
        // branch wins, so the order matters if any of these types extend one another.
        if( t instanceof CodeGenerationException ) {
            msg = LStr.make("errCodeGenerationFailure", param).toString();
        } else if ( t instanceof CodeParsingException ) {
            msg = LStr.make("errCodeParsingFailure", param).toString();
        } else if ( t instanceof GenerationCleanupException ) {
            msg = LStr.make("errGenerationCleanupFailure", param).toString();
        }  else if( t instanceof CodeCompilationException ) {
            msg = LStr.make("errCodeCompilationFailure", param).toString();
        }  else if( t instanceof WsdlGenerationException ) {
            msg = LStr.make("errWsdlGenerationFailure", param).toString();
        }
        return msg;
    }

    /**
     * Obtains the wsdl definition for the given uri, with wsdl parsing exception wrapped into
     * @param wsdlURI wsdl uri to get the definition from
     * @return the wsdl definition
     * @throws WsdlParsingException if there is any wsdl parsing error here. The initial exception can be taken via getCause()
     */
    public static Definition retrieveWsdlDefinition(URI wsdlURI) throws MalformedURLException,
            WsdlParsingException {
        try {
            // toASCIIString escapes non-ASCII characters before the location reaches the reader.
            return getWsdlDefinition(wsdlURI.toASCIIString());
        } catch (Throwable t) {
            throw new WsdlParsingException("WsdlTargetNamspaceParser.parse() has raised an error while parsing the WSDL", t);
        }
    }
}
