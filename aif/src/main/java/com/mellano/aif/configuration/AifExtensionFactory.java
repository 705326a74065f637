package com.mellano.aif.configuration;

import com.mellano.aif.LStr;

import java.io.InputStream;
import java.util.PropertyResourceBundle;

/** AifExtensionFactory creates aif extension or returns
 *  null if extension is not configured.
 * 
 * AifExtensionFactory is intended to be the loader of external extensions into AIF system.
 * The inceptors of AIF are able to convey some additional parameters into the
 *    operation of the system. That is AifExtension, which describes & registers
 *    some significant factors of the runtime, e.g. predefined parameters.
 * So long as there is the only behaviour add yet, the factory operates under
 *    that assumption. 
 *    So, the factory is singleton with the method createAifExtension.  
 *    
 */
public class AifExtensionFactory {

    /**
     * Class path resource read only when the system property below is absent or blank.
     */
    private static final String EXTENSION_PROPS_FILE = "com/mellano/aif/Extension.properties";
    private static final String EXTENSION_CLASS_NAME = "ExtensionClass";
    /**
     * Resolves to "com.mellano.aif.ExtensionClass"; a non-blank system property takes precedence
     * over the resource file.
     */
    private static final String EXTENSION_CLASS_PROP = "com.mellano.aif." + EXTENSION_CLASS_NAME;
    /**
     * Created eagerly when the class loads, so getInstance always returns this single object.
     */
    private static final AifExtensionFactory instance = new AifExtensionFactory(); 
    /**
     * Method getInstance.
     * @return AifExtensionFactory
     */
    public static AifExtensionFactory getInstance() {
        return instance;
    }

    /** Basic constructor. Do nothing.
     */
    private AifExtensionFactory() {
    }

    /** 
     * Create AifExtension or
     *  return null if extension is not configured
     * @return AifExtension
     */
    public AifExtension createAifExtension() {
        AifExtension aifExtension = null;
        // Class lookup repeats on each call until it completes once. After that, each call only
        // creates a new instance.
        if (!aifExtensionClassInitialized) {
            String extnClsName = null;
            try {
                ClassLoader tempLoader = null;
                // Blank or whitespace-only values count as unset.
                extnClsName = getNonEmptyString(System.getProperty(EXTENSION_CLASS_PROP));
                if (extnClsName == null) {
                    tempLoader = this.getClass().getClassLoader();
                    InputStream extnProp = tempLoader.getResourceAsStream(EXTENSION_PROPS_FILE);
                    if (extnProp != null) {
                        PropertyResourceBundle propRes = new PropertyResourceBundle(extnProp);
                        // getString throws MissingResourceException if the key is absent. The
                        // catch below then returns null silently, and the next call tries again.
                        extnClsName = getNonEmptyString(propRes.getString(EXTENSION_CLASS_NAME));
                    }
                }
                if (extnClsName != null) {
                    if (tempLoader == null) {
                        tempLoader = this.getClass().getClassLoader();
                    }                    
                    // Passing true runs static initializers now. asSubclass throws
                    // ClassCastException if the class does not implement AifExtension, which is
                    // reported as a failure.
                    aifExtensionClass = Class.forName(extnClsName, true, tempLoader).asSubclass(AifExtension.class);
                }    
                // Also set when no name is configured, so "not configured" is cached and later
                // calls return null without re-reading.
                aifExtensionClassInitialized = true;
            } catch (Throwable t) {
                // Failures before a class name is known print nothing. The flag stays false, so
                // the next call retries.
                if (extnClsName != null) {
                    System.out.println(LStr.make("msgExtensionInitHasFailed", extnClsName, t.toString()).toString());
                    return null;
                }
            }
        }
        if (aifExtensionClass != null) {
            try {
                // A new instance on every call; the class needs an accessible no-argument
                // constructor.
                aifExtension = aifExtensionClass.newInstance();
            } catch (Throwable t) {
                System.out.println(LStr.make("msgExtensionInitHasFailed", aifExtensionClass.getName(), t.toString()).toString());
                return null;
            }
        }
        return aifExtension;
    }

    /**
     * Trims the string; for example " a.B " becomes "a.B". Returns null for null or
     * whitespace-only input.
     */
    private static String getNonEmptyString(String s) {
        if (s != null) {
            s = s.trim();
            if (s.length() == 0) {
                s = null;
            }            
        }
        return s;
    }
    
    private Class<? extends AifExtension> aifExtensionClass;
    private boolean aifExtensionClassInitialized;
}
