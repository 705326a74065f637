/*
 * Static helpers over the JavaClass, JavaAttribute and JavaMethod abstraction that find accessor
 * methods by name prefix, turn JVM-style type descriptors into Java type names, and build
 * value-map filter signatures. Descriptor strings flow from getSignatureParams or
 * getSignatureReturnType into parseSignature, which cuts them into tokens that parseParam turns
 * into names; getMethodFromSignature compares those names with a class's overloads.
 * getValueMapFilters builds a primary and an alternate FilterSignature, with AddParams supplying
 * the source-side parameters, and hasValidSignature checks a filter against either one through
 * DataMapRepositoryUtil.fCheck. getValueMapFilterSignature writes the same shapes as readable stub
 * source, using getComponentType for element types and getUniqueParamName to keep parameter names
 * distinct. No state is shared between calls apart from the constants.
 */
package com.mellano.aif.reflect;

import mellano.epi.datamanager.ValueMapKind;
import mellano.epi.error.EpiIllegalArgumentException;

import com.mellano.aif.LStr;
import com.mellano.aif.repository.DataMapRepositoryUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Utility methods for working with the reflection API.
 */
public class ReflectionUtil {
	/**
	 * Constructor.
	 */
	public ReflectionUtil() {
		super();
	}
	
	/**
	 *  is this attribute symmetric
	 * 
	 * @param cls
	 * @param atrName
	 */
	public static boolean isSymmetricProperty(JavaClass cls, String atrName) {
		JavaAttribute attr = cls.getAttribute(atrName);
		
		// The only test is that the class has an attribute of that name; the attribute's type and
		// accessors are not examined.
		return attr != null;
	}
	
	/**
	 * Get the getter method.
	 * 
	 * @param cls
	 * @param atrName
	 */
	public static JavaMethod getGetter(JavaClass cls, String atrName) {
		// The attribute name is appended unchanged, so it must already be spelled as in the method
		// name, e.g. "Name" gives "getName".
		String mthdName = "get" + atrName;
		JavaMethod mthds[] = cls.getMethodsByName(mthdName);
		
		if (mthds == null || mthds.length == 0) {
			return null;
		} else if (mthds.length == 1) {
			return mthds[0];
		} else {
			for (int i = 0; i < mthds.length; i++) {
				if (mthds[i].getParameterTypes().length == 0) {
					return mthds[i];
				}
			}
			
			return null;
		}
	}
	
	/**
	 * Get the setter method.
	 * 
	 * @param cls
	 * @param atrName
	 */
	public static JavaMethod getSetter(JavaClass cls, String atrName) {
		String mthdName = "set" + atrName;
		JavaMethod mthds[] = cls.getMethodsByName(mthdName);
		
		if (mthds == null || mthds.length == 0) {
			return null;
		} else if (mthds.length == 1) {
			// As with getters, a lone match is accepted unchecked; among overloads the first one
			// that returns void and takes exactly one argument is chosen, and null is returned if
			// none does.
			return mthds[0];
		} else {
			for (int i = 0; i < mthds.length; i++) {
				JavaClass params[] = mthds[i].getParameterTypes();
				
				if (mthds[i].getReturnType().getName().equals("void") &&
						params.length == 1) {
					return mthds[i];
				}
			}
			
			return null;
		}
	}
	
	/**
	 * Get the return type of the method signature.
	 * 
	 * @param signature
	 */
	public static String getSignatureReturnType(String signature) {
		// The return descriptor is everything after the first ')', e.g. "(I)Ljava/lang/String;"
		// gives "Ljava/lang/String;", which parses to the single entry "java.lang.String"; "(I)V"
		// gives "void".
		int i = signature.indexOf(')');
		
		if (i < 0) {
			throw new EpiIllegalArgumentException(
					LStr.make("expInvalidArgs", "signature", signature).toString());
		}
		
		List<String> l = parseSignature(signature.substring(i + 1));
		
		// Anything other than exactly one parsed type, such as an empty tail or two types, counts
		// as a malformed signature.
		if (l.size() != 1) {
			throw new EpiIllegalArgumentException(
					LStr.make("expInvalidArgs", "signature", signature).toString());
		}
		
		return l.get(0);
	}
	
	/**
	 * Get the parameters of the method signature.
	 * 
	 * @param signature
	 */
	public static List<String> getSignatureParams(String signature) {
		int i = signature.indexOf('(');
		
		if (i < 0) {
			throw new EpiIllegalArgumentException(
					LStr.make("expInvalidArgs", "signature", signature).toString());
		}
		
		int j = signature.indexOf(')');
		
		if (j < 0) {
			throw new EpiIllegalArgumentException(
					LStr.make("expInvalidArgs", "signature", signature).toString());
		}
		
		// Parameters lie between the first '(' and the first ')'; "()V" yields an empty list
		// because the loop in parseSignature never runs on an empty string.
		return parseSignature(signature.substring(i + 1, j));
	}
	
	public static List<String> parseSignature(String str) {
		// Every balanced <...> section is removed before tokenizing, because nested descriptors
		// inside generic arguments contain ';' characters that would otherwise end the outer token
		// early. For "I[JLjava/util/List<Ljava/lang/String;>;" the text becomes
		// "I[JLjava/util/List;", which yields "int", "long[]" and "java.util.List".
		if (str.indexOf('<') >= 0) {
			StringBuffer strBuf = new StringBuffer();
			int i = -1;
			int j = 0;
			
			while ((i = str.indexOf('<', j)) >= 0) {
				strBuf.append(str.substring(j, i));
				
				int depth = 0;
				j = i;
				
				// The scan starts on the '<' itself so depth becomes 1, and it stops just past the
				// matching '>'; an unmatched '<' consumes the rest of the string.
				do {
					depth += str.charAt(j) == '<' ? 1 : str.charAt(j) == '>' ? -1 : 0;
					j++;
				} while (depth > 0 && j < str.length());
			}

			strBuf.append(str.substring(j));

			str = strBuf.toString();
		}
		
		ArrayList<String> params = new ArrayList<String>();
		int k = 0;
		
		while (k < str.length()) {
			int start = k;
			
			// Leading '[' and space characters stay inside the token, since parseParam counts the
			// brackets; the scan never moves past the last character, so charAt(k) stays in range.
			while (k < str.length() - 1 && (str.charAt(k) == '[' || str.charAt(k) == ' ')) {
				k++;
			}
			
			char c = str.charAt(k);
			int end = str.indexOf(';', k);
			
			// Reference and type-variable tokens run through the next ';', or to the end of the
			// string if there is none; every other type letter is a one-character token.
			k = (c == 'L' || c == 'Q' || c == 'T') ? (end >= 0 ? end + 1 : str.length()) : k + 1;
			
			String token = str.substring(start, k);
			
			params.add(parseParam(token));
			
			// A bare "V" ends parsing, so any text after a void return is ignored.
			if (token.equals("V")) {
				break;
			}
		}
		
		return params;
	}
	
	public static String parseParam(String str) {
		// Tokens from parseSignature carry at most one ';', which is always last, so dropping the
		// final character removes exactly that terminator.
		if (str.indexOf(';') != -1) {
			str = str.substring(0, str.length() - 1);
		}
		
		int len = str.length();
		String paramType = null;
		
		// number of dimensions in an array
		int arrayDim = 0;
		
		// Each '[' raises the dimension count and the next base-type letter consumes it, e.g.
		// "[[I" gives "int[][]".
		for (int i = 0; i < len; i++) {
			char ch = str.charAt(i);
			
			switch (ch) {
			/*
			 * Part of an array declaration.
			 */
			case '[':
				arrayDim++;
				break;
			
			// primitive types
			case 'Z':
				if (arrayDim > 0) {
					paramType = createArrayString("boolean", arrayDim);
					arrayDim = 0;
				} else {
					paramType = "boolean";
				}
				
				break;
			case 'B':
				if (arrayDim > 0) {
					paramType = createArrayString("byte", arrayDim);
					arrayDim = 0;
				} else {
					paramType = "byte";
				}
				
				break;
			case 'S':
				if (arrayDim > 0) {
					paramType = createArrayString("short", arrayDim);
					arrayDim = 0;
				} else {
					paramType = "short";
				}
				
				break;
			case 'I':
				if (arrayDim > 0) {
					paramType = createArrayString("int", arrayDim);
					arrayDim = 0;
				} else {
					paramType = "int";
				}
				
				break;
			case 'J':
				if (arrayDim > 0) {
					paramType = createArrayString("long", arrayDim);
					arrayDim = 0;
				} else {
					paramType = "long";
				}
				
				break;
			case 'F':
				if (arrayDim > 0) {
					paramType = createArrayString("float", arrayDim);
					arrayDim = 0;
				} else {
					paramType = "float";
				}
				
				break;
			case 'D':
				if (arrayDim > 0) {
					paramType = createArrayString("double", arrayDim);
					arrayDim = 0;
				} else {
					paramType = "double";
				}
				
				break;
			case 'C':
				if (arrayDim > 0) {
					paramType = createArrayString("char", arrayDim);
					arrayDim = 0;
				} else {
					paramType = "char";
				}
				
				break;
			case 'V':
				paramType = "void";
				
				break;
			
			case 'L':
			case 'Q':
				// Everything after the 'L' or 'Q' is taken as the class name, with slashes turned
				// into dots, e.g. "[Ljava/lang/String" gives "java.lang.String[]".
				String javaName = str.substring( i + 1, str.length());
				
				javaName = javaName.trim();
				
				// change the java name to a java package
				javaName = javaName.replace('/','.');
				
				if (arrayDim > 0) {
					paramType = createArrayString(javaName, arrayDim);
					arrayDim = 0;
				} else {
					paramType = javaName;
				}

				// remove the generics part
				int pos = paramType.indexOf('<');

				if( pos != -1) {
					paramType = paramType.substring(0,pos);
				}

				// exit from method
				i = str.length();

				break;
			// The type variable's own name is discarded, so "TK" and "TV" both give "T"; returning
			// here keeps those trailing letters from reaching the default case.
			case 'T':
				if (arrayDim > 0) {
					paramType = createArrayString("T", arrayDim);
					arrayDim = 0;
				} else {
					paramType = "T";
				}
				// return at this point to avoid an exception
				return paramType;
			// don't do anything with white space
			case ' ':
				break;
				
			// Any other character, including a lowercase letter, rejects the whole token; an empty
			// token returns null.
			default:
				throw new EpiIllegalArgumentException(
						LStr.make("expInvalidArgs", "signature", str).toString());			
			}
		}

		return paramType;
	}
	
	private static String createArrayString(String type, int dim) {
		// Appends one "[]" per dimension, e.g. ("int", 2) gives "int[][]".
		StringBuffer buf = new StringBuffer(type);
		
		for (int i = 0; i < dim; i++) {
			buf.append("[]");
		}
		
		return buf.toString();
	}

	/**
	 * 
	 * 
	 * @param filter
	 * @param fromCls
	 * @param toCls
	 * @param fromAtrs
	 * @param toAtrs
	 * @param mapKind
	 * @param mapByElement
	 * @param isIterative
	 * 
	 * @return true if the filter signature is valid, false otherwise.
	 */
	public static boolean hasValidSignature(String filter, JavaClass fromCls,
			JavaClass toCls, String[] fromAtrs, String[] toAtrs,
			ValueMapKind mapKind, boolean mapByElement, boolean isIterative) {
		ReflectionManager reflectMgr = null;
		
		// The reflection manager comes from the target class when there is one, otherwise from the
		// source class; with neither class the filter cannot be checked and false is returned.
		if (toCls != null) {
			reflectMgr = toCls.getReflectionManager();
		} else if (fromCls != null) {
			reflectMgr = fromCls.getReflectionManager();
		} else {
			return false;
		}
		
		boolean retval = false;
		List<FilterSignature> sigs = getValueMapFilters(
				fromCls,
				toCls,
				fromAtrs,
				toAtrs,
				mapKind,
				isIterative,
				mapByElement);
		
		// A null list (target attribute not found) or an empty one (no attributes given) makes the
		// result false. A non-empty list always holds two entries, and the second may be null; it
		// is passed to fCheck unchanged.
		if (sigs != null && !sigs.isEmpty()) {
			FilterSignature signature = sigs.get(0);
			FilterSignature altSignature = sigs.get(1);
			
			if (DataMapRepositoryUtil.fCheck(reflectMgr, filter, signature) ||
					DataMapRepositoryUtil.fCheck(reflectMgr, filter, altSignature)) {
				retval = true;
			}
		}

		return retval;
	}
	
	/**
	 * Add the specified javaclass parameters.
	 * 
	 * @param existingParams
	 * @param fromCls
	 * @param fromAtrs
	 * @param isIterative
	 * @param mapByElement
	 */
	private static List<JavaClass> AddParams(
			List<JavaClass> existingParams,
			JavaClass fromCls,
			String[] fromAtrs,
			boolean isIterative,
			boolean mapByElement) {
		// Adds one parameter type per source attribute, in order: java.lang.Class for "[Class]",
		// the source class itself for "[this]", and otherwise the attribute's declared type, or
		// its list item type for iterative or by-element maps. The given list is changed in place
		// and also returned.
		for (String fromAtr : fromAtrs) {
			if (fromAtr.equals(CLASS_PROP_NAME)) {
				existingParams.add(fromCls.getReflectionManager().getNamedClass(ClassClassNameCN));
			} else if (fromAtr.equals(THIS_PROP_NAME)) {
				existingParams.add(fromCls);
			} else {
				JavaAttribute attr = fromCls.getAttribute(fromAtr);
				
				if (!isIterative && !mapByElement) {
					existingParams.add(attr.getType());
				} else {
					existingParams.add(attr.getListItemType());
				}				
			}
		}
		
		return existingParams;
	}
	
	public static String getValueMapFilterSignature(
			JavaClass fromCls,
			JavaClass toCls,
			String[] fromAtrs,
			String toAtrName,
			ValueMapKind mapKind,
			boolean isIterative,
			boolean mapByElement) {
		// Builds readable stub text with a placeholder function name instead of a FilterSignature;
		// where an alternate form exists, both stubs are returned joined by "OR".
		String funcName = "<function name>";
		boolean usealtsig = false;
		JavaClass toAtrType = null;
		StringBuffer result = new StringBuffer();
		StringBuffer altResult = new StringBuffer();
		
		// The target type stays null when no target name is given or the target class has no
		// attribute of that name.
		if (toAtrName != null) {
			JavaAttribute toJavaAttr = toCls.getAttribute(toAtrName);
			
			if (toJavaAttr != null) {
				toAtrType = toJavaAttr.getType();
			}
		}

		// Relational maps take the target value and the target object and return void, e.g.
		// attribute "Owner" of type a.b.Person on class a.b.Car gives
		// "(\ta.b.Person\tparOwner,\n\ta.b.Car\tobjCar)". When the target type is unresolved, an
		// error message is returned in place of code.
		if (mapKind == ValueMapKind.relationalCN) {
			if (toAtrType == null) {
				result.append("\nERROR:\n\nRelational value maps must map to a single target attribute.\n");
				result.append(
						"There are more than 1 target attribute for this relational " +
						"value map in this direction.\n\n");
			} else {
				result.append("public static void\n");
				result.append(funcName);
				result.append("(\t");
				result.append(toAtrType.getName());
				result.append("\tpar");
				result.append(toAtrName);
				result.append(",\n\t");
				result.append(toCls.getName());
				result.append("\tobj");
				result.append(getClassNameNoPackage(toCls));
				result.append(") {\n}");
			}
			
			return result.toString();
		}
		
		result.append("public static ");
		
		// pkMap returns the target attribute's type. classMap returns Class for "[Class]", the
		// target class for "[this]", and otherwise void, with an alternate that returns the
		// attribute type. All other kinds return void, plus an alternate returning the target
		// type, or its element type for iterative or by-element maps, unless the target is
		// "[this]".
		if (mapKind == ValueMapKind.pkMapCN) {
			result.append(toAtrType.getName());
		} else if (mapKind == ValueMapKind.classMapCN) {
			if (CLASS_PROP_NAME.equals(toAtrName)) {
				result.append(ClassClassNameCN);
			} else if (THIS_PROP_NAME.equals(toAtrName)) {
				result.append(toCls.getName());
			} else {
				result.append("void");

				if (toAtrName != null) {
					usealtsig = true;
					altResult.append("public static ");
					altResult.append(toAtrType.getName());
					altResult.append("\n");
				}
			}
		} else {
			result.append("void");

			if (toAtrType != null) {
				if (toAtrName != null && !toAtrName.equals(THIS_PROP_NAME)) {
					usealtsig = true;
					altResult.append("public static ");

					String paramTypeStr = toAtrType.getName();
					
					if (isIterative || mapByElement) {
						JavaClass elementType = ReflectionUtil.getComponentType(toAtrType, toCls, toAtrName);
						
						paramTypeStr = elementType.getName();
					}
									
					altResult.append(paramTypeStr);
					altResult.append("\n");
				}
			}
		}

		result.append("\n");
		result.append(funcName);
		
		if (usealtsig) {
			altResult.append(funcName);
		}
		
		/*
		 * Start of parameter list.
		 */
		result.append("(");
		
		if (usealtsig) {
			altResult.append("(");
		}
		
		// Shared by the source parameters and the trailing target-object parameter, so repeated
		// names get numeric suffixes: two "Name" attributes become parName and parName0, and a
		// third becomes parName1.
		Map<String, String> usedParamNameSeq = new HashMap<String, String>();
		
		for (int i = 0; i < fromAtrs.length; i++) {
			String paramTypeStr;
			String atrName = fromAtrs[i];
			
			// Pseudo-attributes get fixed parameter names: cls for the class and myObj for the
			// source object itself.
			if (atrName.equals(CLASS_PROP_NAME)) {
				paramTypeStr = ClassClassNameCN;
				atrName = "cls";
			} else if (atrName.equals(THIS_PROP_NAME)) {
				paramTypeStr = fromCls.getName();
				atrName = "myObj";
			} else {
				JavaAttribute javaAttr = fromCls.getAttribute(atrName);
				JavaClass atrType = javaAttr.getType();
				
				paramTypeStr = atrType.getName();

				// For iterative or by-element maps each parameter is the element type of a
				// collection or array attribute instead of the attribute's own type.
				if (isIterative || mapByElement) {
					JavaClass elementType = getComponentType(atrType, fromCls, atrName);
					
					paramTypeStr = elementType.getName();
				}
			}
			
			if (i > 0) {
				result.append(",\n");
			}
			
			result.append("\t");
			result.append(paramTypeStr);
			result.append("  par");
			atrName = getUniqueParamName(atrName, usedParamNameSeq);		
			result.append(atrName);
			
			// The alternate gets the same source parameters under the same unique names, but it
			// never gets the target-object parameter added after the loop.
			if (usealtsig) {
				if (i > 0) {
					altResult.append(",\n");
				}
				
				altResult.append("\t");
				altResult.append(paramTypeStr);
				altResult.append("  par");
				altResult.append(atrName);
			}
		}
		
		// The target object is passed in every case except pkMap and a classMap whose target is
		// "[Class]", because those return the value instead of setting it on the target object.
		if (mapKind != ValueMapKind.pkMapCN &&
				(mapKind != ValueMapKind.classMapCN ||
				!CLASS_PROP_NAME.equals(toAtrName))) {

			result.append(",\n\t");
			result.append(toCls.getName());
			result.append("   obj");
			result.append(
					getUniqueParamName(
							getClassNameNoPackage(toCls),
							usedParamNameSeq));
		}
		
		/*
		 * End of parameter list.
		 */
		result.append(") {\n}");
		
		// For by-element maps that have an alternate, only the alternate is shown; otherwise both
		// forms appear, separated by "OR".
		if (mapByElement && usealtsig) {
			result = new StringBuffer();
		}
		
		if (usealtsig) {
			altResult.append(") {\n}");
			
			if (!mapByElement) {
				result.append("\n\nOR\n\n");
			}
			
			result.append(altResult.toString());
		}
		
		return result.toString();
	}
	
	/**
	 * Get the filter signatures that match the specified property mapping paramaters.
	 * 
	 * @param fromCls
	 * @param toCls
	 * @param fromAtrs
	 * @param toAtrs
	 * @param mapKind
	 * @param isIterative
	 * @param mapByElement
	 * 
	 * @return A list containing the primary and alternate signatures, an empty list if
	 *         both classes are null or no attributes are given, or null if the target
	 *         attribute cannot be found.
	 */
	public static List<FilterSignature> getValueMapFilters(
			JavaClass fromCls,
			JavaClass toCls,
			String[] fromAtrs,
			String[] toAtrs,
			ValueMapKind mapKind,
			boolean isIterative,
			boolean mapByElement) {
		List<FilterSignature> signatures = new ArrayList<FilterSignature>();
		int retval = 0;
		ReflectionManager reflectMgr = null;
		
		if (toCls != null) {
			reflectMgr = toCls.getReflectionManager();
		} else if (fromCls != null) {
			reflectMgr = fromCls.getReflectionManager();
		} else {
			// The list is empty when there is no class to take a reflection manager from, or when
			// either attribute array is empty.
			return signatures;
		}

		JavaAttribute prop = null;
		
		if (fromAtrs.length == 0 || toAtrs.length == 0) {
			return signatures;
		}
		
		JavaClass atrType = null;
		FilterSignature primSignature = new FilterSignature();
		FilterSignature altSignature = null;
		
		// Both signatures are static; the alternate copies this flag.
		primSignature.isStatic = true;

		if (mapKind == ValueMapKind.pkMapCN) {
			String attrName = toAtrs[0];
			JavaAttribute attrCls = toCls.getAttribute(attrName);

			// pkMap maps to the target attribute's list item type and takes only the source
			// parameters, with no target object.
			primSignature.retType = attrCls.getListItemType();
			primSignature.params = AddParams(
					primSignature.params,
					fromCls,
					fromAtrs,
					isIterative,
					mapByElement);
		} else if (mapKind == ValueMapKind.classMapCN) {
			// The source parameters come first; for a plain attribute target the target class is
			// appended last and the return type is void, matching a filter that sets the value on
			// the object.
			AddParams(primSignature.params, fromCls, fromAtrs, isIterative, mapByElement);
			
			String attrName = toAtrs[0];
			
			if (attrName.equals(CLASS_PROP_NAME)) {
				primSignature.retType = reflectMgr.getNamedClass(ClassClassNameCN);
			} else if (attrName.equals(THIS_PROP_NAME)) {
				primSignature.retType = toCls;
			} else {
				primSignature.params.add(toCls);
				primSignature.retType = reflectMgr.getNamedClass("void");
			}
			
			// Data-path names get their type from DataMapRepositoryUtil. An unknown attribute name
			// other than "[this]" sets the failure flag, so the method ends by returning null.
			if (DataMapRepositoryUtil.isDataPath(attrName)) {
				prop = null;
				atrType = DataMapRepositoryUtil.getDataPathType(reflectMgr, toCls, attrName);
			} else {
				prop = toCls.getAttribute(attrName);
				
				if (prop == null) {
					atrType = null;
				
					if (!attrName.equals(THIS_PROP_NAME)) {
						retval = -1;
					}
				} else {
					atrType = prop.getType();
				}
			}

			// An alternate exists only for a single target attribute with a resolved type other
			// than "[this]". It returns the target value instead of setting it: the element type
			// for iterative or by-element maps, taken from the attribute's collection type, from
			// Object for a data path, or from an array's component type.
			if (atrType != null && toAtrs.length == 1 && !attrName.equals(THIS_PROP_NAME)) {
				altSignature = new FilterSignature();
				altSignature.isStatic = primSignature.isStatic;
				altSignature.retType = atrType;

				/*
				 * If this is a by-element or 'for-each' mapping find the type of
				 * the elements in the collection.
				 */
				if (isIterative || mapByElement) {
					if (atrType.isCollection()) {
						if (prop != null) {
							altSignature.retType = prop.getCollectionType();
						} else {
							altSignature.retType = reflectMgr.getNamedClass(ReflectionManagerBase.objectClsStrCN);
						}
					} else if (atrType.isArray()) {
						altSignature.retType = atrType.getComponentType();
					}
				}

				// Copies every primary parameter except the last, which drops the target object
				// that the primary signature ends with.
				for (int i = 0; i < primSignature.params.size() - 1; i++) {
					altSignature.params.add(primSignature.params.get(i));
				}
			}
		} else if (mapKind == ValueMapKind.relationalCN) {
			// Determine the return type. Always void for relational value maps.
			primSignature.retType = reflectMgr.getNamedClass("void");

			// Determine the second param type.
			String attrName = toAtrs[0];
			
			// Relational signatures take only the target attribute's type and the target class,
			// with no source parameters; an unknown non-data-path attribute returns null at once.
			if (DataMapRepositoryUtil.isDataPath(attrName)) {
				atrType = DataMapRepositoryUtil.getDataPathType(reflectMgr, toCls, attrName);
			} else {
				prop = toCls.getAttribute(attrName);
				
				if (prop == null) {
					return null;
				}
				
				atrType = prop.getType();
			}
			
			// There's always only one target attribute for a relational value map.
			primSignature.params.add(atrType);
			primSignature.params.add(toCls);
		} else {
			// All other kinds take the source parameters followed by the target object and return
			// void, with the same alternate rules as classMap.
			primSignature.retType = reflectMgr.getNamedClass("void");
			primSignature.params = AddParams(
					primSignature.params,
					fromCls,
					fromAtrs,
					isIterative,
					mapByElement);

			if (retval == 0) {
				primSignature.retType = reflectMgr.getNamedClass("void");
				primSignature.params.add(toCls);

				String attrName = toAtrs[0];
				
				if (DataMapRepositoryUtil.isDataPath(attrName)) {
					prop = null;
					atrType = DataMapRepositoryUtil.getDataPathType(reflectMgr, toCls, attrName);
				} else {
					prop = toCls.getAttribute(attrName);

					if (prop == null) {
						atrType = null;
						
						if (!attrName.equals(THIS_PROP_NAME)) {
							retval = -1;
						}
					} else {
						atrType = prop.getType();
					}
				}
				
				if (atrType != null && toAtrs.length == 1 && !attrName.equals(THIS_PROP_NAME)) {
					// Add final alternate signature.
					altSignature = new FilterSignature();
					altSignature.isStatic = primSignature.isStatic;
					altSignature.retType = atrType;

					/*
					 * If this is a by-element or 'for-each' mapping find the type of
					 * the elements in the collection.
					 */
					if (isIterative || mapByElement) {
						if (atrType.isCollection()) {
							if (prop != null) {
								altSignature.retType = prop.getCollectionType();
							} else {
								altSignature.retType = reflectMgr.getNamedClass(ReflectionManagerBase.objectClsStrCN);
							}
						} else if (atrType.isArray()) {
							altSignature.retType = atrType.getComponentType();
						}
					}

					for (int i = 0; i < primSignature.params.size() - 1; i++) {
						altSignature.params.add(primSignature.params.get(i));
					}
				}
			}
		}
		
		// On success the list always holds exactly two entries, primary first and alternate
		// second, and the alternate may be null.
		if (retval == 0) {
			signatures.add(primSignature);
			signatures.add(altSignature);
		} else {
			return null;
		}
		
		return signatures;
	}
	
	public static JavaMethod getMethodFromSignature(
			JavaClass cls,
			String methodName,
			String methodSignature) {
		// A method matches when its return type name equals the descriptor's return type and each
		// parameter type name equals the parsed name at the same position; the first matching
		// overload is returned. Generic arguments are stripped during parsing, so only raw names
		// are compared.
		JavaMethod mthds[] = cls.getMethodsByName(methodName);
		
		if (mthds.length > 0) {			
			List<String> params = getSignatureParams(methodSignature);
			String rnType = getSignatureReturnType(methodSignature);
			
			if (rnType != null) {
				int np = params.size();
				
				for (int i = 0; i < mthds.length; i++) {
					JavaClass otherParams[] = mthds[i].getParameterTypes();
					JavaClass rt = mthds[i].getReturnType();
					
					if (rnType.equals(rt.getName()) && np == otherParams.length) {
						boolean isEqual = true;
						
						for (int j = 0; j < np; j++) {
							if (!params.get(j).equals(otherParams[j].getName())) {
								isEqual = false;
							}
						}
						
						if (isEqual) {
							return mthds[i];
						}
					}												
				}
			}
		}
		
		return null;
	}

	public static String getClassNameNoPackage(JavaClass cls) {
		String clsName = cls.getName();
		// "a.b.Car" gives "Car"; a name without a dot is returned whole.
		int lastDot = clsName.lastIndexOf('.');
		
		if (lastDot < 0) {
			return clsName;
		}

		return clsName.substring(lastDot + 1);
	}
	
	public static JavaClass getComponentType(
			JavaClass type,
			JavaClass cls,
			String atrName) {
		// Arrays give their component type; collections give the element type from the data path
		// or the attribute's collection type. Any other type, or a collection whose attribute is
		// not found, is returned unchanged.
		if (type.isArray()) {
			return type.getComponentType();
		} else if (type.isCollection()) {
			if (DataMapRepositoryUtil.isDataPath(atrName)) {
				return DataMapRepositoryUtil.getDataPathCollType(type.getReflectionManager(), cls, atrName);
			}
			
			JavaAttribute atrProp = cls.getAttribute(atrName);

			if (atrProp != null) {
				return atrProp.getCollectionType();
			}
		}
	
		return type;
	}
	
	private static String getUniqueParamName(String paramName,
			Map<String, String> usedParamNameSeq) {
		String tmpStr = new String(paramName);
		int digit = 0;

		// The candidate names are the original name, then the name followed by 0, 1, 2 and so on;
		// the chosen name is recorded as a key, and the map's values are never read.
		while (usedParamNameSeq.containsKey(tmpStr)) {
			tmpStr = paramName + (digit++);
		}

		usedParamNameSeq.put(tmpStr, null);
		return tmpStr;
	}

	public static final String primaryKeyCN = "PrimaryKey";
	
	public static final String elementTypeCN = "ElementType";
	
	/**
	 * Name used both to look up the Class type through the reflection manager and as the type text
	 * in generated stubs.
	 */
	private static final String ClassClassNameCN = "java.lang.Class";
	
	/**
	 * Pseudo-attribute accepted in attribute-name arrays that stands for the object itself instead
	 * of one of its attributes.
	 */
	public static final String THIS_PROP_NAME = "[this]";
	
	/**
	 * Pseudo-attribute accepted in attribute-name arrays that stands for the object's class, typed
	 * as java.lang.Class.
	 */
	public static final String CLASS_PROP_NAME = "[Class]";
}
