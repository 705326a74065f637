/*
 * Converts binding definitions between jdom elements and Binding data-model objects, in both
 * directions. buildBindings picks a per-type build method from each element's tag name, then fills
 * the fields that all bindings share. It attaches a Service built by ServiceBuilder or, when none
 * is built, keeps only the service name. buildXml goes the other way: it picks a per-type writer
 * from the binding's numeric type value, then adds the shared attributes. For the run-time target
 * it embeds the full service XML; for any other target it writes only a ServiceName attribute.
 */
package com.mellano.aif.repository;

import mellano.core.AppFramework;
import mellano.core.jdom.Element;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.AdapterBinding;
import com.mellano.aif.datamodel.AppFrameworkBinding;
import com.mellano.aif.datamodel.AppFrameworkService;
import com.mellano.aif.datamodel.Binding;
import com.mellano.aif.datamodel.CompositeBinding;
import com.mellano.aif.datamodel.CustomAdapterBinding;
import com.mellano.aif.datamodel.EjbBinding;
import com.mellano.aif.datamodel.Input;
import com.mellano.aif.datamodel.JmsBinding;
import com.mellano.aif.datamodel.ObjectState;
import com.mellano.aif.datamodel.Service;
import com.mellano.aif.datamodel.TuxedoBinding;
import com.mellano.aif.datamodel.TuxedoBindingType;
import com.mellano.aif.datamodel.WebServiceBinding;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

public class BindingsBuilder extends DataModelBuilder
{
	/**
	 * Empty constructor 
	 */			
	public BindingsBuilder() {
	}
	
	/**
	 * Constructor with param
	 */			
	public BindingsBuilder(ObjectState aState) {
		super(aState);
	}
	
	/**
	 * Shared zero-row result, so buildFaultMapping allocates nothing when no FaultMap entries are
	 * found.
	 */
	private static final String[][] EMPTY_STRING2D_ARRAY = new String[0][0];
	/**
	 * The tag and attribute names below are both read by the build methods and written by the xml
	 * methods, so changing one string changes the XML format in both directions.
	 */
	private static final String s_Binding = "Binding";
	private static final String s_AdapterBinding = "AdapterBinding";	
	private static final String s_AppFrameworkBinding = "AppFrameworkBinding";
	private static final String s_CustomAdapterBinding = "CustomAdapterBinding";
	private static final String s_EjbBinding = "EjbBinding";
	private static final String s_JmsBinding = "JmsBinding";
	private static final String s_TuxedoBinding = "TuxedoBinding";
	private static final String s_WebServiceBinding = "WebServiceBinding";
	private static final String s_CompositeBinding = "CompositeBinding";

	static final String s_Type = "Type";	
	static final String s_ResourceName = "ResourceName";
	
	// adapter
	static final String s_InputMapName = "InputMapName";	
	static final String s_OutputMapName = "OutputMapName";	
	static final String s_TargetOperationName = "TargetOperationName";	
	/**
	 * Read only as a fallback when TargetServiceName is empty; xmlAdapterBinding never writes this
	 * attribute.
	 */
	static final String s_TargetBindingName = "TargetBindingName";
	static final String s_TargetServiceName = "TargetServiceName";
	
	static final String s_FaultMappings = "FaultMappings";
	static final String s_FaultMap = "FaultMap";	
	static final String s_targetOpFault = "targetOpFault";
	static final String s_abstractOpFault = "abstractOpFault";
	
	// appframework, custom adapter
	static final String s_ClassName = "ClassName";
	static final String s_Provider = "Provider";

	// adapter fault mapping class
	static final String s_FaultMappingClassName = "FaultMappingClassName";
	/**
	 * The XML attribute text is "UseFaultMappingClass", not the constant's name; the string is
	 * what readers and writers use.
	 */
	static final String s_UsingFaultMappingClass = "UseFaultMappingClass";
		
	// ejb, webservice
	static final String s_MethodName = "MethodName";
	
	// Additional attributes
	static final String s_AdditionalAttributes = "AdditionalAttributes";
	static final String s_AdditionalAttribute = "AdditionalAttribute";
	static final String s_key = "key";
	static final String s_value = "value";

	// ejb
	static final String s_Action = "Action";
	
	// ejb, webservice
	static final String s_ParameterOrder = "ParameterOrder";
	static final String s_Param = "Param";
	static final String s_name = "name";
	static final String s_index = "index";
	
	static final String s_ServiceName = "ServiceName";
	static final String s_RemoteClassName = "RemoteClassName";
	static final String s_HomeClassName = "HomeClassName";
	static final String s_JndiHomeLookupName = "JndiHomeLookupName";
	
	// tuxedo
	static final String s_SvcName = "SvcName";
	static final String s_TuxedoBindingType = "TuxedoBindingType";
	static final String s_IndirectSvcName = "IndirectSvcName";		
	static final String s_IndirectFmlField = "IndirectFmlField";
	
	// composite
	static final String s_UseLatestVersion = "UseLatestVersion";
	
	private static Logger m_Log = Logger.getLogger(BindingsBuilder.class.getName());

	/**
	 * Build the Bindings objects from a jdom element
	 */
	public Binding[] buildBindings(Element e) {
		// Called by the traversal for each binding element; it returns the built Binding, which
		// becomes one entry of the result array.
		Visitor v = 
			new Visitor(Binding.EMPTY_ARRAY) {
				public Object visit(Element e) {
					// The tag name selects the subtype, so an unrecognised tag aborts the whole
					// build with a NoSuchElementException carrying that tag name.
					String btype = e.getName();
					Binding b;
					if (btype.equals(s_AdapterBinding))
						b = buildAdapterBinding(e);
					else if (btype.equals(s_AppFrameworkBinding))
						b = buildAppFrameworkBinding(e);
					else if (btype.equals(s_CustomAdapterBinding))
						b = buildCustomAdapterBinding(e);
					else if (btype.equals(s_EjbBinding))
						b = buildEjbBinding(e);
					else if (btype.equals(s_JmsBinding))
						b = buildJmsBinding(e);
					else if (btype.equals(s_TuxedoBinding))
						b = buildTuxedoBinding(e);	
					else if (btype.equals(s_WebServiceBinding))
						b = buildWebServiceBinding(e);
					else if (btype.equals(s_CompositeBinding))
						b = buildCompositeBinding(e);
					else 
						throw new NoSuchElementException(btype);

					// The shared fields are set after the subtype is chosen, so each branch gets
					// the same resource name, category and customization levels.
					b.setResourceName(val(e, s_ResourceName));
					b.setCategory(val(e, "Category"));
					setElementCustomizationLevels(b, e, "0");
					
					// The service is read from the binding element itself; when no Service comes
					// back, only the ServiceName attribute is kept for later resolution.
					Service s = buildService(e);
					if (s != null)
						b.setService(s);
					else 
						b.setServiceName_(val(e, s_ServiceName));

					return b;
				}
			};
		// The cast to Binding[] matches the Binding.EMPTY_ARRAY the visitor was created with.
		return (Binding[]) traverse(e, null, v);
	}

	/**
	 * Build the XML representation of the Bindings objects 
	 * from array of bindings.
	 */
	public Element buildXml(Binding[] bindings, EncodingTarget target) {
		Element root = new Element("Bindings");
		for (int i=0; i<bindings.length; i++) {
			root.addContent(xmlBinding(bindings[i],target));
		}
		return root;
	}

	private Element xmlBinding(Binding b,EncodingTarget target) {
		Element eb;
		// The numeric type value picks the writer, for example 0 for adapter, 5 for Tuxedo and 7
		// for composite, and the binding is cast to the matching subclass.
		switch (b.getType().getValue()) {
			case 1	:
				eb = xmlAppFrameworkBinding((AppFrameworkBinding)b); break;
			case 2	:
				eb = xmlCustomAdapterBinding((CustomAdapterBinding)b); break;
			case 0		:
				eb = xmlAdapterBinding((AdapterBinding)b); break;
			case 5		:
				eb = xmlTuxedoBinding((TuxedoBinding)b); break;
			case 6 	:
				eb = xmlWebServiceBinding((WebServiceBinding)b); break; 	
			case 3			:
				eb = xmlEjbBinding((EjbBinding)b); break;
			case 4			:
				eb = xmlJmsBinding((JmsBinding)b); break;
			case 7		:
				eb = xmlCompositeBinding((CompositeBinding) b); break;
			// An unrecognised type value still produces an element, tagged plain "Binding",
			// carrying only the shared attributes added below.
			default									:
				eb = new Element(s_Binding);
		}
		
		// At run time the full service XML is nested inside the binding element instead of being
		// referenced by name.
		if(target == EncodingTarget.RUN_TIME)
		{
			Service s = b.getService();
			ServiceBuilder sb = new ServiceBuilder(getState());
			Element e = sb.buildXml(s, target);
			eb.addContent(e);
		}
		else
		{
			// Otherwise only the name is written, taken from the attached Service when there is
			// one, else from the stored service name.
			Service s = b.getService();
			String serviceName;
			if (s==null)
				serviceName = b.getServiceName_();
			else
				serviceName = s.getName();
			eb.setAttribute(s_ServiceName, serviceName);
		}

		String resname = b.getResourceName();
		// At run time an empty resource name is replaced by the service's resource name; for
		// example, "" on the binding and "svcRes" on the service writes ResourceName="svcRes".
		if(target == EncodingTarget.RUN_TIME && resname.length()==0)
			resname = b.getService().getResourceName();
		eb.setAttribute(s_ResourceName, resname);
		eb.setAttribute("Category", b.getCategory());
		// Both levels are written as decimal strings, for example 2 becomes "2".
		eb.setAttribute("CustomizationLevel",
			Integer.toString(b.getCustomizationLevel()));
		eb.setAttribute("BaseCustomizationLevel",
			Integer.toString(b.getBaseCustomizationLevel()));
		return eb;
	}
			
	private Element xmlAppFrameworkBinding(AppFrameworkBinding afb) {
		Element eb = new Element(s_AppFrameworkBinding);
		eb.setAttribute(s_ClassName, afb.getClassName());

		String afName;
		// Take the provider name from the AppFrameworkService when the service
		// is one, otherwise from the binding; fall back to the app framework key.
		if (afb.getService() instanceof AppFrameworkService)
		{
			afName=((AppFrameworkService)afb.getService()).getAppFrameworkName();
			if (afName==null)
				afName=((AppFrameworkService)afb.getService()).
					getAppFramework().getKey();
		}
		else
		{
			afName=afb.getAppFrameworkName();
			if (afName==null)
				afName=afb.getAppFramework().getKey();
		}
		eb.setAttribute(s_Provider,afName);
		return eb;
	}

	private Element xmlCustomAdapterBinding(CustomAdapterBinding cab) {
		Element eb = new Element(s_CustomAdapterBinding);
		eb.setAttribute(s_ClassName, cab.getClassName());
		return eb;
	}
	
	private Element xmlEjbBinding(EjbBinding ejbb) {
		Element eb = new Element(s_EjbBinding);
		eb.setAttribute(s_MethodName, ejbb.getMethodName());
		// The explicit parameter order is used when present; otherwise the operation's input names
		// are used, as xmlParameterOrderFromInputsOrParams explains.
		eb.addContent(xmlParameterOrderFromInputsOrParams(ejbb.getParameterOrder(),
			ejbb.getOperation().getInputParameters()));
		eb.setAttribute(s_Action, ejbb.getAction() );
		
		return eb;
	}

	/**
	 * Only the tag is written; buildJmsBinding likewise reads no type-specific attributes.
	 */
	private Element xmlJmsBinding(JmsBinding b) {
		Element eb = new Element(s_JmsBinding);
		return eb;
	}

	private Element xmlTuxedoBinding(TuxedoBinding tb) {
		Element eb = new Element(s_TuxedoBinding);
		eb.setAttribute(s_SvcName, tb.getSvcName());
		// The binding type is written by its key, which buildTuxedoBinding turns back into a type
		// through TuxedoBindingType.valueOfKey.
		eb.setAttribute(s_TuxedoBindingType, tb.getBindingType().getKey());
		eb.setAttribute(s_IndirectSvcName, tb.getIndirectSvcName());
		eb.setAttribute(s_IndirectFmlField,tb.getIndirectFmlField());
		return eb;
	}

	private Element xmlWebServiceBinding(WebServiceBinding wsb) {
		Element eb = new Element(s_WebServiceBinding);
		eb.setAttribute(s_MethodName, wsb.getMethodName());
		eb.addContent(xmlParameterOrderFromInputsOrParams(wsb.getParameterOrder(),
			wsb.getOperation().getInputParameters()));
		
		return eb;
	}

	private Element xmlCompositeBinding(CompositeBinding b) {
		Element eb = new Element(s_CompositeBinding);
		eb.setAttribute("ProcessName", b.getProcessName());
		// The flag is written as "true" or "false".
		eb.setAttribute(s_UseLatestVersion, Boolean.toString(b.useLatestVersion()));
		eb.setAttribute("Version", b.getVersion());
		eb.setAttribute("ExecutionServiceName", b.getExecutionServiceName());
		return eb;
	}

	private Element xmlAdapterBinding(AdapterBinding ab) {
		Element eb = new Element(s_AdapterBinding);
		
		eb.setAttribute(s_InputMapName, ab.getInputMapName());
		eb.setAttribute(s_OutputMapName, ab.getOutputMapName());
		eb.setAttribute(s_TargetOperationName, ab.getTargetOperationName());
		eb.setAttribute(s_TargetServiceName, ab.getTargetServiceName());
		
		// Fault mappings are a nested FaultMappings child holding one FaultMap per row, which
		// buildFaultMapping reads back.
		eb.addContent(xmlFaultMappings(ab.getFaultMapping()));
		
		eb.setAttribute(s_FaultMappingClassName, ab.getFaultMappingClassName());
		eb.setAttribute(s_UsingFaultMappingClass, Boolean.toString(ab.isUsingFaultMappingClass()));
		return eb;
	}
	
	private Element xmlParameterOrder(String[] params)
	{
		// The index attribute is each name's position in the array; for example, {"a","b"} gives
		// Param a/0 and Param b/1, and buildParams uses the index to rebuild the same order.
		Element e = new Element(s_ParameterOrder );
		for(int i=0;i<params.length;i++)
		{
			Element param = new Element(s_Param);
			param.setAttribute(s_name, params[i]);
			param.setAttribute(s_index, Integer.toString(i));
			e.addContent(param);
		}
		return e;
	}
	
	// For WS and EJB bindings without a parameter order, fall back to the
	// names of the operation's input parameters.
	private Element xmlParameterOrderFromInputsOrParams(String[] params,
		Input[] inputs)
	{
		if (params==null || params.length==0)
		{
			// With no order and inputs named x and y, the names become {"x","y"}; with null inputs
			// as well, an empty ParameterOrder element is written.
			int len = inputs==null? 0 : inputs.length;
			params = new String[len];
			for (int i=0; i<len; i++)
				params[i] = inputs[i].getName();	 
		}
		return xmlParameterOrder(params);
	}	
	
	private Element xmlFaultMappings(String[][] faultMapping) 
	{
		Element eFaultMappings = new Element(s_FaultMappings );
		// Each row must hold at least two entries: column 0 is the target operation fault and
		// column 1 the abstract operation fault.
		for(int i=0; i<faultMapping.length; i++ )
		{
			Element faultMap = new Element(s_FaultMap);
			faultMap.setAttribute(s_targetOpFault, faultMapping[i][0]);
			faultMap.setAttribute(s_abstractOpFault, faultMapping[i][1]);
			eFaultMappings.addContent(faultMap);
		}
		return eFaultMappings;
	}


	/**
	 * Build an AdapterBinding from a jdom element
	 */
	protected AdapterBinding buildAdapterBinding(Element e) {
		AdapterBinding ab = new AdapterBinding();
		ab.setState(getState());
		ab.setInputMapName(val(e, s_InputMapName));
		ab.setOutputMapName(val(e, s_OutputMapName));
		ab.setTargetOperationName(val(e, s_TargetOperationName));

		String tmpTargetServiceName = val(e, s_TargetServiceName);
		ab.setTargetServiceName(tmpTargetServiceName);

		// An empty TargetServiceName falls back to the TargetBindingName attribute, so elements
		// that carry only the binding name still fill the target service.
		if (ab.getTargetServiceName().equals("")) {
			tmpTargetServiceName = val(e, s_TargetBindingName);
			ab.setTargetServiceName(tmpTargetServiceName);
		}

		// The FaultMappings child is handed over as is, even if the element has no such child.
		String[][] mapping = buildFaultMapping( e.getChild(s_FaultMappings) );
		ab.setFaultMapping( mapping );
		
		ab.setFaultMappingClassName(val(e, s_FaultMappingClassName));
		ab.setUsingFaultMappingClass(boolVal(e, s_UsingFaultMappingClass));
		return ab;	
	}

	/**
	 * Build an String[][] of fault map from a jdom element
	 */
	 protected String[][] buildFaultMapping(Element e)
	 {
	 	String[][] retval;
			Visitor v = 
				new Visitor(EMPTY_OBJECT_ARRAY) {
					public Object visit(Element e) {
						String[] fmap = new String[2];
						fmap[0] = val(e, s_targetOpFault);
						fmap[1] = val(e, s_abstractOpFault);						
						// A FaultMap missing either attribute yields null for that entry instead
						// of a half-filled pair.
						if( fmap[0]==null || fmap[1]==null)
							return null;
							
						return fmap;
					}
				};			
			Object[] faultmaps = traverse(e, s_FaultMap, v);
			
			// No FaultMap entries give the shared empty array; otherwise each row is the
			// two-element pair built by the visitor.
			if(faultmaps.length==0)
				retval = EMPTY_STRING2D_ARRAY;
			else
			{	
				retval = new String[faultmaps.length][2];
				for(int i=0;i<faultmaps.length;i++)
				{
					retval[i] = (String[])faultmaps[i];
				}		
			}
		return retval;		
	 }

	/**
	 * Build an AppFrameworkBinding  from a jdom element
	 */
	protected AppFrameworkBinding buildAppFrameworkBinding(Element e){
		AppFrameworkBinding afb = new AppFrameworkBinding();
		afb.setState(getState());
		afb.setClassName(val(e, s_ClassName));
		String appFrameworkName = val(e, s_Provider);
		// A blank or whitespace-only Provider leaves both the app framework and its name unset.
		if (appFrameworkName.trim().length()>0)
		{
			try {
				// An unknown key is logged as a warning and kept as a plain name, so
				// xmlAppFrameworkBinding can still write it back as Provider.
				afb.setAppFramework(AppFramework.valueOfKey(appFrameworkName));
			} catch (NoSuchElementException nsee)
			{
				// Couldn't resolve, keep it as the appframework name
				m_Log.log(LogLevel.WARNING, LStr.make("expBadAppFramework",appFrameworkName));
				afb.setAppFrameworkName(appFrameworkName);
			}
		}
		return afb;
	}

	/**
	 * Build a CustomAdapterBinding from a jdom element
	 */
	protected CustomAdapterBinding buildCustomAdapterBinding(Element e) {
		CustomAdapterBinding cab = new CustomAdapterBinding();
		cab.setState(getState());
		cab.setClassName(val(e, s_ClassName));
		return cab;
	}

	/**
	 * Build an EjbBinding from a jdom element
	 */
	protected EjbBinding buildEjbBinding(Element e) {
		EjbBinding eb = new EjbBinding();
		eb.setState(getState());
		eb.setMethodName(val(e, s_MethodName));
		eb.setAction(val(e, s_Action));
		// The parameter order is rebuilt from the Param children's name and index attributes.
		String []params = buildParams( e.getChild(s_ParameterOrder ) );
		eb.setParameterOrder(params);
		return eb;
	}
	
	/**
	 * Build an JmsBinding from a jdom element
	 */
	protected JmsBinding buildJmsBinding(Element e) {
		JmsBinding jmsb = new JmsBinding();
		return jmsb;
	}

	/**
	 * Build a TuxedoBinding from a jdom element
	 */
	protected TuxedoBinding buildTuxedoBinding(Element e) {
		TuxedoBinding tb = new TuxedoBinding();
		tb.setSvcName(val(e, s_SvcName));
		// The stored key is resolved to a TuxedoBindingType here, at build time.
		tb.setBindingType(
			TuxedoBindingType.valueOfKey(val(e, s_TuxedoBindingType)));
		tb.setIndirectSvcName(val(e, s_IndirectSvcName));
		tb.setIndirectFmlField(val(e, s_IndirectFmlField));
		return tb;
	}

	/**
	 * Build a WebServiceBinding from a jdom element
	 */
	protected WebServiceBinding buildWebServiceBinding(Element e) {
		WebServiceBinding wsb = new WebServiceBinding();
		wsb.setMethodName(val(e, s_MethodName));
		String []params = buildParams( e.getChild(s_ParameterOrder ));
		wsb.setParameterOrder(params );
		return wsb;
	}

	/**
	 * Build a CompositeBinding from a jdom element
	 */
	protected CompositeBinding buildCompositeBinding(Element e) {
		CompositeBinding b = new CompositeBinding();
		b.setProcessName(val(e, "ProcessName"));
		b.setUseLatestVersion(boolVal(e, s_UseLatestVersion));
		b.setVersion(val(e, "Version"));
		b.setExecutionServiceName(val(e,"ExecutionServiceName"));
		return b;
	}

	/**
	 * Build the Service of a binding from the binding's jdom element, which holds the service as a child element
	 */
	protected Service buildService(Element e) {
		// With a null element there is nothing to read, so no ServiceBuilder is created.
		if (e==null) return null;
		ServiceBuilder sb = new ServiceBuilder(getState());
		Service retval = sb.buildService(e);
		return retval;
	}
	
	/**
	 * Build the parameter array of the binging from a jdom element.
	 * 
	 */
	protected String[] buildParams(Element e)
	{
		Visitor v = 
			new Visitor(Tuple.EMPTY_ARRAY) {
				public Object visit(Element e) {
					Tuple t=null;
					String key = val(e, s_name);
					String value = val(e, s_index);
					// A Param with neither attribute yields null instead of a Tuple.
					if (key != null || value != null)
						t = new Tuple(key, value);
					return t;
				}
			};

		Tuple[] atrs = (Tuple[]) traverse(e, s_Param, v);
		String []paramList = new String[atrs.length];
		for (int i = 0; i < atrs.length; i++) 
		{
			Tuple t = atrs[i];
			// Each name goes to the slot given by its index, so indices must be distinct integers
			// from 0 to count minus one; for example, Params (b,1) and (a,0) give {"a","b"}.
			int index = Integer.parseInt(t.getValue());
			paramList[index] = t.getKey();
		}
		return paramList;
	}


	/**
	 * Build the AdditionalAttributes array of the binging from a jdom element.
	 * 
	 */
	protected Map buildAdditionalAttributes(Element e)
	{
		Visitor v = 
			new Visitor(Tuple.EMPTY_ARRAY) {
				public Object visit(Element e) {
					Tuple t=null;
					String key = val(e, s_key);
					String value = val(e, s_value);
					if (key != null || value != null)
						t = new Tuple(key, value);
					return t;
				}
			};

		Tuple[] atrs = (Tuple[]) traverse(e, s_AdditionalAttribute, v);
 		// When keys repeat, the later entry wins, because HashMap.put replaces the earlier value.
 		Map map = new HashMap();
		for (int i = 0; i < atrs.length; i++) 
			map.put(atrs[i].getKey(), atrs[i].getValue());
		return map;
	}
}
