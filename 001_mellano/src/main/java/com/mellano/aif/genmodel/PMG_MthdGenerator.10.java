package com.mellano.aif.genmodel;

import mellano.epi.datamanager.Direction;
import mellano.epi.datamanager.ValueMapKind;
import mellano.epi.xml.IllegalValueException;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.SOM;
import com.mellano.aif.datamodel.ValueMap;
import com.mellano.aif.datamodel.postmapping.SnapAutoConversion;
import com.mellano.aif.datamodel.postmapping.SnapDataMap;
import com.mellano.aif.datamodel.postmapping.SnapValueMap;
import com.mellano.aif.datamodel.postmapping.SnapXmlValueMap;
import com.mellano.aif.event.ProgressEventDispatcher;
import com.mellano.aif.reflect.JavaAttribute;
import com.mellano.aif.reflect.JavaClass;
import com.mellano.aif.reflect.ReflectionManager;
import com.mellano.aif.reflect.ReflectionManagerBase;
import com.mellano.aif.reflect.ReflectionUtil;
import com.mellano.aif.repository.DataMapRepositoryUtil;

public class PMG_MthdGenerator extends ProgressEventDispatcher {


    private ReflectionManager reflectMgr = null;

    private static class DirectionHolder {
        Direction value = null;
    }

    private static class VAM {

        private static final char DATAPATH_SEPERATOR = ':';


        private static final int domainCN = 0;
        private static final int intermediateCN = 1;


        public static  String autoConversionExpr(JavaClass from, JavaClass to) {
            return SnapAutoConversion.convertExpression(from, to);
        }


        public static  boolean isAutoConvertable(JavaClass fromCls, JavaClass toCls) {
            return SnapAutoConversion.isAutoConvertable(fromCls, toCls);
        }

        public static  JavaClass getDataPathType(ReflectionManager reflectMgr, JavaClass cls, String dataPath) {
            return DataMapRepositoryUtil.getDataPathType(reflectMgr, cls, dataPath);
        }

        private static boolean needsFilter(ValueMap thisObj,SnapDataMap dMap,JavaClass intermClass, JavaClass domainClass, 
            DirectionHolder vMapDir, ReflectionManager reflectMgr) {
            JavaClass domAtrType = null, intAtrType;
            JavaAttribute domAtrProp = null, intAtrProp = null;
            JavaClass anyCls = null;
        
            Direction direction = thisObj.getDirection();
            vMapDir.value = direction;
                      
            if(thisObj.getIntermediateAtrs().length != 1)
            {
               if(thisObj.getMapKind() != ValueMapKind.relationalCN )
                 return true; //need to transform to XMLValueMap
            }  
              
            if(thisObj.getDomainAtrs().length != 1)
               return true; //need to transform to XMLValueMap
                                                        
            if(thisObj.getMapKind() == ValueMapKind.relationalCN )
                return false;
                                                                          
            try {
                String domAtrName = thisObj.getDomainAtrs()[0];                                
                if ("[this]".equals(domAtrName))
                    domAtrType = domainClass;
                else if ("[Class]".equals(domAtrName))
                    domAtrType = reflectMgr.getNamedClass(ReflectionManagerBase.classClsStrCN);
                else if ( isDataPathAtr(domAtrName) )
                    domAtrType = getDataPathType(reflectMgr, domainClass, domAtrName);
                else {
                    domAtrProp = findProperty(domainClass, domAtrName);
                    if (domAtrProp == null ) 
                        return true; //need to transform to XMLValueMap
                    if(domAtrProp.getType().isCollection() && DAM.isIterative(dMap))
                    domAtrType = domAtrProp.getCollectionType();
                    else
                    domAtrType = domAtrProp.getType();
                }

                String intAtrName = thisObj.getIntermediateAtrs()[0];

                if ("[this]".equals(intAtrName))
                    intAtrType = intermClass;
                else if ("[Class]".equals(intAtrName))
                    intAtrType = reflectMgr.getNamedClass(ReflectionManagerBase.classClsStrCN);
                else if ( isDataPathAtr(intAtrName) )
                    intAtrType = getDataPathType(reflectMgr, intermClass, intAtrName);
                else {
                    intAtrProp = findProperty(intermClass, intAtrName);
                    if ( intAtrProp == null )
                        return true; //need to transform to XMLValueMap
                    intAtrType = intAtrProp.getType();
                    if(intAtrType == null)
                       return true; //need to transform to XMLValueMap 
                }
                
                if(domAtrProp == null)
                    anyCls = domAtrType;
                else
                    anyCls = domAtrProp.getType();
                
                if(isXmlVMap( anyCls,intAtrType, intermClass))
                    return false;

                if (thisObj.getMapKind() == ValueMapKind.fkMapCN) {
                    String keyValue = domAtrType.getPrimaryKeyName();
                    JavaAttribute mAttr = domAtrType.getAttribute(keyValue);
                    JavaClass pkAtrType = mAttr.getType();
                    if ( pkAtrType == null )
                        return true;

                    domAtrType = pkAtrType;
                }
                if ( isCompositeType(intAtrType) && isCompositeType(domAtrType) ) {
                    intAtrType = getComponentType(intAtrType, intermClass, intAtrName);
                    domAtrType = getComponentType(domAtrType, domainClass, domAtrName);
                }
                if ( domAtrType.isEnum() && (isPrimitiveClass(intAtrType) || intAtrType.isEnum())) 
                    return false;

                if ( intAtrType.isEnum() && (isPrimitiveClass(domAtrType) || domAtrType.isEnum())) 
                    return false;

                if ( (isPrimitiveClass(intAtrType) || intAtrType.isEnum() 
                    || intAtrType.equals(reflectMgr.getNamedClass(ReflectionManagerBase.objectClsStrCN)) )
                    && reflectMgr.getNamedClass(ReflectionManagerBase.encodedClsStrCN) != null 
                    && reflectMgr.getNamedClass(ReflectionManagerBase.encodedClsStrCN)
                        .isAssignableFrom(domAtrType))
                    return false;

                int filterNeeded = 0;
                Direction valueToSet = Direction.bothCN;

                if(direction != Direction.intermediateToBizCN)
                    if( ! isAutoConvertable(domAtrType, intAtrType)) {
                        filterNeeded |= 1<<intermediateCN; 
                        valueToSet = Direction.bizToIntermediateCN;
                    }

                if(direction != Direction.bizToIntermediateCN) {
                    if(!isAutoConvertable(intAtrType, domAtrType)) {
                        filterNeeded |= 1<<domainCN; 
                        valueToSet = Direction.intermediateToBizCN;
                }
                }
                    
                if (filterNeeded == 0)
                    return false;
                vMapDir.value = valueToSet;
                return true;
                    
            } catch (Exception e) {
                System.err.println(LStr.make("msgPMErrorCheckingIfVMapNeedsFilter", e.getMessage()).toString());
                e.printStackTrace(System.err);
                return false;
            }
        }

        /**
         * Determines whether the value map needs to be converted to an xml value map.
         * Only applies when the intermediate class derives from xmlElement; then it is
         * needed when:
         * 1. intAtrType is an xmlElement that is not auto convertable both ways with domAtrType, or
         * 2. domAtrType and intAtrType are both collections.
         */

        private static boolean isXmlVMap(JavaClass domAtrType, JavaClass intAtrType,JavaClass intermClass){
            
            if(intermClass == null) 
               return false;
               
            ReflectionManager reflectMgr = intermClass.getReflectionManager();

            if( ! (reflectMgr.getNamedClass(ReflectionManagerBase.xmlElmntClsStrCN))
                .isAssignableFrom(intermClass)) //if intermediateClass derives from xmlElement.
                return false; 

            if(!( intAtrType != null && domAtrType != null) )
                return false;

            if((reflectMgr.getNamedClass(ReflectionManagerBase.xmlElmntClsStrCN))
                .isAssignableFrom(intAtrType)){
                if (isAutoConvertable(intAtrType, domAtrType) && isAutoConvertable(domAtrType, intAtrType))
                    return false;
                else
                    return true;
			}

			if (intAtrType.isCollection() && domAtrType.isCollection())
				return true;

            return false;
        }

        /**
         * Helper method for needsFilter. 
         */
        private static JavaClass getComponentType(JavaClass type, JavaClass cls, String atrName) {
            if (type.isArray())
                return type.getComponentType();

            if (type.isCollection()) {
                if (isDataPathAtr(atrName))
                    return getDataPathCollType(type.getReflectionManager(), cls, atrName);

                JavaAttribute atrProp = findProperty(cls, atrName);
                if (atrProp != null)
                    return atrProp.getCollectionType();
            }
            return type;
        }

        /**
         * Helper method for getComponentType.
         */
        private static JavaClass getDataPathCollType(ReflectionManager reflectMgr, JavaClass cls, String dataPath) {
            if (cls == null)
                return reflectMgr.getNamedClass(ReflectionManagerBase.objectClsStrCN);
            
            JavaAttribute atrProp = null;
            try {
                String path = dataPath;
                int index;
                String atrName = null;
                while ( (index = path.indexOf(DATAPATH_SEPERATOR)) >= 0) {
                    atrName = path.substring(0, index);
                    atrProp = findProperty(cls, atrName);
                    if (atrProp == null)
                        break;
                    cls = atrProp.getType();
                    path = path.substring(index+1);
                    atrName = path;
                }
                atrProp = findProperty(cls, atrName);

            } catch (Exception e) {
                System.err.println(LStr.make("msgPMDataPathProcessingException"
                    , dataPath, cls.getName(), e.getMessage()).toString()); 
                e.printStackTrace(System.err);
            }
            if (atrProp != null)
                return atrProp.getCollectionType();
            else
                return reflectMgr.getNamedClass(ReflectionManagerBase.objectClsStrCN);
        }

        private static boolean isPrimitiveClass(JavaClass cls) {
            if (cls.isPrimitive())
                return true;

            String clsName = cls.getName();
            for (int i=0; i<PMG_Constants.primitiveObjectClasses.length; i++)
                if (clsName.equals(PMG_Constants.primitiveObjectClasses[i]))
                    return true;

            return false;
        }

        private static void fixAttributesName(ValueMap vmap, boolean isBizSideAttributes, JavaClass dataMapSideClass ) throws AIFDataMapException
        {
            String[] atrs;
            if( isBizSideAttributes)                           
                atrs = vmap.getDomainAtrs();
            else
                atrs = vmap.getIntermediateAtrs();

            if(atrs == null )
                return;

            boolean isClsMap=false;
            String mapClsName = dataMapSideClass.getBinaryName();
            for(int i=0; i< atrs.length; i++) {
                String atrName = atrs[i];
                if(atrName == null || atrName.length() <= 0)
                    throw new AIFDataMapException(vmap.getOwner(),vmap,
                    LStr.make("msgPMNullAttrName",""+i,vmap.toString()).toString()); 

                char seperator = '.';
                if("[Class]".equals(atrName)) {
                    isClsMap = true; 
                    break;
                }

                StringBuffer buf = new StringBuffer(mapClsName);                
                if("[this]".equals(atrName)) {
                    atrName = "this";
                    seperator = DATAPATH_SEPERATOR;
                }
                else if(seperator == DATAPATH_SEPERATOR || 
                        isDataPathAtr(atrName) || 
                        !ReflectionUtil.isSymmetricProperty(dataMapSideClass, atrName)) {        
                    seperator = DATAPATH_SEPERATOR;                            
                } 
                
                buf.append(seperator).append(atrName);
                atrs[i] = buf.toString();    
                            
            }           

            if(isClsMap){
                if(isBizSideAttributes)
                    vmap.setDomainAtrs(null);
                else
                   vmap.setIntermediateAtrs(null);
            }
        } 
  
        private static boolean isDataPathAtr(String atrName) { 
            return atrName.indexOf(DATAPATH_SEPERATOR) > 0; 
        }        

        private static SnapXmlValueMap convertToXmlValueMap(SnapValueMap vmap, SOM som) throws IllegalValueException {
            SnapXmlValueMap xmlVm = (SnapXmlValueMap)som.find(SnapXmlValueMap.class, vmap.getObjName());
            if (xmlVm != null)
                return xmlVm;

            xmlVm = (SnapXmlValueMap)som.getOrCreate(SnapXmlValueMap.class, vmap.getObjName());
            xmlVm.setDirection(vmap.getDirection());
            xmlVm.setDomainAtrs(vmap.getDomainAtrs());
            xmlVm.setIntermediateAtrs(vmap.getIntermediateAtrs());
            xmlVm.setToDomainMethodIndex(vmap.getToDomainMethodIndex());
            xmlVm.setToIntermediateMethodIndex(vmap.getToIntermediateMethodIndex());
            xmlVm.setMapKind(vmap.getMapKind());

            xmlVm.setIsConstraint(vmap.getIsConstraint());
            String flt = vmap.getToDomainFilter();
            if (flt != null && flt.length() > 0) {
                if (flt.equals("mellano.epi.datamanager.xmldatastore.filter.FilterUtility::symbolicMap(Ljava.lang.Object;Ljava.lang.Object;)V")) {
                    xmlVm.setToDomainMethodIndex(-2);
                }else {
                    xmlVm.setIsUserFilterToDmn(true);
                }
            }
            flt = vmap.getToIntermediateFilter();
            if (flt != null && flt.length() > 0) {
                if (flt.equals("mellano.epi.datamanager.xmldatastore.filter.FilterUtility::symbolicMap(Ljava.lang.Object;Ljava.lang.Object;)V")) {
                    xmlVm.setToIntermediateMethodIndex(-2);
                }else {
                    xmlVm.setIsUserFilterToInt(true);
                }
            }
            return xmlVm;
        }
    } // VAM
}
