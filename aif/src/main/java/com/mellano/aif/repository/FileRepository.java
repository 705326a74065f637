package com.mellano.aif.repository;

import mellano.core.AppFramework;
import mellano.core.CoreRuntimeException;
import mellano.core.jdom.Document;
import mellano.core.jdom.Element;
import mellano.core.jdom.JDOMException;
import mellano.core.jdom.input.SAXBuilder;
import mellano.core.jdom.output.Format;
import mellano.core.jdom.output.XMLOutputter;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;
import mellano.jf.workenv.repository.ElementCustomizationPolicy;
import mellano.jf.workenv.repository.IElementMetaData;

import com.mellano.aif.LStr;
import com.mellano.aif.configuration.ConfigurationAdapter;
import com.mellano.aif.configuration.ConfigurationManager;
import com.mellano.aif.datamodel.AifProject;
import com.mellano.aif.datamodel.AppFrameworkBinding;
import com.mellano.aif.datamodel.AppFrameworkService;
import com.mellano.aif.datamodel.ArtifactContainer;
import com.mellano.aif.datamodel.AutoConversionMap;
import com.mellano.aif.datamodel.Binding;
import com.mellano.aif.datamodel.BindingType;
import com.mellano.aif.datamodel.DataMap;
import com.mellano.aif.datamodel.DataMapReader;
import com.mellano.aif.datamodel.DataMapWriter;
import com.mellano.aif.datamodel.DataType;
import com.mellano.aif.datamodel.EnumType;
import com.mellano.aif.datamodel.ExceptionType;
import com.mellano.aif.datamodel.Identifiable;
import com.mellano.aif.datamodel.Input;
import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.datamodel.InterfaceRef;
import com.mellano.aif.datamodel.ModelException;
import com.mellano.aif.datamodel.ModelObject;
import com.mellano.aif.datamodel.ModelProblem;
import com.mellano.aif.datamodel.ObjectState;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.datamodel.OperationRef;
import com.mellano.aif.datamodel.Output;
import com.mellano.aif.datamodel.Parameter;
import com.mellano.aif.datamodel.PrimaryModelObject;
import com.mellano.aif.datamodel.Service;
import com.mellano.aif.datamodel.ServiceType;
import com.mellano.aif.datamodel.Str;
import com.mellano.aif.datamodel.ValidType;
import com.mellano.aif.genmodel.AIFGenerationException;
import com.mellano.aif.genmodel.Artifact;
import com.mellano.aif.genmodel.Attribute;
import com.mellano.aif.genmodel.AttributeMetadata;
import com.mellano.aif.genmodel.AttributeMetadataJF;
import com.mellano.aif.genmodel.GenerationData;
import com.mellano.aif.genmodel.GenerationModelProvider;
import com.mellano.aif.reflect.ReflectionManager;
import com.mellano.aif.repository.customization.CustomizationManager;
import com.mellano.aif.repository.customization.CustomizationPolicy;
import com.mellano.aif.repository.customization.CustomizationPolicyProvider;
import com.mellano.aif.repository.customization.SdkFile;
import com.mellano.aif.repository.customization.SdkFileBuilder;
import com.mellano.aif.util.TwoKeyMap;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Single source of model object persistence
 *
 *
 */

public class FileRepository {

	private File m_Root;

	/**
	 * Keyed by the object's runtime class, as cache() stores it, and its id. A value can be null
	 * after removeFromCache clears an entry.
	 */
	private TwoKeyMap<Class, String, FileInfo> m_Cache = new TwoKeyMap<Class, String, FileInfo>();

	/**
	 * Never negative, because the setters clamp it with Math.max.
	 */
	private int m_CustomizationLevel = 0;

	/**
	 * The raw entries below the current level. updateCustomizationDefs rebuilds it.
	 */
	private SdkFile[] m_CustomizationPath = new SdkFile[0];

	private SdkFile[] m_RawCustomizationPath = new SdkFile[0];

	private CustomizationManager m_operCm = null;

	private CustomizationManager m_intfCm = null;

	private CustomizationManager m_dtpCm = null;

	private CustomizationManager m_pckgCm = null;

	private CustomizationManager m_excpCm = null;

	private CustomizationManager m_entpCm = null;
	
	private CustomizationManager m_projCm = null;
	
	private CustomizationManager m_dmapCm = null;
	
	private ReflectionManager m_reflectMgr = null;

	private GenerationModelProvider m_GenerationModelProvider;

	private CustomizationPolicyProvider policyProvider = CustomizationPolicyProvider.getInstance();

	/**
	 * Keyed by object id. ReportModelProblems hands out this map itself.
	 */
	private HashMap<String, ArrayList<ModelProblem>> m_modelReport = new HashMap<String, ArrayList<ModelProblem>>();

	// file types
	public static final String IntfFileType = "intf";
	public static final String IntfCustType = "icst";
	public static final String OpFileType = "oper";
	public static final String OpCustType = "ocst";
	public static final String PckgFileType = "pckg";
	public static final String PckgCustType = "pcst";
	public static final String DtpFileType = "type";
	public static final String DtpCustType = "tcst";
	public static final String DMapFileType = "dmap"; 
	public static final String AutoConvMapFileType = "avmp"; 
	public static final String AIFPrjFileType = "aprj";
	public static final String AIFPrjCustFileType = "apcst";
	public static final String ExcpFileType = "excp";
	public static final String ExcpCustType = "xcst";
	public static final String EntpFileType = "enum";
	public static final String EntpCustType = "ecst";

	private static final String s_InterfaceFileExtension = ".intf";
	private static final String s_IntfCustFileExtension = ".icst";
	private static final String s_OperationFileExtension = ".oper";
	private static final String s_OpCustFileExtension = ".ocst";
	private static final String s_PackageFileExtension = ".pckg";
	private static final String s_PckgCustFileExtension = ".pcst";
	private static final String s_DataTypeFileExtension = ".type";
	private static final String s_DtpCustFileExtension = ".tcst";
	private static final String s_ExceptionFileExtension = ".excp";
	private static final String s_ExcpCustFileExtension = ".xcst";
	private static final String s_EnumTypeFileExtension = ".enum";
	private static final String s_EntpCustFileExtension = ".ecst";
	public static final String s_DMapFileExtension = ".dmap";
	private static final String s_AutoConvFileExtension = ".avmp";
	private static final String s_ParamInputFileExtension = ".pin";
	private static final String s_ParamOutputFileExtension = ".pout";
	private static final String s_ParamDefDir = "paramdef";
	private static final String s_AIFPrjFileExtension = ".aprj";
	private static final String s_AIFPrjCustFileExtension = ".apcst";

	private static final String s_AIFPrjFileName = "aif" + s_AIFPrjFileExtension;
	private static final String s_AIFPrjCustFileName = "aif." + s_AIFPrjCustFileExtension;
	
	private static final String[] EMPTY_STRING_ARRAY = new String[0];

	private static final String LOGGER_NAME = FileRepository.class.getName();
	private static final Logger LOGGER = Logger.getLogger(LOGGER_NAME);

	// errors
	private static final String expIllegalAuxIntfContent = "expIllegalAuxIntfContent";
	private static final String expIllegalAuxOpContent = "expIllegalAuxOpContent";

	/**
	 * Extensions without the dot. getIdFromFile and exportToSdk rely on this list, so a new file
	 * type needs both an entry and a larger array.
	 */
	private static String[] s_FileExtensions = new String[16];
	static {
		s_FileExtensions[0] = IntfFileType;
		s_FileExtensions[1] = IntfCustType;
		s_FileExtensions[2] = OpFileType;
		s_FileExtensions[3] = OpCustType;
		s_FileExtensions[4] = PckgFileType;
		s_FileExtensions[5] = PckgCustType;
		s_FileExtensions[6] = DtpFileType;
		s_FileExtensions[7] = DtpCustType;
		s_FileExtensions[8] = ExcpFileType;
		s_FileExtensions[9] = ExcpCustType;
		s_FileExtensions[10] = EntpFileType;
		s_FileExtensions[11] = EntpCustType;
		s_FileExtensions[12] = DMapFileType;
		s_FileExtensions[13] = AutoConvMapFileType;
		s_FileExtensions[14] = AIFPrjFileType;
		s_FileExtensions[15] = AIFPrjCustFileType;
	}
	private static List<String> customRegisteredFileExtensions = new CopyOnWriteArrayList<String>();

	/**
	 * Constructor
	 *
	 * @param root A directory.
	 */
	public FileRepository(String root) {
		// A null or empty root means the current working directory.
		if (root == null || root.equals("")) {
			root = ".";
		}
		m_Root = new File(root);
		// The managers must exist before the configuration is applied, because
		// setCustomizationPath can rebuild them and reload the cache.
		createCustomizers();
		// Initialize default values of customization level and path
		int defaultCustomizationLevel = 0;
		// A non-numeric level, or any other configuration failure, leaves level 0. A path already
		// applied stays in place.
		try {
			ConfigurationManager manager = ConfigurationManager.getAifConfigurationManager();
			ConfigurationAdapter adapter = manager.getConfigurationAdapter();
			if (adapter != null) {
				String s = adapter.getCustomizationLevel();
				if (s != null && s.length() > 0) {
					defaultCustomizationLevel = Integer.parseInt(s);
				}
				String[] custPaths = adapter.getCustomizationPath();
				if (custPaths != null) {					
					SdkFile[] custFiles = new SdkFile[custPaths.length];
					for (int i = 0; i < custPaths.length; i++) {
						custFiles[i] = new SdkFile(custPaths[i]);
					}
					// The path is applied while the level is still 0, so the effective path is
					// first filtered against 0. setCustomizationLevel below filters it again only
					// if the configured level differs from 0.
					setCustomizationPath(custFiles);
				}
			}
		} catch (Exception e) {
			// Trace is enough, do not interrupt the flow
			System.out.println("Failed to initialize default customization level - using 0. " + e.getMessage());
		}

		// Also publishes the level as the model-object default, whether or not it changed.
		setCustomizationLevel(defaultCustomizationLevel);
		// The directory check comes after the configuration step, so customization setup runs even
		// for a bad root.
		if (!m_Root.isDirectory()) {
			throw new CoreRuntimeException(LStr.make("expBadDirectory", root));
		}
	}

	/**
	 * Constructor
	 *
	 * @param root A directory.
	 * @param gmProvider Generation model provider.
	 */
	public FileRepository(String root, GenerationModelProvider gmProvider) {
		// setGenerationModelProvider can create and save the project file.
		this(root);
		setGenerationModelProvider(gmProvider);
	}

	/**
	 * Registers a custom file extension (no dot is required, just as when
	 * registering predefined extensions).
	 * @param extension String without dot, such as "pojo" - for "xxx.pojo" (only
	 * one part) file extension.
	 */
	public static void registerFileExtension(String extension) {
		customRegisteredFileExtensions.add(extension);
	}

	/**
	 * Unregister custom file extension.
	 * @param extension Previously registered extension.
	 * @return Whether the extension was registered.
	 * @see #registerFileExtension(String)
	 */
	public static boolean unregisterFileExtension(String extension) {
		return customRegisteredFileExtensions.remove(extension);
	}

	/**
	 * Gets all file extensions used by this module. It's a combination of
	 * predefined and registered ({@link #registerFileExtension(String)}) extensions.
	 * @return String[].
	 */
	public static String[] getFileExtensions() {
		String[] exts = null;
		if (!customRegisteredFileExtensions.isEmpty()) {
			List<String> list = new ArrayList<String>(Arrays.asList(s_FileExtensions));
			list.addAll(customRegisteredFileExtensions);
			exts = (String[])list.toArray(new String[0]);
		} else {
			exts = s_FileExtensions.clone();
		}
		return exts;
	}

	/**
	 * Reports any errors collected by the repository.
	 *
	 * @return A Map of identifiables to ArrayLists of ModelExceptions.
	 */
	public HashMap<String, ArrayList<ModelProblem>> ReportModelProblems() {
		return m_modelReport;
	}

	/**
	 * Null when no problems are recorded for the id.
	 */
	public ArrayList<ModelProblem> getModelProblemsForIdentifiable(String id){

		return m_modelReport.get(id);

	}

	/**
	 * add a model error to the model report. If one already exists for the named
	 * interface then it will be reported.
	 *
	 * @param problem
	 *           The model problem
	 * @param id
	 *           The id of the model object
	 */
	public void addModelReportForInterface(ModelProblem problem, String id) {
		// Appends to the list for the id, creating it on first use.
		ArrayList<ModelProblem> problemList = m_modelReport.get(id);
		if (problemList == null) {
			problemList = new ArrayList<ModelProblem>();
		}

		problemList.add(problem);
		m_modelReport.put(id, problemList);
	}

	/**
	 * add a model report for the entity
	 */
	public void addModelReportForInterface(ArrayList<ModelProblem> modelReport, String id) {
		// Replaces the whole list with the one passed. Null arguments are ignored.
		if (modelReport == null || id == null) {
			return;
		}
		m_modelReport.put(id, modelReport);
	}


	/**
	 * Clear a error report corresponding to the passed Identifiable. If there is
	 * none then this is a NOOP.
	 *
	 * @param id
	 *           The Interface to clear.
	 */
	public void clearModelProblems(String id) {
		clearModelProblemsForIdentifiable(id);
	}

	/**
	 * Clear a error report corresponding to the passed identifiable. If there is
	 * none then this is a NOOP.
	 *
	 * @param id
	 *           The Interface to clear.
	 */
	public void clearModelProblemsForIdentifiable(String id) {
		m_modelReport.remove(id);
	}

	/**
	 * The cache is checked before the id format, so a cached id skips validation. Loading the
	 * interface caches all its operations. If the operation is still missing, the interface is
	 * re-read once in case an operation file was added, and then the call fails.
	 */
	public Operation loadOperation(String id) throws RepositoryException {
		Operation op = (Operation)findCachedId(Operation.class, id);
		if (op != null) {
			return op;
		}
		if(!checkIdFormat(id)){

			throw new RepositoryException(LStr.make("expBadOpId", id));
		}

		// Example: "Billing.getInvoice" resolves through interface "Billing" and the file
		// Billing/getInvoice.oper under the root.
		String intfId = Str.prefix(id, ".");
		Interface intf = loadInterface(intfId);

		op = (Operation)findCachedId(Operation.class, id);

		if (op == null) {
			reloadInterface(intf);
			op = (Operation)findCachedId(Operation.class, id);
			if (op != null) {

				return op;
			}

			throw new RepositoryException(LStr.make("expNoOpFile", id, m_Root));
		}
		else {

			return op;
		}
	}

	public DataType loadDataType(String id) throws RepositoryException {

		return loadDataType(id, true);
	}

	/**
	 * Validates the id before the cache lookup, unlike loadOperation.
	 */
	public DataType loadDataType(String id, boolean isRepositoryExceptionMustBeLogged) throws RepositoryException {
		boolean idFormatIsOK = checkIdFormat(id);

		if (!idFormatIsOK && !isRepositoryExceptionMustBeLogged) {
			if (!isRepositoryExceptionMustBeLogged) {
				// When logging is not wanted, logThis is overridden with an empty body. The
				// message and exception type stay the same.
				throw new RepositoryException(LStr.make("expBadDtpId", id)) {
					
					protected void logThis() {
						
						// This is intentional dummy
					}
				};
			}

			throw new RepositoryException(LStr.make("expBadDtpId", id));
		}

		DataType dtp = (DataType)findCachedId(DataType.class, id);
		if (dtp != null) {

			return dtp;
		}

		String pckgId = Str.prefix(id, ".");
		com.mellano.aif.datamodel.Package pckg = loadPackage(pckgId, isRepositoryExceptionMustBeLogged);

		dtp = (DataType)findCachedId(DataType.class, id);

		if (dtp == null) {
			reloadPackage(pckg);
			dtp = (DataType)findCachedId(DataType.class, id);
			if (dtp != null) {

				return dtp;
			}

			if (!isRepositoryExceptionMustBeLogged) {
				throw new RepositoryException(LStr.make("expNoDtpFile", id, m_Root)) {

					protected void logThis() {

						// This is intentional dummy
					}
				};
			}

			throw new RepositoryException(LStr.make("expNoDtpFile", id, m_Root));
		}
		else {

			return dtp;
		}
	}

	public ExceptionType loadExceptionType(String id) throws RepositoryException {

		return loadExceptionType(id, true);
	}

	/**
	 * The flag only affects the package lookup. The errors thrown here are logged as usual.
	 */
	public ExceptionType loadExceptionType(String id, boolean logRepositoryError) throws RepositoryException {
		ExceptionType extype = (ExceptionType)findCachedId(ExceptionType.class, id);

		if (extype != null) {

			return extype;
		}

		if(!checkIdFormat(id)){

			throw new RepositoryException(LStr.make("expBadExTypeId", id));
		}

		String pckgId = Str.prefix(id, ".");
		com.mellano.aif.datamodel.Package pckg = loadPackage(pckgId, logRepositoryError);

		extype = (ExceptionType)findCachedId(ExceptionType.class, id);
		if (extype == null) {
			reloadPackage(pckg);
			extype = (ExceptionType)findCachedId(ExceptionType.class, id);
			if (extype != null) {

				return extype;
			}

			throw new RepositoryException(LStr.make("expNoExTypeFile", id, m_Root));
		}
		else {

			return extype;
		}
	}

	public EnumType loadEnumType(String id) throws RepositoryException {

		return loadEnumType(id, true);
	}

	/**
	 * The flag only affects the package lookup, as in loadExceptionType.
	 */
	public EnumType loadEnumType(String id, boolean logRepositoryErrors) throws RepositoryException {
		EnumType entp = (EnumType)findCachedId(EnumType.class, id);

		if (entp != null) {

			return entp;
		}

		if(!checkIdFormat(id)){

			throw new RepositoryException(LStr.make("expBadEntpId", id));
		}

		String pckgId = Str.prefix(id, ".");
		com.mellano.aif.datamodel.Package pckg = loadPackage(pckgId, logRepositoryErrors);

		entp = (EnumType)findCachedId(EnumType.class, id);
		if (entp == null) {
			reloadPackage(pckg);
			entp = (EnumType)findCachedId(EnumType.class, id);
			if (entp != null) {

				return entp;
			}

			throw new RepositoryException(LStr.make("expNoEntpFile", id, m_Root));
		}
		else {

			return entp;
		}
	}

	/**
	 * Load a Model Object of some type from a file. The file name should be in
	 * the standard system format (will not work with URL).
	 *
	 * @param fileName
	 *           The file name.
	 * @return The loaded identifiable.
	 */
	public Identifiable load(String fileName) throws RepositoryException {
		String ftype = Str.suffix(fileName, ".");
		String path = Str.prefix(fileName, ".");
		if (ftype.equals(OpFileType)) {
			String opname = path.replace(File.separatorChar, '.');
			return loadOperation(opname);
		}
		else if (ftype.equals(IntfFileType) || ftype.equals(IntfCustType)) {
			String intfname = Str.prefix(path.replace(File.separatorChar, '.'), ".");
			return loadInterface(intfname);
		}
		else if (ftype.equals(OpCustType)) {
			String opname = Str.prefix(path.replace(File.separatorChar, '.'), "-");
			return loadOperation(opname);
		}
		else if (ftype.equals(DtpFileType)) {
			String dtpname = path.replace(File.separatorChar, '.');
			return loadDataType(dtpname);
		}
		else if (ftype.equals(ExcpFileType)) {
			String excpname = path.replace(File.separatorChar, '.');
			return loadExceptionType(excpname);
		}
		else if (ftype.equals(EntpFileType)) {
			String entpname = path.replace(File.separatorChar, '.');
			return loadEnumType(entpname);
		}
		else if (ftype.equals(PckgFileType) || ftype.equals(PckgCustType)) {
			String pckname = Str.prefix(path.replace(File.separatorChar, '.'), ".");
			return loadPackage(pckname);
		}
		else if (ftype.equals(DtpCustType)) {
			String dtpname = Str.prefix(path.replace(File.separatorChar, '.'), "-");
			return loadDataType(dtpname);
		}
		else if (ftype.equals(ExcpCustType)) {
			String exTypeName = Str.prefix(path.replace(File.separatorChar, '.'), "-");
			return loadExceptionType(exTypeName);
		}
		else if (ftype.equals(EntpCustType)) {
			String entpName = Str.prefix(path.replace(File.separatorChar, '.'), "-");
			return loadEnumType(entpName);
		}
		else if (ftype.equals(DMapFileType)) {
			String dMapName = path.replace(File.separatorChar, '.');
			return loadDataMap(dMapName);
		}
		else if (ftype.equals(AutoConvMapFileType)) {
			String AVMName = path.replace(File.separatorChar, '.');
			return loadAutoConvMap(AVMName);
		}
		else if (ftype.equals(AIFPrjFileType) || ftype.equals(AIFPrjCustFileType)) {
			// Project files map to the single project, whatever their name.
			return loadAifProject();
		}

		throw new RepositoryException(LStr.make("expBadFileExtension", fileName));
	}

	/**
	 * Requires a dot that is neither the first nor the last character, and only the first dot is
	 * checked. "a.b" and "a.b." pass; ".a", "a." and "ab" fail. A null id throws
	 * NullPointerException.
	 */
	private boolean checkIdFormat(String id) throws RepositoryException {
		int index = id.indexOf(".");

		if ((index == -1) || (index == 0) || (index == id.length() - 1)) {

			return false;
		}

		return true;
	}

	/**
	 * Reload a file of a given properly keyed object.
	 *
	 * @param ident
	 *           The object
	 */
	public void reload(Identifiable ident) throws RepositoryException {
		if (ident instanceof Interface) {
			reloadInterface((Interface)ident);
		}
		else if (ident instanceof OperationRef) {
			reloadInterface(((OperationRef)ident).getInterface());
		}
		else if (ident instanceof Operation) {
			reloadOperation((Operation)ident);
		}
		else if (ident instanceof com.mellano.aif.datamodel.Package) {
			reloadPackage((com.mellano.aif.datamodel.Package)ident);
		}
		else if (ident instanceof DataType) {
			reloadDataType((DataType)ident);
		}
		else if (ident instanceof ExceptionType) {
			reloadExceptionType((ExceptionType)ident);
		}
		else if (ident instanceof EnumType) {
			reloadEnumType((EnumType)ident);
		}
		else if (ident instanceof DataMap) {
			reloadDataMap((DataMap)ident);
		}
		else if (ident instanceof AutoConversionMap) {
			reloadAutoConvMap((AutoConversionMap)ident);
		}
		else if (ident instanceof AifProject) {
			reloadAifProject((AifProject)ident);
		}
		else {
			throw new CoreRuntimeException(LStr.make("expBadId", String.valueOf(ident)));
		}
	}

	/**
	 * Re-reads the operation file into the existing instance, so references to it stay valid. An
	 * operation that is not cached is left alone.
	 */
	private void reloadOperation(Operation oldOp) throws RepositoryException {
		FileInfo fi = getCachedFileInfo(Operation.class, oldOp.getId());
		if (fi == null) {
			return;
		}
		oldOp.disableListeners();
		try {
			// Made modifiable for the copy. The flag is recomputed from file writability at the
			// end.
			oldOp.getState().setModifiable(true);
			Interface intf = oldOp.getInterface();
			Operation newOp = loadOperationFromFile0(oldOp.getId(), fi.getFile(), intf);
			fi.setRefreshed(System.currentTimeMillis());

			// Unregister self from older services
			Binding[] bindings = oldOp.getBindings();
			for (int i = 0; i < bindings.length; i++) {
				Service s = bindings[i].getService();
				s.disableListeners();
				try {
					s.remove(bindings[i]);
				} finally {
					s.enableListeners();
				}
			}

			copyOp(newOp, oldOp, true);

			Service[] services = intf.getServices();

			// binding to services if necessary ...
			List<Binding> bindingList = new ArrayList<Binding>();
			for (int i = 0; i < services.length; i++) {
				bindingList.clear();
				addOpBindingsByName(oldOp, services[i].getName(), bindingList);
				for (int j = 0; j < bindingList.size(); j++) {
					Binding b = (Binding)bindingList.get(j);

					services[i].disableListeners();
					try {
						services[i].add(b);
					} finally {
						services[i].enableListeners();
					}
				}
			}
			oldOp.getState().setDirty(false);
			oldOp.getState().setModifiable(isSaveable(oldOp));
		} finally {
			oldOp.enableListeners();
		}
	}

	/**
	 * The freshly read interface is only a source. Its content and a refreshed operation list go
	 * into the cached instance.
	 */
	private void reloadInterface(Interface oldIntf) throws RepositoryException {
		FileInfo fi = getCachedFileInfo(Interface.class, oldIntf.getId());
		if (fi == null) {
			return;
		}
		oldIntf.disableListeners();
		try {
			oldIntf.getState().setModifiable(true);
			Interface newIntf = readInterfaceFile(fi.getFile(), oldIntf.getId());
			copyInterface(newIntf, oldIntf, true);
			File intfDir = fi.getFile().getParentFile();
			Operation[] ops = refreshOplist(oldIntf, intfDir);
			attachOpsToInterface(oldIntf, ops);
			fi.setRefreshed(System.currentTimeMillis());
			oldIntf.getState().setDirty(false);
			oldIntf.getState().setModifiable(isSaveable(oldIntf));
		} finally {
			oldIntf.enableListeners();
		}
	}

	/**
	 * Reloads datatype
	 *
	 * @param oldDtp
	 * @throws RepositoryException
	 */
	public void reloadDataType(DataType oldDtp) throws RepositoryException {
		FileInfo fi = getCachedFileInfo(DataType.class, oldDtp.getId());
		if (fi == null) {
			return;
		}
		oldDtp.disableListeners();
		try {
			oldDtp.getState().setModifiable(true);
			DataType newDtp = loadDtpFromFile(oldDtp.getId(), fi.getFile());
			copyDtp(newDtp, oldDtp);
			oldDtp.getState().setDirty(false);
			oldDtp.getState().setModifiable(isSaveable(oldDtp));
		} finally {
			oldDtp.enableListeners();
		}
	}
	
	/**
	 * Reloads exception type
	 *
	 * @param oldExType Existing exception type in memory
	 * @throws RepositoryException
	 */
	public void reloadExceptionType(ExceptionType oldExType) throws RepositoryException {
		FileInfo fi = getCachedFileInfo(ExceptionType.class, oldExType.getId());
		if (fi == null) {
			return;
		}
		oldExType.disableListeners();
		try {
			oldExType.getState().setModifiable(true);
			ExceptionType newExType = loadExcpFromFile(oldExType.getId(), fi.getFile());
			copyExType(newExType, oldExType);
			oldExType.getState().setDirty(false);
			oldExType.getState().setModifiable(isSaveable(oldExType));
		} finally {
			oldExType.enableListeners();
		}
	}

	/**
	 * Reloads enum type
	 *
	 * @param oldEntp Existing enum type in memory
	 * @throws RepositoryException
	 */
	public void reloadEnumType(EnumType oldEntp) throws RepositoryException {
		FileInfo fi = getCachedFileInfo(EnumType.class, oldEntp.getId());
		if (fi == null) {
			return;
		}
		oldEntp.disableListeners();
		try {
			oldEntp.getState().setModifiable(true);
			EnumType newEntp = loadEntpFromFile(oldEntp.getId(), fi.getFile());
			copyEntp(newEntp, oldEntp);
			oldEntp.getState().setDirty(false);
			oldEntp.getState().setModifiable(isSaveable(oldEntp));
		} finally {
			oldEntp.enableListeners();
		}
	}

	/**
	 * Reloads package
	 *
	 * @param oldPckg
	 * @throws RepositoryException
	 */
	public void reloadPackage(com.mellano.aif.datamodel.Package oldPckg) throws RepositoryException {
		FileInfo fi = getCachedFileInfo(com.mellano.aif.datamodel.Package.class, oldPckg.getId());
		if (fi == null) {
			return;
		}
		oldPckg.disableListeners();
		try {
			oldPckg.getState().setModifiable(true);
			com.mellano.aif.datamodel.Package newPckg = readPckgFile(fi.getFile());
			File pckgDir = fi.getFile().getParentFile();

			copyPckg(newPckg, oldPckg);

			DataType[] dtps = refreshDtplist(oldPckg.getId(), pckgDir);
			attachDtpsToPckg(oldPckg, dtps);
			
			ExceptionType[] exTyps = refreshExTypelist(oldPckg.getId(), pckgDir);
			attachExcpTypesToPckg(oldPckg, exTyps);

			EnumType[] entps = refreshEntplist(oldPckg.getId(), pckgDir);
			attachEntpsToPckg(oldPckg, entps);

			fi.setRefreshed(System.currentTimeMillis());
			oldPckg.getState().setDirty(false);
			oldPckg.getState().setModifiable(isSaveable(oldPckg));
		} finally {
			oldPckg.enableListeners();
		}
	}

	/**
	 * Reload a cached DataMap.
	 *
	 * @param oldDMap Existing datamap in memory
	 * @throws RepositoryException
	 */
	public void reloadDataMap(DataMap oldDMap) throws RepositoryException {
		FileInfo fi = getCachedFileInfo(DataMap.class, oldDMap.getId());
		if (fi == null) {
			return;
		}
		oldDMap.disableListeners();
		try {
			oldDMap.getState().setModifiable(true);
			DataMap newDMap = loadDataMapFromFile(oldDMap.getId(), fi.getFile());
			copyDataMap(newDMap, oldDMap);
			oldDMap.getState().setDirty(false);
			oldDMap.getState().setModifiable(isSaveable(oldDMap));
		} finally {
			oldDMap.enableListeners();
		}
	}

	/**
	 * Reload a cached AutoConversionMap.
	 *
	 * @param oldACMap Existing auto conversion map in memory
	 * @throws RepositoryException
	 */
	public void reloadAutoConvMap(AutoConversionMap oldACMap) throws RepositoryException {
		FileInfo fi = getCachedFileInfo(AutoConversionMap.class, oldACMap.getId());
		if (fi == null) {
			return;
		}
		oldACMap.getState().setModifiable(true);
		AutoConversionMap newACMap = loadAutoConvMapFromFile(oldACMap.getId(), fi.getFile());
		copyAutoConvMap(newACMap, oldACMap);
		oldACMap.getState().setModifiable(isSaveable(oldACMap));

	}
	
	/**
	 * Reload a cached AIF Project.
	 *
	 * @param oldProject
	 * @throws RepositoryException
	 */
	public void reloadAifProject(AifProject oldProject) throws RepositoryException {
		
		oldProject.disableListeners();
		oldProject.getState().setModifiable(true);

		AifProject reloadedProj = loadAifProject(false, true);
		oldProject.setDescription(reloadedProj.getDescription());
		copyGenData(reloadedProj, oldProject);

		Interface[] interfaces = reloadedProj.getInterfaces();
		oldProject.setInterfaces(interfaces);
		
		oldProject.getState().setDirty(false);
		oldProject.getState().setModifiable(isSaveable(oldProject));
		oldProject.enableListeners();
		FileInfo fi = getCachedFileInfo(AifProject.class, oldProject.getId());
		fi.setRefreshed(System.currentTimeMillis());
	}

	/**
	 * For an operation already cached, the cached instance is kept. It takes the file content only
	 * when it is not dirty, so unsaved edits survive a reload. Operations seen for the first time
	 * are cached.
	 */
	private Operation[] refreshOplist(Interface oldIntf, File intfDir) throws RepositoryException {
		File[] opFiles = findFilesInDir(intfDir, s_OperationFileExtension);
		List<Operation> results = new ArrayList<Operation>();

		for (int i = 0; i < opFiles.length; i++) {
			String opId = oldIntf.getId() + "." + Str.prefix(opFiles[i].getName(), s_OperationFileExtension);
			Operation op = loadOperationFromFile0(opId, opFiles[i], oldIntf);
			FileInfo fi = getCachedFileInfo(Operation.class, op.getId());

			if (fi == null) {
				results.add(op);
				cache(op, opFiles[i]);
			}
			else {
				Operation existingOp = (Operation)fi.getObj();
				oldIntf.add(existingOp);
				oldIntf.add(op);
				ObjectState state = existingOp.getState();

				if (!state.isDirty()) {
					existingOp.disableListeners();
					state.setModifiable(true);
					copyOp(op, existingOp, true);
					state.setModifiable(isSaveable(existingOp));
					existingOp.enableListeners();
				}
				results.add(existingOp);

			}
		}

		return (Operation[])results.toArray(Operation.EMPTY_ARRAY);
	}

	/**
	 * Same keep-or-copy rule as refreshOplist: cached instances are kept, clean ones take the file
	 * content, and new ones are cached.
	 */
	private DataType[] refreshDtplist(String pckgId, File intfDir) throws RepositoryException {
		File[] dtpFiles = findFilesInDir(intfDir, s_DataTypeFileExtension);
		List results = new ArrayList();
		for (int i = 0; i < dtpFiles.length; i++) {
			String dtpId = pckgId + "." + Str.prefix(dtpFiles[i].getName(), s_DataTypeFileExtension);
			DataType dtp = loadDtpFromFile(dtpId, dtpFiles[i]);
			FileInfo fi = getCachedFileInfo(DataType.class, dtp.getId());
			if (fi == null) {
				results.add(dtp);
				cache(dtp, dtpFiles[i]);
			}
			else {
				DataType existingDtp = (DataType)fi.getObj();
				ObjectState state = existingDtp.getState();
				if (!state.isDirty()) {
					existingDtp.disableListeners();
					state.setModifiable(true);
					copyDtp(dtp, existingDtp);
					state.setModifiable(isSaveable(existingDtp));
					existingDtp.enableListeners();
				}
				results.add(existingDtp);
			}
		}
		return (DataType[])results.toArray(DataType.EMPTY_ARRAY);
	}
	
	/**
	 * Same keep-or-copy rule as refreshDtplist.
	 */
	private ExceptionType[] refreshExTypelist(String pckgId, File pckgDir) throws RepositoryException {
		File[] exTypeFiles = findFilesInDir(pckgDir, s_ExceptionFileExtension);
		List results = new ArrayList();
		for (int i = 0; i < exTypeFiles.length; i++) {
			String exTypeId = pckgId + "." + Str.prefix(exTypeFiles[i].getName(), s_ExceptionFileExtension);
			ExceptionType exType = loadExcpFromFile(exTypeId, exTypeFiles[i]);
			FileInfo fi = getCachedFileInfo(ExceptionType.class, exType.getId());
			if (fi == null) {
				results.add(exType);
				cache(exType, exTypeFiles[i]);
			}
			else {
				ExceptionType existingExType = (ExceptionType)fi.getObj();
				ObjectState state = existingExType.getState();
				if (!state.isDirty()) {
					existingExType.disableListeners();
					state.setModifiable(true);
					copyExType(exType, existingExType);
					state.setModifiable(isSaveable(existingExType));
					existingExType.enableListeners();
				}
				results.add(existingExType);
			}
		}
		return (ExceptionType[])results.toArray(ExceptionType.EMPTY_ARRAY);
	}
	
	/**
	 * Same keep-or-copy rule as refreshDtplist.
	 */
	private EnumType[] refreshEntplist(String pckgId, File pckgDir) throws RepositoryException {
		File[] entpFiles = findFilesInDir(pckgDir, s_EnumTypeFileExtension);
		List results = new ArrayList();
		for (int i = 0; i < entpFiles.length; i++) {
			String entpId = pckgId + "." + Str.prefix(entpFiles[i].getName(), s_EnumTypeFileExtension);
			EnumType entp = loadEntpFromFile(entpId, entpFiles[i]);
			FileInfo fi = getCachedFileInfo(EnumType.class, entp.getId());
			if (fi == null) {
				results.add(entp);
				cache(entp, entpFiles[i]);
			}
			else {
				EnumType existingEntp = (EnumType)fi.getObj();
				ObjectState state = existingEntp.getState();
				if (!state.isDirty()) {
					existingEntp.disableListeners();
					state.setModifiable(true);
					copyEntp(entp, existingEntp);
					state.setModifiable(isSaveable(existingEntp));
					existingEntp.enableListeners();
				}
				results.add(existingEntp);
			}
		}
		return (EnumType[])results.toArray(EnumType.EMPTY_ARRAY);
	}

	/**
	 * With cpAllProps false, as merge uses it, only descriptive attributes are copied. With true,
	 * as reload uses it, levels, services, properties, extended interfaces and generation data are
	 * copied as well.
	 */
	private void copyInterface(Interface src, Interface dest, boolean cpAllProps) {
		dest.setDescription(src.getDescription());
		dest.setCategory(src.getCategory());
		dest.setSinceRelease(src.getSinceRelease());
		// A default business interface name in the source is not copied, so the destination keeps
		// its own.
		if (!src.hasDefaultBusinessInterfaceName()) {
			dest.setBusinessInterfaceName(src.getBusinessInterfaceName());
		}
		dest.setPrimaryProviderName(src.getPrimaryProviderName());
		// The provider object is copied only when the source has no provider name.
		if (src.getPrimaryProviderName() == null) {
			dest.setPrimaryProvider(src.getPrimaryProvider());
		}
		dest.setConversational(src.isConversational());
		dest.setAbstract(src.isAbstract());
		dest.setConversationClassName(src.getConversationClassName());

		if (cpAllProps) {
			dest.setBaseCustomizationLevel(src.getBaseCustomizationLevel());
			dest.setCustomizationLevel(src.getCustomizationLevel());
			dest.setProviderProfile(src.getProviderProfile());
			dest.setServices(src.getServices());
			dest.setDefaultServiceName(src.getDefaultServiceName());
			dest.setProperties(src.getProperties());

			if (src.hasExtendedInterfaces()) {
				InterfaceRef[] extIntfRefs = src.getExtendedInterfaces();

				for (InterfaceRef intRef : extIntfRefs) {
					try {
						// A reference that cannot be added is skipped, so the rest are still
						// added.
						dest.addExtendedInterface(intRef.getOriginal());
					} catch (ModelException ex) {
						/* Do nothing */
					}
				}
			}

			copyGenData(src, dest);
		}
	}

	private void copyOp(Operation src, Operation dest, boolean cpAllProps) {
		dest.disableListeners();
		try {
			dest.setId(src.getId());
			dest.setDescription(src.getDescription());
			dest.setCategory(src.getCategory());
			dest.setInputParameters(src.getInputParameters());
			dest.setOutputParameters(src.getOutputParameters());
			dest.setFaults(src.getFaults());
			dest.setStatus(src.getStatus());
			dest.setExecutionPolicyName(src.getExecutionPolicyName());

			if (!src.hasDefaultInputsClassName_()) {
				dest.setOperationInputsClassName(src.getOperationInputsClassName());
			}
			if (!src.hasDefaultResultsClassName_()) {
				dest.setOperationResultsClassName(src.getOperationResultsClassName());
			}
			dest.setCustomParamClassNames(src.isCustomParamClassNames());
			dest.setBeginConversation(src.isBeginConversation());
			// The destination keeps its own deprecation text unless the source is deprecated.
			if (src.isDeprecated()) {
				dest.setDeprecatedDescription(src.getDeprecatedDescription());
			}
			dest.setRelease(src.getRelease());
			dest.setDeprecatedSinceRelease(src.getDeprecatedSinceRelease());

			if (cpAllProps) {
				dest.setProviderProfile(src.getProviderProfile());
				dest.setBindings(src.getBindings());
				// Note: ignore UserProperties
				dest.setBulkOperation(src.isBulkOperation());
				dest.setBulkOperationId(src.getBulkOperationId());
				Interface[] srcAuxIntfs = src.getAuxiliaryInterfaces();
				dest.setAuxiliaryInterfaces(srcAuxIntfs);
				// Generation data is paired by index. After setAuxiliaryInterfaces, the
				// destination must hold its auxiliary interfaces, and their operations, in the
				// source's order and count.
				Interface[] destAuxIntfs = dest.getAuxiliaryInterfaces();
				for (int i = 0; i < destAuxIntfs.length; i++) {
					destAuxIntfs[i].setGenerationData(srcAuxIntfs[i].getGenerationData());
					Operation[] srcAuxOpers = srcAuxIntfs[i].getOperations();
					if (srcAuxOpers != null) {
						Operation[] destAuxOpers = destAuxIntfs[i].getOperations();
						for (int j = 0; j < destAuxOpers.length; j++) {
							destAuxOpers[j].setGenerationData(srcAuxOpers[j].getGenerationData());
						}
					}
				}
				dest.setBaseCustomizationLevel(src.getBaseCustomizationLevel());
				dest.setCustomizationLevel(src.getCustomizationLevel());
				dest.setSamServiceName(src.getSamServiceName());
				dest.setProperties(src.getProperties());
				copyGenData(src, dest);
			}

		} finally {
			dest.enableListeners();
		}
	}

	private void copyPckg(com.mellano.aif.datamodel.Package src, com.mellano.aif.datamodel.Package dest) {
		dest.setDescription(src.getDescription());
		dest.setDeprecated(src.isDeprecated());
		dest.setDeprecatedDescription(src.getDeprecatedDescription());
		dest.setStatus(src.getStatus());
		dest.setRelease(src.getRelease());
		dest.setCustomizationLevel(src.getCustomizationLevel());
		dest.setBaseCustomizationLevel(src.getBaseCustomizationLevel());
	}

	/**
	 * Updates only artifacts that already exist by name in the destination. None are added or
	 * removed. A source without generation data makes this a no-op.
	 */
	private void copyGenData(ArtifactContainer srcAc, ArtifactContainer dstAc) {
		if (srcAc == null || srcAc.getGenerationData() == null) {
			return;
		}

		try {
			GenerationData srcGenData = srcAc.getGenerationData();
			GenerationData dstGenData = dstAc.getGenerationData();

			Artifact[] srcArtfs = srcGenData.getArtifacts();
			for (Artifact srcArtf : srcArtfs) {
				copyArtifact(srcArtf, dstGenData);
			}

		} catch (AIFGenerationException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Attributes are unlocked in a first pass and copied in a second. The finally block restores
	 * them to the artifact's original modifiable flag, not to each attribute's own. Child
	 * artifacts are looked up by name across the whole destination generation data, not under the
	 * matching parent. Returns null when the destination has no artifact of that name.
	 */
	private Artifact copyArtifact(Artifact srcArtf, GenerationData dstGenData) throws AIFGenerationException {
		Artifact dstArtf = dstGenData.findArtifact(srcArtf.getName());

		if (dstArtf != null) {
			boolean origMofifiable = dstArtf.getState().isModifiable();
			try {
				dstArtf.getState().setModifiable(true);

				dstArtf.setBaseCustomizationLevel(srcArtf.getBaseCustomizationLevel());
				dstArtf.setCustomizationLevel(srcArtf.getCustomizationLevel());
				dstArtf.setSelected(srcArtf.isSelected());

				Attribute[] attrs = srcArtf.getAttributes();
				Attribute[] dstAttrs = new Attribute[attrs.length];
				for (int i = 0; i < dstAttrs.length; i++) {
					Attribute dstAttr = dstArtf.getAttribute(attrs[i].getName());
					if (dstAttr != null) {
						dstAttr.disableListeners();
						dstAttr.getState().setModifiable(true);
						dstAttrs[i] = dstAttr;
					}
				}
				try {
					for (int i = 0; i < dstAttrs.length; i++) {
						Attribute dstAttr = dstAttrs[i];
						if (dstAttr != null) {
							Attribute srcAttr = attrs[i];

							dstAttr.copy(srcAttr);
						}
					}

					int sz = srcArtf.getChildrenSize();
					if (sz > 0) {
						for (int i = 0; i < sz; i++) {
							Artifact srcChild = srcArtf.getChild(i);
							copyArtifact(srcChild, dstGenData);
						}
					}
				} finally {
					for (Attribute dstAttr : dstAttrs) {
						if (dstAttr != null) {
							dstAttr.getState().setModifiable(origMofifiable);
							dstAttr.enableListeners();
						}
					}
				}

			} finally {
				dstArtf.getState().setModifiable(origMofifiable);
			}
		}

		return dstArtf;
	}

	private void copyDtp(DataType src, DataType dest) {
		dest.setId(src.getId());
		dest.setDescription(src.getDescription());
		dest.setDeprecated(src.isDeprecated());
		dest.setDeprecatedDescription(src.getDeprecatedDescription());
		dest.setBaseType(src.getBaseType());
		dest.setFinal(src.isFinal());
		dest.setMutable(src.isMutable());
		dest.setCustomizationLevel(src.getCustomizationLevel());
		dest.setBaseCustomizationLevel(src.getBaseCustomizationLevel());
		dest.setRelease(src.getRelease());
		dest.setFields(src.getFields());
		dest.setConstants(src.getConstants());
		dest.setAnnotations(src.getAnnotations());
	}
	
	private void copyExType(ExceptionType src, ExceptionType dest) {
		dest.setId(src.getId());
		dest.setDescription(src.getDescription());
		dest.setDeprecated(src.isDeprecated());
		dest.setDeprecatedDescription(src.getDeprecatedDescription());
		dest.setBaseType(src.getBaseType());
		dest.setCustomizationLevel(src.getCustomizationLevel());
		dest.setBaseCustomizationLevel(src.getBaseCustomizationLevel());
		dest.setRelease(src.getRelease());
		dest.setFields(src.getFields());
	}
	
	private void copyEntp(EnumType src, EnumType dest) {
		dest.setId(src.getId());
		dest.setDescription(src.getDescription());
		dest.setDeprecated(src.isDeprecated());
		dest.setDeprecatedDescription(src.getDeprecatedDescription());
		dest.setBaseType(src.getBaseType());
		dest.setCustomizationLevel(src.getCustomizationLevel());
		dest.setBaseCustomizationLevel(src.getBaseCustomizationLevel());
		dest.setRelease(src.getRelease());
		dest.setValues(src.getValues());
	}

	private void copyDataMap(DataMap src, DataMap dest) {
		src.copyToNoCreate(dest);
	}

	private void copyAutoConvMap(AutoConversionMap src, AutoConversionMap dest) {
		src.copyToNoCreate(dest);
	}

	/**
	 * Existence is checked across the customization search path, but the base file is what is
	 * passed to the loader and recorded in the cache.
	 */
	public Interface loadInterface(String id) throws RepositoryException {
		Interface intf = (Interface)findCachedId(Interface.class, id);
		if (intf != null) {

			return intf;
		}

		File intfFile = getBaseInterfaceFile(id);
		if (!checkExistanceOfCustomizable(intfFile)) {
			throw new RepositoryException(LStr.make("expNoIntfFile", intfFile, m_Root));
		}

		intf = loadInterfaceFromFile(id, intfFile);
		cache(intf, intfFile);

		return intf;
	}


	public DataMap loadDataMap(String id) throws RepositoryException {
		DataMap dataMap = (DataMap)findCachedId(DataMap.class, id);

		if (dataMap != null) {

			return dataMap;
		}

		File dMapFile = getBaseDataMapFile(id);
		if (!checkExistanceOfCustomizable(dMapFile)) {
			throw new RepositoryException(LStr.make("expNoDataMapFile", dMapFile, m_Root));
		}

		dataMap = loadDataMapFromFile(id, dMapFile);
		cache(dataMap, dMapFile);

		return dataMap;
	}

	/**
	 * Registers an in-memory data map without reading its file, and only when none is cached under
	 * its object name. The file must exist somewhere on the search path.
	 */
	public void addDataMap(DataMap dMap) throws RepositoryException {
		DataMap dataMap = (DataMap)findCachedId(DataMap.class, dMap.getObjName());

		if (dataMap == null) {

			File dMapFile = getBaseDataMapFile(dMap.getObjName());
			if (!checkExistanceOfCustomizable(dMapFile)) {
				throw new RepositoryException(LStr.make("expNoDataMapFile", dMapFile, m_Root));
			}

			File baseDMFile = m_dmapCm.getBaseFile(dMapFile);
			dMap.setId(dMap.getObjName());

			setDateModified(baseDMFile, dMap);

			ObjectState state = dMap.getState();
			state.setDirty(false);
			state.setModifiable(isSaveable(dMap));

			//Save dMapFile in cache
			cache(dMap, baseDMFile);

		}

	}

	public File getCMBaseDataMapFile(File file) throws RepositoryException {
		return m_dmapCm.getBaseFile(file);
	}

	public AutoConversionMap loadAutoConvMap(String id) throws RepositoryException {
		AutoConversionMap autoConvMap = (AutoConversionMap)findCachedId(AutoConversionMap.class, id);

		if (autoConvMap != null) {

			return autoConvMap;
		}

		File autoConvMapFile = getBaseAutoConvMapFile(id);
		// No check of file existence as AutoConversionMap is not a mandatory file
		if (autoConvMapFile.exists()) {
			// Only an existing path that is not a regular file, such as a directory, is rejected.
			if (!autoConvMapFile.isFile()) {
				throw new RepositoryException(LStr.make("expNoAutoConvMapFile", autoConvMapFile, m_Root));
			}
		}

		autoConvMap = loadAutoConvMapFromFile(id, autoConvMapFile);
		cache(autoConvMap, autoConvMapFile);

		return autoConvMap;
	}

	public com.mellano.aif.datamodel.Package loadPackage(String id) throws RepositoryException {

		return loadPackage(id, true);
	}

	public com.mellano.aif.datamodel.Package loadPackage(String id, boolean isRepositoryExceptionMustBeLogged) throws RepositoryException {
		com.mellano.aif.datamodel.Package pckg = (com.mellano.aif.datamodel.Package)findCachedId(com.mellano.aif.datamodel.Package.class, id);

		if (pckg != null) {

			return pckg;
		}

		File pckgFile = getBasePckgFile(id);

		if (!checkExistanceOfCustomizable(pckgFile)) {
			if (isRepositoryExceptionMustBeLogged) {
				throw new RepositoryException(LStr.make("expNoPckgFile", pckgFile, m_Root));
			}

			throw new RepositoryException(LStr.make("expNoPckgFile", pckgFile, m_Root)) {
				
				protected void logThis() {
					
					// This is intentional dummy
				}
			};

		}

		pckg = loadPckgFromFile(id, pckgFile);

		cache(pckg, pckgFile);

		return pckg;
	}

	/**
	 * Loads an AifProject and loads the interfaces specified inside the project.
	 * If the project file does not exist it tries to recreate it from the
	 * interfaces on disk.
	 *
	 * @return an AifProject
	 */
	public AifProject loadAifProject() throws RepositoryException {
		return loadAifProject(true, true);
	}

	/**
	 * Loads an AifProject only. Depending on the boolean parameter the interfaces
	 * described by the project will be loaded as well or not.
	 *
	 * @param loadInterfaces
	 *           indicated a wide or slim AifProject load. True means wide - the
	 *           interfaces will be loaded as well.
	 * @return an AifProject - if loadInterfaces is true it will have
	 *         non-<code>null</code> interfaces field.
	 */
	public AifProject loadAifProject(boolean loadInterfaces) throws RepositoryException {
		return loadAifProject(true, loadInterfaces);
	}

	private AifProject loadAifProject(boolean lookInCache, boolean loadInterfaces) throws RepositoryException {
		AifProject proj = loadOrCreateAifProjectObject(lookInCache);

		if (loadInterfaces) {
			Interface[] allIntfs = loadAllInterfaces();
			proj.setInterfaces(allIntfs);
		}

		return proj;
	}

	/**
	 * When the file is missing and there is no configuration adapter, a new project is created;
	 * with an adapter, its setting decides. A created project is not written here. It is cached
	 * only when lookInCache is set.
	 */
	protected AifProject loadOrCreateAifProjectObject(boolean lookInCache) throws RepositoryException {
		AifProject proj = null;
		if (lookInCache) {
			proj = (AifProject)findCachedId(AifProject.class, getAifProjectId());
		}

		if (proj == null) {
			File projFile = getAifProjectFile();
			boolean projExists = checkExistanceOfCustomizable(projFile);
			if (projExists) {
				proj = readAifProjectFile(projFile);
			}
			else {
				boolean shouldCreateProject = true;
				ConfigurationManager manager = ConfigurationManager.getAifConfigurationManager();
				ConfigurationAdapter adapter = manager.getConfigurationAdapter();
				if (adapter != null) {
					shouldCreateProject = adapter.getProjectFileAutomaticallyCreated();
				}
				if (!shouldCreateProject) {
					throw new RepositoryException(LStr.make("msgProjectFileIsMissing"));
				}
				// create project
				proj = new AifProject(this);
				checkGenData(proj);
			}
			// The id is "::" plus the file name, i.e. "::aif.aprj".
			proj.setId(getAifProjectId());

			ObjectState state = proj.getState();
			state.setDirty(false);
			state.setModifiable(isSaveable(proj));
			if (lookInCache) {
				cache(proj, projFile);
			}
		}
		return proj;
	}
	
	/**
	 * Save the AIF project file to disk.
	 *
	 * @param project
	 *           The project.
	 */
	public void save(AifProject project) throws RepositoryException {

		save0(project, getAifProjectFile(), m_projCm, new AifProjectGenericBuilder());
	}

	/**
	 * Loads an operation from a file O(operation) file.
	 *
	 * @param opFile
	 *           The file.
	 * @return The operation.
	 */
	private Operation loadOperationFromFile(String opId, File opFile) throws RepositoryException {
		Operation op = (Operation)load0(opId, opFile, m_operCm, new OperationGenericBuilder());
		return op;
	}

	/**
	 * Adds default artifacts only when the object has none and a provider is set. Abstract
	 * interfaces and operations get none.
	 */
	private void checkGenData(ArtifactContainer ac) {
		// Generation model check
		if (ac.getGenerationData() == null && m_GenerationModelProvider != null) {
			try {
				boolean isAbstract = false;
				if (ac instanceof Interface) {
					isAbstract = ((Interface)ac).isAbstract();
				} else if (ac instanceof Operation) {
					isAbstract = ((Operation)ac).isAbstract();
				}
				if (!isAbstract) {
					m_GenerationModelProvider.addDefaultArtifacts(ac);
					GenerationData genData = ac.getGenerationData();
					if (genData != null && ac instanceof ModelObject) {
						// The generation data shares the owning object's state.
						genData.setState(((ModelObject)ac).getState());
					}
				}
			} catch (AIFGenerationException genex) {
				throw new RuntimeException(genex);
			}
		}
	}

	/**
	 * Loads a data type from a ".type" file, and a given file name.
	 *
	 * @param dtpFile
	 *           The file.
	 * @return The data type.
	 */
	private DataType loadDtpFromFile(String dtpId, File dtpFile) throws RepositoryException {
		DataType dt = (DataType)load0(dtpId, dtpFile, m_dtpCm, new DataTypeGenericBuilder());
		return dt;
	}
	
	/**
	 * Loads an exception type from a ".excp" file, and a given file name.
	 *
	 * @param excpTypeFile
	 *           The file.
	 * @return The exception type.
	 */
	private ExceptionType loadExcpFromFile(String excpTypeId, File excpTypeFile) throws RepositoryException {
		ExceptionType exType = (ExceptionType)load0(excpTypeId, excpTypeFile, m_excpCm, new ExceptionTypeGenericBuilder());
		return exType;
	}

	/**
	 * Loads an enum type from a ".enum" file, and a given file name.
	 *
	 * @param entpFile
	 *           The file.
	 * @return The enum type.
	 */
	private EnumType loadEntpFromFile(String entpId, File entpFile) throws RepositoryException {
		EnumType enumType = (EnumType)load0(entpId, entpFile, m_entpCm, new EnumTypeGenericBuilder());
		return enumType;
	}

	/**
	 * Loads an AifProject from a given file name. 
	 *
	 * @param projFile
	 *           The file.
	 * @return The AifProject.
	 */
	private AifProject readAifProjectFile(File projFile) throws RepositoryException {
		AifProject proj = (AifProject)load0(null, projFile, m_projCm, new AifProjectGenericBuilder());
		return proj;
	}


	/**
	 * Caches an object to a file
	 *
	 * @param obj
	 *           An identifiable
	 * @param f
	 *           The file from which the object was loaded
	 */
	private void cache(Identifiable obj, File f) {
		m_Cache.put(obj.getClass(), obj.getId(), new FileInfo(obj, f));
	}

	/**
	 * Load an interface from an ".intf" file with a given long ID.
	 *
	 * @param intfFile
	 *           The file
	 * @return The interface
	 */
	private Interface loadInterfaceFromFile(String id, File intfFile) throws RepositoryException {
		// The interface is unlocked so operations can be attached. It is then marked clean and
		// given back its previous modifiable flag. Generation data is added after the operations
		// are attached. The result is not cached here.
		Interface intf = readInterfaceFile(intfFile, id);

		boolean ismodif = intf.getState().isModifiable();
		intf.getState().setModifiable(true);
		Operation[] operations = loadOperations(intf, intfFile.getParentFile());
		attachOpsToInterface(intf, operations);
		intf.getState().setDirty(false);
		intf.getState().setModifiable(ismodif);
		checkGenData(intf);

		return intf;
	}

	/**
	 * Loads the DataMap from the given File
	 *
	 * @param id The DataMap id
	 * @param dMapFile
	 *           The DataMap file
	 * @return The DataMap
	 */
	private DataMap loadDataMapFromFile(String id, File dMapFile) throws RepositoryException {
		DataMap dataMap = null;
		File baseDMFile = m_dmapCm.getBaseFile(dMapFile);

		DataMapReader reader = new DataMapReader(false, this);
		try {
			dataMap = reader.load(baseDMFile);

		} catch (Exception ex) {
			throw new RepositoryException(LStr.make("msgCannotLoadDataMap", baseDMFile.getName()), ex);
		}

		if(dataMap == null) {

			throw new RepositoryException(LStr.make("msgCannotLoadDataMap", baseDMFile.getName()));
		}

		dataMap.setId(id);
		setDateModified(baseDMFile, dataMap);

		ObjectState state = dataMap.getState();
		state.setDirty(false);
		state.setModifiable(isSaveable(dataMap));

		// Compared by reference. A File object from getBaseFile that differs from the one passed
		// in means the content did not come from the local file, so the map is read-only and
		// marked as coming from an SDK. For the local file, getBaseFile must return the same
		// instance.
		if (baseDMFile != dMapFile) {
			state.setModifiable(false);
			dataMap.setFromSdk(true);
		}

		return dataMap;
	}

	/**
	 * Loads the AutoConversionMap from the given File
	 *
	 * @param id The AutoConversionMap id
	 * @param autoConvFile
	 *           The AutoConversionMap file
	 * @return The AutoConversionMap
	 */
	private AutoConversionMap loadAutoConvMapFromFile(String id, File autoConvFile) throws RepositoryException {
		AutoConversionMap autoConvMap = null;
		// Auto conversion maps share the data map customization manager.
		File baseACFile = m_dmapCm.getBaseFile(autoConvFile);

		DataMapReader reader = new DataMapReader(false, this);
		try {
			autoConvMap = reader.loadAutoConversionMap(baseACFile);

		} catch (Exception ex) {
			throw new RepositoryException(LStr.make("msgCannotLoadAutoConvMap", baseACFile.getName()));
		}

		autoConvMap.setId(id);
		setDateModified(baseACFile, autoConvMap);

		ObjectState state = autoConvMap.getState();
		state.setDirty(false);
		state.setModifiable(isSaveable(autoConvMap));

		if (baseACFile != autoConvFile) {
			state.setModifiable(false);
			autoConvMap.setFromSdk(true);
		}

		return autoConvMap;
	}

	/**
	 * Load a package from a ".pckg" file with a given long ID.
	 *
	 * @param pckgFile
	 *           The file.
	 * @return The package
	 */
	private com.mellano.aif.datamodel.Package loadPckgFromFile(String id, File pckgFile) throws RepositoryException {
		// readPckgFile carries no id, so it is set here before member ids are built from it.
		com.mellano.aif.datamodel.Package pckg = readPckgFile(pckgFile);

		// the package's id is known
		pckg.setId(id);

		DataType[] dtps = loadDtps(id, pckgFile.getParentFile());

		attachDtpsToPckg(pckg, dtps);

		ExceptionType[] exTypes = loadExcpTypes(id, pckgFile.getParentFile());

		attachExcpTypesToPckg(pckg, exTypes);

		EnumType[] entps = loadEntps(id, pckgFile.getParentFile());

		attachEntpsToPckg(pckg, entps);

		return pckg;
	}

	private void setDateModified(File file, PrimaryModelObject pmo, CustomizationManager cmgr) {
		List cFiles = cmgr.getCustomizationFiles(file, m_CustomizationLevel);
		long lastModified = file.lastModified();
		File f;

		for (int i = 0; i < cFiles.size(); i++) {
			f = (File)cFiles.get(i);
			if (f.lastModified() > lastModified) {
				lastModified = f.lastModified();
			}
		}
		pmo.setDateModified(new Date(lastModified));
	}

	private void setDateModified(File dMapFile, DataMap dMap) {
		long lastModified = dMapFile.lastModified();
		dMap.setDateModified(new Date(lastModified));
	}

	private void setDateModified(File autoConvFile, AutoConversionMap autoConvMap) {
		long lastModified = autoConvFile.lastModified();
		autoConvMap.setDateModified(new Date(lastModified));
	}

	private Interface readInterfaceFile(File intfFile, String id) throws RepositoryException {
		Interface intf = (Interface)load0(id, intfFile, m_intfCm, new InterfaceGenericBuilder());
		return intf;
	}

	private com.mellano.aif.datamodel.Package readPckgFile(File pckgFile) throws RepositoryException {
		com.mellano.aif.datamodel.Package pkg = (com.mellano.aif.datamodel.Package)load0(null, pckgFile, m_pckgCm, new PackageGenericBuilder());
		return pkg;
	}

	/**
	 *
	 * @param intf
	 *           The interface
	 * @param operations
	 *           The operations to attach.
	 */
	private void attachOpsToInterface(Interface intf, Operation[] operations) throws RepositoryException {
		// Operation states are saved before and restored after, so attaching leaves their dirty
		// and modifiable flags as loaded.
		List oldStates = saveState(operations);
		intf.setDeclaredOperations(operations);

		Service[] services = intf.getServices();
		for (int i = 0; i < services.length; i++) {
			Binding[] bindings = getBindingsByName(intf.getOperations(), services[i].getName());

			// A service of unknown type whose bindings are all APP_FRAMEWORK is replaced by an
			// AppFrameworkService. A service with no bindings is removed from the interface.
			if (services[i].getType() == ServiceType.UNKNOWN && bindings.length > 0) {
				// in case of single binding means this service has been loaded ,
				// we are trying to understand if the service type is APP_FRAMEWORK
				boolean bAppFramework = true;
				AppFramework tmp;
				AppFramework afWork = null;
				String afWorkName = null;
				for (int j = 0; j < bindings.length; j++) {
					if (bindings[j].getType() != BindingType.APP_FRAMEWORK) {
						bAppFramework = false;
						break;
					}
					// check afWorkName for each binding
					afWorkName = ((AppFrameworkBinding)bindings[j]).getAppFrameworkName();

					// case afWorkName == null(AppFramework instead of afWorkName) then getAppFramework and
					// check for conflicts (afWork != null but different to the one in binding)
					if (afWorkName == null) {
						tmp = ((AppFrameworkBinding)bindings[j]).getAppFramework();
						if (afWork == null) {
							afWork = tmp;
						}
						else if (afWork != tmp) {
							// Unnamed bindings that point at different frameworks resolve to
							// UNKNOWN.
							afWork = AppFramework.UNKNOWN;
						}
					}
				}
				// in case we understand that the service is APP_FRAMEWORK type
				// create the AppFrameworkService and replace the old one
				// if the binding has afWorkName set apply it to AppFrameworkService
				if (bAppFramework) {
					// afWorkName holds the value from the last binding only. When it is set, it
					// takes precedence over a framework gathered from the bindings.
					AppFrameworkService afServ = new AppFrameworkService(services[i].getName());
					// Both levels are taken from the old service's base level.
					afServ.setCustomizationLevel(services[i].getBaseCustomizationLevel());
					afServ.setBaseCustomizationLevel(services[i].getBaseCustomizationLevel());
					afServ.setInterface(services[i].getInterface());
					afServ.setResourceName(services[i].getResourceName());
					// in case afWorkName exists as one of the bindings set the afWorkName for AppFrameworkService
					// else apply the afWork determined from the bindings
					if (afWorkName != null) {
						afServ.setAppFrameworkName(afWorkName);
					}
					else if (afWork != null) {
						afServ.setAppFramework(afWork);
					}

					services[i] = afServ;
					intf.setServices(services);
				}
			}
			else if (bindings.length == 0) {
				intf.remove(services[i]);
			}

			for (Binding bnd : bindings) {
				bnd.disableListeners();
			}
			try {
				services[i].setBindings(bindings);
			} finally {
				for (Binding bnd : bindings) {
					bnd.enableListeners();
				}
			}
		}
		restoreState(operations, oldStates);
	}

	/**
	 * Attaches datatypes to package and recreates cross references
	 *
	 * @param pckg
	 *           Package
	 * @param dtps
	 *           data types
	 */
	private void attachDtpsToPckg(com.mellano.aif.datamodel.Package pckg, DataType[] dtps) throws RepositoryException {
		List oldStates = saveState(dtps);
		pckg.setDataTypes(dtps);
		restoreState(dtps, oldStates);
	}

	private void attachExcpTypesToPckg(com.mellano.aif.datamodel.Package pckg, ExceptionType[] excpTypes) throws RepositoryException {
		List oldStates = saveState(excpTypes);
		pckg.setExceptionTypes(excpTypes);
		restoreState(excpTypes, oldStates);
	}
	
	private void attachEntpsToPckg(com.mellano.aif.datamodel.Package pckg, EnumType[] entps) throws RepositoryException {
		List oldStates = saveState(entps);
		pckg.setEnumTypes(entps);
		restoreState(entps, oldStates);
	}

	/**
	 * Records each object's flags and unlocks it. restoreState pairs them by index, so both calls
	 * must get the same array in the same order.
	 */
	private List saveState(PrimaryModelObject[] pmos) {
		List oldStates = new ArrayList(pmos.length);
		for (int i = 0; i < pmos.length; i++) {
			ObjectState startState = pmos[i].getState();
			oldStates.add(new ObjectState(startState.isDirty(), startState.isModifiable()));
			startState.setModifiable(true);
		}
		return oldStates;
	}

	private void restoreState(PrimaryModelObject[] pmos, List states) {
		for (int i = 0; i < pmos.length; i++) {
			ObjectState prevState = (ObjectState)states.get(i);
			ObjectState opState = pmos[i].getState();
			opState.setDirty(prevState.isDirty());
			opState.setModifiable(prevState.isModifiable());
		}
	}

	/**
	 * Returns all distinct categories for this repository.
	 *
	 * @return A sorted array.
	 */
	public String[] queryAllCategories() {
		// Iterating loads every interface. Empty or null categories are skipped, and the map
		// serves only as a set.
		Map results = new HashMap();
		Iterator i = interfaceIterator();
		while (i.hasNext()) {
			Interface intf = (Interface)i.next();
			addKey(results, intf.getCategory());
			Operation[] ops = intf.getOperations();
			for (int j = 0; j < ops.length; j++) {
				addKey(results, ops[j].getCategory());
				Binding[] bindings = ops[j].getBindings();
				for (int k = 0; k < bindings.length; k++) {
					addKey(results, bindings[k].getCategory());
				}
			}
		}
		Set s = results.keySet();
		String[] retval = (String[])s.toArray(EMPTY_STRING_ARRAY);
		Arrays.sort(retval);
		return retval;
	}

	/**
	 * Returns all distinct keys for this repository.
	 *
	 */
	public String[] queryAllOperationProperties() {
		// Only property keys are returned. Values are ignored.
		Map results = new HashMap();
		Iterator i = interfaceIterator();
		while (i.hasNext()) {
			Interface intf = (Interface)i.next();
			Operation[] ops = intf.getOperations();
			for (int j = 0; j < ops.length; j++) {
				Properties p = ops[j].getProperties();
				results.putAll(p);
			}
		}
		Set s = results.keySet();
		String[] retval = (String[])s.toArray(EMPTY_STRING_ARRAY);
		Arrays.sort(retval);
		return retval;
	}

	private void addKey(Map m, String s) {
		if (s == null || s.equals("")) {
			return;
		}
		m.put(s, "");
	}

	private Binding[] getBindingsByName(Operation[] operations, String name) {
		List bindingList = new ArrayList();
		for (int i = 0; i < operations.length; i++) {
			Operation op = operations[i];
			addOpBindingsByName(op, name, bindingList);
		}
		return (Binding[])bindingList.toArray(Binding.EMPTY_ARRAY);
	}

	private void addOpBindingsByName(Operation op, String name, List bindingsList) {
		Binding[] bindings = op.getBindings();
		for (int i = 0; i < bindings.length; i++) {
			if (bindings[i].getServiceName_().equals(name)) {
				bindingsList.add(bindings[i]);
			}
		}
	}

	/**
	 * Saves an operation to disk.
	 *
	 * @param operation
	 *           The operation to save.
	 */
	public void save(Operation operation) throws RepositoryException {

		// References are saved through their interface, so they are ignored here.
		if (operation instanceof OperationRef) {

			return;
		}

		if (!checkIdFormat(operation.getId())) {

			throw new RepositoryException(LStr.make("expBadOpId", operation.getId()));
		}

		save0(operation, getBaseOperationFile(operation.getId()), m_operCm, new OperationGenericBuilder());
	}

	/**
	 * Saves an interface to disk.
	 *
	 * @param intf
	 *           The interface to save
	 */
	public void save(Interface intf) throws RepositoryException {
		save0(intf, getBaseInterfaceFile(intf.getId()), m_intfCm, new InterfaceGenericBuilder());
	}

	/**
	 * Saves an DataMap to disk.
	 *
	 * @param dMap The DatamMap to save
	 */
	public void save(DataMap dMap) throws RepositoryException {
		// Written straight to the base file, bypassing customization. Errors are cleared and
		// listeners notified after dirty is cleared.
		File dMapFile = getBaseDataMapFile(dMap.getId());
		dMapFile = forceCreation(dMapFile);

		DataMapWriter datWriter = new DataMapWriter();
		datWriter.saveDatFile(dMap, dMapFile);
		dMap.getState().setDirty(false);

		setDateModified(dMapFile, dMap);
		dMap.setErrors(null);
		dMap.notifyListeners();
		cache(dMap, dMapFile);
	}


	/**
	 * Saves an AutoConversionMap to disk.
	 *
	 * @param acMap The AutoConvMap to save
	 */
	public void save(AutoConversionMap acMap) throws RepositoryException {
	}


	/**
	 * Saves an array of operations to disk.
	 *
	 * @param operations
	 *           The operations to save.
	 */
	public void save(Operation[] operations) throws RepositoryException {
		for (int i = 0; i < operations.length; i++) {
			save(operations[i]);
		}
	}

	/**
	 * Saves an array of interfaces to disk.
	 *
	 * @param interfaces
	 *           The interfaces to save
	 */
	public void save(Interface[] interfaces) throws RepositoryException {
		for (int i = 0; i < interfaces.length; i++) {
			save(interfaces[i]);
		}
	}

	/**
	 * Saves a datatype in the repository to a ".type" file with the specified long
	 * id.
	 *
	 * @param dtp The data type.
	 */
	public void save(DataType dtp) throws RepositoryException {
		if (!checkIdFormat(dtp.getId())) {

			throw new RepositoryException(LStr.make("expBadDtpId", dtp.getId()));
		}

		save0(dtp, getBaseDtpFile(dtp.getId()), m_dtpCm, new DataTypeGenericBuilder());
	}
	
	/**
	 * Saves an exception type in the repository to a ".excp" file with the specified long
	 * id.
	 *
	 * @param exType The exception type.
	 */
	public void save(ExceptionType exType) throws RepositoryException {
		if (!checkIdFormat(exType.getId())) {

			throw new RepositoryException(LStr.make("expBadExTypeId", exType.getId()));
		}

		save0(exType, getBaseExceptionTypeFile(exType.getId()), m_excpCm, new ExceptionTypeGenericBuilder());
	}
	
	/**
	 * Saves an enum type in the repository to a ".enum" file with the specified long
	 * id.
	 *
	 * @param entp The enum type.
	 */
	public void save(EnumType entp) throws RepositoryException {
		if (!checkIdFormat(entp.getId())) {

			throw new RepositoryException(LStr.make("expBadEntpId", entp.getId()));
		}

		save0(entp, getBaseEntpFile(entp.getId()), m_entpCm, new EnumTypeGenericBuilder());
	}

	/**
	 * Saves a package in the repository to a ".pckg" file with the specified long
	 * id.
	 *
	 * @param pckg
	 *           The package
	 */
	public void save(com.mellano.aif.datamodel.Package pckg) throws RepositoryException {
		save0(pckg, getBasePckgFile(pckg.getId()), m_pckgCm, new PackageGenericBuilder());
	}

	/**
	 * Calls {@link #save(DataType)} on all in the given array
	 *
	 * @param dtps
	 * @throws RepositoryException
	 */
	public void save(DataType[] dtps) throws RepositoryException {
		for (int i = 0; i < dtps.length; i++) {
			save(dtps[i]);
		}
	}
	
	/**
	 * Calls {@link #save(ExceptionType)} on all in the given array
	 *
	 * @param exTypes
	 * @throws RepositoryException
	 */
	public void save(ExceptionType[] exTypes) throws RepositoryException {
		for (int i = 0; i < exTypes.length; i++) {
			save(exTypes[i]);
		}
	}
	
	/**
	 * Calls {@link #save(EnumType)} on all in the given array
	 *
	 * @param entps
	 * @throws RepositoryException
	 */
	public void save(EnumType[] entps) throws RepositoryException {
		for (int i = 0; i < entps.length; i++) {
			save(entps[i]);
		}
	}

	/**
	 * Calls save on every package in the given array
	 *
	 * @param pckgs
	 * @throws RepositoryException
	 */
	public void save(com.mellano.aif.datamodel.Package[] pckgs) throws RepositoryException {
		for (int i = 0; i < pckgs.length; i++) {
			save(pckgs[i]);
		}
	}

	/**
	 * Returns all rooted interfaces. These are all interfaces that have a model
	 * element ID.
	 *
	 * @return the interfaces
	 */
	public Interface[] loadAllInterfaces() {
		return loadAllInterfaces(false);
	}

	/**
	 * Load all interfaces to Interface[]
	 *
	 * @param stopOnError
	 * @return Interface[]
	 */
	public Interface[] loadAllInterfaces(boolean stopOnError) {
		// With stopOnError, the first failure aborts, wrapped in IllegalArgumentException.
		// Otherwise each failure is printed and skipped.
		String[] names = queryInterfaceNames();
		List intfs = new ArrayList();
		for (int i = 0; i < names.length; i++) {
			try {
				Interface intf = loadInterface(names[i]);
				intfs.add(intf);
			} catch (RepositoryException maybeIgnored) {
				if (stopOnError) {
					throw new IllegalArgumentException(maybeIgnored);
				}
				else {
					System.out.println("failed");
					maybeIgnored.printStackTrace();
				}
			}
		}

		return (Interface[])intfs.toArray(Interface.EMPTY_ARRAY);
	}

	/**
	 * Load all Packages to Package[]
	 *
	 * @return Package[]
	 * @throws RepositoryException
	 */
	public com.mellano.aif.datamodel.Package[] loadAllPckgs() throws RepositoryException {

		return loadAllPckgs(true);
	}

	/**
	 * Load all Packages to Package[]
	 *
	 * @param logErrors
	 * @return Package[]
	 * @throws RepositoryException
	 */
	public com.mellano.aif.datamodel.Package[] loadAllPckgs(boolean logErrors) throws RepositoryException {
		String[] names = queryPckgNames();

		List pckgs = new ArrayList();

		// Packages that fail to load are dropped without notice.
		for (int i = 0; i < names.length; i++) {
			try {
				com.mellano.aif.datamodel.Package pckg = loadPackage(names[i], logErrors);
				pckgs.add(pckg);
			} catch (RepositoryException ignored) {
				// do nothing
			}
		}

		return (com.mellano.aif.datamodel.Package[])pckgs.toArray(com.mellano.aif.datamodel.Package.EMPTY_ARRAY);
	}

	/**
	 * Returns an iterator of all interfaces.
	 *
	 * @return The iterator.
	 */
	public Iterator interfaceIterator() {
		String[] names = queryInterfaceNames();
		return new InterfaceIterator(this, names);
	}

	/**
	 * Queries all input parameters at the global repository level.
	 *
	 * @return The names.
	 */
	public String[] queryInputParameters() {
		return queryParameterNames(s_ParamInputFileExtension);
	}

	/**
	 * Queries all output parameters at the global repository level.
	 *
	 * @return The names.
	 */
	public String[] queryOutputParameters() {
		return queryParameterNames(s_ParamOutputFileExtension);
	}

	/**
	 * Returns the files of all input parameters
	 *
	 * @return The files (absolute paths)
	 */
	public File[] queryInputParameterFiles() {
		return queryParameterFiles(s_ParamInputFileExtension);
	}

	/**
	 * Returns the files of all output parameters
	 *
	 * @return The files (absolute paths)
	 */
	public File[] queryOutputParameterFiles() {
		return queryParameterFiles(s_ParamOutputFileExtension);
	}

	/**
	 * Loads an input parameter from .pin file (similar to the interface file -
	 * ".intf")
	 *
	 */
	public Input loadInputParameter(String name) throws RepositoryException {
		return (Input)loadParameter(name, s_ParamInputFileExtension);
	}

	/**
	 * Loads an output parameter from .pout file (similar to the interface file -
	 * ".intf")
	 *
	 */
	public Output loadOutputParameter(String name) throws RepositoryException {
		return (Output)loadParameter(name, s_ParamOutputFileExtension);
	}

	/**
	 * The file is found along the search path, but modifiable comes from the local file's
	 * canWrite. A parameter found only in a customization root is therefore read-only.
	 */
	private Parameter loadParameter(String name, String extension) throws RepositoryException {
		File typeDir = new File(m_Root, s_ParamDefDir);
		File typeFile = new File(typeDir, name + extension);
		File localOrCustomizedFile = findCustomizable(typeFile);
		if (localOrCustomizedFile == null) {
			throw new RepositoryException(LStr.make("expNoTypeFile", typeFile, m_Root));
		}
		Document doc = readXml(localOrCustomizedFile);
		ParameterBuilder pb = new ParameterBuilder();
		Parameter p = pb.buildParameter(doc.getRootElement());
		ObjectState state = p.getState();
		state.setDirty(false);
		state.setModifiable(typeFile.canWrite());
		return p;
	}

	private String[] queryParameterNames(String extension) {
		File[] typeFiles = queryParameterFiles(extension);
		return filesToNames(typeFiles, extension);
	}

	private File[] queryParameterFiles(String extension) {
		File typeDir = new File(m_Root, s_ParamDefDir);

		File[] typeFiles = findFilesInDir(typeDir, extension);
		if (typeFiles == null) {

			return new File[0];
		}

		return typeFiles;
	}

	/**
	 * Queries all interface names at the global repository level.
	 *
	 * @return The names.
	 */
	public String[] queryInterfaceNames() {
		// Accepts a file only when its base name equals its directory name. For example,
		// a/b/b.intf gives "a.b", while a/b/c.intf is skipped.
		MOQueryNameFilter filter = new MOQueryNameFilter() {
			public boolean accept(File dir, String name) {
				String basename = (name.indexOf('.') == -1 ? name : Str.prefix(name, s_InterfaceFileExtension));
				return dir.getName().equals(basename);
			}

			public String getModelObjectName(String relativePath, String basename) {
				return relativePath;
			}
		};
		String[] names = queryNames(s_InterfaceFileExtension, filter);
		return names;
	}


	/**
	 * Queries all DataMap file names at the global repository level.
	 *
	 * @return The names.
	 */
	public String[] queryDataMapNames() {
		MOQueryNameFilter filter = new MOQueryNameFilter() {
			public boolean accept(File dir, String name) {
				return true;
			}

			// A file at a root gives its bare name. For example, x/y/m.dmap gives "x.y.m".
			public String getModelObjectName(String relativePath, String basename) {
				if (relativePath.length() == 0) {
					return basename;
				}
				else {
					return relativePath + "." + basename;
				}
			}
		};
		return queryNames(s_DMapFileExtension, filter);
	}

	/**
	 * Get an iterator which iterates over all data maps in the repository
	 *
	 * @return the iterator.
	 */

	public Iterator<DataMap> dataMapIterator() {
		String[] names = queryDataMapNames();
		return new DataMapIterator(this, names);
	}

	/**
	 * Queries all AutoConversionMap names at the global repository level.
	 *
	 * @return The names.
	 */
	public String[] queryAutoConvMapNames() {
		MOQueryNameFilter filter = new MOQueryNameFilter() {
			public boolean accept(File dir, String name) {
				return true;
			}

			// The directory is dropped and only the base name is returned.
			public String getModelObjectName(String relativePath, String basename) {
				return basename;
			}
		};
		return queryNames(s_AutoConvFileExtension, filter);
	}

	/**
	 * Get an iterator which iterates over all auto conversion maps in the repository
	 *
	 * @return the iterator.
	 */
	public Iterator<AutoConversionMap> autoConvMapIterator() {
		String[] names = queryAutoConvMapNames();
		return new AutoConvMapIterator(this, names);
	}

	/**
	 * Saves a parameter definition in the repository global custom types directory.
	 *
	 * @param name
	 *           The name of the custom type.
	 * @param parm
	 *           The type.
	 */
	public void save(String name, Parameter parm) throws RepositoryException {
		if (parm == null) {
			return;
		}

		File typeDir = new File(m_Root, s_ParamDefDir);
		if (!typeDir.isDirectory()) {
			typeDir.mkdirs();
		}

		File typeFile;
		if (parm instanceof Input) {
			typeFile = new File(typeDir, name + s_ParamInputFileExtension);
		}
		else {
			typeFile = new File(typeDir, name + s_ParamOutputFileExtension);
		}

		ParameterBuilder pb = new ParameterBuilder();
		Element e = pb.buildXml(parm);
		Document doc = new Document(e);
		emitXml(doc, typeFile);
		parm.getState().setDirty(false);
	}

	/**
	 * Returns the base file of a given object, if it is of a known kind.
	 *
	 * @param id
	 *           The object in question.
	 * @return The base file (note, nonexistence not checked).
	 */
	public File getBaseFile(Identifiable id) {
		if (id instanceof Interface) {
			return getBaseInterfaceFile(id.getId());
		}
		else if (id instanceof OperationRef) {
			return getBaseFile(((OperationRef)id).getInterface());
		}
		else if (id instanceof Operation) {
			return getBaseOperationFile(id.getId());
		}
		else if (id instanceof com.mellano.aif.datamodel.Package) {
			return getBasePckgFile(id.getId());
		}
		else if (id instanceof DataType) {
			return getBaseDtpFile(id.getId());
		}
		else if (id instanceof ExceptionType) {
			return getBaseExceptionTypeFile(id.getId());
		}
		else if (id instanceof EnumType) {
			return getBaseEntpFile(id.getId());
		}
		else if (id instanceof DataMap) {
			return getBaseDataMapFile(id.getId());
		}
		else if (id instanceof AutoConversionMap) {
			return getBaseAutoConvMapFile(id.getId());
		}
		else if (id instanceof AifProject) {
			return getAifProjectFile();
		}

		throw new CoreRuntimeException(LStr.make("expBadId", String.valueOf(id)));
	}

	/**
	 * Returns the interface file for the given id.
	 *
	 * @param id
	 * @return Interface  file
	 */
	public File getBaseInterfaceFile(String id) {
		// Every dot becomes a directory level. For example, id "a.b" gives root/a/b/b.intf.
		File intfDir = getDirFromId(id);
		String intfName = intfDir.getName();
		File intfFile = new File(intfDir, intfName + s_InterfaceFileExtension);
		return intfFile;
	}

	/**
	 * Returns the Package file for the given id.
	 *
	 * @param id
	 * @return Package file
	 */
	public File getBasePckgFile(String id) {
		// Example: id "p.q" gives root/p/q/q.pckg.
		File pckgDir = getDirFromId(id);
		String pckgName = pckgDir.getName();
		File pckgFile = new File(pckgDir, pckgName + s_PackageFileExtension);
		return pckgFile;
	}

	/**
	 * Returns the operation file for the base operation of the given ID.
	 *
	 * @param id
	 * @return Operation file (note, nonexistence not checked)
	 */
	public File getBaseOperationFile(String id) {

		// Parse out the operation name from the ID.
		String intfName = Str.prefix(id, ".");
		String opName = Str.suffix(id, ".");
		File intfDir = getDirFromId(intfName);
		File opFile = new File(intfDir, opName + s_OperationFileExtension);
		return opFile;
	}

	/**
	 * Returns the datatype file for the given DataType id
	 *
	 * @param id
	 * @return DataType file (note, nonexistence not checked)
	 */
	public File getBaseDtpFile(String id) {
		String pckgName = Str.prefix(id, ".");
		String dtpName = Str.suffix(id, ".");
		File pckgDir = getDirFromId(pckgName);
		File dtpFile = new File(pckgDir, dtpName + s_DataTypeFileExtension);
		return dtpFile;
	}

	/**
	 * Returns the exception type file for the given ExceptionType id
	 *
	 * @param id
	 * @return exception type file (note, nonexistence not checked)
	 */
	public File getBaseExceptionTypeFile(String id) {
		String pckgName = Str.prefix(id, ".");
		String excpName = Str.suffix(id, ".");
		File pckgDir = getDirFromId(pckgName);
		File excpFile = new File(pckgDir, excpName + s_ExceptionFileExtension);
		return excpFile;
	}

	/**
	 * Returns the enum file for the given enum type id
	 *
	 * @param id
	 * @return enum file (note, nonexistence not checked)
	 */
	public File getBaseEntpFile(String id) {
		String pckgName = Str.prefix(id, ".");
		String entpName = Str.suffix(id, ".");
		File pckgDir = getDirFromId(pckgName);
		File entpFile = new File(pckgDir, entpName + s_EnumTypeFileExtension);
		return entpFile;
	}

	/**
	 * Returns the DataMap file for the given DataMap id
	 *
	 * @param id
	 * @return DataMap file (note, nonexistence not checked)
	 */
	public File getBaseDataMapFile(String id) {
		// Example: id "x.y.m" gives root/x/y/m.dmap. An id without a dot gives root/m.dmap for
		// "m".
		File dmapDir = getDataMapDir(id);
		int nLastDot = id.lastIndexOf(".");
		String dMapfName = id.substring(nLastDot + 1, id.length());
		File dMapFile = new File(dmapDir, dMapfName + s_DMapFileExtension);
		return dMapFile;
	}


	/**
	 * Returns the AutoConversionMap file for the given AutoConversionMap id
	 *
	 * @param id
	 * @return AutoConversionMap file (note, nonexistence not checked)
	 */
	public File getBaseAutoConvMapFile(String id) {
		File autConvDir = getAutoConvMapDir(id);
		int nLastDot = id.lastIndexOf(".");
		String autoConvFName = id.substring(nLastDot + 1, id.length());
		File autoConvFile = new File(autConvDir, autoConvFName + s_AutoConvFileExtension);
		return autoConvFile;
	}



	/**
	 * Returns the save file of a given object, if it is of a known kind.
	 *
	 * @param id
	 *           The object.
	 * @return The save file (note, nonexistence not checked).
	 */
	public File getSaveFile(Identifiable id) {
		// References resolve to their interface. The object may be reloaded from disk before its
		// file is computed.
		if (id instanceof OperationRef) {
			id = ((OperationRef)id).getInterface();
		}

		refreshIdentifiable(id, null);
		return getSaveFileInternal(id);
	}

	public File getAifProjectFile() {
		return new File(m_Root, s_AIFPrjFileName);
	}

	private String getAifProjectId() {
		String id = "::" + getAifProjectFile().getName();
		return id;
	}

	/**
	 * Chooses the file a save writes at the current level. It is the base file when the object's
	 * base level equals the repository level. It is the customization file for this level when the
	 * object's level is at or below it. It is an error when the object sits above the current
	 * level. Example: repository level 2, base level 0 and object level 1 give the level-2
	 * customization file of the base.
	 */
	private File getSaveFileInternal(Identifiable id) {
		File baseFile;
		CustomizationManager cm;
		if (id instanceof Interface) {
			baseFile = getBaseInterfaceFile(id.getId());
			cm = m_intfCm;
		}
		else if (id instanceof OperationRef) {
			baseFile = getBaseInterfaceFile(((OperationRef)id).getInterface().getId());
			cm = m_intfCm;
		}
		else if (id instanceof Operation) {
			baseFile = getBaseOperationFile(id.getId());
			cm = m_operCm;
		}
		else if (id instanceof com.mellano.aif.datamodel.Package) {
			baseFile = getBasePckgFile(id.getId());
			cm = m_pckgCm;
		}
		else if (id instanceof DataType) {
			baseFile = getBaseDtpFile(id.getId());
			cm = m_dtpCm;
		}
		else if (id instanceof ExceptionType) {
			baseFile = getBaseExceptionTypeFile(id.getId());
			cm = m_excpCm;
		}
		else if (id instanceof EnumType) {
			baseFile = getBaseEntpFile(id.getId());
			cm = m_entpCm;
		}
		else if (id instanceof DataMap) {
			// Data maps and auto conversion maps have no customization manager here and always use
			// the base file.
			return getBaseDataMapFile(id.getId());
		}
		else if (id instanceof AutoConversionMap) {
			return getBaseAutoConvMapFile(id.getId());
		}
		else if (id instanceof AifProject) {
			baseFile = getAifProjectFile();
			cm = m_projCm;
		}
		else {
			throw new CoreRuntimeException(LStr.make("expBadId", String.valueOf(id)));
		}

		// non-model objects fall back to a fixed top level
		int baseCustLevel = (id instanceof ModelObject) ? ((ModelObject)id).getBaseCustomizationLevel() : 61453;
		if (baseCustLevel == m_CustomizationLevel) {

			return baseFile;
		}
		else if (id.getCustomizationLevel() <= m_CustomizationLevel) {
			File custFile = cm.getCustomizationFile(baseFile, m_CustomizationLevel);

			return custFile;
		}
		else {
			throw new CoreRuntimeException(LStr.make("expMixedCustLevel", String.valueOf(m_CustomizationLevel), String.valueOf(id.getCustomizationLevel())));
		}
	}

	/**
	 * Gets this repository customization level
	 *
	 * @return int
	 */
	public int getCustomizationLevel() {
		return m_CustomizationLevel;
	}

	/**
	 * Set customization level. This method may be useful in Codegenerator in case
	 * generation is based on a wrong project.<br>
	 * This method acts on ModelObject constructor, thus it should be used cautiously.
	 *
	 * @param customizationLevel
	 * @param refreshModelObject
	 *             If this flag is set to <code>false</code> all new model objects level will need to be set manually !!!
	 */
	public void setCustomizationLevel(int customizationLevel, boolean refreshModelObject) {
		// changed is computed on the raw argument. With the level at 0 and an argument of -1 it is
		// true although the stored level stays 0, so the definitions are rebuilt anyway.
		boolean changed = customizationLevel != m_CustomizationLevel;
		m_CustomizationLevel = Math.max(0, customizationLevel);
		// The model-object default level is published even when the level did not change.
		if (refreshModelObject) {
			refreshModelObjectCustomizationLevel();
		}
		if (!changed) {
			
			return;
		}
		updateCustomizationDefs();
	}

	/**
	 * Setter for both customization path and customization level.
	 *
	 * @param customizationPath
	 * @param customizationLevel
	 */
	public void setCustomizationDefs(SdkFile[] customizationPath, int customizationLevel) {
		// The default is published once before the change check and again after the new level is
		// stored.
		refreshModelObjectCustomizationLevel();
		boolean changed = customizationLevel != m_CustomizationLevel
				|| isCustomizationPathChanged(customizationPath);
		if (!changed) {
			
			return;
		}
		// Stored as a copy, so later changes to the caller's array do not alter the path.
		m_RawCustomizationPath = customizationPath == null ? new SdkFile[0] : (SdkFile[])customizationPath.clone();
		m_CustomizationLevel = Math.max(0, customizationLevel);
		refreshModelObjectCustomizationLevel();
		updateCustomizationDefs();
	}

	/**
	 * Treats the path as unordered. Equal length, with every stored entry found in the new array
	 * by absolute path ignoring case, means unchanged. A null new path counts as equal to an empty
	 * stored one.
	 */
	private boolean isCustomizationPathChanged(SdkFile[] customizationPath) {
		boolean changed = false;
		if (customizationPath == null) {
			if (m_RawCustomizationPath.length > 0) {
				changed = true;
			}
		}
		else if (customizationPath.length != m_RawCustomizationPath.length) {
			changed = true;
		}
		else if (customizationPath.length != 0) {
			for (SdkFile custFile : m_RawCustomizationPath) {
				boolean found = false;
				
				for (SdkFile oldFile : customizationPath) {
					if (oldFile.getAbsolutePath().equalsIgnoreCase(custFile.getAbsolutePath())) {
						found = true;
						break;
					}
				}
				if (!found) {

					changed = true;
					break;
				}
			}
		}
		return changed;
	}

	/**
	 * Sets customization level. The customization level & path are in fact the
	 * customization definition.
	 *
	 * @param customizationLevel
	 */
	public void setCustomizationLevel(int customizationLevel) {
		setCustomizationLevel(customizationLevel, true);
	}

	/**
	 * Refresh {@link ModelObject#getDefaultCustomizationLevel()}
	 */
	public void refreshModelObjectCustomizationLevel() {
		ModelObject.setDefaultCustomizationLevel(String.valueOf(m_CustomizationLevel));
	}

	/**
	 * Sets the customization path
	 *
	 * @param customizationPath
	 *           The customization path
	 */
	public void setCustomizationPath(SdkFile[] customizationPath) {
		boolean changed = isCustomizationPathChanged(customizationPath);
		refreshModelObjectCustomizationLevel();
		if (!changed) {
			
			return;
		}
		// The effective path is derived from this raw copy by level in updateCustomizationDefs.
		m_RawCustomizationPath = customizationPath == null ? new SdkFile[0] : (SdkFile[])customizationPath.clone();
		updateCustomizationDefs();
	}

	/**
	 * Returns the effective customizations path (up to and only up to the current
	 * level).
	 *
	 * @return The array. Never returns a null value.
	 */
	public SdkFile[] getEffectiveCustomizationPath() {
		// Returns a copy, never null.
		SdkFile[] res = m_CustomizationPath == null ? new SdkFile[0] : (SdkFile[])m_CustomizationPath.clone();
		return res;
	}

	/*
	 * Utility method.
	 */
	private Document readXml(File inFile) throws RepositoryException {
		SAXBuilder builder = new SAXBuilder();
		// external entities are not resolved
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		try {
			Document doc = builder.build(inFile.toURL());
			return doc;
		} catch (JDOMException e) {
			throw new RepositoryException(LStr.make("expBadXml", inFile), e);
		} catch (IOException e) {
			throw new RepositoryException(LStr.make("expIoReadErr", inFile), e);
		}
	}


	/* Loads all operation files in a given directory that match the interface. */
	private Operation[] loadOperations(Interface intf, File intfDir) throws RepositoryException {
		// Keyed by id, so when the same operation file exists in several search roots, the first
		// in search order is loaded. The order of the returned array is unspecified.
		File[] opFiles = findFilesInDir(intfDir, s_OperationFileExtension);
		Map<String, Operation> ops = new HashMap<String, Operation>();

		String intfId = intf.getId();

		for (int i = 0; i < opFiles.length; i++) {

			// If anything fails at the operation level, the whole
			// interface (including all operations) will fail.
			String opId = intfId + "." + Str.prefix(opFiles[i].getName(), s_OperationFileExtension);
			if (!ops.containsKey(opId)) {
				Operation op = loadOperationFromFile0(opId, opFiles[i], intf);

				cache(op, opFiles[i]);
				ops.put(opId, op);

			}
		}

		Object[] operations = ops.values().toArray(Operation.EMPTY_ARRAY);

		return (Operation[])operations;
	}
	
	/* Loads all datatype files in a given directory that match the package. */
	private DataType[] loadDtps(String pckgId, File pckgDir) throws RepositoryException {
		File[] dtpFiles = findFilesInDir(pckgDir, s_DataTypeFileExtension);
		List dtpList = new ArrayList();
		for (int i = 0; i < dtpFiles.length; i++) {
			String dtpId = pckgId + "." + Str.prefix(dtpFiles[i].getName(), s_DataTypeFileExtension);
			DataType dtp = loadDtpFromFile(dtpId, dtpFiles[i]);
			cache(dtp, dtpFiles[i]);
			dtpList.add(dtp);
		}
		Object[] dtps = dtpList.toArray(DataType.EMPTY_ARRAY);
		return (DataType[])dtps;
	}
	
	/* Loads all exception type files in a given directory that match the package. */
	private ExceptionType[] loadExcpTypes(String pckgId, File pckgDir) throws RepositoryException {
		File[] excpFiles = findFilesInDir(pckgDir, s_ExceptionFileExtension);
		List excpList = new ArrayList();
		for (int i = 0; i < excpFiles.length; i++) {
			String exTypeId = pckgId + "." + Str.prefix(excpFiles[i].getName(), s_ExceptionFileExtension);
			ExceptionType exType = loadExcpFromFile(exTypeId, excpFiles[i]);
			cache(exType, excpFiles[i]);
			excpList.add(exType);
		}
		Object[] exTypes = excpList.toArray(ExceptionType.EMPTY_ARRAY);
		return (ExceptionType[])exTypes;
	}
	
	/* Loads all enum type files in a given directory that match the package. */
	private EnumType[] loadEntps(String pckgId, File pckgDir) throws RepositoryException {
		File[] entpFiles = findFilesInDir(pckgDir, s_EnumTypeFileExtension);
		List entpList = new ArrayList();
		for (int i = 0; i < entpFiles.length; i++) {
			String entpId = pckgId + "." + Str.prefix(entpFiles[i].getName(), s_EnumTypeFileExtension);
			EnumType entp = loadEntpFromFile(entpId, entpFiles[i]);
			cache(entp, entpFiles[i]);
			entpList.add(entp);
		}
		Object[] entps = entpList.toArray(EnumType.EMPTY_ARRAY);
		return (EnumType[])entps;
	}

	/* Converts file names to like names by pruning a like suffix. */
	private String[] filesToNames(File[] files, String suffixToPrune) {
		List fileNames = new ArrayList(files.length);
		for (int i = 0; i < files.length; i++) {
			String name = files[i].getName();
			fileNames.add(Str.prefix(name, suffixToPrune));
		}
		return (String[])fileNames.toArray(EMPTY_STRING_ARRAY);
	}

	/* Utility method. */
	private void emitXml(Document doc, File f) throws RepositoryException {
		try {
			XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
			FileOutputStream output = new FileOutputStream(f);
			outputter.output(doc, output);
			output.close();
		} catch (IOException e) {
			throw new RepositoryException(LStr.make("expIoWriteErr", f.toString()), e);
		}
	}

	/* Forces a directory to be created where a file needs to go. */
	private File forceCreation(File f) {
		File dir = f.getParentFile();
		if (!dir.isDirectory()) {
			dir.mkdirs();
		}
		return f;
	}

	private File getDirFromId(String id) {
		// Every dot becomes a directory level under the root.
		String dirName = id.replace('.', File.separatorChar);
		File dir = new File(m_Root, dirName);
		return dir;
	}

	private File getDataMapDir(String id) {
		String dirName = id;
		int lastDot = id.lastIndexOf(".");
		// An id whose only dot is its first character also falls back to the root.
		if (lastDot > 0) {
			dirName = id.substring(0, lastDot);
			dirName = dirName.replace('.', File.separatorChar);
			File dataMapDir = new File(m_Root, dirName);
			return dataMapDir;
		}
		else {
			return m_Root;
		}
	}

	private File getAutoConvMapDir(String id) {
		String dirName = id;
		int lastDot = id.lastIndexOf(".");
		if (lastDot > 0) {
			dirName = id.substring(0, lastDot);
			dirName = dirName.replace('.', File.separatorChar);
			File autoConvMapDir = new File(m_Root, dirName);
			return autoConvMapDir;
		}
		else {
			return m_Root;
		}
	}


	/**
	 * Removes the obj from the cache. In case of changes in customization level
	 * this method will also try to reconstruct an object for the last changes in
	 * the cache (till now we have changed a value in the object - may be we
	 * changed its name/id as well). The customization level will be decreased as
	 * well.
	 *
	 * @param ident
	 */
	public void removeFromCache(Identifiable ident) {
		if (ident == null) {
			
			return;
		}
		FileInfo retVal = getCachedFileInfo(ident.getClass(), ident.getId());

		if (ident instanceof ModelObject) {
			int baseLevel = ((ModelObject)ident).getBaseCustomizationLevel();
			if (baseLevel < m_CustomizationLevel) {
				File baseFile = getBaseFile(ident);
				CustomizationManager cm = null;
				GenericBuilder builder = null;
				ModelObject updatedMO = null;

				if (ident instanceof Interface) {
					baseFile = getBaseInterfaceFile(ident.getId());
					cm = m_intfCm;
					builder = new InterfaceGenericBuilder();
				}
				else if (ident instanceof OperationRef) {
					baseFile = getBaseInterfaceFile(((OperationRef)ident).getInterface().getId());
					cm = m_intfCm;
					builder = new OperationGenericBuilder();
				}
				else if (ident instanceof Operation) {
					baseFile = getBaseOperationFile(ident.getId());
					cm = m_operCm;
					builder = new OperationGenericBuilder();
				}
				else if (ident instanceof com.mellano.aif.datamodel.Package) {
					baseFile = getBasePckgFile(ident.getId());
					cm = m_pckgCm;
					builder = new PackageGenericBuilder();
				}
				else if (ident instanceof DataType) {
					baseFile = getBaseDtpFile(ident.getId());
					cm = m_dtpCm;
					builder = new DataTypeGenericBuilder();
				}
				else if (ident instanceof ExceptionType) {
					baseFile = getBaseExceptionTypeFile(ident.getId());
					cm = m_excpCm;
					builder = new ExceptionTypeGenericBuilder();
				}
				else if (ident instanceof EnumType) {
					baseFile = getBaseEntpFile(ident.getId());
					cm = m_entpCm;
					builder = new EnumTypeGenericBuilder();
				}
				else if (ident instanceof AifProject) {
					baseFile = getAifProjectFile();
					cm = m_projCm;
					builder = new AifProjectGenericBuilder();
                }

				if (cm != null && baseFile != null && builder != null) {
					try {
						// Any failure here falls through to clearing the entry.
						Document prevMoDoc = cm.load(baseFile, m_CustomizationLevel - 1);
						updatedMO = builder.buildMO(prevMoDoc.getRootElement(), ident.getId());
						if (updatedMO instanceof Identifiable) {
							cache((Identifiable)updatedMO, baseFile);
							if (retVal != null) {
								Identifiable oldMo = retVal.getObj();
								if (oldMo instanceof ModelObject) {
									updateParentForChildChanges(updatedMO, (ModelObject)oldMo);
								}
							}
							// The rebuilt object was cached in place of the old one, so nothing is
							// cleared.
							return;
						}
					} catch (Exception ex) {
						// No need for processing in case of failure here
						
					}
				}
			}
		}
		if (retVal != null) {
			// Stores null rather than removing the key, which is why cache walkers check for null
			// values.
			m_Cache.put(ident.getClass(), ident.getId(), null);
		}
	}

	/**
	 * Updates the parent for the case of changes to child Model objects over
	 * customization level changes.
	 *
	 * @param newMo
	 *           The new constructed object (regenerated based on lower levels).
	 * @param oldMo
	 *           The old object.
	 */
	private void updateParentForChildChanges(ModelObject newMo, ModelObject oldMo) {
		ModelObject parent = null;
		if (newMo instanceof DataType) {
			parent = ((DataType)oldMo).getPackage();
			com.mellano.aif.datamodel.Package parentPackage = (com.mellano.aif.datamodel.Package)parent;
			parentPackage.remove((DataType)oldMo);
			parentPackage.add((DataType)newMo);
		}
		else if (newMo instanceof EnumType) {
			parent = ((EnumType)oldMo).getPackage();
			com.mellano.aif.datamodel.Package parentPackage = (com.mellano.aif.datamodel.Package)parent;
			parentPackage.remove((EnumType)oldMo);
			parentPackage.add((EnumType)newMo);
		}
		else if (newMo instanceof ExceptionType) {
			parent = ((ExceptionType)oldMo).getPackage();
			com.mellano.aif.datamodel.Package parentPackage = (com.mellano.aif.datamodel.Package)parent;
			parentPackage.remove((ExceptionType)oldMo);
			parentPackage.add((ExceptionType)newMo);
		}
		else if (newMo instanceof Operation) {
			parent = ((Operation)oldMo).getInterface();
			Interface parentInterface = (Interface)parent;
			parentInterface.add((Operation)newMo);
		}

	}

	/**
	 * Checks whether the obj exists in cache.
	 *
	 * @param ident
	 */
	public boolean existsInCache(Identifiable ident) {
		boolean ret = false;
		if (ident == null) {
			
			return ret;
		}

		FileInfo retVal = getCachedFileInfo(ident.getClass(), ident.getId());

		if (retVal != null && retVal.getFile() != null && retVal.getFile().exists()) {
			ret = true;
		}

		return ret;
	}

	private FileInfo getCachedFileInfo(Class cls, String id) {
		return m_Cache.get(cls, id);
	}

	/**
	 * A hit may first reload the object from disk if its file changed. The caller then gets
	 * updated content in the same instance.
	 */
	private Identifiable findCachedId(Class cls, String id) {
		FileInfo fi = getCachedFileInfo(cls, id);
		if (fi != null) {
			Identifiable ident = fi.getObj();
			refreshIdentifiable(ident, fi);

			return ident;
		}
		return null;
	}

	/**
	 * Modifiable is always recomputed. Dirty objects are never reloaded, so unsaved edits survive.
	 * Clean ones reload when the recorded file's timestamp is newer than the last refresh. Only
	 * that file is compared, not its customization files. A failed reload is logged and the stale
	 * object is returned.
	 */
	private void refreshIdentifiable(Identifiable ident, FileInfo fileInfo) {
		FileInfo fi = fileInfo;
		if (fi == null) {
			fi = getCachedFileInfo(ident.getClass(), ident.getId());
			if (fi == null) {
				// File of this identifiable wasn't in cache, the same won't help
				
				return;
			}
		}
		((ModelObject)ident).getState().setModifiable(isSaveable(ident));
		if (((ModelObject)ident).getState().isDirty()) {
			// Can't refresh dirty ids -- need to save them first.
			
			return;
		}

		if (fi.getRefreshed() < fi.getFile().lastModified()) {
			try {
				reload(ident);
			} catch (RepositoryException re) {
				LOGGER.log(LogLevel.SEVERE, LStr.make("wrnRefreshFailed", fi.getFile()), re);
			}
		}
	}

	private boolean isSaveable(Identifiable obj) {
		File f = getSaveFileInternal(obj);
		return isWritable(f);
	}

	/**
	 * Returns whether the specified file is writable, including the case that it
	 * does not exist currently and write permission to its closest existing parent
	 * is granted.
	 *
	 * @param f
	 *           The file in question.
	 * @return Result, as described above.
	 */
	private boolean isWritable(File f) {
		// Walks up to the nearest existing ancestor, and that ancestor's canWrite decides. For
		// root/a/b/x.intf where only root/a exists, the answer is root/a.canWrite(). If nothing on
		// the path exists, the result is true.
		boolean res = false;

		File fileToCheck = f;

		while (fileToCheck != null) {
			res = fileToCheck.canWrite() || !fileToCheck.exists();

			fileToCheck = fileToCheck.exists() ? null : fileToCheck.getParentFile();
		}
		return res;
	}


	/**
	 * Returns an iterator of all packages.
	 *
	 * @return The iterator.
	 */
	public Iterator pckgIterator() {
		String[] names = queryPckgNames();
		return new PckgIterator(this, names);
	}

	/**
	 * Returns the names of all packages in the repository.
	 */
	public String[] queryPckgNames() {
		MOQueryNameFilter filter = new MOQueryNameFilter() {
			public boolean accept(File dir, String name) {
				String basename = (name.indexOf('.') == -1 ? name : Str.prefix(name, s_PackageFileExtension));
				return dir.getName().equals(basename);
			}

			public String getModelObjectName(String relativePath, String basename) {
				return relativePath;
			}
		};
		String[] names = queryNames(s_PackageFileExtension, filter);
		return names;
	}

	/**
	 * Queries all data type names at the global repository level.
	 *
	 * @return The names.
	 */
	public String[] queryDataTypeNames() {
		MOQueryNameFilter filter = new MOQueryNameFilter() {
			public boolean accept(File dir, String name) {
				return true;
			}

			// Example: p/q/T.type gives "p.q.T".
			public String getModelObjectName(String relativePath, String basename) {
				return relativePath + "." + basename;
			}
		};
		String[] names = queryNames(s_DataTypeFileExtension, filter);
		return names;
	}
	
	/**
	 * Queries all exception names at the global repository level.
	 *
	 * @return The names.
	 */
	public String[] queryExceptionNames() {
		MOQueryNameFilter filter = new MOQueryNameFilter() {
			public boolean accept(File dir, String name) {
				return true;
			}

			public String getModelObjectName(String relativePath, String basename) {
				return relativePath + "." + basename;
			}
		};
		String[] names = queryNames(s_ExceptionFileExtension, filter);
		return names;
	}
	
	/**
	 * Queries all enum names at the global repository level.
	 *
	 * @return The names.
	 */
	public String[] queryEnumNames() {
		MOQueryNameFilter filter = new MOQueryNameFilter() {
			public boolean accept(File dir, String name) {
				return true;
			}

			public String getModelObjectName(String relativePath, String basename) {
				return relativePath + "." + basename;
			}
		};
		String[] names = queryNames(s_EnumTypeFileExtension, filter);
		return names;
	}

	public File getRoot() {
		return m_Root;
	}

	public Identifiable getIfLoaded(Class<? extends Identifiable> objClass, String id) {
		return findCachedId(objClass, id);
	}

	/**
	 * this inner class is necessary when caching - must keep the file in order to
	 * know if the object needs to be refreshed
	 */
	private static class FileInfo {

		/**
		 * Pairs a cached object with the file it was loaded from, whose timestamp decides reloads.
		 */
		private Identifiable m_Obj;

		/**
		 * Starts at caching time. For example, an object cached at 1000 ms from a file modified at
		 * 900 ms is not reloaded until the file changes again.
		 */
		private long m_Refreshed = System.currentTimeMillis();

		private File m_File;

		FileInfo(Identifiable obj, File f) {
			m_Obj = obj;
			m_File = f;
		}

		public long getRefreshed() {
			return m_Refreshed;
		}

		public void setRefreshed(long lastRefreshed) {
			m_Refreshed = lastRefreshed;
		}

		public Identifiable getObj() {
			return m_Obj;
		}

		public File getFile() {
			return m_File;
		}
	}

	/**
	 * Utility class for iterating over interfaces
	 */
	private static class InterfaceIterator implements Iterator {

		/**
		 * hasNext does the loading, and next only advances and returns what hasNext found, so
		 * hasNext must be called before each next. Files that fail to load are logged and skipped.
		 * Interfaces loaded here are not cached.
		 */
		int m_curr = 0;

		String[] m_Ids;

		FileRepository m_fr;

		Interface m_nextResult;

		InterfaceIterator(FileRepository fr, String[] intfIds) {
			m_fr = fr;
			m_Ids = intfIds;
		}

		public boolean hasNext() {
			if (m_curr >= m_Ids.length) {

				return false;
			}

			String id = m_Ids[m_curr];

			m_nextResult = (Interface)m_fr.findCachedId(Interface.class, id);
			if (m_nextResult == null) {
				File intfFile = m_fr.getBaseInterfaceFile(id);
				try {
					m_nextResult = m_fr.loadInterfaceFromFile(id, intfFile);
				} catch (RepositoryException re) {
					LOGGER.log(LogLevel.SEVERE, LStr.make("wrnNotAnInterfaceFile", intfFile));
					// Ignore bad files
					m_curr++;
					// Each consecutive bad file adds one level of recursion.
					return hasNext();
				}
			}

			return true;
		}

		public Object next() {
			if (m_curr++ >= m_Ids.length) {

				throw new NoSuchElementException();
			}

			return m_nextResult;
		}

		public void remove() {

			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Utility class for iterating over data maps
	 */
	private static class DataMapIterator implements Iterator {

		/**
		 * Same protocol as InterfaceIterator. Maps loaded here are not cached.
		 */
		int m_curr = 0;

		String[] m_Ids;

		FileRepository m_fr;

		DataMap m_nextResult;

		DataMapIterator(FileRepository fr, String[] dMapIds) {
			m_fr = fr;
			m_Ids = dMapIds;
		}


		public boolean hasNext() {
			if (m_curr >= m_Ids.length) {

				return false;
			}

			String id = m_Ids[m_curr];

			m_nextResult = (DataMap)m_fr.findCachedId(DataMap.class, id);
			if (m_nextResult == null) {
				File dMapFile = m_fr.getBaseDataMapFile(id);
				try {
					m_nextResult = m_fr.loadDataMapFromFile(id, dMapFile);
				} catch (RepositoryException re) {
					LOGGER.log(LogLevel.SEVERE, LStr.make("wrnNotAnInterfaceFile", dMapFile));
					// Ignore bad files
					m_curr++;
					return hasNext();
				}
			}

			return true;
		}


		public DataMap next() {
			if (m_curr++ >= m_Ids.length) {

				throw new NoSuchElementException();
			}

			return m_nextResult;
		}


		public void remove() {

			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Utility class for iterating over auto conversion maps
	 */
	private static class AutoConvMapIterator implements Iterator {

		/**
		 * Same protocol as InterfaceIterator, but loading goes through loadAutoConvMap, so results
		 * are cached.
		 */
		int m_curr = 0;

		String[] m_Ids;

		FileRepository m_fr;

		AutoConversionMap m_nextResult;

		AutoConvMapIterator(FileRepository fr, String[] acMapIds) {
			m_fr = fr;
			m_Ids = acMapIds;
		}

		public boolean hasNext() {
			if (m_curr >= m_Ids.length) {

				return false;
			}

			String id = m_Ids[m_curr];

			try {
				m_nextResult = m_fr.loadAutoConvMap(id);
				return true;
			} catch (RepositoryException e) {
				// Ignore bad files
				m_curr++;
				return hasNext();
			}

		}

		public Object next() {
			if (m_curr++ >= m_Ids.length) {

				throw new NoSuchElementException();
			}

			return m_nextResult;
		}

		public void remove() {

			throw new UnsupportedOperationException();
		}

	}


	/**
	 * Utility class for iterating over packages
	 */
	private static class PckgIterator implements Iterator {

		/**
		 * Same protocol as InterfaceIterator. Packages loaded here are not cached.
		 */
		int m_curr = 0;

		String[] m_Ids;

		FileRepository m_fr;

		com.mellano.aif.datamodel.Package m_nextResult;

		PckgIterator(FileRepository fr, String[] pckgIds) {
			m_fr = fr;
			m_Ids = pckgIds;
		}

		public boolean hasNext() {
			if (m_curr >= m_Ids.length) {

				return false;
			}

			String id = m_Ids[m_curr];

			m_nextResult = (com.mellano.aif.datamodel.Package)m_fr.findCachedId(com.mellano.aif.datamodel.Package.class, id);
			if (m_nextResult == null) {
				File pckgFile = m_fr.getBasePckgFile(id);
				try {
					m_nextResult = m_fr.loadPckgFromFile(id, pckgFile);
				} catch (RepositoryException re) {
					LOGGER.log(LogLevel.SEVERE, LStr.make("wrnNotAPckgFile", pckgFile));
					// Ignore bad files
					m_curr++;
					return hasNext();
				}
			}

			return true;
		}

		public Object next() {
			if (m_curr++ >= m_Ids.length) {

				throw new NoSuchElementException();
			}

			return m_nextResult;
		}

		public void remove() {

			throw new UnsupportedOperationException();
		}

	}

	/**
	 *
	 * @return The generation model provider.
	 *
	 */
	public GenerationModelProvider getGenerationModelProvider() {
		return m_GenerationModelProvider;
	}

	/**
	 * Sets generation model provider for this file repository
	 *
	 * @param generationModelProvider
	 */
	public void setGenerationModelProvider(GenerationModelProvider generationModelProvider) {
		m_GenerationModelProvider = generationModelProvider;

		File aifProjFile = getAifProjectFile();
		if (!aifProjFile.exists() && isWritable(aifProjFile)) {
			try {
				AifProject prj = loadOrCreateAifProjectObject(true);

				// create project file
				File projFile = getAifProjectFile();
				boolean projExists = checkExistanceOfCustomizable(projFile);
				if (!projExists) {
					save(prj);
				}

			} catch (RepositoryException rex) {
				throw new CoreRuntimeException(rex);
			}
		}
	}

	/**
	 * Set the reflection mgr for this repository
	 * @param mgr
	 */
	public void setReflectionManager(ReflectionManager mgr) {
		m_reflectMgr = mgr;
	}

	/**
	 * Get the reflection mgr
	 * @return the mgr
	 */
	public ReflectionManager getReflectionManager() {
		return m_reflectMgr;
	}

	/**
	 * get an AIF ID from a file
	 * @param file
	 * @return the ID or null if that can't be created
	 */
	public String getIdFromFile(File file) {
		String aifID = null;

		if (file != null) {
			try {
				String filePath = null;
				if (isBaseMetaFile(file)) {
					filePath = file.getPath();
				}
				else {
					filePath = file.getCanonicalPath();
				}

				String usedRoot = null;
				File[] roots = getSearchPath();
				int len = roots == null ? 0 : roots.length;
				for (int i = 0; i < len && usedRoot == null; i++) {
					String rootPath = roots[i].getCanonicalPath();
					// The first matching root in search-path order is used.
					if (filePath.startsWith(rootPath)) {
						usedRoot = rootPath;
					}
				}

				// now that we have the right root lets search
				if (usedRoot != null) {
					int rootLen = usedRoot.length();

					String id = filePath.substring(rootLen + 1); // Get rid of the directory
					int inx = id.lastIndexOf('.');
					String extension = id.substring(inx + 1);

					// search the registred extensions
					String[] knownExts = getFileExtensions();
					for (int i = 0; i < knownExts.length && aifID == null; i++) {
						if (knownExts[i].equals(extension)) {
							aifID = id.substring(0, id.length() - 1 - extension.length()).replace(File.separatorChar, '.');
						}
					}
				}
			} catch (IOException ignored) {
				// nothing to do here - return null
			}
		}
		return aifID;
	}

	private boolean isBaseMetaFile(File file) {
		boolean res = false;
		if (file != null) {
			String fileStr = file.toString();
			if (fileStr.startsWith("jar:")) {
				res = true;
			}
		}
		return res;
	}

	public String toXml(ModelObject repositoryObject) {

		if (repositoryObject instanceof Interface) {
			return objectToXml((Interface)repositoryObject);
		}
		else if (repositoryObject instanceof Operation) {
			return objectToXml((Operation)repositoryObject);
		}
		return null;
	}

	private String objectToXml(Interface repositoryObject){
		InterfaceBuilder builder = new InterfaceBuilder();
		builder.setRepository(this);
		Element element = builder.buildXml(repositoryObject, EncodingTarget.DESIGN_TIME);
		Document doc = new Document(element);
		XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());

		return outputter.outputString(doc);
	}

	private String objectToXml(Operation repositoryObject){
		OperationBuilder builder = new OperationBuilder();
		builder.setRepository(this);
		Element element = builder.buildXml(repositoryObject, EncodingTarget.DESIGN_TIME);
		Document doc = new Document(element);
		XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());

		return outputter.outputString(doc);
	}

	/**
	 * Always re-reads the owning interface from disk before looking up the operation.
	 */
	public Operation loadOperationNoCahce(String id) throws RepositoryException {
		Operation op = null;

		if(!checkIdFormat(id)){
			throw new RepositoryException(LStr.make("expBadOpId", id));
		}

		String intfId = Str.prefix(id, ".");
		Interface intf = loadInterface(intfId);

		if (op == null) {
			reloadInterface(intf);
			op = (Operation)findCachedId(Operation.class, id);
			if (op != null) {
				return op;
			}
			throw new RepositoryException(LStr.make("expNoOpFile", id, m_Root));
		}
		else {
			return op;
		}
	}

	/**
	 * Calls {@link #exportToSdk(File, ValidType[])} with all types.
	 *
	 * @param sdkTarget Destination for building the jar, with exact filename (not .jar)
	 */
	public SdkFile exportToSdk(File sdkTarget) throws RepositoryException {
		return exportToSdk(sdkTarget, null);
	}

	/**
	 * Builds an sdk file from this repository.
	 *
	 * @param sdkTarget Destination for building the jar, with exact filename (not .jar)
	 * @param types <code>null</code> means all.
	 *
	 */
	public SdkFile exportToSdk(File sdkTarget, ValidType[] types) throws RepositoryException {
		SdkFileBuilder sdkBuilder = new SdkFileBuilder();
		try {
			// Includes registered custom extensions.
			String[] extensions = FileRepository.getFileExtensions();
			sdkBuilder.buildSdkFile(this, sdkTarget, extensions, types);
			SdkFile res = new SdkFile(sdkTarget);
			return res;
		} catch (IOException ioex) {
			throw new RepositoryException(null, ioex);
		}
	}

	/**
	 * Reloads all loaded (modified or not) objects' state.
	 */
	public void reloadCache() {
		// A failing reload is printed and the rest continue. Null values left by removeFromCache
		// are skipped.
		for (FileInfo fileInfo : m_Cache.values()) {
			try {
				if (fileInfo != null) {
					reload(fileInfo.getObj());
				}
			} catch (RepositoryException e) {
				e.printStackTrace();
			}
		}
	}

	/* Creates a CustomizationManager for each file type */
	private void createCustomizers() {
		m_operCm = new CustomizationManager(s_OperationFileExtension, s_OpCustFileExtension, m_CustomizationLevel, m_Root, m_CustomizationPath);
		m_intfCm = new CustomizationManager(s_InterfaceFileExtension, s_IntfCustFileExtension, m_CustomizationLevel, m_Root, m_CustomizationPath);
		m_dtpCm = new CustomizationManager(s_DataTypeFileExtension, s_DtpCustFileExtension, m_CustomizationLevel, m_Root, m_CustomizationPath);
		m_pckgCm = new CustomizationManager(s_PackageFileExtension, s_PckgCustFileExtension, m_CustomizationLevel, m_Root, m_CustomizationPath);
		m_excpCm = new CustomizationManager(s_ExceptionFileExtension, s_ExcpCustFileExtension, m_CustomizationLevel, m_Root, m_CustomizationPath);
		m_entpCm = new CustomizationManager(s_EnumTypeFileExtension, s_EntpCustFileExtension, m_CustomizationLevel, m_Root, m_CustomizationPath);
		m_projCm = new CustomizationManager(s_AIFPrjFileExtension, s_AIFPrjCustFileExtension, m_CustomizationLevel, m_Root, m_CustomizationPath);
		// Data maps use the same extension for base and customization files, and level 0.
		m_dmapCm = new CustomizationManager(s_DMapFileExtension, s_DMapFileExtension, 0, m_Root, m_CustomizationPath);
	}

	/**
	 * Customization roots come first and the repository root last. This order sets precedence for
	 * every search.
	 */
	private File[] getSearchPath() {
		int custLen = m_CustomizationPath == null ? 0 : m_CustomizationPath.length;
		File[] roots = new File[1 + custLen];
		for (int j = 0; j < custLen; j++) {
			roots[j] = m_CustomizationPath[j];
		}
		roots[custLen] = m_Root;
		return roots;
	}

	/* Scans the whole customization list.
	 * Search is recursive by default.
	 */
	private void find(File root, String extension, List<File> results) {
		find(root, extension, true, results);
	}

	/* Search by the given root directory and search criteria.
	 * If the root (dir) is out of customizations path (aka follows customizations)
	 * "cust search" won't be performed.
	 */
	private void find(File root, String extension, boolean recursive, List<File> results) {
		final String rootpath = m_Root.getPath();
		String searchRoot = root.getPath();
		if (!searchRoot.startsWith(rootpath)) {
			// Search by root directory that is out of customizations path
			findNoCust(root, extension, null, recursive, results);
		}
		else {
			// Example: root /r and search directory /r/a/b give the relative path "a/b". The root
			// itself gives null.
			final String relativePath = rootpath.equals(searchRoot) ? null : searchRoot.substring(rootpath.length()+1);
			Map<File, List<File>> foundFilesMap = findCustomizableFiles(extension, relativePath, recursive);
			Iterator<List<File>> itr = foundFilesMap.values().iterator();
			while (itr.hasNext()) {
				results.addAll(itr.next());
			}
		}
	}
	
    /* 
     * Searches files (non-recursively) in a given directory that match the given file extension. 
     */
    private File[] findFilesInDir(File dir, String fileExtension) {
    	List<File> filesList = new ArrayList<File>();
    	find(dir, fileExtension, false, filesList);
    	File[] res = filesList.toArray(new File[0]);
		return res;
    }
	
	/* Returns all customizable files mapped to their customizations root.
	 *
	 * Search is recursive by default and no path is specified.
	 *
	 * @param extension file extension to search for
	 * @see #findCustomizableFiles(String, String, boolean)
	 */
	private Map<File, List<File>> findCustomizableFiles(String extension) {
		return findCustomizableFiles(extension, null);
	}

	/* Returns all customizable files mapped to their customizations root.
	 *
	 * Search is recursive by default.
	 *
	 * @param extension file extension to search for
	 * @param path
	 * @see #findCustomizableFiles(String, String, boolean)
	 */
	private Map<File, List<File>> findCustomizableFiles(String extension, String path) {
		return findCustomizableFiles(extension, path, true);
	}

	/* Returns all customizable files mapped to their customizations root.
	 *
	 * @param extension file extension to search for
	 * @param path
	 * @param recursive whether the search should be applied to all sub directories as well
	 */
	private Map<File, List<File>> findCustomizableFiles(String extension, String path, boolean recursive) {
		// We use LinkedHashMap since we want the order (iteration) to be constant.
		Map<File, List<File>> filesMap = new LinkedHashMap<File, List<File>>();

		File[] roots = getSearchPath();
		for (int i = 0; i < roots.length; i++) {
			List<File> files = new ArrayList<File>();
			File root = roots[i];
			findNoCust(root, extension, path, recursive, files);
			if (!files.isEmpty()) {
				filesMap.put(root, files);
			}
		}
		return filesMap;
	}

	/* Scans the whole given root directory (without looking for parent dir).
	 * Search is recursive by default. No path is specified.
	 *
	 * @see #findNoCust(File, String, String, boolean, List)
	 */
	private void findNoCust(File root, String extension, List<File> results) {
		findNoCust(root, extension, null, results);
	}

	/* Scans the whole given root directory (without looking for parent dir).
	 * Search is recursive by default.
	 *
	 * @see #findNoCust(File, String, String, boolean, List)
	 */
	private void findNoCust(File root, String extension, String path, List<File> results) {
		findNoCust(root, extension, path, true, results);
	}

	/* Scans the whole given root directory (without looking for parent dir)
	 * for files with given extension.
	 * Models file paths in relation to the root dir.
	 */
	private void findNoCust(File root, String extension, String path, boolean recursive, List<File> results) {
		File[] files = root.listFiles();
		if (files == null) {
			
			return;
		}
		for (int i = 0; i < files.length; i++) {
			if (path == null && files[i].isFile() && (extension == null || files[i].getName().endsWith(extension))) {
				results.add(files[i]);
			}
			else {
				if (files[i].isDirectory() && (path != null || recursive)) {
					final String dirName = files[i].getName();
					String newPath = null;
					if (path == null || path.startsWith(dirName)) {
						if (path != null) {
							// In case of sub-directories, we should take the remaining path (and trim the path separator (\ or /).
							final int plen = path.length();
							final int dlen = dirName.length();
							// The separator check keeps path "ab/c" from matching directory "a".
							if (plen > dlen) {
								char c = path.charAt(dlen);
								if (c != '/' && c != '\\') {
									continue;
								}
							}
							newPath = path.equals(dirName) ? null : path.substring(dlen+1);
						}
						findNoCust(files[i], extension, newPath, recursive, results);
					}
				}
			}
		}
	}

	/**
	 * Returns whether the corresponding customizable file that will be used in
	 * loading a given base file exists, within the search path of this repository.
	 *
	 * @param file
	 *           The base of the customizable file in question. The customizable
	 *           file need not exist.
	 * @return True if and only if it exists with the path array of this
	 *         repository.
	 */
	private boolean checkExistanceOfCustomizable(File file) {
		File cst = findCustomizable(file);
		return cst != null;
	}

	/* Returns the first customizable file within the path array that corresponds
	 * to the given base file name (and exists).
	 *
	 * @param file base file
	 * @return first existing file that match the given one
	 */
	private File findCustomizable(File file) {
		List<File> result = new ArrayList<File>();
		File f = file.exists() ? file : null;
		if (f ==  null) {
			find(file.getParentFile(), null, false, result);
		}

		Iterator<File> itr = result.iterator();
		File candidate;
		while (f == null && itr.hasNext()) {
			candidate = itr.next();
			f = file.getName().equals(candidate.getName()) ? candidate : null;
		}
		return f;
	}

	
	/* Queries for customizable-aware names.
	 * Applies also filter if retrieved file is allowed.
	 */
	private String[] queryNames(String extension, MOQueryNameFilter filter) {
		Map<File, List<File>> moFilesMap = findCustomizableFiles(extension);
		List<String> fileNames = new ArrayList<String>();
		Iterator<Map.Entry<File, List<File>>> itr = moFilesMap.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry<File, List<File>> entry = itr.next();
			File root = entry.getKey();
			List<File> moFiles = entry.getValue();
			for (int i=0; i < moFiles.size(); i++) {
				final File modelObjFile = moFiles.get(i);
				File parentDir = modelObjFile.getParentFile();
				final String basename = Str.prefix(modelObjFile.getName(), extension);
				if (filter == null || filter.accept(parentDir, basename)) {
					String relativePath;
					int rootlen = root.getPath().length();
					String parentName = parentDir.getPath();
					if (rootlen == parentName.length()) {
						relativePath = "";
					} else {
						relativePath = parentName.substring(rootlen+1);
					}
					String moName = filter.getModelObjectName(relativePath, basename);
					moName = moName.replace(File.separatorChar, '.');
					fileNames.add(moName);
				}
			}
		}
		return (String[])fileNames.toArray(EMPTY_STRING_ARRAY);
	}

	interface MOQueryNameFilter extends FilenameFilter {
		String getModelObjectName(String relativePath, String basename);
	}
	
	/**
	 * Reads the object merged up to the current customization level. If this level is above the
	 * object's base level, it also builds the level below, so the properties changed at this level
	 * can be recorded and the builder's callback can compare both.
	 */
	private PrimaryModelObject load0(String id, File tgt, CustomizationManager custMgr, GenericBuilder xmlizer) throws RepositoryException {
		Document doc = custMgr.load(tgt);
		
		int custLevel = getCustomizationLevel();
		try {
			PrimaryModelObject mo = xmlizer.buildMO(doc.getRootElement(), id);
			
			// At level 0, or when the object's base is already the current level, there is no
			// lower level to compare against.
			if (custLevel > 0 && custLevel > mo.getBaseCustomizationLevel()) {
				doc = custMgr.load(tgt, custLevel - 1);
				PrimaryModelObject prevMO = xmlizer.buildMO(doc.getRootElement(), id);
				HashSet<String> alreadyMapped = new HashSet<String>();
				addCustomizationsTrack(mo, prevMO, alreadyMapped);
				xmlizer.customizedMOloadingCallback(mo, prevMO);

			}
			// Date modified is the newest of the base file and the customization files up to the
			// current level. For example, a base file at 1000 ms and a customization at 1500 ms
			// give 1500.
			List files = custMgr.getCustomizationFiles(tgt, custLevel);
			long lastModified = tgt.lastModified();
			File f;

			for (int i = 0; i < files.size(); i++) {
				f = (File)files.get(i);
				if (f.lastModified() > lastModified) {
					lastModified = f.lastModified();
				}
			}
			
			mo.setDateModified(new Date(lastModified));
			mo.getState().setDirty(false);
			// Modifiable reflects whether the file a save would write to can be written, not the
			// file that was read.
			mo.getState().setModifiable(isSaveable(mo));
			
			return mo;
		}
		catch (AIFGenerationException agex) {
			throw new RepositoryException(null, agex);
		}
	}
	
	/**
	 * Writes at the repository's level. The object is raised to that level if it is below it. When
	 * its base level is lower, the level below is loaded: to enforce always-override fields, to
	 * mark which properties this level changed, and to hand to the customization manager as the
	 * lower-level reference.
	 */
	private void save0(PrimaryModelObject mo, File tgt, CustomizationManager custMgr, GenericBuilder xmlizer) throws RepositoryException {
		tgt = forceCreation(tgt);

		int currCustLevel = mo.getCustomizationLevel();
		// Example: repository level 2 and object level 1 make the object level 2 before writing.
		// The old value stays in currCustLevel so a failure can restore it.
		if (currCustLevel < getCustomizationLevel()) {
			mo.setCustomizationLevel(getCustomizationLevel());
		}
		try {
			Document prevDoc = null;
			PrimaryModelObject prevMO = null;
			Element prevElementFromBuilder = null;
			if (mo.getBaseCustomizationLevel() < getCustomizationLevel()) {
				prevDoc = custMgr.load(tgt, getCustomizationLevel() - 1);
				prevMO = xmlizer.buildMO(prevDoc.getRootElement(), mo.getId());
				// The lower-level element is rebuilt through the same builder from the parsed
				// object, so both documents given to custMgr.save come from one serializer.
				prevElementFromBuilder = xmlizer.buildXml(prevMO);
				
				// Runs before any level is changed, so a RepositoryCustomizationException aborts
				// the save with nothing written.
				checkMustCustomizedAttributes(mo, prevMO, new HashSet<String>());

				setCustomizationLevelRecursive(mo, prevMO, new HashSet<String>());
			}

			Element e = xmlizer.buildXml(mo);
			
			Document doc = new Document(e);
			Document prevDocFromBuilder = null;
			if (prevElementFromBuilder != null) {
				prevDocFromBuilder = new Document(prevElementFromBuilder);
			}

			custMgr.save(doc, tgt, prevDocFromBuilder);

			// The customization track is refreshed only after a successful write, against the same
			// lower-level object.
			if (mo.getBaseCustomizationLevel() < getCustomizationLevel()) {
				HashSet<String> alreadyMapped = new HashSet<String>();
				addCustomizationsTrack(mo, prevMO, alreadyMapped);
			}

		} catch (Exception ex) {
			// On any failure the raised level is put back and the dirty flag is left set, so the
			// caller can retry.
			ex.printStackTrace();
			// recover from customization level change
			mo.setCustomizationLevel(currCustLevel);
			throw new RepositoryException(null, ex);
		}

		// Dirty is cleared before listeners are notified, so they see the saved state. The object
		// is cached under the file passed in as tgt.
		mo.getState().setDirty(false);

		mo.notifyListeners();
		setDateModified(tgt, mo, custMgr);
		cache(mo, tgt);
	}

	/* Iterates through the properties and sets the customization level
	 * for all the customized and newly inserted properties.
	 */
	private void setCustomizationLevelRecursive(ModelObject mo, ModelObject prevMO, HashSet<String> alreadyMapped) {
		String moName = mo instanceof Identifiable ? ((Identifiable)mo).getId() : mo.getName();
		if (alreadyMapped.contains(moName)) {
			
			return;
		}
		alreadyMapped.add(mo instanceof Identifiable ? ((Identifiable)mo).getId() : mo.getName());
		try {
			BeanInfo beanInfo = Introspector.getBeanInfo(mo.getClass());
			PropertyDescriptor[] props = beanInfo.getPropertyDescriptors();
			int len = props == null ? 0 : props.length;
			Method reader;
			for (int i = 0; i < len; i++) {
				reader = props[i].getReadMethod();
				if (reader == null || reader.getDeclaringClass() == Object.class) {
					continue;
				}
				reader.setAccessible(true);
				Class propType = props[i].getPropertyType();
				try {
					Object higherVal = reader.invoke(mo);
					Object lowerVal = reader.invoke(prevMO);
					if (ModelObject.class.isAssignableFrom(propType) && higherVal != null && lowerVal != null && !(higherVal instanceof Interface)) {
						setCustomizationLevelRecursive((ModelObject)higherVal, (ModelObject)lowerVal, alreadyMapped);
					}
					// Treat special case of Array of ModelObjects
					else if (propType.isArray() && higherVal != null && ((Object[])higherVal).length > 0 && ((Object[])higherVal)[0] != null &&
								ModelObject.class.isAssignableFrom(((Object[])higherVal)[0].getClass())) {
						ModelObject[] higherVals = (ModelObject[])higherVal;
						ModelObject[] lowerVals = (ModelObject[])lowerVal;
						int higherLen = higherVals.length;
						for (int ind = 0; ind < higherLen; ind++) {
							String higherName = higherVals[ind].getName();
							for (int j=0; j < lowerVals.length; j++) {
								String lowerName = lowerVals[j].getName();
								if (higherName.equals(lowerName)) {
									setCustomizationLevelRecursive(higherVals[ind], lowerVals[j], alreadyMapped);
									break;
								}
							}
						}
					}
					else {
						// Find the class type (either the passed value or the property type)
						Class valClass = higherVal == null ? propType : higherVal.getClass();
						
						// Null against non-null counts as different, and two nulls count as equal.
						if (isAttributeType(valClass) && (higherVal == null || !higherVal.equals(lowerVal)) && (higherVal != lowerVal)) {
							mo.setCustomizationLevel(getCustomizationLevel());
						}
					}						
				} catch (Exception ex) {
					// Ignore invocation exception (occurs when trying to invoke modify methods)
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/* tries to get expected *must* customized fields from resources.
	 * We will scan the relevant interface and its operations for
	 * "required" (attributes with customization policy ALWAYS) customization fields.
	 * in case the class which contains these attributes is ModelObject and not modified check if higher level is not modified - otherwise exception.
	 * Since this detection based on ModelObject modified status we ignore String values
	 *
	 * @param mo higher level object
	 * @param prevMO lower level object
	 * @throws RepositoryException
	 */
	private void checkMustCustomizedAttributes(ModelObject mo, ModelObject prevMO, HashSet<String> alreadyMapped) throws RepositoryException {
		BeanInfo beanInfo;
		try {
			beanInfo = Introspector.getBeanInfo(mo.getClass());
		}
		catch (IntrospectionException e1) {

			return;
		}
		String moName = mo instanceof Identifiable ? ((Identifiable)mo).getId() : mo.getName();
		if (alreadyMapped.contains(moName)) {
			
			return;
		}
		alreadyMapped.add(mo instanceof Identifiable ? ((Identifiable)mo).getId() : mo.getName());

		PropertyDescriptor[] props = beanInfo.getPropertyDescriptors();
		for (int i = 0; i < props.length; i++) {
			PropertyDescriptor desc = props[i];
			Class propType = props[i].getPropertyType();
			Method reader = desc.getReadMethod();
			if (reader == null || reader.getDeclaringClass() == Object.class) {
				continue;
			}
			Object prevVal = null;
			Object newVal = null;
			try {
				// prevVal is read from mo, the higher level, and newVal from prevMO, the lower
				// level.
				prevVal = reader.invoke(mo);
				newVal = reader.invoke(prevMO);
				// Interfaces are not descended into, which keeps referenced interfaces out of the
				// walk.
				if (ModelObject.class.isAssignableFrom(propType) && prevVal != null && newVal != null && !(prevVal instanceof Interface)) {
					checkMustCustomizedAttributes((ModelObject)prevVal, (ModelObject)newVal, alreadyMapped);
				}
				// Treat special case of Array of ModelObjects
				else if (propType.isArray() && prevVal != null && ((Object[])prevVal).length > 0 && ((Object[])prevVal)[0] != null &&
							ModelObject.class.isAssignableFrom(((Object[])prevVal)[0].getClass())) {
					ModelObject[] higherVals = (ModelObject[])prevVal;
					ModelObject[] lowerVals = (ModelObject[])newVal;
					int higherLen = higherVals.length;
					for (int ind = 0; ind < higherLen; ind++) {
						String higherName = higherVals[ind].getName();
						for (int j=0; j < lowerVals.length; j++) {
							String lowerName = lowerVals[j].getName();
							if (higherName.equals(lowerName)) {
								checkMustCustomizedAttributes(higherVals[ind], lowerVals[j], alreadyMapped);
								break;
							}
						}
					}
				}
			} catch (Exception ex) {
				// Ignore invocation exception (occurs when trying to invoke modify methods)
				if (ex instanceof RepositoryCustomizationException) {

					// Only a customization error from a nested level escapes. A getter that fails
					// just skips that property.
					throw (RepositoryCustomizationException)ex;
				}
				continue;
			}

			// Policy precedence: the provider's policy comes first. It is replaced by the
			// configured default when a framework attribute declares no policy of its own. It is
			// forced to ALWAYS_OVERRIDE when the declared policy says so.
			CustomizationPolicy policy = policyProvider.getCustomizationPolicy(mo, desc.getName(), getCustomizationLevel());
			
			// Handle Policy native translation from IElementMetaData#getCustomizationPolicy tag
			if (newVal instanceof Attribute) {
				AttributeMetadata metaData = ((Attribute)newVal).getType();
				if (metaData instanceof AttributeMetadataJF) {
					AttributeMetadataJF metaJF = (AttributeMetadataJF)metaData;
					IElementMetaData elementMD = metaJF.getElementMetaData();
					ElementCustomizationPolicy elementPolicy = elementMD.getCustomizationPolicy();
					if (elementPolicy == null) {
						ConfigurationManager manager = ConfigurationManager.getAifConfigurationManager();
						ConfigurationAdapter adapter = manager.getConfigurationAdapter();
						if (adapter != null && adapter.getDefaultCustomizationPolicy() != null) {
							policy = adapter.getDefaultCustomizationPolicy();
						}
					}
					if (elementPolicy != null && elementPolicy.alwaysOverride()) {
						policy = CustomizationPolicy.ALWAYS_OVERRIDE;
					}
				}
			}
			// Values are compared by toString, so values of different types with equal text count
			// as the same. For example, "A" at both levels of an always-override field fails the
			// save.
			if (policy == CustomizationPolicy.ALWAYS_OVERRIDE && prevVal != null && newVal != null && prevVal.toString().equals(newVal.toString())) {
				// An always-override field must differ from the lower level
				throw new RepositoryCustomizationException(LStr.make("errMustOverrideField", desc.getName(), mo.getName()));
			}
		}
	}

	/* Loads the operation files (simply by their (new ID) names.
	 * This method handles setting the operation's interface reference.
	 */
	private Operation loadOperationFromFile0(String opId, File opFile, Interface intf) throws RepositoryException {
		Operation res = loadOperationFromFile(opId, opFile);
		if (intf != null && res != null) {
			res.setInterface(intf);
			checkGenData(res);
		}
		return res;
	}

	/**
	 * Records the lower-level value, under the property name, for each scalar property that
	 * differs between the two levels. For example, description "old" below and "new" above give
	 * {description=old}. The map is stored only on objects at the repository level, and only when
	 * it is non-empty.
	 */
	private void addCustomizationsTrack(ModelObject highestLevel, ModelObject lowerLevel, HashSet<String> alreadyMapped) {
		String moName = highestLevel instanceof Identifiable ? ((Identifiable)highestLevel).getId() : highestLevel.getName();
		if (alreadyMapped.contains(moName)) {
			
			return;
		}
		Map<String, Object> custs = new HashMap<String, Object>();
		alreadyMapped.add(highestLevel instanceof Identifiable ? ((Identifiable)highestLevel).getId() : highestLevel.getName());
		try {
			BeanInfo beanInfo = Introspector.getBeanInfo(highestLevel.getClass());
			PropertyDescriptor[] props = beanInfo.getPropertyDescriptors();
			int len = props == null ? 0 : props.length;
			Method reader;
			for (int i = 0; i < len; i++) {
				reader = props[i].getReadMethod();
				if (reader == null || reader.getDeclaringClass() == Object.class) {
					continue;
				}
				Class propType = props[i].getPropertyType();
				reader.setAccessible(true);
				try {
					Object higherVal = reader.invoke(highestLevel);
					Object lowerVal = reader.invoke(lowerLevel);
					
					if (ModelObject.class.isAssignableFrom(propType) && higherVal != null && lowerVal != null && !(higherVal instanceof Interface)) {
						addCustomizationsTrack((ModelObject)higherVal, (ModelObject)lowerVal, alreadyMapped);
					}
					// Treat special case of Array of ModelObjects
					else if (propType != null && lowerVal != null && propType.isArray() && ((Object[])lowerVal).length > 0 &&
								ModelObject.class.isAssignableFrom(((Object[])higherVal)[0].getClass())) {
						ModelObject[] higherVals = (ModelObject[])higherVal;
						ModelObject[] lowerVals = (ModelObject[])lowerVal;
						int higherLen = higherVals.length;
						for (int ind = 0; ind < higherLen; ind++) {
							String higherName = higherVals[ind].getName();
							for (int j=0; j < lowerVals.length; j++) {
								String lowerName = lowerVals[j].getName();
								if (higherName.equals(lowerName)) {
									addCustomizationsTrack(higherVals[ind], lowerVals[j], alreadyMapped);
									break;
								}
							}
						}
					}
					else {
						// Find the class type (either the passed value or the property type)
						Class valClass = higherVal == null ? propType : higherVal.getClass();
						
						if (isAttributeType(valClass) && (higherVal == null || !higherVal.equals(lowerVal)) && (higherVal != lowerVal)) {
							custs.put(props[i].getName(), lowerVal);
						}
					}						
				} catch (Exception ex) {
					// Ignore invocation exception (occurs when trying to invoke modify methods)
				}
			}

			// Objects below the repository level are left unchanged.
			if (highestLevel.getCustomizationLevel() == getCustomizationLevel() && !custs.isEmpty()) {
				highestLevel.setCurrentLevelCustomized(custs);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	
	/* returns <code>true</code> in case the given class is "Basic" type.
	 * <code>false</code> in case the given class is custom/model class.
	 */
	private boolean isAttributeType(Class clazz) {
		boolean res = clazz == byte.class || clazz == Byte.class || clazz == short.class || clazz == Short.class || clazz == int.class || clazz == Integer.class || clazz == long.class
					|| clazz == Long.class || clazz == float.class || clazz == Float.class || clazz == double.class || clazz == Double.class || clazz == boolean.class
					|| clazz == Boolean.class || clazz == String.class;
		return res;
	}

	/* As customization level &/ path change, we should also re-create our
	 * customization managers that handle the file actions
	 */
	private void updateCustomizationDefs() {
		// Only raw path entries whose own level is strictly below the current level are used. For
		// example, level 2 with entries at levels 0, 1, 2 and 3 keeps the entries at 0 and 1. Null
		// entries are dropped.
		ArrayList<SdkFile> list = new ArrayList<SdkFile>();
		int len = m_RawCustomizationPath == null ? 0 : m_RawCustomizationPath.length;
		for (int i = 0; i < len; i++) {
			if (m_RawCustomizationPath[i] != null && m_RawCustomizationPath[i].getCustomizationLevel() < m_CustomizationLevel) {
				list.add(m_RawCustomizationPath[i]);
			}
		}
		m_CustomizationPath = list.toArray(new SdkFile[0]);
		// The managers capture level and path when they are built, so they are recreated after
		// either one changes. Every cached object is then reloaded against the new definitions.
		createCustomizers();
		reloadCache();
	}
	
	/**
     * Adds the src interface to the tgtIntf interface with keeping existing
     * non-conflicting tgtIntf attributes.
     * 
     * In case the tgtIntf does not exists (null) new instance will
     * be created while its id will be the src interface id.
     * 
     * @param srcIntf
	 * @param tgtIntf
	 */
	public void merge(Interface srcIntf, Interface tgtIntf) {
		if (srcIntf == null) {

			return;
		}
		if (tgtIntf == null) {
			tgtIntf = new Interface(srcIntf.getId());
		}
		tgtIntf.disableListeners();
		try {
			copyInterface(srcIntf, tgtIntf, false);
		} finally {
			tgtIntf.enableListeners();
		}
	}

	/**
	 * Adds the src operation to the tgtOper operation while keeping existing
	 * non-conflicting tgtOper attributes.
	 *
	 * In case the tgtOper does not exists (null) new instance will
	 * be created while its id will be the src operation id.
	 *
	 * @param srcOper
	 * @param tgtOper
	 */
	public void merge(Operation srcOper, Operation tgtOper) {
		if (srcOper == null) {

			return;
		}
		if (tgtOper == null) {
			tgtOper = new Operation(srcOper.getId());
		}
		tgtOper.disableListeners();
		try {
			copyOp(srcOper, tgtOper, false);
		} finally {
			tgtOper.enableListeners();
		}
	}

	/**
	 * General business layer corresponding files generating mechanism.
	 * An object in the business layer must have the ability of persisting itself
	 * to (and retrieving from) an ".xml" file representation.
	 *
	 */
	@SuppressWarnings("hiding")
	protected abstract class GenericBuilder {
		/**
		 * Builds an xml element for saving certain model object in a file.
		 *
		 * @param mo
		 * @return Element
		 * @throws RepositoryException
		 * @throws AIFGenerationException
		 */
		public abstract Element buildXml(PrimaryModelObject mo) throws RepositoryException, AIFGenerationException;

		/**
		 * Loads a certain model object from a ".xml" document root.
		 *
		 * @param root
		 * @param id
		 * @return PrimaryModelObject
		 * @throws RepositoryException
		 * @throws AIFGenerationException
		 */
		public abstract PrimaryModelObject buildMO(Element root, String id) throws RepositoryException, AIFGenerationException;

		/**
		 * Invoked after the customization issues recovered
		 *
		 * @param curr Current Model Object
		 * @param lowerLevel Lower-level Model Object
		 * @throws RepositoryException
		 * @throws AIFGenerationException
		 */
		public void customizedMOloadingCallback(@SuppressWarnings("unused") PrimaryModelObject curr, @SuppressWarnings("unused") PrimaryModelObject lowerLevel) throws RepositoryException, AIFGenerationException {
			// do nothing by default
			// This is intentional
		}
	}
	
	protected class AifProjectGenericBuilder extends GenericBuilder {

		protected AifProjectGenericBuilder() {
			super();
		}

		/**
		 * The id is ignored. loadOrCreateAifProjectObject sets it.
		 */
		@SuppressWarnings("hiding")
		public PrimaryModelObject buildMO(Element root, @SuppressWarnings("unused") String id) throws RepositoryException, AIFGenerationException {
			AifProjectBuilder projBuilder = new AifProjectBuilder();
			projBuilder.setRepository(FileRepository.this);
			AifProject proj = projBuilder.buildAifProject(root);
			return proj;
		}

		public Element buildXml(PrimaryModelObject mo) throws RepositoryException, AIFGenerationException {
			AifProjectBuilder projBuilder = new AifProjectBuilder();
			projBuilder.setRepository(FileRepository.this);
			Element e = projBuilder.buildXml((AifProject)mo);
			return e;
		}
	}

	protected class DataTypeGenericBuilder extends GenericBuilder {

		protected DataTypeGenericBuilder() {
			super();
		}

		@SuppressWarnings("hiding")
		public PrimaryModelObject buildMO(Element root, String id) throws RepositoryException, AIFGenerationException {
			DataTypeBuilder dtpb = new DataTypeBuilder();
			dtpb.setRepository(FileRepository.this);
			DataType dtp = dtpb.build(root);
			dtp.setId(id);
			return dtp;
		}

		public Element buildXml(PrimaryModelObject mo) throws RepositoryException, AIFGenerationException {
			DataTypeBuilder db = new DataTypeBuilder();
			Element e = db.buildXml((DataType)mo);
			return e;
		}
	}
	
	protected class EnumTypeGenericBuilder extends GenericBuilder {

		protected EnumTypeGenericBuilder() {
			super();
		}

		@SuppressWarnings("hiding")
		public PrimaryModelObject buildMO(Element root, String id) throws RepositoryException, AIFGenerationException {
			EnumTypeBuilder entpb = new EnumTypeBuilder();

			EnumType entp = entpb.build(root);
			entp.setId(id);
			return entp;
		}

		public Element buildXml(PrimaryModelObject mo) throws RepositoryException, AIFGenerationException {
			EnumTypeBuilder eb = new EnumTypeBuilder();
			Element e = eb.buildXml((EnumType)mo);
			return e;
		}
	}
	
	protected class ExceptionTypeGenericBuilder extends GenericBuilder {

		protected ExceptionTypeGenericBuilder() {
			super();
		}

		@SuppressWarnings("hiding")
		public PrimaryModelObject buildMO(Element root, String id) throws RepositoryException, AIFGenerationException {
			ExceptionTypeBuilder exTypeBldr = new ExceptionTypeBuilder();

			ExceptionType exType = exTypeBldr.build(root);
			exType.setId(id);
			return exType;
		}

		public Element buildXml(PrimaryModelObject mo) throws RepositoryException, AIFGenerationException {
			ExceptionTypeBuilder eb = new ExceptionTypeBuilder();
			Element e = eb.buildXml((ExceptionType)mo);
			return e;
		}
	}

	protected class InterfaceGenericBuilder extends GenericBuilder {

		protected InterfaceGenericBuilder() {
			super();
		}

		@SuppressWarnings("hiding")
		public PrimaryModelObject buildMO(Element root, String id) throws RepositoryException, AIFGenerationException {
			InterfaceBuilder ib = new InterfaceBuilder();
			ib.setRepository(FileRepository.this);
			// Need to clear it once reloaded (from cache) because the conflict detector inserts all the
			// newly detected conflicts into the report - including the same conflicts; this way
			// there is no replication of old and new conflicts (and we know we detect them afresh)
			FileRepository.this.clearModelProblems(id);
			Interface intf = ib.buildInterface(root, id);
			// Loading property customization policy check
			intf.setCustomizedProperties(Collections.EMPTY_SET);
			return intf;
		}

		public Element buildXml(PrimaryModelObject mo) throws RepositoryException, AIFGenerationException {
			InterfaceBuilder ib = new InterfaceBuilder();
			ib.setRepository(FileRepository.this);
			Element e = ib.buildXml((Interface)mo, EncodingTarget.DESIGN_TIME);
			return e;
		}
		
		/**
		 * The customized set is the lower level's property keys. buildMO starts with an empty set,
		 * so objects loaded without a lower level report none.
		 */
		public void customizedMOloadingCallback(PrimaryModelObject curr, PrimaryModelObject lowerLevel) throws RepositoryException, AIFGenerationException {
			super.customizedMOloadingCallback(curr, lowerLevel);
			
			Interface currIntf = (Interface)curr;
			Interface prevIntf = (Interface)lowerLevel;
			Set custProps = prevIntf.getProperties().keySet();
			currIntf.setCustomizedProperties(custProps);
		}
	}

	protected class OperationGenericBuilder extends GenericBuilder {

		protected OperationGenericBuilder() {
			super();
		}

		@SuppressWarnings("hiding")
		public PrimaryModelObject buildMO(Element root, String id) throws RepositoryException, AIFGenerationException {
			OperationBuilder ob = new OperationBuilder(EncodingTarget.DESIGN_TIME);
			ob.setRepository(FileRepository.this);
			Operation op = ob.buildOperation(root, id);
			// Loading property customization policy check
			op.setCustomizedProperties(Collections.EMPTY_SET);
			return op;
		}

		public Element buildXml(PrimaryModelObject mo) throws RepositoryException, AIFGenerationException {
			OperationBuilder ob = new OperationBuilder();
			ob.setRepository(FileRepository.this);
			Element e = ob.buildXml((Operation)mo, EncodingTarget.DESIGN_TIME);
			return e;
		}

		/**
		 * Same rule as the interface callback: the lower level's property keys become the
		 * customized set.
		 */
		public void customizedMOloadingCallback(PrimaryModelObject curr, PrimaryModelObject lowerLevel) throws RepositoryException, AIFGenerationException {
			super.customizedMOloadingCallback(curr, lowerLevel);
			
			Operation currOp = (Operation)curr;
			Operation prevOp = (Operation)lowerLevel;
			Set custProps = prevOp.getProperties().keySet();
			currOp.setCustomizedProperties(custProps);
		}
	}

	protected class PackageGenericBuilder extends GenericBuilder {

		protected PackageGenericBuilder() {
			super();
		}

		/**
		 * The id is ignored, and callers set it afterwards.
		 */
		@SuppressWarnings("hiding")
		public PrimaryModelObject buildMO(Element root, @SuppressWarnings("unused") String id) throws RepositoryException, AIFGenerationException {
			PackageBuilder pckgb = new PackageBuilder();
			com.mellano.aif.datamodel.Package pckg = pckgb.build(root);
			return pckg;
		}

		public Element buildXml(PrimaryModelObject mo) throws RepositoryException, AIFGenerationException {
			PackageBuilder ib = new PackageBuilder();
			Element e = ib.buildXml((com.mellano.aif.datamodel.Package)mo);
			return e;
		}
	}

	/**
	 * Returns the stored array itself, not a copy, so callers must not modify it.
	 */
	public SdkFile[] getRawCustomizationPath() {
		return m_RawCustomizationPath;
	}

}
