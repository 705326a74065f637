package com.mellano.aif.genmodel;

import mellano.epi.datamanager.Direction;
import mellano.epi.datamanager.ValueMapKind;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.ValueMap;
import com.mellano.aif.event.ProgressEventDispatcher;
import com.mellano.aif.reflect.JavaAttribute;
import com.mellano.aif.reflect.JavaClass;
import com.mellano.aif.reflect.JavaMethod;
import com.mellano.aif.reflect.ReflectionManager;
import com.mellano.aif.reflect.ReflectionUtil;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class PMG_MthdGenerator extends ProgressEventDispatcher
{
    private ReflectionManager reflectMgr = null;

    private PMG_DMapData dmapInfo;
    private PMG_VMapData vmapInfo;

    private static class PMG_MthdData
    {
        Direction direction = Direction.bothCN;
        int mthdIndex = -1;

        String fromClsName;
        String toClsName;

        List<String> fromAtrGetExprSeq = new ArrayList<>();
        List<String> toAtrNames = new ArrayList<>();

        String fromAtrName;
        String fromAtrGetExpr;
        String toAtrName;

        boolean readOnlyList;  // collection target without a setter
        JavaClass fromAtrType;
        JavaClass toAtrType;
        JavaAttribute toAtrProp;

        String fromAtrTypeName;
        JavaClass fromAtrElmntCls;
        JavaClass toAtrElmntCls;

        boolean isMthdTypeVoid=true;
        PMG_FilterData filter;
        String submap;
        String fltrExpr;
        boolean isJavaExpr;
        String condExpr;
        boolean isJavaCond;
        boolean toArrayElmnt;
        String pageSize;
        String pageNumber;

        boolean isToAtrDPath;
        boolean isAnyFromAtrsDPath;
        boolean isResultSetMap;

        String mthdName;             // method name for mapping
        String mthdCallStr;          // method call string
        ReflectionManager m_reflectMgr = null;


        //*****************************************************************
        //
        //  PMG_MthdData
        //
        //*****************************************************************

        private int setMthdInfo (Direction dir, int mthdIndex,
                                 PMG_DMapData dmapInfo,
                                 PMG_VMapData vmapInfo)
            throws AIFDataMapException
        {
            int ret = 0;

            this.direction = dir;
            this.mthdIndex = mthdIndex;
            m_reflectMgr = dmapInfo.reflectMgr;

            // Get the right map info based on direction
            if (dir == Direction.intermediateToBizCN)
            {
                isResultSetMap = dmapInfo.isResultSetMap;

                // fromInfo (for get)
                if (vmapInfo.vMapKind == ValueMapKind.relationalCN)
                    fromClsName = dmapInfo.rMapDomClsName;
                else
                    fromClsName = dmapInfo.intClsName;

                // this registers all method property names (getters)
                fromAtrGetExprSeq.clear();

                boolean vmapItrtv = false;
                if (vmapInfo.inItrtvDMap &&
                    vmapInfo.vMapKind != ValueMapKind.iteratorCN &&
                    !vmapInfo.one2OneRltnShpMap)
                    vmapItrtv = true;
                for (int i = 0; i < vmapInfo.intAtrNames.size(); i++)
                {
                    String atrName = vmapInfo.intAtrNames.get(i);
                    if ("this".equals(atrName) ||
                        (vmapInfo.toDomExpr != null &&
                         !isCompositeType(vmapInfo.intAtrType)))
                    {

                        // This one is a java expr. In order to satisfy
                        // the getFromAttr method, a redundant from attr
                        // must be used at runtime.
                        // create a dummy method reference if "this" is used as
                        // a from attr (otherwise other checks may fail).
                        fromAtrGetExprSeq.add( "" );
                    }
                    else
                    {
                        String getExpr = null;
                        String preGetExpr = null;

                        if (VAM.isDataPathAtr(atrName))
                        {
                            JavaClass nthFromAtrType =
                                    VAM.getDataPathType(m_reflectMgr,
                                                    dmapInfo.intCls,
                                                    atrName);
                            if (vmapItrtv)
                                preGetExpr = dmapInfo.readDataPath(
                                        fromClsName,
                                        "fromObjs[i]",
                                        atrName,
                                        nthFromAtrType);
                            else
                                preGetExpr = dmapInfo.readDataPath(
                                        fromClsName,
                                        "fromObj",
                                        atrName,
                                        nthFromAtrType);

                            getExpr = "(" + nthFromAtrType.getName() + ")" +
                                      preGetExpr;
                            isAnyFromAtrsDPath = true;
                        }
                        else if (isResultSetMap)
                        {
                            JavaAttribute prop =
                                findProperty(dmapInfo.intCls, atrName);
                            String getter = getJdbcGetter(prop.getType());
                            getExpr = getter + "( \"" + atrName + "\")";
                        }
                        else if (accssByIsMthd(atrName, dmapInfo.intCls))
                        {
                            getExpr = "is" + atrName + "()";
                        }
                        else
                        {
                            getExpr = "get" + atrName + "()";
                        }

                        fromAtrGetExprSeq.add(getExpr);
                    }
                }
                fromAtrName = vmapInfo.intAtrName;
                fromAtrGetExpr = fromAtrGetExprSeq.get(0);
                fromAtrType = vmapInfo.intAtrType;

                // toInfo (for set)
                toClsName = dmapInfo.domClsName;
                toAtrNames = vmapInfo.domAtrNames;
                toAtrName = vmapInfo.domAtrName;
                toAtrType = vmapInfo.domAtrType;
                toAtrProp = vmapInfo.domAtrProp;
                if (vmapInfo.toDomFilter.filterId != null)
                    filter = vmapInfo.toDomFilter;
                if (vmapInfo.toDomMap != null)
                    submap = vmapInfo.toDomMap;
                if (vmapInfo.toDomExpr != null)
                    fltrExpr = vmapInfo.toDomExpr;
                if (vmapInfo.toDomCondExpr != null)
                    condExpr = vmapInfo.toDomCondExpr;
                isJavaExpr = vmapInfo.isToDomJExpr;
                isJavaCond = vmapInfo.isToDomJCond;
                toArrayElmnt = vmapInfo.toDomArrElmnt;

                pageSize = vmapInfo.vMap.getToDomainPageSize();
                pageNumber = vmapInfo.vMap.getToDomainPageNumber();

                fromAtrTypeName = vmapInfo.intAtrType.getName();
                fromAtrElmntCls = vmapInfo.intAtrElmntCls;
                toAtrElmntCls = vmapInfo.domAtrElmntCls;
            }
            else
            {
                // fromInfo (for get)
                fromClsName = dmapInfo.domClsName;

                fromAtrGetExprSeq.clear();

                for (int i = 0; i < vmapInfo.domAtrNames.size(); i++)
                {
                    String atrName = vmapInfo.domAtrNames.get(i);
                    if ("this".equals(atrName) ||
                        (vmapInfo.toIntExpr != null &&
                         !isCompositeType(vmapInfo.domAtrType)))
                    {
                        // This one is a java expr. In order to satisfy
                        // the getFromAttr method, a redundant from attr
                        // must be used at runtime.
                        fromAtrGetExprSeq.add( "" );
                    }
                    else
                    {
                        String getExpr = null;
                        if (VAM.isDataPathAtr(atrName))
                        {
                            JavaClass nthFromAtrType =
                                VAM.getDataPathType(m_reflectMgr,
                                                    dmapInfo.domCls,
                                                    atrName);
                            String preGetExpr =
                                dmapInfo.readDataPath(fromClsName,
                                                      "fromObj",
                                                      atrName,
                                                      nthFromAtrType);
                            getExpr = "(" + nthFromAtrType.getName() + ")" +
                                      preGetExpr;
                            isAnyFromAtrsDPath = true;
                        }
                        else if (accssByIsMthd(atrName, dmapInfo.domCls))
                        {
                            getExpr = "is" + atrName + "()";
                        }
                        else
                        {
                            getExpr = "get" + atrName + "()";
                        }
                        // Register method property name (getter)
                        fromAtrGetExprSeq.add(getExpr);
                    }
                }
                fromAtrName = vmapInfo.domAtrName;
                fromAtrGetExpr = fromAtrGetExprSeq.get(0);
                fromAtrType = vmapInfo.domAtrType;

                // toInfo (for set)
                if (vmapInfo.vMapKind == ValueMapKind.relationalCN)
                    toClsName = dmapInfo.rMapDomClsName;
                else
                    toClsName = dmapInfo.intClsName;
                toAtrNames = vmapInfo.intAtrNames;
                toAtrName = vmapInfo.intAtrName;
                toAtrType = vmapInfo.intAtrType;
                toAtrProp = vmapInfo.intAtrProp;
                if (vmapInfo.toIntFilter.filterId != null)
                    filter = vmapInfo.toIntFilter;
                if (vmapInfo.toIntMap != null)
                    submap = vmapInfo.toIntMap;
                if (vmapInfo.toIntExpr != null)
                    fltrExpr = vmapInfo.toIntExpr;
                if (vmapInfo.toIntCondExpr != null)
                    condExpr = vmapInfo.toIntCondExpr;
                isJavaExpr = vmapInfo.isToIntJExpr;
                isJavaCond = vmapInfo.isToIntJCond;
                toArrayElmnt = vmapInfo.toIntArrElmnt;

                pageSize = vmapInfo.vMap.getToIntermediatePageSize();
                pageNumber = vmapInfo.vMap.getToIntermediatePageNumber();

                fromAtrTypeName = vmapInfo.domAtrType.getName();
                fromAtrElmntCls = vmapInfo.domAtrElmntCls;
                toAtrElmntCls = vmapInfo.intAtrElmntCls;
            }

            if (VAM.isDataPathAtr(toAtrName))
            {
                isToAtrDPath = true;
            }
            else
            {
                readOnlyList =
                        toAtrType.isCollection() && getSetter(toAtrProp) == null;
            }

            isMthdTypeVoid = isVoidByMapKind(vmapInfo);
            mthdName = generateMthdName();
            if (mthdName == null || mthdName.length() == 0)
            {
                throw new AIFDataMapException(dmapInfo.dMap,
                                              vmapInfo.vMap,
                                              LStr.make("msgPMMethodNameFailure").toString());
            }

            pageSize = PMG_Constants.normalizeStr(pageSize);
            pageNumber = PMG_Constants.normalizeStr(pageNumber);

            return ret;
        }

        private JavaMethod getSetter(JavaAttribute atr)
        {
            String setterName = "set" + atr.getName();
            JavaClass cls = atr.getDeclaringClass();

            JavaMethod[] methods = new JavaMethod[0];

            methods = cls.getMethods();
            for (int i = 0; i < methods.length; i++)
            {
                if (methods[i].getReturnType().equals(
                    m_reflectMgr.getNamedClass("void")) &&
                    methods[i].getParameterTypes().length == 1 &&
                    methods[i].getName().equals(setterName))
                {
                    return methods[i];
                }
            }

            return null;
        }

        private String generateMthdName()
        {
            if (filter != null && filter.filterName.length() > 0)
                return filter.filterName + "__Wrapper_" + mthdIndex;

            String from = fromAtrName;
            String to = toAtrName;

            if (VAM.isDataPathAtr(fromAtrName))
                from = "DATAPATH";
            if (VAM.isDataPathAtr(toAtrName))
                to = "DATAPATH";

            if (fltrExpr != null)
                return "expr_Wrapper_" + from + "_To_" + to + "_" + mthdIndex;
            else
                return "noFilterMethodOrExpr_" + from + "_To_" + to +
                        "_" + mthdIndex;
        }

        private boolean isVoidByMapKind(PMG_VMapData vmapInfo)
        {
            if (vmapInfo.vMapKind == ValueMapKind.classMapCN)
            {
                if (toAtrNames.size() == 1 && toAtrName.equals("Class"))
                    return false;
            }
            else if (vmapInfo.vMapKind == ValueMapKind.pkMapCN)
            {
                if (direction == Direction.intermediateToBizCN)
                    return false;
                else
                    return true;
            }

            return true;
        }

        private boolean needLooping()
        {
            if (toArrayElmnt)
            {
                return true;
            }

            if (fltrExpr == null && filter == null &&
                (isCompositeType(fromAtrType) && isCompositeType(toAtrType) &&
                 !fromAtrElmntCls.equals(toAtrElmntCls)))
            {
                return true;
            }

            return false;
        }

    } // end of PMG_MthdData


    //*****************************************************************
    //
    //  PMG_FilterData
    //
    //*****************************************************************

    private static class PMG_FilterData
    {
        private String filterClsName = null;
        private String filterName = null;
        private String filterId = null;

        private JavaClass returnType = null;
        private boolean isFilterVoidType = false;
        private ReflectionManager m_reflectMgr = null;

        private int setFilterInfo (String filterStr,
                                   ReflectionManager reflectMgr,
                                   ValueMap vmap)
            throws AIFDataMapException
        {
            m_reflectMgr = reflectMgr;

            int rtn = 0;

            if (filterStr == null || filterStr.length() == 0)
                return rtn;

            int colon = filterStr.indexOf(':');
            if (colon <= 0)
            {
                throw new AIFDataMapException(vmap.getOwner(),
                                              vmap,
                                              LStr.make("msgPMInvalidFilterString",
                                                filterStr).toString());
            }

            filterClsName = filterStr.substring(0,colon);
            int openParen = filterStr.indexOf('(',colon);
            if (openParen <= 0)
            {
                throw new AIFDataMapException(vmap.getOwner(),
                                              vmap,
                                              LStr.make("msgPMInvalidFilterString",
                                                filterStr).toString());
            }
            String fName = filterStr.substring(colon + 2,openParen);
            String signature = filterStr.substring(openParen);

            JavaClass cls = reflectMgr.getNamedClass(filterClsName);
            if (cls == null)
            {
                throw new AIFDataMapException(vmap.getOwner(),
                                              vmap,
                                              LStr.make("msgPMClassNotFoundInFilterString",
                                                filterClsName).toString());
            }

            JavaMethod method = null;
            JavaMethod[] methods = getFilterMethodsByName(cls,fName);

            if (methods != null && methods.length > 0)
            {
                if (methods.length == 1)
                {
                    method = methods[0];
                }
                else
                {
                    try
                    {
                        List<String> params = ReflectionUtil.getSignatureParams(signature);
                        for (int i=0; i<methods.length && method==null; i++)
                        {
                            JavaClass[] mparams = methods[i].getParameterTypes();
                            if (mparams.length == params.size())
                            {
                                method = methods[i];
                                for (int p=0; p<mparams.length && method!=null; p++)
                                {
                                    if (!mparams[p].getName().equals(params.get(p)))
                                    {
                                        method = null;
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        // an unparsable signature leaves method unresolved
                    }
                }
            }

            if (method == null)
            {
                throw new AIFDataMapException(vmap.getOwner(),
                                              vmap,
                                              LStr.make("msgPMMethodNotFoundInFilterString",
                                                fName,
                                                filterClsName).toString());
            }

            filterName = method.getName();
            returnType = method.getReturnType();
            if (returnType.equals(m_reflectMgr.getNamedClass("void")))
            {
                isFilterVoidType = true;
            }

            filterId = fName;

            return 0;
        }

        private static JavaMethod[] getFilterMethods(JavaClass cls)
        {
            List<JavaMethod> methods = new ArrayList<>();
            while (cls != null)
            {
                JavaMethod[] m = cls.getMethods();
                for (int i=0; i<m.length; i++)
                {
                    if (Modifier.isStatic(m[i].getModifiers()) &&
                        Modifier.isPublic(m[i].getModifiers()))
                    {
                        methods.add(m[i]);
                    }
                }
                cls = cls.getSuperclass();
            }
            return methods.toArray(new JavaMethod[methods.size()]);
        }

        private static JavaMethod[] getFilterMethodsByName(JavaClass cls, String mName)
        {
            List<JavaMethod> methods = new ArrayList<>();

            JavaMethod[] m = getFilterMethods(cls);
            for (int i=0; i<m.length; i++)
            {
                if (m[i].getName().equals(mName))
                {
                    methods.add(m[i]);
                }
            }

            return methods.toArray(new JavaMethod[methods.size()]);
        }

    } // end of PMG_FilterData

}
