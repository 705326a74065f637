package com.mellano.aif.notify;

import com.mellano.aif.consumer.BusinessInterface;

/**
 * The Event Consumer binds to this interface and delegates all the events publishing by
 * invoking concrete implementations.
 */
public interface AbstractEventPublisher extends BusinessInterface
{
    public static final String INTERFACE_ID = "com.mellano.aif.notify.AbstractEventPublisher";

    /**
     * Both operations take a delivery flag. BridgeAdapter sends the message persistent when the
     * flag is true and non-persistent when it is false.
     */
    public void publishEvents (PublishedEvent[] events, boolean guaranteedDelivery);

    public void publishEvent (PublishedEvent event, boolean guaranteedDelivery);
}
