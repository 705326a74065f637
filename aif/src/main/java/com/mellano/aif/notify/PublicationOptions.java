package com.mellano.aif.notify;

import java.util.BitSet;

/**
 * The options that can be set for the events published by a publisher.
 */
public class PublicationOptions
{
    /**
     * True if the events should be published; false otherwise.
     */
    private boolean m_PublishingEnabled = true;
    
    /**
     * True if the events should be published with guaranteed delivery.
     */
    private boolean m_GuaranteedDelivery = false;
    
    /**
     * The service under which the events are published.
     */
    private String m_ServiceName = null;
    
    /**
     * The filter that indicates whether the event should be published or not.
     */
    private PublicationFilter m_Filter = PublicationFilter.ALL;
    
    /**
     * Default constructor. Does nothing.
     */
    PublicationOptions()
    {
        // nothing
    }
    
    /**
     * Returns the filter that indicates whether the event should be published
     * or not.
     * 
     * @return The filter that indicates whether the event should be published
     * or not.
     */
    public PublicationFilter getFilter()
    {
        return m_Filter;
    }

    /**
     * Returns the name of the service under which the events are published.
     * 
     * @return The name of the service under which the events are published.
     */
    public String getServiceName()
    {
        return m_ServiceName;
    }

    /**
     * Returns true if the events should be published with guaranteed
     * delivery.
     * 
     * @return True if the events should be published with guaranteed
     * delivery.
     */
    public boolean isGuaranteedDelivery()
    {
        return m_GuaranteedDelivery;
    }

    /**
     * Returns true if the events should be published; false otherwise.
     * 
     * @return True if the events should be published; false otherwise.
     */
    public boolean isPublishingEnabled()
    {
        return m_PublishingEnabled;
    }

    /**
     * Sets the filter that indicates whether the event should be published
     * or not.
     * 
     * @param filter The filter that indicates whether the event should be published
     * or not. If null then all events will be published.
     */
    public void setFilter(PublicationFilter filter)
    {
        // A null filter is stored as PublicationFilter.ALL, so getFilter on a plain instance never
        // returns null and callers need no null check.
        if ( filter == null )
        {
            m_Filter = PublicationFilter.ALL;
        }
        else
        {
            m_Filter = filter;
        }
    }

    /**
     * Sets the name of the service under which the events are published.
     * 
     * @param serviceName The name of the service under which the events are 
     * published.
     */
    public void setServiceName(String serviceName)
    {
        // The value is not checked. Null is stored as given, which is also the default.
        m_ServiceName = serviceName;
    }

    /**
     * Sets whether the events should be published with guaranteed delivery
     * 
     * @param guaranteedDelivery True if the events should be published with 
     * guaranteed delivery.
     */
    public void setGuaranteedDelivery(boolean guaranteedDelivery)
    {
        m_GuaranteedDelivery = guaranteedDelivery;
    }
    
    /**
     * Sets whether the events should be published.
     * 
     * @param publishingEnabled True if the events should be published; false
     * otherwise.
     */
    public void setPublishingEnabled(boolean publishingEnabled)
    {
        m_PublishingEnabled = publishingEnabled;
    }

    /**
     * A modifiable version of the publication options that are applied to a
     * new publisher which extends another one.
     */
    static class Modifiable extends PublicationOptions
    {
        // Publication Options always store their values internally. This helper
        // class needs to be able to dynamically update the values. In order to
        // accomplish this it delegates all get calls to another PubOptions object
        // if the values are not over-ridden in this object. Thus this object 
        // needs to store if a property has been set in this object. The everytime
        // any property of this object is set then it needs to keep track of that
        // so that get calls can delegate out. It therefore maintains a BitSet and 
        // uses the indexes below to indicate when a property has changed. Thus
        // each property below represents a specific index in the BitSet
        
        /**
         * The m_PublishingEnabled property.
         */
        private static final int PUBLSIHING_ENABLED = 0;
        
        /**
         * The m_GuaranteedDelivery property.
         */
        private static final int GUARANTEED_DELIVERY = 1;
        
        /**
         * The m_ServiceName property.
         */
        private static final int SERVICE_NAME = 2;
        
        /**
         * The m_Filter property.
         */
        private static final int FILTER = 3;
        
        /**
         * A delegate for all the unmodified properties.
         */
        PublicationOptions m_Delegate;
        
        /** 
         * Keeps track of all the properties that have been set in this object.
         */
        private BitSet m_Overridden = new BitSet(4);
        
        /**
         * Creates options that delegate to the given options.
         */
        Modifiable(PublicationOptions delegate)
        {
            // The delegate is read on every get of a property whose bit is not set, so it must be
            // non-null unless all four properties are set before any read. Nothing is copied here,
            // so later changes to the delegate show through for unset properties. The inherited
            // defaults (enabled, no guaranteed delivery, no service name, filter ALL) stay hidden
            // until the matching setter runs.
            m_Delegate = delegate;
        }
        
        /**
         * Returns the service name property. Delegates out if it hasn't been 
         * set in this object.
         * 
         * @see com.mellano.aif.notify.PublicationOptions#getServiceName()
         */
        public String getServiceName()
        {
            // The BitSet holds one bit per property index, 0 to 3, and a set bit means this
            // object's own value wins over the delegate. No method clears a bit, so once a
            // property is set here the delegate's value for it is never seen again.
            if ( m_Overridden.get(SERVICE_NAME) )
            {
                return super.getServiceName();
            }
            else
            {
                return m_Delegate.getServiceName();
            }
        }

        /**
         * Returns the guaranteed delivery property. Delegates out if it hasn't been 
         * set in this object.
         * 
         * @see com.mellano.aif.notify.PublicationOptions#isGuaranteedDelivery()
         */
        public boolean isGuaranteedDelivery()
        {
            if ( m_Overridden.get(GUARANTEED_DELIVERY) )
            {
                return super.isGuaranteedDelivery();
            }
            else
            {
                return m_Delegate.isGuaranteedDelivery();
            }
        }

        /**
         * Returns the publishing enabled property. Delegates out if it hasn't been 
         * set in this object.
         * 
         * @see com.mellano.aif.notify.PublicationOptions#isPublishingEnabled()
         */
        public boolean isPublishingEnabled()
        {
            // With the bit unset, the delegate's value is returned even though the inherited
            // default is true.
            if ( m_Overridden.get(PUBLSIHING_ENABLED) )
            {
                return super.isPublishingEnabled();
            }
            else
            {
                return m_Delegate.isPublishingEnabled();
            }
        }

        /**
         * Returns the filter property. Delegates out if it hasn't been 
         * set in this object.
         * 
         * @see com.mellano.aif.notify.PublicationOptions#getFilter()
         */
        public PublicationFilter getFilter()
        {
            if ( m_Overridden.get(FILTER) )
            {
                return super.getFilter();
            }
            else
            {
                return m_Delegate.getFilter();
            }
        }
        
        /**
         * Sets the filter property. This also indicates that the property has
         * been changed so all calls to the parent are made.
         * 
         * @see com.mellano.aif.notify.PublicationOptions#setFilter(com.mellano.aif.notify.PublicationFilter)
         */
        public void setFilter(PublicationFilter filter)
        {
            // Passing null still marks FILTER as overridden. The stored ALL then replaces whatever
            // filter the delegate has instead of falling back to it.
            super.setFilter(filter);
            m_Overridden.set(FILTER);
        }

        /**
         * Sets the guaranteed delivery property. This also indicates that the property has
         * been changed so all calls to the parent are made.
         * 
         * @see com.mellano.aif.notify.PublicationOptions#setGuaranteedDelivery(boolean)
         */
        public void setGuaranteedDelivery(boolean guaranteedDelivery)
        {
            super.setGuaranteedDelivery(guaranteedDelivery);
            // The base setter stores the value and then the bit is set. Both happen on every call,
            // even when the value equals the delegate's, which ends delegation for this property.
            m_Overridden.set(GUARANTEED_DELIVERY);
        }

        /**
         * Sets the publishing enabled property. This also indicates that the property has
         * been changed so all calls to the parent are made.
         * 
         * @see com.mellano.aif.notify.PublicationOptions#setPublishingEnabled(boolean)
         */
        public void setPublishingEnabled(boolean publishingEnabled)
        {
            super.setPublishingEnabled(publishingEnabled);
            m_Overridden.set(PUBLSIHING_ENABLED);
        }

        /**
         * Sets the service name property. This also indicates that the property has
         * been changed so all calls to the parent are made.
         * 
         * @see com.mellano.aif.notify.PublicationOptions#setServiceName(java.lang.String)
         */
        public void setServiceName(String serviceName)
        {
            // Passing null still marks SERVICE_NAME as overridden, so getServiceName returns null
            // here even when the delegate has a name.
            super.setServiceName(serviceName);
            m_Overridden.set(SERVICE_NAME);
        }
    }
    
    /**
     * An unmodifiable version of publication options.
     */
    static class Unmodifiable extends PublicationOptions
    {
        /**
         * A delegate to get all values out of.
         */
        PublicationOptions m_Delegate;
        
        /**
         * Creates read-only options backed by the given options.
         */
        Unmodifiable(PublicationOptions delegate)
        {
            // Every getter reads the delegate at call time, so this is a read-only view that
            // follows later changes to the delegate rather than a snapshot. The fields inherited
            // from PublicationOptions are never read. A null delegate makes every getter throw
            // NullPointerException.
            m_Delegate = delegate;
        }

        /**
         * This returns the filter defined by the delegate.
         * 
         * @see com.mellano.aif.notify.PublicationOptions#getFilter()
         */
        public PublicationFilter getFilter()
        {
            return m_Delegate.getFilter();
        }

        /**
         * This returns the service name defined by the delegate.
         * 
         * @see com.mellano.aif.notify.PublicationOptions#getServiceName()
         */
        public String getServiceName()
        {
            return m_Delegate.getServiceName();
        }

        /**
         * This returns the guaranteed delivery property defined 
         * by the delegate.
         * 
         * @see com.mellano.aif.notify.PublicationOptions#isGuaranteedDelivery()
         */
        public boolean isGuaranteedDelivery()
        {
            return m_Delegate.isGuaranteedDelivery();
        }

        /**
         * This returns the publishing enabled property defined 
         * by the delegate.
         * 
         * @see com.mellano.aif.notify.PublicationOptions#isPublishingEnabled()
         */
        public boolean isPublishingEnabled()
        {
            return m_Delegate.isPublishingEnabled();
        }

        /**
         * This throws an UnsupportedOperationException.
         * 
         * @see com.mellano.aif.notify.PublicationOptions#setFilter(com.mellano.aif.notify.PublicationFilter)
         */
        public void setFilter(PublicationFilter filter)
        {
            // All four setters throw, so code holding this instance cannot change the options.
            // Changes can only be made through the delegate itself.
            throw new UnsupportedOperationException();
        }

        /**
         * This throws an UnsupportedOperationException.
         * 
         * @see com.mellano.aif.notify.PublicationOptions#setGuaranteedDelivery(boolean)
         */
        public void setGuaranteedDelivery(boolean guaranteedDelivery)
        {
            throw new UnsupportedOperationException();
        }

        /**
         * This throws an UnsupportedOperationException.
         * 
         * @see com.mellano.aif.notify.PublicationOptions#setPublishingEnabled(boolean)
         */
        public void setPublishingEnabled(boolean publishingEnabled)
        {
            throw new UnsupportedOperationException();
        }

        /**
         * This throws an UnsupportedOperationException.
         * 
         * @see com.mellano.aif.notify.PublicationOptions#setServiceName(java.lang.String)
         */
        public void setServiceName(String serviceName)
        {
            throw new UnsupportedOperationException();
        }
    }
}
