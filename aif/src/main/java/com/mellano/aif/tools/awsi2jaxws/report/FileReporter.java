package com.mellano.aif.tools.awsi2jaxws.report;

import com.mellano.aif.util.StringHelper;

import java.io.File;
import java.io.PrintWriter;

/**
 * FileReporter logs the messages into the log file AND to the {@link FileReporterBuff} object
 * {@link FileReporterBuff} object groups the messages in order to provide a better readability and ease of use
 */
public class FileReporter extends ReporterDecorator {
	/**
	 * System property naming the log file explicitly. When it is set and non-empty, it overrides
	 * the repository and temp-directory defaults.
	 */
	public static final String REPORT_LOCATION_PN = "aif.migration.reporter.log";

	private PrintWriter writer;
	
	private FileReporterBuff m_fileRepBuff = null;
	private String fileRepBuffFilePath = null;
	
	public FileReporter() {
		super();
		m_fileRepBuff = new FileReporterBuff();
	}
	
	public FileReporter(Reporter reporter) {
		super(reporter);
		m_fileRepBuff = new FileReporterBuff();
	}

	/**
	 * Opens the log lazily on the first message, and only once. Later calls return at once because
	 * the writer is kept.
	 */
	protected void init(Message message) throws Exception {
		if (writer != null) {
			return;
		}

		String location = System.getProperty(REPORT_LOCATION_PN);
		File reportFile = null;
		File reportDir = null;
		if (location != null && location.length() > 0) {
			reportFile = new File(location);
		} else {
			File reporitoryFile = null;
			if (message != null && message.getFileRepository() != null) {
				reporitoryFile = message.getFileRepository().getRoot();
			}
			if (reporitoryFile != null) {
				reportDir = new File(reporitoryFile, "migration_report_logs");
				reportFile = new File(reportDir, "report.log");
			}
			
			// Without a repository root, the log goes under the JVM temp directory instead.
			if (reporitoryFile == null) {
				String parentDirStr = System.getProperty("java.io.tmpdir");
				reportDir = new File(new File(parentDirStr), "migration_report_logs");
			}
			
			reportDir.mkdirs();
			reportFile = new File(reportDir, "report.log");
		}
		if(!reportFile.exists() || reportFile.isDirectory()) {
			reportFile.createNewFile();
		}
		// PrintWriter(File) truncates an existing file, so each reporter starts the log afresh.
		writer = new PrintWriter(reportFile);
		m_fileRepBuff.setFilePath(prepareBuffFilePath(reportFile));
	}

	/**
	 * Inserts "_grouped" before the extension of the file name. For example,
	 * "/tmp/logs/report.log" gives "/tmp/logs/report_grouped.log". A dot that appears only in a
	 * directory name, as in "/a.b/report", is ignored, giving "/a.b/report_grouped".
	 */
	private String prepareBuffFilePath(File log_file) {
		String fileSuffix = "";
		String fileNameNoSuffix = "";
		String filePath = log_file.getAbsolutePath();
		int lastDot = filePath.lastIndexOf(".");
		if (lastDot < filePath.length() - log_file.getName().length()) {
			// the file name itself has no extension
			lastDot = filePath.length();
		}
		fileSuffix = filePath.substring(lastDot);
		fileNameNoSuffix = filePath.substring(0, lastDot);
		String buffFileName = fileNameNoSuffix + "_grouped" + fileSuffix; 
		return buffFileName;
	}	
	
	@Override
	public void reportDecorated(Message message) {
		try {
			init(message);
			
			Throwable t = null;
			if (message.getLevel() == Message.Level.Error) {
				t = message.getThrowable();
			}
			if (!StringHelper.isStrNull(message.getAction()))
				writer.println(message.getLevel() + "- " + message.getAction() + " " + message.getMessage());
			else
				writer.println(message.getLevel() + "- " + message.getMessage());

			if (t != null) {
				t.printStackTrace(writer);
			}
			writer.flush();
			
			/**
			 * add message to the message buffer in order to issue 
			 * a grouped printing by calling function reportGroupedBuff()
			 */
			m_fileRepBuff.add(message);
		} catch (Exception e) {
			// reportMessage declares no checked exceptions, so any I/O failure is rethrown
			// unchecked.
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void finalize() throws Throwable {
		if (writer != null)
			writer.close();
	}
	
	/**
	 * Clears the log messages buffer.
	 */
	public void clearBuff() {
		m_fileRepBuff.clear();
	}
	
	/**
	 * Call this function to print the logged messages into 'filename_grouped.log' file. 
	 */
	public void reportGroupedBuff() {
		m_fileRepBuff.printToFile();
	}	
	
}
