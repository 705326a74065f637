package com.mellano.aif.genmodel;

import mellano.epi.datamanager.Direction;
import mellano.epi.datamanager.ValueMapKind;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.DefaultValue;
import com.mellano.aif.datamodel.Validation;
import com.mellano.aif.datamodel.postmapping.GEN_Buffer;
import com.mellano.aif.datamodel.postmapping.SnapDataMap;
import com.mellano.aif.event.ProgressEventDispatcher;
import com.mellano.aif.reflect.JavaClass;
import com.mellano.aif.reflect.ReflectionManager;
import com.mellano.aif.reflect.ReflectionManagerBase;

public class PMG_MthdGenerator extends ProgressEventDispatcher {

    private ReflectionManager reflectMgr = null;

    /**
     * This unique id is assigned to each generated method. It is stored in SnapDataMap.
     */
    private static int currMthdId = 1;

    private GEN_Buffer vMapMthdsBuf = new GEN_Buffer();

    /**
     * The code buffer which contains the case statements for calling the generated methods from the applier's
     * apply method.
     */
    private GEN_Buffer applyMthdCaseBuf = new GEN_Buffer();

    private PMG_DMapData dmapInfo;

    private PMG_VMapData vmapInfo;

    private PMG_MthdData mthdInfo;

    private boolean doUnknownSpecial;

    /**
     * This method is invoked while generating the transformation code to prepare the input validation code.
     */
    private int genValidationMethod(SnapDataMap dMap, String clsName, Validation[] vals, int side) {
        GEN_Buffer atrValidations = new GEN_Buffer();
        String mapName = dMap.getObjName();
        Validation thisValidation = null;
        for (int i = 0; i < vals.length; i++) {
            Validation validation = vals[i];
            String atrName = validation.getName();
            String expr = validation.getExpr();
            String escaped = EscapedString(expr);

            if (atrName.equals("this")) {
                thisValidation = validation;
                continue;
            }

            atrValidations.append("      try {\n");
            atrValidations.append("         " + expr + ";\n");
            atrValidations.append("      } catch( Throwable t) {\n");
            atrValidations.append("         errors.add( new ValidationErrorInfo( \"" + atrName + "\", \"" + escaped
                    + "\", t));\n");
            atrValidations.append("      }\n");
        }

        if (atrValidations.length() > 0) {
            int mthdIndex = currMthdId++;
            vMapMthdsBuf.append("\n\n");
            vMapMthdsBuf.append("   public static void\n");
            vMapMthdsBuf.append("   atrvalidation" + mthdIndex + "( " + clsName + " myObj)\n");
            vMapMthdsBuf.append("      throws ValidationException\n");
            vMapMthdsBuf.append("   {\n");
            vMapMthdsBuf.append("      java.util.List errors = new java.util.ArrayList();\n");
            vMapMthdsBuf.append(dmapInfo.ctxVars.toString());
            vMapMthdsBuf.append(atrValidations.toString());
            vMapMthdsBuf.append("      if( ! errors.isEmpty()) {\n");
            vMapMthdsBuf.append("         throw new ValidationException( DataMap.find( \"" + mapName
                    + "\"), errors);\n");
            vMapMthdsBuf.append("      }\n");
            vMapMthdsBuf.append("   }\n");

            applyMthdCaseBuf.append("         case " + mthdIndex + ":\n");
            applyMthdCaseBuf.append("            atrvalidation" + mthdIndex + "( (" + clsName + ")src);\n");
            applyMthdCaseBuf.append("            return null;\n");

            // Capture the method index in the data map
            if (side == 0)
                dMap.setBizValidAtrsIndex(mthdIndex);
            else
                dMap.setIntValidAtrsIndex(mthdIndex);
        }

        if (thisValidation != null) {
            int mthdIndex = currMthdId++;
            String expr = thisValidation.getExpr();
            String escaped = EscapedString(expr);

            vMapMthdsBuf.append("\n\n");
            vMapMthdsBuf.append("   public static void\n");
            vMapMthdsBuf.append("   objvalidation" + mthdIndex + "( " + clsName + " myObj)\n");
            vMapMthdsBuf.append("      throws ValidationException\n");
            vMapMthdsBuf.append("   {\n");
            vMapMthdsBuf.append(dmapInfo.ctxVars.toString());
            vMapMthdsBuf.append("      ValidationErrorInfo error = null;\n");
            vMapMthdsBuf.append("      try {\n");
            vMapMthdsBuf.append("         " + expr + ";\n");
            vMapMthdsBuf.append("      } catch( Throwable t) {\n");
            vMapMthdsBuf.append("         error = new ValidationErrorInfo( \"this\", \"" + escaped + "\", t);\n");
            vMapMthdsBuf.append("      }\n");
            vMapMthdsBuf.append("      if( error != null) {\n");
            vMapMthdsBuf.append("         throw new ValidationException( DataMap.find( \"" + mapName + "\"), error);\n");
            vMapMthdsBuf.append("      }\n");
            vMapMthdsBuf.append("   }\n");

            applyMthdCaseBuf.append("         case " + mthdIndex + ":\n");
            applyMthdCaseBuf.append("            objvalidation" + mthdIndex + "( (" + clsName + ")src);\n");
            applyMthdCaseBuf.append("            return null;\n");

            // Capture the method index in the data map
            if (side == 0)
                dMap.setBizValidObjIndex(mthdIndex);
            else
                dMap.setIntValidObjIndex(mthdIndex);
        }
        return 0;
    }

    /**
     * This method is invoked while generating the transformation code to prepare the default values code.
     */
    private int genDefaultValueMethod(SnapDataMap dMap, String clsName, DefaultValue[] defs, int side) {

        int mthdIndex = currMthdId++;
        vMapMthdsBuf.append("\n\n");
        vMapMthdsBuf.append("   public static void\n");
        vMapMthdsBuf.append("   defaultValues" + mthdIndex + "( " + clsName + " myObj)\n");
        vMapMthdsBuf.append("      throws Exception\n");
        vMapMthdsBuf.append("   {\n");
        vMapMthdsBuf.append(dmapInfo.ctxVars.toString());
        for (int i = 0; i < defs.length; i++) {
            DefaultValue defValue = defs[i];
            // Initialize the parent path when setting a default value for an embedded attribute
            boolean isInitialized = defValue.getisInitialized();
            if (isInitialized) {
                String atrName = defValue.getName();
                String initStmt = dmapInfo.prepareDataPath(clsName, "myObj", atrName);
                if (initStmt != null) {
                    vMapMthdsBuf.append("      ").append(initStmt).append(";\n");
                }
            }
            String expr = defValue.getExpr();
            vMapMthdsBuf.append("      " + expr + ";\n");
        }
        vMapMthdsBuf.append("   }\n");

        applyMthdCaseBuf.append("         case " + mthdIndex + ":\n");
        applyMthdCaseBuf.append("            defaultValues" + mthdIndex + "( (" + clsName + ")src);\n");
        applyMthdCaseBuf.append("            return null;\n");

        // Capture the method index in the data map
        if (side == 0)
            dMap.setBizDefValueIndex(mthdIndex);
        else
            dMap.setIntDefValueIndex(mthdIndex);
        return 0;
    }

    /**
     * This method sets the method's call string and emits the method signature.
     */
    private void setMthdCallStrAndEmitTypeAndSig() {
        vMapMthdsBuf.right("\n\n");
        if (mthdInfo.isMthdTypeVoid) {
            vMapMthdsBuf.indent("public static void\n");
        }
        else {
            vMapMthdsBuf.indent("public static Object\n");
        }
        String fromClsName = mthdInfo.fromClsName;
        if (mthdInfo.isResultSetMap) {
            fromClsName = "java.sql.ResultSet";
        }
        vMapMthdsBuf.indent(mthdInfo.mthdName);
        vMapMthdsBuf.append("( ");
        if (!mthdInfo.isMthdTypeVoid) {
            vMapMthdsBuf.append(fromClsName + " fromObj)\n");
            mthdInfo.mthdCallStr = "return " + dmapInfo.applierClsName + "." + mthdInfo.mthdName + "( (" + fromClsName
                    + ")src);";
        }
        else {
            if (dmapInfo.iterative && vmapInfo.vMapKind != ValueMapKind.iteratorCN && !vmapInfo.one2OneRltnShpMap) {
                String jObjClsName = "java.lang.Object";
                if (mthdInfo.direction == Direction.intermediateToBizCN) {
                    vMapMthdsBuf.append(jObjClsName + "[] fromObjs, " + mthdInfo.toClsName + " toObj)\n");
                    mthdInfo.mthdCallStr = new StringBuilder().append(dmapInfo.applierClsName).append(".")
                            .append(mthdInfo.mthdName).append("( (").append(jObjClsName).append("[])src, (")
                            .append(mthdInfo.toClsName).append(")trg);\n")
                            .append("            return null;").toString();
                }
                else {
                    vMapMthdsBuf.append(fromClsName + " fromObj, " + jObjClsName + "[] toObjs)\n");
                    mthdInfo.mthdCallStr = new StringBuilder().append(dmapInfo.applierClsName).append(".")
                            .append(mthdInfo.mthdName).append("( (").append(fromClsName).append(")src, (")
                            .append(jObjClsName).append("[])trg);\n").append("            return null;").toString();
                }

            }
            else {
                vMapMthdsBuf.append(fromClsName + " fromObj, " + mthdInfo.toClsName + " toObj)\n");
                mthdInfo.mthdCallStr = new StringBuilder().append(dmapInfo.applierClsName).append(".")
                        .append(mthdInfo.mthdName).append("( (").append(fromClsName).append(")src, (")
                        .append(mthdInfo.toClsName).append(")trg);\n").append("            return null;").toString();
            }
        }
        vMapMthdsBuf.append("      throws Exception\n");
        vMapMthdsBuf.left();
    }

    /**
     * This method emits the method body for the property mapping method.
     */
    private int emitMethodBody() throws AIFDataMapException {
        int rtn = 0;
        vMapMthdsBuf.right("{\n");
        if (vmapInfo.vMapKind == ValueMapKind.relationalCN) {
            if (!mthdInfo.isMthdTypeVoid) {
                // Internal error. Relational map method is never gonna return result
                return 14;
            }
            rtn = emitRelFuncBodyNoBrkt();
        }
        else if (dmapInfo.iterative && vmapInfo.isXmlVMap == 0 && !vmapInfo.one2OneRltnShpMap
                && vmapInfo.vMapKind != ValueMapKind.iteratorCN) {
            if (!mthdInfo.isMthdTypeVoid) {
                // Internal error. Iterative data map method is never gonna return result
                return 14;
            }
            rtn = emitItrtvFilterCall();
        }
        else if (mthdInfo.filter == null && (mthdInfo.fltrExpr == null || mthdInfo.isJavaExpr)) {
            // Check for the mapping type.
            // If it is a Foreign Key type map, generate all code other than method signature and call.
            // If it is not a Foreign Key type map, generate the remaining code(other than the method call).
            if (vmapInfo.vMapKind == ValueMapKind.fkMapCN) {
                if (!mthdInfo.isMthdTypeVoid) {
                    // Internal error. Foreign key map method is never gonna return result
                    return 14;
                }
                rtn = emitFKeyFuncBodyNoBrkt();
            }
            else {
                rtn = emitSetOrRtnStmtNoFilter();
            }
        }
        else if (mthdInfo.filter != null) {
            String str4ToObj = "toObj";
            String str4FromObj = "fromObj";
            if (mthdInfo.direction == Direction.intermediateToBizCN) {
                str4ToObj = "(" + dmapInfo.domCls.getName() + ")toObj";
            }
            if (mthdInfo.needLooping()) {
                str4FromObj = "myElement";
            }

            GEN_Buffer filterExpr = genFilterCallExpr(str4FromObj, str4ToObj);
            rtn = emitSetOrRtnStmtWithFilter(filterExpr);
            if (filterExpr != null) {
                filterExpr = null;
            }
        }
        else {
            GEN_Buffer exprExpr = genFltrExprStatements("fromObj", "toObj", "expr", "exprVal");
            vMapMthdsBuf.append(exprExpr.toString());
            if (exprExpr != null) {
                exprExpr = null;
            }
        }
        vMapMthdsBuf.indent("}\n");
        vMapMthdsBuf.left();
        vMapMthdsBuf.reset();
        return rtn;
    }

    /**
     * This method emits the method body for calling the filter method for an iterative one-to-one data map.
     * Only the intermediate-to-biz direction is supported.
     *
     * @throws AIFDataMapException if the code can't be generated or the direction is not intermediate-to-biz
     */
    private int emitItrtvFilterCall() throws AIFDataMapException {

        int rtn = 0;
        String convExpr = null;
        String convExpr4Null = null;
        String getExpr = null;
        String str4FromObj = null;
        String str4ToObj = null;

        if (mthdInfo.direction == Direction.intermediateToBizCN) {
            str4FromObj = new StringBuilder().append("((").append(mthdInfo.fromClsName).append(")")
                    .append("fromObjs[i]").append(")").toString();

            vMapMthdsBuf.right();

            // Declare the temporary collection of target elements
            if (mthdInfo.filter == null || !mthdInfo.filter.isFilterVoidType) {
                vMapMthdsBuf.indent();
                if (reflectMgr.getNamedClass(ReflectionManagerBase.listSetClsStrCN).isAssignableFrom(mthdInfo.toAtrType)) {
                    vMapMthdsBuf.append("mellano.epi.util.ListSet tmpDmObjs = new mellano.epi.util.UniqueList();\n");
                }
                else if (reflectMgr.getNamedClass(ReflectionManagerBase.listClsStrCN)
                        .isAssignableFrom(mthdInfo.toAtrType)) {
                    vMapMthdsBuf.append("List tmpDmObjs = new ArrayList();\n");
                }
                else if (reflectMgr.getNamedClass(ReflectionManagerBase.setClsStrCN)
                        .isAssignableFrom(mthdInfo.toAtrType)) {
                    vMapMthdsBuf.append("Set tmpDmObjs = new HashSet();\n");
                }
                else if (reflectMgr.getNamedClass(ReflectionManagerBase.collectionClsStrCN)
                        .isAssignableFrom(mthdInfo.toAtrType)) {
                    vMapMthdsBuf.append("Collection tmpDmObjs = new ArrayList();\n");
                }
                else {
                    vMapMthdsBuf.append(vmapInfo.domAtrElmntClsName + "[] tmpDmObjs = new "
                            + vmapInfo.domAtrElmntClsName + "[ fromObjs.length];\n");
                }
            }

            vMapMthdsBuf.indent("for ( int i = 0; i < fromObjs.length; i++) {\n");
            vMapMthdsBuf.right();
            vMapMthdsBuf.indent();

            if (mthdInfo.filter != null) {
                if (mthdInfo.filter.isFilterVoidType) {
                    str4ToObj = "(" + dmapInfo.domCls.getName() + ")toObj";
                }
                GEN_Buffer filterExpr = genFilterCallExpr(str4FromObj, str4ToObj);
                if (filterExpr == null) {
                    throw new AIFDataMapException(dmapInfo.dMap, vmapInfo.vMap, LStr.make("msgPMFailedToGenerateFilter",
                            mthdInfo.filter.filterName).toString());
                }
                else
                {
                    if (mthdInfo.filter.isFilterVoidType) {
                        vMapMthdsBuf.append(filterExpr.toString());
                        vMapMthdsBuf.append(";\n");
                    }
                    else {
                        String castStr = "";
                        JavaClass toAtrElmntCls = vmapInfo.domAtrElmntCls;
                        if (toAtrElmntCls != null && !toAtrElmntCls.isAssignableFrom(mthdInfo.filter.returnType)) {
                            castStr = "(" + toAtrElmntCls.getName() + ")";
                        }

                        if (!mthdInfo.toAtrType.isArray()) {
                            vMapMthdsBuf.append("tmpDmObjs.add( " + castStr + filterExpr.toString() + ");\n");
                        }
                        else {
                            vMapMthdsBuf.append("tmpDmObjs[i] = " + castStr + filterExpr.toString() + ";\n");
                        }
                    }
                }
            }
            //conversion filter generation
            else if (mthdInfo.fltrExpr != null && !mthdInfo.isJavaExpr) {
                // The target is the temporary collection or the current array slot
                if (!mthdInfo.toAtrType.isArray()) {
                    str4ToObj = "tmpDmObjs";
                }
                else {
                    str4ToObj = "tmpDmObjs[i]";
                }
                GEN_Buffer buf = genFltrExprStatements(str4FromObj, str4ToObj, "expr", "exprVal");
                if (buf != null) {
                    vMapMthdsBuf.append("contextMap.put( \"Source\", " + str4FromObj + ");\n");
                    vMapMthdsBuf.append(buf.toString());
                    buf = null;
                }
            }
            else {
                String tmpVarName = "tmp";
                if (!mthdInfo.isAnyFromAtrsDPath) {
                    if (mthdInfo.fltrExpr == null) {
                        getExpr = str4FromObj + "." + mthdInfo.fromAtrGetExpr;
                    }
                    else {
                        // The expression accesses the source object as "myObj"
                        getExpr = str4FromObj;
                        tmpVarName = "myObj";
                    }
                }
                else {
                    // The data path expression is used as is
                    getExpr = mthdInfo.fromAtrGetExpr;
                }

                // sets the conversion expression if not from the fromAtrType to the domAtrElmntCls
                // class.
                if (vmapInfo.vMapKind != ValueMapKind.fkMapCN) {
                    if (!mthdInfo.fromAtrType.equals(vmapInfo.domAtrElmntCls)) {
                        if (mthdInfo.fltrExpr != null) {
                            // Take the expression as is.
                            convExpr = mthdInfo.fltrExpr;
                        }
                        else if (vmapInfo.domAtrElmntCls.isEnum()) {
                            convExpr = genEnumConvExpr(tmpVarName, vmapInfo.domAtrElmntCls, mthdInfo.fromAtrType,
                                    vmapInfo.domAtrElmntClsName);
                        }
                        else if (reflectMgr.getNamedClass(ReflectionManagerBase.encodedClsStrCN).isAssignableFrom(
                                vmapInfo.domAtrElmntCls)) {
                            convExpr = genEncodedStrConvExpr(tmpVarName, mthdInfo, vmapInfo);
                        }
                        else {
                            convExpr = genConvExpression(tmpVarName, mthdInfo.fromAtrType, vmapInfo.domAtrElmntCls);
                        }

                    }
                    else {
                        convExpr = tmpVarName;
                    }

                    if (convExpr == null) {
                        throw new AIFDataMapException(dmapInfo.dMap, vmapInfo.vMap, LStr.make(
                                "msgPMNoFilterForConversion", mthdInfo.fromAtrType.getName(),
                                vmapInfo.domAtrElmntClsName).toString());
                    }

                    // sets the conversion expression in case when the source value is null,
                    // only for composite target types.
                    if (isCompositeType(mthdInfo.toAtrType) && !mthdInfo.fromAtrType.equals(vmapInfo.domAtrElmntCls)) {
                        convExpr4Null = getConvExprForNull(vmapInfo.domAtrElmntCls, doUnknownSpecial);
                    }
                    else if (isCompositeType(mthdInfo.toAtrType)) {
                        convExpr4Null = tmpVarName;
                    }
                }
                else {
                    // sets the conversion expression if not from the
                    // fromAtrType to the fkObjClsPkType.
                    // A primitive key type is converted to via its wrapper class.

                    String convExpr0 = null;
                    JavaClass pkAtrType = vmapInfo.fkObjClsPkType;
                    if (pkAtrType.isPrimitive()) {
                        pkAtrType = ObjectClassForPrimitive(pkAtrType);
                    }
                    if (!mthdInfo.fromAtrType.equals(pkAtrType)) {
                        convExpr0 = genConvExpression(tmpVarName, mthdInfo.fromAtrType, pkAtrType);
                    }
                    else {
                        convExpr0 = tmpVarName;
                    }

                    if (convExpr0 == null) {
                        throw new AIFDataMapException(dmapInfo.dMap, vmapInfo.vMap, LStr.make(
                                "msgPMNoFilterForConversion", mthdInfo.fromAtrType.getName(), pkAtrType.getName())
                                .toString());
                    }

                    convExpr = "fkToObj( " + vmapInfo.domAtrElmntClsName + ".class, " + convExpr0 + ")";

                    convExpr4Null = tmpVarName;

                    dmapInfo.needFkToObjFunc = true;
                }
                String tmpVarTypeName = mthdInfo.fromAtrTypeName;
                if (mthdInfo.fltrExpr != null) {
                    tmpVarTypeName = mthdInfo.fromClsName;
                }
                vMapMthdsBuf.append(tmpVarTypeName + " " + tmpVarName + " = " + getExpr + ";\n");

                // Null check for non-primitive or composite source values
                if (!mthdInfo.fromAtrType.isPrimitive() || isCompositeType(mthdInfo.fromAtrType)) {
                    vMapMthdsBuf.indent();
                    vMapMthdsBuf.append("if ( " + tmpVarName + " != null) {\n");
                    vMapMthdsBuf.right();
                    vMapMthdsBuf.indent();
                }
                if (mthdInfo.toAtrType.isArray()) {
                    if (vmapInfo.vMapKind != ValueMapKind.fkMapCN) {
                        vMapMthdsBuf.append("tmpDmObjs[i] = " + convExpr + ";\n");
                    }
                    else {
                        // Explicit cast of the looked-up object to the element class
                        vMapMthdsBuf.append("tmpDmObjs[i] = (" + vmapInfo.domAtrElmntClsName + ")" + convExpr + ";\n");
                    }

                    if (!mthdInfo.fromAtrType.isPrimitive() || isCompositeType(mthdInfo.fromAtrType)) {
                        vMapMthdsBuf.left("} else {\n");
                        vMapMthdsBuf.right();
                        vMapMthdsBuf.indent();
                        vMapMthdsBuf.append("tmpDmObjs[i] = " + convExpr4Null + ";\n");
                        vMapMthdsBuf.left("}\n");
                    }
                }
                else {
                    vMapMthdsBuf.append("tmpDmObjs.add( " + convExpr + ");\n");
                    if (!mthdInfo.fromAtrType.isPrimitive() || isCompositeType(mthdInfo.fromAtrType)) {
                        vMapMthdsBuf.left("}\n");
                    }
                }
            }
            vMapMthdsBuf.left("}\n");

            // assign the tmpDmObjs to the destination attribute
            if (mthdInfo.filter == null || !mthdInfo.filter.isFilterVoidType) {
                vMapMthdsBuf.indent();
                if (!mthdInfo.isToAtrDPath)
                {
                    // Read-only lists are cleared and refilled
                    if (mthdInfo.readOnlyList) {
                        vMapMthdsBuf.append("toObj.get" + mthdInfo.toAtrName + "().clear();\n");
                        vMapMthdsBuf.append("toObj.get" + mthdInfo.toAtrName + "().addAll( tmpDmObjs);\n");
                    }
                    else {
                        vMapMthdsBuf.append("toObj.set" + mthdInfo.toAtrName + "( tmpDmObjs);\n");
                    }
                }
                else {
                    dmapInfo.writeDataPath(vMapMthdsBuf, mthdInfo.toClsName, mthdInfo.toAtrName, "tmpDmObjs");
                }
            }
            vMapMthdsBuf.left();
        }
        else {
            throw new AIFDataMapException(dmapInfo.dMap, vmapInfo.vMap, LStr.make(
                    "msgPMIterativeDMUsedOnlyIntToBiz", vmapInfo.vMap.toString()).toString());
        }

        return rtn;
    }

}
