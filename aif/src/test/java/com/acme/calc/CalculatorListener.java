package com.acme.calc;

import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import com.mellano.aif.provider.OperationExecution;

/**
 * The calculator on the other side of a JMS queue or topic: a plain listener that answers each request of AIF's
 * AifJmsMessageHandler (an ObjectMessage holding an OperationExecution) with the results of add or divide, or
 * with the error the computation threw, sent to the request's JMSReplyTo.
 */
public class CalculatorListener implements MessageListener {
    /**
     * JMS sessions are meant for one thread, so replies are created and sent on the same session
     * that delivers the requests.
     */
    private final Session m_session;
    private final MessageProducer m_replies;

    /**
     * Starts an ActiveMQ broker on 127.0.0.1 at the port (args[0]) and answers on its queue calc.requests and its
     * topic calc.events until stopped.
     */
    public static void main(String[] args) throws Exception {
        org.apache.activemq.broker.BrokerService broker = new org.apache.activemq.broker.BrokerService();
        // With no persistence and no JMX, each run starts from an empty broker.
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector("tcp://127.0.0.1:" + args[0]);
        broker.start();
        javax.jms.Connection connection =
                new org.apache.activemq.ActiveMQConnectionFactory("tcp://127.0.0.1:" + args[0]).createConnection();
        // Each destination gets its own session because each listener is driven on its own
        // session's thread.
        Session queue = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        queue.createConsumer(queue.createQueue("calc.requests")).setMessageListener(new CalculatorListener(queue));
        Session topic = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        topic.createConsumer(topic.createTopic("calc.events")).setMessageListener(new CalculatorListener(topic));
        // Delivery begins only once the connection starts, which is after both listeners are in
        // place.
        connection.start();
        System.out.println("Answering on calc.requests and calc.events at tcp://127.0.0.1:" + args[0]);
        // Blocks main for as long as the broker lives.
        broker.waitUntilStopped();
    }

    /** Listens with the session, which must not be used for anything else. */
    public CalculatorListener(Session session) throws JMSException {
        m_session = session;
        // The producer has no destination, so each reply can go to whatever JMSReplyTo its request
        // names.
        m_replies = session.createProducer(null);
    }

    @Override
    public void onMessage(Message request) {
        try {
            // A message that is not an ObjectMessage holding an OperationExecution fails here with
            // ClassCastException and gets no reply.
            OperationExecution call = (OperationExecution) ((ObjectMessage) request).getObject();
            OperationExecution reply = new OperationExecution();
            try {
                reply.setOperationResults(compute(call.getOperationId(), call.getOperationInputs()));
            } catch (RuntimeException e) {
                reply.setOperationFault(e);
            }
            ObjectMessage answer = m_session.createObjectMessage(reply);
            // The requester matches the reply to its request by this ID.
            answer.setJMSCorrelationID(request.getJMSMessageID());
            m_replies.send(request.getJMSReplyTo(), answer);
        } catch (JMSException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, Object> compute(String operationId, Map<?, ?> in) {
        Map<String, Object> out = new HashMap<String, Object>();
        // Any id ending in .add adds; every other id is treated as divide.
        if (operationId.endsWith(".add")) {
            out.put("sum", (Integer) in.get("a") + (Integer) in.get("b"));
        } else {
            int dividend = (Integer) in.get("dividend"), divisor = (Integer) in.get("divisor");
            // Integer division truncates toward zero: 17 and 5 give 3 and 2, while -7 and 2 give
            // -3 and -1.
            out.put("quotient", dividend / divisor);
            out.put("remainder", dividend % divisor);
        }
        return out;
    }
}
