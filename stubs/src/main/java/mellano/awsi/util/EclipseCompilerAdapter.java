/* Stand-in for the maker's library mellano.awsi.util (not the real product): written from how AIF calls it. */
package mellano.awsi.util;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.compilers.DefaultCompilerAdapter;
import org.apache.tools.ant.types.Commandline;

/**
 * An Ant compiler adapter (for the javac task's compiler attribute or build.compiler) that hands the
 * compilation on to the running JDK's compiler through javax.tools, in the same process.
 */
public class EclipseCompilerAdapter extends DefaultCompilerAdapter {

    @Override
    public boolean execute() throws BuildException {
        attributes.log("Using the javax.tools system compiler", Project.MSG_VERBOSE);
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        if (compiler == null) {
            throw new BuildException("no Java compiler in this runtime (it must be a JDK)", location);
        }
        Commandline cmd = setupModernJavacCommand();
        return compiler.run(null, null, null, cmd.getArguments()) == 0;
    }
}
