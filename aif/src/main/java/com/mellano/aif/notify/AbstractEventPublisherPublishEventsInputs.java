/*
 * Carries the arguments of a batch publish call, an array of events and a guaranteed-delivery
 * flag, as a serializable object that converts to and from a map keyed by parameter name.
 * BridgeAdapter sends it as the JMS message body, and BridgeAdapterMessageDrivenBean calls
 * publishEvents when the payload is of this class.
 */
package com.mellano.aif.notify;

import mellano.core.mapping.Mappable;

import com.mellano.aif.consumer.OperationInputs;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class AbstractEventPublisherPublishEventsInputs implements OperationInputs, Mappable, Serializable
{
	private static final long serialVersionUID = 117944157429358L;

    /* The value for the 'events' parameter  */
    private PublishedEvent[] m_events;
    /* The value for the 'guaranteedDelivery' parameter  */
    private boolean m_guaranteedDelivery;

    public void fromMap (Map map)
    {
        // Null map - no updates necessary
        if (map == null)
        {
            return;
        }

        Object value = null;
        // Only a value whose runtime type is PublishedEvent[] (or an array of a subclass) is
        // taken; an Object[] that happens to hold events fails the instanceof test and leaves
        // m_events unchanged.
        value = map.get("events");
        // Verify parameter value & assign
        if ((value != null) && (value instanceof PublishedEvent[]))
        {
            // The array is stored by reference, so later changes to the caller's array show
            // through getEvents.
            m_events = (PublishedEvent[])value;
        }

        value = map.get("guaranteedDelivery");
        // Verify parameter value & assign
        if ((value != null) && (value instanceof Boolean))
        {
            m_guaranteedDelivery = ((Boolean)value).booleanValue();
        }
    }

    public Map toMap ()
    {
        HashMap retMap = new HashMap();

        retMap.put("events",m_events);
        retMap.put("guaranteedDelivery",new Boolean(m_guaranteedDelivery));
        return retMap;
    }

    public PublishedEvent[] getEvents()
    {
        return m_events;
    }

    public void setEvents (PublishedEvent[] value)
    {
        m_events = value;
    }

    public boolean isGuaranteedDelivery()
    {
        return m_guaranteedDelivery;
    }

    public void setGuaranteedDelivery (boolean value)
    {
        m_guaranteedDelivery = value;
    }

    public String toString()
    {
        StringBuffer buf = new StringBuffer(
                "com.mellano.aif.notify.AbstractEventPublisherPublishEventsInputs@");
        buf.append(Integer.toHexString(hashCode()) + " {");
        buf.append("\nevents=");
        // Appending the array itself prints its type and identity hash, not the events it holds.
        buf.append(m_events==null?"null":m_events.toString());
        buf.append(",");
        buf.append("\nguaranteedDelivery=");
        buf.append(m_guaranteedDelivery);
        buf.append(",");
        buf.append("\n}");
        return buf.toString();
    }
}
