package com.mellano.aif.genmodel;

import mellano.epi.datamanager.Direction;
import mellano.epi.datamanager.ValueMapKind;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.ContextInfo;
import com.mellano.aif.datamodel.ValueMap;
import com.mellano.aif.datamodel.postmapping.GEN_Buffer;
import com.mellano.aif.datamodel.postmapping.SnapDataMap;
import com.mellano.aif.event.ProgressEventDispatcher;
import com.mellano.aif.reflect.JavaAttribute;
import com.mellano.aif.reflect.JavaClass;
import com.mellano.aif.reflect.JavaMethod;
import com.mellano.aif.reflect.ReflectionManager;
import com.mellano.aif.reflect.ReflectionManagerBase;
import java.io.File;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PMG_MthdGenerator extends ProgressEventDispatcher {
    private ReflectionManager reflectMgr = null;

    /**
     * Extracts the value of attribute `strAttribute` from the
     * String passed. It returns only the data inside the quotation marks,
     * with leading and trailing blanks removed.
     * @param s         The String to get the attribute out of
     * @param strAttribute Name of the attribute to extract
     * @return  The trimmed value of the attribute, or an empty string if it is not found.
     */

    protected static String extractAttribute(String s, String strAttribute)
    {
        try
        {
            String strAttrString = strAttribute + "=\"";
            int idxTitleStart = s.indexOf(strAttrString);

            if (idxTitleStart == -1 ) return "";

            int nAttrLen = strAttrString.length();

            idxTitleStart += nAttrLen;
            int idxTitleEnd = s.indexOf("\"",idxTitleStart);

            if (idxTitleEnd == -1) {
                idxTitleEnd = s.indexOf("\"/>");
            }

            if (idxTitleEnd == -1) return "";

            String description = s.substring(idxTitleStart, idxTitleEnd);
            return description.trim();

        }
        catch (Exception e) {
            return "";
        }
    }

    private String getFullXmlFileName(String outDir, String xmlFileName) {
        File outDirFile = new File(outDir);
        File xmlDirFile = new File(outDirFile, "xml");
        if (!xmlDirFile.exists()) {
            xmlDirFile.mkdirs();
        }
        return new File(xmlDirFile, xmlFileName).getAbsolutePath();
    }

    private static class PMG_Constants {
        private static final int PMG_nullErrCN = 0;
        private static final int PMG_clsNotFoundErrCN = 2;
        private static final int PMG_relDMapErrCN = 12;
        private static final int PMG_vMapErrCN = 14;
        private static final int PMG_vMapThisAtrErrCN = 15;
        private static final int PMG_filterErrCN = 16;

        private static final int PMG_nonXmlVMapCN = 0;
        private static final int PMG_intToDomXmlVMapCN = 1;
        private static final int PMG_domToIntXmlVMapCN = 2;
        private static final int PMG_xmlVMapCN = 3;

        private static final String ApplierClsForCN = "ApplierClsFor_";
        private static final String DefaultPackageNameCN = "mellano.valuemap";
        private static final String PartialPackageNameCN = "valuemap";

        private static final String collectionClsCN = "java.util.Collection";
        private static final String utilDateClsCN = "java.util.Date";
        private static final String encodedStrClsCN = "mellano.epi.domains.EncodedStringType$EncodedString";
        private static final String xmlElmntClsCN = "mellano.epi.xml.internal.XmlElementCls";

        private static final String ThisAtrNm_origCN = "[this]";
        private static final String ThisAtrNameCN = "this";
        private static final String ClsAtrNm_origCN = "[Class]";
        private static final String ClsAtrNameCN = "Class";

        private static final String bizObjIntrfCN = "mellano.epi.reflect.BusinessObject";
        private static final String objectClsCN = "java.lang.Object";
        private static final String stringClsCN = "java.lang.String";
        private static final String byteClsCN = "java.lang.Byte";
        private static final String shortClsCN = "java.lang.Short";
        private static final String intClsCN = "java.lang.Integer";
        private static final String longClsCN = "java.lang.Long";
        private static final String floatClsCN = "java.lang.Float";
        private static final String doubleClsCN = "java.lang.Double";
        private static final String boolClsCN = "java.lang.Boolean";
        private static final String charClsCN = "java.lang.Character";

        private static final String fromObjCN = "fromObj";
        private static final String toObjCN = "toObj";
        private static final String ithFromObjsCN = "fromObjs[i]";
        private static final String dfltCntxNmCN = "\"contextObj\"";
        private static final String sourceCN = "\"Source\"";
        private static final String elementCN = "\"Element\"";
        private static final String exprRtnCN = "exprRtn";
        private static final String exprCN = "expr";
        private static final String condExprCN = "condExpr";
        private static final String condExprRtnCN = "condExprRtn";
        private static final String ExprTrueCN = "true";
        private static final String ExprZeroCN = "0";

        private static final String zeroSpaceStrCN = "";
        private static final String threeSpaceStrCN = "   ";
        private static final String sixSpaceStrCN =      "      ";
        private static final String nineSpaceStrCN =    "         ";
        private static final String twSpaceStrCN =     "            ";
        private static final String fifteenSpacrStr =  "               ";
        private static final String intfSuffixCN = "AugInt";
        private static final String isPrefixCN = "is";
        private static final int indx4XmlMapMthd = -1;

        private static final String UNKNOWN_INT_VALUE_VANILLA = "__unknownIntCN";
        private static final String UNKNOWN_INT_VALUE_OMS = "mellano.oms.infra.Uti.unknownIntCN";
        private static      String UnknownIntValue           = UNKNOWN_INT_VALUE_VANILLA ;
        private static final String UNKNOWN_DBL_VALUE_VANILLA = "__unknownDblCN";
        private static final String UNKNOWN_DBL_VALUE_OMS = "mellano.oms.infra.Uti.unknownDoubleCN";
        private static      String UnknownDblValue            = UNKNOWN_DBL_VALUE_VANILLA ;
        private static final String UNKNOWN_CMPR_EXPR_VANILLA = "isUnknown( ";
        private static final String UNKNOWN_CMPR_EXPR_OMS = "mellano.oms.infra.Uti.unknown( ";
        private static      String UnknownCompExpr = UNKNOWN_CMPR_EXPR_VANILLA;
        private static final String UNKNOWN_HELPER_METHODS =
              "   private static final int __unknownIntCN = (Integer.MIN_VALUE + 1);\n"
            + "   private static final double __unknownDblCN = Double.NaN;\n"
            + "\n"
            + "   private static boolean\n"
            + "   isUnknown( int val)\n"
            + "   {\n"
            + "      return (val == __unknownIntCN);\n"
            + "   }\n"
            + "\n"
            + "   private static boolean\n"
            + "   isUnknown( double val)\n"
            + "   {\n"
            + "      return Double.isNaN( val);\n"
            + "   }\n"
            + "\n";

        private static final String EXPR_HELPER = "mellano.epi.mapping.ExprHelper";

        private static final String[] primitiveObjectClasses = new String[] {
                "java.lang.Boolean",
                "java.lang.Byte",
                "java.lang.Character",
                "java.lang.Double",
                "java.lang.Float",
                "java.lang.Integer",
                "java.lang.Long",
                "java.lang.Short",
                "java.lang.String" };

        private static final String agmntSfxCN = "Aug";
        private static final String xmlSymbolicFilterCN = "mellano.epi.datamanager.xmldatastore.filter.FilterUtility::symbolicMap(Ljava.lang.Object;Ljava.lang.Object;)V";
        private static final int unknownMthIndxCN = -2;

        private static String normalizeStr(String s) {
            if (s != null && s.length() == 0) s = null;
            return s;
        }

        private static String DIRECTION(Direction direction) {
            return direction.toString() + "CN";
        }
    }

    private static class PMG_DMapData {
        SnapDataMap dMap;
        String mapName;
        String applierClsName;
        String packageName;
        boolean iterative;
        boolean mapsXmlElmntCls;
        String domClsName;
        String intClsName;
        String rMapDomClsName;
        boolean skipUnknowns;
        String rMapIntClsName;
        boolean needSetKeyAtrFunc;
        JavaAttribute relVMapIntAtr;
        JavaAttribute intAtrOfPkMapInRelMap;
        JavaClass domCls;
        JavaClass intCls;
        boolean needFkToObjFunc;
        boolean mapsBizObjCls = true;
        boolean isResultSetMap;
        GEN_Buffer ctxVars = new GEN_Buffer();
        String intPageSize;
        String domPageSize;
        String intPageNum;
        String domPageNum;
        String intPageCond;
        String domPageCond;
        ReflectionManager reflectMgr;
        private Map<String, String> datapathsMethods = new HashMap<String, String>();
        private GEN_Buffer datapathsBuf = new GEN_Buffer();

        private int setDMapInfo(SnapDataMap dMap, ReflectionManager reflectMgr) throws AIFDataMapException {

            this.dMap = dMap;
            // Qualified class name has package with it
            this.mapName = dMap.getObjName();
            int split = mapName.lastIndexOf('.');
            if( split != -1) {
                String packagePartOfMapName = mapName.substring(0, split);
                String NamePartOfMapName = mapName.substring(split + 1);
                this.packageName = packagePartOfMapName + "." + PMG_Constants.PartialPackageNameCN;
                this.applierClsName = PMG_Constants.ApplierClsForCN + NamePartOfMapName;
            }else {
                //mapName with no package name.
                this.packageName = PMG_Constants.DefaultPackageNameCN;
                this.applierClsName = PMG_Constants.ApplierClsForCN + mapName;
            }

            this.intClsName = dMap.getIntermediateClass();
            this.domClsName = dMap.getDomainClass();
            this.domCls = dMap.getBizClass();
            this.reflectMgr = reflectMgr;
            if( domCls == null) {
                throw new AIFDataMapException( dMap, null,
                    LStr.make( "msgPMCannotFindClass", this.domClsName).toString());
            }
            if( Modifier.isAbstract( domCls.getModifiers()) &&
                (reflectMgr.getNamedClass( ReflectionManagerBase.dmObjIntrfStrCN) != null) &&
                reflectMgr.getNamedClass( ReflectionManagerBase.dmObjIntrfStrCN).isAssignableFrom( domCls) ) {
                // The domain class is abstract, so will map to the augmentation interface
                this.domClsName = this.domClsName + PMG_Constants.intfSuffixCN;
                this.mapsBizObjCls = true;
            } else {
                this.mapsBizObjCls = false;
            }

            this.intCls = dMap.getIntClass();
            if( intCls == null) {
                throw new AIFDataMapException( dMap, null,
                    LStr.make( "msgPMCannotFindClass", this.intClsName).toString());
            }
            if( reflectMgr.getNamedClass(
                    ReflectionManagerBase.xmlElmntClsStrCN).isAssignableFrom(
                            this.intCls)) {
                this.mapsXmlElmntCls = true;
            }
            this.iterative = isItrtvDMap(dMap);
            SnapDataMap rMap = (SnapDataMap )dMap.getRelationMap();
            if( rMap != null) {
                this.rMapDomClsName = rMap.getDomainClass();
                this.rMapIntClsName = rMap.getIntermediateClass();
                if( rMapIntClsName != null && !this.intClsName.equals( rMapIntClsName)) {
                    JavaClass rMapDomCls = rMap.getBizClass();
                    if( !reflectMgr.getNamedClass(
                            ReflectionManagerBase.dmObjIntrfStrCN).
                                isAssignableFrom( rMapDomCls)) {
                        throw new AIFDataMapException( dMap, null,
                            LStr.make( "msgPMInvalidDMRelVMNotSameAsIntClassFirstCond",
                                    dMap.toString(), PMG_Constants.bizObjIntrfCN).toString());
                    }
                    if( findVMapByKind( rMap, ValueMapKind.pkMapCN) == null) {
                        throw new AIFDataMapException( dMap, null,
                            LStr.make( "msgPMInvalidDMRelVMNotSameAsIntClassSecondCond",
                                    dMap.toString(), PMG_Constants.bizObjIntrfCN).toString());
                    }
                    if( setKeyAtrs() != 0) {
                        return PMG_Constants.PMG_relDMapErrCN;
                    }
                    needSetKeyAtrFunc = true;
                }
            }
            skipUnknowns = dMap.getSkipUnknowns();
            isResultSetMap = dMap.getIsResultSetMap();
            ContextInfo[] contexts = dMap.getContexts();
            if( contexts != null) {
                for( int i = 0; i < contexts.length; i++) {
                    ContextInfo ctx = contexts[i];
                    String name = ctx.getName();
                    String type = ctx.getType();
                    ctxVars.append( PMG_Constants.sixSpaceStrCN + type + " " + name
                            + " = (" + type + ")DataMapper.getMapContext( \""
                            + name + "\");\n"
                            + "      if( " + name + " == null) {\n");
                    if( ctx.getDefaultValue() != null) {
                        ctxVars.append( PMG_Constants.nineSpaceStrCN + name
                                + " = " + ctx.getDefaultValue() + ";\n");
                    } else {
                        ctxVars.append(PMG_Constants.nineSpaceStrCN
                                + "throw new MissingMapContextException( \""
                                + name + "\");\n");
                    }
                    ctxVars.append( "      }\n");
                }
            }

            this.intPageCond = dMap.getIntPageCondition();
            this.intPageCond = PMG_Constants.normalizeStr(intPageCond);
            this.intPageSize = dMap.getIntPageSize();
            this.intPageSize = PMG_Constants.normalizeStr(intPageSize);
            this.intPageNum = dMap.getIntPageNumber();
            this.intPageNum = PMG_Constants.normalizeStr(intPageNum);
            this.domPageCond = dMap.getDomPageCondition();
            this.domPageCond = PMG_Constants.normalizeStr(domPageCond);
            this.domPageSize = dMap.getDomPageSize();
            this.domPageSize = PMG_Constants.normalizeStr(domPageSize);
            this.domPageNum = dMap.getDomPageNumber();
            this.domPageNum = PMG_Constants.normalizeStr(domPageNum);

            return 0;
        }

        private int setKeyAtrs() throws AIFDataMapException
        {
            ValueMap relVMap = findVMapByKind( dMap, ValueMapKind.relationalCN);
            if( relVMap == null) {
                throw new AIFDataMapException( this.dMap, null,
                    LStr.make( "msgPMCannotFindRelVM", this.dMap.toString()).toString());
            }
            String relVMapIntAtrName = relVMap.getIntermediateAtrs()[0];
            relVMapIntAtr = findProperty( intCls, relVMapIntAtrName);
            if( relVMapIntAtr == null) {
                throw new AIFDataMapException( this.dMap, null,
                    LStr.make( "msgPMCannotFindAttr", relVMapIntAtrName,
                            intCls.getName()).toString());
            }

            SnapDataMap rDMap = (SnapDataMap )dMap.getRelationMap();
            if( rDMap == null) {
                throw new AIFDataMapException( this.dMap, null,
                    LStr.make( "msgPMRelMapUnknown", this.dMap.toString()).toString());
            }

            ValueMap pkMap = findVMapByKind( rDMap, ValueMapKind.pkMapCN);
            if( pkMap == null) {
                throw new AIFDataMapException( this.dMap, null,
                    LStr.make( "msgPMCannotPrimKeyInRelMap", rDMap.toString(),
                            this.dMap.toString()).toString());
            }
            String keyAtrName = pkMap.getIntermediateAtrs()[0];
            JavaClass relMapIntCls = reflectMgr.getNamedClass( rMapIntClsName);
            intAtrOfPkMapInRelMap = findProperty( relMapIntCls, keyAtrName);
            if( intAtrOfPkMapInRelMap == null) {
                throw new AIFDataMapException( this.dMap, null,
                    LStr.make( "msgPMCannotFindAttr", keyAtrName,
                            relMapIntCls.getName()).toString());
            }

            if( !intAtrOfPkMapInRelMap.getType().equals( relVMapIntAtr.getType())) {
                throw new AIFDataMapException( this.dMap, null,
                    LStr.make( "msgPMIntAttrNoMatchPrimKey", relVMap.toString(),
                            pkMap.toString()).toString());
            }

            return 0;
        }

        private String readDataPath(String fromClsName, String fromObj, String datapath, JavaClass type)
        {
            String key = "read$" + fromClsName + "$" + datapath;
            String template = this.datapathsMethods.get(key);
            if (template == null) {
                template = genReadDataPath(fromClsName, datapath, type);
                this.datapathsMethods.put(key, template);
            }
            return template.replace("%1", fromObj);
        }

        private String writeDataPath(String toObjClsName, String datapath, String value)
        {
            GEN_Buffer buf = new GEN_Buffer();
            writeDataPath(buf, toObjClsName, datapath, value);
            return buf.toString();
        }

        private void writeDataPath(GEN_Buffer buf, String toObjClsName, String datapath, String value) {
            // Allocate objects for containment if necessary
            String initPath = prepareDataPath(toObjClsName, "toObj", datapath);
            if (initPath != null) {
                buf.append(initPath + ";\n      ");
                buf.indent();
            }
            buf.append("toObj");
            String[] names = datapath.split(String.valueOf(':'));
            int last = names.length - 1;
            JavaClass cls = reflectMgr.getNamedClass(toObjClsName);
            for (int i = 0; i < last; i++) {
                JavaMethod getter = cls.getGetter(names[i]);
                if (getter != null) {
                    buf.append(".").append(getter.getName()).append("()");
                } else {
                    buf.append(LStr.make("msgPMNoGetter", cls.getName(), names[i]).toString());
                    break;
                }
                cls = getter.getReturnType();
            }
            buf.append(".set").append(names[last]).append("( ").append(value).append(");\n");
        }

        private String prepareDataPath(String clsName, String myObj, String datapath)
        {
            if (VAM.isDataPathAtr(datapath)) {
                String shortPath = datapath.substring(0, datapath.lastIndexOf(':'));
                String key = "prep$" + clsName + "$" + shortPath;
                String template = this.datapathsMethods.get(key);
                if (template == null) {
                    template = genPrepareDataPath(clsName, datapath);
                    this.datapathsMethods.put(key, template);
                }
                return template.replace("%1", myObj);
            }
            return null;
        }

        private String genReadDataPath(String clsName, String datapath, JavaClass type)
        {
            String nullExpr = PMG_MthdGenerator.getConvExprForNull(type, false);
            String mthName = clsName.replace('.', '_') + '_' + datapath.replace(':', '_');
            datapathsBuf.append("   private static " + type.getName() + " read_" + mthName + "( " + clsName + " obj) {\n");
            datapathsBuf.append("      " + type.getName() + " value = " + nullExpr + ";\n");
            JavaClass cls = reflectMgr.getNamedClass(clsName);
            List<String> names = new ArrayList<String>(Arrays.asList(datapath.split(String.valueOf(':'))));
            genIfGetNotNull(cls, "obj", names, "      ");
            datapathsBuf.append("      return value;\n");
            datapathsBuf.append("   }\n\n");
            return "read_" + mthName + "(%1)";
        }

        private void genIfGetNotNull(JavaClass cls, String objExpr, List<String> names, String indent)
        {
            String atrName = names.remove(0);
            JavaMethod getter = cls.getGetter(atrName);
            if (getter != null) {
                objExpr = objExpr + "." + getter.getName() + "()";
                // the path ends here
                if (names.isEmpty()) {
                    datapathsBuf.append(indent + "value = " + objExpr + ";\n");
                } else {
                    datapathsBuf.append(indent + "if( " + objExpr + " != null) {\n");
                    genIfGetNotNull(getter.getReturnType(), objExpr, names, indent + "   ");
                    datapathsBuf.append(indent + "}\n");
                }
            } else {
                datapathsBuf.append(LStr.make("msgPMNoGetter", cls.getName(), atrName).toString());
            }
        }

        private String genPrepareDataPath(String clsName, String datapath)
        {
            int idx = datapath.indexOf(':');
            String atrName = datapath.substring(0, idx);
            JavaClass cls = reflectMgr.getNamedClass(clsName);
            JavaMethod getter = cls.getGetter(atrName);
            if (getter == null) {
                return LStr.make("msgPMNoGetter", clsName, atrName).toString();
            }
            JavaClass atrType = getter.getReturnType();
            String rest = datapath.substring(idx + 1);
            String initRest = prepareDataPath(atrType.getName(), "obj." + getter.getName() + "()", rest);
            String shortPath = datapath.substring(0, datapath.lastIndexOf(':'));
            String mthName = clsName.replace('.', '_') + '_' + shortPath.replace(':', '_');
            datapathsBuf.append("   private static void prepare_" + mthName + "( " + clsName + " obj) {\n" );
            // Add the if statement to see if we need to perform any of this.
            datapathsBuf.append("      if( obj." + getter.getName() + "() == null) {\n");
            datapathsBuf.append("         obj.set" + atrName + "( new " + atrType.getName() + "());\n");
            datapathsBuf.append("      }\n");
            if (initRest != null) {
                datapathsBuf.append("      ").append(initRest).append(";\n");
            }
            datapathsBuf.append("   }\n\n");
            return "prepare_" + mthName + "(%1)";
        }
    }
}
