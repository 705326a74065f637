/*
 * Builds a display form of one Annotation: its name, a short name, its level and its value wrapped
 * in parentheses. When a Config is given and isJdk14 is true, the raw value text is also parsed
 * into named parameters. prepareView seeds m_annotParams with the annotation's own parameters, and
 * prepareParams splits the text on "=" and matches each key through findOrCreateParams. findType
 * then uses reflection on the annotation class to fill in each parameter's type, and the parsed
 * list replaces m_annotParams, which getParameters returns.
 */
package com.mellano.aif.tools;

import com.mellano.aif.datamodel.Annotation;
import com.mellano.aif.datamodel.Str;
import com.mellano.aif.util.ClassUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class AnnotationView
{

	public AnnotationView (Annotation a)
	{
		prepareView(a);
	}
	
	public AnnotationView (Annotation a, Config conf)
	{
		m_config = conf;
		prepareView(a);
	}
	
	void prepareView (Annotation a)
	{
		m_short_name = AdtGenUtil.getShortClassName(a.getName());
		m_name = a.getName();
		// A non-empty value is shown in parentheses, e.g. "x" becomes "(x)"; an empty value leaves
		// the field at its default "".
		if (!a.getValue().equals("")) {
			m_value = "(" + a.getValue() + ")"; 
		}
		m_level = a.getLevel();
		if (m_config != null && m_config.isJdk14()
				&& a.getValue() != null && a.getValue().trim().length() > 0)
		{
			Annotation.Parameter[]	anParam = a.getParameters();
			if (anParam != null && anParam.length > 0) {
				// Seeding with the existing parameters lets prepareParams reuse them, including
				// any whose value is the "__ENUM" marker.
				m_annotParams = a.getParameters();
			}
			prepareParams(a.getValue());
		}
	}

	public String getName()
	{
		return m_name;
	}

	public String getShortName()
	{
		return m_short_name;
	}

	public String getValue()
	{
		return m_value;
	}
	
	public void setValue(String value)
	{
		m_value = value;
	}

	public int getLevel()
	{
		return m_level;
	}
	
	public Annotation.Parameter[] getParameters()
	{
		return m_annotParams;
	}
	

	/**
	 * Linear search by exact name; the first match is returned as the stored element itself, so
	 * later setValue and setType calls change that element. With no match, a fresh parameter with
	 * null value and type is returned, so the result is never null.
	 */
	private Annotation.Parameter findOrCreateParams (String name)
	{
		Annotation.Parameter param = null;
		if (m_annotParams != null && m_annotParams.length > 0)
		{
			for (int i=0; i<m_annotParams.length; i++)
			{
				if (m_annotParams[i].getName().equals(name))
				{
					param = m_annotParams[i];
					break;
				}
			}
		}
		if (param == null) {
	 		param = new Annotation.Parameter(name, null, null);
		}

		return param;
	}
	
	private void prepareParams (String anVal)
	{
		Annotation.Parameter p;
		if (anVal != null && anVal.trim().length() > 0)
		{
				ArrayList anParams = new ArrayList();
				Class annotClass = null;			
				try {
					// A lookup failure is swallowed and leaves annotClass null, so parameters are
					// then kept without a reflected type.
					annotClass = ClassUtil.safeForName(m_name);
				} catch(Exception ex) {
				}
				//Tokenize 
			    String[] splitEquals = anVal.split("=");//$NON-NLS-1$
				// No "=" means a single unnamed value, which is stored under the parameter name
				// "value", e.g. "Color.RED".
				if (splitEquals.length == 1)
				{
					p = findOrCreateParams("value");
					if (p != null)
					{
						if (p.getValue() != null && p.getValue().trim().equals("__ENUM"))
						{
							p.setType(java.lang.String.class.getName());
							p.setValue("\"" + Str.suffix(splitEquals[0],".") + "\"");//$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
						}
						else
						{
							p.setValue(splitEquals[0]);
							if (annotClass != null)
							{
								p = findType(annotClass, p);
							}
						}
					}
				 	anParams.add(p);			
				}
				else
				{
					// Runs i from 0 to length-2, pairing token i as key with token i+1 as value.
					// Example "a=1, b=2" splits to ["a", "1, b", "2"]; at i=0 the value is cut at
					// its last comma to "1" and token 1 is rewritten to " b", so at i=1 the key is
					// "b" with value "2".
					for(int i=0; i < splitEquals.length && i != splitEquals.length - 1; i++)
					{
							String key = splitEquals[i].trim();
						    String val = splitEquals[i+1].trim();
						    // The last value token is never cut at a comma, because no further key
						    // follows it.
						    if (((i+2) != splitEquals.length) && (val.lastIndexOf(",") != -1))//$NON-NLS-1$
						    {
						    	val = val.substring(0, val.lastIndexOf(",")).trim();//$NON-NLS-1$
						    	splitEquals[i+1] = splitEquals[i+1].substring(splitEquals[i+1].lastIndexOf(",") + 1);//$NON-NLS-1$
						    }	
						    p = findOrCreateParams(key); 
							if (p != null)
							{
								if (p.getValue() != null && p.getValue().trim().equals("__ENUM"))
								{
									p.setType(java.lang.String.class.getName());
									p.setValue("\"" + Str.suffix(val,".") + "\"");//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
								}
								else
								{
									p.setValue(val);
									if (annotClass != null)
									{
										p = findType(annotClass, p);
									}
									// In the multi-key branch a parameter whose type is still
									// empty after reflection is marked UNKNOWN_TYPE.
									if (p.getType() == null || p.getType().trim().length() <= 0)
										p.setType(UNKNOWN_TYPE);
								}							 
							}
							anParams.add(p);		
					}
				}
			 m_annotParams = ((Annotation.Parameter[])anParams.toArray(new Annotation.Parameter[0]));
		}
	}
	
	/**
	 * Enum-typed members get their value rewritten as a quoted string of type String. Other
	 * members take the canonical name of the member's return type, e.g. "int" or
	 * "java.lang.String[]". Any reflection failure, such as a key that names no member, prints a
	 * stack trace and returns the parameter unchanged.
	 */
	private Annotation.Parameter findType (Class annotClass, Annotation.Parameter param)
	{
		String typ = UNKNOWN_TYPE;
		if (annotClass != null && annotClass.isAnnotation() && param != null) 
		{
			try
			{
				// annotation members take no arguments
				Method m = annotClass.getMethod(param.getName(), (Class[])null);
				Class retTyp =  m.getReturnType();
				
				if (retTyp != null && retTyp.isEnum()) {
					if (param.getValue() != null && param.getValue().trim().length() > 0)
					{
						param.setType(java.lang.String.class.getName());
						param.setValue("\"" + Str.suffix(param.getValue(),".").trim() + "\"");//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					}
				} else {
					param.setType(m.getReturnType().getCanonicalName());
				}		
			}
			catch(Exception e) {
				e.printStackTrace();
			}
				
		}
			
		return param;
	}	
  	
	private Config m_config = null;
	private String m_short_name = null;
	private String m_name = null;
	private String m_value = ""; //$NON-NLS-1$
	private int    m_level = 2;
	private Annotation.Parameter[] m_annotParams = new Annotation.Parameter[0];
	private static final String UNKNOWN_TYPE = "UNKNOWN_TYPE";//$NON-NLS-1$
}
