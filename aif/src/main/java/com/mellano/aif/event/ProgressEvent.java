package com.mellano.aif.event;

/**
 * Progress of a long task, sent by a <code>ProgressEventDispatcher</code> to its listeners.
 */
public class ProgressEvent {
	private final int m_progress;
	private final String m_text;

	/**
	 * @param progress the progress value
	 * @param text what is being done, may be <code>null</code>
	 */
	public ProgressEvent(int progress, String text) {
		m_progress = progress;
		m_text = text;
	}

	public int getProgress() {
		return m_progress;
	}

	public String getText() {
		return m_text;
	}
}
