package com.mellano.aif.datamodel;

import java.util.Arrays;
import java.util.List;

import javax.jws.soap.SOAPBinding;

public class WebService extends Service {

	private static final long serialVersionUID = 117945209721336L;

	/** Web service style rpc-encoded */
	public static final String RPC_STYLE = "rpc-encoded";

	/** Web service style document-literal. <br> 
	 *  Corresponds to {@link javax.jws.soap.SOAPBinding.Use#LITERAL}, {@link javax.jws.soap.SOAPBinding.Style#DOCUMENT}
	 *  and {@link javax.jws.soap.SOAPBinding.ParameterStyle#BARE} */
	public static final String DOC_STYLE = "document-literal";

	/** Web service style wrapped-document-literal. <br> 
	 *  Corresponds to {@link javax.jws.soap.SOAPBinding.Use#LITERAL}, {@link javax.jws.soap.SOAPBinding.Style#DOCUMENT}
	 *  and {@link javax.jws.soap.SOAPBinding.ParameterStyle#WRAPPED} */
	public static final String WRAP_STYLE = "wrapped-document-literal";

	private static final List supportedStylesList;
	static {
		// Fixed-size list used only to validate setWebServiceStyle(String); comparison is exact
		// and case-sensitive.
		supportedStylesList = Arrays.asList(new String [] {RPC_STYLE, DOC_STYLE, WRAP_STYLE});
	}
	// Data members
	private String m_wsProxyClassName = "";
	private String m_webServiceURI = "";
	/**
	 * New services default to wrapped-document-literal.
	 */
	private String m_wsStyle = WRAP_STYLE;
	private String m_CommonHeader = "";

	public WebService(String name) {
		super(name, ServiceType.WEB_SERVICE);
	}

	public String getWebServiceURI() {
		return m_webServiceURI;
	}

	public void setWebServiceURI(String webServiceURI) {
		// Stored trimmed, e.g. " x " becomes "x".
		m_webServiceURI = Str.safe(webServiceURI).trim();
		change();
	}


	/**
	 * Gets the proxy class name for the web-service client.
	 * See also <code>setWSProxyClassName(String)</code>
	 */
	public String getWSProxyClassName() {
		return m_wsProxyClassName;
	}

	/**
	 * Sets the proxy class for the web-service client.
	 * See also <code>getWSProxyClassName()</code>
	 */
	public void setWSProxyClassName(String className) {
		if (className == null) {
			// Null is stored as "", so the getter never returns null from this setter.
			className = "";
		}
		m_wsProxyClassName = className.trim();
		change();
	}

	/**
	 * Gets the style of the web-service.
	 * @see #RPC_STYLE
	 * @see #DOC_STYLE
	 * @see #WRAP_STYLE
	 */
	public String getWebServiceStyle() {
		return m_wsStyle;
	}

	/**
	 * Sets the web service style. Possible values are:
	 * @see #RPC_STYLE
	 * @see #DOC_STYLE
	 * @see #WRAP_STYLE
	 * @param wsStyle Can be <code>null</code>
	 */
	public void setWebServiceStyle(String wsStyle) {
		// Null passes and is stored as is. Any other string outside the three style constants
		// throws IllegalArgumentException with that string as message, leaving the style
		// unchanged.
		if (wsStyle != null && !supportedStylesList.contains(wsStyle)) {
			throw new IllegalArgumentException(wsStyle);
		}
		m_wsStyle = wsStyle;
		change();
	}

	public void setWebServiceStyle(SOAPBinding annotation) {
		// Skips the list check; an annotation that is not document/literal bare or wrapped makes
		// valueOf throw before the style is changed.
		m_wsStyle = MapSOAPBindingToServiceBindingDesc.valueOf(annotation).getAIFStyleName();
		change();
	}
	
	/**
	 * Sets the common header of the web service.
	 * @param header common header
	 */
	public void setCommonHeader(String header) {
		// Unlike the other setters, this neither trims, replaces null, nor calls change().
		m_CommonHeader = header;
	}
	
	/**
	 * @return common header of a web service
	 * @see WebService#setCommonHeader(String)
	 */
	public String getCommonHeader() {
		return m_CommonHeader;
	}

	public enum MapSOAPBindingToServiceBindingDesc {
		DOC_BARE(SOAPBinding.Use.LITERAL, SOAPBinding.Style.DOCUMENT, SOAPBinding.ParameterStyle.BARE, DOC_STYLE), 
		DOC_WRAP(SOAPBinding.Use.LITERAL, SOAPBinding.Style.DOCUMENT, SOAPBinding.ParameterStyle.WRAPPED, WRAP_STYLE),
		/**
		 * RPC_ENC has no parameter style and is never tested in valueOf(SOAPBinding), which only
		 * ever returns DOC_BARE or DOC_WRAP.
		 */
		RPC_ENC(SOAPBinding.Use.ENCODED, SOAPBinding.Style.RPC, null, RPC_STYLE);

		private SOAPBinding.Use use;
		private SOAPBinding.Style style;
		private SOAPBinding.ParameterStyle paramStyle;
		private String aifStyleName;

		MapSOAPBindingToServiceBindingDesc(
				SOAPBinding.Use use, SOAPBinding.Style style, SOAPBinding.ParameterStyle paramStyle, String aifStyleName) {
			this.use = use;
			this.style = style;
			this.paramStyle = paramStyle;
			this.aifStyleName = aifStyleName;
		}

		public String getAIFStyleName() {
			return aifStyleName;
		}

		public static MapSOAPBindingToServiceBindingDesc valueOf(SOAPBinding annotation) {
			// All three of style, use and parameter style must match; any difference falls through
			// to the next candidate.
			if (	DOC_BARE.style.equals(annotation.style())
				&&	DOC_BARE.use.equals(annotation.use())
				&&	DOC_BARE.paramStyle.equals(annotation.parameterStyle())) {
				return DOC_BARE;
			}
			if (	DOC_WRAP.style.equals(annotation.style())
				&&	DOC_WRAP.use.equals(annotation.use())
				&&	DOC_WRAP.paramStyle.equals(annotation.parameterStyle())) {
				return DOC_WRAP;
			}
			throw new IllegalArgumentException(annotation.toString());
		}
	}

} // end of WebService
