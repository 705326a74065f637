/*
 * Command-line tool that walks a directory tree of Java sources, parses each .java file with QDox
 * and turns the first class of each file into a repository model object, but only if that class
 * has a getter or is-method and a setter for the same name. A class becomes an EnumType when it
 * has public static final fields plus a String getValue and a void setValue, an ExceptionType when
 * its superclass chain reaches java.lang.Exception, and a DataType otherwise. main reads the flags
 * and calls process, which checks the arguments, configures the AIF configuration manager and
 * creates the FileRepository that the create and save steps share through m_fr. Errors in single
 * files set the error flag instead of stopping the walk, and main reports failure if process
 * returns false or that flag is set.
 */
package com.mellano.aif.tools;

import mellano.core.logging.ConsoleHandler;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.LStr;
import com.mellano.aif.configuration.AifNonpersistentConfigurationAdapter;
import com.mellano.aif.configuration.ConfigurationAdapter;
import com.mellano.aif.configuration.ConfigurationItemSupport;
import com.mellano.aif.configuration.ConfigurationManager;
import com.mellano.aif.datamodel.Constant;
import com.mellano.aif.datamodel.DataType;
import com.mellano.aif.datamodel.EnumType;
import com.mellano.aif.datamodel.EnumTypeValue;
import com.mellano.aif.datamodel.ExceptionType;
import com.mellano.aif.datamodel.Field;
import com.mellano.aif.datamodel.PrimaryModelObject;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.repository.RepositoryException;
import com.mellano.aif.repository.customization.SdkFile;
import com.thoughtworks.qdox.JavaDocBuilder;
import com.thoughtworks.qdox.model.Annotation;
import com.thoughtworks.qdox.model.JavaClass;
import com.thoughtworks.qdox.model.JavaField;
import com.thoughtworks.qdox.model.JavaMethod;
import com.thoughtworks.qdox.model.JavaSource;
import com.thoughtworks.qdox.model.Type;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

public class AdtImporter
{

	/**
	 * Flags are matched in any letter case in main; -indir, -outdir and -help are also the values
	 * getParamValue refuses to accept as a flag's argument.
	 */
	private static final String IN_DIR = "-indir";
	private static final String OUT_DIR = "-outdir";
	private static final String CUST_LEVEL = "-custLevel";
	private static final String CUST_PATH = "-custPath";
	private static final String VERBOSE = "-verbose";
	private static final String HELP = "-help";

	private static final Logger LOGGER = Logger.getLogger(AdtImporter.class.getName());

	/**
	 * Created in process for the output directory; createPackage and every save rely on it, so
	 * processImports must run only after process has set it.
	 */
	private FileRepository m_fr = null;
	/**
	 * Created lazily in process and reused for every file added by processImports.
	 */
	private JavaDocBuilder jdb = null;
	private boolean verbose = false;
	/**
	 * Set by processImports when any single file fails; main treats it as overall failure even
	 * when process returned true.
	 */
	private boolean error = false;

	public static void main(String[] args)
	{
		AdtImporter importer = new AdtImporter();
		importer.initLogger();
		try
		{
			// With no arguments only the usage text is printed and main returns without calling
			// System.exit.
			if (args != null && args.length > 0)
			{
				String inDir = null, outDir = null, s;
				int custLevel = 0;
				String[] custPath = null;
				boolean verbose = false;
				// Each flag that takes a value advances i past that value with ++i, so the value
				// is never read as a flag; unknown arguments are skipped.
				for (int i = 0; i < args.length; ++i)
					if (args[i].equalsIgnoreCase(IN_DIR))
					{
						inDir = importer.getParamValue(args, ++i);
					}
				else if (args[i].equalsIgnoreCase(OUT_DIR))
				{
					outDir = importer.getParamValue(args, ++i);
				}
				else if (args[i].equalsIgnoreCase(CUST_LEVEL))
				{
					s = importer.getParamValue(args, ++i);
					// Integer.parseInt throws NumberFormatException on a non-numeric or empty
					// level, which the outer catch reports as a failed run with exit code 1.
					custLevel = Integer.parseInt(s);
				}
				else if (args[i].equalsIgnoreCase(CUST_PATH))
				{
					s = importer.getParamValue(args, ++i);
					// Split on the platform path separator, e.g. "a:b" on Unix gives {"a", "b"};
					// empty elements are skipped later in process.
					custPath = s.split(File.pathSeparator);
				}
				else if (args[i].equalsIgnoreCase(VERBOSE))
				{
					verbose = true;
				}
				else if (args[i].equalsIgnoreCase(HELP))
				{
					System.out.println(LStr.make("msgADTImportUsage"));
					System.exit(0);
				}
				// Runs once, after the whole argument loop; -help anywhere in the arguments has
				// already exited before this point.
				if (!importer.process(inDir, outDir, custLevel, custPath, verbose)
						|| importer.error)
				{
					importer.println(LStr.make("msgCodeGenFailed").toString());
					System.exit(1);
				}
				importer.println(LStr.make("msgCodeGenSuccess").toString());
				System.exit(0);
			}
			else
			{
				System.out.println(LStr.make("msgADTImportUsage"));
			}
		}
		catch (Exception e)
		{
			LOGGER.log(LogLevel.SEVERE, LStr.make("msgCodeGenFailed"), e);
			System.exit(1);
		}

	}

	/**
	 * Registers a root logger and a console handler set to INFO, so messages from println, which
	 * logs at INFO, reach the console.
	 */
	private void initLogger()
	{
		Logger.addRootLogger(AdtImporter.class.getName());
		ConsoleHandler ch = new ConsoleHandler();
		ch.setLevel(Level.INFO);
		Logger.addRootHandler(ch);
	}

	/**
	 * Returns false on a missing or invalid argument, a missing customization path element or a
	 * failure while setting up the walk; returns true otherwise, even when individual files
	 * failed, since those only set error.
	 */
	private boolean process(String inDir, String outDir, int custLevel, String[] custPath, boolean verbose) throws IOException
	{
		this.verbose = verbose;
		debug(LStr.make("msgParse").toString());
		// Collects every missing flag into one message, e.g. no -indir and no -outdir gives "
		// -indir -outdir"; -custPath is required only when custLevel is positive.
		String missing = "";
		if (inDir == null)
		{
			missing += " " + IN_DIR;
		}
		if (outDir == null)
		{
			missing += " " + OUT_DIR;
		}
		if (custLevel > 0 && custPath == null)
		{
			missing += " " + CUST_PATH;
		}
		if (missing.length() != 0)
		{
			println(LStr.make("expInstallerMissingArg", missing).toString());
			return false;
		}
		File inDirFile = new File(inDir);

		if (!inDirFile.exists() || !inDirFile.isDirectory())
		{
			println(LStr.make("msgADTInputDirectory", inDir).toString());
			return false;
		}

		if (custLevel < 0)
		{
			println(LStr.make("msgInvalidCustLevel", new Integer(custLevel)).toString());
			return false;
		}

		debug("Arguments:");
		debug("-indir: " + inDir);
		debug("-outdir: " + outDir);

		List<SdkFile> sdks = new ArrayList<SdkFile>();
		if (custPath != null && custPath.length > 0)
		{
			for (int i = 0; i < custPath.length; i++)
			{
				if (custPath[i] != null && custPath[i].length() > 0)
				{
					File f = new File(custPath[i]);
					// The canonical form resolves relative paths and ".." segments before the
					// existence check and before the file is wrapped as an SdkFile.
					f = f.getCanonicalFile();
					if (!f.exists())
					{
						println(LStr.make("msgInvalidCustPathElement", custPath[i])
								.toString());
						return false;
					}
					sdks.add(new SdkFile(f));
				}
			}
		}

		File outDirFile = new File(outDir);
		// Created up front because both the repository root and the output path are set to this
		// directory below.
		if (!outDirFile.exists())
		{
			outDirFile.mkdirs();
		}

		// Each setting is written only where the adapter reports ReadWrite support; any exception
		// here is printed and ignored, so the import still continues with the FileRepository set
		// up below.
		try
		{
			ConfigurationManager mgr = ConfigurationManager.getAifConfigurationManager();
			mgr.setAifConfigurationAdapter(new AifNonpersistentConfigurationAdapter());
			ConfigurationAdapter adapter = mgr.getConfigurationAdapter();
			if (adapter.getRepositoryRootSupport() == ConfigurationItemSupport.ReadWrite)
			{
				adapter.setRepositoryRoot(outDir);
			}

			if (adapter.getOutputPathSupport() == ConfigurationItemSupport.ReadWrite)
			{
				adapter.setOutputPath(outDir);
			}

			if (adapter.getCustomizationLevelSupport() == ConfigurationItemSupport.ReadWrite)
			{
				adapter.setCustomizationLevel(String.valueOf(custLevel));
			}

			if (adapter.getCustomizationPathSupport() == ConfigurationItemSupport.ReadWrite)
			{
				adapter.setCustomizationPath(custPath);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		// The repository receives the level and the checked SDK list directly, whether or not the
		// configuration step above succeeded.
		m_fr = new FileRepository(outDir);
		m_fr.setCustomizationLevel(custLevel);

		if (!sdks.isEmpty())
		{
			m_fr.setCustomizationPath(sdks.toArray(new SdkFile[0]));
		}
		try
		{
			// Parse all the java files
			if (jdb == null)
			{
				// Kept across calls, so a second call to process keeps adding sources to the same
				// builder.
				jdb = new JavaDocBuilder();
			}
			processImports(new File(inDir));
		}
		catch (Exception e)
		{
			println(LStr.make("errParseExcp").toString(), e);
			return false;
		}
		return true;
	}

	/**
	 * Returns the argument at paramIndex, or "" when the index is past the end, e.g. for a
	 * trailing -custPath. If that argument is itself -indir, -outdir or -help it counts as
	 * missing: "" is returned and the preceding flag is named in a message.
	 */
	private String getParamValue(String[] params, int paramIndex)
	{
		String ret = "";
		if (paramIndex < params.length)
		{
			ret = params[paramIndex];
		}
		if (ret.equalsIgnoreCase(IN_DIR) || ret.equalsIgnoreCase(OUT_DIR)
				|| ret.equalsIgnoreCase(HELP))
		{
			ret = "";
			--paramIndex;
			println(LStr.make("expInstallerMissingArg", params[paramIndex]).toString()
					.toLowerCase());
		}
		return ret;
	}

	private void processImports(File f) throws Exception
	{
		// Keeps subdirectories and files whose names end in .java in any letter case, e.g.
		// Foo.JAVA.
		File[] files = f.listFiles(new FileFilter()
		{
			public boolean accept(File pathName)
			{
				if (pathName.isDirectory())
				{
					return true;
				}

				return (pathName.getName().toLowerCase().endsWith(".java"));
			}
		});

		// listFiles returns null when f is not a directory or cannot be read, in which case this
		// branch is skipped.
		if (files == null)
		{
			return;
		}
		for (int i = 0; i < files.length; i++)
		{
			if (files[i].isDirectory())
			{
				processImports(files[i]);
			}
			else
			{
				PrimaryModelObject pmo = null;
				try
				{
					// Only the first class of the parsed source is examined by the checks and
					// create methods below.
					JavaSource js = jdb.addSource(files[i]);
					// The order of checks matters: an enum-shaped class is never tested for
					// Exception ancestry, and every other class falls back to DataType.
					if (isEnum(js))
					{
						pmo = createEnumType(js);
					}
					else if (isException(js))
					{
						pmo = createException(js);
					}
					else
					{
						pmo = createDataType(js);
					}
					// The create methods return null when the class has no complete accessor pair,
					// and then nothing is saved.
					if (pmo != null)
					{
						debug(LStr.make("msgCreateDatatype").toString() + pmo.getId());
						// save is overloaded per model type, so the object is cast to its concrete
						// type to pick the matching overload.
						if (pmo instanceof DataType)
						{
							m_fr.save((DataType)pmo);
						}
						else if (pmo instanceof EnumType)
						{
							m_fr.save((EnumType)pmo);
						}
						else if (pmo instanceof ExceptionType)
						{
							m_fr.save((ExceptionType)pmo);
						}
					}
				}
				catch (Exception e)
				{
					// A failure in one file is logged with its path and recorded in error, and the
					// walk goes on with the next file.
					println(LStr.make("errADTImportParsing", files[i].getAbsolutePath())
							.toString(), e);
					error = true;
				}
			}
		}
	}

	/**
	 * Enum-shaped means at least one public static final field other than JDK_VERSION, a getValue
	 * whose return type is java.lang.String, and a void setValue; all three are required.
	 */
	private boolean isEnum(JavaSource js)
	{
		boolean hasConstants = false;
		JavaClass cls = js.getClasses()[0];
		JavaField[] fields = cls.getFields();
		if (fields != null && fields.length > 0)
		{
			for (int i = 0; i < fields.length; i++)
			{
				if (fields[i].isFinal() && fields[i].isStatic() && fields[i].isPublic()
						&& !("JDK_VERSION".equals(fields[i].getName())))
				{
					hasConstants = true;
					break;
				}
			}
		}
		JavaMethod[] methods = cls.getMethods();
		boolean foundGetValue = false;
		boolean foundSetValue = false;
		for (JavaMethod method : methods)
		{
			if (method != null)
			{
				if ("getValue".equals(method.getName())
						&& "java.lang.String".equals(method.getReturns().getValue()))
				{
					foundGetValue = true;
				}
				if ("setValue".equals(method.getName()) && method.getReturns().isVoid())
				{
					foundSetValue = true;
				}
			}
			// Stops scanning once both accessors have been seen.
			if (foundGetValue && foundSetValue)
			{
				break;
			}
		}
		return hasConstants && foundGetValue && foundSetValue;
	}

	/**
	 * Walks up the superclass chain by type name: java.lang.Exception gives true, java.lang.Object
	 * gives false, and any other name moves on to the parent JavaClass. For example, B extends A
	 * extends java.lang.Exception: B's superclass is A, so the walk moves to A, whose superclass
	 * matches. Any exception thrown during the walk gives false.
	 */
	private boolean isException(JavaSource js)
	{
		try
		{
			JavaClass clazz = js.getClasses()[0];
			while (clazz != null && clazz.getSuperClass() != null)
			{
				Type type = clazz.getSuperClass();
				String name = null;
				if (type != null)
				{
					name = type.getValue();
					if (name.equals("java.lang.Exception"))
					{
						return true;
					}
					else if (name.equals("java.lang.Object"))
					{
						return false;
					}
					else
					{
						clazz = clazz.getSuperJavaClass();
					}
				}
			}
			return false;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Builds an ExceptionType the same way createDataType builds a DataType, but without
	 * constants, mutability, finality or class annotations. Returns null, before any package is
	 * created, when the class has no complete accessor pair.
	 */
	private ExceptionType createException(JavaSource avoSource)
	{
		if (avoSource == null)
		{
			return null;
		}
		JavaClass cls = avoSource.getClasses()[0];
		JavaMethod[] methods = getRequiredMethods(cls);
		if (methods == null || methods.length == 0)
		{
			// the class does not have any get-set methods
			return null;
		}
		createPackage(avoSource);
		String clsname = avoSource.getClasses()[0].getFullyQualifiedName();
		ExceptionType excpt = new ExceptionType(clsname, m_fr);
		// Process the base type
		Type base = cls.getSuperClass();
		String baseName = "";
		if (base != null)
		{
			baseName = base.getValue();
		}
		// A superclass of java.lang.Object is stored as an empty base type, so only real parents
		// are recorded.
		if (baseName.equals("java.lang.Object"))
		{
			baseName = "";
		}
		excpt.setBaseType(baseName);
		excpt.setDescription(cls.getComment());

		// Only a method with a non-void return creates a field, since createField rejects void
		// setters; a method whose derived name matches a field that already exists only adds its
		// own annotations to it.
		for (int i = 0; i < methods.length; i++)
		{
			boolean fldExists = false;
			Field fld = getField(methods[i], excpt);

			// Is not a getter-setter
			if (fld == null)
			{
				fld = createField(methods[i], clsname);
				if (fld != null)
				{
					excpt.add(fld);
				}
			}
			else
			{
				fldExists = true;
			}
			if (fld != null)
			{
				addAnnotations(fld, getFieldAnnotations(methods[i], fld.getName()));
				// all the variable annotations should be copied
				if (!fldExists)
				{
					// find the member variable in class
					JavaField jfld = cls.getFieldByName(fld.getName());
					if (jfld == null)
					{
						// to handle where member variables are of the type
						// "private int m_ivar;"
						jfld = cls.getFieldByName("m_" + fld.getName());
					}
					if (jfld != null)
					{
						// Member-variable annotations are stored at level 1 and only when the
						// field was just created, so they are added once per field.
						addAnnotations(fld, createAnnotation(jfld.getAnnotations(), 1));
					}
				}
			}
		}
		return excpt;
	}

	/**
	 * Enum values come from the public static final fields, not from the accessors; the accessor
	 * check only decides whether the class is imported at all, which the getValue/setValue pair
	 * already satisfies.
	 */
	private EnumType createEnumType(JavaSource avoSource)
	{
		if (avoSource == null)
		{
			return null;
		}
		JavaClass cls = avoSource.getClasses()[0];
		JavaMethod[] methods = getRequiredMethods(cls);
		if (methods == null || methods.length == 0)
		{
			// the class does not have any get-set methods
			return null;
		}
		createPackage(avoSource);
		String clsname = avoSource.getClasses()[0].getFullyQualifiedName();
		EnumType enumType = new EnumType(clsname, m_fr);
		// Process the base type
		Type base = cls.getSuperClass();
		String baseName = "";
		if (base != null)
		{
			baseName = base.getValue();
		}
		if (baseName.equals("java.lang.Object"))
		{
			baseName = "";
		}
		enumType.setBaseType(baseName);
		enumType.setDescription(cls.getComment());

		EnumTypeValue[] enumValues = createEnumFields(cls);
		enumType.setValues(enumValues);

		return enumType;
	}

	/**
	 * Same flow as createException, plus constants, a mutable flag, the class's final modifier and
	 * class-level annotations.
	 */
	private DataType createDataType(JavaSource avoSource)
	{
		if (avoSource == null)
		{
			return null;
		}
		JavaClass cls = avoSource.getClasses()[0];
		JavaMethod[] methods = getRequiredMethods(cls);
		if (methods == null || methods.length == 0)
		{
			// the class does not have any get-set methods
			return null;
		}
		createPackage(avoSource);
		String clsname = avoSource.getClasses()[0].getFullyQualifiedName();
		DataType adt = new DataType(clsname, m_fr);
		// Process the base type
		Type base = cls.getSuperClass();
		String baseName = "";
		if (base != null)
		{
			baseName = base.getValue();
		}
		if (baseName.equals("java.lang.Object"))
		{
			baseName = "";
		}
		adt.setBaseType(baseName);
		// Every imported data type is marked mutable, while finality follows the Java class.
		adt.setMutable(true);
		adt.setFinal(cls.isFinal());
		adt.setDescription(cls.getComment());
		// Constants are set only when at least one public static final field exists.
		Constant[] consts = createConstants(cls);
		if (consts != null && consts.length > 0)
		{
			adt.setConstants(consts);
		}

		for (int i = 0; i < methods.length; i++)
		{
			boolean fldExists = false;
			Field fld = getField(methods[i], adt);

			// Is not a getter-setter
			if (fld == null)
			{
				fld = createField(methods[i], clsname);
				if (fld != null)
				{
					adt.add(fld);
				}
			}
			else
			{
				fldExists = true;
			}
			if (fld != null)
			{
				addAnnotations(fld, getFieldAnnotations(methods[i], fld.getName()));
				// all the variable annotations should be copied
				if (!fldExists)
				{
					// find the member variable in class
					JavaField jfld = cls.getFieldByName(fld.getName());
					if (jfld == null)
					{
						// to handle where member variables are of the type
						// "private int m_ivar;"
						jfld = cls.getFieldByName("m_" + fld.getName());
					}
					if (jfld != null)
					{
						addAnnotations(fld, createAnnotation(jfld.getAnnotations(), 1));
					}
				}
			}
		}
		// Class-level annotations are stored at level 3.
		Annotation[] clsAnnot = cls.getAnnotations();
		if (clsAnnot != null && clsAnnot.length > 0)
		{
			adt.setAnnotations(createAnnotation(clsAnnot, 3));
		}
		return adt;
	}

	/**
	 * Makes sure the repository holds the source's package: any exception from loadPackage is
	 * taken to mean the package is absent, and a new Package is saved. A save failure is only
	 * logged, so the type import still goes ahead. Sources without a package declaration skip this
	 * step.
	 */
	private void createPackage(JavaSource jSource)
	{
		if (jSource.getPackage() != null)
		{
			String pkgId = jSource.getPackage().getName();
			boolean pkgExists = true;
			try
			{
				m_fr.loadPackage(pkgId);
			}
			catch (Exception re)
			{
				pkgExists = false;
			}
			if (!pkgExists)
			{
				com.mellano.aif.datamodel.Package p = new com.mellano.aif.datamodel.Package(
						jSource.getPackage().getName(), m_fr);
				try
				{
					debug(LStr.make("msgCreatePkg") + pkgId);
					m_fr.save(p);
				}
				catch (RepositoryException e)
				{
					println(LStr.make("errCreatePkg") + pkgId, e);
				}
			}
		}
	}


	/**
	 * Finds a field already added to the model object under the name derived from the method, e.g.
	 * setCount and getCount both map to Count. Returns null for dirty-flag methods, for names that
	 * give no field name, and for model objects that are neither ExceptionType nor DataType.
	 */
	private Field getField(JavaMethod method, PrimaryModelObject pmo)
	{
		Field fld = null;
		if (method == null)
		{
			return fld;
		}
		String name = "";
		// Names starting with isDirty or ending with Dirty, e.g. setDirty, are excluded so that
		// the dirty flag never becomes a field.
		if (method.getName().startsWith("isDirty") || method.getName().endsWith("Dirty"))
		{
			// Ignore DataType.setDirty() methods
			return null;
		}

		name = getFieldName(method.getName());
		if ((name == null) || (name.trim().length() <= 0))
		{
			// detection of method name failed
			return fld;
		}
		if (pmo == null)
		{
			// invalid PrimaryModelOBject
			return fld;
		}

		if (pmo instanceof ExceptionType || pmo instanceof DataType)
		{
			Field[] flds = null;
			if (pmo instanceof ExceptionType)
			{
				flds = ((ExceptionType)pmo).getFields();
			}
			else
			{
				flds = ((DataType)pmo).getFields();
			}
			for (Field f : flds)
			{
				if (f.getName().equals(name))
				{
					fld = f;
					return fld;
				}
			}
		}
		return fld;
	}

	/**
	 * Only non-void methods, that is getters and is-methods, produce a field. Its type is the
	 * return type's name with "[]" added for arrays, e.g. String[] getTags gives a field Tags of
	 * type java.lang.String[].
	 */
	private Field createField(JavaMethod method, String clsname)
	{
		if (method == null)
		{
			return null;
		}
		String methodName = method.getName();
		String name = "";
		if (methodName.startsWith("isDirty") || methodName.endsWith("Dirty"))
		{
			// Ignore DataType.setDirty() methods
			return null;
		}

		if (method.getReturns().isVoid())
		{
			return null;
		}

		name = getFieldName(method.getName());
		Field field = new Field();
		field.setName(name);
		field.setDescription(method.getComment());
		field.setReadOnly(false);
		field.setDirtySupported(false);
		String fieldType = method.getReturns().getValue();
		// An unresolved return type is reported, but the field is still created with the type name
		// as written.
		if (!method.getReturns().isResolved())
		{
			println(LStr.make("errNotResType", clsname, fieldType).toString());
		}
		boolean isTypeArray = method.getReturns().isArray();
		if (isTypeArray)
		{
			fieldType = fieldType + "[]";
		}
		field.setType(fieldType);
		return field;
	}

	/**
	 * Every public static final field becomes a Constant, with its declared type name and the
	 * source text of its initializer as value; unlike createEnumFields, JDK_VERSION is included.
	 * Returns an empty array, never null.
	 */
	private Constant[] createConstants(JavaClass cls)
	{
		ArrayList<Constant> lstConst = new ArrayList<Constant>();
		if (cls != null)
		{
			JavaField[] fields = cls.getFields();
			if (fields != null && fields.length > 0)
			{
				for (int i = 0; i < fields.length; i++)
				{
					if (fields[i].isFinal() && fields[i].isStatic()
							&& fields[i].isPublic())
					{
						Constant con = new Constant();
						con.setName(fields[i].getName());
						con.setType(fields[i].getType().getValue());
						con.setValue(fields[i].getInitializationExpression());
						con.setDescription(fields[i].getComment());
						lstConst.add(con);
					}
				}
			}
		}
		return lstConst.toArray(new Constant[0]);
	}

	/**
	 * Same field filter as createConstants, minus JDK_VERSION, with each value reduced to its
	 * quoted text by getEnumFieldValue.
	 */
	private EnumTypeValue[] createEnumFields(JavaClass cls)
	{
		ArrayList<EnumTypeValue> lstTypes = new ArrayList<EnumTypeValue>();
		if (cls != null)
		{
			JavaField[] fields = cls.getFields();
			if (fields != null && fields.length > 0)
			{
				for (int i = 0; i < fields.length; i++)
				{
					if (fields[i].isFinal() && fields[i].isStatic()
							&& fields[i].isPublic())
					{
						if (!("JDK_VERSION".equals(fields[i].getName())))
						{
							EnumTypeValue enumType = new EnumTypeValue();
							enumType.setName(fields[i].getName());
							enumType.setValue(getEnumFieldValue(fields[i]
									.getInitializationExpression()));
							enumType.setDescription(fields[i].getComment());
							lstTypes.add(enumType);
						}
					}
				}
			}
		}
		return lstTypes.toArray(new EnumTypeValue[0]);
	}

	/**
	 * Takes the text between the first and last double quote of the initializer, e.g. new
	 * Color("RED") gives RED. With no quote at all, begin is 0 and end is -1, so "" is returned;
	 * with one quote at index 5, begin is 6 and end is 5, which also gives "".
	 */
	private String getEnumFieldValue(String initalizationExpression)
	{
		if (initalizationExpression != null && initalizationExpression.length() > 0)
		{
			int beginIndex = initalizationExpression.indexOf("\"") + 1;
			int endIndex = initalizationExpression.lastIndexOf("\"");
			if (endIndex >= beginIndex)
			{
				return initalizationExpression.substring(beginIndex, endIndex);
			}
		}
		return "";
	}

	/**
	 * Annotations on a getter or is-method get level 4; those on a setter or on any other method
	 * get level 2. fldName comes from getFieldName, so getCount with field Count matches "get" +
	 * "Count".
	 */
	private com.mellano.aif.datamodel.Annotation[] getFieldAnnotations(JavaMethod jmethod, String fldName)
	{
		if (jmethod != null)
		{
			int anLevel = 2;

			if (jmethod.getName().equals("is".concat(fldName))
					|| jmethod.getName().equals("get".concat(fldName)))
			{
				anLevel = 4;
			}
			else if (jmethod.getName().equals("set".concat(fldName)))
			{
				anLevel = 2;
			}
			return createAnnotation(jmethod.getAnnotations(), anLevel);
		}
		else
		{
			return new com.mellano.aif.datamodel.Annotation[0];
		}
	}

	/**
	 * Turns each QDox annotation into an AIF annotation named after its type, at the given level,
	 * with its parameters flattened by getAnnotationValue. The levels used in this file are 1 for
	 * member variables, 2 for setters, 3 for classes and 4 for getters.
	 */
	private com.mellano.aif.datamodel.Annotation[] createAnnotation(Annotation[] javaAnnot,
			int annotLevel)
	{
		ArrayList<com.mellano.aif.datamodel.Annotation> lstAifAnn = new ArrayList<com.mellano.aif.datamodel.Annotation>();
		if (javaAnnot != null && javaAnnot.length > 0)
		{
			for (int i = 0; i < javaAnnot.length; i++)
			{
				com.mellano.aif.datamodel.Annotation aifAn = new com.mellano.aif.datamodel.Annotation();
				aifAn.setName(javaAnnot[i].getType().getValue());
				aifAn.setLevel(annotLevel);
				aifAn.setValue(getAnnotationValue(javaAnnot[i]));
				lstAifAnn.add(aifAn);
			}
		}
		return lstAifAnn.toArray(new com.mellano.aif.datamodel.Annotation[0]);
	}

	private void addAnnotations(Field fld, com.mellano.aif.datamodel.Annotation[] ann)
	{
		if (fld != null && ann != null && ann.length > 0)
		{
			for (int j = 0; j < ann.length; j++)
			{
				fld.add(ann[j]);
			}
		}
	}

	/**
	 * A parameter named value (in any letter case) sets the result to its text and drops anything
	 * collected before it; each other parameter appends "key=value,". The trailing comma is then
	 * removed, e.g. x=1 and y=2 give "x=1,y=2". Parameters are handled in the key order of the
	 * named parameter map.
	 */
	private String getAnnotationValue(com.thoughtworks.qdox.model.Annotation an)
	{
		String ret = "";
		if (an == null)
		{
			// if the annotation is null
			return ret;
		}
		else
		{
			Iterator keysIter = an.getNamedParameterMap().keySet().iterator();
			if (keysIter != null)
			{
				while (keysIter.hasNext())
				{
					String key = keysIter.next().toString();
					Object obj = an.getNamedParameter(key);
					if (key.equalsIgnoreCase("value"))
					{
						ret = obj.toString();
					}
					else
					{
						ret = ret + key.trim() + "=" + obj.toString().trim() + ",";
					}
				}
			}
		}
		// if the previous key was separated with a comma - remove the trailing comma
		if (ret.endsWith(","))
		{
			ret = ret.substring(0, ret.length() - 1);
		}
		return ret;
	}

	/**
	 * Keeps each method whose derived name has both a getter or is-method and a setter, e.g.
	 * getCount and setCount are both kept, but a lone getName is not. Because a HashSet is used,
	 * callers see the methods in no fixed order.
	 */
	private JavaMethod[] getRequiredMethods(JavaClass clazz)
	{

		HashSet<JavaMethod> methods = new HashSet<JavaMethod>();
		if (clazz != null)
		{
			JavaMethod[] allMethods = clazz.getMethods();
			for (int i = 0; i < allMethods.length; i++)
			{
				String fldName = getFieldName(allMethods[i].getName());
				if (fldName != null)
				{
					if (isGetSetPresent(fldName, allMethods))
					{
						methods.add(allMethods[i]);
					}
				}
			}
		}
		return methods.toArray(new JavaMethod[0]);
	}

	private boolean isGetSetPresent(String name, JavaMethod[] allMethods)
	{
		boolean getOrIsFound = false;
		boolean setFound = false;
		// Stops as soon as both kinds of accessor have been found.
		for (int i = 0; i < allMethods.length && !(getOrIsFound && setFound); i++)
		{
			if (allMethods[i].getName().equals("is".concat(name)))
			{
				getOrIsFound = true;
			}
			if (allMethods[i].getName().equals("get".concat(name)))
			{
				getOrIsFound = true;
			}
			if (allMethods[i].getName().equals("set".concat(name)))
			{
				setFound = true;
			}
		}
		if (getOrIsFound && setFound)
		{
			return true;
		}
		return false;
	}

	/**
	 * Strips a get, set or is prefix matched in any letter case and keeps the rest as written,
	 * e.g. getCount gives Count and isValid gives Valid; any other name gives null. A method named
	 * just get gives "", which getField rejects.
	 */
	private String getFieldName(String methodName)
	{
		if (methodName != null && methodName.trim().length() > 0)
		{
			if (methodName.toLowerCase().startsWith("get"))
			{
				return methodName.substring(3);
			}
			else if (methodName.toLowerCase().startsWith("set"))
			{
				return methodName.substring(3);
			}
			else if (methodName.toLowerCase().startsWith("is"))
			{
				return methodName.substring(2);
			}
		}
		return null;
	}

	/**
	 * Prints only when -verbose was given; process sets the flag before its first call.
	 */
	private void debug(String str)
	{
		if (verbose)
		{
			println(str);
		}
	}

	/**
	 * All output, errors included, goes through the logger at INFO level.
	 */
	private void println(String str)
	{
		LOGGER.log(LogLevel.INFO, str);
	}

	private void println(String str, Throwable t)
	{
		LOGGER.log(LogLevel.INFO, str, t);
	}
}
