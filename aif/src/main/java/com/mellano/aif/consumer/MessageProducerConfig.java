package com.mellano.aif.consumer;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MessageProducer;

// interface which each message producer config adheres to.
// the producer can decide how its configs are needed to be set on MessageProducer class
interface MessageProducerConfig {
	void setConfiguration(MessageProducer producer, long configTimeToLive)
			throws JMSException;

	/**
	 * Interface fields are implicitly public static final, so this one shared instance serves
	 * every producer that uses it.
	 */
	static MessageProducerConfig DEFAULT_CONFIG = new MessageProducerConfig() {

		@Override
		public void setConfiguration(MessageProducer producer,
				long configTimeToLive) throws JMSException {
			//setDelivery Mode should be PERSISTENT
			producer.setDeliveryMode(DeliveryMode.PERSISTENT);
			
			// Time-to-live is only set when positive; zero or a negative value leaves the
			// producer's existing setting, which in JMS defaults to never expiring.
			if(configTimeToLive > 0) {
				producer.setTimeToLive(configTimeToLive);
			}
		}};

}
