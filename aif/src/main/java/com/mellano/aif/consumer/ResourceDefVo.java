package com.mellano.aif.consumer;

import com.mellano.aif.datamodel.BindingType;
import com.mellano.config.CNode;

/**
 * Description, capabilities, etc. of a resource
 */
public class ResourceDefVo implements Cloneable
{
	private static final long serialVersionUID = 8013249908290957151L;

	/**
	 * Object.clone is shallow, so the copy shares the arrays and the CNode with the original.
	 */
	@Override
	protected ResourceDefVo clone() throws CloneNotSupportedException
	{
		return (ResourceDefVo) super.clone();
	}

	/**
	 * Each capability flag is a distinct single bit, and flags are combined with bitwise OR into
	 * m_CapabilityFlags. For example, RES_FLAG_SA | RES_FLAG_GLOBAL = 0x5, and either bit can
	 * still be tested on its own.
	 */
	public static final int RES_FLAG_GLOBAL        = 0x4;

    public static final int RES_FLAG_NOCONNOBJ     = 0x1000;
    /**
     * Server Authenicated If this flag is not set. The resource must be Client
     * authenticated
     * 
     * When you specify a username and password for a resource and only want to
     * use the username provided from the client side and the password provided
     * by the administration, specify client authenticated.
     * 
     * When you specify a username and password for a resource specifying this
     * means that only the administrative defined username and password will be
     * used for the connection!!
     */

    public static final int RES_FLAG_SA            = 0x1;

    /** Client authenticated */
    public static final int RES_FLAG_CA            = 0x2;

    /**
     * If this flag is set, the property old refers to the component itself (not
     * doc path)
     * This option is used with WS connections, to set a "wsComponent" property as part of the target port property.
     * this information is used by the WS binding at "getExternalOperations" in order to understand how to interpret the service descriptor
     */
    public static final int RES_FLAG_SVCDEF        = 0x8;

    /** Indicate to the UI that the qualifiers will be passed to UI as a map */
    public static final int RES_FLAG_ENUMQUAL      = 0x10;

    /**
     * Can't access from UI - used when a resource is used both from CM and
     * ResourceFinder
     */
    public static final int RES_FLAG_NOUI          = 0x20;

    /** Signal that the params should be sent in ordered list and not by name */
    public static final int RES_FLAG_POSPARAMS     = 0x40;

    /**
     * 
     * Marks the resource on which InstanceDefVo values are merged to connection object
     *  by adding ConnectionSpec.setDefaultProperty(instancePropName, value)
     */
    public static final int RES_FLAG_MERGEINSTANCEINFO = 0x80;

    /**
     * Marks the Web Services connection resource definition.
     * Resource of this type will be sent to the Web Services General Domain 
     * Adapter Confuiguration "wsDomainAdapterConn" configuration node
     */
    public static final int RES_FLAG_WSCONN = 0x100;

    /**
     * This is the shared zero-length default, so the getters return an empty array rather than
     * null after the no-arg constructor. One instance can be shared because a zero-length array
     * has no elements to change.
     */
    static final String[] EMPTY_STRING_ARRAY = new String[0];

    /**
     * The node from which the resource definition has been read.
     */
    private CNode m_ResourceConfigNode;
    
    /**
     * The type of binding which uses this resource type.
     */
    private BindingType m_BindingType;
    
    /**
     * The type of the resource.
     */
    private ResourceType m_ResourceType;
    /**
     * The name of the resource definition (section name in the properties file).
     */
    private String m_ResourceName;
    
    /**
     * The description for the resource type.
     */
    private String m_Description;
    
    /**
     * Resource capabilities.
     */
    private int m_CapabilityFlags;
    
    /**
     * Resource qualifier titles.
     */
    private String[] m_QualifierTitles = EMPTY_STRING_ARRAY;
    
    /**
     * Resource commands.
     */
    private String[] m_Commands = EMPTY_STRING_ARRAY;
    
    /**
     * Resource operation class name.
     */
    private String m_ClassName;

    /**
     * Creates an empty resource definition.
     */
    public ResourceDefVo()
    {
    }

    /**
     * Constructor of the resource definition.
     * @param type resource binding type.
     * @param resType resource type.
     * @param description description of the resource definition.
     * @param className resource operation class name.
     * @param flags resource capabilities.
     * @param titles resource qualifier titles.
     * @param commands resource commands.
     */
    public ResourceDefVo(BindingType type, ResourceType resType,
            String description, String className, int flags, String[] titles,
            String[] commands)
    {
        // The arrays are stored as passed, without copying, and a null argument replaces the empty
        // default. The getters hand back these same references, so changes through them are seen
        // by every holder. This constructor leaves the resource name null.
        m_BindingType      = type;
        m_ResourceType     = resType;
        m_Description      = description;
        m_CapabilityFlags  = flags;
        m_QualifierTitles  = titles;
        m_Commands         = commands;
        m_ClassName        = className;
    }

    /**
     * Constructor of the resource definition.
     * @param name resource definition name.
     * @param type resource binding type.
     * @param resType resource type.
     * @param description description of the resource definition.
     * @param className resource operation class name.
     * @param flags resource capabilities.
     * @param titles resource qualifier titles.
     * @param commands resource commands.
     */
    public ResourceDefVo(String name, BindingType type, ResourceType resType,
            String description, String className, int flags, String[] titles,
            String[] commands)
    {
        // Neither constructor sets the config node; it stays null until setConfigNode is called.
        this(type, resType, description, className, flags, titles, commands);
        m_ResourceName    = name;
    }

    /**
     * The name of the resource definition.
     * @return the name of the resource definition.
     */
    String getResourceName()
    {
        return m_ResourceName;
    }

    /**
     * Set the name of the resource definition.
     * @param name the name of the resource definition.
     */
    void setResourceName(String name)
    {
        m_ResourceName = name;
    }
     
    /**
     * Sets the configuration node from which the resource definition has been 
     * read.
     * @param config the configuration node of the resource definition.
     */
    void setConfigNode(CNode config)
    {
    	m_ResourceConfigNode = config;
    }

    /**
     * 
     * @return the configuration node from which the resource definition has been 
     * read.
     */
    CNode getConfigNode()
    {
        return m_ResourceConfigNode;
    }

    /**
     * 
     * @return the type of binding which uses this resource type.
     */
    public BindingType getBindingType()
    {
        return m_BindingType;
    }
    
    /**
     * 
     * @return the type of the resource.
     */
    public ResourceType getResourceType()
    {
        return m_ResourceType;
    }
    
    /**
     * 
     * @return the name of the resource operation's class.
     */
    public String getClassName()
    {
        return m_ClassName;
    }
    
    /**
     * 
     * @return the description for the resource type.
     */
    public String getDescription()
    {
        return m_Description;
    }
    
    /**
     * 
     * @return the resource's commands.
     */
    public String[] getCommands()
    {
        return m_Commands;
    }
    
    /**
     * 
     * @return the resource's qualifier titles, used to configure the resource
     * type's instances.
     */
    public String[] getQualifierTitles()
    {
        return m_QualifierTitles;
    }
    
    /**
     * 
     * @return the resource's capabilities.
     */
    public int getCapabilityFlags()
    {
        return m_CapabilityFlags;
    }
    
    /**
     * Determines if the resource may be declared as global as apposed to as 
     * server or client.
     * @return <code>true</code> if the resource may be declared as global as 
     * well as server or client, <code>false</code> otherwise.
     */
    public boolean isGlobal()
    {
        // This is the same test as isFlagSet(RES_FLAG_GLOBAL).
        return (getCapabilityFlags() & RES_FLAG_GLOBAL) != 0;
    }
    
    /**
     * 
     * @param flag the flag which should be tested.
     * @return <code>true</code> If the resource has the specified flag, 
     * <code>false</code> otherwise.
     */
    public boolean isFlagSet(int flag)
    {
        // Returns true if any bit of the mask is set, not all of them. isFlagSet(RES_FLAG_SA |
        // RES_FLAG_CA) is true when only RES_FLAG_SA is present, and isFlagSet(0) is always false.
        return (getCapabilityFlags() & flag) != 0;
    }

    /**
     * Returns true if it is a server specific connection.
     * @return true if it is a server specific connection.
     */
    public boolean isServer()
    {
        // Only the server-authenticated bit is tested; RES_FLAG_CA is not consulted. Per the
        // RES_FLAG_SA rule, a resource without this bit is client authenticated.
        return (getCapabilityFlags() & RES_FLAG_SA) != 0;
    }
    
    /**
     * Returns true if it is a WebService connection.
     * @return true if it is a WebService connection.
     */
    public boolean isWSConnection()
    {
        return (getCapabilityFlags() & RES_FLAG_WSCONN) != 0;
    }

}
