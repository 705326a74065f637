/*
 * Interface for objects that hand out a JMS connection, a destination and a connection factory.
 */
package com.mellano.aif.consumer;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;

public interface AIFJMSRessourceProvider {
    public Connection getJMSConnection();
    
    public Destination getJMSDestination();
    
    public ConnectionFactory getJMSConnectionFactory();
    
}
