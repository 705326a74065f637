package com.mellano.aif.genmodel;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.postmapping.GEN_Buffer;
import com.mellano.aif.event.ProgressEventDispatcher;
import com.mellano.aif.reflect.JavaClass;
import com.mellano.aif.reflect.ReflectionManager;
import com.mellano.aif.reflect.ReflectionManagerBase;

public class PMG_MthdGenerator  extends ProgressEventDispatcher
{
  private ReflectionManager reflectMgr = null;
  private GEN_Buffer      vMapMthdsBuf = new GEN_Buffer();
  private PMG_DMapData    dmapInfo;  //Data mapping related structures information
  private PMG_VMapData    vmapInfo;  //Value mapping related structures information
  private PMG_MthdData    mthdInfo;  //Individual method related variables
  private boolean         doUnknownSpecial;

  private int                    emitSetOrRtnStmtNoFilter()
    throws AIFDataMapException
  {
    String convExpr           = null;  //String of expression to implement mapping
    String setOrRtnStmt       = null;  //Statement to emit set or return statement
    //The java statements to evaluate a transform expression or filter expression
    //are relative to the scope of the method, i.e. the source attribute.
    String magicStr           = "tmpObj";
    String convExpr4Null      = null;
    String setOrRtnStmt4Null  = null;
    String getExpr            = null;
    boolean isFromDPathAtr    = VAM.isDataPathAtr( mthdInfo.fromAtrName);
    boolean isToDPathAtr      = VAM.isDataPathAtr( mthdInfo.toAtrName);
    String fromAtrTypeName    = mthdInfo.fromAtrTypeName;

    if ( reflectMgr.getNamedClass(ReflectionManagerBase.encodedClsStrCN).isAssignableFrom(mthdInfo.fromAtrType) ) {
      fromAtrTypeName = mthdInfo.fromAtrType.getName();
      fromAtrTypeName = fromAtrTypeName.replace('$', '.');
    } else if ( mthdInfo.fromAtrType.isArray() ) {
      fromAtrTypeName = mthdInfo.fromAtrType.getName();
    }

    if ( !isFromDPathAtr) {
      if ( "this".equals( mthdInfo.fromAtrName)) {
        getExpr = "("+fromAtrTypeName+")fromObj";
      } else {
        getExpr = "fromObj." + mthdInfo.fromAtrGetExpr;
      }
    } else {
      getExpr = mthdInfo.fromAtrGetExpr;
    }

    if ( mthdInfo.isResultSetMap) {
      JavaClass primCls = PrimitiveForObjectClass( mthdInfo.fromAtrType);
      if ( !primCls.equals(mthdInfo.fromAtrType)) {
        String tmp = genConvExpression( getExpr, primCls, mthdInfo.fromAtrType);
        getExpr = tmp;
      }
    }

    //enumClsName is used to check whether is there is enum type involved the mapping
    String enumClsName        = null;

    if ( !mthdInfo.isMthdTypeVoid && mthdInfo.toAtrType.isPrimitive())
      mthdInfo.toAtrType = ObjectClassForPrimitive( mthdInfo.toAtrType);

    //Check out whether this stmt needs looping
    boolean needLoop      = mthdInfo.needLooping();

    //Check out whether the source attribute needs NULL check:
    //only if the types differ, a loop or a sub-map is needed, and the source
    //is not a primitive (or is a composite type)
    boolean needCheckNull = (!mthdInfo.fromAtrType.equals( mthdInfo.toAtrType)
                              || needLoop || (mthdInfo.submap != null)) &&
                            (!mthdInfo.fromAtrType.isPrimitive() ||
                             isCompositeType(mthdInfo.fromAtrType));
    //if the filter expression is used without a loop, should not do NULL checking
    if (  (mthdInfo.fltrExpr != null) && !needLoop) needCheckNull = false;

    if ( needLoop) magicStr = "myElement";     //if loop, the magic String will be used for each element in the list.

    if ( mthdInfo.submap != null) {            //Implement submap for this mapping statements
      String wrapper = null;
      String sourceObj = magicStr;
      //Get the class name of the target. If the target is a list then get the list process type.
      JavaClass cast = ((mthdInfo.toAtrElmntCls != null) ?
                        mthdInfo.toAtrElmntCls : mthdInfo.toAtrType);

      if ( !needLoop) {
        //If the source is an array and the target is not we have to select the first element
        //from the array.
        //If the source is not an array and the target is we have to wrap the result in an array
        //of objects.
        boolean fromIsArr = mthdInfo.fromAtrType.isArray();
        boolean toIsArr   = mthdInfo.toAtrType.isArray();
        if ( toIsArr && !fromIsArr) {
          cast = mthdInfo.toAtrType.getComponentType();
          wrapper = "new "+cast.getName()+"[] { %1 }";
        } else if ( !toIsArr && fromIsArr) {
          sourceObj = sourceObj + "[0]";
        }
      }

      //Generate the submap expression
      convExpr = "(" + cast.getName() + ")" +
                 "DataMapper.submap( \"" + mthdInfo.submap + "\", " +
                 sourceObj + ", Direction." +
                 PMG_Constants.DIRECTION(mthdInfo.direction) + ")";

      //Wrap the submap result into an array if needed
      if ( wrapper != null) {
        convExpr = wrapper.replace( "%1", convExpr);
      }
    } else if ( mthdInfo.fltrExpr != null){    //Mapping statements comes from filtering expression
      //if using filter expression, need not get source object again
      //so no GET expression need here
      if ( needLoop)
        convExpr = "( " + mthdInfo.fltrExpr + ")";
      else
        convExpr = magicStr;
    } else if ( mthdInfo.fromAtrType.equals( mthdInfo.toAtrType) && (
                   (mthdInfo.fromAtrElmntCls == mthdInfo.toAtrElmntCls) ||
                    mthdInfo.fromAtrElmntCls.equals( mthdInfo.toAtrElmntCls)))
    {                                          //No conversion needed
      convExpr = magicStr;
    } else if ( reflectMgr.getNamedClass(ReflectionManagerBase.encodedClsStrCN).isAssignableFrom(mthdInfo.fromAtrType) ||
                reflectMgr.getNamedClass(ReflectionManagerBase.encodedClsStrCN).isAssignableFrom(mthdInfo.toAtrType))
    {
      convExpr = genEncodedStrConvExpr( magicStr, this.mthdInfo, vmapInfo);
    } else if ( mthdInfo.fromAtrType.isEnum()) {  //Enum to something conversion
      enumClsName = mthdInfo.fromAtrType.getName();
      convExpr = genEnumConvExpr( magicStr, mthdInfo.toAtrType,
                                  mthdInfo.fromAtrType, enumClsName);
    } else if ( mthdInfo.toAtrType.isEnum()) {    //Something to enum conversion
      enumClsName = mthdInfo.toAtrType.getName();
      convExpr = genEnumConvExpr( magicStr, mthdInfo.toAtrType,
                                  mthdInfo.fromAtrType, enumClsName);
    } else if ( isCompositeType( mthdInfo.fromAtrType) &&
                isCompositeType( mthdInfo.toAtrType)) {
      //For composite types convert between the element classes
      convExpr = genConvExpression( magicStr, mthdInfo.fromAtrElmntCls, mthdInfo.toAtrElmntCls);
    } else {                                   //generic conversion mapping
      convExpr = genConvExpression( magicStr, mthdInfo.fromAtrType, mthdInfo.toAtrType);
    }

    if (  convExpr == null)
      throw new AIFDataMapException( dmapInfo.dMap, vmapInfo.vMap, LStr.make( "msgPMCannotConvertWIthoutFilter",
        mthdInfo.fromAtrType.getName(), mthdInfo.toAtrType.getName()).toString());


    if ( needLoop)
      magicStr = "tmpObj";        //if processing loop, the magic String is used for conditions
    if ( needCheckNull)           //Need to check the source NULL?
      convExpr4Null = getConvExprForNull( mthdInfo.toAtrType, this.doUnknownSpecial);

    //Generate the set or return statement, if the method type return void (use set method)

    if ( mthdInfo.isMthdTypeVoid) {
      if ( needCheckNull) {         //Process source NULL?
        if ( !mthdInfo.isToAtrDPath) {
          if ( mthdInfo.readOnlyList) {
            setOrRtnStmt4Null = "toObj.get"+mthdInfo.toAtrName+"().clear();\n";
          } else {
            setOrRtnStmt4Null = "toObj.set"+mthdInfo.toAtrName+"( "+convExpr4Null+");\n";
          }
        } else {
          setOrRtnStmt4Null = this.dmapInfo.writeDataPath( mthdInfo.toClsName, mthdInfo.toAtrName,
                                                           convExpr4Null);
        }
      }

      String valObjStr  = null;
      if ( !needLoop) {
        valObjStr = convExpr;
      } else {
        //Primitive elements are collected in an array, other elements in a list,
        //which is converted to an array if the to attribute is an array.
        if ( mthdInfo.toAtrElmntCls.isPrimitive()) {
          valObjStr = "tmpRtnArr";
        } else if ( mthdInfo.toAtrType.isArray()) {
          valObjStr = "(" + mthdInfo.toAtrElmntCls.getName() + "[])tmpList.toArray( " +
                               "new " + mthdInfo.toAtrElmntCls.getName() + "[tmpList.size()])";
        } else {
          valObjStr = "tmpList";
        }
      }

      if ( !isToDPathAtr) {
        if ( mthdInfo.readOnlyList) {
          setOrRtnStmt =  "toObj.get"+mthdInfo.toAtrName+"().clear();\n" +
                          "         toObj.get"+mthdInfo.toAtrName+"().addAll( "+valObjStr +");\n";
        } else {
          setOrRtnStmt = "toObj.set"+mthdInfo.toAtrName+"( "+valObjStr+");\n";
        }
      } else {
        setOrRtnStmt = this.dmapInfo.writeDataPath( mthdInfo.toClsName, mthdInfo.toAtrName, valObjStr);
      }


    } else {
      if ( needCheckNull)
        setOrRtnStmt4Null = "return " + convExpr4Null + ";\n";
      setOrRtnStmt = "return " + convExpr + ";\n";
    }


    boolean addedPrep = false;
    vMapMthdsBuf.right();

    //The top part is committed to add condition checking statements
    if ( mthdInfo.condExpr != null) {        //If there is a condition to execute
      if ( !mthdInfo.isJavaCond) addedPrep = true;
      //Without a loop the condition goes here, with a loop it goes inside the loop
      if ( !needLoop) {
        addConditionStmnt( vMapMthdsBuf, false);
      }
    }
    vMapMthdsBuf.indent();

    if ( mthdInfo.fltrExpr != null && !needLoop) {
      if ( !mthdInfo.isJavaCond) {
        vMapMthdsBuf.append( dmapInfo.ctxVars.toString());
        vMapMthdsBuf.append( mthdInfo.fromClsName +" myObj = fromObj;\n");
        vMapMthdsBuf.indent();
      }
      String toAtrTypeName = null;
      if ( mthdInfo.toAtrProp != null) {
        toAtrTypeName = mthdInfo.toAtrProp.getType().getName();
      } else if ( mthdInfo.isToAtrDPath) {
        JavaClass toCls = reflectMgr.getNamedClass( mthdInfo.toClsName);
        toAtrTypeName = VAM.getDataPathType( reflectMgr, toCls, mthdInfo.toAtrName).getName();
      } else if ( "Class".equals( mthdInfo.toAtrName)) {
        toAtrTypeName = "Class";
      } else {
        toAtrTypeName = "ErrorWithThisAtr";
      }
      vMapMthdsBuf.append( toAtrTypeName + " " + magicStr + " = (" +
                                mthdInfo.fltrExpr + ");\n");
    } else {
      vMapMthdsBuf.append( fromAtrTypeName + " " + magicStr + " = " +
                                getExpr +";\n");
    }


    if ( mthdInfo.submap != null && "this".equals( mthdInfo.toAtrName)) {
      vMapMthdsBuf.indent();
      vMapMthdsBuf.append( "DataMapper.submap( \""+mthdInfo.submap +"\", "+
                           magicStr + ", toObj, Direction."+
                           PMG_Constants.DIRECTION(mthdInfo.direction) + ");\n");
    } else {
      //Put the check source NULL statements here
      if ( needCheckNull) {
        vMapMthdsBuf.indent();

        if ( !needLoop && mthdInfo.fromAtrType.isArray()) {
          vMapMthdsBuf.append( "if ( " + magicStr + " != null && " +
                                    magicStr + ".length > 0) {\n");
        } else {
          vMapMthdsBuf.append( "if ( " + magicStr + " != null) {\n");
        }

        if ( needLoop) {
          addForLoopToBuf( vMapMthdsBuf, convExpr);
        }

        vMapMthdsBuf.right( setOrRtnStmt);
        vMapMthdsBuf.left( "} else {\n");

        vMapMthdsBuf.right( setOrRtnStmt4Null);

        vMapMthdsBuf.left( "}\n");
      } else {
        String fromTypeName = mthdInfo.fromAtrType.getName();
        if ( doUnknownSpecial && ! mthdInfo.toAtrType.isPrimitive() && 
             (fromTypeName.equals("int") || fromTypeName.equals("double")) ) {
          String setOrRtnStmt4Unknown;
          if ( mthdInfo.isMthdTypeVoid) {
            if ( !isToDPathAtr) {
              if ( mthdInfo.readOnlyList) {
                setOrRtnStmt4Unknown = "toObj.get"+mthdInfo.toAtrName+"().clear();\n";
              } else {
              setOrRtnStmt4Unknown = "toObj.set"+mthdInfo.toAtrName+"( null);\n";
              }
            } else {
              setOrRtnStmt4Unknown = this.dmapInfo.writeDataPath( mthdInfo.toClsName, 
                                                                  mthdInfo.toAtrName,"null");
            }
          } else {
            setOrRtnStmt4Unknown = "return null;\n";
          }
          vMapMthdsBuf.indent(); 
          vMapMthdsBuf.append("if ( ");
          vMapMthdsBuf.append(PMG_Constants.UnknownCompExpr + magicStr +")");
          vMapMthdsBuf.append(") {\n");
          vMapMthdsBuf.right(setOrRtnStmt4Unknown);
          vMapMthdsBuf.left("} else {\n");
          vMapMthdsBuf.right(setOrRtnStmt);
          vMapMthdsBuf.left("}\n");
        } else {
          vMapMthdsBuf.indent( setOrRtnStmt);
        }
      }
    }
    vMapMthdsBuf.left();

    return 0;
  }



  //This method will add for loop statements for processing each element in the list type
  //fromAtr to toAtr.
  private void     addForLoopToBuf( com.mellano.aif.datamodel.postmapping.GEN_Buffer origBuf,
                                    String convExpr)
  {
    origBuf.right();
    if ( mthdInfo.condExpr != null && mthdInfo.isJavaCond ||
        mthdInfo.fltrExpr != null && mthdInfo.isJavaExpr) {
      origBuf.append( dmapInfo.ctxVars.toString());
      origBuf.indent();
      origBuf.append( mthdInfo.fromClsName +" myObj = fromObj;\n");
    }
    if ( mthdInfo.toAtrType.isCollection()) {
      //If the attribute type is a list create a temporary list to hold the elements
      //during the loop. This temporary list will be set in the bean if set semantics
      //else, return the temporary list.
      if ( reflectMgr.getNamedClass(ReflectionManagerBase.listSetClsStrCN).isAssignableFrom(mthdInfo.toAtrType) ) {
        origBuf.indent( "mellano.epi.util.ListSet tmpList = new mellano.epi.util.UniqueList();\n");
      } else if ( reflectMgr.getNamedClass(ReflectionManagerBase.listClsStrCN).isAssignableFrom(mthdInfo.toAtrType) ) {
        origBuf.indent( "List tmpList = new ArrayList();\n");
      } else if ( reflectMgr.getNamedClass(ReflectionManagerBase.setClsStrCN).isAssignableFrom(mthdInfo.toAtrType) ) {
        origBuf.indent( "Set tmpList = new HashSet();\n");
      } else if ( reflectMgr.getNamedClass(ReflectionManagerBase.collectionClsStrCN).isAssignableFrom(mthdInfo.toAtrType) ) {
        origBuf.indent( "Collection tmpList = new ArrayList();\n");
      }
    } else {
      //If the destination is not a list / set and is composite then create a temporary
      //list to hold the intermediate results. Else if it is a primitive, create an array
      //of the same length
      if ( !mthdInfo.toAtrElmntCls.isPrimitive()) {
        //If the class to be set in the list is a composite type, create an array list
        //for storing the processed result
        origBuf.indent( "List tmpList = new ArrayList();\n");
      } else {
        //If the value to be set in the list is a primitive, craete an array with the
        //appropriate type. Note that the array will be sized exactly to the size of the
        //array being processed.
        origBuf.indent();
        origBuf.append(  mthdInfo.toAtrElmntCls.getName() + "[] tmpRtnArr = " +
                              "new " + mthdInfo.toAtrElmntCls.getName() + "[ tmpObj.length];\n");
      }
    }

    if ( (mthdInfo.condExpr != null && !mthdInfo.isJavaCond)||
         (mthdInfo.fltrExpr != null && !mthdInfo.isJavaExpr)) {
      origBuf.indent();
      origBuf.append( "contextMap.put( \"Source\", fromObj);\n");
    }

    //Process Paging Start and Count if required.
    if ( mthdInfo.pageSize != null) {
      origBuf.indent();
      origBuf.append("int pageSize = (int)("+ mthdInfo.pageSize +");\n");
      if( mthdInfo.pageNumber != null) {
        origBuf.indent();
        origBuf.append("int pageNumber = (int)("+ mthdInfo.pageNumber +");\n");
        origBuf.indent("int skip = pageNumber * pageSize;\n");
      }
    }

    if ( mthdInfo.toAtrElmntCls.isPrimitive()) {
      origBuf.indent( "int index = 0;\n");
    }

    if ( mthdInfo.fromAtrType.isArray()) {
      origBuf.indent( "for( int i = 0; i < tmpObj.length; i++) {\n");
      origBuf.right();
      origBuf.indent();
      origBuf.append( mthdInfo.fromAtrElmntCls.getName()+" myElement = tmpObj[i];\n");
    } else {
      //Otherwise, generate an iterator for the list and process the list
      origBuf.indent( "for( Iterator it=tmpObj.iterator(); it.hasNext();){\n");
      origBuf.right();
      origBuf.indent();
      origBuf.append( mthdInfo.fromAtrElmntCls.getName()+" myElement = ("+mthdInfo.fromAtrElmntCls.getName()+
                           ")it.next();\n");

    }

    //Put all conditions in the for loop
    addConditionStmnt( origBuf, true);

    //Process Paging skip if required.
    if ( mthdInfo.pageSize != null && mthdInfo.pageNumber != null) {
      origBuf.indent("if( skip-- > 0) continue;\n");
    }

    if ( mthdInfo.fltrExpr != null && !mthdInfo.isJavaExpr) {
      origBuf.append( "      ");
      origBuf.append( "      contextMap.put( \"Element\", myElement);\n");
      origBuf.append( "      ");
      origBuf.append( "      Object exprRtn = expr.evaluate( coreSession, contextMap);\n");
      origBuf.append( "            if ( !expr.isUnknown()) {\n");
      origBuf.append( "   ");
    }

    //Generate the set to either the list or array here.
    origBuf.indent();
    if ( !mthdInfo.toAtrElmntCls.isPrimitive()) {
      origBuf.append( "tmpList.add( " + convExpr + ");\n");
    } else {
      origBuf.append( "tmpRtnArr[index++] = " + convExpr + ";\n");
    }
    if ( mthdInfo.fltrExpr != null && !mthdInfo.isJavaExpr) {
      if ( !this.dmapInfo.skipUnknowns) {
        origBuf.append( "            } else {\n");
        origBuf.append( "               throw new DataMapException( mellano.epi.mapping.Msg.def.get( mellano.epi.mapping.Msg.expCoreExprUnknownCN, \"" +
                             mthdInfo.fltrExpr + "\"));\n");
        origBuf.append( "            }\n");
      } else {
        origBuf.append( "            }\n");
      }
    }

    //Process Paging Count if required.
    if ( mthdInfo.pageSize != null) {
      if ( !mthdInfo.toAtrElmntCls.isPrimitive()) {
        origBuf.indent("if( tmpList.size() == pageSize) break;\n");
      } else {
        origBuf.indent("if( index == pageSize) break;\n");
      }
    }

    origBuf.left();
    origBuf.indent( "}\n");
    if ( (mthdInfo.condExpr != null || mthdInfo.pageSize != null) && mthdInfo.toAtrElmntCls.isPrimitive()) {
      origBuf.indent( "if ( index < tmpObj.length) {\n");
      origBuf.indent();
      origBuf.append( "   "+mthdInfo.toAtrElmntCls.getName()+"[] tmpRtnArr2 = " +
                                  "new " + mthdInfo.toAtrElmntCls.getName() + "[index];\n");
      origBuf.indent( "   System.arraycopy( tmpRtnArr, 0, tmpRtnArr2, 0, index);\n");
      origBuf.indent( "   tmpRtnArr = tmpRtnArr2;\n");
      origBuf.indent( "}\n");
    }

    origBuf.left();
  }



  private void     addConditionStmnt( GEN_Buffer origBuf, boolean inForLoop)
  {
    if ( mthdInfo.condExpr != null) {
      String exitCondExpr = null;

      if ( mthdInfo.isJavaCond) {
        exitCondExpr = "!(" + mthdInfo.condExpr + ")";
      } else {
        //If this is not a java if fragment then process the object
        if ( inForLoop) {
          origBuf.append( "            contextMap.put( \"Element\", tmpObj[i]);\n");
          origBuf.append( "      ");
        } else {
          origBuf.append( "      contextMap.put( \"Source\", fromObj);\n");
        }
        origBuf.append( "      Object condExprRtn = condExpr.evaluate( coreSession, contextMap);\n");
        if ( !this.dmapInfo.skipUnknowns) {
          origBuf.indent();
          origBuf.append( "if ( condExpr.isUnknown()) {\n");
          origBuf.indent();
          origBuf.append( "   throw new DataMapException( mellano.epi.mapping.Msg.def.get( mellano.epi.mapping.Msg.expCoreExprUnknownCN, \"" +
                           mthdInfo.condExpr + "\"));\n");
          origBuf.indent( "}\n");
          exitCondExpr = "!((Boolean)condExprRtn).booleanValue()";
        } else {
          exitCondExpr = "condExpr.isUnknown() || !((Boolean)condExprRtn).booleanValue()";
        }
      }

      if ( !inForLoop && mthdInfo.isJavaCond) {
        origBuf.append( dmapInfo.ctxVars.toString());
        origBuf.indent();
        origBuf.append( mthdInfo.fromClsName +" myObj = fromObj;\n");
      }

      origBuf.indent();
      origBuf.append( "if ( " + exitCondExpr + ") {\n");
      if ( inForLoop) {
        origBuf.indent( "   continue;\n");
      } else if ( mthdInfo.isMthdTypeVoid) {
        origBuf.indent( "   return;\n");
      } else {
        origBuf.indent( "   return null;\n");
      }
      origBuf.indent( "}\n");
    }
  }





}
