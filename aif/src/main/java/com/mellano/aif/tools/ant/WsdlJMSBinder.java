package com.mellano.aif.tools.ant;

import mellano.awsi.tools.PrettyXML;

import com.mellano.aif.LStr;
import com.mellano.aif.consumer.WebSvcConfigurationHelper;
import com.mellano.aif.provider.ConfigStartup;
import com.mellano.aif.provider.soap.JmsConnectionData;
import com.mellano.aif.provider.soap.SoapDialects;
import com.mellano.aif.provider.soap.SoapOverJmsDialect;
import com.mellano.aif.util.WsdlUtil;
import com.mellano.config.CNode;
import com.mellano.config.ConfigManager;
import com.mellano.config.core.util.ConfigUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.xml.namespace.QName;

import org.apache.axis.utils.XMLUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Ant task, also runnable from the command line through main, that adds a SOAP-over-JMS binding
 * and port to a WSDL, taking the JMS queue settings from an ASC configuration tree.
 */
public class WsdlJMSBinder extends Task {
 public static final String ASCFILE_PN = "-ascfile";
 public static final String ASCROOT_PN = "-ascroot";
 public static final String QUEUE_PN = "-q";
 public static final String INPUT_WSDL_PN = "-i";
 public static final String OUTPUT_WSDL_PN = "-o";
 public static final String FLAVOR_PN = "-flavor";
 public static final String USAGE = "WsdlJMSBinder -ascfile <asc_root_file> -i <input_WSDL uri> " +
     "-o <output_WSDL> [-ascroot <asc root node>] [-q <jms_queue_name>] [-flavor< soap_jms_flavor>]";
 
 /** the path of Aif.asc file */
 protected String ascRootFile = null;
 /** the name (cname) of Aif.asc subtree */
 protected  String ascRootNode = null;
 /** the name (cname) of jms Queue */
 protected String queueName = null;   
 
 /** source WSDL uri */
 protected String originalWsdlUri = null;
 /** the WSDL file to be generated */
 protected String resultingWsdlFile = null;
 
 protected String jmsFlavor = null;
 
 public static final void main(String[] args) throws Exception {
     String ascRootFile = null;
     String ascRootNode = null;
     String queueName = null;
     String originalWsdlUri = null;
     String resultingWsdlFile = null;
     String jmsFlavor = null;
	 
     int len = args == null ? 0 : args.length;
     // With no arguments only the usage text is printed and nothing runs.
     if ( len == 0 ) {
     	System.out.println( USAGE);
        return;
     }
     
     
     // Arguments are read as name/value pairs: the i++ in the body moves to the value and the
     // loop's i++ moves to the next name. An unknown name also skips the token after it, a
     // trailing name without a value is ignored, and a repeated name keeps the last value.
     for( int i = 0; i < len; i++) {
     	String pn = args[i++];
     	if ( ASCFILE_PN.equals(pn) && i < len ) {
     		ascRootFile = args[i];
     	}
     	else if ( ASCROOT_PN.equals(pn) && i < len ) {
     		ascRootNode = args[i];
     	}
     	else if ( QUEUE_PN.equals(pn) && i < len ) {
     		queueName = args[i];
     	}
     	else if ( INPUT_WSDL_PN.equals(pn) && i < len ) {
     		originalWsdlUri = args[i];
     	}
     	else if ( OUTPUT_WSDL_PN.equals(pn) && i < len ) {
     		resultingWsdlFile = args[i];
     	}
     	else if ( FLAVOR_PN.equals(pn) && i < len ) {
     		jmsFlavor = args[i];
     	}
     }
     
     WsdlJMSBinder task = new WsdlJMSBinder();
     task.setAscRootFile( ascRootFile );
     task.setAscRootNode( ascRootNode );
     task.setQueueName( queueName );
     task.setOriginalWsdlUri( originalWsdlUri );
     task.setResultingWsdlFile( resultingWsdlFile );
     task.setJmsFlavor( jmsFlavor );
     task.execute();
 }
 
 /**
  * @return the path of Aif.asc file 
  */
 public String getAscRootFile() {
     return ascRootFile;
 }
 
 /**
  * @param ascRootFile the path of Aif.asc file to set
  */
 public void setAscRootFile(String ascRootFile) {
     this.ascRootFile = ascRootFile;
 }
 
 /**
  * @return the ASC root node
  */
 public String getAscRootNode() {
     return ascRootNode;
 }
 
 /**
  * @param ascRootNode the ASC root node 
  */
 public void setAscRootNode( String ascRootNode ) {
     this.ascRootNode =  ascRootNode;
 }
 
 public String getQueueName() {
     return queueName;
 }

 /** 
  * @param queueName the jms queue name (cname)
  */
 public void setQueueName(String queueName) {
     this.queueName = queueName;
 }
 
 /**
  * @return the original (source) wsdl document uri or path
  */
 public String getOriginalWsdlUri() {
     return originalWsdlUri;
 }

 /**
  * @param originalWsdlUri set the original (source) wsdl document uri or path
  */
 public void setOriginalWsdlUri(String originalWsdlUri) {
     this.originalWsdlUri = originalWsdlUri;
 }

 /**
  * @return the (target) wsdl document file path
  */
 public String getResultingWsdlFile() {
     return resultingWsdlFile;
 }

 /**
  * @param resultingWsdlFile set the (target) wsdl document file path
  */
 public void setResultingWsdlFile(String resultingWsdlFile) {
     this.resultingWsdlFile = resultingWsdlFile;
 }
 
 /**
  * @return jms flavor to use in generated WSDL
  */
 public String getJmsFlavor() {
     return jmsFlavor;
 }

 /**
  * @param jmsFlavor set the jms flavor to be used in generated WSDL
  */
 public void setJmsFlavor(String jmsFlavor) {
     this.jmsFlavor = jmsFlavor;
 }
 
 /**
  * the task execution method
  * 
  * @throws BuildException on error
  */
 @Override
 public void execute() throws BuildException {
     // verify certain arguments
     verify("ascRootFile", ascRootFile);
     verify("originalWsdlUri", originalWsdlUri);
     verify("resultingWsdlFile", resultingWsdlFile);
     // apply some defaults
     applyDefaults();
     // Order matters here: ascRootFile must be checked before applyDefaults loads it, and
     // ascRootNode and queueName only after the defaults had a chance to fill them.
     verify("ascRootNode", ascRootNode);
     verify("queueName", queueName);
     
     try {
         // load ASC tree
         ConfigManager cfgMgr = ConfigManager.getIndependentInstance(null);
         // substitute the system properties
         cfgMgr.setxPathVariablesResolver(ConfigStartup.XPathVariablesResolverFactory.getSystemPropertyResolver());
         // startup
         cfgMgr.setRootXmlLocation( ascRootFile );
         cfgMgr.initialize();
         // find the Aif subtree
         CNode root = cfgMgr.getRoot();
         CNode aifRoot = root.getNode( ascRootNode );
         // find the queue by name
         // get the jms queue node
         CNode res = aifRoot.getNode( "Resources" );
         CNode qNode = null;
         // traverse all the Resources
         @SuppressWarnings("unchecked")
		List<CNode> children = res.getChildren();
         // The first Resources child whose Name equals the queue name wins, so later duplicates
         // are ignored. The comparison is exact and case-sensitive.
         for( Iterator<CNode> i = children.iterator(); i.hasNext() && qNode == null; ) {
             CNode childNode = i.next();
             String currnode = childNode.getString( "Name" );
             if ( queueName.equals( currnode) ) {
                 qNode = childNode;
             }
         }
         
         if ( qNode == null ) {
             throw new Exception( LStr.make( "expJmsInvalidQueueTopic", queueName).toString());
         }
         
         // The flavor text must equal an enum constant name exactly. An unknown value throws
         // IllegalArgumentException, which is reported as a BuildException. No flavor means
         // addJmsBinding applies its default.
         SoapDialects.Flavor flavor = jmsFlavor == null ? null : SoapDialects.Flavor.valueOf( jmsFlavor );
         // now generate the JMS binding      
         WsdlJMSBinder binder = new WsdlJMSBinder();
         binder.addJmsBinding( originalWsdlUri, new File(resultingWsdlFile), qNode, flavor);
     }
     catch( Throwable t ) {
         throw new BuildException( t );
     }
 }
 
 protected void verify( String name, String value ) throws BuildException {
     // An empty string counts as missing, the same as null.
     if ( value == null || "".equals(value) ) {
         throw new BuildException( LStr.make( "msgMissingRequiredArg", name).toString() );
     }
 }
 
 /**
  * applies defaults for the ASC root node and the queue name
  * 
  * @throws BuildException on error
  */
 protected void applyDefaults() throws BuildException {
    // Defaults only fill values that are not already set. A queue name given explicitly skips
    // loading the configuration here.
    if ( getAscRootNode()  == null ) {
        setAscRootNode( "/AifProject/Aif");
    }
    
    if ( getQueueName() != null ) {
        return;
    }
    
    try {
    // load ASC tree
    ConfigManager cfgMgr = ConfigManager.getIndependentInstance(null);
    // substitute the system properties
    cfgMgr.setxPathVariablesResolver(ConfigStartup.XPathVariablesResolverFactory.getSystemPropertyResolver());
    // startup
    cfgMgr.setRootXmlLocation( getAscRootFile() );
    cfgMgr.initialize();
    // find the Aif subtree
    CNode root = cfgMgr.getRoot();
    CNode aifRoot = root.getNode( getAscRootNode() );
    // get the provider node
    CNode providerNode = aifRoot.getNode( "Provider");
    // Any missing piece leaves the queue name null, so execute then fails with a missing queueName
    // argument.
    if (providerNode == null) return;
    // get the value of "JMSResourceName" - the connection name?
    String jmsResourceNodeName = providerNode.getString("JMSResourceName");
    if (jmsResourceNodeName == null) return;
    
    CNode jmsResourceNode = providerNode.getNode("JMSResourceName");
    if (jmsResourceNode == null) return;
    // JMSResourceName holds a path relative to its own node. It is turned into an absolute config
    // path and looked up again to reach the resource whose Name becomes the queue name.
    String connPath = ConfigUtil.relativeToAbsoluteConfig(
            jmsResourceNode.getUniquePath(),
            jmsResourceNodeName);
    jmsResourceNode = providerNode.getNode(connPath);
    if (jmsResourceNode == null) return;
    String qname = jmsResourceNode.getString("Name");
    setQueueName(qname);
    }
    catch( Throwable t ) {
        throw new BuildException( t );
    }
    
}
 /**
  * calls the overloaded method with the default flavor
  * 
  * @param originalWsdlURI      - the WSDL to process
  * @param updatedWsdlFile  - the file to which the WSDL should be saved
  * @param queueConfig - the configuration of the JMS queue for the service
  * @exception Exception
  */
 public void addJmsBinding(  String originalWsdlURI, File updatedWsdlFile, CNode queueConfig)  throws Exception {
     addJmsBinding(originalWsdlURI, updatedWsdlFile, queueConfig, defaultFlavor());
 }
 
 protected SoapDialects.Flavor defaultFlavor() {
     return SoapDialects.Flavor.W3C;
 }
 
  /**
   * the method obtains the http binding from the WSDL_URI, adds JMS binding
   * and saves the updated WSDL to the "updatedWsdlFile"
   * 
   * @param originalWsdlURI      - the WSDL to process
   * @param updatedWsdlFile  - the file to which the WSDL should be saved
   * @param queueConfig - the configuration of the JMS queue for the service
   * @param flavor - the JMS flavor
   * @exception Exception
   */
  public void addJmsBinding(  String originalWsdlURI, File updatedWsdlFile, CNode queueConfig, SoapDialects.Flavor flavor)  throws Exception {
     // A null flavor falls back to defaultFlavor, so a subclass can change the default by
     // overriding it.
     if (flavor == null) {
         flavor = defaultFlavor();
     }
      
      SoapOverJmsDialect dialect = SoapDialects.findSoapDialect(flavor);
      
      // load the WSDL definition
      Definition  wsdlDefinition = WsdlUtil.getWsdlDefinition(originalWsdlURI);
      
      // find the http bindings
      Binding[]   httpBindings = WsdlUtil.findHttpBindings(wsdlDefinition);
      if ( httpBindings == null || httpBindings.length == 0 ) {
          throw new Exception( "http Binding was not found" );
      }
      // Only the first HTTP binding serves as the template; any other bindings are left as they
      // are.
      Binding httpBinding = httpBindings[0];
      SOAPBinding httpSOAPBinding = WsdlUtil.findSOAPBinding(httpBinding);
      if ( httpSOAPBinding == null ) {
          throw new Exception( "SoapBinding was not found" );
      }

      // create JMS binding
      Binding jmsBinding = wsdlDefinition.createBinding();
      PortType portType = httpBinding.getPortType();
      jmsBinding.setPortType(portType);
      
      QName thatBindingQName = httpBinding.getQName();
      
      // The name comes from the port type, in the namespace and prefix of the HTTP binding; port
      // type Orders gives Orders_JMSBinding.
      QName jmsBindingName = new QName(
              thatBindingQName.getNamespaceURI(),
              portType.getQName().getLocalPart() + "_JMSBinding",
              thatBindingQName.getPrefix());
      jmsBinding.setQName(jmsBindingName);

      // copy binding operations
      @SuppressWarnings("unchecked")
	List<BindingOperation>  ops = httpBinding.getBindingOperations();
      // The same BindingOperation objects are added to the JMS binding, so both bindings list
      // identical operations.
      for (int ii = 0; ii < ops.size(); ii++) {
          BindingOperation thatBindOp = ops.get(ii);
          jmsBinding.addBindingOperation(thatBindOp);
      }
      
      // Marks the binding as defined in this document rather than only referenced.
      jmsBinding.setUndefined(false);

      // create new soap binding element
      SOAPBinding     soapBinding = (SOAPBinding) httpSOAPBinding.getClass().newInstance();
      
      // fill soap binding elements
      soapBinding.setStyle(httpSOAPBinding.getStyle());
      
      // the transport uri comes from the selected dialect
      soapBinding.setTransportURI( dialect.getJmsTransportURI() );

      // add soap bindings to jms binding
      jmsBinding.addExtensibilityElement(soapBinding);
      
      // add binding to the wsdl definition
      wsdlDefinition.addBinding(jmsBinding);

      JmsConnectionData   svsConnData = WebSvcConfigurationHelper.loadJmsConnectionData(queueConfig);
      if (svsConnData == null) {
          System.out.println("warning: can't load connectionData from queueConfig : "
                  + (queueConfig == null? " it is null ": queueConfig.getAbsolutePath()));
      }

      // now to update the port with our new binding
      Port jmsPort = null;
      
      Map servicesMap = wsdlDefinition.getServices();
      Service service = null;
      
      // get the first service
      if (svsConnData != null) {
          if (servicesMap.size() > 0) {
              // Only the first service and its first port are used, with "first" following the
              // map's iteration order.
              service = (Service) servicesMap.values().toArray(new Service[0])[0];
          }
      }
      
      if ( service != null ) {
          Map portsMap = service.getPorts();
          Port existingPort = portsMap.size() > 0 ? (Port) portsMap.values().toArray(new Port[0])[0] : null; 
          String svcPath = existingPort != null ? getServicePath(existingPort) : null;
          if (svcPath != null ) {
              // Splits the HTTP address path at the last slash: "/ctx/services/Orders" gives
              // context path "/ctx/services" and service name "Orders". Without a slash the
              // context path is null and the whole path becomes the name.
              int inx = svcPath.lastIndexOf('/');
              String path = inx == -1 ? null : svcPath.substring(0,inx);
              String name = svcPath.substring(inx+1);
              svsConnData.setContextPath(path);
              svsConnData.setServiceName(name);
          }

          jmsPort = wsdlDefinition.createPort();
          // The port name also derives from the port type, so Orders gives Orders_JMSPort.
          jmsPort.setName(portType.getQName().getLocalPart() + "_JMSPort");
          jmsPort.setBinding(jmsBinding);

          service.addPort(jmsPort);
      }
      

      Document fixedWSDL = WsdlUtil.getWsdlDocument( wsdlDefinition );

      // The dialect-specific JMS details go into the serialized DOM after conversion, so they
      // appear only in the written document, not in wsdlDefinition.
      if (jmsPort != null) {
          
          Element portElement = WsdlUtil.findPortElement(fixedWSDL, jmsPort);
          if (portElement != null && dialect != null) {
              dialect.addJmsDialectSpecific(portElement, svsConnData);
          }
      }

      //    canonize resulting WSDL
      String rawxml = XMLUtils.DocumentToString(fixedWSDL);
      // The prettified text is trimmed. FileWriter replaces any existing file and writes in the
      // platform default encoding.
      String xml = PrettyXML.prettify(rawxml).trim();
      
      // write the modified WSDL to a file
      BufferedWriter docwriter = new BufferedWriter( 
              new FileWriter( updatedWsdlFile ));

      // write WSDL
      docwriter.write( xml );
      // close the stream
      docwriter.flush();
      docwriter.close();  
      
      // inform on stdout
      System.out.println( "WSDL created: " + updatedWsdlFile);
 }

 protected String getServicePath( Port httpport ) {
     String path = null;
     
     // get the URI if any
     String uri = httpport != null ? WsdlUtil.findLocationURI(httpport) : null;
     
     try {
         // A null or malformed URI makes URL construction throw, and the catch turns that into a
         // null path, so the service path and name are left unset. A URL without a path yields an
         // empty path.
         URL url = new URL( uri );
         path = url.getPath();
        
     } catch (Throwable t) {
         // no usable URI, no path
     }
     
     return path;
 }
}
