/*
 * Specializes the JMS resource handler for point-to-point queues. It opens queue resources through
 * the JMS adapter and wraps them for the connection base class. It builds JmsQueueConnection
 * instances and records the elapsed time of each queue operation in the per-operation performance
 * data.
 */
package com.mellano.aif.consumer;

import mellano.core.CoreSession;

import com.mellano.aif.datamodel.Binding;
import com.mellano.aif.datamodel.Operation;

import java.util.Map;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;

/**
 * Resource (service) handler for consuming JMS point-to-point/queue
 * requests.
 */
public class JmsQueueResourceHandler extends JmsResourceHandler {

    /**
     * Execute an operation for a specified binding;
     */
    public void executeOperation(CoreSession session, ConnectionBase conn, Operation oper,
        Binding binding, Map inputs, Map outputs, OperationInfo opInfo, Conversation conversation, OperPerfTimerData perfData)
        throws Exception {

        // Increment JMS op counter.
        PerfStatsData.incJmsOpCount();
        // Measures wall-clock milliseconds around the inherited execution; if that call throws,
        // the assignment below is skipped and no time is recorded.
        long startTime = System.currentTimeMillis();

        super.executeOperation(session,conn,oper,binding,inputs,outputs,opInfo,conversation,perfData);

        long execTime = System.currentTimeMillis() - startTime;
        perfData.setJmsOpTime(execTime);
    }

    protected JmsConnectionBase createJmsConnectionImpl(String hostId, String userName,
        String password) {

        // Passing the handler's own resource description lets the connection skip its lookup by
        // resource name.
        JmsQueueConnection qc =
            new JmsQueueConnection(hostId,userName,password,getResourceName(),m_ResourceDesc);
        return qc;
    }

    protected AIFJMSRessourceProvider createConnectionForJMS
        (String providerUrl, String username, String password,
         String destinationJndiName, final Object[] resources) {
        // The provider below reads the caller's resources array on every call: slot 0 as the
        // connection, 1 as the destination and 2 as the factory. Those objects must therefore be
        // in place once this adapter call returns.
        m_JmsAdapter.connectToQueue(providerUrl,username,password,null,
                                    m_ConnFactoryJndiName, destinationJndiName, resources);
        return new AIFJMSRessourceProvider() {
                public Connection getJMSConnection() {
                    return (Connection) resources[0];
                }
                public Destination getJMSDestination() {
                    return (Destination) resources[1];
                }
                public ConnectionFactory getJMSConnectionFactory() {
                    return (ConnectionFactory) resources[2];
                }
            };
    }
}
