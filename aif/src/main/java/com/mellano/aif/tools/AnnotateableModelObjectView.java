/*
 * Wraps each annotation of a model object in an AnnotationView built with the same Config. A null
 * object or a null annotation array gives an empty array, so getAnnotations never returns null.
 */
package com.mellano.aif.tools;

import com.mellano.aif.datamodel.AnnotateableModelObject;
import com.mellano.aif.datamodel.Annotation;

public class AnnotateableModelObjectView
{
	public AnnotateableModelObjectView(AnnotateableModelObject mo, Config config)
	{
		m_config = config;
		initAnnotations(mo, config);
	}
	
	protected void initAnnotations(AnnotateableModelObject mo, Config config)
	{
		Annotation[] annots = (mo == null ? null : mo.getAnnotations());
		int len = (annots == null ? 0 : annots.length);
		m_annotations = new AnnotationView[len];
		for (int i = 0; i < len; i++) {
			m_annotations[i] =  new AnnotationView(annots[i], config);
		}
	}

	public AnnotationView[] getAnnotations()
	{
		return m_annotations;
	}
	
	
	protected Config m_config;
	protected AnnotationView[] m_annotations;
}
