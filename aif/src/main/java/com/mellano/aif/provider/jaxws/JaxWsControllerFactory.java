/*
 * Finds and creates the controller for an operation id. The class name comes from the
 * JaxWsControllers configuration map, or from the product default name when none is configured,
 * and the class is loaded by reflection. Any failure is logged and yields null, so callers must
 * allow for a null controller. getController is static synchronized, so lookups are serialised on
 * the class.
 */
package com.mellano.aif.provider.jaxws;

import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.LStr;
import com.mellano.aif.util.StringHelper;
import com.mellano.config.core.exception.ConfigException;

public class JaxWsControllerFactory
{
	/**
	 * AifJws reuses this logger as PROVIDER_LOGGER.
	 */
	public static final Logger providerLogger = Logger.getLogger("com.mellano.aif.provider");
	
	public static synchronized JaxWsController getController(String oper_id, String product_default_cont_name){
		JaxWsController controller = null;

		if(oper_id != null && oper_id != ""){ 
			try{
				// Any exception from the configuration lookup or from reflection is caught here,
				// and the controller stays null.
				controller = createCont(oper_id, product_default_cont_name);
			}
			catch(Exception e)
				{
					providerLogger.log(LogLevel.SEVERE,  (LStr.make("expContNotInitialized")).toString());
					e.printStackTrace();
				}			
		}
		
		if(providerLogger.isLoggable(LogLevel.DEBUG)){
			providerLogger.log(LogLevel.DEBUG,  "Got Controller: \"" + 
					   ((controller == null)? "empty controller": controller.getClass().getName()) + 
					   "\" from configuration");
		}
		
		return controller;
	} // method: getController
	
	
	private static JaxWsController createCont(String oper_id, String  product_default_cont_name)
	throws ClassNotFoundException, InstantiationException, IllegalAccessException, ConfigException
	{
		Class cls = null;
		
		String contClassName = getContClsName(oper_id);
 		
		providerLogger.log(LogLevel.DEBUG,   "attempting to create class from ASC: " + contClassName);
 		providerLogger.log(LogLevel.DEBUG,   "oper id: " + oper_id);
 		
		// A configured class name takes precedence; the product default is used only when the
		// configured name is null or empty.
		if(!StringHelper.isStrNull(contClassName)){
			cls = Class.forName(contClassName);
		}
		else if(!StringHelper.isStrNull(product_default_cont_name)){
			// fall back to the default controller from the product
			providerLogger.log(LogLevel.DEBUG,   "attempting to create class from project attribute: " + product_default_cont_name);
			cls = Class.forName(product_default_cont_name);
		}
		
		// cls stays null when neither name is set, and the method then returns null.
		if(cls != null){
			Object obj = cls.newInstance();
			
			providerLogger.log(LogLevel.DEBUG,   "controller created: "+ cls.getCanonicalName());
			
			// An object that is not a JaxWsController is logged as a warning and null is returned,
			// so a misconfigured class never reaches the caller.
			if(obj instanceof JaxWsController ){
                                return (JaxWsController)cls.newInstance();
                        } else {
				providerLogger.log(LogLevel.WARNING,(LStr.make("msgNotJaxWsContType")).toString());
                        }
		}
		
		return null;
	}
	
	private static String getContClsName(String oper_id)
	throws ConfigException
	{
		String contClsName = null;
		//Get the class name of the controller
		JaxWsControllers jaxWsControllers = JaxWsControllers.get();
		contClsName = jaxWsControllers.getContClsName(oper_id);
		
		if ( contClsName != null && contClsName != "" ) 
		{
			return contClsName;
		}
		else {
				return null;
		}
	}
}
