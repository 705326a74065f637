/*
 * Wraps one configured product type as an artifact type: it turns the product type's key/value
 * properties into generation settings and into rules that decide which services, bindings and
 * filter levels the type accepts. The constructor reads initiallySelected and generationModes
 * right away. The binding-type lists, filter levels and service/binding selectors are parsed
 * lazily, on the first call that needs them, and are then cached in fields. The model-object
 * accept first finds a binding type, then checks it against the per-level or default binding-type
 * list, and then runs the binding selector and the service selector registered for that type. Most
 * getters delegate to the product type and rethrow ACMException as AIFGenerationException.
 */
package com.mellano.aif.genmodel;

import mellano.acmarch.exceptions.ACMException;
import mellano.jf.workenv.generation.config.IDependencies;
import mellano.jf.workenv.generation.config.IGenerationCodes;
import mellano.jf.workenv.generation.config.IGenerationTemplates;
import mellano.jf.workenv.generation.config.IProductType;
import mellano.jf.workenv.generation.config.IProductTypeProperties;
import mellano.jf.workenv.generation.config.IProductTypeProperty;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.Binding;
import com.mellano.aif.datamodel.ModelObject;
import com.mellano.aif.datamodel.Service;
import com.mellano.aif.datamodel.ServiceType;
import com.mellano.aif.datamodel.Str;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * 
 *         This class represents an artifact type
 * 
 */
public class ArtifactType extends BasicArtifactType
{
    // Property key prefix for service-level selectors
    private static final String SERVICE_PREFIX = "service:";
    // Property key prefix for binding-level selectors
    private static final String BINDING_PREFIX = "binding:";

    /**
     * Source of every property lookup and delegated getter; set once in the constructor.
     */
    private IProductType m_productType;
    /**
     * List from the plain "bindingTypes" key. It is used when no level is given or when no
     * per-level list exists. Null until initBindingTypes runs, and empty if the key is absent.
     */
    private List<String> m_DefaultBindingTypes;
    /**
     * Filter levels parsed from the "filter" property; null until initFilterProperties runs.
     */
    private List<ArtifactTypeFilterLevel> m_filters;
    /**
     * Per-level lists from keys of the form level + ".bindingTypes". Null means not parsed yet; an
     * empty map means no per-level key was configured, so the default list applies.
     */
    private Map<GenerationModelLevel, List<String>> m_bindingTypes;
    /**
     * Selectors from "service:" keys, keyed by the binding-type part of the key. It is created
     * together with m_bindingSelectors in initSelectors.
     */
    private Map<String, Selector> m_serviceSelectors;
    private Map<String, Selector> m_bindingSelectors;
    /**
     * Stays true unless an initiallySelected property is present.
     */
    private boolean m_initiallySelected = true;
    /**
     * Kept when generationModes is missing or empty; otherwise the constructor replaces it with a
     * new set.
     */
    private Set<GenerationMode> m_generationModes = GenerationMode.GENERIC_ONLY;

    public ArtifactType(IProductType productType, BasicArtifactType parentType, String profile) throws AIFGenerationException
    {
        super(parentType, profile);
        m_productType = productType;
        try
        {
            // Boolean.parseBoolean returns true only for "true" in any letter case, so a value
            // such as "yes" gives false.
            String s = getProductTypeProperty("initiallySelected");
            if(s != null)
            {
                m_initiallySelected = Boolean.parseBoolean(s);
            }
            String modesString = getProductTypeProperty("generationModes");
            if(modesString != null && ! modesString.isEmpty())
            {
                // Tokens are not trimmed, and each must exactly match a GenerationMode constant
                // name. Otherwise valueOf throws IllegalArgumentException, which the ACMException
                // catch below does not intercept, so it escapes the constructor.
                String[] modes = modesString.split(";");
                m_generationModes = new HashSet<>();
                for(int i = 0; i < modes.length; i++)
                {
                    m_generationModes.add(GenerationMode.valueOf(modes[i]));
                }
            }
        }
        catch (ACMException e)
        {
            // Only failures of the property lookup itself are wrapped here.
            throw new AIFGenerationException(e);
        }
    }

    public IDependencies getDependencies() throws AIFGenerationException
    {
        try
        {
            return m_productType.getDependencies();
        }
        catch (ACMException acme)
        {
            throw new AIFGenerationException(acme);
        }
    }


    public String getDescription() throws AIFGenerationException
    {
        try
        {
            return m_productType.getDescription();
        }
        catch (ACMException acme)
        {
            throw new AIFGenerationException(acme);
        }
    }

    @Override
    public String getDisplayName() throws AIFGenerationException
    {
        try
        {
            return m_productType.getDisplayName();
        }
        catch (ACMException acme)
        {
            throw new AIFGenerationException(acme);
        }
    }

    /**
     * A missing or unparsable customizationMaxLevel yields -1, which maps to Integer.MAX_VALUE,
     * meaning no upper bound. A configured value of -1 is treated the same way.
     */
    public int getCustomizationUpperLimit()
    {
        int level = getCustomizationLevelFilter("customizationMaxLevel");
        return level == -1 ? Integer.MAX_VALUE : level;
    }

    /**
     * A missing or unparsable customizationMinLevel maps to 0.
     */
    public int getCustomizationLowerLimit()
    {
        int level = getCustomizationLevelFilter("customizationMinLevel");
        return level == -1 ? 0: level;
    }

    /**
     * Returns the integer value of the first property with the given key. It returns -1 when there
     * are no properties, when the key is absent, or when any exception occurs, including
     * NumberFormatException for a value such as "high".
     */
    private int getCustomizationLevelFilter(String propertyKey)
    {
        int result;
        try
        {
            IProductTypeProperties productTypeProperties = m_productType.getProductTypeProperties();
            if(productTypeProperties != null)
            {
                String customizationLevel = null;
                int numOfProperties = productTypeProperties.getPropertyCount();
                // The loop stops at the first matching key whose value is non-null; a matching
                // property with a null value does not end the search.
                for(int i=0; customizationLevel == null && i < numOfProperties; i++)
                {
                    IProductTypeProperty currProductTypeProperty = productTypeProperties.getProperty(i);
                    String currPropertyKey = currProductTypeProperty.getKey();
                    if(propertyKey.equals(currPropertyKey))
                    {
                        customizationLevel = currProductTypeProperty.getValue();
                    }
                }
                if (customizationLevel == null)
                {
                    return -1;
                }
                result = Integer.parseInt(Str.safe(customizationLevel));
            } else
            {
                return -1;
            }
        }
        catch(Exception e)
        {
            return -1;
        }
        return result;
    }

    public IGenerationCodes getGenerationCodes() throws AIFGenerationException
    {
        try
        {
            return m_productType.getGenerationCodes();
        }
        catch (ACMException acme)
        {
            throw new AIFGenerationException(acme);
        }
    }

    
    public IGenerationTemplates getGenerationTemplates() throws AIFGenerationException
    {
        try
        {
            return m_productType.getGenerationTemplates();
        }
        catch (ACMException acme)
        {
            throw new AIFGenerationException(acme);
        }
    }

    
    public boolean getIsSkeleton() throws AIFGenerationException
    {
        try
        {
            return m_productType.getIsSkeleton();
        }
        catch (ACMException acme)
        {
            throw new AIFGenerationException(acme);
        }
    }

    @Override
    public AttributeMetadata getMetaData() throws AIFGenerationException
    {
        try
        {
            return new AttributeMetadataJF(m_productType.getMetaData());
        }
        catch (ACMException acme)
        {
            throw new AIFGenerationException(acme);
        }
    }


    @Override
    public String getName() throws AIFGenerationException
    {
        try
        {
            return m_productType.getName();
        }
        catch (ACMException acme)
        {
            throw new AIFGenerationException(acme);
        }
    }

    /**
     * Returns the held set itself, so callers see the same object on every call.
     */
    public Set<GenerationMode> getGenerationModes()
    {
        return m_generationModes;
    }

    /**
     * If per-level lists exist and a level is given, only that level's list counts, and a level
     * with no key gets null and rejects everything. Example: with only Interface.bindingTypes=soap
     * configured, ("Operation", "soap") is rejected, while a null level falls back to the default
     * list.
     */
    private boolean accept(GenerationModelLevel level, String bindingType) throws AIFGenerationException
    {
        if (m_bindingTypes == null)
        {
            // The lists are parsed on first use; initBindingTypes always leaves m_bindingTypes
            // non-null, even when it throws.
            initBindingTypes();
        }
        boolean res = false;
        // without a level or per-level binding types, use the default binding types
        if (level != null && !m_bindingTypes.isEmpty())
        {
            List<String> list = m_bindingTypes.get(level);
            res = list != null && list.contains(bindingType);
        }
        else
        {
            res = m_DefaultBindingTypes.contains(bindingType);
        }
        return res;
    }


    /**
     * Return true if the given service or binding is accepted by this type
     * 
     * @param level the generation model level
     * @param binding Service or Binding
     * @return true if accepted
     * @throws AIFGenerationException
     */
    public boolean accept(GenerationModelLevel level, ModelObject binding) throws AIFGenerationException
    {
        // bindingType stays null if the object is neither a Service nor a Binding. The lists from
        // parseStringValue never hold null, so the level check then rejects the object.
        Service svc = null;
        Binding bnd = null;
        String bindingType = null;
        if(binding instanceof Service)
        {
            svc = (Service)binding;
            bindingType = svc.getType().getKey();
            // A service of unknown type takes the type of its first binding; if that binding slot
            // is null, it stays unknown.
            if(ServiceType.UNKNOWN.getKey().equals(bindingType)
                    && svc.getBindings().length > 0)
            {
                bindingType = svc.getBindings()[0] == null
                        ? ServiceType.UNKNOWN.getKey()
                                : svc.getBindings()[0].getType().getKey();
            }
        }
        else if(binding instanceof Binding)
        {
            bnd = (Binding)binding;
            bindingType = bnd.getType().getKey();
            // The owning service is kept so that its service selector is checked as well. That
            // selector is looked up by this binding's type, not by the service's own type.
            svc = bnd.getService();
        }
        boolean res = accept(level, bindingType);

        // In addition to the default bindingTypes,
        // there are service/binding property filters
        // that decide whether to accept the binding.
        if (res && binding != null)
        {
            if(bnd != null)
            {
                // Evaluate the binding selector
                if (m_bindingSelectors == null)
                {
                    // initSelectors fills both maps, so after this the service-selector null check
                    // below is already satisfied.
                    initSelectors();
                }
                Selector selector = m_bindingSelectors.get(bindingType);
                if(selector != null)
                {
                    res = selector.accept(bnd);
                    if(res == false)
                    {
                        // A failing binding selector ends the check, so the service selector is
                        // not evaluated.
                        return res;
                    }
                }
            }
            if(svc != null)
            {
                // Evaluate the service selector
                if (m_serviceSelectors == null)
                {
                    initSelectors();
                }
                Selector selector = m_serviceSelectors.get(bindingType);
                if(selector != null)
                {
                    // When a service selector exists, its result becomes the final answer.
                    res = selector.accept(svc);
                }
            }
        }
        return res;
    }


    /**
     * Return true if no binding types are defined for the given level
     * (or, without a level, no default binding types are defined)
     * 
     * @param level the generation model level
     * @return true if no binding types restrict this level
     * @throws AIFGenerationException 
     */
    public boolean isDefaultBindingType(GenerationModelLevel level)
            throws AIFGenerationException
    {
        if (m_bindingTypes == null)
        {
            initBindingTypes();
        }
        // Chooses the list the same way the String accept does. Example: with only a Project list
        // configured, level Interface gets null, so this returns true even though accept rejects
        // every type at that level.
        List<String> defaults = !m_bindingTypes.isEmpty() && level != null
                ? m_bindingTypes.get(level): m_DefaultBindingTypes;
        boolean res = defaults == null || defaults.isEmpty();
        return res;
    }

    /**
     *  Parse product type properties for binding types filter
     *  e.g. "{Level}.bindingTypes=soap;soapEAI" - Displays 
     *  only Interfaces/Operations on Levels with those bindingTypes
     * @throws AIFGenerationException 
     */
    private void initBindingTypes() throws AIFGenerationException
    {
        // Empty defaults are assigned first, so if the lookup throws, later calls do not re-parse;
        // with both fields empty, every binding type is rejected.
        m_bindingTypes = Collections.unmodifiableMap(new HashMap<GenerationModelLevel,
                List<String>>());// default value
        m_DefaultBindingTypes = Collections.unmodifiableList(new ArrayList<String>());
        Map<GenerationModelLevel, List<String>> bindingTypes
                = new HashMap<GenerationModelLevel, List<String>>();

        try
        {
            IProductTypeProperties productTypeProperties = m_productType.getProductTypeProperties();
            if(productTypeProperties != null)
            {
                // Each key is the level's toString followed by ".bindingTypes". If a key appears
                // twice, the later value replaces the earlier one.
                String projKey = GenerationModelLevel.Project.toString() + "." + "bindingTypes";
                String intfKey = GenerationModelLevel.Interface.toString() + "." + "bindingTypes";
                String opKey = GenerationModelLevel.Operation.toString() + "." + "bindingTypes";
                String auxIntfKey = GenerationModelLevel.AuxInterface.toString() + "." + "bindingTypes";
                String auxOpKey = GenerationModelLevel.AuxOperation.toString() + "." + "bindingTypes";
                int numOfProperties = productTypeProperties.getPropertyCount();
                for(int i=0; i < numOfProperties; i++)
                {
                    IProductTypeProperty currProductTypeProperty = productTypeProperties.getProperty(i);
                    String currPropertyKey = currProductTypeProperty.getKey();
                    if(projKey.equals(currPropertyKey))
                    {
                        List<String> list = parseStringValue(currProductTypeProperty.getValue());
                        bindingTypes.put(GenerationModelLevel.Project, list);
                    }
                    else if(intfKey.equals(currPropertyKey))
                    {
                        List<String> list = parseStringValue(currProductTypeProperty.getValue());
                        bindingTypes.put(GenerationModelLevel.Interface, list);
                    }
                    else if (opKey.equals(currPropertyKey))
                    {
                        List<String> list = parseStringValue(currProductTypeProperty.getValue());
                        bindingTypes.put(GenerationModelLevel.Operation, list);
                    }
                    else if(auxIntfKey.equals(currPropertyKey))
                    {
                        List<String> list = parseStringValue(currProductTypeProperty.getValue());
                        bindingTypes.put(GenerationModelLevel.AuxInterface, list);
                    }
                    else if (auxOpKey.equals(currPropertyKey))
                    {
                        List<String> list = parseStringValue(currProductTypeProperty.getValue());
                        bindingTypes.put(GenerationModelLevel.AuxOperation, list);
                    }
                    else if("bindingTypes".equals(currPropertyKey))
                    {
                        // The plain key sets the default list; a later duplicate overwrites it.
                        m_DefaultBindingTypes = parseStringValue(currProductTypeProperty.getValue());
                    }   
                } 
            }
        }
        catch (ACMException acme)
        {
            throw new AIFGenerationException(acme);
        }
        // Reached only when parsing succeeded; it replaces the empty placeholder with a read-only
        // view of the parsed map.
        m_bindingTypes = Collections.unmodifiableMap(bindingTypes);
    }

    /**
     * Splits on ';', trims each token and drops blank ones. Example: " soap ; ;soapEAI" becomes
     * [soap, soapEAI], and null or "" becomes an empty list. The result is unmodifiable.
     */
    private List<String> parseStringValue(String s)
    {
        List<String> list = new ArrayList<>();
        s = s == null ? "": s;
        StringTokenizer st = new StringTokenizer(s, ";");
        while(st.hasMoreTokens())
        {
            String tkn = st.nextToken();
            tkn = tkn.trim();
            if(!"".equals(tkn))
            {
                list.add(tkn);
            }
        }
        return Collections.unmodifiableList(list);
    }

    /**
     * Returns true as soon as any requested level appears in the configured filter list. It
     * returns false for an empty request or when no "filter" property is set.
     */
    public boolean accept(EnumSet<ArtifactTypeFilterLevel> filters) throws AIFGenerationException
    {
        if(m_filters == null)
        {
            initFilterProperties();
        }

        boolean accepted = false;
        Iterator<ArtifactTypeFilterLevel> itr = filters.iterator();
        while(!accepted && itr.hasNext())
        {
            ArtifactTypeFilterLevel filter = itr.next();
            accepted = m_filters.contains(filter);
        }
        return accepted;
    }


    /**
     * Initialize the m_filters variable
     * @throws AIFGenerationException
     */
    private void initFilterProperties() throws AIFGenerationException
    {
        m_filters = new ArrayList<ArtifactTypeFilterLevel>();
        try
        {
            IProductTypeProperties productTypeProperties = m_productType.getProductTypeProperties();
            if(productTypeProperties != null)
            {
                // The value is split on ';' without trimming, so "OPERATION;BULK_OPERATION" works
                // but "OPERATION; BULK_OPERATION" fails. An empty value splits into one empty
                // token, which fails valueOf and raises the unrecognized-filter error.
                String filter = getProductTypeProperty("filter");
                if(filter != null)
                {
                    String[] filters = filter.split(";");
                    for(int i=0; i < filters.length; i++)
                    {
                        ArtifactTypeFilterLevel currFilter;
                        try
                        {
                            currFilter = Enum.valueOf(ArtifactTypeFilterLevel.class, filters[i]);
                        }
                        catch(IllegalArgumentException ilex)
                        {
                            // The error message names the offending token and this type's name.
                            throw new AIFGenerationException(LStr.make("msgUnrecognizedFilter", filters[i], getName()).toString());
                        }
                        m_filters.add(currFilter);
                    }
                }
            }
        }
        catch (ACMException acme)
        {
            throw new AIFGenerationException(acme);
        }
    }


    /**
     * Parse product type properties for service & binding filter
     * e.g. "binding:REST1.method=GET" - Displays only Operations of REST1 bindings with 
     * GET method.
     * @throws AIFGenerationException
     */
    private void initSelectors() throws AIFGenerationException
    {
        // Both maps are recreated on each call. Keys look like "binding:REST1.method" or
        // "service:REST1.name", and keys without either prefix are ignored.
        try
        {
            m_serviceSelectors = new HashMap<>();
            m_bindingSelectors = new HashMap<>();
            IProductTypeProperties props
                    = m_productType.getProductTypeProperties();
            if(props != null)
            {
                int numOfProperties = props.getPropertyCount();
                for(int i=0; i < numOfProperties; i++)
                {
                    IProductTypeProperty prop = props.getProperty(i);
                    String key = prop.getKey();
                    if(key.startsWith(SERVICE_PREFIX))
                    {
                        Selector selector = getSelector(prop, key, SERVICE_PREFIX);
                        // There is one selector per binding type and prefix; a later key for the
                        // same type replaces the earlier one, so only one condition per type is
                        // kept.
                        m_serviceSelectors.put(selector.bindingType, selector);
                    }
                    else if(key.startsWith(BINDING_PREFIX))
                    {
                        Selector selector = getSelector(prop, key, BINDING_PREFIX);
                        m_bindingSelectors.put(selector.bindingType, selector);
                    }
                }
            }
        }
        catch (ACMException acme)
        {
            throw new AIFGenerationException(acme);
        }
    }

    /**
     * Only the first dot after the prefix separates the binding type. Example:
     * "binding:REST1.restDetails.method" with value "GET" gives type "REST1" and access key
     * "restDetails.method". "binding:REST1" or "binding:REST1." gives a null access key.
     */
    private Selector getSelector(IProductTypeProperty prop, String key, String prefix) throws ACMException
    {
        // Cut the service: or binding: prefix
        key = key.substring(prefix.length());
        String value = prop.getValue();
        String bindingType = key;
        String accessKey = null;
        int x = bindingType.indexOf('.');
        // A dot at position 0 fails this test, so "binding:.name" yields the type ".name" with no
        // access key.
        if(x > 0)
        {
            bindingType = bindingType.substring(0, x);
            accessKey = key.substring(x+1);
            if("".equals(accessKey))
            {
                accessKey = null;
            }
        }
        return new Selector(bindingType, accessKey, value);
    }

    /**
     * Matches a service or binding property chain against a configured value
     */
    private class Selector
    {
        /**
         * Key under which the selector is stored and looked up in accept.
         */
        String bindingType;
        /**
         * When null, the model object itself is compared via String.valueOf.
         */
        String accessKey; // dot-separated bean property chain, e.g. name OR restDetails.method
        /**
         * Expected string, compared case-sensitively with equals.
         */
        String value;
        /**
         * Getter chain resolved on the first accept call and reused afterwards. The resolution is
         * based on the runtime classes of the first object evaluated.
         */
        Method[] accessMethods; // Used for caching

        Selector(String bindingType, String accessKey, String value)
        {
            this.bindingType = bindingType;
            this.accessKey = accessKey;
            this.value= value;
        }

        /**
         * Return true if the given service/binding is accepted.
         * 
         * @param mo Service or Binding
         * @return true if can be accepted
         * @throws AIFGenerationException 
         */
        boolean accept(ModelObject mo) throws AIFGenerationException
        {
            // Walks the access-key chain one step per name. Each step looks up the JavaBeans
            // property with that name on the current object's runtime class and calls its getter.
            // The final value is then compared as a string with the configured value.
            boolean res = false;
            try
            {
                Object o = mo;
                if(accessKey != null && accessKey.length() > 0)
                {
                    // The cache is stored only after the whole chain resolves. A null intermediate
                    // value causes getClass to throw, and that is reported through
                    // throwSelectorError.
                    if(accessMethods == null)
                    {
                        // Parse the functions chain
                        List<Method> methodList = new ArrayList<>();
                        String[] names = accessKey.split("\\.");
                        for(String name: names)
                        {
                            Class<? extends Object> cls = o.getClass();
                            BeanInfo bi = Introspector.getBeanInfo(cls);
                            PropertyDescriptor[] pds = bi.getPropertyDescriptors();
                            PropertyDescriptor cpd = null;
                            for(PropertyDescriptor pd: pds)
                            {
                                String pdName = pd.getName();
                                if(name.equals(pdName))
                                {
                                    cpd = pd;
                                    break;
                                }
                            }
    
                            if(cpd != null)
                            {
                                Method m = cpd.getReadMethod();
                                // The getter is invoked with no arguments; its result becomes the
                                // object examined by the next name in the chain.
                                o = m.invoke(o,(Object[])null);
                                methodList.add(m);
                            }
                            else
                            {
                                String msg = LStr.make("msgInvalidPropName",
                                        name, cls.getName()).toString();
                                // throwSelectorError always throws, so an unknown property name
                                // ends evaluation.
                                throwSelectorError(mo, null, msg);
                            }
                        }
                        int sz = methodList.size(); 
                        accessMethods = new Method[sz];
                        methodList.toArray(accessMethods);
                    }
                    else
                    {
                        // Later calls skip introspection. If an object's class does not declare a
                        // cached getter, invoke throws and the failure is reported as a selector
                        // error.
                        for(Method m: accessMethods)
                        {
                            o = m.invoke(o, (Object[])null);
                        }
                    }
                }
                // String.valueOf turns a null result into "null", so a configured value of "null"
                // matches a null property.
                String currentValue = String.valueOf(o);
                res = currentValue.equals(value);
            }
            catch(AIFGenerationException ge)
            {
                // Rethrown as-is so that the Throwable clause below does not wrap this class's own
                // errors a second time.
                throw ge;
            }
            catch(Throwable t)
            {
                // Any other failure, such as a reflection or introspection exception, becomes a
                // configuration error with the cause attached.
                throwSelectorError(mo, t, null);
            }
            return res;
        }

        /**
         * Builds one message from up to four localized parts: this type's name, the selector
         * expression and the service or binding name, the optional detail, and a hint naming the
         * interface or operation. It always throws and never returns.
         */
        private void throwSelectorError(ModelObject mo, Throwable t, String msg) throws AIFGenerationException
        {
            // Generic wording is used when the object is neither a Service nor a Binding.
            String firstName = "interface/operation";
            String secondName = "service/binding";
            if(mo instanceof Service)
            {
                Service svc = (Service)mo;
                secondName = "service " + svc.getName();
                firstName = "interface " + svc.getInterface().getName();
            }
            else if(mo instanceof Binding)
            {
                Binding bnd = (Binding)mo;
                secondName = "binding " + bnd.getName(); 
                firstName = "operation " + bnd.getOperation().getName();
            }
            String s1 = LStr.make("msgArtifactDefinitionError", getName()).toString();
            String s2 = ' ' + (LStr.make("msgCantEvalSelectorExpr", accessKey, secondName)).toString();
            String s3 = (msg == null) ? "" : ' ' + msg;
            String s4 = ' ' + LStr.make("msgFixGenConfig", firstName).toString();
            String s = s1 + s2 + s3 + s4;
            if(t == null)
            {
                throw new AIFGenerationException(s);
            }
            else
            {
                throw new AIFGenerationException(s, t);
            }
        }
    }
    
    public GenerationModelLevel getGenerationLevel() throws AIFGenerationException
    {
        try
        {
        	String s = m_productType.getSourceEntityType();
            // The source entity type must exactly match a GenerationModelLevel constant name. An
            // unknown name, or a null name (which makes valueOf throw NullPointerException), is
            // wrapped as AIFGenerationException.
            GenerationModelLevel glevel = Enum.valueOf(GenerationModelLevel.class,
            		s);
            return glevel;
        }
        catch (Exception acme)
        {
            throw new AIFGenerationException(acme);
        }
    }

    public boolean isInitiallySelected()
    {
        return m_initiallySelected;
    }
    
    /**
     * Returns the value of the first property with this key, or null if there is none.
     */
    public String getProperty (String propertyName) throws ACMException
    {
    	return getProductTypeProperty(propertyName);
    }
    
    /**
     * Linear scan that returns the first match. A null name or missing properties give null, and a
     * matching property with a null value also gives null.
     */
    private String getProductTypeProperty(String propertyName) throws ACMException
    {
        String res = null;
        if(propertyName != null)
        {
            IProductTypeProperties productTypeProperties = m_productType.getProductTypeProperties();
            if(productTypeProperties != null)
            {
                int numOfProperties = productTypeProperties.getPropertyCount();
                for(int i=0; i < numOfProperties; i++)
                {
                    IProductTypeProperty currProductTypeProperty = productTypeProperties.getProperty(i);
                    String currPropertyKey = currProductTypeProperty.getKey();
                    if(propertyName.equals(currPropertyKey))
                    {
                        res = currProductTypeProperty.getValue();
                        break;
                    }
                }
            }
        }
        return res;
    }

}
