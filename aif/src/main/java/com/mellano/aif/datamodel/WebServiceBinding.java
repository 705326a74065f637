package com.mellano.aif.datamodel;

public class WebServiceBinding extends Binding {

	private static final long serialVersionUID = 117945209721336L;

	// Data members
	private String m_MethodName = "";
	/**
	 * Starts empty rather than null, and setParameterOrder keeps it non-null.
	 */
	private String [] m_ParameterOrder = EMPTY_STRING_ARRAY;

	public WebServiceBinding() {
		m_Type = BindingType.WEB_SERVICE;
	}

	/**
	 * Gets the order of the parameters sent to the service.
	 * @return The array of the ordering string. <i>null</i> is replaced by an empty array.
	 */
	public String [] getParameterOrder() {
		// Returns the stored array itself, not a copy.
		return m_ParameterOrder;
	}

	/**
	 * Sets the order of the parameters sent to the service. The strings are not
	 * checked for consistency.
	 * @param params If <i>null</i> resets to empty array.
	 */
	public void setParameterOrder(String [] params) {
		if (params == null) {
			params = EMPTY_STRING_ARRAY;
		}
		// Stored without copying, so later changes to the caller's array show through here.
		m_ParameterOrder = params;
		change();
	}

	/**
	 * Gets the name of the method the binding uses.
	 */
	public String getMethodName() {
		return m_MethodName;
	}

	/**
	 * Sets the name of the method to use. If <i>null</i> will be reset to empty_string.
	 */
	public void setMethodName(String methodName) {
		if (methodName == null) {
			methodName = "";
		}
		// Null becomes "" and the name is trimmed, so a blank name counts as unset in isComplete.
		m_MethodName = methodName.trim();
		change();
	}

	/**
	 * Checks that the method name is set and the parameter order matches the
	 * operation's input parameters.
	 */
	public boolean isComplete() {
		Operation op = getOperation();
		// Only the count is compared: an order with the right length passes even if its names do
		// not match the input parameters.
		if (	m_MethodName.equals("")
			 ||	(m_ParameterOrder.length != op.getInputParameters().length)) {
			return false;
		}
		return true;
	}

} // end of WebServiceBinding
