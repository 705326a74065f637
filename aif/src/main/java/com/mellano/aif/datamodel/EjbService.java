package com.mellano.aif.datamodel;

/**
 * EjbService is a subclass of Service, that represents EJB Service
 */
 public class EjbService extends Service
 {
  private static final long serialVersionUID = 1L;
  /**
   * Each of these starts as "" and its setter maps null to "" and trims, so the getters never
   * return null.
   */
  private String m_RemoteClassName   = "";
  private String m_HomeClassName     = "";
  private String m_JndiHomeLookupName = "";
  private boolean m_Local = false;

    /** 
     * Create a new EjbService object.
     * @param name the logical name of the created object
     */
    public EjbService(String name)
    {
      // The service type is fixed to EJB for every instance.
      super(name, ServiceType.EJB);
    }

	
    /**
     * Returns the Remote Class Name.
     * @return String
     */
    public String getRemoteClassName() {
        return m_RemoteClassName;
    }
	

    /** 
     * This method set the remote Class Name On service
     * @param String remoteClassName
     */
    public void setRemoteClassName(String remoteClassName) {
      if (remoteClassName == null) remoteClassName = "";
      // Trimmed so stray whitespace does not become part of the class name.
      m_RemoteClassName = remoteClassName.trim();
      change();
    }

    /**
     * Returns the home Class Name.
     * @return String
     */
    public String getHomeClassName() {
        return m_HomeClassName;
    }

    /** 
     * This method sets the home Class Name On the service
     * @param java.lang.String homeClassName
     */
    public void setHomeClassName(java.lang.String homeClassName) {
      if (homeClassName == null) homeClassName = "";
      m_HomeClassName = homeClassName.trim();
      change();
    }

    /**
     * Returns the home Jndi Lookup Name.
     * @return String
     */
    public String getJndiHomeLookupName() {
        return m_JndiHomeLookupName;
    }

    /** 
     * This method set the Jndi Lookup Name On the service
     * @param java.lang.String jndiHomeLookupName
     */
    public void setJndiHomeLookupName(java.lang.String jndiHomeLookupName) {
     if (jndiHomeLookupName == null) jndiHomeLookupName = "";
     m_JndiHomeLookupName = jndiHomeLookupName.trim();
     change();
    }

    /**
     * Returns true if we are using local interfaces, otherwise false.
     * @return boolean
     */
    public boolean isLocal() {
        return m_Local;
    }

    /** 
     * This method specifies the interface type for EJBs
     * (i.e. java remote or java local interfaces)
     * @param boolean local
     */
    public void setLocal(boolean local) {
      // True selects local interfaces, false remote ones.
      this.m_Local = local;
      change();
    }


    /* (non-Javadoc)
     * @see Service#toString()
     */
    public String toString() 
    {
        StringBuffer sb = new StringBuffer();
        sb.append("EjbService( "+super.toString());
        sb.append(", RemoteClassName = "+m_RemoteClassName);
        sb.append(", HomeClassName = "+m_HomeClassName);
        sb.append(", JndiHomeLookupName = "+m_JndiHomeLookupName);
        sb.append(", Local = "+m_Local);
        sb.append(")");
        return sb.toString();
    }


 }
