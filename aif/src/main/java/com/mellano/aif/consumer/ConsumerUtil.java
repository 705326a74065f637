/*
 * Static helpers for the consumer layer. They look up resource descriptors through the ResourceMgr
 * held by the lifecycle manager, and convert operation parameters between parameter-block objects,
 * maps, arrays and bean getters and setters. They also find provider methods by reflection, with a
 * fallback for SAM-declared operations. The rest read and decrypt password configuration nodes,
 * find custom resource nodes, get UAMS-mapped credentials or a direct-login ticket, and choose
 * which kind of CoreSession to create for a user name and password.
 */
package com.mellano.aif.consumer;

import mellano.core.ConfigurationException;
import mellano.core.CoreRuntimeException;
import mellano.core.CoreSession;
import mellano.core.GenericCoreSession;
import mellano.core.LStr;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;
import mellano.core.util.VoClass;
import mellano.uams.UamsSystem;
import mellano.uams.cred.external.UamsPwdExternalCredentials;
import mellano.uams.cred.external.UamsPwdExternalCredentialsMappingService;
import mellano.uams.login.direct.UamsDirectLoginContext;
import mellano.uamsimpl.client.login.direct.DirectLoginServiceWrapper;

import com.mellano.aif.AIFConstants;
import com.mellano.aif.AifInitializer;
import com.mellano.aif.configuration.refresh.LifeCycleManager;
import com.mellano.aif.consumer.session.AifExternalUserCoreSession;
import com.mellano.aif.datamodel.BindingType;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.datamodel.Parameter;
import com.mellano.aif.repository.Util;
import com.mellano.aif.util.ClassUtil;
import com.mellano.aif.util.StringHelper;
import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.util.security.SecurityContext;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"rawtypes"})
public class ConsumerUtil {

    private static final String SyncSource = new String("aa");
    private static final Logger SAM_WARNING_LOGGER = Logger.getLogger("com.mellano.aif.consumer.SamCompatibility");

    private ConsumerUtil() {
        //utility class
    }

    public static boolean isConnectionAsmTicket(String resName, BindingType bindingType) {
        ResourceDesc res = getResourceDesc(resName, bindingType);
        // A missing descriptor counts as not being an ASM-ticket connection.
        if (res != null && res.getConnectionType() == ConnType.ASM_TICKET)
            return true;
        return false;
    }

    public static ResourceDesc getResourceDesc(String resName, BindingType bindingType) {
        LifeCycleManager<ResourceMgr> lifeManager = LifeCycleManager.getLifeCycleManager();
        ResourceMgr resMgr = lifeManager.getInstance(ResourceMgr.class);

        ResourceDesc resDesc = resMgr.findResourceDesc(resName, 1, bindingType);
        return resDesc;
    }

    static Map getMapFromParamBlock(Object obj){
        Map retMap = null;
        // Null input, or any object that is neither OperationInputs nor OperationResults, gets a
        // new empty HashMap.
        if (obj == null)
            return new HashMap();
        if (obj instanceof OperationInputs){
            OperationInputs opIn = (OperationInputs) obj;
            retMap = opIn.toMap();
        } else if (obj instanceof OperationResults){
            OperationResults opRes = (OperationResults) obj;
            retMap = opRes.toMap();
        } else
            return new HashMap();
        return retMap;
    }

    static Object getParamBlockFromMap(String clsName, Map map){
        if (clsName == null || clsName.trim().length() < 1)
            return null;
        
        clsName = clsName.trim();

        Class clazz = null;
        Object retObj = null;
        try {
            // A blank class name returned null above; a class that cannot be loaded or lacks a
            // usable no-argument constructor raises a CoreRuntimeException with the matching
            // CORE_VO message.
            clazz = ClassUtil.safeForName(clsName);
        } catch (Exception ex) {
            throw new CoreRuntimeException (LStr.make("CORE_VO_CLASSNOTFOUND", new Object[] {clsName}),ex);
        }
        try {
            retObj = clazz.newInstance();
        } catch (Exception ex) {
            throw new CoreRuntimeException (LStr.make("CORE_VO_NODEFCONSTRUCTOR", new Object[] {clsName}),ex);
        }

        // Instances of any other class are returned without being filled from the map.
        if (retObj instanceof OperationInputs){
            OperationInputs opIn = (OperationInputs) retObj;
            opIn.fromMap(map);
        } else if (retObj instanceof OperationResults){
            OperationResults opRes = (OperationResults) retObj;
            opRes.fromMap(map);
        }
        return retObj;
    }

    // get an instance of OperationInputs using inputObj as parameter for setter
    static Object getInputParamBlockFromObject(String clsName, Operation operation, Object inputObj) {

        if (clsName == null || clsName.trim().length() < 1)
            return null;

        clsName = clsName.trim();

        Object obj = VoClass.newInstance(clsName);
        if (obj == null)
            return null;
        if (!(obj instanceof OperationInputs))
            return null;

        Parameter[] paramDefs = operation.getInputParameters();
        // The input object goes through the setter named after the parameter only when the
        // operation has exactly one non-null input parameter; otherwise the block is returned
        // unfilled.
        if (paramDefs.length == 1 && paramDefs[0] != null) {
            VoClass voClass = VoClass.findVoClass(obj.getClass());
            voClass.invokeSetter(null, obj, Util.toAccessorName(paramDefs[0].getName()), inputObj);
        }
        return obj;
    }

    static Method findMethod(Class objClss, String methodName, Object[]params, Class[] paramTypes, Operation oper){
        // if paramTypes is null create based on provided params.
        if ((params != null && params.length > 0) && (paramTypes == null) )
           paramTypes = getParamTypes(params);

        Method meth = null;
        meth = VoClass.findMethod(objClss,methodName,paramTypes);

        // SAM has declared this method with Objects but providers write this method
        // with specific VOs. Since we want to maintain backward compatibility, we
        // do this special handling.
        if (meth == null && params != null && oper != null && oper.getSamServiceName().length() > 0) {
            Class[] paramTypes2 = getParamTypes(params);
            SAM_WARNING_LOGGER.log(LogLevel.WARNING, com.mellano.aif.LStr.make("expSamDefInCorrect", new Object[] {oper.getId(), oper.getSamServiceName(), objClss.getName(), methodName, getMethodSignature(paramTypes), getMethodSignature(paramTypes2)}));
            meth = VoClass.findMethod(objClss,methodName, paramTypes2);
        }
        // Still not found after both lookups, so the failure is reported with the class, the
        // method name and the types first tried.
        if (meth == null){
            throw new CoreRuntimeException(com.mellano.aif.LStr.make("expInvalidMethod", new Object[] {objClss.getName(), methodName, getMethodSignature(paramTypes)} ));
        }

        return meth;
    }

    static Class [] getParamTypes(Object[]params){
        Class[] paramTypes = new Class[params.length];
        for (int i=0; i<params.length; i++)
            if (params[i] != null)
                paramTypes[i] = params[i].getClass();
            else
                paramTypes[i] = null;
        return paramTypes;
    }

    //-----------------------------------------------
    static String getMethodSignature (Class[] argTypes ){
        // Null entries print as java.lang.Object, e.g. {String.class, null} gives
        // "java.lang.String,java.lang.Object"; a null array gives "".
        if(argTypes == null)
            return "" ;

        String str = "" ;
        int i=0;
        for ( i=0; i< argTypes.length ; i++ ){
            if (i>0)
               str = str + "," ;
            if(argTypes[i] == null)
                str += "java.lang.Object";
            else
                str += argTypes[i].getName() ;
        }
        return str ;
    }

    static HashMap getMapFromObject(Object object) {
        if (object==null) return null ;
        HashMap map = new HashMap();

        Method[] methods = object.getClass().getMethods();
        for (int i=0; i<methods.length; i++) {
             // Methods declared by Object are skipped, so getClass does not land in the map.
             if (Object.class.equals( methods[i].getDeclaringClass() )) continue;

             String name = methods[i].getName();
             if (name.startsWith("get")) {
                 try {
                    // The key is the name after "get", e.g. getName is stored under "Name".
                    // Getters that need arguments or that throw are skipped silently.
                    map.put(name.substring(3), methods[i].invoke(object,(Object[]) null) );
                 } catch (Exception e) {
                 }
             }
         }
         return map;
    }

    static void getObjectFromMap(Map map,Object object) {
        if (object==null) return ;

        Method[] methods = object.getClass().getMethods();
        for (int i=0; i<methods.length; i++) {
             String name = methods[i].getName();
             if (name.startsWith("set")) {
                 try {
                     // Each public setX gets the map value under key X, or null if the key is
                     // absent; setters that fail are skipped silently.
                     methods[i].invoke(object, new Object[] {map.get( name.substring(3) )} );
                 } catch (Exception e ) {
                 }
             }
         }
    }

    static Map<String,Object> paramsArrayToMap ( Object [] params , Parameter[] paramDefs ){
          if (params == null)  return null ;

          Map<String,Object>  res = new HashMap<String,Object>();
          // Only the shorter of the two arrays is walked, e.g. 3 values with 2 definitions ignore
          // the third value. Null values get no entry.
          int sz = (params.length > paramDefs.length ?  paramDefs.length : params.length);
          Object value = null ;
          String name = null ;
          Parameter paramDef = null ;
          for ( int i=0 ; i< sz ; i++ ){
              value = params[i];
              if( value != null ){
                  paramDef =(Parameter) paramDefs[i];
                  name = paramDef.getName();
                  res.put(name, value);
              }
          }
          return res;
    }

    static Object [] paramsMapToArray(Map<String,Object>  params, Parameter[] paramDefs ){
        if (params == null) return null;

        // The result always has one slot per definition, in definition order; names missing from
        // the map leave null.
        Object [] res = new Object[paramDefs.length];
        String name = null;
        Object value = null;
        for (int i=0; i<paramDefs.length; i++) {
             name = paramDefs[i].getName();
             value=params.get(name);
             res[i]=( value == null ? null: value );
        }
        return res;
    }

    //========================================================================

    /* get resource password. If the password is in clear text, return it; if in encrypted format, decrypt it first. */
    public static String getPassword(CNode cNode, String passwordNodeName) {
        String ret = null;
        // A null node, or a null or blank node name, yields null.
        if (cNode != null && passwordNodeName != null && passwordNodeName.trim().length() > 0) {
            try {
                CNode passNode = cNode.getNode(passwordNodeName);

                if (passNode != null) {
                    ret = passNode.getString();

                    // value type 7 marks a password node
                    if (!StringHelper.isStrNull(ret) && passNode.getValueType() == 7) {
                        SecurityContext secCtx = passNode.getConfigManager().getSecurityContext();
                        if (!passNode.isEncrypted(secCtx)) {
                            throw new ConfigDecryptException(com.mellano.aif.LStr.make("expDecryptFailed", passwordNodeName));
                        }
                        ret = passNode.getDecryptedValue(secCtx);
                    }
                }
            } catch (ConfigException e) {
                throw new CoreRuntimeException(e);
            }
        }
        return ret;
    }

    public static CNode getCustomResourceByName (String resourceName) {
        try {
            CNode aifNode = AifInitializer.getConfigNode();
            if (aifNode == null)
                throw new ConfigurationException(com.mellano.aif.LStr.make("expAifNodeNotFound"));
            
            CNode resourcesNode = aifNode.getChildNode("Resources");
            if (resourcesNode == null)
                throw new ConfigurationException(com.mellano.aif.LStr.make("expAifResourcesNodeNotFound"));
            
            List children = resourcesNode.getChildren();
            CNode resNode = null;
            // Linear scan of the Resources children by their Name value; the first match wins.
            for (Iterator i = children.iterator(); i.hasNext();) {
                CNode childNode = (CNode) i.next();
                if (resourceName.equals(childNode.getString("Name"))) {
                    resNode = childNode;
                    break;
                }
            }
            
            if (resNode == null) {
                throw new ConfigurationException(com.mellano.aif.LStr.make("expInvalidResource", new String[]{resourceName}));
            }
            
            return resNode;
        } catch (ConfigException e) {
            // Configuration read errors are reported as an invalid-resource error for the
            // requested name.
            throw new ConfigurationException(com.mellano.aif.LStr.make("expInvalidResource", new String[]{resourceName}, e));
        }
    }

    static UamsPwdExternalCredentials decryptAsmTicket(String ticket, String credentialKey, String resourceName) {

        UamsPwdExternalCredentials creds = null;

        if (ticket == null)
            throw new CoreRuntimeException(com.mellano.aif.LStr.make("expAsmTktIsNull"));

        if (credentialKey == null || credentialKey.length() == 0)
            throw new CoreRuntimeException(com.mellano.aif.LStr.make("expNoCredKey", resourceName));

        try {
            // Every exception here, including the one for a missing service, is wrapped again in a
            // CoreRuntimeException.
            UamsPwdExternalCredentialsMappingService svc = (UamsPwdExternalCredentialsMappingService) UamsSystem.getService(null, "UamsPwdExternalCredentialsMappingService");
            if (svc == null)
                throw new CoreRuntimeException(com.mellano.aif.LStr.make("expInvalidUamsService", "UamsPwdExternalCredentialsMappingService"));
            creds = svc.getPwdExternalCredentials(ticket, credentialKey);
        } catch (Exception e) {
            throw new CoreRuntimeException(e);
        }

        // The service returning no credentials means no mapping exists for this key and resource.
        if (creds == null)
            throw new CoreRuntimeException(com.mellano.aif.LStr.make("expNoCredMapping", credentialKey, resourceName));

        return creds;
    }

    public static String executeAsmDirectLogin(String userName, String password) {
        try {
            DirectLoginServiceWrapper directLoginWrapper = (DirectLoginServiceWrapper) UamsSystem.getService(null, "UamsDirectLogin");
            UamsDirectLoginContext uamsLoginCtx = directLoginWrapper.login(userName, password);
            if (uamsLoginCtx == null || uamsLoginCtx.getTicket() == null)
            {
              return null;
            }
            else {
                return uamsLoginCtx.getTicket();
            }
        } catch (Throwable t) {
            // Any failure, including a service of another type, gives null, so callers must check
            // for null rather than catch exceptions.
            return null;
        }
    }
    
    public static CoreSession createCoreSession(String username, String password) {
        // A blank user name gives an anonymous session. A user name with a real password gives an
        // external-user session that keeps the password. A user name with a null, empty or default
        // password gives a session for the name only.
        if (username != null && !username.isEmpty())
        {
            if (password != null && !password.isEmpty() && !isDefaultAuthenticationPassword(password)) {
                return new AifExternalUserCoreSession(username, password);
            }
            else {
                return new GenericCoreSession(username);
            }
        }
        else {
            return new GenericCoreSession();
        }
    }
    
    public static boolean isDefaultAuthenticationPassword(String password) {
        // Calling equals on the constant makes a null password simply not match.
        return AIFConstants.DEFAULT_AUTHENTICATION_PASSWORD.equals(password);
    }
}
