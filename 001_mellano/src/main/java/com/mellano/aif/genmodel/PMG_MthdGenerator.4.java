package com.mellano.aif.genmodel;

import mellano.epi.datamanager.Direction;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.postmapping.GEN_Buffer;
import com.mellano.aif.event.ProgressEventDispatcher;
import com.mellano.aif.reflect.JavaClass;
import com.mellano.aif.reflect.ReflectionManager;
import com.mellano.aif.reflect.ReflectionManagerBase;

public class PMG_MthdGenerator extends ProgressEventDispatcher
{
    private ReflectionManager reflectMgr = null;

    private GEN_Buffer vMapMthdsBuf = new GEN_Buffer();

    private PMG_DMapData dmapInfo;
    private PMG_VMapData vmapInfo;
    private PMG_MthdData  mthdInfo;

    private int emitRelFuncBodyNoBrkt() throws AIFDataMapException
    {
        int rtn = 0;

        vMapMthdsBuf.right();
        vMapMthdsBuf.indent();

        if( mthdInfo.direction == Direction.intermediateToBizCN )
        {
            String argStr4SetOrFltr = "fromObjs";
            JavaClass toAtrType = mthdInfo.toAtrType;

            if( reflectMgr.getNamedClass( ReflectionManagerBase.listSetClsStrCN).isAssignableFrom( toAtrType) )
                argStr4SetOrFltr = "new mellano.epi.util.UniqueList( Arrays.asList( fromObjs))";
            else if( reflectMgr.getNamedClass( ReflectionManagerBase.listClsStrCN).isAssignableFrom( toAtrType) )
                argStr4SetOrFltr = "Arrays.asList( fromObjs)";
            else if( reflectMgr.getNamedClass( ReflectionManagerBase.setClsStrCN).isAssignableFrom( toAtrType) )
                argStr4SetOrFltr = "new HashSet( Arrays.asList( fromObjs))";
            else if( reflectMgr.getNamedClass( ReflectionManagerBase.collectionClsStrCN).isAssignableFrom( toAtrType) )
                argStr4SetOrFltr = "Arrays.asList( fromObjs)";
            // one-to-one relationship: a single object, not an array
            else if( vmapInfo.one2OneRltnShpMap )
                argStr4SetOrFltr = "fromObj";

            if( mthdInfo.filter == null && mthdInfo.fltrExpr == null )
            {
                if( mthdInfo.readOnlyList )
                {
                    vMapMthdsBuf.append( "toObj.get" + mthdInfo.toAtrName + "().clear();\n");
                    vMapMthdsBuf.append( "toObj.get" + mthdInfo.toAtrName + "().addAll( " + argStr4SetOrFltr + ");\n");
                }
                else
                    vMapMthdsBuf.append( "toObj.set" + mthdInfo.toAtrName + "( " + argStr4SetOrFltr + ");\n");
            }
            else
            {
                if( mthdInfo.filter == null )
                    throw new AIFDataMapException( dmapInfo.dMap, vmapInfo.vMap, LStr.make( "msgPMExpressionTransformationNotForRelVM", vmapInfo.vMap.toString()).toString());

                vMapMthdsBuf.append( mthdInfo.filter.filterClsName + "." + mthdInfo.filter.filterName + "( " + argStr4SetOrFltr + ", (" + dmapInfo.domCls.getName() + ")toObj);\n");
            }

            vMapMthdsBuf.left();
        }
        else
            throw new AIFDataMapException( dmapInfo.dMap, vmapInfo.vMap, LStr.make( "msgPMRelVMOnlyForIntToBiz", vmapInfo.vMap.toString()).toString());

        return( rtn );
    }

    private int emitFKeyFuncBodyNoBrkt() throws AIFDataMapException
    { // bizObjAtr <--> fk
        int rtn = 0;

        JavaClass cls = vmapInfo.domAtrType;
        String clsName = cls.getName();

        String getExpr = null; // used for testing for null

        String getPkExpr = null, convExpr = null;
        if ( mthdInfo.isAnyFromAtrsDPath )
            getExpr = mthdInfo.fromAtrGetExpr;
        else
        {
            getExpr = "fromObj." + mthdInfo.fromAtrGetExpr;
        }

        JavaClass pkAtrType = vmapInfo.fkObjClsPkType;

        if( mthdInfo.direction == Direction.intermediateToBizCN )
        {
            if ( !VAM.isAutoConvertable( mthdInfo.fromAtrType, pkAtrType))
                return( 16);

            if ( pkAtrType.isPrimitive())
                pkAtrType = ObjectClassForPrimitive( pkAtrType);

            if ( ( mthdInfo.fromAtrType == pkAtrType) || ( mthdInfo.fromAtrType != null && mthdInfo.fromAtrType.equals( pkAtrType)))
                convExpr = getExpr;
            else
                convExpr = genConvExpression( getExpr, mthdInfo.fromAtrType, pkAtrType);
        }
        else
        {
            if ( !VAM.isAutoConvertable( pkAtrType, mthdInfo.toAtrType))
                return( 16);

            if ( mthdInfo.isAnyFromAtrsDPath )
                getPkExpr = "(" + mthdInfo.fromAtrGetExpr + ")."+
                    "get" + vmapInfo.fkObjClsPkName + "()";
            else
                getPkExpr = "fromObj." + mthdInfo.fromAtrGetExpr + "."+
                    "get" + vmapInfo.fkObjClsPkName + "()";

            if ( ( mthdInfo.toAtrType == pkAtrType) || ( mthdInfo.toAtrType != null && mthdInfo.toAtrType.equals( pkAtrType)))
                convExpr = getPkExpr;
            else
                convExpr = genConvExpression( getPkExpr, pkAtrType, mthdInfo.toAtrType);
        }

        if ( convExpr == null)
            throw new AIFDataMapException( dmapInfo.dMap, vmapInfo.vMap,
                                           LStr.make( "msgPMCannotConvertWIthoutFilter", vmapInfo.intAtrType.getName(), pkAtrType.getName()).toString());

        String setToAtrNullStmt = null;
        if ( !mthdInfo.isToAtrDPath )
            if( mthdInfo.readOnlyList )
                setToAtrNullStmt = "toObj.get" + mthdInfo.toAtrName + "().clear();\n";
            else
                setToAtrNullStmt = "toObj.set" + mthdInfo.toAtrName + "( null);\n";
        else
        {
            setToAtrNullStmt = dmapInfo.writeDataPath( mthdInfo.toClsName, mthdInfo.toAtrName, "null");
        }

        vMapMthdsBuf.right();
        vMapMthdsBuf.indent();

        boolean checkedNull = false;
        if ( !( mthdInfo.fromAtrType.isPrimitive() && !isCompositeType( mthdInfo.fromAtrType) ) )
        {
            vMapMthdsBuf.append( "if ( " + getExpr + " == null) {\n");
            if ( mthdInfo.toAtrType.isPrimitive() && !isCompositeType( mthdInfo.toAtrType) )
                vMapMthdsBuf.indent( "} else { \n");
            else
            {
                vMapMthdsBuf.right( setToAtrNullStmt);
                checkedNull = true;
                vMapMthdsBuf.left( "} else { \n");
            }
        }

        String valObj = null;

        if( mthdInfo.direction == Direction.intermediateToBizCN )
        {
            if ( checkedNull)
            {
                vMapMthdsBuf.right(); // shift the text to the right
                vMapMthdsBuf.indent(); // to make idented if's happen for data paths
            }

            if ( !mthdInfo.isToAtrDPath )
                vMapMthdsBuf.append( "toObj.set" + mthdInfo.toAtrName + "( " + "(" + clsName + ")DataMap.findOrLoad( " + clsName + ".class, " + convExpr + "));\n");
            else
            {
                valObj = "DataMap.findOrLoad( " + clsName + ".class, " + convExpr + ")";
                dmapInfo.writeDataPath( vMapMthdsBuf, mthdInfo.toClsName, mthdInfo.toAtrName, valObj);
            }
        }
        else
        {
            vMapMthdsBuf.right(); // shift the text to the right
            vMapMthdsBuf.indent(); // to make idented if's happen for data paths

            if ( !mthdInfo.isToAtrDPath )
                if( mthdInfo.readOnlyList )
                {
                    vMapMthdsBuf.append( "toObj.get" + mthdInfo.toAtrName + "().clear();\n");
                    vMapMthdsBuf.append( "toObj.get" + mthdInfo.toAtrName + "().addAll( " + convExpr + ");\n");
                }
                else
                    vMapMthdsBuf.append( "toObj.set" + mthdInfo.toAtrName + "( " + convExpr + ");\n");
            else
            {
                dmapInfo.writeDataPath( vMapMthdsBuf, mthdInfo.toClsName, mthdInfo.toAtrName, convExpr);
            }
        }

        if ( !( mthdInfo.fromAtrType.isPrimitive() && !isCompositeType( mthdInfo.fromAtrType) ) )
            vMapMthdsBuf.left( "}\n");
        vMapMthdsBuf.left();

        return( rtn);
    }

    private String genEnumConvExpr( String origExpr, JavaClass toAtrType, JavaClass fromAtrType, String enumClsName)
    {
        if ( toAtrType.isEnum() )
        {
            if ( reflectMgr.getNamedClass( "java.lang.String").equals( fromAtrType) )
                return enumClsName + ".valueOf( " + origExpr + ")";
            if ( fromAtrType.isPrimitive() )
                // this might need to use byte, short and int, based on toAtrType.
                // At least long really doesn't make sense
                return enumClsName + ".valueOf( (int)" + origExpr + ")";
            if ( reflectMgr.getNamedClass( "java.lang.Number").isAssignableFrom( fromAtrType) )
                return enumClsName + ".valueOf( " + origExpr + ".intValue())";
            if ( fromAtrType.isEnum() )
                return enumClsName + ".valueOf( " + origExpr + ".toString())";
        }
        else if ( fromAtrType.isEnum() )
        {
            // this might need to include more exclusions
            String toTypeName = toAtrType.getName();
            if ( toAtrType.equals( reflectMgr.getNamedClass( "java.lang.String") ))
                return "" + origExpr + ".toString()";
            if ( toTypeName.equals( "java.lang.Byte"))
                return "Byte.valueOf( (byte)" + origExpr + ".value)";
            if ( toTypeName.equals( "java.lang.Short"))
                return "Short.valueOf( (short)" + origExpr + ".value)";
            if ( toTypeName.equals( "java.lang.Integer"))
                return "Integer.valueOf( " + origExpr + ".value)";
            if ( toTypeName.equals( "java.lang.Long"))
                return "Long.valueOf( " + origExpr + ".value)";
            if ( toTypeName.equals( "byte"))
                return "(byte)" + origExpr + ".value";
            if ( toTypeName.equals( "short"))
                return "(short)" + origExpr + ".value";
            if ( toTypeName.equals( "int") || toTypeName.equals( "long"))
                return origExpr + ".value";
        }
        return null; // couldn't handle
    }

    private boolean isNumberClass( JavaClass atrClass)
    {
        return( reflectMgr.getNamedClass( "java.lang.Number").isAssignableFrom( atrClass) );
    }

    private String genEncodedStrConvExpr( String origExpr, PMG_MthdData mthdInfo, PMG_VMapData vmapInfo)
    {
        if ( mthdInfo.direction == Direction.intermediateToBizCN )
        {
            if ( vmapInfo.inItrtvDMap && ( vmapInfo.domAtrType.isCollection() || mthdInfo.toAtrType.isArray()) )
            {
                // access assumed to be from static method definition for the element's declaring class.
                // Assuming it is named "def"
                JavaClass declaringCls = vmapInfo.domAtrElmntCls.getDeclaringClass();
                if ( declaringCls != null )
                {
                    String declaringClsName = declaringCls.getName();
                    return declaringClsName + ".def.findByCode( " + origExpr + ")";
                }
            }
            else
            {
                JavaClass declaringCls = vmapInfo.domAtrType.getDeclaringClass();
                // assumes the declaring class has a default definition named "def"
                if ( declaringCls != null )
                {
                    String declaringClsName = declaringCls.getName();
                    String domAtrTypeName = vmapInfo.domAtrType.getName();
                    domAtrTypeName = domAtrTypeName.replace( '$', '.');
                    if( mthdInfo.fromAtrType.equals( reflectMgr.getNamedClass( "java.lang.String")) )
                        return "( " + domAtrTypeName + ")" + declaringClsName + ".def.findByCode( " + origExpr + ")";
                    if( mthdInfo.fromAtrType.isEnum() || isNumberClass( mthdInfo.fromAtrType) || mthdInfo.fromAtrType.equals( reflectMgr.getNamedClass( "java.lang.Boolean")) )
                        return "( " + domAtrTypeName + ")" + declaringClsName + ".def.findByCode( " + origExpr + ".toString())";
                    if( mthdInfo.fromAtrType.isPrimitive() || mthdInfo.fromAtrType.equals( reflectMgr.getNamedClass( ReflectionManagerBase.objectClsStrCN)) )
                        return "( " + domAtrTypeName + ")" + declaringClsName + ".def.findByCode( String.valueOf( " + origExpr + "))";
                }
            }
        }
        else
        {
            // there are really two cases here:
            //  1 assigning to a toAtrType that is a string or object
            //  2 can convert to an enum, literal or primitive
            if ( mthdInfo.toAtrType != null &&
                 ( mthdInfo.toAtrType.equals( reflectMgr.getNamedClass( "java.lang.String") ) ||
                   mthdInfo.toAtrType.equals( reflectMgr.getNamedClass( ReflectionManagerBase.objectClsStrCN) )) )
                return origExpr + ".getCode()";
            if( mthdInfo.toAtrType.isEnum() || isNumberClass( mthdInfo.toAtrType) || mthdInfo.toAtrType.equals( reflectMgr.getNamedClass( "java.lang.Boolean")) )
            {
                String enumCls = mthdInfo.toAtrType.getName();
                return enumCls + ".valueOf( " + origExpr + ".getCode())";
            }
            
            if ( mthdInfo.toAtrType.isPrimitive() )
            {
                String toTypeName = mthdInfo.toAtrType.getName();
                if ( toTypeName.equals( "byte"))
                    return "Byte.parseByte( " + origExpr + ".getCode())";
                if ( toTypeName.equals( "short"))
                    return "Short.parseShort( " + origExpr + ".getCode())";
                if ( toTypeName.equals( "int"))
                    return "Integer.parseInt( " + origExpr + ".getCode())";
                if ( toTypeName.equals( "long"))
                    return "Long.parseLong( " + origExpr + ".getCode())";
                if ( toTypeName.equals( "float"))
                    return "Float.parseFloat( " + origExpr + ".getCode())";
                if ( toTypeName.equals( "double"))
                    return "Double.parseDouble( " + origExpr + ".getCode())";
                return toTypeName + ".valueOf( " + origExpr + ".getCode())";
            }
        }

        return null; // not handled
    }
}
