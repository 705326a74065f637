package com.mellano.aif.genmodel;

import mellano.core.CoreRuntimeException;

import com.mellano.aif.datamodel.AnnotateableModelObject;
import com.mellano.aif.datamodel.Annotation;
import com.mellano.aif.datamodel.ArtifactContainer;

/**
 * AnnotatableAttribute extends regular Attribute and exposes an AnnotateableModelObject
 * so that this AnnotatableAttribute can itself be treated as an annotatable model object.
 *
 */
public class AnnotatableAttribute extends Attribute
{
	/**
	 * Each annotation is stored in the attribute value as name, VALUE_SEPARATOR, value, then
	 * ANNOTATION_SEPARATOR, so annotations a=1 and b=null give "a=>1|_|b=>|_|". The separator also
	 * follows the last entry.
	 */
	public static final String ANNOTATION_SEPARATOR = "|_|";
	public static final String VALUE_SEPARATOR = "=>";
	private AnnotateableModelObject m_annotatableObject;
	
	/**
	 * Annotatable generic attribute constructor.
	 * 
	 * @param type - instance of AttributeMetadata for the new Annotatable attribute
	 * @param value - Initial value of this AnnotatableAttribute
	 * @param debug - TRUE if debug should be on
	 * @throws AIFGenerationException
	 */
	AnnotatableAttribute(ArtifactContainer ac, Artifact artifact, AttributeMetadata type, Object value, boolean debug)
			throws AIFGenerationException
	{
		super(ac, artifact, type, value);
		// Built after the superclass constructor, with no annotations read from the initial value.
		// initAnnotations has to be called to load them.
		m_annotatableObject = new AnnotatbleAttributeImpl();
		if (debug)
		{
			System.err.println("=> Created " + this.getClass().getName() + "(" + value + ")");
		}//end 'if debug'
	}//end constructor

	/**
	 * Annotatable model object backed by this AnnotatableAttribute; changes to its
	 * annotations are written back into the attribute value.
	 */

	 public class AnnotatbleAttributeImpl extends AnnotateableModelObject {

		@Override
		public String getName() {
			if (AnnotatableAttribute.this.getType() != null) {
				return AnnotatableAttribute.this.getType().getName();
			}
			// With no type, the name is the empty string rather than null.
			return "";
		}
		public void refreshAttributeValues() {

			String value = prepareAttributeValue(m_Annotations.toArray(new Annotation[0]));
			try {
				AnnotatableAttribute.this.setValue(value);
			} catch (AIFGenerationException e) {
				throw new CoreRuntimeException(e);
			}
		}

		/**
		 * Annotations with a null name are left out. A null value is written as empty. A null or
		 * empty array gives "".
		 */
		private String prepareAttributeValue(Annotation[] annotations) {
			StringBuilder sb = new StringBuilder();
			if(annotations != null){
				for (Annotation annotation : annotations) {
					String annotName = annotation.getName();
					if (annotName != null) {
						String annotValue = annotation.getValue();
						if (annotValue == null) {
							annotValue = "";
						}
						sb.append(annotName);
						sb.append(VALUE_SEPARATOR);
						sb.append(annotValue);
						sb.append(ANNOTATION_SEPARATOR);
					}
				}
			}
			return sb.toString();		
		}

		public Annotation[] getAnnotations() {
			return super.getAnnotations();
		}

		public void add(Annotation ann) {
			// The list must be updated before it is serialized, so the new annotation is part of
			// the value. A null argument leaves the value untouched.
			super.add(ann);
			if (ann != null) {
				String value = prepareAttributeValue(m_Annotations.toArray(new Annotation[0]));
				try {
					AnnotatableAttribute.this.setValue(value);
				} catch (AIFGenerationException e) {
					// setValue throws a checked exception, which is rethrown unchecked.
					throw new CoreRuntimeException(e);
				}
			}
		}

		/**
		 * Reloads the list of annotations from the current attribute value.
		 */
		public void initAnnotations() {
			Annotation[] annotations = AIFGenerationUtils.getCustomAnnotationsFromAttribute(AnnotatableAttribute.this.getValue(), ANNOTATION_SEPARATOR, VALUE_SEPARATOR);
			// Existing entries are dropped, not merged. Each parsed annotation takes this object's
			// state and reports changes to it.
			m_Annotations.clear();
			if(annotations != null){
				for( Annotation annot : annotations)
				{
					m_Annotations.add(annot);
					annot.setState(getState());
					annot.addListener(this);
				}
			}
		}

		public void remove(Annotation ann) {
			super.remove(ann);
			if (ann != null) {
				String value = prepareAttributeValue(m_Annotations.toArray(new Annotation[0]));
				try {
					AnnotatableAttribute.this.setValue(value);
				} catch (AIFGenerationException e) {
					throw new CoreRuntimeException(e);
				}
			}
		}
	}

	public AnnotateableModelObject getAnnotatableMO() {
		return m_annotatableObject;
	}

	@Override
	public Object getValue() {
		return super.getValue();
	}

	@Override
	public void setValue(String value) throws AIFGenerationException {
		super.setValue(value);
	}


}//end class AnnotatableAttribute
