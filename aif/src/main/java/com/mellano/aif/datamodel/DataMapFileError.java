package com.mellano.aif.datamodel;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Reports that a certain file could not be loaded for some reason.  Specific
 * to DataMap.
 */
public class DataMapFileError {
 
	/**
	 * Path to the file
	 */
	private final String file;
	/**
	 * Error message.
	 */
	private final String msg;

	
	/**
	 * Constructor is simple straight forward assignment of instance variables.
	 * @param file path to the specific file that could not be loaded
	 * @param msg error message
	 */
	public DataMapFileError( String file, String msg )
	{
		this.file = file;
		this.msg = msg;
	}


	/**
	 * Augments the provided message with the stack trace of the given
	 * throwable.
	 * @param file path to the specific file that could not be loaded
	 * @param msg error message.
	 * @param t a {@link java.lang.Throwable} containing an exception trace.
	 * This is totally ignored if it is <strong>null</strong>.
	 * If this parameter is not <strong>null</strong>, the
	 * <strong>Throwable</strong>'s stack trace will be appended to the message.
	 */
	public DataMapFileError( String file, String msg, Throwable t )
	{
		// With a null throwable the message is kept exactly as given.
		if ( t != null )
		{
			// StringWriter.close declares IOException, so the catch is required to compile.
			try
			{
				StringWriter sw = new StringWriter();
				PrintWriter  pw = new PrintWriter( sw );
				
				pw.println( msg );
				pw.println( " Exception: " );
				t.printStackTrace( pw );
				
				// Closing flushes everything into sw before its text is read.
				pw.close();
				sw.close();
				// The result is the message line, a " Exception: " line, then the full stack
				// trace.
				msg = sw.toString();
			}
			catch ( IOException e )
			{
				// ignore, use msg unchanged
			}
		}
		    
		this.file = file;
		this.msg = msg;
	}
	
	
	/**
	 * Gets a File object for the path, or null if no path is set.
	 * @return a File object pointing to the file in question, or null.
	 */
	public File getFile()
	{
		if ( file == null ) {
			return null;
		}
		
		return new File( file );
	}


	/**
	 * Gets the error message.
	 * @return the error message.
	 */
	public String getMessage()
	{
		return msg;
	}


	/**
	 * Produces a descriptive message for the error.
	 * @return a descriptive message for the error
	 */
	public String toString()
	{
		// A null path prints as "In null: ...".
		return "In " + file + ": " + msg;
	}

	
	/**
	 * Check if the instance is equal to the passed in values.
	 * @param file the file to check against the instance variable <strong>file</strong>.
	 * This is compared by using <b>==</b> and <strong>String.equals</strong>.
	 * @param msg the message to check against the instance variable
	 * <strong>msg</strong> using <strong>String.equals</strong>.
	 * @return <strong>true</strong> if the passed in <strong>file</strong> and
	 * <strong>msg</strong> values are exactly the same as the instance values.
	 */
	public boolean equals( String file, String msg )
	{
		// The path is compared null-safely, so two null paths match. This is an overload, not
		// Object.equals, so collections and hashCode ignore it.
		return
		(
		        ( this.file == file || ( this.file != null && this.file.equals( file ) ) )
		      &&  this.msg.equals( msg )
		);
	}
	
}
