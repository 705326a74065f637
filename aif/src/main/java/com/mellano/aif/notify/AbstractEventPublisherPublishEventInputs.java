/*
 * Holds the two arguments of a single-event publish call, an event and a guaranteed-delivery flag,
 * as a serializable object that can be filled from or flattened to a map keyed by parameter name.
 * BridgeAdapter sends an instance of this class as the JMS message body, and
 * BridgeAdapterMessageDrivenBean takes the publishEvent path when it finds this class in the
 * payload.
 */
package com.mellano.aif.notify;

import mellano.core.mapping.Mappable;

import com.mellano.aif.consumer.OperationInputs;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class AbstractEventPublisherPublishEventInputs implements OperationInputs, Mappable, Serializable
{
	private static final long serialVersionUID = 117945143530995L;
    /* The value for the 'guaranteedDelivery' parameter  */
    private boolean m_guaranteedDelivery;
    /* The value for the 'event' parameter  */
    private PublishedEvent m_event;

    /**
     * Only entries that are present and of the right type are applied; a missing key, a null value
     * or a value of another class leaves the field as it was, so a map holding just an event keeps
     * the earlier guaranteedDelivery setting.
     */
    public void fromMap (Map map)
    {
        // Null map - no updates necessary
        if (map == null)
        {
            return;
        }

        Object value = null;
        value = map.get("guaranteedDelivery");
        // Verify parameter value & assign
        if ((value != null) && (value instanceof Boolean))
        {
            m_guaranteedDelivery = ((Boolean)value).booleanValue();
        }

        value = map.get("event");
        // Verify parameter value & assign
        if ((value != null) && (value instanceof PublishedEvent))
        {
            m_event = (PublishedEvent)value;
        }
    }

    public Map toMap ()
    {
        HashMap retMap = new HashMap();

        // Both keys are always written, so calling fromMap on this map restores both fields; event
        // maps to null when it is unset.
        retMap.put("guaranteedDelivery",new Boolean(m_guaranteedDelivery));
        retMap.put("event",m_event);
        return retMap;
    }

    public boolean isGuaranteedDelivery()
    {
        return m_guaranteedDelivery;
    }

    public void setGuaranteedDelivery (boolean value)
    {
        m_guaranteedDelivery = value;
    }

    public PublishedEvent getEvent()
    {
        return m_event;
    }

    public void setEvent (PublishedEvent value)
    {
        m_event = value;
    }

    public String toString()
    {
        StringBuffer buf = new StringBuffer(
            "com.mellano.aif.notify.AbstractEventPublisherPublishEventInputs@");
        buf.append(Integer.toHexString(hashCode()) + " {");
        buf.append("\nguaranteedDelivery=");
        buf.append(m_guaranteedDelivery);
        buf.append(",");
        buf.append("\nevent=");
        buf.append(m_event==null?"null":m_event.toString());
        buf.append(",");
        buf.append("\n}");
        return buf.toString();
    }
}
