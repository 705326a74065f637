/*
 * Runs as a SOAP handler on a client's outgoing messages. It takes the security context that
 * SecurityProvider holds for the current thread, clears it, and reads the sender configuration
 * from it. From the sender's user it builds an Authorization header and, for the two Authenticate
 * actions, a wsse:Security header with a plain-text password. Incoming messages pass through
 * unchanged, as do calls without a context or sender configuration and users with a blank name;
 * every return value is true.
 */
package com.mellano.aif.consumer.jaxws.generic;

import com.mellano.aif.consumer.WebServicesSecCommonConfig.ActionType;
import com.mellano.aif.consumer.WebServicesSecSenderConfig;
import com.mellano.aif.consumer.WebServicesSecurityConfig;
import com.mellano.aif.util.StringHelper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

/**
 * Adds the sender's authentication to the outgoing messages of a web service client: the
 * user name and password as HTTP basic authentication, and, for the
 * <code>UsernameToken</code> actions, as a WS-Security <code>UsernameToken</code> header.
 * The configuration comes from the <code>SecurityContext</code> that
 * <code>GenericJaxWsConfigurator</code> set for the current thread.
 */
public class AuthHandler implements SOAPHandler<SOAPMessageContext> {

	private static final String WSSE_NS =
		"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	private static final String PASSWORD_TEXT =
		"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText";

	public Set<QName> getHeaders() {
		return null;
	}

	public void close(MessageContext context) {
	}

	/**
	 * Faults are let through untouched.
	 */
	public boolean handleFault(SOAPMessageContext context) {
		return true;
	}

	public boolean handleMessage(SOAPMessageContext context) {
		Boolean outbound = (Boolean) context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY);
		SecurityContext securityContext = SecurityProvider.getInstance().getSecurityContext();
		// Inbound messages return before the context is cleared, so they leave it for the next
		// outgoing message.
		if (!outbound.booleanValue() || securityContext == null) {
			return true;
		}
		SecurityProvider.getInstance().setSecurityContext(null); // the configuration of this call only
		WebServicesSecurityConfig wssConfig = securityContext.getWssConfig();
		if (!wssConfig.hasSenderConfig()) {
			return true;
		}
		WebServicesSecSenderConfig sender = wssConfig.getSenderConfig(securityContext.getCoreSession(),
				securityContext.getResourceHandler().getResourceName());
		WebServicesSecSenderConfig.UserAuthentication user = sender.getUserAuth();
		// A missing user, or a name that is null, empty or only white space, adds nothing at all.
		if (user == null || StringHelper.isStrNull(user.getUsername())) {
			return true;
		}
		// A null password is sent as the empty string, in both the header and the token.
		String password = user.getPassword() == null ? "" : user.getPassword();
		if (sender.isBasicAuth()) {
			addBasicAuthentication(context, user.getUsername(), password);
		}
		// Basic authentication and the token are set independently, so a sender configured for
		// both gets both.
		if (sender.getAction() == ActionType.Authenticate || sender.getAction() == ActionType.AuthenticateAndEncrypt) {
			addUsernameToken(context, user.getUsername(), password);
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	private void addBasicAuthentication(SOAPMessageContext context, String username, String password) {
		Map<String, List<String>> headers = (Map<String, List<String>>) context.get(MessageContext.HTTP_REQUEST_HEADERS);
		// Any earlier headers are copied into a new map, the Authorization entry replaces one of
		// the same name, and the map is put back for the transport to send.
		headers = headers == null ? new HashMap<String, List<String>>() : new HashMap<String, List<String>>(headers);
		List<String> value = new ArrayList<String>();
		// Example: user "u" and password "p" give the UTF-8 bytes of "u:p" and the value "Basic
		// dTpw".
		value.add("Basic " + Base64.getEncoder().encodeToString(
				(username + ":" + password).getBytes(StandardCharsets.UTF_8)));
		headers.put("Authorization", value);
		context.put(MessageContext.HTTP_REQUEST_HEADERS, headers);
	}

	private void addUsernameToken(SOAPMessageContext context, String username, String password) {
		try {
			SOAPHeader header = context.getMessage().getSOAPHeader();
			// A message without a SOAP header first gets an empty one from its envelope.
			if (header == null) {
				header = context.getMessage().getSOAPPart().getEnvelope().addHeader();
			}
			// The Security element declares the wsse prefix, which the child elements below reuse.
			SOAPElement security = header.addChildElement("Security", "wsse", WSSE_NS);
			SOAPElement token = security.addChildElement("UsernameToken", "wsse");
			token.addChildElement("Username", "wsse").addTextNode(username);
			// The Password element is found again by its qualified name to receive its text; Type
			// marks the password as plain text.
			token.addChildElement("Password", "wsse").setAttribute("Type", PASSWORD_TEXT);
			((SOAPElement) token.getChildElements(new QName(WSSE_NS, "Password")).next()).addTextNode(password);
			context.getMessage().saveChanges();
		} catch (SOAPException e) {
			// handleMessage can throw no checked exceptions, so a SOAP failure becomes the
			// unchecked WebServiceException.
			throw new javax.xml.ws.WebServiceException(e);
		}
	}
}
