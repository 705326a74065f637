package com.mellano.aif.datamodel;

import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.LStr;
import com.mellano.aif.configuration.ConfigurationAdapter;
import com.mellano.aif.configuration.ConfigurationManager;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The abstract base class for object model classes, defining the interface
 * for some common object model operations.
 *
 */
public abstract class ModelObject implements Cloneable, Serializable, ProblemReportHandler {

    private static final long serialVersionUID = 1L;

    public static final ModelObject[] EMPTY_ARRAY = new ModelObject[]{};

    private transient ObjectState m_State = new ObjectState();

    private static String s_DefaultCustomizationLevel = "0";
    private String m_CustomizationLevel = null;
    private String m_BaseCustomizationLevel = null;
    /**
     * Starts as an empty read-only map, so getCurrentLevelCustomized returns non-null until null
     * is set.
     */
    private Map<String, Object> m_LastCustomized = Collections.unmodifiableMap(
            new HashMap<String, Object>());
    private transient List<ChangeHandler> m_Listeners = new ArrayList<>();

    private int m_listenersDisabled = 0;
	
	private static final Logger LOGGER = Logger.getLogger("com.mellano.aif.datamodel");

    /**
     * Protected constructor for ModelObject
     */
    protected ModelObject() {
    }

    /**
     * Getter method for the object name
     */
    public abstract String getName();

    /**
     * Getter method for ObjectState
     */
    public ObjectState getState() {
        return m_State;
    }

    /**
     * Setter method for ObjectState
     * @param state  the state to be set on this model object
     */
    public void setState(ObjectState state) {
        m_State = state;
    }
    
    /**
     * Marks this object as having changed (dirty) and notifies any registered
     * listeners of the change, passing a reference to this changed object.
     * Should be inserted into all "set" methods to notify listeners of data
     * changes
     *
     * @see com.mellano.aif.datamodel.ChangeHandler for details on listeners
     */
    protected void change() {
        // The dirty flag is set even while listeners are disabled; only the notification is
        // suppressed.
        m_State.setDirty(true);
        notifyListeners();
    }

    /**
     * Notifies any registered listeners of the change, passing a reference to
     * the changed object
     *
     * @param mo  the model object which has changed
     *
     * @see com.mellano.aif.datamodel.ChangeHandler for details on listeners
     */
    @Override
    public void changed(ModelObject mo) {
        notifyListeners(mo);
    }
    
    /**
     * Notifies the listeners to this ModelObject that this object has changed
     */
    public void notifyListeners() {
        notifyListeners(this);
    }
    
    @Override
	public void notifyProblems(ArrayList<ModelProblem> problems) {
    	if (m_listenersDisabled> 0 || m_Listeners==null)
			return;
		for (int i=0; i< m_Listeners.size(); i++) {
			// Only listeners that also implement ProblemReportHandler receive problem reports.
			if (m_Listeners.get(i) instanceof ProblemReportHandler) {
				try {
					ProblemReportHandler pr= (ProblemReportHandler) m_Listeners.get(i); 
				    pr.notifyProblems(problems);
				}  catch (Exception e) { 
					StringBuffer b = new StringBuffer();
					b.append(e.getMessage()+"\n");
					StackTraceElement[] ste = e.getStackTrace();
					for (int j = 0; j < ste.length; j++) {	
					   b.append(ste[j].toString()+"\n");
					}
					LOGGER.log(LogLevel.DEBUG, b.toString()); 
				}
			}
			// TODO reduce the size of this list if we encounter all the
			// object that we know about that wre suppose to handle the event
			// but do not, such as complex states that do not implement ChangeHandler
		}	
	}

    /**
     * Notifies any registered listeners that the passed object has changed
     *
     * @param mo  the model object which has changed
     *
     * @see com.mellano.aif.datamodel.ChangeHandler for details on listeners
     */
    public void notifyListeners(ModelObject mo) {
        if (m_listenersDisabled > 0 || m_Listeners==null)
            return;
        // A failing listener is logged at DEBUG and does not stop the others. The size is reread
        // on each pass, so listeners added during a callback are also called in this pass.
        for (int i = 0; i < m_Listeners.size(); i++) {
            ChangeHandler ch = m_Listeners.get(i);
            try {
                ch.changed(mo);
            } catch (Exception e) {
                StringBuffer b = new StringBuffer();
                b.append(e.getMessage()+"\n");
				StackTraceElement[] ste = e.getStackTrace();
				for (int j = 0; j < ste.length; j++) {   
				   b.append(ste[j].toString()+"\n");
				}
				LOGGER.log(LogLevel.DEBUG, b.toString());
            }
            // TODO reduce the size of this list if we encounter all the
            // object that we know about that wre suppose to handle the change
            // but do not, such as complex states that do not implement ChangeHandler
        }
    }

    public int disableListeners() {
        return ++m_listenersDisabled;
    }

    public int enableListeners() {
        // Calls may nest: each disableListeners needs a matching enableListeners before
        // notifications resume, and extra enable calls stop at 0. Notifications suppressed in the
        // meantime are not replayed.
        m_listenersDisabled = Math.max(0, --m_listenersDisabled);
        return m_listenersDisabled;
    }

    /**
     * Add a listener for future data changes or state changes to this
     * object
     *
     * @param ch  the listener to add to this object's listener list
     *
     * @see com.mellano.aif.datamodel.ChangeHandler for details on listeners
     */
    public void addListener(ChangeHandler ch) {
        if (ch != null) {
            // Matching uses equals, so an equal listener replaces the existing entry at its
            // position. This keeps out duplicates and preserves registration order; null is
            // ignored.
            int x = m_Listeners.indexOf(ch);
            if (x >= 0)
                m_Listeners.set(x, ch);
            else
                m_Listeners.add(ch);
        }
    }

    /**
     * Remove a data listener for future data changes or state changes to this
     * object
     *
     * @param ch the listener to remove from this object's listener list
     *
     * @see com.mellano.aif.datamodel.ChangeHandler for details on listeners
     */
    public void removeListener(ChangeHandler ch) {
        m_Listeners.remove(ch);
    }

    /**
     * Perform a clone operation for this object
     * @return
     */
    @Override
    public Object clone() {
        try {
            ModelObject copy = (ModelObject) super.clone();
            copy.m_State = new ObjectState();
            // The copy gets its own list holding the same listeners, so a later add or remove on
            // one does not touch the other. The state is fresh rather than shared.
            copy.m_Listeners = new ArrayList<>(m_Listeners);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new Error(); // should not get here
        }
    }

    /**
     * Getter method for the customization level for this ModelObject
     */
    public int getCustomizationLevel() {
        if (m_CustomizationLevel == null || m_CustomizationLevel.length() == 0)
            return // use configuration component
            getDefaultCustomizationLevel();
        else {
            // Values set through _setCustomizationLevelString are not checked, so a non-numeric
            // string throws NumberFormatException here.
            return Integer.parseInt(m_CustomizationLevel);
        }
    }

    /*
     * Setter method for the customization level for this ModelObject
     *
     * @param customizationLevel
     */
    public void setCustomizationLevel(int customizationLevel) {
        m_CustomizationLevel = String.valueOf(customizationLevel);
    }
    
    /*
     * Gets the default customization level
     * If there is an error reading the cust level from the configuration,
     * we report it out and use zero as the default cust lvl
     */
   public static int getDefaultCustomizationLevel() {
		// Any failure, including a non-numeric configured value, falls back to 0. The
		// configuration is read again on every call.
		int defaultCustomizationLevel =  0;
    	try 
		{
			ConfigurationAdapter adapter =  ConfigurationManager.getAifConfigurationManager().getConfigurationAdapter();
			if (adapter != null)
			{
				String s = adapter.getCustomizationLevel();
				if (s!=null && s.length()>0)
					defaultCustomizationLevel = Integer.parseInt(adapter.getCustomizationLevel());
			}  	
		} catch (Exception e)   {System.out.println ("Failed to initialize default customization level - using 0. "+e.getMessage()); }
		return defaultCustomizationLevel;
	}

    /*
     * Getter method for the base customization level for this ModelObject
     */
    public int getBaseCustomizationLevel() {
        if (m_BaseCustomizationLevel == null || m_BaseCustomizationLevel.length() == 0)
            return // use configuration component
            getDefaultCustomizationLevel();
        else {
            // Same fallback and parsing rules as getCustomizationLevel.
            return Integer.parseInt(m_BaseCustomizationLevel);
        }
    }

    /*
     * Setter method for the base customization level for this ModelObject
     *
     * @param base customization level
     */
    public void setBaseCustomizationLevel(int baseCustomizationLevel) {
        m_BaseCustomizationLevel = String.valueOf(baseCustomizationLevel);
    }

    public String _getCustomizationLevelString()
    {
        if(m_CustomizationLevel == null || m_CustomizationLevel.length() == 0)
            return String.valueOf(getDefaultCustomizationLevel());
        else
            return m_CustomizationLevel;
    }

    public void _setCustomizationLevelString(String customizationLevel)
    {
        m_CustomizationLevel = customizationLevel;
    }

    public String _getBaseCustomizationLevelString()
    {
        if(m_BaseCustomizationLevel == null || m_BaseCustomizationLevel.length() == 0)
            return String.valueOf(getDefaultCustomizationLevel());
        else
            return m_BaseCustomizationLevel;
    }

    public void _setBaseCustomizationLevelString(String baseCustomizationLevel)
    {
        m_BaseCustomizationLevel = baseCustomizationLevel;
    }
    
    public static void setDefaultCustomizationLevel(String level) {
    	s_DefaultCustomizationLevel = level;
    }

    /**
     * Serializer method for this ModelObject
     *
     * @param out writes the default object stream
     * @throws IOException
     */
    private void writeObject(ObjectOutputStream out)
            throws IOException {
        out.defaultWriteObject();
    }

    /**
     * Reader method for this ModelObject
     *
     * @param in
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // On deserialization, transient fields are not restored and field initializers do not run.
        // Without these assignments both fields would be null, and listeners are never carried
        // through serialization.
        m_State = new ObjectState();
        m_Listeners = new ArrayList<>();
    }

    public void copyListeners(ModelObject destination)
    {
        // Shares the same list object, not a copy. A listener added to or removed from either
        // object afterwards affects both.
        if(destination != null)
           destination.m_Listeners = m_Listeners;
    }
    
    
    public Map<String, Object> getCurrentLevelCustomized()
    {
        return m_LastCustomized;
    }
    
    
    public void setCurrentLevelCustomized(Map<String, Object> lastCustomized)
    {
        // The map is wrapped, not copied, so later changes made through the caller's map stay
        // visible here. Null is kept as null, so the getter can then return null.
        m_LastCustomized = lastCustomized == null ? null :
            Collections.unmodifiableMap(lastCustomized);
    }

    /**
     * Checks to see if a provider profile is a None profile or other type of profile
     * When a none profile is supplied - don't do any template processing
     *
     * @param profileName
     * @return
     */
    public static boolean isNoneProviderProfile(String profileName) {
        boolean isProfile;
        if (profileName!=null) profileName = profileName.trim();
        // True for null, for text that is blank after trimming, or for text equal to
        // LStr.make("enumNone"). For example, "  " and null both count as None.
        isProfile = profileName != null && profileName.length() > 0 && !profileName.equals(LStr.make("enumNone").toString());
        return !isProfile;
    }
}
