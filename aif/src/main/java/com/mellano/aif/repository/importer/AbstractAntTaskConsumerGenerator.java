/*
 * Base for consumer generators that import a WSDL by running an Ant task loaded by class name
 * through the combined class loader. _importWSDL creates the task with its own Project and logger
 * and copies the WSDL location, output jar, service type and optional JAX-WS binding files and
 * package name onto its bean properties. It then runs the task with the system classpath
 * temporarily replaced, and calls postProcess whether or not that succeeds. Values are converted
 * to each setter's parameter type through bean property editors, enum lookup or a String
 * constructor. Subclasses supply the task class name and may rename or suppress properties.
 */
package com.mellano.aif.repository.importer;

import com.mellano.aif.util.ClassUtil;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URLClassLoader;

import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Path;

public abstract class AbstractAntTaskConsumerGenerator extends AbstractVendorBasedConsumerGenerator {
	public final static String pdNotFound = "pdNotFound";

	/**
	 * Ant's verbose message level, which shows errors, warnings, info and verbose output but not
	 * debug.
	 */
	private static final int LOGGING_LEVEL = 3;

	protected enum CommonProperties {
		WsdlLocation,
		WsType,
		OutJar,
		Binding,
		PackageName
	}

	/**
	 * Default mapping uses the constant's name, for example WsdlLocation; an override returning
	 * null makes setValue skip that property.
	 */
	protected String getPropertyName(CommonProperties property) {
		return property.name();
	};

	@Override
	protected void _importWSDL(WSDLImportingContext ctx, File outJar) throws Exception {
		Task importer = getTask();

		boolean succeeded = false;

		// postProcess runs in finally with succeeded still false if any earlier step threw, so
		// subclasses can clean up either way.
		try {
			populateState(importer, ctx, outJar);

			preProcess(importer, ctx);

			executeTask(importer);

			succeeded = true;

		} finally {
			postProcess(importer, ctx, succeeded);
		}

	}

	protected void executeTask(Task task) throws Exception {
		String newCp = ClassUtil.getCombinedClasspath(false);

		// The previous classpath is kept so the finally block can restore it even when the task
		// fails.
		String oldCp = ClassUtil.setSystemClasspath(newCp, true);
		try {

			task.execute();
			
		} finally {
			ClassUtil.setSystemClasspath(oldCp, false);
		}	
	}

	protected void populateState(Task importer, WSDLImportingContext ctx, File outJar)
			throws Exception {

		String wsdlFile = ctx.isRemote() ? ctx.getWsdlFileOriginal().toASCIIString() : ctx.getWsdlFileOriginal().getPath();
		setValue(importer, CommonProperties.WsdlLocation, wsdlFile);

		String outJarPath = outJar.getCanonicalPath();
		setValue(importer, CommonProperties.OutJar, outJarPath);


		// The default getWsType returns null, so WsType is not set unless a subclass supplies a
		// type.
		String type = getWsType();
		setValue(importer, CommonProperties.WsType, type);

		if(ctx.getJaxwsContext() != null) {
			JaxWsWsdlImportingContext jaxwsContext = ctx.getJaxwsContext();
			String bindingFiles[] = jaxwsContext.getBindingFiles();
			if(bindingFiles != null && bindingFiles.length > 0) {
				setValue(importer,CommonProperties.Binding, bindingFiles);
			}
			
			String packageName = jaxwsContext.getPackageName();
			if(packageName != null && packageName.length() > 0) {
				setValue(importer,CommonProperties.PackageName, packageName);
			}
		}
	}

	protected void preProcess(Task importer, WSDLImportingContext ctx) throws Exception {

	}

	protected void postProcess(Task importer, WSDLImportingContext ctx, boolean succeded) throws Exception {
	}

	protected String getWsType() {
		return null; 
	}
	
	protected Boolean keepGenerated(WSDLImportingContext ctx) {
		return Boolean.TRUE;
	}

	protected void setValue(Task importer, CommonProperties property, Object value) throws Exception {
		String propName = getPropertyName(property);
		
		// Null values and unmapped names are silently skipped rather than reported.
		if(propName == null || value == null) {
			return;
		}
		setValue(importer, propName, value);

	}
	
	protected void setValue(Task task, String propertyName,  Object value) throws Exception {
		reflectiveSetValue(task, propertyName, value);
	}

	protected void reflectiveSetValue(Task task, String propertyName,  Object value) throws Exception {

		PropertyDescriptor props[] = Introspector.getBeanInfo(task.getClass()).getPropertyDescriptors();
		PropertyDescriptor prop = null;
		int len = props == null ? 0 : props.length;
		// The loop stops at the first descriptor whose name matches exactly.
		for(int jj=0; jj<len && prop == null; jj++) {
			prop = props[jj].getName().equals(propertyName) ? props[jj] : null;
		}
		
		Method setter = null;
		if(prop != null) {
			setter = prop.getWriteMethod();
		}
		
		// Introspector names properties in lower camel case, so WsdlLocation matches no
		// descriptor; the fallback then builds setWsdlLocation and looks it up with a String
		// parameter.
		if(setter == null) {
			//try find setter by reflection
			
			String mname = "set";
			if(propertyName != null && propertyName.length() > 0) {
				mname = mname + Character.toUpperCase(propertyName.charAt(0)) + propertyName.substring(1);
			}
			setter = task.getClass().getMethod(mname, String.class);
			
		}
		
		
		if(setter == null) {
			throw new Exception("Not found property setter for : " + propertyName);
		}
		
		Class expectedValType = setter.getParameterTypes()[0];
		
		Object setterParam = null;

		// The value is passed unchanged only when its class is exactly the setter's type; anything
		// else goes through custTo.
		if(expectedValType == value.getClass()) {
			setterParam = value;
		} else {
			setterParam = custTo(value, expectedValType);
		}
		
		setter.invoke(task, setterParam);
		
	}
	
	protected void reflectiveAddFile(Task task, String optName, String fileName) throws Exception {
		FileSet fileSet = new FileSet();
		fileSet.setFile(new File(fileName));
		Class taskCls = task.getClass();
		// With optName binding, this calls addBinding(FileSet) using a set that holds just the one
		// file.
		String mname = "add" +  Character.toUpperCase(optName.charAt(0)) +( optName.substring(1));
		Method addBindingMethod = taskCls.getMethod(mname, FileSet.class);
		addBindingMethod.invoke(task, fileSet);
	}

	protected Object custTo(Object value, Class targetType) throws Exception {
		Object res = null;
		
		if(value == null) {
			return null;
		}
		// Values that are already assignable are returned unconverted, so subclasses are accepted
		// as they are.
		if(targetType.isAssignableFrom(value.getClass())){
			return value;
		}
		
		String strval = value.toString();
		
		//try use Java Core Beans mechanism
		
		PropertyEditor editor = null;
		
		// Registered editors cover primitives, so "true" for a boolean target becomes
		// Boolean.TRUE.
		if((editor = PropertyEditorManager.findEditor(targetType)) != null) {
			editor.setAsText(strval);
			res = editor.getValue();
			
		} else if(Enum.class.isAssignableFrom(targetType)) {
			res = Enum.valueOf(targetType, strval);
			
		} else {

			// Throws NoSuchMethodException when the target type has no public String constructor.
			Constructor ctor = targetType.getConstructor(String.class);
			
			res = ctor.newInstance(strval);
		}
		
		return res;
	}

	protected Project createProject() throws Exception {
		Project proj = new Project();
		// Using the combined loader lets the project resolve task classes and resources outside
		// the current loader.
		URLClassLoader combinedCL = ClassUtil.getCombinedLoader(false);
		//creating project with the combined classloader to resolve all needed resources
		proj.setCoreLoader(combinedCL);
		proj.init();
		return proj;
	}
	
	protected Path createProjectPath(Project proj) throws Exception {
		String projCPStr = ClassUtil.getCombinedClasspath(true);

		// Builds an Ant path from the combined classpath string, requested with its flag set to
		// true.
		Path projCP = new Path(proj, projCPStr);

		return projCP;
	}

	protected Task getTask() throws Exception
	{
		Project proj = createProject();
		
		Task task = getTaskInstance(proj);
		task.setProject(proj);
		
		System.out.println("ANT task created: " + task.getTaskName());
		
		DefaultLogger logger = new DefaultLogger();
		logger.setErrorPrintStream(System.err);
		logger.setOutputPrintStream(System.out);
		logger.setMessageOutputLevel(LOGGING_LEVEL);
		// The logger is attached to the project, so all of the task's build events go to standard
		// output and error.
		task.getProject().addBuildListener(logger);
		
		return task;
	}

	protected Task getTaskInstance(Project proj) throws Exception {
		Class<Task> taskClass = getTaskClass(proj);

		// Requires the task class to have an accessible no-argument constructor.
		Task task = taskClass.newInstance();
		if(task.getTaskName() == null) {
			task.setTaskName(taskClass.getName());
		}
		return task;
	}
	
	protected Class<Task> getTaskClass(Project proj) throws Exception {
		String taskName = getTaskClassName();
		URLClassLoader cl = ClassUtil.getCombinedLoader(false);
		// Loads and initializes the class through the combined loader so it resolves the same way
		// the project does.
		Class<Task> res = (Class<Task>) Class.forName(taskName, true, cl); 
		
		return res;
	}
	
	protected String getTaskClassName() {
		// Subclasses must override this unless they replace getTaskClass.
		throw new RuntimeException("Not implemented");
	}

}
