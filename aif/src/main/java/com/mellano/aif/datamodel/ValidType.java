/*
 * Holds a logical and a physical type name, both starting as empty strings, and reports the
 * physical one as the effective type whenever it is set.
 */
package com.mellano.aif.datamodel;

public class ValidType {

	/* -----  Constants  -------------------------------------------------------------- */

	public static final ValidType[] EMPTY_ARRAY = new ValidType[0];

	/* -----  Data members  ----------------------------------------------------------- */

	private String m_LogicalType = "";
	private String m_PhysicalType = "";

	/* -----  Implementation  --------------------------------------------------------- */

	public String getLogicalType() {
		return m_LogicalType;
	}

	public void setLogicalType(String logicalType) {
		m_LogicalType = logicalType;
	}

	public String getPhysicalType() {
		return m_PhysicalType;
	}

	public void setPhysicalType(String physicalType) {
		m_PhysicalType = physicalType;
	}

	public String getType() {
		// Null and empty both count as unset: with physical "" and logical "int", the result is
		// "int".
		if ((getPhysicalType() == null) || getPhysicalType().equals("")) {
			return m_LogicalType;
		}
		return m_PhysicalType;
	}

} // end of ValidType
