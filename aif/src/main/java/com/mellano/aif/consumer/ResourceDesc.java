package com.mellano.aif.consumer;

import mellano.core.ConfigurationException;
import mellano.core.CoreRuntimeException;
import mellano.core.CoreSession;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.LStr;
import com.mellano.aif.management.JmxConfigInfo;
import com.mellano.aif.management.ResourceStatistics;
import com.mellano.aif.tools.ArgUtil;
import com.mellano.aif.util.ClassUtil;
import com.mellano.aif.util.StringHelper;
import com.mellano.config.CNode;

import java.util.ArrayList;
import java.util.List;

import javax.jms.Destination;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.MessageContext;

public class ResourceDesc {

  private static final long              serialVersionUID      = 1L;

  private BindingHandler                 m_resHandler;           // Resource Handler
  private ResourceDefVo                   m_resDef;               // Resource Definition
                                                                 // Resource Instance connection pooling data
  private ConnectionBase                  m_ConnHead;             // Head of linked queue of pooled connections
  private int                             m_nProxyUserConnPoolSize; // Config param Size of connection pool
  private int                             m_nCurPoolSize;           // Number of connections in the pool
  private ConnType                        m_ConnType   = ConnType.PRIVATE;                 // Config param connection type
  private String                          m_HostId;                 // Host identifier (URL or IP address) for connect
  private String                          m_UserName;               // Proxy username
  private String                          m_Password;               // Proxy password
  private String                          m_SecRealmName;           //Config param @securityRealmName (name of authentication realm)
  private String                          m_JaasModuleName;         //Config param @jaasModuleName : JAAS module name
  private String                          m_Domain;                 // Domain for AAA
  private int                             m_nConnAllocTimeout;      // Connection allocation timeout in millis
  private int                             m_nConnectErrorCount;     // Connection Error Count
  private int                             m_nMissedConnCount;       // Records the number of failed connection allocation attempts
  private int                             m_nConnIdBase;           //Base for the int part of a unique connection ID.
                                                                 // RetryPolicy/MaxRetryCount: Config param Max number of retries when communication failure occurs
  private int                             m_nConnRetryCount;
  private int                             m_nConnRetryInterval;                   // RetryPolicy/RetryWaitTime: Config param time to wait between retries
  private int                             m_nConnRecoveryTime;                    // RecoveryTime : the time period for which the connector recovery mechanism will be invoked
  private long                            m_nConnRecoveryStTime;                  // Start time of the current recovery period
  private boolean                         m_bWaitForConnRecovery;                 // Wait for connection to recover

  private CNode                           m_ResourceNode;
  private boolean                         m_isFallbackResource; // whether the resource is Fallback resource

  private static final String               LOGGER_NAME   = ""
                                                              + "com.mellano.aif.consumer.connpool";
  private static final Logger               LOGGER        = Logger.getLogger(LOGGER_NAME);
  public static final String                EJB_FALLBACK_RESOURCE_NAME = "EjbFallbackResource";

  private long                            m_nInitializedAt; //Timestamp when connectivity protocol parameters were last initialized
                                                   //Used for connection pool clean up when configurations change
  private String                          m_CredKey;              //Config param <CredentialKey>
  private ResourceStatistics            m_ResStat; //Resource level statistics

  private ResourceDesc(ResourceDefVo def, BindingHandler svcHandler) {
    // A null handler leaves m_resHandler null. createConnection then returns null, and
    // initWSSConn's cast fails for a WS resource.
    if (svcHandler != null) {
      m_resHandler = svcHandler;
    }
    m_resDef = def;
    m_ConnHead = null;
    m_nCurPoolSize = 0;
    m_nProxyUserConnPoolSize = 0;
    m_nConnAllocTimeout = 0;
    m_UserName = "";
    m_Password = "";
    m_Domain = "";
    m_HostId = "";
   
    m_nConnectErrorCount = 0;
    m_nMissedConnCount = 0;
    m_nConnIdBase = 0;
    m_nConnRetryCount = 3;
    m_nConnRetryInterval = 2;
    m_nConnRecoveryTime = 10;
    m_nConnRecoveryStTime = 0;
    m_bWaitForConnRecovery = false;

    // Statistics exist only when JMX is enabled, so every use below checks m_ResStat for null.
    if (JmxConfigInfo.get().isEnabled()) {
      m_ResStat = new ResourceStatistics();
    }
  }
  
  /**
   * Synchronized so that concurrent creators get distinct IDs. IDs start at 1, and after
   * Integer.MAX_VALUE the int wraps to negative values.
   */
  synchronized private int uniqueConnId()
  {
    int rc = ++m_nConnIdBase;
    return rc;
  }
  

  // initialize connectivity info for WS resource using connNode
  private void initWSSConn(CNode connNode) {

    try {
      String connName = connNode.getString("Name", "");
      // consistency check: does Connection param can be only parameters spot
      // for WSSConconfiguration 
      if (connNode.getName().equals("Connection")) {
        String error = LStr.make("expWSSConExpected", m_resDef.getResourceName(),
            connName).toString();
        throw new ConfigurationException(error);
      }
      
      WebServicesSecurityConfig wssConfig = new WebServicesSecurityConfig();
      
      WebServicesSecSenderConfig senderConfig = new WebServicesSecSenderConfig();
      WebServicesSecRececiverConfig receiverConfig = new WebServicesSecRececiverConfig();
      
      // read sender config
      CNode senderNode = connNode.getChildNode("senderConfiguration");
      // getChildNode is not null-checked here. If senderConfiguration is missing, the resulting
      // exception is caught below and reported as expWSSConRequired.
      String senderAction = senderNode.getString("Action", "");     
      senderConfig.setAction(senderAction);
      // collect parameters required for proper WSS operation only if the sender configuration is enabled
      if (senderConfig.isEnabled()){
          senderConfig.setBasicAuth(senderNode.getBoolean("BasicAuthentication", 
              false));       
          senderConfig.setEncryptionKeyIdentifier(senderNode.getString("encriptionKeyIdentifier", ""));
          senderConfig.setSignatureKeyIdentifier(senderNode.getString("signatureKeyIdentifier", ""));
          senderConfig.setPasswordCallbackClass(senderNode.getString("passwordCallbackClass", ""));
          
          String type = senderNode.getString("User/Type", "");
          String name = senderNode.getString("User/Name", "");
          String password = ConsumerUtil.getPassword(senderNode, "User/Password");
          String usernameCallbackClass = senderNode.getString("User/usernameCallbackClass","");
          String credentialKey = senderNode.getString("User/CredentialKey", "");
          
          senderConfig.setUserAuth(type, name, password, usernameCallbackClass, credentialKey);
          
          List<CNode> encryptedElements = senderNode.getArrayElements("partialEncryption");
          if (encryptedElements != null) {
            for(CNode element: encryptedElements){
              String namespace = element.getString("namespace", "");
              String localpart = element.getString("localPart", "");
              String encryptionMode = element.getString("encryptionMode", "");
              senderConfig.addEncryptedElement(namespace, localpart, encryptionMode);
            }
          }
      }
      
      // read receiver config
      CNode receiverNode = connNode.getChildNode("receiverConfiguration");
      String receiverAction = receiverNode.getString("Action", "");     
      receiverConfig.setAction(receiverAction);
      // Do not collect parameters if the receiver configuration is not enabled
      if (receiverConfig.isEnabled()){
          receiverConfig.setPasswordCallbackClass(receiverNode.getString("passwordCallbackClass", ""));
          List<CNode> usersList = receiverNode.getArrayElements("Users");
          if (usersList != null) {
            for(CNode user: usersList){
              String name = user.getString("name","");
              String password = ConsumerUtil.getPassword(user, "password");
              receiverConfig.addUser(name, password);
            }
          }
      } 
           
      // extract certificates/keystore parameters from sender node and receiver node - BWC
      loadKeysBWC(connName, wssConfig, senderConfig, senderNode, receiverConfig, receiverNode);
      
      // get public key configuration node - overrides BWC configuration
      CNode pubKeyConfig = connNode.getChildNode("PublicKeyConfiguration");
      if (pubKeyConfig != null) {
        KeyInfo keyInfo = loadKeyInfo(pubKeyConfig);
        if (keyInfo != null) {
          wssConfig.setPublicKeyInfo(keyInfo);
        }
      }
      
      //  get private key configuration node - overrides BWC configuration
      CNode prKeyConfig = connNode.getChildNode("PrivateKeyConfiguration");
      if (prKeyConfig != null) {
        KeyInfo keyInfo = loadKeyInfo(prKeyConfig);
        if (keyInfo != null) {
          wssConfig.setPrivateKeyInfo(keyInfo);
        }
      }
      
      // Validation must follow all key loading, or keys supplied only by PublicKeyConfiguration or
      // PrivateKeyConfiguration would count as missing.
      validateKeyConfigs(connName, wssConfig, senderConfig, receiverConfig);

      m_nProxyUserConnPoolSize = connNode.getInt("ConnPoolSize", 20);
      m_nConnAllocTimeout = 60000; 
      m_nCurPoolSize = 0;
      m_nInitializedAt = System.currentTimeMillis();  // system time in millis 
      
      wssConfig.setSenderConfig(senderConfig);
      wssConfig.setReceiverConfig(receiverConfig);
      
      ((WebSvcResourceHandler) m_resHandler).setWebServicesSecurityConfig(wssConfig);
      
      List<CNode> jaxwsHandlersConfig = connNode.getArrayElements("JaxWsHandlers");    
      if (jaxwsHandlersConfig != null) {
        List<Handler<? extends MessageContext>> jaxwsHandlers = null;
        for (CNode jaxwsHandlerConfig : jaxwsHandlersConfig) {
          if (jaxwsHandlerConfig != null) {
            // Entries with a null or empty class name are skipped without error.
            String jaxwsHandlerClassName = jaxwsHandlerConfig.getString("JaxWsHandlerClassName");
            if (StringHelper.isStrNull(jaxwsHandlerClassName) == false) {
              // create handler instance
              Class cls;
              
              try {
                cls = ClassUtil.safeForName(jaxwsHandlerClassName);
              } catch (Throwable t) {
                throw new ConfigurationException(LStr.make("errCantInstantiateJaxwsHandler", jaxwsHandlerClassName, connName), t);
              } 
              
              // The class must implement javax.xml.ws.handler.Handler, and it is created through
              // its public no-argument constructor.
              if (Handler.class.isAssignableFrom(cls) == false) {
                throw new ConfigurationException(LStr.make("errWrongJaxwsHandlerInterface", jaxwsHandlerClassName, connName, Handler.class.getName()));
              }
               
              Handler<? extends MessageContext> handler = (Handler<? extends MessageContext>) cls.newInstance();
              
              if (jaxwsHandlers == null) {
                jaxwsHandlers = new ArrayList<Handler<? extends MessageContext>>(); 
              }
              
              jaxwsHandlers.add(handler);
            }
          }
        }
        
        // Handlers are set only when at least one was created, so an empty JaxWsHandlers list
        // leaves the handler untouched.
        if (jaxwsHandlers != null) {
          ((WebSvcResourceHandler) m_resHandler).setJaxwsHandlers(jaxwsHandlers);
        }
      }
      
    } catch (ConfigurationException e) {
      // Specific configuration errors are rethrown unchanged. Anything else, including a failed
      // cast of m_resHandler, becomes the generic expWSSConRequired error.
      throw e;
    } catch (Exception e) {
      throw new ConfigurationException(LStr.make("expWSSConRequired"), e);
    }
  }

  private KeyInfo loadKeyInfo(CNode cNode) {
    KeyInfo keyInfo = null;
    String keystoreFile = cNode.getString("keyStoreFile", "");
    // Returns null unless keyStoreFile is non-empty. The password and alias fields are read only
    // in that case.
    if (ArgUtil.isEmptyStr(keystoreFile) == false){
      String keystoreFileStorePassword = ConsumerUtil.getPassword(cNode, "keyStorePassword");
      String alias = cNode.getString("keyStoreAlias", "");
      String keyPassword = ConsumerUtil.getPassword(cNode, "keyStoreKeyPassword");
      keyInfo = new KeyInfo();
      keyInfo.setKeyStoreFile(keystoreFile);
      keyInfo.setKeyStorePassword(keystoreFileStorePassword);
      keyInfo.setKeyStoreAlias(alias);
      keyInfo.setKeyStoreKeyPassword(keyPassword);
    }
    return keyInfo;
  }

  private void validateKeyConfigs(String connName,
      WebServicesSecurityConfig wssConfig,
      WebServicesSecSenderConfig senderConfig,
      WebServicesSecRececiverConfig receiverConfig) {

    boolean pubKeyRequired = false;
    boolean prKeyRequired = false;
    
    // depending on the sender actions, identify if private/public key is required
    if (senderConfig.isEnabled()) {
      // The sender needs the private key to sign and the public key to encrypt.
      // SignatureAndEncrypt needs both, and any other action needs neither.
      switch (senderConfig.getAction()){
        case Signature:
          prKeyRequired = true;
          break;

        case Encrypt:
        case AuthenticateAndEncrypt:
          pubKeyRequired = true;
          break;
          
        case SignatureAndEncrypt:
          prKeyRequired = true;
          pubKeyRequired = true;
          break;
 
        default:
          break;
      }
    }
    
    // depending on the receiver actions, identify if private/public key is required
    if (receiverConfig.isEnabled()) {
      // The receiver needs only the private key, for Encrypt or SignatureAndEncrypt.
      switch(receiverConfig.getAction()){
        case Encrypt:
          prKeyRequired = true;
          break;
          
        case SignatureAndEncrypt:
          prKeyRequired = true;
          break;
        
        default:
          
      }
      
    }
    
    if (pubKeyRequired) {
      KeyInfo pubKey = wssConfig.getPublicKeyInfo();
      if (pubKey == null) {
        throw new ConfigurationException(LStr.make("errWSSMissPubKey", connName));
      }
    }
    
    if (prKeyRequired) {
      KeyInfo prKey = wssConfig.getPrivateKeyInfo();
      if (prKey == null) {
        throw new ConfigurationException(LStr.make("errWSSMissPrKey", connName));
      }
    }
    
  }

  private void loadKeysBWC(String connName, WebServicesSecurityConfig wssConfig,
      WebServicesSecSenderConfig senderConfig, CNode senderNode,
      WebServicesSecRececiverConfig receiverConfig, CNode receiverNode) {

    // depending on sender action and configuration, retrieve keystore info into wssConfig object
    // outbound message from sender configuration should use client's private key
    // for encrypt, the target server public key should be used
    if (senderConfig.isEnabled()) {
      KeyInfo keyInfo = loadKeyInfo(senderNode);
      if (keyInfo != null) {
        // In this older layout, sender keystore data is used only for Encrypt, as the public key,
        // or for Signature, as the private key. It is ignored for other actions.
        switch (senderConfig.getAction()){
          case Encrypt:
            wssConfig.setPublicKeyInfo(keyInfo);
            break;

          case Signature:
            wssConfig.setPrivateKeyInfo(keyInfo);
            break;
            
          default:
        }
      } 
    }
    
    // depending on receiver action and configuration, retrieve keystore info into wssConfig object
    // For validation of the signature on the server's inbound message, the connector should have the
    // server's public key that corresponds to the server's private key used for signature
    // For a signed message invocation by the clients, the receiver configuration will require the
    // client public key for message verification and decryption
    // We should have just one set of keystore data, we will keep the first one we find
    if (receiverConfig.isEnabled()) {
      KeyInfo keyInfo = loadKeyInfo(receiverNode);
      if (keyInfo != null) {
        switch(receiverConfig.getAction()){
          case Signature:

            // The sender is read first, so its key wins. The receiver value is only logged as a
            // duplicate.
            if (wssConfig.getPublicKeyInfo() == null) {
              wssConfig.setPublicKeyInfo(keyInfo);
            } else {
              // We have already one configuration set - signal the others are ignored
              if (LOGGER.isLoggable(LogLevel.WARNING)) {
                LOGGER.log(LogLevel.WARNING, LStr.make("warnDuplPubKeyDef", connName));
              }                
            }
            break;
            
          case Encrypt:
            if (wssConfig.getPrivateKeyInfo() == null){
              wssConfig.setPrivateKeyInfo(keyInfo);
            }else {
              // We have already one configuration set - signal the others are ignored
              if (LOGGER.isLoggable(LogLevel.WARNING)) {
                LOGGER.log(LogLevel.WARNING, LStr.make("warnDuplPrKeyDef", connName));
              }
            }
            break;
            
          default:
        }        
      }
    }
  }

  //* initializes connectivity protocol parameters from the connNode parameter. this method is synchronized
  //* in order to prevent inadvertant creation of connections in the pool with inconsistent properties.
  synchronized void initialize(CNode connNode) {
    String strConnType = null;
    String connName = null;
    
    if (connNode != null) {
    
      // WS resources take their settings only from initWSSConn and return early. The ConnType,
      // proxy credentials, retry policy and statistics below are not set for them.
      if (m_resDef.isWSConnection() == true) {
        initWSSConn(connNode);
        return;
      }
    
      // consistency check: does Connection param can be only parameters spot
      // for non WSS resources
      if (connNode.getName().equals("WSConnection")) {
        String error = LStr.make("expNonWSSConExpected", m_resDef.getResourceName(),
            connNode.getString("Name", "")).toString();
        throw new ConfigurationException(error);
      }

      // An explicit ConnPoolSize of zero or less is replaced by 20 further down.
      m_nProxyUserConnPoolSize = connNode.getInt("ConnPoolSize", 20);
      try {
        strConnType = connNode.getString("ConnType");
        connName = connNode.getString("Name");
        // PROXY_USER is the fallback, so a ConnType value not matched below leaves the type as
        // PROXY_USER.
        m_ConnType = ConnType.PROXY_USER;
        if (strConnType.compareToIgnoreCase("AsmTicket") == 0)
          m_ConnType = ConnType.ASM_TICKET;
        else if (strConnType.compareToIgnoreCase("ProxyUser") == 0)
          m_ConnType = ConnType.PROXY_USER;
        else if (strConnType.compareToIgnoreCase("CredentialRepository") == 0)
          m_ConnType = ConnType.CREDENTIAL_REPOSITORY;
        else if (strConnType.compareToIgnoreCase("Private") == 0)
          m_ConnType = ConnType.PRIVATE;
        else if (strConnType.compareToIgnoreCase("Anonymous") == 0)
          m_ConnType = ConnType.ANONYMOUS;
      }
      catch (Exception e) {
        // Any exception while reading ConnType or Name, or comparing it, becomes a
        // ConfigurationException.
        throw new ConfigurationException(LStr.make("expConfigConnTypeRequired",
            connName), e);
      }
      m_UserName = connNode.getString("ProxyUsername", "");
      m_Password =  ConsumerUtil.getPassword(connNode, "ProxyPassword");
      m_Domain   =  connNode.getString("ProviderDomain", "");
      m_HostId   =  connNode.getString("ProviderUrl", "");  

      m_nConnRetryCount = connNode.getInt("RetryPolicy/MaxRetryCount", 3);
      // The default here is 3, while the constructor starts with 2, which holds only until a
      // non-null connNode is read.
      m_nConnRetryInterval = connNode.getInt("RetryPolicy/RetryWaitTime", 3);
      
      m_CredKey = connNode.getString("CredentialKey", "");
    
      m_nConnRecoveryTime = connNode.getInt("RecoveryTime", 10);
      m_bWaitForConnRecovery = false;
      m_SecRealmName = connNode.getString("securityRealmName", "");
      m_JaasModuleName = connNode.getString("jaasModuleName",  null);
    }
      
      // These steps also run when connNode is null. The pool size of 0 then becomes 20, and the
      // statistics get a null connection name.
      m_nConnAllocTimeout = 60000;
     
      // Resetting the count lets a reconfigured pool grow to full size again. Connections created
      // before this point are closed when they are returned.
      m_nCurPoolSize = 0;
    
      if (m_nProxyUserConnPoolSize <= 0){
        m_nProxyUserConnPoolSize = 20;
      }
      // Connections whose creation time is earlier than this are treated as outdated by
      // returnConnectionToPool.
      m_nInitializedAt = System.currentTimeMillis();  // system time in millis 
    
      if ( m_ResStat != null) { 
        m_ResStat.setConnName(connName);
        m_ResStat.setConnType(m_ConnType.toString());
        m_ResStat.setConnectionCreationTime(m_nInitializedAt);
      }
    }

  ResourceDesc(ResourceDefVo def, BindingHandler resHandler, CNode connNode, CNode resourceNode) {
    this(def, resHandler);
    initialize(connNode);
    // The resource node is set after initialize, so it is null while initialize runs.
    m_ResourceNode = resourceNode;
  }

  ResourceDefVo getResourceDef() {
    return m_resDef;
  }

  private long getInitializationTime() {
    return m_nInitializedAt;
  }

  ConnectionBase getConnectionFromPool(CoreSession session) throws ExternalSystemNotAvailableException {

    if (m_bWaitForConnRecovery) {
      // check if the recovery period has expired yet
      if ((m_nConnRecoveryStTime + (m_nConnRecoveryTime * 1000)) > System.currentTimeMillis()) { //Time to wait has not expired
        throw new ExternalSystemNotAvailableException("SAM_RES_CONN_RECOVRY_PENDING", null, null);
      }
      else {
        // The first call after the window ends clears the flag, and this call goes on to allocate
        // normally.
        m_bWaitForConnRecovery = false;
      }
    }
    
    ConnectionBase conn = null;
    int i = 0;
    do {
      conn = assignProxyUserConn(session, m_ConnType);
      if (conn != null) {
        break;
      }
      // This counts failed attempts, not failed calls, so one call that waits out the full timeout
      // adds about 3000.
      m_nMissedConnCount++;
      // Wait some time in order to let another thread release its connection.
      try {
        // Each failed attempt sleeps 20 ms and adds 20 to i, so the default 60000 ms timeout
        // allows about 3000 attempts. i counts only sleep time, not time spent inside
        // assignProxyUserConn. An exception from sleep is ignored and the loop goes on.
        Thread.sleep(20);
      }
      catch (Throwable t) {
      }
      i += 20;
    } while (i < m_nConnAllocTimeout);
    if (conn == null) {
      // The message uses m_ResourceNode, which the public constructor sets only after initialize
      // has run.
      throw new CoreRuntimeException(LStr.make("expGetConnFromPoolFailed",
          m_ResourceNode.getString("Name", ""), m_ResourceNode.getString("Connection", ""))); 
    }
    return conn;
  }


  /**
   * return the connection to the pool or close it
   * in case of conn equal to null we avoid the node value update
   */  
  synchronized void returnConnectionToPool(ConnectionBase conn, boolean bFailed, boolean bConnErr) 
  {
    if (conn == null || conn.isClosed())
      return;

    // A connection created before the last initialize was built with outdated parameters. It is
    // closed instead of pooled, so a configuration change drains old connections as they come
    // back.
    if (conn.getCreationTime() < getInitializationTime()) {
      // This connection was created before the last initialization of the connectivity parameters
      if (LOGGER.isLoggable(LogLevel.DEBUG)) {
        LOGGER.log(LogLevel.DEBUG, LStr.make("msgConnPoolClose", m_resDef.getResourceType(), m_resDef.getResourceName()));
      }
      conn.closeImpl();
      conn = null;
      return;
    }

    if (bConnErr)
      ++m_nConnectErrorCount;

    // update sees the failure state before the connection is either closed or queued again.
    conn.update(bFailed || bConnErr);

    if (bConnErr) {
      if (LOGGER.isLoggable(LogLevel.DEBUG)) {
        LOGGER.log(LogLevel.DEBUG, LStr.make("msgConnPoolClose", m_resDef.getResourceType(), m_resDef.getResourceName()));
      }
      conn.closeImpl();
    }
    else {
      // returnConn hands back the new head of the idle list. The failed flag goes with it, and the
      // connection may end up closed as well.
      m_ConnHead = conn.returnConn(m_ConnHead, bFailed);
      if (m_ResStat != null) {
        m_ResStat.setConnBase(m_ConnHead);
      }
    }

    // This covers a close by closeImpl above or by returnConn. The > 0 guard keeps the count from
    // going below zero, since initialize resets it while older connections are still out.
    if (conn.isClosed() && m_nCurPoolSize > 0)
      --m_nCurPoolSize;

    if (m_ResStat != null) {
      m_ResStat.setConnectionErrorCount(m_nConnectErrorCount);
      m_ResStat.setConnectionPoolSize(m_nCurPoolSize);
    }
  }
  
  
  public JmsConnectionBase createJmsConnection(CoreSession session, Destination destination)
  {
    JmsConnectionBase conn = null;

    if (m_resHandler instanceof ResourceHandler)
    {
      ResourceHandler resHandler = (ResourceHandler) m_resHandler;
      // Only a JmsResourceHandler yields a connection, and any other handler returns null. JMS
      // connections get an ID but are not counted in or added to the pool.
      if (m_resHandler instanceof JmsResourceHandler)
      {
        JmsResourceHandler jmsResHandler = (JmsResourceHandler) m_resHandler;
        conn = jmsResHandler.createJmsConnection(session, m_HostId, m_UserName, m_Password, m_Domain, destination);
      }
      
      if (conn != null)
      {
        // Assign a unique ID to this connection.
        conn.initialize(resHandler.getResourceName(), m_ConnType, uniqueConnId(), "");
      }
    }
    
    return conn;
  }

  
  synchronized void shutdown() 
  {
    // Only idle connections in the list are closed. Connections handed out at this point are not
    // reachable from m_ConnHead.
    ConnectionBase conn = m_ConnHead;
    while (conn != null)
    {
      m_ConnHead = conn.assignConn();
      conn.closeImpl();
      conn = m_ConnHead;
    }
    m_ConnHead = null;

    m_nCurPoolSize = 0;
    
    if (m_ResStat != null) {
      m_ResStat.setConnectionPoolSize(m_nCurPoolSize);
      m_ResStat.setConnBase(null);
    }
  }

  

  BindingHandler getSvcHandler() {
    return m_resHandler;
  }

  boolean checkFlags(int flags) {
    // True only if every bit in flags is set. For example, with capabilities 0b0110, flags 0b0100
    // gives true and 0b0011 gives false, and flags 0 always gives true.
    return (m_resDef.getCapabilityFlags() & flags) == flags;
  }


  private synchronized ConnectionBase assignProxyUserConn(CoreSession session, ConnType connType) {
    ConnectionBase conn = null;
    // An idle pooled connection is reused before a new one is created. assignConn unlinks the head
    // and returns the next one.
    if (m_ConnHead != null) {
      conn = m_ConnHead;
      if (LOGGER.isLoggable(LogLevel.DEBUG)) {
        LOGGER.log(LogLevel.DEBUG, LStr.make("msgConnPoolReuse", m_resDef.getResourceType(), m_resDef.getResourceName()));
      }
      m_ConnHead = m_ConnHead.assignConn();
      if (m_ResStat != null) {
        m_ResStat.setConnBase(m_ConnHead);
      }
    }
    else if (m_nCurPoolSize < m_nProxyUserConnPoolSize) {
      if (LOGGER.isLoggable(LogLevel.DEBUG)) {
        LOGGER.log(LogLevel.DEBUG, LStr.make("msgConnPoolCreation", m_resDef.getResourceType(), m_resDef.getResourceName()));
      }
      conn = createConnection(session, m_UserName, m_Password, m_Domain, connType,"");
      // This is incremented even when createConnection returns null, which happens when the
      // handler is not a ResourceHandler.
      m_nCurPoolSize++;
      if (m_ResStat != null) {
        m_ResStat.setConnectionPoolSize(m_nCurPoolSize);
      }
    }
    return conn;
  }

  @Override
  public String toString() {
    StringBuffer str = new StringBuffer();
    str.append("Resource Description \n  ");
    str.append(m_resDef.toString());
    str.append("\n  HostId=" + m_HostId + ",ConnectionErrorCount="
        + m_nConnectErrorCount + ",MissedGlobConnCount=" + m_nMissedConnCount
        + ",ProxyUserPoolSize=" + m_nProxyUserConnPoolSize + ",CurrentGlobalPoolSize="
        + m_nCurPoolSize);

    // Only the walk over the linked list is synchronized, since returns and allocations relink it.
    // The counters above are read without the lock.
    synchronized (this) {
      ConnectionBase conn = m_ConnHead;
      while (conn != null) {
        str.append("\n" + conn.toString());
        conn = conn.getNextLink();
      }
    }
    return str.toString();
  }

  private ConnectionBase createConnection(CoreSession session, String strUser,
      String strPassw, 
      String strDomain,ConnType connType, String strPrivateMapKey) {
    
    ConnectionBase conn = null;

    if (m_resHandler != null && m_resHandler instanceof ResourceHandler)
    {
      ResourceHandler resHandler = (ResourceHandler) m_resHandler;

      if (resHandler != null)
      {
        conn = resHandler.createServiceConnection(session, m_HostId, strUser, strPassw, m_Domain);
        
        // Assign a unique ID to this connection.
        conn.initialize(resHandler.getResourceName(), connType, uniqueConnId(), strPrivateMapKey);
      }
    }
    
    return conn;
  }

  /**
   * get the retryCount property
   * how many times to retry invoking the service on connection failure
   * 
   * @return - retryCount
   */
  protected int getConnRetryCount(){
    return m_nConnRetryCount;
  }
  
  
  /**
   * get the retryInterval property
   * the interval between two consecutive invokation retries
   * @return - retry interval
   */
  protected int getConnRetryInterval(){
    
    return m_nConnRetryInterval;
  }

  /**
   * Set the resource status to Error
   * Error means that the resource, or rather the connection to that resource, is not available.
   * The status will be cancelled after the recovery period ends
   * 
   */
  protected void setConnRecoveryMode() {
    
    //If (already) recovery state - then do nothing OR else start the recovery time period
    if ( !m_bWaitForConnRecovery )
    {
      m_bWaitForConnRecovery = true; 
      m_nConnRecoveryStTime = System.currentTimeMillis();
    }
    
  }

  public String getSecurityRealmName() {
    return m_SecRealmName;
  }

  public String getJaasModuleName() {
    return m_JaasModuleName;
  }

  public String getUserName() {
    return m_UserName;
  }

  public String getPassword() {
    return m_Password;
  }

  public String getProviderUrl() {
    return m_HostId;
  }

  public ConnType getConnectionType() {
    return m_ConnType;
  }

  /**
   * @return the resourceNode
   */
  public CNode getResourceNode() {
    return m_ResourceNode;
  }
  
  public String getApplicationId() {
    return m_CredKey;
  }
  

  /**
   * @return the resStat
   */
  public ResourceStatistics getResStat() {
    return m_ResStat;
  }

  protected boolean isFallBackResource() {
    return m_isFallbackResource;
  }

  protected void setIsFallBackResource(boolean  isFallback) {
    m_isFallbackResource = isFallback;
  }

}
