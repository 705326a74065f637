/*
 * Ant task whose execute method performs no steps and raises no BuildException.
 */
package com.mellano.aif.tools.wsdl.modularity;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class WsdlPostProcessorTask extends Task {

    // Task Methods
    @Override
    public void execute() throws BuildException {

    }

}
