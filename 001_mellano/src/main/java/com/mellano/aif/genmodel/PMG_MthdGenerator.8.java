package com.mellano.aif.genmodel;

import mellano.epi.datamanager.Direction;
import mellano.epi.datamanager.ValueMapKind;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.ValueMap;
import com.mellano.aif.datamodel.postmapping.SnapConnector;
import com.mellano.aif.datamodel.postmapping.SnapDataMap;
import com.mellano.aif.datamodel.postmapping.SnapDataStore;
import com.mellano.aif.datamodel.postmapping.SnapXmlConnector;
import com.mellano.aif.event.ProgressEventDispatcher;
import com.mellano.aif.reflect.JavaAttribute;
import com.mellano.aif.reflect.JavaClass;
import com.mellano.aif.reflect.ReflectionManager;
import com.mellano.aif.reflect.ReflectionManagerBase;
import java.util.ArrayList;
import java.util.List;

/***************************************************************************
 *  Implements logic for data mapper method generation.
 ***************************************************************************/
public class PMG_MthdGenerator extends ProgressEventDispatcher {

    private ReflectionManager reflectMgr = null;
	/** value map data (generation input specific) */	
	private PMG_DMapData dmapInfo;

    /** holder for a direction computed by a callee */
    private static class DirectionHolder {
        Direction value = null;
    }
    
    /** helper class to store info about a ValueMap */
    private static class PMG_VMapData {
    	/** one value map */
        ValueMap vMap;        
        /** direction */
        Direction direction = Direction.bothCN;
        /** value map kind */
        ValueMapKind vMapKind = ValueMapKind.normalCN;
        /** intermediate attribute list */
        List<String> intAtrNames = new ArrayList<String>();
        /** domain attribute list */
        List<String> domAtrNames = new ArrayList<String>();
        /** 0th row intermediate attribute name */
        String intAtrName;
        /** 0th row domain attribute name */
        String domAtrName;
       	/** to intermediate filter string */
		String toIntFilterStr;
       	/** to business filter string */
		String toDomFilterStr;
	    /** to integration filter string */
        PMG_FilterData toIntFilter = new PMG_FilterData();
	    /** to business filter string */
        PMG_FilterData toDomFilter = new PMG_FilterData();
        /** value map and expressions */
        String toIntMap, toDomMap;
		String toIntExpr, toDomExpr;
		String toIntCondExpr, toDomCondExpr;
		boolean isToIntJExpr, isToDomJExpr;
		boolean isToIntJCond, isToDomJCond;
		/** array element flags */
		boolean toIntArrElmnt, toDomArrElmnt;
        // metadata specific
        /** 0th row intermediate property representing first intermediate attribute */
        JavaAttribute intAtrProp;
        /** 0th row domain property representing first domain attribute */
        JavaAttribute domAtrProp;
        /** 0th row intermediate type representing first intermediate attribute's type */
        JavaClass intAtrType;
        /** 0th row domain type representing first domain attribute's type */
        JavaClass domAtrType;
        /** 0th row intermediate attribute type name */
        String intAtrTypeName;
        /** 0th row domain attribute type name */
        String domAtrTypeName;
	    /** 0th row array element class name */
		String domAtrElmntClsName;
		/** array element property class */
		JavaClass domAtrElmntCls;
		/** intermediate array element Property class */
		JavaClass intAtrElmntCls;
	    /** 0th row domain data path attribute class */
		JavaClass domDPathAtrCls;
	    /** 0th row intermediate data path attribute class */
		JavaClass intDPathAtrCls;
		/** primary key type of the foreign key object class */
		JavaClass fkObjClsPkType;
		/** for ValueMapKind.fkMapCN */		
		String fkObjClsPkName;
		/** maps one domain property to one intermediate property */
		boolean one2OneRltnShpMap;		
		/**  used to set the mapping enum. */
		int mapsEnum_IntOrStr = -1;
		/** value map belongs to an iterative data map */
    	boolean inItrtvDMap;
		/** Flag indicating whether this map is for XML */
		int isXmlVMap = 0;        
		/** Instance variables used for storing call and declare info */
		int toIntermediateMthdIndex = -1;
		int toDomainMthdIndex = -1;
	    String toIntMthdCallStr;
	    String toDomMthdCallStr;
	    ReflectionManager reflectMgr;


        private int setVMapInfo(ValueMap vMap, PMG_DMapData ownerDMapInfo)
                throws AIFDataMapException {
            int ret = 0;
            this.vMap = vMap;
            reflectMgr = ownerDMapInfo.reflectMgr;
            direction = vMap.getDirection();
            if (direction == null) {
                throw new AIFDataMapException(ownerDMapInfo.dMap, vMap,
                        ((Object)LStr.make("msgPMUnknownDirection", vMap.toString())).toString());
            }
            if ((ret = setMapKind()) != 0) {
                return ret;
            }
            // Set inItrtvDMap to true if the owner data map is iterative
            if (ownerDMapInfo.iterative == true) {
                inItrtvDMap = true;
            }
            toDomArrElmnt = vMap.getToDomainArrayElement();
            toIntArrElmnt = vMap.getToIntermediateArrayElement();
            if ((ret = setAtrNames()) != 0) {
                if (ret == 15) {
                    return ret;
                }
                else {
                    throw new AIFDataMapException(ownerDMapInfo.dMap, vMap,
                    							 ((Object)LStr.make("msgPMNoValidAttrNamesInVMap", vMap.toString())).toString());
                }
            }
            if ((ret = setFiltersAndExprs()) != 0) {
                throw new AIFDataMapException(ownerDMapInfo.dMap, vMap,
                		                      ((Object)LStr.make("msgPMNoValidFiltersInVMap", vMap.toString())).toString());
            }
            if ((ret = set0thAtrProperty(ownerDMapInfo.domCls,
                                         ownerDMapInfo.intCls)) != 0) {
                return ret;
            }
            ret = set0thAtrType(ownerDMapInfo, domAtrProp, intAtrProp);
            if (ret != 0) {
                throw new AIFDataMapException(ownerDMapInfo.dMap, vMap,
                		                     ((Object)LStr.make("msgPMNoMappedAttrTypes")).toString());
            }
            setIsXmlVMap(ownerDMapInfo);
            // If filters for the value mapped attributes are not set for
            // needed directions, then throw exception..
            DirectionHolder    filterNeeded = new DirectionHolder();
            if (hasFiltersOrExprsForDirs() == false
                && VAM.needsFilter(vMap, ownerDMapInfo.dMap, ownerDMapInfo.intCls,
                                   ownerDMapInfo.domCls, filterNeeded, reflectMgr)
                && ((filterNeeded.value != Direction.bizToIntermediateCN
                     && toDomMap == null && toDomFilter.filterId == null && toDomExpr == null)
                    || (filterNeeded.value != Direction.intermediateToBizCN
                        && toIntMap == null && toIntFilter.filterId == null && toIntExpr == null))) {
                throw new AIFDataMapException(ownerDMapInfo.dMap, vMap,
                		                     ((Object)LStr.make("msgPMNoFIltersOrExprForAttrs",
                                                                           vMap.toString(),
                                                                           domAtrNames,
                                                                           intAtrNames)).toString());
            }
            // If it is relational value map then check for one2One;
            if (ownerDMapInfo.iterative == true && vMapKind != ValueMapKind.iteratorCN) {
                setMapsOneToOneRelationShip();
            }
            return ret;
    }

        /**
         * Sets the value map kind from the value map.
         */
        private int setMapKind() throws AIFDataMapException {
        	vMapKind = vMap.getMapKind();
            if (vMapKind == null) {
                throw new AIFDataMapException(vMap.getOwner(), vMap,
                		                     ((Object)LStr.make("msgPMAttrMapKindVMapUnknown", vMap.toString())).toString());
            }
            return 0;
        }

        /**
         * Set Attribute Attributes
         */
        private int setAtrNames() throws AIFDataMapException {
            int ret = 0;
            String[] intNames = vMap.getIntermediateAtrs();
            String[] domNames = vMap.getDomainAtrs();
            if (!(intNames.length >= 1) || !(domNames.length >= 1)) {
                throw new AIFDataMapException(vMap.getOwner(), vMap,
                		                     ((Object)LStr.make("msgPMAttrsIsEmpty", vMap.toString())).toString());
            }
            intAtrNames.clear();
            domAtrNames.clear();
            for (int i = 0;i < intNames.length;i++) {
                String atrName = intNames[i];
                if (atrName != null) {
                    if (atrName.length() == 0) {
                        throw new AIFDataMapException(vMap.getOwner(), vMap,
                        							 ((Object)LStr.make("msgPMInvalidIntAttrNames", vMap.toString())).toString());
                    }
                    else if ("[this]".equals(atrName)) {
                        atrName = "this";
                    }
                    else if ("[Class]".equals(atrName)) {
                        atrName = "Class";
                    }
                } else {
                    throw new AIFDataMapException(vMap.getOwner(), vMap,
                    							 ((Object)LStr.make("msgPMInvalidIntAttrNames", vMap.toString())).toString());

                }
                intAtrNames.add(atrName);
            }
            for (int i = 0;i < domNames.length;i++) {
                String atrName = domNames[i];
                if (atrName != null) {
                    if (atrName.length() == 0) {
                        throw new AIFDataMapException(vMap.getOwner(), vMap,
                        							 ((Object)LStr.make("msgPMInvalidBizAttrNames", vMap.toString())).toString());
                    }
                    else if ("[this]".equals(atrName)) {
                        atrName = "this";
                    }
                    else if ("[Class]".equals(atrName)) {
                        atrName = "Class";
                    }
                } else {
                    throw new AIFDataMapException(vMap.getOwner(), vMap,
                    							 ((Object)LStr.make("msgPMInvalidBizAttrNames", vMap.toString())).toString());

                }
                domAtrNames.add(atrName);
            }
            intAtrName = intAtrNames.get(0);
            domAtrName = domAtrNames.get(0);
            return ret;
        }

    /**
     * Sets 0th row attribute type into this VmapData instance
     */
    private int set0thAtrType(PMG_DMapData      ownerDMapInfo,
                              JavaAttribute     domAtrProp,
                              JavaAttribute     intAtrProp) throws AIFDataMapException {
    	int rtn = 0;
    	// Get array element class for this mapping
        if (isArrayToArray()) {
            return setArrayElmntTypeInfo(ownerDMapInfo);
        }
        else if (inItrtvDMap == true || (vMapKind == ValueMapKind.fkMapCN
                         && hasFiltersOrExprsForDirs() == false)) {
            // In an iterative data map, relational, iterator and class maps
            // need no element type info.
            if (inItrtvDMap == true) {
                if (vMapKind == ValueMapKind.relationalCN
                    || vMapKind == ValueMapKind.iteratorCN
                    || vMapKind == ValueMapKind.classMapCN) {
                    return rtn;
                }
                // Mapping could also be on a rel map with ECO type BCO
                // depending on the domain attribute
                else if (toDomFilter.filterId != null
                         && (isCompositeType(domAtrType) == false || toDomFilter.isFilterVoidType)) {
                    return rtn;
                }
            }

            JavaClass elmntCls = null;
            boolean isOne2OneRel = false;

            if (domAtrType.isCollection()) {
                if (this.domAtrProp == null) {
                    elmntCls = reflectMgr.getNamedClass(ReflectionManagerBase.objectClsStrCN);
                }
                else {
                    elmntCls = domAtrProp.getCollectionType();
                }
                if (elmntCls == null) {
                    throw new AIFDataMapException(ownerDMapInfo.dMap, vMap,
                    		                     ((Object)LStr.make("msgPMNoCollectionTypeForProp",
                                                                    domAtrProp.getName())).toString());
                }
                domAtrElmntClsName = elmntCls.getName();
                domAtrElmntCls =  elmntCls;
            }
            else if (domAtrType.isArray()) {
                domAtrElmntCls =  domAtrType.getComponentType();
                if (domAtrElmntCls != null) {
                    domAtrElmntClsName = domAtrElmntCls.getName();
                }
                else if (toDomFilter.filterId != null && domDPathAtrCls != null) {
                    // a filter and a data path class are present, no error
                }
                else {
                    throw new AIFDataMapException(ownerDMapInfo.dMap, vMap,
                    		                     ((Object)LStr.make("msgPMNoArrayTypeForProp",
                                                                     domAtrProp.getName())).toString());
                }
            }
            else {
            	isOne2OneRel = true;
            }
            // For a foreign key mapping, check whether the referenced class has a
            // primary key and populate the fkObjClsPkName field
            if (vMapKind == ValueMapKind.fkMapCN
                && inItrtvDMap == true && isOne2OneRel == false) {
                fkObjClsPkName = elmntCls.getPrimaryKeyName();
                fkObjClsPkType = findProperty(elmntCls, fkObjClsPkName).getType();
            }
            else if (vMapKind == ValueMapKind.fkMapCN) {
                fkObjClsPkName = domAtrType.getPrimaryKeyName();
                fkObjClsPkType = findProperty(domAtrType, fkObjClsPkName).getType();
            }
            else {
            	return rtn;
            }
            if (fkObjClsPkType == null) {
                String clsName = null;
                if (inItrtvDMap == true) {
                    clsName = elmntCls.getName();
                }
                else {
                    clsName = domAtrType.getName();
                }
                throw new AIFDataMapException(ownerDMapInfo.dMap, vMap,
                				             ((Object)LStr.make("msgPMNoPrimKeyWhenProcessingForeignKey",
                                                             clsName,
                                                             vMap.toString())).toString());
            }
        }
        return rtn;
    }

    /**
     * Determines if XML generation logic should be applied to the value map.
     */
    private void setIsXmlVMap(PMG_DMapData dmapInfo) {
        if (isXmlVMapByTypeOnly(dmapInfo) == false) {
            return;
        }
        boolean isXml_intToDom = false;
        boolean isXml_domToInt = false;
        if (direction == Direction.intermediateToBizCN
            || direction == Direction.bothCN) {
            if (toDomFilter.filterId == null) {
                isXml_intToDom = true;
            }
        }
        if (direction == Direction.bizToIntermediateCN
            || direction == Direction.bothCN) {
            if (toIntFilter.filterId == null) {
                isXml_domToInt = true;
            }
        }
        if (isXml_intToDom && isXml_domToInt) {
            isXmlVMap = 3;
        }
        else if (isXml_domToInt == true) {
            isXmlVMap = 2;
        }
        else if (isXml_intToDom == true) {
            isXmlVMap = 1;
        }
        else {
            isXmlVMap = 0;
        }
    }

        /**
         * Determines if a map is an XML map based on types alone.
         */
        private boolean isXmlVMapByTypeOnly(PMG_DMapData dmapInfo) {
            // Check DataStore info to see if this is an XML map
            SnapDataStore ds = dmapInfo.dMap.getDataStoreObj();
            if (ds == null) {
                return false;
            }
            SnapConnector connector = ds.getConnector();
            if (connector == null) {
                return false;
            }
            if ((connector instanceof SnapXmlConnector) == false) {
                return false;
            }
            boolean inDMap4XmlElmntCls = dmapInfo.mapsXmlElmntCls;
            boolean isXml = false;
            // Only if there are no filters or expressions
            if (inDMap4XmlElmntCls == true && hasFiltersOrExprsForDirs() == false) {
                // XML DataModels using Ext objects are mapped using the following.
                //  1) intermediate value in the ValueMap is of type XmlElement
                if ((reflectMgr.getNamedClass(ReflectionManagerBase.xmlElmntClsStrCN).isAssignableFrom(intAtrType) == true)
                                            && ((VAM.isAutoConvertable(intAtrType, domAtrType) == false
                                                 || VAM.isAutoConvertable(domAtrType, intAtrType) == false))) {
                    isXml = true;
                }
                // 2) intermediate and domain attributes are of type Collection
                else if (intAtrProp != null && domAtrProp != null) {
                    if (domAtrType.isCollection() == true && intAtrType.isCollection() == true
                        && intAtrProp.getType().isCollection() == true
                        && domAtrProp.getType().isCollection() == true
                       ) {
                        isXml = true;
                    }
                    // 3) intermediate value is of type string or enum and domain attribute is of
                    //    type EncodedValue or Date
                    else if ((reflectMgr.getNamedClass("java.lang.String").equals(intAtrType)
                                 || intAtrType.isEnum())
                             && (reflectMgr.getNamedClass(ReflectionManagerBase.encodedClsStrCN).isAssignableFrom(domAtrType) == true
                                 || reflectMgr.getNamedClass(ReflectionManagerBase.utilDateClsStrCN).equals(domAtrType))) {
                        isXml = true;
                    }
                }
                else if (vMapKind != ValueMapKind.classMapCN) {
                    isXml = true;
                }
            }
            return isXml;
        }

        /**
         * Sets 0th row domain and intermediate property into VmapData instance
         */
        private int set0thAtrProperty(JavaClass domCls,
                                      JavaClass intCls) throws AIFDataMapException {
            JavaClass[] dMapClasses = { domCls, intCls };
            String[] atrNames = { domAtrName, intAtrName };
            for (int k = 0;k < 2;k++) {
                // This block of code is used to check for DataPath attributes
                // in both domain and intermediate classes
                if (VAM.isDataPathAtr(atrNames[k])) {
                    JavaClass atrType = VAM.getDataPathType(reflectMgr, dMapClasses[k], atrNames[k]);
                    if (atrType != null) {
                        if (k == 0) {
                            domAtrType = atrType;
                            domDPathAtrCls = atrType;
                        }
                        else {
                            intAtrType = atrType;
                            intDPathAtrCls = atrType;
                        }
                    }
                    else {
                        throw new AIFDataMapException(vMap.getOwner(), vMap,
                        							 ((Object)LStr.make("msgPMCannotGetDataPathAttr", atrNames[k] )).toString());
                    }
                }
                // This block is used to find B/ECO properties in both type classes.
                else {
                    JavaAttribute atrProp = findProperty(dMapClasses[k], atrNames[k]);
                    if (atrProp != null) {
                        if (k == 0) {
                            domAtrProp = atrProp;
                            domAtrType = atrProp.getType();
                        }
                        else {
                            intAtrProp = atrProp;
                            intAtrType = atrProp.getType();
                        }
                    }
                    else if ("this".equals(atrNames[k])) {
                        if (k == 0) {
                            domAtrName = "this";
                            domAtrType = domCls;
                        }
                        else {
                            intAtrName = "this";
                            intAtrType = intCls;
                        }
                    }
                    else if ("Class".equals(atrNames[k])) {
                        if (k == 0) {
                            domAtrName = "Class";
                            domAtrType = reflectMgr.getNamedClass(ReflectionManagerBase.classClsStrCN);
                        }
                        else {
                            intAtrName = "Class";
                            intAtrType = reflectMgr.getNamedClass(ReflectionManagerBase.classClsStrCN);
                        }
                    }
                    else {
                        // Could be an attribute error or a metadata error.
                        throw new AIFDataMapException(vMap.getOwner(), vMap,
                        							 ((Object)LStr.make("msgPMCannotFindAttr",
                                                                            atrNames[k], dMapClasses[k].getName() )).toString());
                    }
                }
            }
            return 0;
        }

        /**
         * Sets filter information.
         */
        private int setFiltersAndExprs() throws AIFDataMapException {
            int ret = 0;
            String toIntFilterStr = null;
            String toDomFilterStr = null;
            if (direction == Direction.intermediateToBizCN
                    || direction == Direction.bothCN
                   ) {
                SnapDataMap map = (SnapDataMap)vMap.getToDomainDataMap();
                if (map != null)
                    toDomMap = map.getObjName();
                toDomExpr = PMG_Constants.normalizeStr(vMap.getToDomainExpr());
                toDomCondExpr = PMG_Constants.normalizeStr(vMap.getToDomainCondition());
                isToDomJExpr = vMap.getToDomainIsJavaExpr();
                isToDomJCond = vMap.getToDomainIsJavaCond();
            }
            if (direction == Direction.bizToIntermediateCN
                    || direction == Direction.bothCN
                   ) {
               SnapDataMap map = (SnapDataMap)vMap.getToIntermediateDataMap();
                if (map != null)
                    toIntMap = map.getObjName();
                toIntExpr = PMG_Constants.normalizeStr(vMap.getToIntermediateExpr());
                toIntCondExpr = PMG_Constants.normalizeStr(vMap.getToIntermediateCondition());
                isToIntJExpr = vMap.getToIntermediateIsJavaExpr();
                isToIntJCond = vMap.getToIntermediateIsJavaCond();
            }
            if (direction == Direction.intermediateToBizCN
                || direction == Direction.bothCN) {
                toDomFilterStr = vMap.getToDomainFilter();
            }
            if (direction == Direction.bizToIntermediateCN
                || direction == Direction.bothCN) {
                toIntFilterStr = vMap.getToIntermediateFilter();
            }
            if ((ret = toIntFilter.setFilterInfo(toIntFilterStr, reflectMgr, vMap)) != 0) {
                return ret;
            }
            if ((ret = toDomFilter.setFilterInfo(toDomFilterStr, reflectMgr, vMap)) != 0) {
                return ret;
            }
            return ret;
        }

        /**
         * Method: This method returns true if there are: filters, data maps or
         *         Java expressions.
         */
        private boolean hasFiltersOrExprsForDirs() {
            if (direction == Direction.bothCN) {
                if (((toDomFilter.filterId != null) || (toDomExpr != null) || (toDomMap != null))
                      && ((toIntFilter.filterId != null) || (toIntExpr != null) || (toIntMap != null))) {
                    return true;
                }
            }
            else if (direction == Direction.intermediateToBizCN) {
                if ((toDomFilter.filterId != null) || (toDomExpr != null) || (toDomMap != null)) {
                    return true;
                }
            }
            else if (direction == Direction.bizToIntermediateCN) {
                if ((toIntFilter.filterId != null) || (toIntExpr != null) || (toIntMap != null)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * isArrayToArray: Returns true if mapping is array to array
         */
        private boolean isArrayToArray() {
            if (toIntArrElmnt || toDomArrElmnt) {
                return true;
            }
            if (domAtrType != null && isCompositeType(domAtrType)
                && intAtrType != null && isCompositeType(intAtrType)) {
                return true;
            }
            return false;
        }

        /**
         * Determine type of array element.
         */
        private int setArrayElmntTypeInfo(PMG_DMapData dMapInfo) throws AIFDataMapException {
            // Nothing to determine when filters exist for the needed directions
            int ret = 0;
            if (direction == Direction.bothCN) {
                if (toDomFilter.filterId != null && toDomArrElmnt == false
                    && toIntFilter.filterId != null && toIntArrElmnt == false) {
                    return ret;
                }
            }
            else if (direction == Direction.intermediateToBizCN) {
                if (toDomFilter.filterId != null && toDomArrElmnt == false) {
                    return ret;
                }
            }
            else if (direction == Direction.bizToIntermediateCN) {
                if (toIntFilter.filterId != null && toIntArrElmnt == false) {
                    return ret;
                }
            }
            domAtrElmntCls = VAM.getComponentType(domAtrType, dMapInfo.domCls, domAtrName);
            if (domAtrElmntCls != null) {
                domAtrElmntClsName = domAtrElmntCls.getName();
            }
            else {
                throw new AIFDataMapException(dMapInfo.dMap, null,
                		                     ((Object)LStr.make("msgPMElementTypeNotFoundForAttr", domAtrName)).toString());
            }
            intAtrElmntCls = VAM.getComponentType(intAtrType, dMapInfo.intCls, intAtrName);
            if (intAtrElmntCls == null) {
                throw new AIFDataMapException(dMapInfo.dMap, null,
                		                     ((Object)LStr.make("msgPMElementTypeNotFoundForAttr", intAtrName)).toString());
            }
            return ret;
        }

        /**
         * setMapsOneToOneRelationShip: Flags a single domain attribute that is
         * neither a collection nor an array as a one to one mapping.
         */
        private int setMapsOneToOneRelationShip() {
            if (domAtrNames.size() == 1
                  && domAtrType.isCollection() == false
                  && !domAtrType.isArray()
                ) {
                one2OneRltnShpMap = true;
            }
            return 0;
        }
    }

}
