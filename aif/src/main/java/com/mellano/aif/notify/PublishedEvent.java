package com.mellano.aif.notify;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * An event that will be published to a topic via a publisher.
 */
public class PublishedEvent
    implements Input
{
    private static final long serialVersionUID = 2797686880419442793L;
    
    /**
     * The name of the event *id* in the event input.
     */
    public static final String ID = "id";
    
    /**
     * The name of the event *eventName* in the event input.
     */
    public static final String EVENT_NAME = "eventName";
    
    /**
     * The name of the event *timestamp* in the event input.
     */
    public static final String TIMESTAMP = "timestamp";
    
    /**
     * The name of the event *parentId* in the event input.
     */
    public static final String PARENT_ID = "parentId";
    
    /**
     * The name of the event *entityType* in the event input.
     */
    public static final String ENTITY_TYPE = "entityType";
    
    /**
     * The name of the event *entityId* in the event input.
     */
    public static final String ENTITY_ID = "entityId";
    
    /**
     * The name of the event *username* in the event input.
     */
    public static final String USERNAME = "username";
    
    /**
     * The name of the event *onBehalfOf* in the event input.
     */
    public static final String ON_BEHALF_OF = "onBehalfOf";
    
    /**
     * The id of the event.
     */
    private String m_Id;
    
    /**
     * The name of the event.
     */
    private String m_EventName;
    
    /**
     * The date the event was made.
     */
    private Date m_Timestamp;
    
    /**
     * The identifier of the event that started
     * a tree of events.
     */
    private String m_ParentId;
    
    /**
     * The type of the entity the event is 
     * associated with.
     */
    private String m_EntityType;
    
    /**
     * The id of the entity associated with the
     * event; should be unique for the entity
     * type.
     */
    private String m_EntityId;
    
    /**
     * The user that caused the event. If the user
     * used an alias then this is the alias.
     */
    private String m_Username;
    
    /**
     * If the user was in fact using an Alias
     * then this is the name of the user that
     * Username is to be performed on behalf of.
     */
    private String m_OnBehalfOf;
    
    /**
     * The list of events, if any, associated with
     * this event. The list is empty by default,
     * until the first event is added.
     */
    private List m_AssociatedEvents = Collections.EMPTY_LIST;
    
    /**
     * True if the event is associated with another;
     * false otherwise.
     */
    private boolean m_Associated;
    
    /**
     * A MapInput object in which all this event's
     * key-value pairs are actually stored.
     */
    private MapInput m_MapInput = new MapInput();
    
    /**
     * Creates the event; the constructor is package private.
     * 
     * @param id The id of the event.
     * @param eventName The name of the event.
     * @param timestamp The date the event was made.
     */
    PublishedEvent(String id, String eventName, Date timestamp)
    {
        // Each header value is kept twice: in a field for the typed getter, and in m_MapInput
        // under its key constant, so getId() and getString(ID) agree. The timestamp is stored with
        // setDate, so read it back with getDate(TIMESTAMP), not getString.
        m_Id = id;
        setString(ID, id);
        m_EventName = eventName;
        setString(EVENT_NAME, eventName);
        m_Timestamp = timestamp;
        setDate(TIMESTAMP, timestamp);
    }
    
    /**
     * Returns the id of the event.
     * 
     * @return The id of the event.
     */
    public String getId()
    {
        return m_Id;
    }
    
    /**
     * Returns the name of the event.
     * 
     * @return The name of the event.
     */
    public String getEventName()
    {
        return m_EventName;
    }
    
    /**
     * Returns the date the event was made.
     * 
     * @return The date the event was made.
     */
    public Date getTimestamp()
    {
        // The stored Date itself is returned, so changing it alters what getTimestamp reports
        // afterwards.
        return m_Timestamp;
    }
    
    /**
     * Returns the identifier of the event that started
     * a tree of events.
     * 
     * @return The identifier of the event that started
     * a tree of events.
     */
    public String getParentId()
    {
        return m_ParentId;
    }
    
    /**
     * @param parentId The identifier of the event that started
     * a tree of events.
     */
    public void setParentId(String parentId)
    {
        // The header setters keep field and map in step. Writing a key constant such as PARENT_ID
        // through setString updates only the map, and getParentId still returns the old field
        // value.
        m_ParentId = parentId;
        setString(PARENT_ID, parentId);
    }
    
    /**
     * Returns the type of the entity this event is 
     * associated with.
     * 
     * @return The type of the entity this event is 
     * associated with.
     */
    public String getEntityType()
    {
        return m_EntityType;
    }
    
    /**
     * @param entityType The type of the entity this event 
     * is associated with.
     */
    public void setEntityType(String entityType)
    {
        m_EntityType = entityType;
        setString(ENTITY_TYPE, entityType);
    }
    
    /**
     * Returns the id of the entity associated with this
     * event. The id should be unique within the entity
     * type.
     * 
     * @return The id of the entity associated with this
     * event.
     */
    public String getEntityId()
    {
        return m_EntityId;
    }
    
    /**
     * @param entityId The id of the entity associated with this
     * event.
     */
    public void setEntityId(String entityId)
    {
        m_EntityId = entityId;
        setString(ENTITY_ID, entityId);
    }
    
    /**
     * Return the user that caused the event. If the user
     * used an alias then this is the alias.
     * 
     * @return The user that caused the event. If the user
     * used an alias then this is the alias.
     */
    public String getUsername()
    {
        return m_Username;
    }
    
    /**
     * @param username The user that caused the event. If the user
     * used an alias then this is the alias.
     */
    public void setUsername(String username)
    {
        m_Username = username;
        setString(USERNAME, username);
    }
    
    /**
     * Returns the name of the user on whose behalf
     * the Username is performing the operation, if
     * the username is an alias.
     * 
     * @return The name of the user on whose behalf
     * the Username is performing the operation, if
     * the username is an alias.
     */
    public String getOnBehalfOf()
    {
        return m_OnBehalfOf;
    }
    
    /**
     * @param onBehalfOf The name of the user on whose behalf
     * the Username is performing the operation, if
     * the username is an alias.
     */
    public void setOnBehalfOf(String onBehalfOf)
    {
        m_OnBehalfOf = onBehalfOf;
        setString(ON_BEHALF_OF, onBehalfOf);
    }
    
    /**
     * Adds an event associated with this event.
     * 
     * @param associatedEvent An event associated 
     * with this event.
     */
    public void addAssociatedEvent(PublishedEvent associatedEvent)
    {
        // Create the list only when needed.
        if ( m_AssociatedEvents.isEmpty() ) 
        {
            // Collections.EMPTY_LIST is shared and rejects add, so it is replaced by a private
            // ArrayList before the first add. Nothing removes from the list afterwards, so it is
            // never empty again and the replacement happens only once per event.
            m_AssociatedEvents = new ArrayList();
        }
        
        // No duplicate check is made, so the same event added twice appears twice in the list.
        m_AssociatedEvents.add(associatedEvent);
        
        // The associated event is flagged as associated, and
        // its parent id is set.
        associatedEvent.m_Associated = true;
        // Like the flag set just above, which has no public setter and is set only here, this
        // writes into the child. It puts this event's id into the child's field and its PARENT_ID
        // map entry, replacing any parent id the child had. An event added to two parents ends up
        // with the second parent's id.
        associatedEvent.setParentId(m_Id);
    }
    
    /**
     * Returns all of the events associated with this
     * event.
     * 
     * @return All of the events associated with this
     * event.
     */
    public PublishedEvent[] getAssociatedEvents()
    {
        // A new array sized to the list is built on each call, so callers may change it without
        // touching the stored list. With no associated events it has length zero, never null.
        PublishedEvent[] arr = new 
            PublishedEvent[m_AssociatedEvents.size()];
        return (PublishedEvent[])m_AssociatedEvents.toArray(arr);
    }
    
    /**
     * Whether this event is associated with another or not.
     * 
     * @return True if this event is associated with another;
     * false otherwise.
     */
    public boolean isAssociated()
    {
        // True only once this event has been passed to another event's addAssociatedEvent, and it
        // stays true from then on.
        return m_Associated;
    }
    
    /**
     * @see com.mellano.aif.notify.Input#getBoolean(java.lang.String)
     */
    public boolean getBoolean(String key)
    {
        // Every typed getter and setter below forwards to m_MapInput, the only store of key-value
        // pairs. What a missing key or a type mismatch does is decided there.
        return m_MapInput.getBoolean(key);
    }

    /**
     * @see com.mellano.aif.notify.Input#getBooleans(java.lang.String)
     */
    public boolean[] getBooleans(String key)
    {
        return m_MapInput.getBooleans(key);
    }

    /**
     * @see com.mellano.aif.notify.Input#getDate(java.lang.String)
     */
    public Date getDate(String key)
    {
        return m_MapInput.getDate(key);
    }

    /**
     * @see com.mellano.aif.notify.Input#getDates(java.lang.String)
     */
    public Date[] getDates(String key)
    {
        return m_MapInput.getDates(key);
    }

    /**
     * @see com.mellano.aif.notify.Input#getDouble(java.lang.String)
     */
    public double getDouble(String key)
    {
        return m_MapInput.getDouble(key);
    }

    /**
     * @see com.mellano.aif.notify.Input#getDoubles(java.lang.String)
     */
    public double[] getDoubles(String key)
    {
        return m_MapInput.getDoubles(key);
    }

    /**
     * @see com.mellano.aif.notify.Input#getInput(java.lang.String)
     */
    public Input getInput(String key)
    {
        return m_MapInput.getInput(key);
    }

    /**
     * @see com.mellano.aif.notify.Input#getInputs(java.lang.String)
     */
    public Input[] getInputs(String key)
    {
        return m_MapInput.getInputs(key);
    }

    /**
     * @see com.mellano.aif.notify.Input#getInt(java.lang.String)
     */
    public int getInt(String key)
    {
        return m_MapInput.getInt(key);
    }

    /**
     * @see com.mellano.aif.notify.Input#getInts(java.lang.String)
     */
    public int[] getInts(String key)
    {
        return m_MapInput.getInts(key);
    }

    /**
     * @see com.mellano.aif.notify.Input#getLong(java.lang.String)
     */
    public long getLong(String key)
    {
        return m_MapInput.getLong(key);
    }

    /**
     * @see com.mellano.aif.notify.Input#getLongs(java.lang.String)
     */
    public long[] getLongs(String key)
    {
        return m_MapInput.getLongs(key);
    }

    /**
     * @see com.mellano.aif.notify.Input#getObject(java.lang.String)
     */
    public Serializable getObject(String key)
    {
        return m_MapInput.getObject(key);
    }

    /**
     * @see com.mellano.aif.notify.Input#getObjects(java.lang.String)
     */
    public Serializable[] getObjects(String key)
    {
        return m_MapInput.getObjects(key);
    }

    /**
     * @see com.mellano.aif.notify.Input#getString(java.lang.String)
     */
    public String getString(String key)
    {
        return m_MapInput.getString(key);
    }

    /**
     * @see com.mellano.aif.notify.Input#getStrings(java.lang.String)
     */
    public String[] getStrings(String key)
    {
        return m_MapInput.getStrings(key);
    }

    /**
     * @see com.mellano.aif.notify.Input#getValue(java.lang.String)
     */
    public Serializable getValue(String key)
    {
        return m_MapInput.getValue(key);
    }

    /**
     * @see com.mellano.aif.notify.Input#keysIterator()
     */
    public Iterator keysIterator()
    {
        // Keys written by the constructor and the header setters, such as ID and TIMESTAMP, come
        // back along with keys added by callers.
        return m_MapInput.keysIterator();
    }
    
    /**
     * @see com.mellano.aif.notify.Input#setBoolean(java.lang.String, boolean)
     */
    public void setBoolean(String key, boolean value)
    {
        m_MapInput.setBoolean(key,value);
    }

    /**
     * @see com.mellano.aif.notify.Input#setBooleans(java.lang.String, boolean[])
     */
    public void setBooleans(String key, boolean[] values)
    {
        m_MapInput.setBooleans(key,values);
    }

    /**
     * @see com.mellano.aif.notify.Input#setDate(java.lang.String, java.util.Date)
     */
    public void setDate(String key, Date value)
    {
        m_MapInput.setDate(key,value);
    }

    /**
     * @see com.mellano.aif.notify.Input#setDates(java.lang.String, java.util.Date[])
     */
    public void setDates(String key, Date[] values)
    {
        m_MapInput.setDates(key,values);
    }

    /**
     * @see com.mellano.aif.notify.Input#setDouble(java.lang.String, double)
     */
    public void setDouble(String key, double value)
    {
        m_MapInput.setDouble(key,value);
    }

    /**
     * @see com.mellano.aif.notify.Input#setDoubles(java.lang.String, double[])
     */
    public void setDoubles(String key, double[] values)
    {
        m_MapInput.setDoubles(key,values);
    }

    /**
     * @see com.mellano.aif.notify.Input#setInput(java.lang.String, com.mellano.aif.notify.Input)
     */
    public void setInput(String key, Input value)
    {
        m_MapInput.setInput(key,value);
    }

    /**
     * @see com.mellano.aif.notify.Input#setInputs(java.lang.String, com.mellano.aif.notify.Input[])
     */
    public void setInputs(String key, Input[] values)
    {
        m_MapInput.setInputs(key,values);
    }

    /**
     * @see com.mellano.aif.notify.Input#setInt(java.lang.String, int)
     */
    public void setInt(String key, int value)
    {
        m_MapInput.setInt(key,value);
    }

    /**
     * @see com.mellano.aif.notify.Input#setInts(java.lang.String, int[])
     */
    public void setInts(String key, int[] values)
    {
        m_MapInput.setInts(key,values);
    }

    /**
     * @see com.mellano.aif.notify.Input#setLong(java.lang.String, long)
     */
    public void setLong(String key, long value)
    {
        m_MapInput.setLong(key,value);
    }

    /**
     * @see com.mellano.aif.notify.Input#setLongs(java.lang.String, long[])
     */
    public void setLongs(String key, long[] values)
    {
        m_MapInput.setLongs(key,values);
    }

    /**
     * @see com.mellano.aif.notify.Input#setObject(java.lang.String, java.io.Serializable)
     */
    public void setObject(String key, Serializable value)
    {
        m_MapInput.setObject(key,value);
    }

    /**
     * @see com.mellano.aif.notify.Input#setObjects(java.lang.String, java.io.Serializable[])
     */
    public void setObjects(String key, Serializable[] values)
    {
        m_MapInput.setObjects(key,values);
    }

    /**
     * @see com.mellano.aif.notify.Input#setString(java.lang.String, java.lang.String)
     */
    public void setString(String key, String value)
    {
        m_MapInput.setString(key,value);
    }

    /**
     * @see com.mellano.aif.notify.Input#setStrings(java.lang.String, java.lang.String[])
     */
    public void setStrings(String key, String[] values)
    {
        m_MapInput.setStrings(key,values);
    }

    /**
     * @see com.mellano.aif.notify.Input#setValue(java.lang.String, java.io.Serializable)
     */
    public void setValue(String key, Serializable value)
    {
        m_MapInput.setValue(key,value);
    }

    /**
     * @see com.mellano.aif.notify.Input#size()
     */
    public int size()
    {
        // The count can include the entries written under the key constants by the constructor and
        // header setters, not only values added by callers.
        return m_MapInput.size();
    }
    
    /**
     * @see com.mellano.aif.notify.Input#contains(java.lang.String)
     */
    public boolean contains(String key)
    {
        return m_MapInput.contains(key);
    }
    
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		// Produces "name [id]". For example, an event named "created" with id "42" gives "created
		// [42]". A null name or id appears as the text "null".
		buf.append(m_EventName);
		buf.append(" [");
		buf.append(m_Id);
		buf.append("]");
		return buf.toString();
	}
}
