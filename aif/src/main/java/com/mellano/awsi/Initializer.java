package com.mellano.awsi;

import mellano.core.ConfigurationException;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.AifInitializer;
import com.mellano.aif.LStr;
import com.mellano.aif.consumer.ConsumerUtil;
import com.mellano.aif.provider.ConfigStartup;
import com.mellano.config.CNode;

import java.text.MessageFormat;
import java.util.Properties;

/**
 * Class for holding associations between specific connection parameters and 
 * configuration items in the <em>config.xml</em> file.
 */
public class Initializer {

    /**
     * Property name for the association of the login controller to be used
     * for client user verification
     */
    protected static final String CONTROLLER_PN = "mellano.awsi.controller";
    
    /**
     * Property name for the registered username. The username can be either 
     * simple or a qualified username. Example of simple username could be 
     * "Administrator" and example of qualified username could be 
     * "saml:saml_issuer:Administrator". Note , although this is user information 
     * it is still configuration data which is needed for a Configuration Hub 
     * in the Consumer Web Application machine.
     */    
    protected static final String USER_PN = "username";
    
    /**
     * Property name for the password for the registered username. 
     * Note , although this is user information it is still configuration data 
     * which is needed for a Configuration Hub in the Consumer Web Application machine.
     */
    protected static final String PASSWORD_PN = "password";

    /**
     * Logger for error and warnings
     */
    protected static Logger logger = null;
    
    /**
     * Read the configuration and extract configuration parameters 
     * from the node "Awsi".
     * @return list of pairs containing configuration item property name and 
     *         its actual value
     */
    private Properties gettAWSIConfig()
    {
        // The static logger is set on every call and stays null until the first one.
        logger = Logger.getLogger(Initializer.class.getName());
        
        try
        {
            
            // A missing "Awsi" node yields empty Properties rather than an error.
            CNode context = AifInitializer.getConfigNode().getNode("Awsi");
            
            MessageFormat fmt = new MessageFormat(
                    "setting AWSI property {0}={1}.");
            
            Properties props = new Properties();
            
            if (context != null)
            {
                String controllerClass = context.getString(Initializer.CONTROLLER_PN);

                String username = context.getString(Initializer.USER_PN);
                // get password, it could be encrypted
                String password = ConsumerUtil.getPassword(context, Initializer.PASSWORD_PN);
    
                // An empty controller class name is treated as not configured and is left out.
                if (controllerClass != null && controllerClass.length() > 0)
                {
                    props.put(Initializer.CONTROLLER_PN, controllerClass);
                    // The guard avoids formatting the message when DEBUG logging is off.
                    if(logger.isLoggable(LogLevel.DEBUG))
                    {
                        logger.log(LogLevel.DEBUG, fmt.format(
                                new Object[] {Initializer.CONTROLLER_PN, controllerClass }));
                    }
                }
    
                // Credentials are added only when both username and password are non-empty.
                if (username != null && username.length() > 0 &&
                    password != null && password.length() > 0)
                {
                    // 128 is only the initial capacity; longer usernames still fit.
                    StringBuffer key = new StringBuffer(128);
                    key.append("j_").append(Initializer.PASSWORD_PN);
                    key.append(".").append(username);
                    // The key is "j_password." plus the username, e.g. "j_password.Administrator"
                    // or "j_password.saml:saml_issuer:Administrator".
                    props.put(key.toString(), password);
                    if(logger.isLoggable(LogLevel.DEBUG))
                    {
                        // the password itself is never written to the log
                        logger.log(LogLevel.DEBUG, fmt.format(
                                new Object[] {key.toString(), "****" }));
                    }
                }
            }
            return props;
        }
        catch (Exception e)
        {
            // Any failure while reading is logged and rethrown as ConfigurationException, so
            // callers see a single exception type.
            logger.log(LogLevel.SEVERE, LStr.make("expAWSIConf").toString(), e);
            throw new ConfigurationException(LStr.make("expAWSIConf").toString(), e);
        }
    }
    public Properties getProperties(){
    	// ConfigStartup.init() runs on every call, always before the Awsi node is read.
    	ConfigStartup.init();
    	return gettAWSIConfig();
    }
}
