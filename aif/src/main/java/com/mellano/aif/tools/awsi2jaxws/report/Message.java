package com.mellano.aif.tools.awsi2jaxws.report;

import com.mellano.aif.datamodel.ModelObject;
import com.mellano.aif.repository.FileRepository;

/**
 * A message of the migration: its level, the action taken or required, the text, the model
 * object it is about and the repository that holds it, and the error that caused it, if any.
 */
public class Message {

	/**
	 * The levels of the messages, with their severity as <code>FileReporterBuff</code> groups
	 * them.
	 */
	public enum Level {
		Info(FileReporterBuff.MSG_TYPE_INFO),
		AppliedAction(FileReporterBuff.MSG_TYPE_APPLIED_ACTION),
		RequiredAction(FileReporterBuff.MSG_TYPE_REQUIRED_ACTION),
		Warning(FileReporterBuff.MSG_TYPE_WARNING),
		Error(FileReporterBuff.MSG_TYPE_ERROR);

		private final int m_severity;

		Level(int severity) {
			m_severity = severity;
		}

		public int getSeverity() {
			return m_severity;
		}
	}

	/**
	 * All fields are final, so a Message never changes after construction. None of them are
	 * checked, so any may be null.
	 */
	private final Level m_level;
	private final String m_action;
	private final String m_message;
	private final ModelObject m_source;
	private final FileRepository m_rep;
	private final Throwable m_throwable;

	/**
	 * Same as the full constructor with no throwable.
	 */
	public Message(Level level, String action, String message, ModelObject source, FileRepository rep) {
		this(level, action, message, source, rep, null);
	}

	public Message(Level level, String action, String message, ModelObject source, FileRepository rep,
			Throwable throwable) {
		m_level = level;
		m_action = action;
		m_message = message;
		m_source = source;
		m_rep = rep;
		m_throwable = throwable;
	}

	public Level getLevel() {
		return m_level;
	}

	public String getAction() {
		return m_action;
	}

	public String getMessage() {
		return m_message;
	}

	/**
	 * Returns the ModelObject typed as Object.
	 */
	public Object getSource() {
		return m_source;
	}

	public FileRepository getFileRepository() {
		return m_rep;
	}

	public Throwable getThrowable() {
		return m_throwable;
	}
}
