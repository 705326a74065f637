package com.mellano.aif.repository;

import mellano.epi.datamanager.Direction;
import mellano.epi.datamanager.ValueMapKind;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.AutoConversion;
import com.mellano.aif.datamodel.AutoConversionMap;
import com.mellano.aif.datamodel.DataMap;
import com.mellano.aif.datamodel.DataMapReader;
import com.mellano.aif.reflect.FilterSignature;
import com.mellano.aif.reflect.JavaAttribute;
import com.mellano.aif.reflect.JavaClass;
import com.mellano.aif.reflect.JavaMethod;
import com.mellano.aif.reflect.ReflectionManager;
import com.mellano.aif.reflect.ReflectionManagerBase;
import com.mellano.aif.reflect.ReflectionUtil;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Static helpers over the data maps in a FileRepository: inheritance, substitution, filter lookup,
 * auto conversions and data paths.
 */
public class DataMapRepositoryUtil
{

    public static final String dataMapExtension = ".dmap";
    public static final String autoConvExtension = ".avmp";

    public static final String classEncodedStrCN = "mellano.epi.domains.EncodedStringType$EncodedString";
    public static final String classXmlElementCN = "mellano.epi.xml.internal.XmlElementCls";

    // Constants
    public static final String classBusinessObjCN = "mellano.epi.reflect.BusinessObject";
    public static final String classPersistentCN = "mellano.epi.reflect.Persistent";
    public static final String classObjectCN = "java.lang.Object";
    public static final String classClassCN = "java.lang.Class";
    public static final int filterIsNotNeededCN = 100;
    /**
     * Positions must match dirIntToBizCN, dirBizToIntCN and dirBothCN below.
     */
    public static final String[] directionEnums = { "intermediateToBiz", "bizToIntermediate", "both" };
    public static final int dirIntToBizCN = 0;
    public static final int dirBizToIntCN = 1;
    public static final int dirBothCN = 2;
    public static final String dataPathSepCN = ":";

    private static final String predefinedAutoConversionFile = "/com/mellano/aif/datamodel/autoconversion.avmp";
    /**
     * Loaded lazily on first use. After that the repository argument of
     * getPredefinedAutoConversion is ignored.
     */
    private static AutoConversionMap predefinedAutoConversions = null;


    public static AutoConversionMap getPredefinedAutoConversion(FileRepository rep)
    {
        if (predefinedAutoConversions == null)
        {
            DataMapReader reader = new DataMapReader(false, rep);
            try
            {
                predefinedAutoConversions = reader.loadAutoConversionMap(predefinedAutoConversionFile);
            } catch (Exception ex)
            {
                // A failed load is not cached, so the next call tries again.
                return null;
            }
        }
        return predefinedAutoConversions;
    }

    public static int direction(String direction)
    {
        // Returns -1 for an unknown or null name. Matching is case-sensitive.
        return Arrays.asList(directionEnums).indexOf(direction);
    }


    public static String direction(int direction)
    {
        // Any value other than the three direction constants gives null.
        switch (direction)
        {
            case dirIntToBizCN:
            case dirBizToIntCN:
            case dirBothCN:
                return directionEnums[direction];
            default:
                return null;
        }
    }

    /**
     * Names of the value map kinds, indexed by the mapKind constants below.
     */
    public static final String[] mapKindEnums = { "normal", "pkMap", "classMap", "iterator", "relational", "fkMap",
        "thisMap" };
    /**
     * Each constant is an index into mapKindEnums and must stay in step with it.
     */
    public static final int mapKindNormalCN = 0;
    public static final int mapKindPkMapCN = 1;
    public static final int mapKindClassMapCN = 2;
    public static final int mapKindIteratorCN = 3;
    public static final int mapKindRelationalCN = 4;
    public static final int mapKindFkMapCN = 5;
    public static final int mapKindThisMapCN = 6;


    /**
     * Returns 1 if parent is an ancestor of child, -1 if the parent chain of child is circular, 0 otherwise.
     */
    public static int isChildDataMap(DataMap parent, DataMap child)
    {
        // Walks the parent chain of child upward. A chain that loops is reported as -1 even when
        // parent was also met on the way.
        int ret = 0; // false
        if ((parent != null) && (child != null))
        {
            boolean isCircular = false;
            DataMap newParent = child.getParent();
            // Catches loops that do not pass back through child itself, such as A -> B -> C -> B.
            List<DataMap> visited = new ArrayList<DataMap>();
            if (newParent == child)
            {
                isCircular = true;
            }
            if (newParent == parent)
            {
                ret = 1;
            }
            // Stops at the first match, at the top of the chain, or at a repeat.
            while ((!isCircular) && (newParent != null) && (ret <= 0))
            {
                visited.add(newParent);
                newParent = newParent.getParent();
                if ((newParent == child) || visited.contains(newParent))
                {
                    isCircular = true;
                }
                if (newParent == parent)
                {
                    ret = 1;
                }
            }
            if (isCircular)
            {
                ret = -1;
            }
        }
        return ret;
    }


    /**
     * This is used for determining for a selected Data map, what Data maps are suitable for inheritance.
     */
    public static String[] getParentDataMaps(FileRepository rep, DataMap map)
    {
        List<String> result = new ArrayList<String>();

        // A candidate must be a different map of the same result-set kind. Its classes must be the
        // same as, or supertypes of, this map's classes. It must not have map in its own parent
        // chain, because inheriting from a descendant would form a loop.
        String intClsName = map.getIntermediateClass();
        String bizClsName = map.getDomainClass();
        boolean bRSMap = map.getIsResultSetMap();

        ReflectionManager refMgr = rep.getReflectionManager();
        JavaClass intCls = refMgr.getNamedClass(intClsName);
        JavaClass bizCls = refMgr.getNamedClass(bizClsName);
        DataMap nextMap = null;
        JavaClass nextIntCls = null;
        JavaClass nextBizCls = null;

        String[] dmNames = rep.queryDataMapNames();
        for (String dmName : dmNames)
        {
            try
            {
                nextMap = rep.loadDataMap(dmName);

                // Must not be the current data map, must be same type of data map (RS or not)
                if ((nextMap != map) && (nextMap.getIsResultSetMap() == bRSMap))
                {
                    nextIntCls = refMgr.getNamedClass(nextMap.getIntermediateClass());
                    nextBizCls = refMgr.getNamedClass(nextMap.getDomainClass());
                    // class types must be compatible
                    if (nextBizCls.isAssignableFrom(bizCls))
                    {
                        if (nextIntCls.isAssignableFrom(intCls))
                        {
                            // A result of -1, a circular chain, also excludes the candidate.
                            if (isChildDataMap(map, nextMap) == 0)
                                result.add(nextMap.getObjName());
                        }
                    }
                }
            } catch (Exception ex)
            {
                // Data maps that fail to load are skipped
            }

        } // for each data map

        return result.toArray(new String[result.size()]);

    }


    /**
     * Returns all the data maps that can be used as a substitute for the one passed in. Maps that would make the
     * substitution ambiguous or cyclical, or whose classes are not compatible, are excluded. The substitute already
     * set on the map is always included.
     */
    public static DataMap[] getSubstituteMaps(FileRepository rep, DataMap map)
    {
        // A null map gives an empty array.
        List<DataMap> result = new ArrayList<DataMap>();

        if (map != null)
        {
            boolean bRSMap = map.getIsResultSetMap();
            DataMap dMap = null;

            String[] dmNames = rep.queryDataMapNames();
            for (String dmName : dmNames)
            {
                try
                {
                    dMap = rep.loadDataMap(dmName);
                    if (dMap != null)
                    {
                        // Must be same type of data map (RS or not)
                        if (dMap.getIsResultSetMap() == bRSMap)
                        {
                            if (isValidSubstitute(rep, map, dMap))
                            {
                                result.add(dMap);
                            }
                        }
                    }

                } catch (Exception ex)
                {
                    // Data maps that fail to load are skipped
                }
            }

            // Include the current substitute as an option in case there is
            // one already set.
            DataMap substitute = map.getSubstitute();
            // The current substitute is kept selectable even when it no longer passes
            // isValidSubstitute.
            if ((substitute != null) && (!result.contains(substitute)))
            {
                result.add(substitute);
            }
        }

        return result.toArray(new DataMap[result.size()]);

    }

    /** Call this to check the validity of a potential substitution. Checks for sub-data maps and any ambiguous
     * substitutions that may be created.
     * Checks for cyclical substitutions (A substitutes B, B substitutes A)
     */
    public static boolean isValidSubstitute(FileRepository rep, DataMap thisDataMap, DataMap dataMap) {
        // All three checks must pass. The ambiguity check runs first and loads every data map in
        // the repository.
        if (IsAmbiguousSubstitute(rep, thisDataMap, dataMap)) {
            return false;
        } else if (IsCyclicalSubstitute(thisDataMap, dataMap)) {
            return false;
        } else if (!(IsSubDataMap(rep, thisDataMap, dataMap))) {
            return false;
        }
        return true;
    }


    /**
     * Make sure no other data map is already set to use the one you are substituting. Otherwise it is ambiguous as to
     * which one takes priority.
     */
    public static boolean IsAmbiguousSubstitute(FileRepository rep, DataMap thisDataMap, DataMap dataMap) {
        DataMap dMap;
        // A map substituting itself is rejected here as ambiguous.
        if (thisDataMap == dataMap) return true;
        if (thisDataMap != null)
        {
            String[] dmNames = rep.queryDataMapNames();
            for (String dmName : dmNames)
            {
                try {
                    dMap = rep.loadDataMap(dmName);
                } catch (RepositoryException e1) {
                    e1.printStackTrace();
                    // A map that fails to load is skipped after its stack trace is printed.
                    continue;
                }
                // The map being edited is excluded, so choosing its current substitute again is
                // not ambiguous.
                if (dMap != thisDataMap && dMap.getSubstitute() == dataMap) {
                    return true;
                }
            }
        }
        return false; 
    }

    /**
     * Make sure they are compatible. That is, the data map method must be usable for the
     * selected data map.
     */
    public static boolean IsSubDataMap(FileRepository rep, DataMap thisDataMap, DataMap dataMap)
    {
        // Every class must resolve. Otherwise the result is false.
        ReflectionManager refMgr = rep.getReflectionManager();
        String thisIntClsName = thisDataMap.getIntermediateClass();
        String thisDomClsName = thisDataMap.getDomainClass();
        JavaClass thisIntCls = refMgr.getNamedClass(thisIntClsName);
        JavaClass thisDomCls = refMgr.getNamedClass(thisDomClsName);

        String intClsName = dataMap.getIntermediateClass();
        String domClsName = dataMap.getDomainClass();
        JavaClass intCls = refMgr.getNamedClass(intClsName);
        JavaClass domCls = refMgr.getNamedClass(domClsName);

        // The substitute's domain and intermediate classes must both be the same as, or supertypes
        // of, this map's classes.
        if ((thisDomCls != null) && (thisIntCls != null) && (domCls != null) && (intCls != null)) {
            if (domCls.isAssignableFrom(thisDomCls))
            {
                if (intCls.isAssignableFrom(thisIntCls))
                {
                    // Same classes are okay too
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * It is cyclical if you follow the substitute chain and reach a data map already seen instead of null.
     */
    public static boolean IsCyclicalSubstitute(DataMap thisDataMap, DataMap dataMap) {
        // The chain is seeded with thisDataMap and followed from dataMap's substitute. If A is
        // checked against B and B substitutes A, then A is met at once and the result is true. For
        // B -> C -> B, the loop is found one step later. A null thisDataMap gives false.
        if (thisDataMap != null)
        {
            List<DataMap> substituteChain = new ArrayList<DataMap>();
            substituteChain.add(thisDataMap);
            DataMap substitute = dataMap.getSubstitute();
            while (substitute != null)
            {
                if (substituteChain.contains(substitute)) {
                    // Cyclical substitution!
                    return true;
                }
                else
                {
                    // Keep following the substitutions
                    substituteChain.add(substitute);
                    substitute = substitute.getSubstitute();
                }
            }
        }
        return false;
    }


    /**
     * mName has the form "Cls::name(sig)". For "a.B::f(I)" this gives class "a.B", name "f" and
     * signature "(I)". Both "::" and "(" must be present, or substring throws.
     */
    private static JavaMethod FindMethod(ReflectionManager reflectMgr, String mName)
    {
        JavaMethod method = null;
        int sepIndex = mName.indexOf("::");
        int firstParen = mName.indexOf("(");
        String clsName = mName.substring(0, sepIndex);
        String funcName = mName.substring(sepIndex + 2, firstParen);
        String signature = mName.substring(firstParen, mName.length());

        JavaClass cls = reflectMgr.getNamedClass(clsName);
        if (cls != null)
        {

            JavaMethod[] methods = cls.getMethodsByName(funcName);

            if (methods.length == 0)
            {
                method = null;
            }
            else if (methods.length == 1)
            {
                // With one method of that name the signature is not compared here. fCheck checks
                // the parameters afterwards.
                method = methods[0];
            }
            else
            {
                // Overloaded: pick the one matching the signature
                method = cls.getMethodFromSignature(funcName, signature);
            }
        }
        return method;
    }


    /**
     * The declared parameter must accept the signature's type: the same class or a supertype of
     * it.
     */
    private static boolean pCheck(ReflectionManager reflectMgr, JavaClass funcParamType,
        JavaClass signParamType)
    {
        // If the signature param type is a subclass of or the same as funcParamType
        if (funcParamType.isAssignableFrom(signParamType))
            return true;
        return false;
    }


    /**
     * A null signature gives false, which lets GetMatchingFunction pass null for whichever
     * signature it does not use.
     */
    public static boolean fCheck(ReflectionManager reflectMgr, String funcName,
        FilterSignature signature)
    {
        if (signature == null) return false;

        JavaMethod func = FindMethod(reflectMgr, funcName);
        if (func == null) return false; // Function not found
        int funcMods = func.getModifiers();
        if (!Modifier.isPublic(funcMods)) return false; // Function is not public

        JavaClass[] params = func.getParameterTypes();
        if (params.length != signature.params.size()) return false; // Wrong number of parameters

        // There are two correct orders for the return type. Can check if the
        // map return type is a sub class of the input return type, or the other way.
        if (!func.getReturnType().isAssignableFrom(signature.retType))
            if (!signature.retType.isAssignableFrom(func.getReturnType()))
                return false; // Return type is not valid

        // Static-ness must match exactly.
        if (Modifier.isStatic(funcMods) != signature.isStatic)
            return false; // Static mismatch

        // Check that the parameters match
        for (int i = 0; i < params.length; i++)
        {
            if (!pCheck(reflectMgr, params[i], signature.params.get(i)))
                return false; // pCheck fails
        }

        // At this point it passed all tests! It's OK!
        return true;
    }


    /**
     * funcSeq is walked backwards, so its later entries come first in the result. A name matching
     * both signatures is added once.
     */
    private static ArrayList<String> GetMatchingFunction(ReflectionManager reflectMgr,
        FilterSignature signature, FilterSignature altSignature, ArrayList<String> funcSeq)
    {
        int j = 0;
        String fname = null;
        ArrayList<String> result = new ArrayList<String>();
        // reverse order
        for (j = funcSeq.size() - 1; j >= 0; j--)
        {
            fname = funcSeq.get(j);
            if (fCheck(reflectMgr, fname, signature) || fCheck(reflectMgr, fname, altSignature))
                result.add(fname);
        }
        return result;
    }


    public static String[] getFilters(JavaClass[] implementingClasses, String bizClsName, String intClsName,
        String[] fromAtrs, String[] toAtrs, final ValueMapKind kind, boolean bMapByElement,
        boolean isIterative)
    {
        if (implementingClasses != null && implementingClasses.length != 0)
        {
            // The first implementing class supplies the reflection manager used for every lookup
            // below.
            ReflectionManager reflectMgr = implementingClasses[0].getReflectionManager();
            JavaClass fromCls = reflectMgr.getNamedClass(bizClsName);
            JavaClass toCls = reflectMgr.getNamedClass(intClsName);
            List<FilterSignature> sigs = ReflectionUtil.getValueMapFilters(fromCls, toCls,
                fromAtrs, toAtrs, kind, isIterative, bMapByElement);
            if (sigs == null || sigs.isEmpty()) return new String[0];

            ArrayList<String> functionList = new ArrayList<String>();
            FilterSignature primSignature = sigs.get(0);
            // A non-empty list must hold at least two entries. The second may be null, meaning
            // there is no alternate signature.
            FilterSignature altSignature = sigs.get(1);

            // Grab number of parameters for quick comparison
            int primParamLen = primSignature.params.size();
            // No length equals -1, so with no alternate only the primary parameter count passes
            // the filter below.
            int altParamLen = altSignature != null ? altSignature.params.size() : -1;

            for (JavaClass implCls : implementingClasses)
            {
                JavaMethod[] methods = implCls.getMethods();
                for (JavaMethod mthd : methods)
                {
                    if (mthd.getName().startsWith("ConstraintOnly")
                        || mthd.getName().startsWith("class$")) continue;

                    // Skip methods whose parameter count matches neither signature
                    if (mthd.getParameterTypes().length != primParamLen && mthd.getParameterTypes().length != altParamLen) continue;

                    // FindMethod later splits this string back at "::" and the first "(".
                    String func = implCls.getName() + "::" + mthd.getName() + mthd.getSignature();
                    functionList.add(func);
                }
            }

            ArrayList<String> result = null;
            // A single target attribute may use the alternate (element) signature
            if (toAtrs.length == 1)
            {
                if (bMapByElement && altSignature != null)
                    result = GetMatchingFunction(reflectMgr, null, altSignature, functionList);
                else result = GetMatchingFunction(reflectMgr, primSignature, altSignature,
                    functionList);
            }
            else
                result = GetMatchingFunction(reflectMgr, primSignature, null, functionList);

            return result.toArray(new String[result.size()]);

        }
        return new String[0];
    }


    /**
     * Checks only that the class resolves and has a method of that name. It checks neither the
     * signature nor public access.
     */
    public static boolean filterMethodExists(ReflectionManager reflectMgr, String filter)
    {
        if (filter != null)
        {
            String className = getClassNameFromFilter(filter);
            JavaClass cls = reflectMgr.getNamedClass(className);
            if (cls != null)
            {
                String methodName = getMethodNameFromFilter(filter);
                JavaMethod[] methods = cls.getMethodsByName(methodName);

                if (methods.length > 0) return true;
            }
        }

        return false;
    }


    /** Returns all applicable Data Maps found in the given repository for converting between the two classes */
    public static DataMap[] findDataMaps(FileRepository rep, String fromClsName, String toClsName)
    {
        // An exact name match is taken first. Otherwise assignability decides, per direction. A
        // class name that does not resolve acts as a wildcard on its side.
        ReflectionManager refMgr = rep.getReflectionManager();
        JavaClass fromCls = refMgr.getNamedClass(fromClsName);
        JavaClass toCls = refMgr.getNamedClass(toClsName);

        List<DataMap> result = new ArrayList<DataMap>();

        String[] dmNames = rep.queryDataMapNames();
        for (String dmName : dmNames)
        {
            try
            {
                DataMap map = rep.loadDataMap(dmName);

                String intClsName = map.getIntermediateClass();
                String domClsName = map.getDomainClass();

                if (domClsName.equals(fromClsName) && intClsName.equals(toClsName))
                {
                    result.add(map);
                }
                else
                {
                    // Allow for sub and super classes.
                    Direction dir = map.getDirection();
                    JavaClass intCls = refMgr.getNamedClass(intClsName);
                    JavaClass domCls = refMgr.getNamedClass(domClsName);

                    // If the class can be converted
                    if (domCls != null && intCls != null)
                        if ((dir != Direction.intermediateToBizCN
                            && (fromCls == null || domCls.isAssignableFrom(fromCls))
                            && (toCls == null || toCls.isAssignableFrom(intCls)))
                            || (dir != Direction.bizToIntermediateCN
                                && (fromCls == null || intCls.isAssignableFrom(fromCls))
                                && (toCls == null || toCls.isAssignableFrom(domCls))))
                        {
                            result.add(map);
                        }
                }
            }
            catch (Exception ex)
            {}
        }

        return result.toArray(new DataMap[result.size()]);
    }


    /**
     * Can this class be converted to the other with only auto conversions?
     */
    public static boolean isAutoConvertable(AutoConversion[] autoConvs, JavaClass fromCls,
        JavaClass toCls)
    {
        // Arrays are compared by component type after the direct check. A conversion applies when
        // the arrayness is the same on both sides, or when it is scalar-to-scalar and exactly one
        // side is an array.
        if (toCls == null) return false;

        if (toCls.isAssignableFrom(fromCls)) return true; // One to One match

        boolean fromIsArray = fromCls.isArray();
        if (fromIsArray) fromCls = fromCls.getComponentType();
        boolean toIsArray = toCls.isArray();
        if (toIsArray) toCls = toCls.getComponentType();

        if (toCls.isAssignableFrom(fromCls)) return true;

        ReflectionManager reflectMgr = toCls.getReflectionManager();
        // Iterate through conversions to see if any match.
        for (AutoConversion ac : autoConvs)
        {
            // "primitive" in a conversion resolves to void, which is why a void class there
            // matches any primitive.
            setupACObject(ac, reflectMgr);
            JavaClass acFrom = ac.getFromCls();
            JavaClass acTo = ac.getToCls();

            if (((ac.getFromIsArray() == fromIsArray && ac.getToIsArray() == toIsArray) || // Same arrayness
                (!ac.getFromIsArray() && !ac.getToIsArray() && (fromIsArray || toIsArray) && // One is an array
                    fromIsArray != toIsArray)) // and the other isn't
                && (fromCls.isPrimitiveClass() && acFrom.isVoid() || // void = primitive
                acFrom.isAssignableFrom(fromCls)) && // Class
                (toCls.isPrimitiveClass() && acTo.isVoid() || // void = primitive
                (ac.getToIsAbstract() ? acTo.isAssignableFrom(toCls) : // Can use a mapping class?
                    toCls.isAssignableFrom(acTo)))) // Class
                return true;
        }
        return false;
    }


    /**
     * What is the conversion expression required to convert from one class to another using auto conversions.
     */
    public static String convertExpression(AutoConversion[] autoConvs, JavaClass from, JavaClass to)
    {

        // "%1" in the result stands for the source expression. A null result means no conversion
        // was found.
        boolean fromIsArray = from.isArray();
        if (fromIsArray) from = from.getComponentType();
        boolean toIsArray = to.isArray();
        if (toIsArray) to = to.getComponentType();

        // Shortcut
        if (fromIsArray == toIsArray && from.equals(to)) return "%1";

        // Find the best suited auto-conversion for the job.
        AutoConversion bestFit = null;
        for (AutoConversion ac : autoConvs)
        {
            setupACObject(ac, from.getReflectionManager());
            JavaClass acFrom = ac.getFromCls();
            JavaClass acTo = ac.getToCls();
            if (ac.getFromIsArray() == fromIsArray && ac.getToIsArray() == toIsArray
                && // Same arrayness
                (from.isPrimitiveClass() && acFrom.isVoid() || // void = primitive
                acFrom.isAssignableFrom(from)) && // Class
                (to.isPrimitiveClass() && acTo.isVoid() || // void = primitive
                (ac.getToIsAbstract() ? acTo.isAssignableFrom(to) : // Can use a mapping class?
                    to.isAssignableFrom(acTo)))) // Class
            {
                // Find the best fit
                if (to.equals(acTo) && from.equals(acFrom))
                {
                    // That's the one!
                    bestFit = ac;
                    break;
                }
                else
                {
                    // Seek a better fit
                    if (bestFit != null)
                    {
                        bestFit = bestConversion(from, to, bestFit, ac);
                    }
                    else
                    {
                        bestFit = ac;
                    }
                }
            }
        }
        // Plain assignment wins unless the best fit produces exactly the target class.
        if (fromIsArray == toIsArray && to.isAssignableFrom(from)
            && (bestFit == null || !to.equals(bestFit.getToCls()))) return "%1";
        if (bestFit != null)
        {
            // "%2" becomes the concrete target name. For expression "(%2) g(%1)" with target x.Y,
            // the result is "(x.Y) g(%1)".
            if (bestFit.getToIsAbstract()) return bestFit.getExpr().replace("%2", to.getName());
            else return bestFit.getExpr();
        }
        // Expression not found
        // Check for combination conversions
        if (fromIsArray && !toIsArray)
        {
            // from and to are now component types, so the recursion searches scalar conversions.
            // From an array to a scalar the first element is used: "f(%1)" becomes "f(%1[0])".
            String expr = convertExpression(autoConvs, from, to);
            if (expr == null) return null;
            return expr.replace("%1", "%1[0]");
        }
        if (!fromIsArray && toIsArray)
        {
            String expr = convertExpression(autoConvs, from, to);
            if (expr == null) return null;
            // From a scalar to an array the result is wrapped in a one-element array, as in "new
            // x.Y[] {f(%1)}".
            return "new " + to.getName() + "[] {" + expr + "}";
        }
        // No conversion found
        return null;
    }


    /**
     * From two options, select the better fit.
     */
    private static AutoConversion bestConversion(JavaClass from, JavaClass to, AutoConversion conv1,
        AutoConversion conv2)
    {
        // The score is 0 to 2, one point each for an exact from class and an exact to class.
        int sc1 = ((conv1.getFromCls().equals(from) ? 1 : 0) + (conv1.getToCls().equals(to) ? 1
            : 0));
        int sc2 = ((conv2.getFromCls().equals(from) ? 1 : 0) + (conv2.getToCls().equals(to) ? 1
            : 0));
        if (sc2 > sc1) return conv2;
        else if (sc1 > sc2) return conv1;

        // Identical scores. Choose the more specific one.
        if (conv2.getFromCls().isAssignableFrom(conv1.getFromCls()))
        {
            if ((!conv2.getToIsAbstract() && conv1.getToCls().isAssignableFrom(conv2.getToCls())) ||
                (conv2.getToIsAbstract() && conv2.getToCls().isAssignableFrom(conv1.getToCls())))
            {
                return conv1;
            }
        }
        // Can't figure out, just pick one
        return conv2;
    }


    /**
     * Resolved classes are cached on the conversion, tied to the first reflection manager used. A
     * name that resolves to null is tried again on the next call.
     */
    private static void setupACObject(AutoConversion ac, ReflectionManager reflectMgr)
    {
        JavaClass acFrom = ac.getFromCls();
        if (acFrom == null)
        {
            String from = ac.getFrom();
            if (from.equals("primitive")) acFrom = reflectMgr.getNamedClass("void");
            else acFrom = reflectMgr.getNamedClass(ac.getFrom());
            ac.setFromCls(acFrom);
        }
        JavaClass acTo = ac.getToCls();
        if (acTo == null)
        {
            String to = ac.getTo();
            if (to.equals("primitive")) acTo = reflectMgr.getNamedClass("void");
            else acTo = reflectMgr.getNamedClass(ac.getTo());
            ac.setToCls(acTo);
        }
    }


    public static String getClassNameFromFilter(String filter)
    {
        if (filter != null)
        {
            int index = filter.indexOf("::");
            // The class part must be non-empty, so "::f()" gives null.
            if (index > 0)
            {
                return filter.substring(0, index);
            }
        }

        return null;
    }


    public static String getMethodNameFromFilter(String filter)
    {
        if (filter != null)
        {
            int indexOfMethod = filter.indexOf("::") + 2;
            int indexOfParams = filter.indexOf("(");
            if (indexOfMethod > 0 && indexOfMethod < indexOfParams)
            {
                // For "a.B::f (I)" this gives "f".
                return filter.substring(indexOfMethod, indexOfParams).trim();
            }
        }

        return null;
    }


    public static String[] dataPath2Array(String dataPath)
    {
        // StringTokenizer drops empty tokens, so "a::b" and ":a:b:" both give [a, b].
        StringTokenizer st = new StringTokenizer(dataPath, dataPathSepCN);
        List<String> list = new ArrayList<String>();
        while (st.hasMoreTokens())
        {
            list.add(st.nextToken());
        }
        return list.toArray(new String[list.size()]);
    }


    public static boolean isDataPath(String name)
    {
        return (name.indexOf(dataPathSepCN) >= 0);
    }


    /**
     * Follows "a:b:c" through attribute types and returns the collection type of the last
     * attribute. It stops at the first segment that does not resolve, and an unknown last
     * attribute gives Object. On an exception it returns null, unlike getDataPathType.
     */
    public static JavaClass getDataPathCollType(ReflectionManager reflectMgr, JavaClass cls,
        String dataPath)
    {
        if (cls == null) return reflectMgr.getNamedClass(ReflectionManagerBase.objectClsStrCN);
        JavaClass atrType = null; // belongs to result
        try
        {
            String path = dataPath;
            int index;
            String atrName = null;
            while ((index = path.indexOf(dataPathSepCN)) >= 0)
            {
                atrName = path.substring(0, index); // before sep
                JavaAttribute atrProp = cls.getAttribute(atrName);
                if (atrProp == null)
                {
                    break; // path cannot be followed further
                }
                cls = atrProp.getType();
                path = path.substring(index + 1); // after sep
                atrName = path;
            }
            JavaAttribute atrProp = cls.getAttribute(atrName);
            if (atrProp != null) atrType = atrProp.getCollectionType();
            else
                atrType = reflectMgr.getNamedClass(ReflectionManagerBase.objectClsStrCN);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return atrType;
    }


    // Find the type of a data path, ie. an attribute of an attribute
    // If it can't find it then return an Object reference
    public static JavaClass getDataPathType(ReflectionManager reflectMgr, JavaClass cls, String dataPath)
    {
        // A null class or an unresolved path gives Object rather than null.
        if (cls == null) return reflectMgr.getNamedClass(ReflectionManagerBase.objectClsStrCN);
        JavaClass atrType = null; // belongs to result
        try
        {
            String path = dataPath;
            int index;
            String atrName = null;
            while ((index = path.indexOf(dataPathSepCN)) >= 0)
            {
                atrName = path.substring(0, index); // before sep
                JavaAttribute atrProp = cls.getAttribute(atrName);
                if (atrProp == null)
                {
                    break; // path cannot be followed further
                }
                cls = atrProp.getType();
                path = path.substring(index + 1); // after sep
                atrName = path;
            }
            JavaAttribute atrProp = cls.getAttribute(atrName);
            if (atrProp != null) atrType = atrProp.getType();
            if (atrType == null) atrType = reflectMgr.getNamedClass(ReflectionManagerBase.objectClsStrCN);
        }
        catch (Exception e)
        {
            System.err.println(LStr.make("msgDMDataPathProcessingException", dataPath,
                cls.getName(), e.getMessage()).toString());
            e.printStackTrace(System.err);
            atrType = reflectMgr.getNamedClass(ReflectionManagerBase.objectClsStrCN);
        }
        return atrType;
    }

    public static String getPackage(final DataMap dataMap)
    {
        final String name = dataMap.getObjName();
        final int lastDot = name.lastIndexOf(".");
        // For "a.b.M" this returns "a.b". A name with no dot, or whose only dot is first, gives
        // "".
        if (lastDot < 1)
        { // 0 - default package, -1 no package
            return "";
        }
        return name.substring(0, lastDot);
    }

    public static String getNameNoPackage(final DataMap dataMap)
    {
        final String name = dataMap.getObjName();
        final int lastDot = name.lastIndexOf(".");
        // For "a.b.M" this returns "M". A name with no dot, or whose only dot is first, is
        // returned unchanged.
        if (lastDot < 1)
        { // 0 - default package, -1 no package
            return name;
        }
        return name.substring(lastDot + 1, name.length());
    }

    public static DataMap[] getDataMapReferences(FileRepository rep, DataMap dataMap)
        throws RepositoryException
    {
        final ArrayList<DataMap> foundDataMaps = new ArrayList<DataMap>();
        final String[] allDataMaps = rep.queryDataMapNames();
        for (final String dataMapName : allDataMaps)
        {
            // Unlike the other repository scans, a load failure here propagates instead of being
            // skipped.
            final DataMap loadedMap = rep.loadDataMap(dataMapName);
            if (loadedMap.isDataMapReferenced(dataMap))
            {
                foundDataMaps.add(loadedMap);
            }
        }
        return foundDataMaps.toArray(new DataMap[0]);
    }

}
