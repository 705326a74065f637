package com.mellano.aif.datamodel;

/**
 * A problem found in the model while it was loaded: what is wrong and the id of the object
 * that causes it. The repository keeps them per interface (see
 * <code>FileRepository.addModelReportForInterface</code>).
 */
public class ModelProblem {
	private final String m_message;
	private final String m_id;

	public ModelProblem(String message, String id) {
		m_message = message;
		m_id = id;
	}
}
