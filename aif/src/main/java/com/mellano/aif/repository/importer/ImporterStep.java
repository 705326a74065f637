package com.mellano.aif.repository.importer;

/**
 * implement this interface in order to provide single step within import management sequiens. Import involve few steps, when each
 * step represents single accentric operation that should eventually happen once for single import operation action. In order to
 * make process consider all required steps, Every import step class can set a next ImportStep that by him self can carry on import
 * info within itself or within context.
 *
 */
public interface ImporterStep {

	/**
	 * single import step execution. after processing, step can set next step that should be called for this import.
	 * importer will call this method while current step returns value.
	 *
	 * @param <code>ctx</code> WSDLImportingContext
	 * @throws <code>Exception</code>
	 */
	public void process(WSDLImportingContext ctx) throws Exception;
	
}
