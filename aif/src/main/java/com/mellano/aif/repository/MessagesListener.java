/*
 * Callback pair receiving report Message objects as they are added or removed.
 */
package com.mellano.aif.repository;

import com.mellano.aif.tools.awsi2jaxws.report.Message;

public interface MessagesListener {
	void messageAdded(Message message);
	void messageRemoved(Message message);
}
