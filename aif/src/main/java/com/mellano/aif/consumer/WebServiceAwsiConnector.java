/*
 * Connects operations to generated AWSI proxy classes. The constructor looks up the timeout and
 * target-connection setters once, by bean introspection of WSProxy. createWsProxyClassInstance
 * then builds a proxy through a public constructor. When WS-Security is configured, it first turns
 * the handler's security config into AWSI sender and receiver configurations. If a common header
 * object was given, it drives two overrides: initInputParameters appends it as an extra trailing
 * argument, and handleResult replaces the base result with the value unwrapped from the returned
 * wrapper. handleSoapOverJMS hands the proxy a record of the original request through the
 * reflected setter, which is skipped when that setter was not found.
 */
package com.mellano.aif.consumer;

import mellano.awsi.common.WSProxy;
import mellano.awsi.common.enhancement.WSStarHeaders;
import mellano.awsi.common.enhancement.wssecurity.WSSecurityHeaders;
import mellano.awsi.tools.configuration.addons.wss4j.AppliedSecurity;
import mellano.awsi.tools.configuration.addons.wss4j.EncryptionPart;
import mellano.awsi.tools.configuration.addons.wss4j.KeyIdentifier;
import mellano.awsi.tools.configuration.addons.wss4j.KeyStoreConfiguration;
import mellano.awsi.tools.configuration.addons.wss4j.LocalUserConfiguration;
import mellano.awsi.tools.configuration.addons.wss4j.ReceiverConfiguration;
import mellano.awsi.tools.configuration.addons.wss4j.SenderConfiguration;
import mellano.core.ConfigurationException;
import mellano.core.CoreSession;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.datamodel.Output;
import com.mellano.aif.datamodel.WebServiceBinding;
import com.mellano.aif.repository.VersioningHelper;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Connector to AWSI proxies
 * 
 */
public class WebServiceAwsiConnector extends WebServiceConnector {
  
  /**
   * Per-instance logger; every message below is guarded by a DEBUG check, so message arguments are
   * only built when debug logging is on.
   */
  private Logger LOGGER = Logger.getLogger(WebServiceAwsiConnector.class.getName());

  // Additional constructor arguments
  private Object commonHeader;

  // ================================
  // Internal member fields:
  // ================================

  protected Method timeoutSetter = null;
  /**
   * Both setters stay null unless the constructor finds them. Callers check for null and then skip
   * setting the timeout or connection spec instead of failing.
   */
  protected Method targetConnectionSetter = null;

  /**
   * Passes the standard connector arguments to the base class and keeps commonHeader for the
   * parameter and result overrides below. It then resolves the reflective setters; a failure here
   * never aborts construction.
   */
  public WebServiceAwsiConnector(Class proxyClass, URL targetUrl,
          WebSvcConnection wsConnection, Operation oper, WebServiceBinding wsBinding,
          WebSvcResourceHandler handler, Object commonHeader) {
    
    super(proxyClass, targetUrl, wsConnection, oper, wsBinding, handler);
    this.commonHeader = commonHeader;
    try {
      // The setters come from WSProxy itself, not from proxyClass, so they are only meaningful
      // when invoked on proxies that are WSProxy instances.
      Class proxyClazz = Class.forName("mellano.awsi.common.WSProxy");
      // Look up the timeout and target-connection setters via the property descriptors
      BeanInfo beanInfo = Introspector.getBeanInfo(proxyClazz);
      // Each bean property of WSProxy is examined, and names are compared case-insensitively. A
      // property with no write method yields a null setter, which later counts as not found.
      PropertyDescriptor[] pds = beanInfo.getPropertyDescriptors();
      PropertyDescriptor tgtSpecPD = null;
      for (int i = 0; i < pds.length; ++i) {
        if (tgtSpecPD != null) {
          break;
        }
        // setter of the found property descriptor:
        Method setter = pds[i].getWriteMethod();
        if (pds[i].getName().equalsIgnoreCase("timeout")) {
          this.timeoutSetter = setter;
        }
        if (pds[i].getName().equalsIgnoreCase("targetConnectionSpec")) {
          this.targetConnectionSetter = setter;
        }
      }
    } catch (Throwable th) {
      // Continue without the setters, only print a warning
      System.out.println("--------------------");
      // On any Throwable, the warning and stack trace go to standard output instead of LOGGER. The
      // setter fields keep whatever was assigned before the failure.
      System.out.println("Warning: " + this.getClass().getSimpleName() 
              + " : failed to obtain setter methods:");
      th.printStackTrace();
      System.out.println("--------------------");
    }
  }


  /**
   * Initialize (create instance if needed) WS-Proxy class.
   * 
   * @param session - session object
   * @return instance of WS-proxy class
   * @throws Exception if any error occurs in creation of the instance
   * 
   */
  protected Object createWsProxyClassInstance(CoreSession session) throws java.lang.Exception {
    Object proxy = null;
    // Construction, including any WS-Security header setup, is delegated to
    // createWSProxyClassInternal, which passes on its reflection exceptions to the caller.
    proxy = createWSProxyClassInternal(session, this.proxyClass);
    // Set the timeout, if defined
    if (proxy != null) {
      // Only a positive connection timeout is pushed to the proxy; 0 or a negative value leaves
      // the proxy's own default. For example, a timeout of 30000 is autoboxed to an Integer and
      // passed as the single setter argument.
      int wsTimeoutVal = this.wsConnection.getTimeout();
      if ((wsTimeoutVal > 0) && (this.timeoutSetter != null)) {
        this.timeoutSetter.invoke(proxy, new Object[] { wsTimeoutVal });
      }
    }
    if (LOGGER.isLoggable(LogLevel.DEBUG)) {
      LOGGER.log(LogLevel.DEBUG, LStr.make("msgWsProxyCreated").toString(), new Object[]{operation.getName(), proxy.getClass().getCanonicalName()});
    }
    return proxy;
  }

  @Override
  protected WsConnectorType getWsConnectorType() {
    // Identifies this connector as AWSI; the value also appears in the proxy-creation debug
    // messages.
    return WsConnectorType.AWSI;
  }

  /**
   * Handle soap-over-JMS transport.
   * 
   * @param session core session object.
   * @param oper operation metadata.
   * @param inputs input of the operation.
   * @param opInfo
   * @param wsBinding ws binding metadata.
   * @param proxy proxy object.
   * @throws IllegalAccessException
   * @throws InvocationTargetException 
   */
  protected void handleSoapOverJMS(CoreSession session, Operation oper, Map inputs, 
          OperationInfo opInfo, WebServiceBinding wsBinding, Object proxy) 
                  throws IllegalAccessException, InvocationTargetException {
    // Set the Target connection specification on the proxy:
    if ((proxy != null) && (proxy instanceof WSProxy)) {
      // Runs only for WSProxy instances. The session, operation, inputs, operation info and
      // binding are bundled into one request record, so the proxy's target connection can see the
      // whole original call.
      WebSvcTargetOperationExecution originalReq = new WebSvcTargetOperationExecution();
      originalReq.setCurrentSession(session);
      originalReq.setOperation(oper);
      originalReq.setOperationInputs(inputs);
      originalReq.setOperationInfo(opInfo);
      originalReq.setBinding(wsBinding);
      if (this.targetConnectionSetter != null) {
        if (LOGGER.isLoggable(LogLevel.DEBUG)) {
          LOGGER.log(LogLevel.DEBUG, LStr.make("msgInvokingConnectionSpecSetter").toString(), new Object[]{oper.getName()});
        }
        // The request record is wrapped in a connection spec and set on the proxy through the
        // reflected targetConnectionSpec setter. When that setter was not found, nothing is set
        // and the record is discarded.
        WebSvcTargetConnectionInvoker.WebSvcTargetConnectionSpec connectionSpec = new WebSvcTargetConnectionInvoker.WebSvcTargetConnectionSpec();
        connectionSpec.setOriginalRequest(originalReq);
        this.targetConnectionSetter.invoke(proxy, new Object[] { connectionSpec });
        if (LOGGER.isLoggable(LogLevel.DEBUG)) {
          LOGGER.log(LogLevel.DEBUG, LStr.make("msgInvokedConnectionSpecSetterWithRequest").toString(), new Object[]{oper.getName(), originalReq});
        }
      }
    }
  }

  /**
   * Lets the base class build the argument list, then appends commonHeader as one extra trailing
   * argument when both the result and the header are non-null.
   */
  @Override
  protected WebServiceConnector.OperationInputsInfo initInputParameters(Operation oper,
          Map inputs, boolean isVersioned) {
    WebServiceConnector.OperationInputsInfo ret = super.initInputParameters(oper, inputs,
            isVersioned);
    if (ret != null) {
      if (commonHeader != null) {
        // Add the CommonHeader to the parameters list
        Class[] paramTypes = ret.getParamTypes();
        Object[] params = ret.getParams();
        // Both arrays grow by one so values and types stay index-aligned. For example, params [a,
        // b] with types [String, Integer] become [a, b, header] with types [String, Integer,
        // header.getClass()].
        Class[] newParamTypes = new Class[paramTypes.length + 1];
        Object[] newParams = new Object[params.length + 1];
        // Copy the params values:
        System.arraycopy(params, 0, newParams, 0, params.length);
        newParams[params.length] = commonHeader;
        // Copy the types:
        System.arraycopy(paramTypes, 0, newParamTypes, 0, paramTypes.length);
        // The header's runtime class is recorded as the parameter type, not a declared type.
        newParamTypes[paramTypes.length] = commonHeader.getClass();

        ret.setParams(newParams);
        ret.setParamTypes(newParamTypes);
      }
    }
    return ret;
  }

  /**
   * Obtain the results of the operation from an instance returned by the WS-invoke().
   * 
   * @param retObj object returned from the WS-invoke().
   * @param isVersioned if the operation is versioned then additional actions have to be performed.
   * 
   * @return the class with operation results.
   * 
   * @throws NoSuchMethodException if unable to retrieve results from the returned object
   * of WS-invoke() (method getReturnValue()).
   * @throws IllegalAccessException if unable to access the obtained method.
   * @throws InvocationTargetException if the invoked getReturnValue() throws.
   */
  protected WebServiceConnector.OperationResultsInfo handleResult(
                  Object retObj, boolean isVersioned) throws NoSuchMethodException,
                  IllegalAccessException, InvocationTargetException {

          // The base result is returned unchanged unless the operation declares at least one
          // output and a commonHeader was supplied; only then are the key and value replaced.
          WebServiceConnector.OperationResultsInfo ret = super.handleResult(retObj,
                          isVersioned);

          Output[] outParams = operation.getOutputParameters();
          if ((outParams.length > 0) && (commonHeader != null)) {
                  // "retValue" is the entry read from map-shaped results; wrapper objects are read
                  // through their getReturnValue method instead.
                  String inKey = "retValue";
                  // With one declared output its name is the key, for example "total". With two or
                  // more outputs the key becomes "$Result", and the single extracted value stands
                  // for all of them.
                  String outKey = outParams[0].getName(); // Use the output key as defined in
                                                          // the operation definition
                  Object value = retObj;
                  if (outParams.length > 1) {
                          outKey = "$Result";
                  }

                  // Three result shapes are handled: OperationResults is converted to a map, a
                  // plain Map is read directly, and anything else is treated as a wrapper object.
                  if (retObj instanceof OperationResults) {
                          Map<String, Object> outputMap = ((OperationResults) retObj)
                                          .toMap();
                          value = outputMap.get(inKey);
                          if (LOGGER.isLoggable(LogLevel.DEBUG)) {
                                LOGGER.log(LogLevel.DEBUG, LStr.make("msgHandleReturnValueReturnForType").toString(), new Object[]{"Operation Results", operation.getName(), 
                                        value == null ? "void" : value.getClass().getCanonicalName(), value});
                          }
                  } else if (retObj instanceof Map) {
                          value = ((Map) retObj).get(inKey);
                          if (LOGGER.isLoggable(LogLevel.DEBUG)) {
                                  LOGGER.log(LogLevel.DEBUG, LStr.make("msgHandleReturnValueReturnForType").toString(), new Object[]{"Map", operation.getName(), value == null ? "void" : value.getClass().getCanonicalName(), value});
                          }
                  } else  {
                          // getDeclaredMethod only finds getReturnValue when it is declared on the
                          // wrapper's own class, not inherited; otherwise NoSuchMethodException
                          // propagates to the caller.
                          Method mtd = retObj.getClass().getDeclaredMethod("getReturnValue",
                                          new Class[] {});
                          value = mtd.invoke(retObj, new Object[] {});
                          if (LOGGER.isLoggable(LogLevel.DEBUG)) {
                                  LOGGER.log(LogLevel.DEBUG, LStr.make("msgHandleReturnValueReturnForType").toString(), new Object[]{"AWSI Wrapper", operation.getName(), value == null ? "void" : value.getClass().getCanonicalName(), value});
                          }
                  }
                  if (isVersioned) {
                          // For versioned operations, the extracted value is converted afterwards
                          // by VersioningHelper, so the conversion sees the unwrapped value and
                          // not the wrapper.
                          value = VersioningHelper.getGenericReturn(operation, value);
                          if (LOGGER.isLoggable(LogLevel.DEBUG)) {
                                  LOGGER.log(LogLevel.DEBUG, LStr.make("msgHandleReturnValueReturnForType").toString(), new Object[]{"versioning", operation.getName(), value == null ? "void" : value.getClass().getCanonicalName(), value});
                          }
                  }
                  // Override the values
                  ret.setOutputKey(outKey);
                  // The value may be null, for example when the map has no "retValue" entry; it is
                  // stored as is under the chosen key.
                  ret.setValue(value);
          }

          return ret;

  }

  /**
   * Creates instance of the WS-proxy class.<br>
   * If WS-Security is defined it sets the additional headers needed. Otherwise constructs a
   * proxy instance with only target object URL.
   * 
   * @param session
   * @param proxyClass
   * @return WS proxy object
   * @throws NoSuchMethodException
   * @throws InstantiationException
   * @throws IllegalAccessException
   * @throws InvocationTargetException
   */
  private Object createWSProxyClassInternal(CoreSession session, Class proxyClass)
                  throws NoSuchMethodException, InstantiationException,
                  IllegalAccessException, InvocationTargetException {

          // Two public constructor shapes are expected: (URL, WSStarHeaders) when security is
          // configured, otherwise (URL) alone. getConstructor throws NoSuchMethodException when
          // the required shape is absent.
          Object proxy = null;
          Constructor ctr;
          if (hasWebServicesSecurityConfig()) {
                  if (LOGGER.isLoggable(LogLevel.DEBUG)) {
                          LOGGER.log(LogLevel.DEBUG, LStr.make("msgCreatingWSProxyWithSecurity").toString(), new Object[]{proxyClass.getName(), targetUrl, getWsConnectorType()});
                  }
                  WSStarHeaders wsStarHeaders = new WSStarHeaders();
                  // The security headers are fully built before the proxy exists, because they are
                  // a constructor argument rather than something set afterwards.
                  WSSecurityHeaders wsSecurityHeaders = getWebServicesSecurityConfig(wsConnection, session,
                                  handler.getResourceName());
                  wsStarHeaders.setWsSecurityHeaders(wsSecurityHeaders);
                  ctr = proxyClass.getConstructor(new Class[] {URL.class, WSStarHeaders.class});
                  proxy = (WSProxy) ctr.newInstance(new Object[] { targetUrl,
                                  wsStarHeaders });
          } else {
                  ctr = null;
                  // A constructor taking only the target URL.
                  ctr = proxyClass.getConstructor(new Class[] {URL.class});
                  if (ctr == null) {
                          throw new NoSuchMethodException(LStr.make("errConstructorProxyNotFound").toString());
                  }
                  proxy = (Object) ctr.newInstance(new Object[] { targetUrl });
          }
          if (LOGGER.isLoggable(LogLevel.DEBUG)) {
                  LOGGER.log(LogLevel.DEBUG, LStr.make("msgCreatingWSProxy").toString(), new Object[]{proxyClass.getName(), targetUrl, getWsConnectorType()});
          }

          return proxy;
  }

  // -------------------------------------------------
  // Web Service Security support
  // -------------------------------------------------
  private WSSecurityHeaders getWebServicesSecurityConfig(WebSvcConnection wsConnection,
                  CoreSession session, String resourceName) {

          // Returns null when there is no handler or no security config. Otherwise it always
          // returns headers holding both a sender and a receiver configuration, even if either
          // side is left unconfigured.
          if (handler == null || handler.getSecurityConfig() == null) {
                  return null;
          }

          // Get aif security config
          WebServicesSecurityConfig secConfig = handler.getSecurityConfig();

          // Convert security config from aif representation to awsi representation
          WSSecurityHeaders secHeaders = new WSSecurityHeaders();

          // Sender config is resolved for the given session and resource name; receiver config
          // takes no arguments.
          WebServicesSecSenderConfig senderAIFConfig = secConfig.getSenderConfig(session,resourceName);
          WebServicesSecRececiverConfig receiverAIFConfig = secConfig.getReceiverConfig();

          SenderConfiguration senderConfiguration = new SenderConfiguration();
          ReceiverConfiguration receiverConfiguration = new ReceiverConfiguration();
          // Both configuration objects are attached before they are filled in, so the branches
          // below fill in objects the headers already hold.
          secHeaders.setSenderConfiguration(senderConfiguration);
          secHeaders.setReceiverConfiguration(receiverConfiguration);

          // Sender-side actions: Authenticate sends user credentials, Signature uses the private
          // key entry, Encrypt uses the public key entry. Combined actions are rejected.
          if (secConfig.hasSenderConfig()) {
                  KeyStoreConfiguration keyStoreConfigSnd = null;
                  KeyIdentifier encKeyIdentifierSnd = null;
                  KeyIdentifier sigKeyIdentifierSnd = null;
                  
                  // Created once and used by whichever of the Signature or Encrypt branches runs;
                  // the Authenticate branch leaves it unused.
                  keyStoreConfigSnd = new KeyStoreConfiguration();
                  
                  // The applied security is chosen by matching the name from the action's
                  // toWss4j() against AppliedSecurity.valueOf.
                  senderConfiguration.setAppliedSecurity(AppliedSecurity.valueOf(senderAIFConfig.getAction()
                                  .toWss4j()));

                  switch (senderAIFConfig.getAction()) {
                  case Authenticate: { // Send user/password
                          // Credentials are not copied here; the wrapper reads them from the
                          // current session each time the name or password is requested.
                          LocalUserConfiguration authKeyAuthSnd = new SenderLocalUserConfiguration(
                                          wsConnection, senderAIFConfig);
                          senderConfiguration.setLocalUser(authKeyAuthSnd);
                          senderConfiguration.setPasswordCallbackClass(senderAIFConfig
                                          .getPasswordCallbackClass());
                          break;
                  }
                  case Signature: {// Sign with sender's private key
                          // The signature key identifier is looked up by name through
                          // KeyIdentifier.valueOf; the encryption identifier stays unset in this
                          // branch.
                          sigKeyIdentifierSnd = KeyIdentifier.valueOf(senderAIFConfig.getSignatureKeyIdentifier());
                          senderConfiguration.setSignatureKeyIdentifier(sigKeyIdentifierSnd);

                          KeyInfo prKeyInfo = secConfig.getPrivateKeyInfo();

                          // Init keystore configuration paramaters
                          keyStoreConfigSnd.setKeyStoreFile(prKeyInfo
                                          .getKeyStoreFile());
                          keyStoreConfigSnd.setKeyStorePassword(prKeyInfo
                                          .getKeyStorePassword());
                          senderConfiguration.setKeyStoreConfig(keyStoreConfigSnd);

                          // Init local user configuration paramaters
                          LocalUserConfiguration signKeyAuthSnd = new LocalUserConfiguration();
                          // The private key alias serves both as the local user name and as the
                          // addressee certificate alias, with the key password as the user
                          // password.
                          signKeyAuthSnd.setName(prKeyInfo.getKeyStoreAlias());
                          signKeyAuthSnd.setPassword(prKeyInfo
                                          .getKeyStoreKeyPassword());
                          senderConfiguration.setLocalUser(signKeyAuthSnd);
                          // Init addresese certificate alias
                          senderConfiguration.setAddresseeCertificateAlias(prKeyInfo.getKeyStoreAlias());
                          break;
                  }
                  case Encrypt: {
                          // Encrypt with receiver's public key
                          encKeyIdentifierSnd = KeyIdentifier.valueOf(senderAIFConfig.getEncryptionKeyIdentifier());
                          senderConfiguration.setEncryptionKeyIdentifier(encKeyIdentifierSnd);

                          KeyInfo pubKeyInfo = secConfig.getPublicKeyInfo();

                          // Init keystore configuration paramaters
                          keyStoreConfigSnd.setKeyStoreFile(pubKeyInfo.getKeyStoreFile());
                          keyStoreConfigSnd.setKeyStorePassword(pubKeyInfo
                                          .getKeyStorePassword());
                          senderConfiguration.setKeyStoreConfig(keyStoreConfigSnd);

                          // Init local user configuration paramaters
                          LocalUserConfiguration encKeyAuthSnd = new LocalUserConfiguration();
                          // The public key alias names both the local user and the addressee
                          // certificate.
                          encKeyAuthSnd.setName(pubKeyInfo.getKeyStoreAlias());
                          encKeyAuthSnd.setPassword(pubKeyInfo.getKeyStoreKeyPassword());
                          senderConfiguration.setLocalUser(encKeyAuthSnd);

                          // Init addresese certificate alias
                          senderConfiguration.setAddresseeCertificateAlias(pubKeyInfo.getKeyStoreAlias());
                          
                          // Init elements to encrypt
                          if(senderAIFConfig.hasPartialEncription()){
                                  // One EncryptionPart is built per configured element, keeping
                                  // list order. For example, two elements give an array of length
                                  // 2 filled at idx 0 and 1, each with its local part, namespace
                                  // and mode.
                                  List<WebServicesSecSenderConfig.PartialEncryption> elementsToEncrypt = senderAIFConfig.getEelementsToEncrypt();
                                  int idx = 0;
                                  EncryptionPart[] encryptionPartArr = new EncryptionPart[elementsToEncrypt.size()];
                                  for(WebServicesSecSenderConfig.PartialEncryption element:elementsToEncrypt){
                                          encryptionPartArr[idx] = new EncryptionPart();
                                          encryptionPartArr[idx].setName(element.getLocalpart());
                                          encryptionPartArr[idx].setNameSpace(element.getNamespace());
                                          // The mode string must match an
                                          // EncryptionPart.EncryptionMode constant by name through
                                          // valueOf.
                                          encryptionPartArr[idx].setEncryptionMode(EncryptionPart.EncryptionMode.valueOf(element.getEncryptionMode()));
                                          idx++;
                                  }
                                  
                                  senderConfiguration.setPartialEncryption(encryptionPartArr);
                          }
                          
                          break;
                          
                  }       
                  // Combined sender actions raise a ConfigurationException instead of producing a
                  // partial configuration.
                  case AuthenticateAndEncrypt: 
                  case SignatureAndEncrypt: {
                          throw new ConfigurationException(LStr.make("msgNotSupportedWSSConfiguration"));           
                  }
                  }// switch
                  
                  
                  // Runs after the switch, checking both identifiers. An identifier a branch did
                  // not set is null, and equals on null is false, so only an explicit
                  // EmbeddedKeyName triggers the exception.
                  if(KeyIdentifier.EmbeddedKeyName.equals(senderConfiguration.getEncryptionKeyIdentifier()) ||
                     KeyIdentifier.EmbeddedKeyName.equals(senderConfiguration.getSignatureKeyIdentifier())
                  ){
                      throw new ConfigurationException(LStr.make("expWSSEmbeded"));
                  }
          }

          // Receiver settings follow the same action mapping: Authenticate lists accepted users,
          // Signature uses the public key entry, Encrypt uses the private key entry.
          if (secConfig.hasReceiverConfig()) {
                  receiverConfiguration.setAppliedSecurity(AppliedSecurity
                                  .valueOf(receiverAIFConfig.getAction().toWss4j()));
                  // Ensures a password callback class exists on the receiver config before the
                  // branches read getPasswordCallbackClass.
                  if(!receiverAIFConfig.hasPasswordCallbackClass()){
                          receiverAIFConfig.setDefaultPasswordCallback();
                  }
                  switch (receiverAIFConfig.getAction()) {
                  case Authenticate: {
                          // Without configured users, the Authenticate branch sets only the
                          // applied security, with no user list and no callback class.
                          if (receiverAIFConfig.hasUsers()) {
                                  List<WebServicesSecRececiverConfig.User> usersList = receiverAIFConfig
                                                  .getUsersList();
                                  // Users are copied in list order into a same-sized array, one
                                  // LocalUserConfiguration per user with its name and password.
                                  int len = usersList.size();
                                  LocalUserConfiguration[] usersConfig = new LocalUserConfiguration[len];
                                  for (int i = 0; i < len; i++) {
                                          WebServicesSecRececiverConfig.User aifUserConfig = usersList
                                                          .get(i);
                                          LocalUserConfiguration userConfig = new LocalUserConfiguration();
                                          userConfig.setName(aifUserConfig.getName());
                                          userConfig.setPassword(aifUserConfig.getPassword());
                                          usersConfig[i] = userConfig;

                                  }
                                  receiverConfiguration.setLocalUsers(usersConfig);
                                  receiverConfiguration
                                                  .setPasswordCallbackClass(receiverAIFConfig
                                                                  .getPasswordCallbackClass());

                          }
                          break;
                  }              
                  case Signature: {
                          KeyStoreConfiguration signKeyStoreConfigRcv = new KeyStoreConfiguration();

                          // The receiver's Signature branch is the mirror of the sender's: it uses
                          // the public key entry where the sender uses the private one.
                          KeyInfo pubKeyInfo = secConfig.getPublicKeyInfo();
                          // Init keystore configuration paramaters
                          signKeyStoreConfigRcv.setKeyStoreFile(pubKeyInfo
                                          .getKeyStoreFile());
                          signKeyStoreConfigRcv.setKeyStorePassword(pubKeyInfo
                                          .getKeyStorePassword());
                          receiverConfiguration.setKeyStoreConfig(signKeyStoreConfigRcv);

                          // Init local user configuration paramaters
                          LocalUserConfiguration signKeyAuthRcv = new LocalUserConfiguration();
                          signKeyAuthRcv.setName(pubKeyInfo.getKeyStoreAlias());
                          signKeyAuthRcv.setPassword(pubKeyInfo.getKeyStoreKeyPassword());
                          // A single-element user list holding the key alias and key password.
                          receiverConfiguration
                                          .setLocalUsers(new LocalUserConfiguration[] { signKeyAuthRcv });
                          receiverConfiguration.setPasswordCallbackClass(receiverAIFConfig.getPasswordCallbackClass()); 
                          break;
                  }

                  case Encrypt: {
                          // Decrypt with receiver's private key
                          KeyStoreConfiguration decrKeyStoreConfigRcv = new KeyStoreConfiguration();

                          // Reads the private key entry, whose alias and key password become the
                          // single local user.
                          KeyInfo prKeyInfo = secConfig.getPrivateKeyInfo();

                          // Init keystore configuration paramaters
                          decrKeyStoreConfigRcv.setKeyStoreFile(prKeyInfo
                                          .getKeyStoreFile());
                          decrKeyStoreConfigRcv.setKeyStorePassword(prKeyInfo
                                          .getKeyStorePassword());
                          receiverConfiguration.setKeyStoreConfig(decrKeyStoreConfigRcv);

                          // Init local user configuration paramaters
                          LocalUserConfiguration decrKeyAuthRcv = new LocalUserConfiguration();
                          decrKeyAuthRcv.setName(prKeyInfo.getKeyStoreAlias());
                          decrKeyAuthRcv.setPassword(prKeyInfo
                                          .getKeyStoreKeyPassword());
                          receiverConfiguration
                                          .setLocalUsers(new LocalUserConfiguration[] { decrKeyAuthRcv });
                          
                          // Set Password callback
                          receiverConfiguration.setPasswordCallbackClass(receiverAIFConfig.getPasswordCallbackClass());
                          break;
                  }
                  // Combined receiver actions are rejected the same way as on the sender side.
                  case AuthenticateAndEncrypt: 
                  case SignatureAndEncrypt: {
                          throw new ConfigurationException(LStr.make("msgNotSupportedWSSConfiguration"));           
                  }
                    
                  }// switch
          }

          // Returned to createWSProxyClassInternal, which wraps it in WSStarHeaders for the proxy
          // constructor.
          return secHeaders;
  }

  /**
   * Wraps the sender config so the user name and password are resolved when they are read, not
   * when the security headers are built.
   */
  private class SenderLocalUserConfiguration extends LocalUserConfiguration {
          
          WebSvcConnection wsConnection;
          WebServicesSecSenderConfig senderConfig;
          
          SenderLocalUserConfiguration(WebSvcConnection wsConnection, WebServicesSecSenderConfig senderAIFConfig){
                  this.wsConnection = wsConnection;
                  senderConfig = senderAIFConfig;
          }          
          @Override
          public String getName() {
                  // The session is refreshed from the connection before every read, so the
                  // credentials follow whichever session is current at the time of the call.
                  senderConfig.setSession(wsConnection.getCurrentCoreSession());
                  return senderConfig.getUserAuth().getUsername();
          }
          
          @Override
          public String getPassword() {
                  // Same session refresh as getName, so the name and password are each read
                  // against the session current at the time of that read.
                  senderConfig.setSession(wsConnection.getCurrentCoreSession());
                  return senderConfig.getUserAuth().getPassword();
          }
  }
}
