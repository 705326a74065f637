/*
 * Converts between an Interface model object and its XML element, in both directions.
 * buildInterface reads attributes, services, properties and generation data, then resolves
 * extended interfaces through the repository. buildXml writes the same data back; EncodingTarget
 * decides whether services, generation data and extended interfaces are included. The m_Target
 * field is shared state: buildXml sets it for the duration of one call and clears it to null at
 * the end, and instantiateModelObject reads it to choose the object's id. Calls on one instance
 * should therefore not overlap.
 */
package com.mellano.aif.repository;

import mellano.core.AppFramework;
import mellano.core.jdom.Element;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.datamodel.ModelException;
import com.mellano.aif.datamodel.ModelProblem;
import com.mellano.aif.datamodel.ObjectState;
import com.mellano.aif.datamodel.PrimaryModelObject;
import com.mellano.aif.datamodel.Service;
import com.mellano.aif.genmodel.AIFGenerationException;
import com.mellano.aif.genmodel.GenerationModelProvider;

import java.util.Map;
import java.util.NoSuchElementException;

class InterfaceBuilder extends PrimaryModelObjectBuilder {
	private static final String s_ExtendedInterfaceId = "id";
	private static final String s_DefaultServiceName = "DefaultServiceName";
	private static final String s_Category = "Category";
	private static final String s_BusinessInterfaceName = "BusinessInterfaceName";
	private static final String s_Conversational = "Conversational";
	private static final String s_ConversationClassName = "ConversationClassName";
	private static final String s_PrimaryProvider = "PrimaryProvider";
	private static final String s_ProviderProfile = "ProviderProfile";
	private static final String s_Services = "Services";

	public InterfaceBuilder() {
		super();
	}

	public InterfaceBuilder(ObjectState state) {
		super(state);
	}

	public Interface buildInterface(Element e) {
		return buildInterface(e, null);
	}
	
	/**
	 * When id is non-null it replaces whatever id createPrimaryModelObject assigned. Unknown
	 * provider keys are kept as raw names rather than rejected, and building fails only when
	 * generation data cannot be built.
	 */
	public Interface buildInterface(Element e, String id) {
		Interface intf = (Interface)createPrimaryModelObject(e);
		if(id != null) {
			intf.setId(id);
		}
		intf.setDefaultServiceName(val(e, s_DefaultServiceName));
		intf.setCategory(val(e, s_Category));
		intf.setBusinessInterfaceName(val(e, s_BusinessInterfaceName));
		String providerKey = val(e, s_PrimaryProvider);
		
		try {
			// If the key matches no AppFramework, the raw string is stored instead. buildXml
			// writes that stored name back, so an unknown provider survives a read/write round
			// trip.
			intf.setPrimaryProvider(AppFramework.valueOfKey(providerKey));
		} catch (NoSuchElementException nsee) {
			// Unknown application framework: keep the raw provider name.
			m_Log.log(LogLevel.WARNING, LStr.make("expBadAppFramework", providerKey + " for interface " + intf.getId()));
			intf.setPrimaryProviderName(providerKey);
		}
		intf.setConversational(boolVal(e,s_Conversational));
		intf.setAbstract(boolVal(e, "abstract"));
		intf.setConversationClassName(val(e,s_ConversationClassName));
		intf.setProviderProfile(val(e,s_ProviderProfile));
		Service[] services = buildServices(e.getChild(s_Services));
		intf.setServices(services);
		
		PropertiesBuilder propb = new PropertiesBuilder();
		intf.setProperties(propb.buildProperties(e));
		intf.setRelease(val(e,"Release"));
		intf.setSinceRelease(val(e,"SinceRelease"));
		intf.setCompatibilityHandlerClassName(val(e,"CompatibilityHandlerClassName"));
		intf.setRepository(m_Repository);

		
		// Generation data is built only when a repository exists and supplies a generation model
		// provider. Otherwise the interface is left without it.
		GenerationModelProvider gmProvider = 
			m_Repository == null ? null : m_Repository.getGenerationModelProvider();
		if(gmProvider != null) {
			try {
				GenerationDataBuilder genDataBuilder = new GenerationDataBuilder(m_Repository);
				intf.setGenerationData(genDataBuilder.buildGenerationData(e, intf));
			} catch (AIFGenerationException genex) {
				// The checked generation exception is wrapped unchecked, so a failure here aborts
				// the whole buildInterface call.
				throw new RuntimeException(genex);
			}
		}
				

		// Runs last, after the interface is fully populated, because inherited operations are
		// attached to this instance.
		buildExtendedInterfaces(e, intf);
						
		return intf;
	}
	
	protected void buildExtendedInterfaces(final Element e, final Interface intf) {
		if(e == null) return;
		Element extendedNode = e.getChild("ExtendedInterfaces");
		Element iopNode = e.getChild("InheritedOperations");
		// Both ExtendedInterfaces and InheritedOperations must be present. If either is missing,
		// no extended interfaces are attached at all.
		if(extendedNode == null || iopNode == null) {
			// TODO: log this.
			return;
		}
		
		InheritedOperationsBuilder iopBuilder = new InheritedOperationsBuilder(getRepository());
		// Built once and shared by every addExtendedInterface call in the loop below.
		Map<String, OperationRefPersistant> operationsPersist = iopBuilder.build(iopNode);

		for(Object nodeObj : extendedNode.getChildren("ExtendedInterface")) {
			if(nodeObj instanceof Element) {
				Interface extended = null;
				try {
					Element intfElement = (Element)nodeObj;
					// The attribute name is "id", the same name xmlExtendedInterfceIds writes.
					String id = intfElement.getAttributeValue(s_ExtendedInterfaceId.toLowerCase());
					extended = getRepository().loadInterface(id);
					intf.addExtendedInterface(extended, operationsPersist);
				} catch (Exception re) {
					m_Log.log(LogLevel.WARNING, re.getLocalizedMessage());
					if(re instanceof ModelException) {
						ModelProblem mop = new ModelProblem(re.getMessage(), 
								extended != null ? extended.getId() : intf.getId());
						getRepository().addModelReportForInterface(mop, intf.getId());
					}
				}
			}
		}
	}
	
	
	Service[] buildServices(Element e) {
		if(e == null) {
			return Service.EMPTY_ARRAY;
		}
		Object[] services = traverse(e, null, new Visitor(Service.EMPTY_ARRAY) {
			public Object visit(Element e) {
				if(e == null) {
					return null;
				}
				// Each service builder shares this builder's ObjectState.
				ServiceBuilder sb = new ServiceBuilder(InterfaceBuilder.this.getState());
				return sb.buildService(e);
			}
		});
		
		return (Service[])services;
	}
	
	public Element buildXml(Interface intf, EncodingTarget target) {
		m_Target = target;
		Element root = createPrimaryModelElement(intf);

		// The Id attribute is written only for the run-time target.
		if(m_Target == EncodingTarget.RUN_TIME) {
			root.setAttribute("Id", intf.getId());
		}
			
		root.setAttribute(s_Category,intf.getCategory());
		// A default business interface name is encoded as an empty attribute rather than the name
		// itself.
		if(intf.hasDefaultBusinessInterfaceName()) {
			root.setAttribute(s_BusinessInterfaceName, "");
		} else {
			root.setAttribute(s_BusinessInterfaceName, intf.getBusinessInterfaceName());
		}
		root.setAttribute(s_Conversational, Boolean.toString(intf.isConversational()));
		root.setAttribute(s_ConversationClassName,intf.getConversationClassName());
		String afName = intf.getPrimaryProviderName();
		// A null raw provider name means the provider resolved to a known AppFramework, so its key
		// is written instead.
		if(afName == null) {
			afName = intf.getPrimaryProvider().getKey();
		}
		root.setAttribute(s_PrimaryProvider,afName);
		root.setAttribute(s_ProviderProfile, intf.getProviderProfile());
		root.setAttribute("Release", intf.getRelease());
		root.setAttribute("SinceRelease", intf.getSinceRelease());
		root.setAttribute("abstract", Boolean.toString(intf.isAbstract()));

		PropertiesBuilder propb = new PropertiesBuilder();
		root.addContent(propb.buildXml(intf.getProperties()));
		
		// Design-time output carries the full Services element. Run-time output carries only a
		// resolved default service name: for example, a default of "" with services [A, B] becomes
		// "A".
		if (target == EncodingTarget.DESIGN_TIME) {
			root.addContent(xmlServices(intf.getServices()));
			root.setAttribute(s_DefaultServiceName, intf.getDefaultServiceName());
			root.setAttribute("CompatibilityHandlerClassName", intf.getCompatibilityHandlerClassName());
		}else{
			String serviceName = intf.getDefaultServiceName();
			Service[] services = intf.getServices();
			if (serviceName.equals("") && services.length>0){
				serviceName = services[0].getName();
			}
			root.setAttribute(s_DefaultServiceName, serviceName);
		}
		
		if (m_Target == EncodingTarget.DESIGN_TIME) {
			try {
				GenerationDataBuilder gendataBuilder = new GenerationDataBuilder(m_Repository);
				root.addContent(gendataBuilder.buildXml(intf.getGenerationData()));
			} catch (AIFGenerationException afex) {
				throw new RuntimeException(afex);
			}
		}
		
		if (m_Target == EncodingTarget.DESIGN_TIME) {
			root.addContent(xmlExtendedInterfceIds(intf.getExtendedInterfaceIds(), intf));
			InheritedOperationsBuilder iopBuilder = new InheritedOperationsBuilder(m_Repository);
			root.addContent(iopBuilder.buildXml(intf.getInheritedOperations(false), m_Target));
		}
		// Cleared after each call, so a later buildInterface on this instance does not see
		// DESIGN_TIME in instantiateModelObject.
		m_Target = null;
		return root;
	}

	private Element xmlExtendedInterfceIds(String[] ids, Interface intf) {
		Element root = new Element("ExtendedInterfaces");
		if (ids != null) {
			for (int i = 0; i < ids.length; i++) {
				Element e = new Element("ExtendedInterface");
				e.setAttribute(s_ExtendedInterfaceId.toLowerCase(), ids[i]);
				root.addContent(e);
			}
		}
		return root;
	}
	
	private Element xmlServices(Service[] services) {
		Element eServices = new Element(s_Services);
		ServiceBuilder sb = new ServiceBuilder(getState());
		for(int i = 0; i < services.length; i++) {
			eServices.addContent(sb.buildXml(services[i], m_Target));
		}
		return eServices;
	}
	
	
	protected String rootModelObjectTag() {
		return "Interface";
	}

	/**
	 * @see com.mellano.aif.repository.PrimaryModelObjectBuilder#instantiateModelObject(java.lang.String)
	 */
	protected PrimaryModelObject instantiateModelObject(String id) {
		// At design time the id is not taken from the element and a placeholder id is used. Any
		// other target, including null, uses the given id.
		Interface intf = m_Target == EncodingTarget.DESIGN_TIME ? 
			new Interface("<unknown>") : new Interface(id);
		return intf;
	}
	
	private EncodingTarget m_Target = EncodingTarget.RUN_TIME;

	private static Logger m_Log = Logger.getLogger(InterfaceBuilder.class.getName());

}
