/*
 * Static helpers for a code generator that maps logical types from package XML to Java types,
 * checks classes by reflection and formats generated javadoc text. String helpers such as
 * stripArray and isArray feed getPhysicalType, hasEquals and the reflection checks, which load
 * classes through ClassUtil.safeForName. The clone, hashCode and equals checks turn lookup
 * failures into false, while the VoBase checks let class-loading exceptions reach the caller.
 * Valid types are kept as a semicolon-separated ValidTypes property in preference files under a
 * project's .settings folder, parsed by readValidTypes, and a legacy preferences file can be
 * copied into the project file. Field filters split a DataType's fields by its read-only and
 * mutable flags, and isGenerateId scans every package in the FileRepository for XmlIDREF
 * references to a type.
 */
package com.mellano.aif.tools;

import mellano.core.util.CodeGenUtil;
import mellano.core.util.ConvertType;
import mellano.core.vo.VoBase;

import com.mellano.aif.datamodel.Annotation;
import com.mellano.aif.datamodel.DataType;
import com.mellano.aif.datamodel.Field;
import com.mellano.aif.datamodel.ValidType;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.util.ClassUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.xml.bind.annotation.XmlIDREF;

/**
 * Static utility methods used by other classes. Some terminology
 * explanation: native, logical, and physical. Logical type is the type defined
 * in the Package XML files. The physical or native types are the types defined
 * in the Java programming language. Logical types are mapped to physical types
 * via the configured valid types.
 */
public final class AdtGenUtil {

	/**
	 * Shared zero-length array passed to toArray in readValidTypes; when no pairs are parsed,
	 * ArrayList.toArray returns this same instance, so callers get one shared empty array.
	 */
	public final static ValidType[] EMPTY_VALID_TYPES = new ValidType[0];

    /**
     * Strips any array brackets, loads the class and asks doesCloneMethodExist; a class that can't
     * be loaded, or any exception during the search, yields false, so bCloneable is false on every
     * path that reaches the final return.
     */
    public static boolean isClassCloneable(String datatype) {
        boolean bCloneable = false;
        datatype = stripArray(datatype);
        try {
            Class c = ClassUtil.safeForName( datatype.trim() );
            return doesCloneMethodExist(c);
        }
        catch(Exception e) {
            bCloneable = false;
        }

        return bCloneable;
    }


    /**
     * getMethod finds the public hashCode declared or inherited anywhere in the hierarchy, so an
     * override in a superclass also counts; the result is true when its declaring class is not
     * Object, and load or lookup failures give false.
     */
    static boolean isHashCodeOverriden(String dataType) {
        try {
            Class thisCls = ClassUtil.safeForName( dataType.trim() );
            Method hcMeth = thisCls.getMethod("hashCode", (Class[]) null);
            Class hcClass = hcMeth.getDeclaringClass();
            if (hcClass != Object.class) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Tokens alternate logical and physical names separated by ';', e.g.
     * "int;java.lang.Integer;long;java.lang.Long" gives two ValidTypes in that order. An odd token
     * count makes the second nextToken throw NoSuchElementException, and an empty string gives the
     * shared empty array.
     */
    public static ValidType[] readValidTypes(String vt) {
    	java.util.StringTokenizer st = new java.util.StringTokenizer(vt, ";");
        List<ValidType> list = new ArrayList<ValidType>();
        while(st.hasMoreTokens()) {
        	ValidType obj = new ValidType();
        	obj.setLogicalType(st.nextToken());
        	obj.setPhysicalType(st.nextToken());
        	list.add(obj);
        }
        return list.toArray(EMPTY_VALID_TYPES);
    }



	/**
	 * Copies the ValidTypes and IsMethod properties from the Brazil
	 * preferences file into the project preferences file.
	 */
	public static String upgradePropertiesFromBrazil(String projDir)
	throws Exception {

		// PROP_FILE_NAME_BRAZIL begins with '/', so projDir is expected without a trailing
		// separator; with no legacy file there is nothing to copy and null is returned.
		File propFileBrazil = new File(projDir + PROP_FILE_NAME_BRAZIL);
		if (!propFileBrazil.exists()) {
			return null;
		}

		File propFile = new File(projDir + PROP_FILE_NAME);
		Properties prop = new Properties();
		Properties propBrazil = new Properties();
		// Loading the existing project file first keeps its other keys, such as RepositoryRoot,
		// when the file is rewritten below; if it doesn't exist, store creates it.
		if (propFile.exists()) {
			prop.load(new java.io.FileInputStream(propFile));
		}
		propBrazil.load(new java.io.FileInputStream(propFileBrazil));

		String validTypes = propBrazil.getProperty("ValidTypes");
		String isMethod = propBrazil.getProperty("IsMethod", "false");

		// Properties.setProperty rejects a null value with NullPointerException, so this step
		// needs ValidTypes in the legacy file; shouldUpgradePropertiesFromBrazil is true only in
		// that case.
		prop.setProperty("ValidTypes", validTypes);
		prop.setProperty("IsMethod", isMethod);

		prop.store(new java.io.FileOutputStream(propFile), null);

		return validTypes;
	}

	/**
	 * Reads the valid types from the Brazil preferences file.
	 */
	public static ValidType[] getValidTypesFromBrazil(String projDir)
	throws Exception {
		File propFileBrazil = new File(projDir + PROP_FILE_NAME_BRAZIL);
		if (!propFileBrazil.exists()) {
			return null;
		}
		Properties propBrazil = new Properties();
		propBrazil.load(new java.io.FileInputStream(propFileBrazil));
		String validTypes = propBrazil
		.getProperty("ValidTypes");
		// null, not an empty array, signals a missing file or key, while a present but empty value
		// yields a zero-length array from readValidTypes.
		if (validTypes == null) {
			return null;
		}
		ValidType[] vts = readValidTypes(validTypes);
		return vts;
	}

	/**
	 * Reads the valid types from the project preferences file.
	 */
	public static ValidType[] getValidTypes(String projDir)
	throws Exception {
		File propFile = new File(projDir + PROP_FILE_NAME);
		if (!propFile.exists()) {
			return null;
		}

		Properties prop = new Properties();
		prop.load(new java.io.FileInputStream(propFile));

		String validTypes = prop.getProperty("ValidTypes");
		// Same contract as the legacy reader: null for a missing file or key, otherwise the parsed
		// pairs in file order.
		if (validTypes == null) {
			return null;
		}
		ValidType[] vts = readValidTypes(validTypes);

		return vts;
	}

	public static boolean getIsMethodFromBrazil(String projDir) throws Exception {
		File propFileBrazil = new File(projDir + PROP_FILE_NAME_BRAZIL);
		if (!propFileBrazil.exists()){
			return false;
		}
		Properties propBrazil = new Properties();
		propBrazil.load(new java.io.FileInputStream(propFileBrazil));
		// new Boolean(String) is true only for "true" in any letter case; a missing key defaults
		// to "false", and any other text such as "yes" also gives false.
		return (new Boolean(propBrazil.getProperty("IsMethod", "false"))).booleanValue();
	}

	/**
	 * need to copy properties if ValidTypes are found in Brazil file
	 */
	public static boolean shouldUpgradePropertiesFromBrazil(String projDir) {
		File propFileBrazil = new File(projDir + PROP_FILE_NAME_BRAZIL);
		if (!propFileBrazil.exists()) {
			return false;
		}

		// A load failure is swallowed and reported as false, so this check never throws for an
		// unreadable file.
		try {
			Properties propBrazil = new Properties();
			propBrazil.load(new java.io.FileInputStream(propFileBrazil));

			String validTypes = propBrazil.getProperty("ValidTypes");
			if (validTypes != null) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Maps a logical type to its physical type, keeping array brackets.
	 * Returns the logical name unchanged if no mapping is found.
	 */
	public static String getPhysicalType(ValidType[] validTypes, String logicalName) {
		// Trace: with a pair int to java.lang.Integer and input "int[]", the brackets are noted
		// and stripped, "int" matches, and "java.lang.Integer[]" is returned. stripArray cuts only
		// at the last '[', so "int[][]" is compared as "int[]" and, unless that is listed, comes
		// back unchanged; the first matching pair wins.
		String ret = logicalName;
		if (validTypes.length == 0){
			return ret;
		}
		boolean isArray = isArray(logicalName);
		logicalName = stripArray(logicalName);

		for (int i = 0; i < validTypes.length; i++) {
			if (!validTypes[i].getLogicalType().equals(logicalName)) {
				continue;
			}

			ret = validTypes[i].getPhysicalType();

			if (isArray){
				ret = ret + "[]";
			}
			break;
		}
		return ret;
	}

	/**
	 * Truncates type string after first occurance of '<' character. Returns
	 * input string with no changes if no '<' present.
	 */
	public static String truncateGenerics(String type) {
		// Example: "List<String>" becomes "List" and " Map<K,V>" keeps its leading space as "
		// Map"; null, blank or bracket-free input is returned as given.
		String ret = type;
		if (type != null && type.trim().length() > 0
				// since the type is returned back witout 'trim',
				// 'type' also not trimmed
				&& type.indexOf("<") != -1) {
			ret = type.substring(0, type.indexOf("<"));
		}
		return ret;
	}

	/**
	 * Looks up the public equals(Object), declared or inherited, and reports true when a class
	 * other than Object declares it; overloads with other parameter types don't count, and load or
	 * lookup failures give false.
	 */
	public static boolean isEqualsOverriden(String dataType){
		try{
			Class thisCls = ClassUtil.safeForName(dataType.trim());
			Method eqMeth = thisCls.getMethod("equals", new Class[] { Object.class });
			Class eqClass = eqMeth.getDeclaringClass();
			if (eqClass != Object.class){
				return true;
			}else{
				return false;
			}
		}catch (Exception e){
			return false;
		}
	}

	/**
	 * some datatypes (that are not primitive) such as
	 * java.math.BigDecimal do have equals
	 */
	public static boolean hasEquals(String type) {
		// The check is by name only: after trimming and stripping brackets, the short name
		// "String" is true, anything ConvertType or CodeGenUtil treats as primitive is false (so
		// "int[]" is false), and every other name, loadable or not, is true.
		type = type.trim();
		type = stripArray( type );
		if (type.equals("String")){
			return true;
		}
		if (AdtGenUtil.isPrimitiveType(type)
		|| AdtGenUtil.isJavaPrimitiveType(type)){
			return false;
		}else{
			return true;
		}
	}

    /**
     * Collects read-only fields in declaration order whatever the type's mutability; unlike
     * getImmutableFields it never returns all fields for an immutable type.
     */
    public static Field[] getImmutableFields1(DataType dtp) {
        Field[] fields = dtp.getFields();
        ArrayList a = new ArrayList();

        for (int i = 0; i < fields.length; i++) {
            if (fields[i].isReadOnly()) {
                a.add(fields[i]);
            }
        }

        Field[] fields1 = new Field[a.size()];
        return (Field[])a.toArray(fields1);
    }

    /**
     * For an immutable type every field counts as immutable, so the getFields result is returned
     * as is; for a mutable type only read-only fields are copied into a new array, keeping their
     * order.
     */
    public static Field[] getImmutableFields(DataType dtp) {
        if (!dtp.isMutable()) {
            return dtp.getFields();
        }

        Field[] fields = dtp.getFields();
        ArrayList a = new ArrayList();

        for (int i = 0; i < fields.length; i++) {
            if (fields[i].isReadOnly()) {
                a.add(fields[i]);
            }
        }

        Field[] fields1 = new Field[a.size()];
        return (Field[])a.toArray(fields1);
    }

    /**
     * A mutable type returns all fields; otherwise a field qualifies only if it is both writable
     * and supports dirty tracking, so read-only fields never qualify there.
     */
    public static Field[] getDirtyableFields(DataType dtp) {
        if (dtp.isMutable()) {
            return dtp.getFields();
        }

        Field[] fields = dtp.getFields();
        ArrayList a = new ArrayList();

        for (int i = 0; i < fields.length; i++) {
            if ((!fields[i].isReadOnly()) && (fields[i].isDirtySupported())) {
                a.add(fields[i]);
            }
        }

        Field[] fields1 = new Field[a.size()];
        return (Field[])a.toArray(fields1);
    }

    /**
     * Writable fields in declaration order, the same selection getMutableOnlyFromMutable makes;
     * the type's own mutability flag is not consulted.
     */
    public static Field[] getMutableFields(DataType dtp) {
        Field[] fields = dtp.getFields();
        ArrayList a = new ArrayList();

        for (int i = 0; i < fields.length; i++) {
            if (!fields[i].isReadOnly()) {
                a.add(fields[i]);
            }
        }

        Field[] fields1 = new Field[a.size()];
        return (Field[])a.toArray(fields1);
    }

    /**
     * Same rule as getImmutableFields: an immutable type gives all fields, a mutable type gives
     * only its read-only ones.
     */
    public static Field[] getReadOnlyFieldsFromMutable(DataType dtp) {
        if (!dtp.isMutable()) {
            return dtp.getFields();
        }

        Field[] fields = dtp.getFields();
        ArrayList a = new ArrayList();

        for (int i = 0; i < fields.length; i++) {
            if (fields[i].isReadOnly()) {
                a.add(fields[i]);
            }
        }

        Field[] fields1 = new Field[a.size()];
        return (Field[])a.toArray(fields1);
    }

    public static Field[] getMutableOnlyFromMutable(DataType dtp) {
    	Field[] fields = dtp.getFields();
        ArrayList a = new ArrayList();

        for (int i = 0; i < fields.length; i++) {
            if (!fields[i].isReadOnly()) {
                a.add(fields[i]);
            }
        }

        Field[] fields1 = new Field[a.size()];
        return (Field[])a.toArray(fields1);
    }

    /**
     * Parses "key:value" pairs separated by ';', e.g. "a:1;b:2" gives {a=1, b=2}. The inner loop
     * reads pairs until the segment is used up, so "a:1:b:2" also yields two entries; a repeated
     * key keeps the last value, and a segment with an odd count of ':' parts throws
     * NoSuchElementException.
     */
    public static HashMap prepareValueHashMap( String s1 ) {
        HashMap h = new HashMap();
        StringTokenizer neizer1 = new StringTokenizer(s1, ";");

        while ( neizer1.hasMoreTokens() ) {
          String s2 = neizer1.nextToken();
          StringTokenizer neizer2 = new StringTokenizer(s2, ":");

          while ( neizer2.hasMoreTokens() ) {
            String param = neizer2.nextToken();
            String val = neizer2.nextToken();
            h.put( param, val );
          }
        }

        return h;
    }

    /**
     * Matches by suffix against restrictedTypes, so a qualified name like "x.y.CihVoBase" matches,
     * and so does any name merely ending in "VoBase", such as "MyVoBase"; "VoBaseImpl" does not.
     */
    public static boolean isRestrictedType( String type ) {
        boolean ret = false;

        for( int i = 0; i < restrictedTypes.length; i++ ) {
            if( type.endsWith( restrictedTypes[i] )) {
                ret = true;
                break;
            }
        }

        return ret;
    }

    /**
     * True for classes assignable to VoBase but not to CihVoBase; the CihVoBase check runs first,
     * so a class extending both is not reported here. Class-loading exceptions reach the caller.
     */
    public static boolean isOldStyleAVo(String fullType) throws ClassNotFoundException,
                                                                IllegalAccessException,
                                                                InstantiationException {
       if(isCihVoBaseDerivative(fullType)){
    	   return false;
       }
       return isVoBaseDerivative(fullType);
    }

    //The datatype extends VoBase but not CihVoBase
    public static boolean isADTable(String fullType) throws ClassNotFoundException,
                                                            IllegalAccessException,
                                                            InstantiationException {
    	if(isCihVoBaseDerivative(fullType)){
    		return false;
    	}
        return isVoBaseDerivative(fullType);
    }

    //The datatype extends CihVoBase
    public static boolean isNewADT(String fullType) throws ClassNotFoundException,
                                                           IllegalAccessException,
                                                           InstantiationException {
        return isCihVoBaseDerivative(fullType);
    }

    /**
     * isAssignableFrom is true for VoBase itself as well as for its subtypes; Object is excluded
     * explicitly, and a class that can't be loaded raises ClassNotFoundException to the caller.
     */
    public static boolean isVoBaseDerivative(String fullType) throws
            ClassNotFoundException, IllegalAccessException, InstantiationException {
        boolean f = false;
        Class c = ClassUtil.safeForName(fullType);

        if (!c.equals(Object.class)) {
            if (VoBase.class.isAssignableFrom(c)) {
                f = true;
            }
        }

        return f;
    }

    public static boolean isCihVoBaseDerivative(String fullType) throws
    		ClassNotFoundException, IllegalAccessException, InstantiationException {
    	boolean f = false;
    	Class c = ClassUtil.safeForName(fullType);
    	// CihVoBase is resolved by name on each call rather than imported, so if it can't be
    	// loaded the exception reaches isNewADT, isADTable and isOldStyleAVo callers.
    	Class cihVoBase = ClassUtil.safeForName("com.mellano.cih.common.core.CihVoBase");
    	if (!c.equals(Object.class)) {
    		if (cihVoBase.isAssignableFrom(c)) {
    			f = true;
    		}
    	}
    	return f;
    }

    /**
     * Tries a public clone (declared or inherited), then a clone of any access declared on cls
     * itself, then repeats on the superclass. The climb stops before Object, so a direct subclass
     * of Object with no clone of its own is reported false despite Object's protected clone.
     */
    public static boolean doesCloneMethodExist(Class cls) {
        try {
            cls.getMethod("clone",(Class[])null);
            return true;
        } catch (Exception e) {
        	try {
        		cls.getDeclaredMethod("clone", (Class[])null);
        		return true;
        	} catch (Exception e1) {
        		if (cls.getSuperclass() != Object.class) {
        			return doesCloneMethodExist(cls.getSuperclass());
        		}
        	}
        }
        return false;
    }

    /**
     * Returns true if the type, without array brackets, is a Java primitive type.
     */
    public static boolean isJavaPrimitiveType(String type)
    {
		return CodeGenUtil.isJavaPrimitiveType(stripArray(type));
    }

    /* Validates a type name. */
    public static boolean isLegalJavaClassName(String type) {
        return CodeGenUtil.isLegalJavaClassName(type);
    }

    public static boolean isLegalJavaArrayName(String type)
    {
		return CodeGenUtil.isLegalJavaArrayName(type);
    }

    public static boolean isJavaIdentifier(String id) {
        return CodeGenUtil.isJavaIdentifier(id);
    }

    public static String getClassName(String strClassName)
    {
        return CodeGenUtil.getClassName(strClassName);
    }

    //Return String with package containing class.
    public static String getPackageName(String strClassName)
    {
		return CodeGenUtil.getPackageName(strClassName);
    }

    /**
     * Any '[' anywhere marks an array, so "int[]" and "int[][]" both count.
     */
    public static boolean isArray(String datatype) {
        return (datatype.indexOf("[") != -1);
    }

    /**
     * Cuts at the last '[' and trims, e.g. "String [ ]" gives "String"; non-array input is
     * returned untrimmed.
     */
    public static String stripArray(String type) {
        if(!isArray(type.trim())) {
          return type;
        } else {
          return type.substring(0, type.lastIndexOf("[")).trim();
        }
    }

    public static String getShortClassName(String type) {
        return getClassName(stripArray(type));
    }

    /*
      Returns true if primitive type
    */
    public static boolean isPrimitiveType(String datatype) {
        return ConvertType.isPrimitiveType(datatype);
    }

    /*
     * Check if a given datatype needs ID generated.
     * Searches all datatypes in all packages for a field annotated with XmlIDREF
     * whose type is the given datatype. Returns false if such a field has the
     * type of one of the given datatype's base datatypes.
     */
    public static boolean isGenerateId(DataTypeView dtv, Config config) {
            // needsId is the result both when the scan completes and when any exception aborts it
            // partway.
            boolean needsId = false;
            try {
                    FileRepository fr = null;
                    // Without a view there is no repository lookup and the method returns false.
                    if (dtv != null) {
                            fr = config.getFileRepository();
                    }
                    if (fr == null) {
                            return false;
                    }
                    DataType dataType = fr.loadDataType(stripArray(dtv.getName()), false);
                    if (dataType == null) {
                            return false;
                    }

                    // Collects the names of each ancestor that loads by following getBaseType
                    // links; the walk ends at an empty base name, a load failure or a base that
                    // loads as null.
                    List<String> baseDtList = new ArrayList<String>();
                    DataType cdt = dataType;
                    while (cdt != null) {
                            String baseDtName = cdt.getBaseType();
                            if (ArgUtil.isEmptyStr(baseDtName)) {
                                    break;
                            }
                            try {
                                    cdt = fr.loadDataType(baseDtName, false);
                            } catch (Exception e) {
                                    break;
                            }
                            if (cdt != null) {
                                    baseDtList.add(baseDtName);
                            }
                    }

                    com.mellano.aif.datamodel.Package[] pkgs = fr.loadAllPckgs(false);
                    for (com.mellano.aif.datamodel.Package pkg : pkgs) {
                            DataType[] dts = pkg.getDataTypes();
                            for (DataType dt : dts) {
                                    Field[] flds = dt.getFields();
                                    for (Field fld : flds) {
                                            Annotation[] annots = fld.getAnnotations();
                                            String idrefType, idType;
                                            for (Annotation annot : annots) {
                                                    boolean idrefFound = false;
                                                    String annotName = annot.getName();

                                                    // An annotation counts as XmlIDREF if its named
                                                    // class loads and is assignable to XmlIDREF; if
                                                    // loading fails, the fully qualified name is
                                                    // compared as text instead.
                                                    Class<?> annotCls = null;
                                                    try {
                                                            annotCls = ClassUtil.safeForName(annotName);
                                                            if (XmlIDREF.class.isAssignableFrom(annotCls)) {
                                                                    idrefFound = true;
                                                            }
                                                    } catch (Throwable t) {
                                                            if ("javax.xml.bind.annotation.XmlIDREF"
                                                                            .equals(annotName)) {
                                                                    idrefFound = true;
                                                            }
                                                    }
                                                    if (idrefFound) {
                                                            idrefType = stripArray(fld.getType());
                                                            // A reference typed as any ancestor ends the search
                                                            // at once with false, even after an earlier match
                                                            // set needsId. Example: for B extending A, a field
                                                            // "A[] ref" marked XmlIDREF makes B return false.
                                                            for (String bdt : baseDtList) {
                                                                    if (bdt.equals(idrefType)) {
                                                                            return false;
                                                                    }
                                                            }
                                                            idType = dataType.getName();
                                                            // A reference to the type itself sets needsId, but
                                                            // the scan goes on so a later ancestor reference can
                                                            // still turn the result to false.
                                                            if (idType.equals(idrefType)) {
                                                                    needsId = true;
                                                            }
                                                    }
                                            }
                                    }
                            }
                    }
            } catch (Exception ex) {
            }
            return needsId;
    }

    /**
     * Formats a description as javadoc comment lines, escaping comment
     * terminators and wrapping long lines.
     */
    public static String formatJavadoc(String strDoc, String strOffset) {

        // null returns null, and whitespace-only input returns the empty string without any "* "
        // prefix.
        if (strDoc == null) {
            return null;
        }
        if (strDoc.trim().length() < 1) {
            return strDoc.trim();
        }
        StringBuffer buf = new StringBuffer();

        // Order matters: comment terminators are escaped before the text is wrapped in <p> tags,
        // then each &#xA; entity gets a real newline after it so the split below turns it into a
        // javadoc line break.
        strDoc = "<p>" + processJavaDocCommentTerminator(strDoc) + "</p>";
        strDoc = processJavaDocNewLine( strDoc );

        // Trace with strOffset of three spaces and text "a&#xA;b": the parts "<p>a&#xA;" and
        // "b</p>" become "* <p>a&#xA;\n   * b</p>". Only lines after the first get the offset, and
        // trimming each part drops the trailing space splitLargeStrings leaves before a wrap.
        String[] parts = splitLargeStrings(strDoc).trim().split("\n");
        for (int i = 0; i < parts.length; i++) {
            if (i != 0) {
                buf.append(strOffset);
            }
            buf.append("* ");
            buf.append(parts[i].trim());
            if ((i < parts.length - 1)) {
                buf.append("\n");
            }
        }
        return buf.toString();
    }

    /**
     * Lines up to 75 characters pass through; longer ones are rewrapped on single spaces. lineLen
     * counts each word plus one separator, and when it passes 75 a newline goes before the word
     * and the count restarts at that word's length. A word longer than 75 stays whole, and every
     * output line, the last included, ends with a newline.
     */
    private static String splitLargeStrings(String str){
    	StringBuffer ret = new StringBuffer();
    	if (str == null){
    		return ret.toString();
    	}
    	int max_line_length = 75;
    	String[] lines = str.trim().split("\n");
    	for (int i = 0; i <lines.length; i++){
    		if (lines[i].length() <= max_line_length){
    			ret.append(lines[i]);
    			ret.append("\n");
    		}else{
    			//split this line
    			String[] words = lines[i].trim().split(" ");
    			int lineLen = 0;
    			for (int j = 0; j < words.length; j++){
    				lineLen+=(words[j].length()+1);
    				if (lineLen > max_line_length){
    					ret.append("\n");
    					lineLen = words[j].length();
    				}
    				ret.append(words[j]);
    				if (j!=words.length-1){
    					ret.append(" ");
    				}else{
    					ret.append("\n");
    				}
    			}
    		}
    	}
    	return ret.toString();
    }

    /**
     * Reads RepositoryRoot, drops its first character, then keeps the rest from its first '/' if
     * one remains: "/proj/src/repo" becomes "proj/src/repo" and then "/src/repo", and "/repo"
     * becomes "repo". A value with no '/' is used whole, a missing or empty one becomes "", and
     * null is returned if the project file is absent.
     */
    public static String getRepositoryRoot(String projDir) throws Exception{
			File propFile = new File(projDir + PROP_FILE_NAME);
			if (!propFile.exists()){
				return null;
			}
			Properties prop = new Properties();
			prop.load(new java.io.FileInputStream(propFile));

			String repRoot = prop.getProperty("RepositoryRoot");
			if(repRoot!=null&&repRoot.length()>0){
 		      if(repRoot.indexOf("/")!=-1){
 					 repRoot=repRoot.substring(1);
 					 if(repRoot.indexOf("/") != -1){
 						repRoot = repRoot.substring(repRoot.indexOf("/"));
 					 }
 				  }
 			  }
 			  else
 				repRoot ="";

    		  return projDir+File.separator+ repRoot;

	}

    // Default imported classes.
    static String[] def_imps = {
            "java.io.Serializable",
            "com.mellano.datatypes.DataType"
           };

    /**
     * Both paths begin with '/' and are appended directly to a project directory, e.g. projDir
     * "/work/p" gives "/work/p/.settings/com.mellano.aif.plugin.util.RepositoryPlugin.prefs"; the
     * second constant names the legacy file the upgrade methods copy from.
     */
    public final static String PROP_FILE_NAME = "/.settings/com.mellano.aif.plugin.util.RepositoryPlugin.prefs";
    private final static String PROP_FILE_NAME_BRAZIL = "/.settings/com.mellano.com.mellano.datatypes.plugin.util.RepositoryPlugin.prefs";

    /**
     * Suffixes tested by isRestrictedType; it stops at the first match and reports only true or
     * false, so order doesn't affect the result.
     */
    static String[] restrictedTypes = {
        "AVoBase", "VoBase", "CihVoBase" };

    /**
     * Escapes comment terminators so the text can be embedded in a javadoc comment.
     */
    private static String processJavaDocCommentTerminator(String desc) {
        StringBuffer buf = new StringBuffer();
        int startIndex = 0;
        int nextIndex = desc.indexOf("*/",startIndex);
        while(nextIndex >= 0 ) {
            buf.append(desc.substring(startIndex,nextIndex));
            buf.append("&#042;/");
            startIndex = nextIndex + 2;
            nextIndex = desc.indexOf("*/",startIndex);
        }
        buf.append(desc.substring(startIndex));
        return buf.toString();
    }

    /**
     * Keeps each five-character "&#xA;" entity and inserts a newline right after it, e.g.
     * "a&#xA;b" becomes "a&#xA;\nb"; text without the entity is returned unchanged.
     */
    private static String processJavaDocNewLine(String desc) {
        StringBuffer buf = new StringBuffer();
        int startIndex = 0;
        int nextIndex = desc.indexOf("&#xA;");
        while(nextIndex > -1 ) {
            buf.append(desc.substring(startIndex,nextIndex+5));
            buf.append("\n");
            startIndex = nextIndex + 5;
            nextIndex = desc.indexOf("&#xA;", startIndex);
        }
        buf.append(desc.substring(startIndex));
        return buf.toString();
    }

}
