/*
 * Reads customization levels from element attributes and from the configured adapter, falling back
 * to defaults when an attribute or setting is missing or not an integer. It also turns configured
 * path strings into SdkFile objects for files that exist. Every method is static and reads the
 * configuration through ConfigurationManager on each call.
 */
package com.mellano.aif.repository.customization;

import mellano.core.jdom.Attribute;
import mellano.core.jdom.Element;

import com.mellano.aif.configuration.ConfigurationAdapter;
import com.mellano.aif.configuration.ConfigurationItemSupport;
import com.mellano.aif.configuration.ConfigurationManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CustomizationUtils
{
	
	/**
	 * String and int forms of the same default level, 0.
	 */
	public static final String AIF_DEFAULT_CUSTOMIZATION_LEVEL = "0";
	public static final int AIF_DEFAULT_CUSTOMIZATION_LEVEL_INT = 0;

	/**
	 * Records the current level as the base level only when no base level exists yet, so a later
	 * change to CustomizationLevel leaves the recorded base untouched.
	 */
	public static void setBaseCustomizationLevel (Element element)
	{
		Attribute attribute = 
			element.getAttribute ("BaseCustomizationLevel");
		
		if (attribute == null) {
			element.setAttribute (
					"BaseCustomizationLevel", 
					Integer.toString (getCustomizationLevel (element)));
		}
	}
	
	/**
	 * A missing or non-integer CustomizationLevel attribute yields the default core level; for
	 * example, the value "x1" gives getDefaultCoreLevel("0").
	 */
	public static int getCustomizationLevel (Element element) 
	{
		Attribute attribute = 
			element.getAttribute ("CustomizationLevel");
		
		if (attribute == null) {
			return getDefaultCoreLevel(AIF_DEFAULT_CUSTOMIZATION_LEVEL);
		}
		else {
			int retLevel=0;
			try{
				retLevel = Integer.parseInt(attribute.getValue());
			}catch(NumberFormatException exp){
				retLevel=getDefaultCoreLevel(AIF_DEFAULT_CUSTOMIZATION_LEVEL);
			}
			return retLevel;
		}
	}
	
	/**
	 * The adapter's default level is used when an adapter exists, the setting is not Unsupported
	 * and its value is non-null; otherwise defaultValue is used. Any value that fails to parse,
	 * including null, gives 0.
	 */
	public static int getDefaultCoreLevel (String defaultValue) 
	{
		String defaultAttrCustomizationLevel = defaultValue;
		int retLevel=0;
		ConfigurationAdapter adapter = ConfigurationManager.getAifConfigurationManager ().getConfigurationAdapter ();
		if (adapter != null && adapter.getDefaultCustomizationLevelSupport () != ConfigurationItemSupport.Unsupported && adapter.getDefaultCustomizationLevel() != null){
			defaultAttrCustomizationLevel = adapter.getDefaultCustomizationLevel();														
		}
		try{
			retLevel = Integer.parseInt(defaultAttrCustomizationLevel);
		}catch(Exception e){
			retLevel=0;
		}
		return retLevel;
	}
	
	/**
	 * Returns 0 when there is no adapter, no setting or a non-integer setting.
	 */
	public static int getCoreCustomizationLevel ()
	{
		int retCustLevel = 0;
		ConfigurationAdapter adapter = ConfigurationManager.getAifConfigurationManager ().getConfigurationAdapter ();
		if (adapter != null) {
			String coreCustLevel = adapter.getCoreCustomizationLevel();
			if (coreCustLevel != null) {
				try {
					retCustLevel = Integer.parseInt(coreCustLevel);
				}
				catch (NumberFormatException exp) {					
				}
			}
		}
		return retCustLevel;		
	}
	
	/**
	 * Follows the same rules as getCoreCustomizationLevel, but reads the adapter's own
	 * customization level.
	 */
	public static int getAdapterCustomizationLevel ()
	{
		int retCustLevel = 0;
		ConfigurationAdapter adapter = ConfigurationManager.getAifConfigurationManager ().getConfigurationAdapter ();
		if (adapter != null) {
			String customizationLevel = adapter.getCustomizationLevel();
			if (customizationLevel != null) {
				try {
					retCustLevel = Integer.parseInt(customizationLevel);
				}
				catch (NumberFormatException exp) {					
				}
			}
		}
		return retCustLevel;		
	}
	
	/**
	 * Returns null when no adapter is configured.
	 */
	public static String[] getAdapterCustomizationPath ()
	{
		String[] retCustPath = null;
		ConfigurationAdapter adapter = ConfigurationManager.getAifConfigurationManager ().getConfigurationAdapter ();
		if (adapter != null) {
			retCustPath = adapter.getCustomizationPath ();
		}
		return retCustPath;		
	}	
		
	
	/**
	 * Skips null and empty entries, resolves each one to its canonical file and keeps only files
	 * that exist; paths that fail to resolve are dropped. Null or empty input gives an empty
	 * array.
	 */
	public static SdkFile[] convertCustomizationPathToSdkArray (String[] custPath)
	{
		List<SdkFile> sdks = new ArrayList<SdkFile> ();
		if (custPath != null && custPath.length > 0) {
			for (int i = 0; i < custPath.length; i++) {
				if (custPath [i] != null && custPath [i].length () > 0) {
					try {
						File f = new File (custPath [i]).getCanonicalFile ();
						if (f.exists ()) {
							sdks.add (new SdkFile (f));
						}
					} catch (IOException e) {
					}
				}
			}
		}
		return sdks.toArray (new SdkFile [0]);
	}
}
