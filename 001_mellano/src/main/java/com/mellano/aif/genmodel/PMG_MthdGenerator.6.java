package com.mellano.aif.genmodel;

import mellano.epi.datamanager.Direction;
import mellano.epi.datamanager.ValueMapKind;
import com.mellano.aif.datamodel.ValueMap;
import com.mellano.aif.datamodel.postmapping.GEN_Buffer;
import com.mellano.aif.datamodel.postmapping.SnapDataMap;
import com.mellano.aif.datamodel.postmapping.SnapValueMap;
import com.mellano.aif.event.ProgressEventDispatcher;
import com.mellano.aif.reflect.JavaAttribute;
import com.mellano.aif.reflect.JavaClass;
import com.mellano.aif.reflect.JavaMethod;
import com.mellano.aif.reflect.ReflectionManager;
import java.io.PrintWriter;
import java.util.List;

public class PMG_MthdGenerator extends ProgressEventDispatcher
{
   private ReflectionManager reflectMgr = null;
   private GEN_Buffer vMapMthdsBuf = new GEN_Buffer();
   private PMG_DMapData dmapInfo;
   private PMG_VMapData vmapInfo;
   private PMG_MthdData mthdInfo;
   private boolean doUnknownSpecial;
   
   
   private int
   emitSetOrRtnStmtWithFilter( GEN_Buffer filterExpr)
      throws AIFDataMapException
   {
      if ( filterExpr == null) {
         throw new AIFDataMapException( dmapInfo.dMap, vmapInfo.vMap,
            "Error: a filter call expression is null\n");
      }
      boolean needLoop = mthdInfo.needLooping();
      String castStr = "";   // 'castStr' may be used in several places
      if ( !needLoop &&
           mthdInfo.toAtrProp != null && 
           !mthdInfo.toAtrType.isAssignableFrom( mthdInfo.filter.returnType))
      {
         // fltrType isn't directly assignable, so cast it.
         castStr = "(" + mthdInfo.toAtrType.getName() + ")";
         castStr = castStr.replace('$','.');
      }

      vMapMthdsBuf.right();   // bump over to method body

      if ( mthdInfo.condExpr != null && !needLoop) {
         // add setter condition
         addConditionStmnt( vMapMthdsBuf, false);
      }

      if ( mthdInfo.isMthdTypeVoid) {
         if ( mthdInfo.filter.isFilterVoidType) {
            //   exprName( fromObj.name, toObj);
            vMapMthdsBuf.indent( filterExpr.toString());
            vMapMthdsBuf.append( ";\n");
         }
         else {
            // set the to-attribute via a setter, or add to collection
            String valObjStr = null;
            if ( needLoop) {
               vMapMthdsBuf.indent();    // indent for filterExpr stmnt
               
               // get objectName and test for null before looping;
               // if null, then clear the list property
               if ( mthdInfo.isAnyFromAtrsDPath)
                  // objectName is already java code so it doesn't need to
                  // begin with fromObj
                  vMapMthdsBuf.append(
                     mthdInfo.fromAtrType.getName() + " tmpObj = " + 
                     mthdInfo.fromAtrGetExpr + ";\n");
               else
                  vMapMthdsBuf.append(
                     mthdInfo.fromAtrType.getName() + " tmpObj = fromObj." +
                     mthdInfo.fromAtrGetExpr + ";\n");
               vMapMthdsBuf.indent("if ( tmpObj != null) {\n");
               
               // build loop => tmpList
               addForLoopToBuf( vMapMthdsBuf, filterExpr.toString());
               
               // Write the default list value.
               if ( !mthdInfo.toAtrElmntCls.isPrimitive()) {
                  // Copy object range value to the list property.
                  if ( mthdInfo.toAtrType.isArray()) {
                     // range type is array, so iterate its contents into list
                     valObjStr =
                        "(" + mthdInfo.toAtrElmntCls.getName() + "[])" +
                        "tmpList.toArray( " +
                        "new " + mthdInfo.toAtrElmntCls.getName() +
                              "[tmpList.size()])";
                  }
                  else
                     valObjStr = "tmpList";
               } else
                  valObjStr = "tmpRtnArr";
               vMapMthdsBuf.right();
            } else {
               if ( !mthdInfo.isToAtrDPath) {
                  // set data member via a setter method
                  valObjStr = castStr + filterExpr.toString();
               } else {
                  // set data member via mellano.epi.mapping.DataPathHelper
                  valObjStr = filterExpr.toString();
               }
               
               if ( mthdInfo.isToAtrDPath && mthdInfo.toAtrType.isPrimitive()
                    && !mthdInfo.toAtrType.isArray())
               {
                  vMapMthdsBuf.indent();
                  vMapMthdsBuf.append( mthdInfo.filter.returnType.getName() +
                     " tmpObj = " + valObjStr + ";\n");
               }
            }
            
            vMapMthdsBuf.indent();
            if ( !mthdInfo.isToAtrDPath) {
               if ( mthdInfo.readOnlyList) {
                  //   toObj.getName().clear(), addAll( tmpList);
                  vMapMthdsBuf.append( 
                     "toObj." + "get" + mthdInfo.toAtrName +
                        "().clear();\n");
                  vMapMthdsBuf.append(
                     "toObj." + "get" + mthdInfo.toAtrName + "().addAll( " +
                        castStr + valObjStr + ");\n");
               } else {
                  //   toObj.setName( tmpList);
                  vMapMthdsBuf.append( 
                     "toObj." + "set" + mthdInfo.toAtrName + "( " +
                        castStr + valObjStr + ");\n");
               }
            }
            else {
               // set property via mellano.epi.mapping.DataPathHelper
               dmapInfo.writeDataPath(
                  vMapMthdsBuf, mthdInfo.toClsName, mthdInfo.toAtrName,
                  valObjStr);
            }
            
            if ( needLoop) {   // already added the tmpList statement
               vMapMthdsBuf.left();
               vMapMthdsBuf.indent( "} else {\n");
               vMapMthdsBuf.right();
               
               // set attribute to null when objectName is null.
               vMapMthdsBuf.indent();
               if ( !mthdInfo.isToAtrDPath) {
                  if ( mthdInfo.readOnlyList) {
                     //   toObj.getName().clear(), 
                     vMapMthdsBuf.append(
                        "toObj." + "get" + mthdInfo.toAtrName + 
                           "().clear();\n");
                  } else {
                     //    toObj.setName( null);
                     vMapMthdsBuf.append(
                        "toObj." + "set" + mthdInfo.toAtrName + 
                           "( null);\n");
                  }
               } else {
                  // set attribute through mellano.epi.mapping.DataPathHelper
                  dmapInfo.writeDataPath(
                     vMapMthdsBuf, mthdInfo.toClsName, mthdInfo.toAtrName,
                     "null");
               }
               vMapMthdsBuf.left();
               vMapMthdsBuf.indent( "}\n");
            }
            
            if ( valObjStr != null) valObjStr = null;
         }
      }
      else if ( !mthdInfo.filter.returnType.isPrimitive()) {
         //   return exprName( fromObj.name, toObj);
         vMapMthdsBuf.indent();
         vMapMthdsBuf.append( "return " + castStr +
            filterExpr.toString() + ";\n");
      }
      else {   // filter return type is a primitive
         if ( mthdInfo.toAtrType == null)
            mthdInfo.toAtrType = mthdInfo.filter.returnType;
         JavaClass objType = ObjectClassForPrimitive( mthdInfo.toAtrType);
         String toTypeName = mthdInfo.toAtrType.getName();

         if ( doUnknownSpecial &&
              (toTypeName.equals( "int") || toTypeName.equals( "double")))
         {
            // wrap the primitive result, returning null for the unknown value
            vMapMthdsBuf.indent();
            vMapMthdsBuf.append( 
               toTypeName + " tmp = " + filterExpr.toString() + ";\n" +
               "      if ( ");
            vMapMthdsBuf.append(
               PMG_Constants.UnknownCompExpr + "tmp" + ")");
            vMapMthdsBuf.append( ") {\n" +
               "         return null;\n" +
               "      } else {\n" +
               "         return new " + objType.getName() + "( tmp);\n" +
               "      }\n");
         } else {
            //   return new Object( exprName( ...));
            vMapMthdsBuf.indent();
            vMapMthdsBuf.append( 
               "return new " + objType.getName() + "( " +
                  filterExpr.toString() + ");\n");
         }
      }
      vMapMthdsBuf.left();   // get out of method body
      return 0;
   }
   
   
   private GEN_Buffer
   genFilterCallExpr( String fromObjStr, String toObjStr) {
      List<String> fromAtrGetExprSeq = mthdInfo.fromAtrGetExprSeq;
      PMG_FilterData filter = mthdInfo.filter;
      
      if ( filter == null || fromAtrGetExprSeq.isEmpty()) return null;   // error

      // Create method expression
      //
      GEN_Buffer buf = new GEN_Buffer();
      buf.append( filter.filterClsName + "." + filter.filterName + "( ");
      if ( mthdInfo.toArrayElmnt) {
         buf.append( fromObjStr);
         buf.append( ")");
         return buf;
      }
      for ( int i = 0; i < fromAtrGetExprSeq.size();) {
         String nthAtrGetExpr = fromAtrGetExprSeq.get( i++);
         if ( nthAtrGetExpr.length() == 0) {
            // expression has no get expressions, so just use the from
            // object as a parameter
            
            // If the filter is used by an intermediate cannonical map,
            // then insert a cast to the domain class
            if ( mthdInfo.direction ==
                 Direction.bizToIntermediateCN)
            {
               buf.append( "(" + dmapInfo.domCls.getName() + ")");
            }
            
            buf.append( fromObjStr);
         } else {
            if ( mthdInfo.isAnyFromAtrsDPath && nthAtrGetExpr.startsWith( "(")
               )
            {
               buf.append( nthAtrGetExpr);
            } else {
               buf.append( fromObjStr + "." + nthAtrGetExpr);
            }
         }
         if ( i < fromAtrGetExprSeq.size()) {
            buf.append( ", ");
            continue;
         }
         
         // Write the last parameter in generated filter expression
         if ( filter.isFilterVoidType) {
            // the last parameter should be the target object
            if ( toObjStr == null) return null;
            buf.append( ", " + toObjStr + ")");
         } else {
            buf.append( ")");
         }
         break;
      }
      return buf;
   }
   
   
   private GEN_Buffer
   genFltrExprStatements(
      String fromObjStr, String toObjStr, String varExpr, String varExprValObj)
   {
      
      GEN_Buffer buf = new GEN_Buffer();
      boolean iterative = false;
      String spaceStr = "         ";
      String spaceStr4SkipChk = "      ";
      String objToPrmtvConvStr = "";
      
      if ( vmapInfo.inItrtvDMap &&
           vmapInfo.vMapKind != ValueMapKind.iteratorCN &&
           !vmapInfo.one2OneRltnShpMap)
      {
         // we're in an iterative dmap, using an expression value map
         // inside (creating an iterative expression value map)
         iterative = true;
         spaceStr4SkipChk = "         ";
         if ( mthdInfo.toAtrType.isArray()) {
            objToPrmtvConvStr = 
               getObjToPrmtvConvMthdName( vmapInfo.domAtrElmntCls);
         }
      } else {
         objToPrmtvConvStr = 
            getObjToPrmtvConvMthdName( mthdInfo.toAtrType);
      }
      
      boolean needLoop = mthdInfo.needLooping();
      boolean added_CONTEXT_PREP = false;
      
      // a non-java condition needs the context prepared
      if ( mthdInfo.condExpr != null && !mthdInfo.isJavaCond)
      {
         added_CONTEXT_PREP = true;
      }
      
      if ( mthdInfo.condExpr != null && !needLoop && ! iterative) {
         buf.right();   // buf is at set/return level so bump over to body level
         buf.right();   // get over to the statement level in the method body
         addConditionStmnt( buf, false);
      }
      
      if ( !iterative) {
         buf.append(
            "      mellano.core.expr.CoreExpr expr = new mellano.core.expr.CoreExpr();\n" +
            "      expr.prepare( coreSession, \"Source\", " +
            "\"" + mthdInfo.fltrExpr + "\");\n");
      
         // insert the filter expression and case on isUnknown of the returned value
         if ( !needLoop) {
            if ( mthdInfo.condExpr == null || mthdInfo.isJavaCond)
               buf.append( 
                  "      contextMap.put( \"Source\", " +
                     fromObjStr + ");\n");
            buf.append(
               "      Object exprRtn = expr.evaluate( coreSession, contextMap);\n");
         }
      }
      
      if ( !needLoop && !iterative) {
         buf.append(
            spaceStr4SkipChk + "if ( " + "!" + varExpr + ".isUnknown()) {\n"
         );
      }

      if ( mthdInfo.isMthdTypeVoid) {
         if ( ! iterative) {
            String valObjStr = null;
            if ( needLoop) {
               objToPrmtvConvStr = 
                  getObjToPrmtvConvMthdName( mthdInfo.toAtrElmntCls);
               String convExpr = null;
               convExpr = 
                  "(" + mthdInfo.toAtrElmntCls.getName() + ")" +
                  objToPrmtvConvStr + "(" + "exprRtn" + ")";
               buf.right();
               buf.right();
               
               buf.indent();    // indent for filterExpr stmnt
               // get objectName and test for null before looping;
               // if null, then clear list or set object name if null
               if ( mthdInfo.isAnyFromAtrsDPath)
                  // objectName is already java code so it doesn't need to
                  // begin with fromObj
                  buf.append(
                     mthdInfo.fromAtrType.getName() + " tmpObj = " + 
                     mthdInfo.fromAtrGetExpr + ";\n");
               else
                  buf.append(
                     mthdInfo.fromAtrType.getName() + " tmpObj = fromObj." +
                     mthdInfo.fromAtrGetExpr + ";\n");
               buf.indent( "if ( tmpObj != null) {\n");
               
               addForLoopToBuf( buf, convExpr);
               
               // convExpr has the filterExpr inside it
               // Write the default list value. 
               if ( !mthdInfo.toAtrElmntCls.isPrimitive()) {
                  // Copy object range value to the list property.
                  if ( mthdInfo.toAtrType.isArray()) {
                     // range type is array, so iterate its contents into list
                     valObjStr =
                        "(" + mthdInfo.toAtrElmntCls.getName() + "[])" +
                        "tmpList.toArray( " +
                        "new " + mthdInfo.toAtrElmntCls.getName() +
                              "[tmpList.size()])";
                  }
                  else
                     valObjStr = "tmpList";
               } else {
                  valObjStr = "tmpRtnArr";
               }
               buf.left();
            }
            else if ( !mthdInfo.isToAtrDPath)
               valObjStr = 
               "(" + mthdInfo.toAtrType.getName() + ")" +
               objToPrmtvConvStr +
               "(" + "exprRtn" + ")";
            else
               valObjStr = "exprRtn";
            
            if ( !mthdInfo.isToAtrDPath) {
               buf.indent();
               if ( mthdInfo.condExpr != null && !needLoop)
                  spaceStr = "   ";
               else if ( mthdInfo.fltrExpr != null &&
                         needLoop &&
                         !mthdInfo.isJavaExpr)
               {
                  spaceStr = "      ";
               }
               
               if ( mthdInfo.readOnlyList) {
                  //   toObj.getName().clear(), addAll( tmpList);
                  buf.append(
                     spaceStr + toObjStr + "." + "get" + mthdInfo.toAtrName +
                        "().clear();\n");
                  buf.append(
                     spaceStr + toObjStr + "." + "get" + mthdInfo.toAtrName +
                        "().addAll( " + valObjStr + ");\n");
               } else {
                  //   toObj.setName( tmpList);
                  buf.append( 
                     spaceStr + toObjStr + "." + "set" + mthdInfo.toAtrName + "( " +
                        valObjStr + ");\n");
               }
            }
            else {
               buf.append( spaceStr);
               buf.append(
                  "mellano.epi.mapping.DataPathHelper.writeItem( " +
                     "coreSession, contextMap, \"contextObj\", toObj, " + 
                     "\"" + mthdInfo.toAtrName + "\", " +
                     valObjStr + ");\n");
            }
            
            if ( needLoop) {   
               buf.indent( "   } else {\n");
               buf.right();
               // set attribute to null when objectName is null.
               buf.indent();
               if ( !mthdInfo.isToAtrDPath) {
                  if ( mthdInfo.readOnlyList) {
                     //   toObj.getName().clear(), 
                     buf.append(
                        "   " + "toObj." + "get" + mthdInfo.toAtrName +
                           "().clear();\n");
                  } else {
                     //   toObj.setName( null);
                     buf.append(
                        "   " + "toObj." + "set" + mthdInfo.toAtrName + "( null);\n");
                  }
               } else {
                  buf.append( "   ");
                  buf.append(
                     "mellano.epi.mapping.DataPathHelper.writeItem( " +
                        "coreSession, contextMap, \"contextObj\", toObj, " + 
                        "\"" + mthdInfo.toAtrName + "\", null);\n");
               }
               buf.indent( "}\n");
            }
         } else {   // iterative is true
            buf.append( "   ");
            buf.append(
               "      Object exprRtn = expr.evaluate( coreSession, contextMap);\n");
            buf.append( 
               "         if ( " + "!" + varExpr + ".isUnknown()) {\n");
            // Copy expression result from expression value map to the array/collection.
            // Iterative, so:
            //    to a java array?   add to java array element with [i] part :)
            //    to a java Collection or List ?  add to the list
            //
            if ( mthdInfo.toAtrType.isArray()) {
               // range type is array, so add result to the elemnt specified by [i]
               buf.append(
                  "   " + spaceStr + "" + toObjStr + " = (" +
                     vmapInfo.domAtrElmntClsName + ")" +
                     objToPrmtvConvStr +
                     "(" + "exprRtn" + ");\n");
            }
            else {   // range type is Collection type or interface
               buf.append(
                  "   " + spaceStr + "" + toObjStr + ".add" + "( (" +
                     vmapInfo.domAtrElmntClsName + ")" +
                     "exprRtn" +
                     ");\n");
            }
            if ( !dmapInfo.skipUnknowns) {
               // add expression unknown check case
               buf.append(
                  "         } else {\n" +
                  "            throw new DataMapException( mellano.epi.mapping.Msg.def.get( mellano.epi.mapping.Msg.expCoreExprUnknownCN, \"" + mthdInfo.fltrExpr + "\"));\n"
                  );
            }
            buf.append( "         }\n");   // add end of if clause
         }   // end of "iterative" case
      }
      else {   // the range type of the expression is NOT void
         buf.append( "         return exprRtn;\n");
      }
      
      if ( !dmapInfo.skipUnknowns && !needLoop && !iterative) {
         // code unknown case
         buf.append( 
            "      } else {\n" +
            "         throw new DataMapException( mellano.epi.mapping.Msg.def.get( mellano.epi.mapping.Msg.expCoreExprUnknownCN, \"" + mthdInfo.fltrExpr + "\"));\n" +
            "      }\n"
            );
      }
      else if ( !needLoop && !iterative) {
         buf.append( 
            "      }\n");
      }

      return buf;      
   }
   
   
   static JavaClass
   getAtrType( JavaClass cls, String atrName) {
      JavaAttribute prop = findProperty( cls, atrName);
      if ( prop != null)
         return prop.getType();
      return null;
   }
   
   
   static JavaAttribute
   findProperty( JavaClass cls, String atrName) {
      JavaAttribute atr = cls.getAttribute( atrName);
      return atr;
   }
  
   
   static boolean
   isItrtvDMap( SnapDataMap dMap) {
      ValueMap[] vMaps = dMap.getValueMaps();
      if ( vMaps != null) {
         for ( int i = 0; i < vMaps.length; ++i) {
            SnapValueMap vMap = (SnapValueMap)vMaps[i];
            if ( vMap.getMapKind() == ValueMapKind.iteratorCN)
               return true;
         }
      }
      return false;
   }   
   
   
   static String
   getConvExprForNull( JavaClass toAtrType, boolean doUnknownSpcl) {
      String convExpr4Null = null;
      String toTypeName = toAtrType.getName();
      if ( toTypeName.equals( "boolean"))
         convExpr4Null = "false";
      else if ( toTypeName.equals( "char"))
         convExpr4Null = "'\\0'";
      else if ( toAtrType.isPrimitive() && !toAtrType.isArray()) {
         if ( doUnknownSpcl) {
            if ( toTypeName.equals( "int"))
               convExpr4Null = PMG_Constants.UnknownIntValue;
            else if ( toTypeName.equals( "double")) {
               convExpr4Null = PMG_Constants.UnknownDblValue;
            } else {   // any other primitive gets converted to a byte equal to 0
               convExpr4Null = "(byte)0";
            }
         } else {   // any other primitive gets converted to a byte equal to 0
            convExpr4Null = "(byte)0";
         }
      } else {   // any other convert gets null
         convExpr4Null = "null";
      }
      return convExpr4Null;
   }
   
   
   static void
   emitFkeyToObjFuncAndDmgrFld( PrintWriter pw) {

      pw.println();
      pw.println( "   private static Object");
      pw.println( "   fkToObj( Class cls, java.io.Serializable fk)");
      pw.println( "      throws DataManagerException");
      pw.println( "   {");
      pw.println( "      return (fk == null ? null : DataMap.findOrLoad( cls, fk));");
      pw.println( "   }");
      pw.println();
   }

   
   static void
   emitMapKeyAtrFunc(PrintWriter pw, PMG_DMapData m2mRelDMapInfo) {
      
      pw.println();
      pw.println( "   public void");
      pw.println( "   mapKeyAttribute( Intermediate src, Intermediate trg) {");
      pw.println(
         "      ((" + m2mRelDMapInfo.rMapIntClsName + ")" + 
         "trg).set" + m2mRelDMapInfo.intAtrOfPkMapInRelMap.getName() + "( " + 
         "((" + m2mRelDMapInfo.intClsName + ")src).get" + 
         m2mRelDMapInfo.relVMapIntAtr.getName() + "());");
      pw.println( "   }");
      pw.println();
      
   }

   
   private static ValueMap
   findVMapByKind( SnapDataMap dMap, ValueMapKind vMapKind) {
      ValueMap[] vMaps = dMap.getValueMaps();
      if ( vMaps != null) {
         for ( int i = 0; i < vMaps.length; ++i) {
            ValueMap vMap = vMaps[i];
            if ( vMap.getMapKind() == vMapKind)
               return vMap;
         }
      }
      return null;
   }
   
   
   private static boolean
   accssByIsMthd( String atrName, JavaClass domCls) {
      JavaMethod mthd = null;
      JavaAttribute prop = findProperty( domCls, atrName);
      if ( prop != null) {
         try {
            mthd = domCls.getMethodFromSignature( "is" + atrName, "()Z");
         } catch ( Exception e) {
            return false;
         }
         if ( mthd != null) return true;
      }
      return false;
   }


   static String
   getObjToPrmtvConvMthdName( JavaClass toType) {
      if ( !toType.isPrimitive() || toType.isArray())
         return "";
      
      StringBuffer buf = new StringBuffer();
      String toTypeName = toType.getName();
      buf.append( "mellano.epi.mapping.ExprHelper");
      buf.append( ".objTo");
      buf.append( toTypeName.substring( 0, 1).toUpperCase());
      buf.append( toTypeName.substring( 1));
      return buf.toString();
   }
   
   
   private static JavaClass
   ObjectClassForPrimitive( JavaClass cls) {
      String[] primitives = { "boolean", "byte", "char", "double", "float",
                              "int", "long", "short" };
      String[] objects = { "java.lang.Boolean", "java.lang.Byte", "java.lang.Character",
                           "java.lang.Double", "java.lang.Float", "java.lang.Integer",
                           "java.lang.Long", "java.lang.Short" };
      
      String clsName = cls.getName();
      for ( int i = 0; i < primitives.length; ++i)
         if ( clsName.equals( primitives[i]))
            return cls.getReflectionManager().getNamedClass( objects[i]);
      return cls;
   }


   private JavaClass
   PrimitiveForObjectClass( JavaClass cls) {
      String[] primitives = { "boolean", "byte", "char", "double", "float",
                              "int", "long", "short" };
      String[] objects = { "java.lang.Boolean", "java.lang.Byte", "java.lang.Character",
                           "java.lang.Double", "java.lang.Float", "java.lang.Integer",
                           "java.lang.Long", "java.lang.Short" };
      
      String clsName = cls.getName();
      for ( int i = 0; i < objects.length; ++i)
         if ( clsName.equals( objects[i]))
            return reflectMgr.getNamedClass( primitives[i]);
      return cls;
   }


   static String
   EscapedString( String value) {
      // Prefix every double quote with a backslash
      value = value.replaceAll( "\"", "\\\\\"");
      return value;
   }

   
   private static String
   getJdbcGetter(JavaClass type) {
      String typeName = type.getName();
      if ( typeName.startsWith( "java.lang.") ||
           typeName.startsWith( "java.util."))
      {
         typeName = typeName.substring( 10);
      } else if ( typeName.startsWith( "java.sql.")) {
         typeName = typeName.substring( 9);
      }
      
      if ( typeName.equals( "String"))
         return "getString";
      
      if ( typeName.equals( "I") ||
           typeName.equals( "int") ||
           typeName.equals( "Integer"))
      {
         return "getInt";
      }
      if ( typeName.equals( "J") ||
           typeName.equals( "long") ||
           typeName.equals( "Long"))
      {
         return "getLong";
      }
      if ( typeName.equals( "F") ||
           typeName.equals( "float") ||
           typeName.equals( "Float"))
      {
         return "getFloat";
      }
      if ( typeName.equals( "D") ||
           typeName.equals( "double") ||
           typeName.equals( "Double"))
      {
         return "getDouble";
      }
      if ( typeName.equals( "S") ||
           typeName.equals( "short") ||
           typeName.equals( "Short"))
      {
         return "getShort";
      }
      if ( typeName.equals( "B") ||
           typeName.equals( "byte") ||
           typeName.equals( "Byte"))
      {
         return "getByte";
      }
      if ( typeName.equals( "Z") ||
           typeName.equals( "boolean") ||
           typeName.equals( "Boolean"))
      {
         return "getBoolean";
      }
      
      if ( typeName.equals( "Date") ||
           typeName.equals( "Time") ||
           typeName.equals( "Timestamp"))
      {
         return "getTimestamp";
      }
      
      return "getObject";
      
   }
   
   
   private static String
   genConvExpression( String var, JavaClass from, JavaClass to) {
      String expr = VAM.autoConversionExpr( from, to);
      if ( expr != null) {
         return expr.replaceAll( "%1", var);
      }
      return null;
   }

}
