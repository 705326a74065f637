package com.mellano.aif.genmodel;

import com.mellano.aif.datamodel.Annotation;
import com.mellano.aif.datamodel.ArtifactContainer;
import com.mellano.aif.datamodel.Binding;
import com.mellano.aif.datamodel.DataType;
import com.mellano.aif.datamodel.EjbService;
import com.mellano.aif.datamodel.Fault;
import com.mellano.aif.datamodel.Field;
import com.mellano.aif.datamodel.Input;
import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.datamodel.ModelObject;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.datamodel.Output;
import com.mellano.aif.datamodel.Service;
import com.mellano.aif.datamodel.WebService;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.repository.RepositoryException;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;

import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * An AttributeFactory can create model Attributes for a given type of Artifact
 * and corresponding AttributeMetadata type-info.
 * <p>
 * The Attributes created by this factory may be ordinary Attributes,
 * or specially designed, for example, to restrict user changes/behavior,
 * to implement defaults, or to reflect a related aspect of the model.
 */
public class AttributeFactory
{
	// Get singleton instance
	public static AttributeFactory getInstance()
	{
		return instance;
	}

	// Return the appropriate type of Attribute based on the paramters
	public Attribute createAttribute(
		final ArtifactContainer ac,
		final Artifact artifact,
		final AttributeMetadata metadata,
		final Object value) throws AIFGenerationException
	{
		Attribute res = null;

		// Order matters: special attributes take precedence over synced ones, and a plain
		// Attribute is built only when neither applies, so createAttribute never returns null.
		res = createAttributeSpecial(ac, artifact, metadata, value);
		if (res == null)
		{
			res = createAttributeSynced(ac, artifact, metadata, value);
		}
		if (res == null)
		{
			res = new Attribute(ac, artifact, metadata, value);
		}

		return res;
	}

	// If the given attribute is one of several that should have specially
	// constructed Attribute objects, create and return one to represent it.
	//
	private Attribute createAttributeSpecial(
		final ArtifactContainer ac,
		final Artifact artifact,
		final AttributeMetadata metadata,
		final Object value) throws AIFGenerationException
	{
		Attribute res = null;
		String artifactName = artifact.getType().getName();
		String attributeName = metadata.getName();

		//
		// BusinessInterface artifact - has special style/behavior
		//
		if (ac instanceof Interface) {
			Interface intf = (Interface)ac;
			if (BI_ARTIFACT_NAME.equals(artifactName)) {
				if (CLASS_NAME_ATTRIBUTE_NAME.equals(attributeName)) {
					res = new BIClassNameAttribute(intf, artifact, metadata, value);
				}
				else if (USE_DEF_CLASS_NAME_ATTRIBUTE_NAME.equals(attributeName)) {
					res = new BIUseDefClassNameAttribute(intf, artifact, metadata, value);
				}
			}
			else if (EJB_ARTIFACT_NAME.equals(artifactName)) {
				if (SESSION_TYPE_ATTRIBUTE_NAME.equals(attributeName)) {
					res = new EJBSessionTypeAttribute(intf, artifact, metadata, value);
				}
			}
			else if (AWSI_PROVIDER_WS_ARTIFACT_NAME.equals(artifactName)) {
				if (AWSI_PROVIDER_EXTRA_CLASSES_ATTRIBUTE_NAME.equals(attributeName)) {
					res = new WSExtraClassesAttribute(intf, artifact, metadata, value);
				}
				// The attribute names differ, so at most one of these two branches sets res.
				if (AWSI_PROVIDER_WS_BASED_ON_ATTRIBUTE_NAME.equals(attributeName)) {
					res = new WSProviderBasedOnAttribute(intf, artifact, metadata, value);
				}
			}
		}
		//
		// ParamsBlock Inputs artifact - has special style/behavior
		// ParamsBlock Results artifact - has special style/behavior
		//
		else if (ac instanceof Operation)
		{
			Operation oper = (Operation)ac;
			if (PB_INPUTS_ARTIFACT_NAME.equals(artifactName))
			{
				if (CLASS_NAME_ATTRIBUTE_NAME.equals(attributeName))
				{
					res = new PBIClassNameAttribute(oper, artifact, metadata, value);
				}
				else if (USE_DEF_CLASS_NAME_ATTRIBUTE_NAME.equals(attributeName))
				{
					res = new PBIUseDefClassNameAttribute(oper, artifact, metadata, value);
				}
			}
			else if (PB_OUTPUTS_ARTIFACT_NAME.equals(artifactName))
			{
				if (CLASS_NAME_ATTRIBUTE_NAME.equals(attributeName))
				{
					res = new PBOClassNameAttribute(oper, artifact, metadata, value);
				}
				else if (USE_DEF_CLASS_NAME_ATTRIBUTE_NAME.equals(attributeName))
				{
					res = new PBOUseDefClassNameAttribute(oper, artifact, metadata, value);
				}
			}
		}

		// This is checked after the container-specific branches and for any container type, so
		// "annotationsList" always yields an AnnotatableAttribute and replaces any special
		// attribute chosen above.
		if (ANNOTATION_LIST_ATTRIBUTE_NAME.equals(attributeName))
		{
			res = new AnnotatableAttribute(ac, artifact, metadata, value, false);
		}

		return res;
	}

	// Settor/Logic for special BusinessInterface Attribute "className"
	//
	private class BIClassNameAttribute extends Attribute
	{
		// The constructor
		//
		BIClassNameAttribute(
			final Interface intf,
			final Artifact artifact,
			final AttributeMetadata type,
			final Object value) throws AIFGenerationException
		{
			super(intf, artifact, type, value);
		}

		// BusinessInterface-specific override.
		// Return the classNameName of the BusinessInterface artifact
		//
		public Object getValue()
		{
			return ((Interface)artifactContainer).getBusinessInterfaceName();
		}

		// BusinessInterface-specific override.
		// Set the classNameName of the BusinessInterface artifact
		//
		protected void change()
		{
			((Interface)artifactContainer).setBusinessInterfaceName(String.valueOf(m_value));
			super.change();
		}
	}

	// Settor/Logic for special BusinessInterface Attribute "useDefaultClassName"
	//
	private class BIUseDefClassNameAttribute extends Attribute
	{
		// The constructor
		//
		BIUseDefClassNameAttribute(
			final Interface intf,
			final Artifact artifact,
			final AttributeMetadata type,
			final Object value) throws AIFGenerationException
		{
			super(intf, artifact, type, value);
		}

		// override
		//
		// Returns true if default name, else false
		//
		public Object getValue()
		{
			return new Boolean(((Interface)artifactContainer).hasDefaultBusinessInterfaceName());
		}

		// override
		//
		// When setting to "use default" try to set "className" artifact
		// to equal to default.
		//
		// This is so that if the user reverts from a custom setting to
		// using the default, the custom setting won't need to be deleted
		// by the user.
		//
		protected void change()
		{
			boolean useDef = ((Boolean)m_value).booleanValue();
			// The sibling "className" attribute of the same artifact is touched only if it was
			// built as a BIClassNameAttribute; otherwise only super.change() runs.
			Attribute attribute = artifact.getAttribute(CLASS_NAME_ATTRIBUTE_NAME);
			if (attribute instanceof BIClassNameAttribute) {
				BIClassNameAttribute biClassNameAttribute = (BIClassNameAttribute)attribute;
				Object value;
				if (useDef) {
					// Switching to the default writes an empty name through the className
					// attribute.
					value = "";
				}
				else {
					// Switching off the default re-applies the name the Interface currently holds,
					// through the className attribute.
					value = biClassNameAttribute.getValue();
				}
				biClassNameAttribute.setValue(value);
			}
			super.change();
		}
	}

	// Settor/Logic for special ParamsBlock Inputs Attribute "className"
	//
	private class PBIClassNameAttribute extends Attribute
	{
		// The constructor
		//
		PBIClassNameAttribute(
			final Operation oper,
			final Artifact artifact,
			final AttributeMetadata type,
			final Object value) throws AIFGenerationException
		{
			super(oper, artifact, type, value);
		}

		// ParamsBlockInputs-specific override.
		// Return the classNameName of the PBIC artifact
		//
		public Object getValue()
		{
			return ((Operation)artifactContainer).getOperationInputsClassName();
		}

		// ParamsBlockInputs-specific override.
		// Set the classNameName of the PBIC artifact
		//
		protected void change()
		{
			Operation oper = (Operation)artifactContainer;
			// String.valueOf turns a null m_value into "null", which counts as non-empty here.
			String value = String.valueOf(m_value);

			// A non-empty class name marks the param class names as custom
			if (!("".equals(value))) {
				// The custom flag is only ever set here, never cleared, so an empty name leaves
				// the flag as it was.
				oper.setCustomParamClassNames(true);
			}

			oper.setOperationInputsClassName(value);
			super.change();
		}
	}

	// Settor/Logic for special ParamsBlock Inputs Attribute "useDefaultClassName"
	//
	private class PBIUseDefClassNameAttribute extends Attribute
	{
		// The constructor
		//
		PBIUseDefClassNameAttribute(
			final Operation oper,
			final Artifact artifact,
			final AttributeMetadata type,
			final Object value) throws AIFGenerationException
		{
			super(oper, artifact, type, value);
			this.artifact = artifact;
		}

		// override
		//
		// Return the use-default flag of the PBIC artifact
		//
		public Object getValue()
		{
			return new Boolean(((Operation)artifactContainer).hasDefaultInputsClassName_());
		}

		// override
		//
		// When setting to "use default" try to set "className" artifact
		// to equal to default.
		//
		// This is so that if the user reverts from a custom setting to
		// using the default, the custom setting won't need to be deleted
		// by the user.
		//
		protected void change()
		{
			boolean useDef = ((Boolean)m_value).booleanValue();
			Attribute attribute = artifact.getAttribute(CLASS_NAME_ATTRIBUTE_NAME);
			if (attribute instanceof PBIClassNameAttribute) {
				PBIClassNameAttribute pbiClassNameAttribute = (PBIClassNameAttribute)attribute;
				Object value;
				if (useDef) {
					value = "";
				}
				else {
					value = pbiClassNameAttribute.getValue();
				}
				pbiClassNameAttribute.setValue(value);
			}
			super.change();
		}
	}

	// Settor/Logic for special ParamsBlock Results Attribute "className"
	//
	private class PBOClassNameAttribute extends Attribute
	{
		// The constructor
		//
		PBOClassNameAttribute(
			final Operation oper,
			final Artifact artifact,
			final AttributeMetadata type,
			final Object value) throws AIFGenerationException
		{
			super(oper, artifact, type, value);
		}

		// ParamsBlockResults-specific override.
		// Return the classNameName of the PBOC artifact
		//
		public Object getValue()
		{
			return ((Operation)artifactContainer).getOperationResultsClassName();
		}

		// ParamsBlockResults-specific override.
		// Set the classNameName of the PBOC artifact
		//
		protected void change()
		{
			Operation oper = (Operation)artifactContainer;
			// The same rule applies as for the inputs class name: a null m_value becomes "null",
			// and only a non-empty name sets the custom flag.
			String value = String.valueOf(m_value);

			// A non-empty class name marks the param class names as custom
			if (!("".equals(value))) {
				oper.setCustomParamClassNames(true);
			}

			oper.setOperationResultsClassName(value);
			super.change();
		}
	}

	// Settor/Logic for special ParamsBlock Results Attribute "useDefaultClassName"
	//
	private class PBOUseDefClassNameAttribute extends Attribute
	{
		// The constructor
		//
		PBOUseDefClassNameAttribute(
			final Operation oper,
			final Artifact artifact,
			final AttributeMetadata type,
			final Object value) throws AIFGenerationException
		{
			super(oper, artifact, type, value);
			this.artifact = artifact;
		}

		// override
		//
		// Return the use-default flag of the PBOC artifact
		//
		public Object getValue()
		{
			return new Boolean(((Operation)artifactContainer).hasDefaultResultsClassName_());
		}

		// override
		//
		// When setting to "use default" try to set "className" artifact
		// to equal to default.
		//
		// This is so that if the user reverts from a custom setting to
		// using the default, the custom setting won't need to be deleted
		// by the user.
		//
		protected void change()
		{
			boolean useDef = ((Boolean)m_value).booleanValue();
			Attribute attribute = artifact.getAttribute(CLASS_NAME_ATTRIBUTE_NAME);
			if (attribute instanceof PBOClassNameAttribute) {
				PBOClassNameAttribute pboClassNameAttribute = (PBOClassNameAttribute)attribute;
				Object value;
				if (useDef) {
					value = "";
				}
				else {
					value = pboClassNameAttribute.getValue();
				}
				pboClassNameAttribute.setValue(value);
			}
			super.change();
		}
	}

	// Settor/Logic for special EJB Attribute "sessionType",
	// to prevent changing value if Interface is Conversational
	//
	private class EJBSessionTypeAttribute extends Attribute
	{
		// The constructor
		//
		EJBSessionTypeAttribute(
			final Interface intf,
			final Artifact artifact,
			final AttributeMetadata type,
			final Object value) throws AIFGenerationException
		{
			super(intf, artifact, type, value);
		}

		// EJB-specific override.
		//
		// If CONVERSATIONAL, return Stateful regardless of stored value
		//
		public Object getValue()
		{
			Object res = super.getValue();

			Interface intf = (Interface)artifactContainer;
			boolean isConversational = intf.isConversational();
			if (isConversational)
			{
				// A conversational Interface forces "Stateful" whatever is stored. The stored
				// value is kept and shows again once the Interface is no longer conversational.
				res = SESSION_TYPE_STATEFUL;
			}

			return res;
		}

		// EJB-specific override.
		//
		// If CONVERSATIONAL, ignore attempts to override settings
		//
		public void setValue(Object value)
		{
			// Writes are dropped silently while read-only, so the stored session type does not
			// change while the Interface is conversational.
			if (!isReadOnly())
			{
				super.setValue(value);
			}
		}

		// override.
		//
		// If CONVERSATIONAL, ignore attempts to override settings
		//
		public void setValue(String value) throws AIFGenerationException
		{
			if (!isReadOnly())
			{
				super.setValue(value);
			}
		}

		// override.
		//
		// If CONVERSATIONAL, then yes this Attribute is
		// read-only from the user's point of view
		//
		public boolean isReadOnly()
		{
			Interface intf = (Interface)artifactContainer;
			boolean isConversational = intf.isConversational();
			boolean res;
			if (isConversational)
			{
				// Being conversational makes this attribute read-only regardless of the metadata.
				res = true;
			}
			else
			{
				res = super.isReadOnly();
			}

			return res;
		}
	}

	// Check for a sync attribute condition and, if so,
	// create a synced Attribute object to reflect it
	//
	private Attribute createAttributeSynced(
		final ArtifactContainer ac,
		final Artifact artifact,
		final AttributeMetadata metadata,
		final Object value) throws AIFGenerationException
	{
		Attribute res = null;

		// Check whether attribute needs to sync with model objects
		ModelObject target = null;
		String prefixSvc = null;
		String prefixContainer = null;
		boolean isIntf; // or op
		if (ac instanceof Interface)
		{
			isIntf = true;
			prefixSvc = PREFIX_SERVICE;
			prefixContainer = PREFIX_INTERFACE;
		}
		else if (ac instanceof Operation)
		{
			isIntf = false;
			prefixSvc = PREFIX_BINDING;
			prefixContainer = PREFIX_OPERATION;
		}
		else
		{
			// Containers other than Interface and Operation are never synced.
			return null;
		}
		String syncExpr = metadata.getAnnotation(ANNOT_SYNC);
		// Only metadata carrying a non-empty "synchronization" annotation is synced.
		if (syncExpr == null || syncExpr.length() <= 0)
		{
			return null;
		}
		int x = 0;
		// A container prefix ("interface." for an Interface, "operation." for an Operation)
		// targets the container itself and needs no service name.
		if (syncExpr.startsWith(prefixContainer))
		{
			x = prefixContainer.length();
			target = (ModelObject)ac;
		}
		else
		{
			// Otherwise the expression must start with the service or binding prefix, and the
			// artifact must name a service. The first Service or Binding with exactly that name
			// becomes the target. With no match, target stays null and the attribute is not
			// synced.
			String svcName = artifact.getServiceName();
			if (svcName != null && svcName.length() > 0)
			{
				if (syncExpr.startsWith(prefixSvc))
				{
					x = prefixSvc.length();
					// Find model object Service/Binding with matching name
					if (isIntf)
					{
						Interface intf = (Interface)ac;
						Service[] svcs = intf.getServices();
						for (Service svc : svcs)
						{
							if (svcName.equals(svc.getName()))
							{
								target = svc;
								break;
							}
						}
					}
					else
					{
						Operation op = (Operation)ac;
						Binding[] bnds = op.getBindings();
						for (Binding bnd : bnds)
						{
							if (svcName.equals(bnd.getName()))
							{
								target = bnd;
								break;
							}
						}
					}
				}
			}
		}
		if (target != null)
		{
			// The property name is whatever follows the prefix. For example, "interface.name"
			// gives x = 10 and propName "name", and "binding.address" gives x = 8 and propName
			// "address".
			String propName = syncExpr.substring(x);
			try
			{
				BeanInfo bi = Introspector.getBeanInfo(target.getClass());
				PropertyDescriptor[] pds = bi.getPropertyDescriptors();
				for (PropertyDescriptor pd : pds)
				{
					if (pd.getName().equals(propName))
					{
						Method readMethod = pd.getReadMethod();
						Method writeMethod = pd.getWriteMethod();
						// Property names within one BeanInfo are distinct, so at most one
						// descriptor matches.
						res = new SyncedAttribute(ac, artifact, metadata, value,
							target, readMethod, writeMethod);
					}
				}
			}
			catch (IntrospectionException e)
			{
				// Introspection failure is only logged; res stays null and createAttribute falls
				// back to a plain Attribute.
				e.printStackTrace();
			}
		}

		return res;
	}

	// Inner class to represent Attribute that should interface
	// model-object
	//
	private class SyncedAttribute extends Attribute
	{
		protected ModelObject target;
		protected Method readMethod;
		protected Method writeMethod;

		// The constructor
		//
		SyncedAttribute(
			final ArtifactContainer ac,
			final Artifact artifact,
			final AttributeMetadata type,
			final Object value,
			final ModelObject target,
			final Method readMethod,
			final Method writeMethod) throws AIFGenerationException
		{
			super(ac, artifact, type, value);
			// These fields are set before the getValue call below, because getValue reads through
			// readMethod on target.
			this.target = target;
			this.readMethod = readMethod;
			this.writeMethod = writeMethod;

			// Before registering as listener, use given value as default
			Object o = getValue();
			// The given value seeds the model only when the model property is null or an empty
			// String and differs from the given value, so a non-empty model value always wins.
			// Write failures are logged, not thrown.
			if (value != null)
			{
				if (!(value.equals(o)))
				{
					if (o == null || ((o instanceof String) &&
						(String.valueOf(o)).length() == 0))
					{
						try
						{
							writeMethod.invoke(target, value);
						}
						catch (Throwable t)
						{
							t.printStackTrace();
						}
					}
				}
			}

			// The listener is registered last, so the seeding write above is not reported to this
			// attribute.
			target.addListener(this);
		}

		// override
		//
		// synced attributes always read their values out of their model objects
		//
		public Object getValue()
		{
			try
			{
				// Each read refreshes m_value from the model; if the read fails, the last cached
				// value is returned.
				m_value = readMethod.invoke(target);
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}

			return m_value;
		}

		// override
		//
		// synced attributes always write their values back into their model objects
		//
		protected void change()
		{
			Object value = m_value;
			try
			{
				// The model is written before super.change(), so anything notified there already
				// sees the new model value.
				writeMethod.invoke(target, value);
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}

			super.change();
		}

		// override
		//
		// Copying a SyncedAttribute should also copy the
		// target ModelObject it reflects
		//
		public void copy(Attribute src)
		{
			super.copy(src);
			if (src instanceof SyncedAttribute)
			{
				this.target = ((SyncedAttribute)src).target;
			}
		}
	}

	// Settor/Logic for special WSProvider Attribute "basedOn"
	//
	private class WSProviderBasedOnAttribute extends Attribute
	{
		// The constructor
		//
		WSProviderBasedOnAttribute(
			final ArtifactContainer ac,
			final Artifact artifact,
			final AttributeMetadata type,
			final Object value) throws AIFGenerationException
		{
			super(ac, artifact, type, value);

			String strVal = (value != null) ? String.valueOf(value) : null;
			boolean emptyVal = (strVal == null) || (strVal.length() == 0);

			// An empty or null basedOn is filled in at construction time.
			if (emptyVal) {
				// prefer POJO when an existing WSProxy class was generated from a POJO
				String name = getExistingProxyClassNameIfBasedOnPojo(ac, artifact);
				// "ws.ws" is the pattern calculateWSProxyClassName produces for POJO. If the
				// package is a.b and the Interface is Orders, POJO gives
				// "a.b.ws.ws.Orders_WSProxy" and EJB gives "a.b.ejb.ws.Orders_WSProxy".
				if (name == null) {
					// This setValue also recomputes the proxy class name from the default.
					setValue(getDefaultValue(ac));
				} else {
					// super.setValue skips updateWSProxyClassName, so the existing proxy class
					// name is kept as it is.
					super.setValue("POJO");
				}
			}
		}

		private String getExistingProxyClassNameIfBasedOnPojo(ArtifactContainer ac, Artifact artifact) {
			WebService ws = getWebService(ac, artifact);
			if (ws != null) {
				String wsProxyClsName = ws.getWSProxyClassName();

				//check if the WSProxy was created from pojo
				if (wsProxyClsName != null && wsProxyClsName.indexOf("ws.ws") != -1) {
					return wsProxyClsName;
				}
			}
			return null;
		}
		/**
		 * Calculate WSProxy class name based on implementation (i.e, Based on POJO/EJB).
		 */
		private String calculateWSProxyClassName(ArtifactContainer ac, Artifact artifact, Object value)
		{
			String qclassName = "";
			// Returns "" when the container is not an Interface or when the artifact or value is
			// missing.
			if ((ac != null) && (ac instanceof Interface) && (artifact != null) && (value != null))
			{
				Interface intf = (Interface)ac;
				String name = intf.getName() + "_WSProxy";
				String basedOn = String.valueOf(value);
				// Any value not starting with "POJO", such as an EJB service name, selects the
				// ".ejb" package.
				boolean pojoBased = basedOn.startsWith("POJO");
				String packageName = AIFGenerationUtils.getPackageName(intf.getId());
				packageName+= ((pojoBased) ? ".ws":".ejb");
				qclassName = packageName + ".ws." + name;
			}
			return qclassName;
		}

		/**
		 * Returns the artifact's named service if it is a WebService, else null.
		 */
		private WebService getWebService(ArtifactContainer ac, Artifact artifact)
		{
			WebService wsSvc = null;
			// This cast is unchecked; this attribute is only created for Interface containers in
			// createAttributeSpecial.
			Interface intf = (Interface)ac;
			Service svc = intf.getNamedService(artifact.getServiceName());
			if (svc != null && svc instanceof WebService) {
				wsSvc = (WebService)svc;
			}
			return wsSvc;
		}

		private String getDefaultValue(ArtifactContainer ac)
		{
			String value = "POJO";
			if ((ac != null) && (ac instanceof Interface))
			{
				Interface intf = (Interface)ac;
				Service[] services = intf.getServices();
				int len = (services != null) ? services.length:0;
				for (int i = 0; i < len; i++) {
					// implementation service is in fact EJB service
					if (services[i] instanceof EjbService)
					{
						// The default is the name of the Interface's first EjbService, or "POJO"
						// when it has none.
						value = services[i].getName();
						break;
					}
				}
			}
			return value;
		}

		public void changed(ModelObject model)
		{
			// Every model change recomputes the proxy class name from the current basedOn and
			// writes it without pausing listeners.
			super.changed(model);
            WebService svc = getWebService(getArtifactContainer(), getArtifact());
            String className = calculateWSProxyClassName(getArtifactContainer(), getArtifact(), getValue());
	 		if (svc != null) {
	 			svc.setWSProxyClassName(className);
	 		}
	     }

		public void setValue(Object value)
		{
			super.setValue(value);
			updateWSProxyClassName(value);
		}

		public void setValue(String value) throws AIFGenerationException
		{
			super.setValue(value);
			updateWSProxyClassName(value);
		}

		public Object getValue()
		{
			Object value = super.getValue();
            WebService svc = getWebService(getArtifactContainer(), getArtifact());
	 		// The proxy class name is filled in lazily when the service has none. An empty basedOn
	 		// falls back to getDefaultValue.
	 		if (svc != null && (svc.getWSProxyClassName()==null || svc.getWSProxyClassName().length()==0))
	 		{
				String wsProxyClassName = null;
				// String.valueOf gives "null" for null, so the null test is made separately.
				String checkEmptyString = String.valueOf(value);
	 			if (value == null || checkEmptyString.length() == 0)
	 		    {
		 			wsProxyClassName = calculateWSProxyClassName(getArtifactContainer(), getArtifact(), getDefaultValue(getArtifactContainer()));
	 			}
	 			else
	 			{
	              	wsProxyClassName = calculateWSProxyClassName(getArtifactContainer(), getArtifact(), value);
	 			}
	 			setWSProxyClassName(svc, wsProxyClassName);
	 		}
	        return value;
		}
		/*
		 * update WSProxy class name when value was changed
		 */
		private void updateWSProxyClassName(Object value)
		{
            WebService svc = getWebService(getArtifactContainer(), getArtifact());
            String className = calculateWSProxyClassName(getArtifactContainer(), getArtifact(), value);
	 		if (svc != null) {
	 			setWSProxyClassName(svc, className);
	 		}
		}
		/*
		 * disable the listeners and change the proxy class name
		 */
		private void setWSProxyClassName(WebService svc, String wsProxyClassName)
		{
 			// Listeners are paused so that writing the proxy class name does not notify the
 			// service's listeners; they are re-enabled right after.
 			svc.disableListeners();
 			svc.setWSProxyClassName(wsProxyClassName);
 			svc.enableListeners();
		}
	}
	// Settor/Logic for special WSProvider Attribute "extraClasses".
	//
	private class WSExtraClassesAttribute extends Attribute {
		private String REGEX = ";";
		private String IGNORE_EXT = ".class"+REGEX+".type";
		private boolean typesInit = false;
		FileRepository rep = null;
		/**
		 * extraClassesMap holds classes listed besides the interface's own types, and
		 * typesClassesMap holds types reachable from the operation signatures. addToExtraClassMap
		 * and the promotion in addTypesRecursive keep a name out of both maps at once.
		 */
		public HashMap<String, ExtraClass> extraClassesMap = new HashMap<String, ExtraClass>();
		public HashMap<String, String> typesClassesMap = new HashMap<String, String>();
		// The constructor
		//
		WSExtraClassesAttribute(
			final Interface intf,
			final Artifact artifact,
			final AttributeMetadata type,
			final Object value) throws AIFGenerationException {
			super(intf, artifact, type, value);
			rep = intf.getRepository();
		}
		/**
		 * Walks the inputs, outputs and fault classes of every operation. typesInit is set even
		 * when the container is not an Interface.
		 */
		private void initTypesHashMap() {
			if (artifactContainer instanceof Interface) {
				// collect the types used by the interface operations, recursively
				Operation[] ops = ((Interface)artifactContainer).getOperations();
				for (Operation op : ops) {
					// each operation
					Input[] inputs = op.getInputParameters();
					Output[] outputs = op.getOutputParameters();
					Fault[] faults = op.getFaults();
					for (Input input : inputs) {
						// get input parameter
						String p = input.getDataType();
						addTypesRecursive(p, true);
					}
					for (Output output : outputs) {
						// get output parameter
						String p = output.getDataType();
						addTypesRecursive(p, true);
					}
					for (Fault fault : faults) {
						// get exceptions
						String p = fault.getExceptionClassName();
						addTypesRecursive(p, true);
					}
				}
			}
			typesInit = true;
		}
		private void addTypesRecursive(String dataTypeId, boolean addToTypeMap) {
			// Types already recorded are skipped, which also ends recursion on self-referencing
			// field types.
			if (typesClassesMap.get(dataTypeId)!= null)
				return;
			DataType dataType = null;
			String keyToBeAddedToMaps = null;
			// try to load class or dataType
			try {
				//need to verify that the dataTypeId is valid
				if (dataTypeId.length() > 0 && verifyDataTypeId(dataTypeId)) {
					dataType = rep.loadDataType(dataTypeId, false);
					keyToBeAddedToMaps = dataTypeId;
				}
			} catch (RepositoryException e) {
				// couldn't load dataType, maybe it is a class but not a DataType,
				// need to check if class exists
				try {
					keyToBeAddedToMaps = AIFGenerationUtils.getContextClassLoader().loadClass(dataTypeId).getName();
					addToExtraClassMap(keyToBeAddedToMaps);
				} catch (ClassNotFoundException e1) {
					//we shoudnt throw exception, just ignore it
				}
			}
			// Without a DataType the id must load as a class; otherwise it is dropped and recorded
			// in neither map.
			if (dataType == null) {
				// since dataType is null need to check if class exists
				try {
					keyToBeAddedToMaps = AIFGenerationUtils.getContextClassLoader().loadClass(dataTypeId).getName();
					addToExtraClassMap(keyToBeAddedToMaps);
				} catch (ClassNotFoundException e1) {
					//we shoudnt throw exception, just ignore it
					return;
				}
			}
			// A type used in a signature is moved out of the extras.
			if (addToTypeMap) {
				typesClassesMap.put(keyToBeAddedToMaps, keyToBeAddedToMaps);
				if (extraClassesMap.get(keyToBeAddedToMaps)!=null)
					extraClassesMap.remove(keyToBeAddedToMaps);
			}
			// Plain classes have no fields or annotations to follow.
			if (dataType == null)
				return;
			// got here, so we got dataType, we need to get the fields
			Annotation[] annotations = dataType.getAnnotations();
			addAnnotations(annotations);
			Field[] fields = dataType.getFields();
			// Field types are always recorded as types, even beneath a see-also type walked with
			// false.
			for (Field field : fields) {
				String fieldType = field.getType();
				if (fieldType!=null)
					addTypesRecursive(fieldType, true);
			}
		}
		private boolean verifyDataTypeId(String id) {
			int index = id.indexOf(".");
			if (index == -1 || index == 0 || index == id.length()-1)
				return false;
			return true;
		}
		/**
		 * Both maps are cleared before rebuilding, so types from removed operations do not linger.
		 */
		private void initAllmaps() {
			extraClassesMap.clear();
			typesClassesMap.clear();
			initTypesHashMap();
		}
		private void addAnnotations(Annotation[] annotations) {
			for (Annotation annotation : annotations) {
				if (annotation.getName().equals(XmlSeeAlso.class.getName())) {
					String annotationValue = annotation.getValue();
					try {
						// Cuts the annotation value at ".class" or ".type", so "a.b.Foo.class"
						// becomes "a.b.Foo".
						for (String ext : IGNORE_EXT.split(REGEX)) {
							int idx = annotationValue.indexOf(ext);
							if (idx > -1) annotationValue = annotationValue.substring(0, idx);
						}
						DataType annotDataType = rep.loadDataType(annotationValue);
						String annotTypeId = annotDataType.getId();
						// A see-also type becomes a read-only extra and its fields are walked, but
						// the type itself is not recorded as a signature type.
						addToExtraClassMap(annotTypeId);
						addTypesRecursive(annotTypeId, false);
					} catch (RepositoryException e) {
						// didnt manage to load from repository, try to get it
						// from classpath
						try {
							String classId = AIFGenerationUtils.getContextClassLoader().loadClass(annotationValue).getName();
							addToExtraClassMap(classId);
						} catch (ClassNotFoundException e1) {
							//if not found, just dont add it to extras.
						}
					}
				}
			}
		}
		private void addToExtraClassMap(String id) {
			// Read-only entries are the derived ones; names already known as types are never
			// added.
			if (typesClassesMap.get(id) == null) {
				extraClassesMap.put(id, new ExtraClass(id, true));
			}
		}
		public Object getValue() {
			return super.getValue();
		}
		private StringBuffer extraClassMapToString() {
			StringBuffer ret = new StringBuffer();
			Collection<ExtraClass> extraClasses = extraClassesMap.values();
			// Each name is followed by ";", for example "a.B;c.D;". The order follows the HashMap
			// and is unspecified. Empty names are skipped.
			for (ExtraClass extraClass : extraClasses) {
				// skip empty class names
				if (!extraClass.getClassName().equals(""))
				ret.append(extraClass.getClassName()+REGEX);
			}
			return ret.toString().equals(REGEX)?new StringBuffer():ret;
		}
		public void setValue(String value) throws AIFGenerationException {
			super.setValue(value);
		}
		protected void change() {
			super.change();
		}
		private void addClassesToMap(String value, String regex) {
			// Splitting "" yields one empty entry, so an empty key can reach extraClassesMap; it
			// is skipped when serialised.
			String [] classes = value.split(regex);
			for (int i = 0; i < classes.length; i++) {
				// User-entered entries are editable (readOnly false) and never replace an existing
				// entry or a known type.
				if (extraClassesMap.get(classes[i])==null && typesClassesMap.get(classes[i])==null)
					extraClassesMap.put(classes[i], new ExtraClass(classes[i], false));
				try{
					// add dataType classes so we dont generate them as well
					if (classes[i].length()>0) {
						// Entries that are DataTypes have their field types recorded so those are
						// not listed as extras as well. Load failures are ignored.
						DataType annotDataType = rep.loadDataType(classes[i],false);
						if (annotDataType !=null) {
							String annotTypeId = annotDataType.getId();
							addTypesRecursive(annotTypeId, false);
						}
					}
				} catch (RepositoryException e) {
				}
			}
		}
		// private class helper to save readonly property
		private class ExtraClass {
			/**
			 * readOnly is true for derived entries and false for user-entered ones.
			 */
			private String className;
			private boolean readOnly = false;
			public ExtraClass(String className, boolean isReadOnly){
				this.className = className;
				this.readOnly = isReadOnly;
			}
			public String getClassName() {
				return className;
			}
			public boolean isReadOnly() {
				return readOnly;
			}
			public void setReadOnly(boolean isReadOnly) {
				this.readOnly = isReadOnly;
			}
			public void setClassName(String name) {
				this.className = name;
			}
		}
	}

	// Singleton
	//
	private AttributeFactory()
	{}
	private final static boolean debug = false;
	/**
	 * Created eagerly when the class initialises, so getInstance always returns this one object.
	 */
	private final static AttributeFactory instance = new AttributeFactory();
	private final static String BI_ARTIFACT_NAME = "BusinessInterface";
	public final static String EJB_ROLE_NAME = "roleName";
	public final static String EJB_HAS_ROLE = "hasRole";

	private final static String PB_INPUTS_ARTIFACT_NAME = "ParamsBlockInputs";
	private final static String PB_OUTPUTS_ARTIFACT_NAME = "ParamsBlockResults";

	private final static String CLASS_NAME_ATTRIBUTE_NAME = "className";
	private final static String USE_DEF_CLASS_NAME_ATTRIBUTE_NAME = "useDefaultClassName";

	public final static String EJB_ARTIFACT_NAME = "EJB";
	private final static String SESSION_TYPE_ATTRIBUTE_NAME = "sessionType";

	private final static String AWSI_PROVIDER_WS_ARTIFACT_NAME = "WSProvider";
	private final static String AWSI_PROVIDER_EXTRA_CLASSES_ATTRIBUTE_NAME = "extraClasses";
	private final static String AWSI_PROVIDER_WS_BASED_ON_ATTRIBUTE_NAME = "basedOn";

	public final static String EJB_REMOTE_CLASS_NAME = "remoteInterfaceClass";
	public final static String EJB_HOME_CLASS_NAME = "homeInterfaceClass";
	public final static String EJB_BEAN_CLASS_NAME = "beanImplementationClass";
	public final static String JAXWS_ARTIFACT_NAME = "JAXWS";
	public final static String ANNOTATION_LIST_ATTRIBUTE_NAME="annotationsList";
	public final static String JAXWS_CONTROLLER_ATTRIBUTE_NAME="controllerName";
	public final static String INVOCATION_STYLE_ATTRIBUTE_NAME="invocationStyle";

	private final static String SESSION_TYPE_STATEFUL = "Stateful";

	private final static String ANNOT_SYNC = "synchronization";
	private final static String PREFIX_SERVICE = "service.";
	private final static String PREFIX_INTERFACE = "interface.";
	private final static String PREFIX_BINDING = "binding.";
	private final static String PREFIX_OPERATION = "operation.";
}
