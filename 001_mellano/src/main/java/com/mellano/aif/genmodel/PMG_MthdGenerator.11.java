package com.mellano.aif.genmodel;

import mellano.epi.datamanager.Direction;
import mellano.epi.datamanager.ValueMapKind;
import mellano.epi.util.UniqueList;
import mellano.epi.xml.IllegalValueException;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.AttributeExpression;
import com.mellano.aif.datamodel.ContextInfo;
import com.mellano.aif.datamodel.DefaultValue;
import com.mellano.aif.datamodel.SOM;
import com.mellano.aif.datamodel.Validation;
import com.mellano.aif.datamodel.ValueMap;
import com.mellano.aif.datamodel.postmapping.SnapDataMap;
import com.mellano.aif.datamodel.postmapping.SnapDataStore;
import com.mellano.aif.datamodel.postmapping.SnapRelationalDataMap;
import com.mellano.aif.datamodel.postmapping.SnapValueMap;
import com.mellano.aif.datamodel.postmapping.SnapXmlDataMap;
import com.mellano.aif.datamodel.postmapping.SnapXmlDataStore;
import com.mellano.aif.datamodel.postmapping.SnapXmlValueMap;
import com.mellano.aif.event.ProgressEventDispatcher;
import com.mellano.aif.reflect.JavaClass;
import com.mellano.aif.reflect.ReflectionManager;
import java.io.Serializable;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PMG_MthdGenerator extends ProgressEventDispatcher
{
    /**
     * Reflection manager
     */
    private ReflectionManager reflectMgr   = null;

    private static class DAM
    {
    	// supplementary methods
        private static boolean validateAttributeExpressions(SnapDataMap dm) throws AIFDataMapException
        {
            JavaClass intClass = dm.getIntClass();
            JavaClass domClass = dm.getBizClass();
            boolean valid = true;
            
            // side 0 is the domain side, side 1 the intermediate side
            if ( ! isValidAtrExprs(dm, dm.getDomainValidations(), 0, domClass)) {
                valid = false;
            }
            if ( ! isValidAtrExprs(dm, dm.getIntermediateValidations(), 1, intClass)) {
                valid = false;
            }
            if ( ! isValidAtrExprs(dm, dm.getDomainDefaults(), 0, domClass)) {
                valid = false;
            }
            if ( ! isValidAtrExprs(dm, dm.getIntermediateDefaults(), 1, intClass)) {
                valid = false;
            }
            return valid;
        }
        
        /**
         * Checks if the attributes  'exprs' are valid
         */
        static boolean isValidAtrExprs(SnapDataMap dm, AttributeExpression[] exprs, int side, JavaClass cls)
            throws AIFDataMapException
        {
            if (exprs == null) return true;

            boolean valid = true;

            for (int i = 0; i < exprs.length; i++)
            {
                AttributeExpression obj = exprs[i];
                String atrName = obj.getName();

                if (atrName.equals("this")) continue;
                if (VAM.isDataPathAtr(atrName)) continue;
                if (PMG_MthdGenerator.findProperty(cls, atrName) == null)
                {
                    System.err.println(LStr.make("msgPMReferencingInvalidAttr"
                    ,obj.toString(), atrName, cls.getName()).toString());
                    valid = false;
                }
            }
            return valid;
        }
        
        /**
         * Check whether the specified attribute is among the DataPaths of the dataMap.
         */
        private static boolean isValidDataPathAtr(SnapDataMap dm, int side, String atrName)
        {
            String[] dataPaths;
            if (side == 0) {
                dataPaths = dm.getDomainDataPaths();
            } else {
                dataPaths = dm.getIntermediateDataPaths();
            }
            if (dataPaths != null) {
                for (int i = 0; i < dataPaths.length; i++) {
                    if (atrName.equals(dataPaths[i])) return true;
                }
            }
            return false;
        }

        /**
         * Determines if the dataMap is valid substitution.
         */
        public static boolean isValidSubstitute(SnapDataMap dmap)
        {
            return !isAmbiguousSubstitute(dmap) &&
                    !isCyclicalSubstitute(dmap) &&
                    isSubDataMap(dmap);
        }

        /**
         * Determines if the substitute of this dataMap is replaced by another dataMap.
         */
        private static boolean isAmbiguousSubstitute(SnapDataMap dmap)
        {
            SnapDataMap sdm = (SnapDataMap) dmap.getSubstitute();
            if (sdm == null) return false;

            SnapDataMap dm = sdm.getReplacement();
            if (dm == null || dm.equals(dmap)) {
                return false;
            } else {
                return true;
            }
        }

        /**
         * Determines if the substitution relationship is cyclical.
         */
        private static boolean isCyclicalSubstitute(SnapDataMap dmap)
        {
            SnapDataMap sdm = (SnapDataMap) dmap.getSubstitute();
            if (sdm == null) return false;

            ArrayList<SnapDataMap> l = new ArrayList<>();
            l.add(dmap);
            while (sdm != null)
            {
                if (l.contains(sdm)) return true;
                l.add(sdm);
                sdm = (SnapDataMap) sdm.getSubstitute();
            }
            return false;
        }

        /**
         * Determines if the dataMap is sub-dataMap of its substitute.
         * SubDataMap is one whose domain and intermediate classes are sub-classes
         * of the substitute's domain and intermediate classes.
         */
        private static boolean isSubDataMap(SnapDataMap dmap)
        {
            SnapDataMap sdm = (SnapDataMap) dmap.getSubstitute();
            if (sdm == null) return false;

            JavaClass intCls = sdm.getIntClass();
            JavaClass dmnCls = sdm.getBizClass();
            JavaClass thisIntCls = dmap.getIntClass();
            JavaClass thisDmnCls = dmap.getBizClass();

            return
                intCls != null && dmnCls != null &&
                thisIntCls != null && thisDmnCls != null &&
                intCls.isAssignableFrom(thisIntCls) &&
                dmnCls.isAssignableFrom(thisDmnCls);
        }

        /**
         * Determines the direction of the dataMap and sets that in the dataMap.
         * Direction is determined based on the direction of its valueMaps.
         * If all the valueMaps have direction BIZ2INT, then the dataMap's direction
         * is BIZ2INT or if they are all INT2BIZ, then the direction is INT2BIZ.
         * If they are mixed or if any of the valueMaps has BOTH as the direction,
         * then the dataMap's direction is BOTH.
         *
         * This method does nothing if the direction is specified in the dataMap.
         */
        private static void determineDirection(SnapDataMap dmap)
        {
            Direction dmDir = dmap.getDirection();
            if (dmDir != null) return;
            ValueMap[] vms = dmap.getValueMaps();
            if (vms != null)
            {
                for (int i = 0; i < vms.length; i++)
                {
                    ValueMap vmap = vms[i];
                    ValueMapKind vMapKind = vmap.getMapKind();
                    if (vMapKind == ValueMapKind.normalCN ||
                            vMapKind == ValueMapKind.fkMapCN ||
                            vMapKind == ValueMapKind.relationalCN ||
                            vMapKind == ValueMapKind.thisMapCN)
                    {
                        Direction vmDir = vmap.getDirection();
                        if (vmDir == Direction.intermediateToBizCN)
                        {
                            if (dmDir != null && dmDir == Direction.bizToIntermediateCN)
                            {
                                dmDir = Direction.bothCN;
                                break;
                            }
                            else
                                dmDir = Direction.intermediateToBizCN;
                        }
                        else if (vmDir == Direction.bizToIntermediateCN)
                        {
                            if (dmDir != null && dmDir == Direction.intermediateToBizCN)
                            {
                                dmDir = Direction.bothCN;
                                break;
                            }
                            else
                                dmDir = Direction.bizToIntermediateCN;
                        }
                        else
                        {
                            dmDir = Direction.bothCN;
                            break;
                        }
                    }
                }
            }
            if (dmDir != null)
                dmap.setDirection(dmDir);
        }

        /**
         * Returns true if this dataMap has more than one primary key value map.
         */
        private static boolean hasNPkMap(SnapDataMap dmap)
        {
            boolean foundOnePKMap = false;

            ValueMap[] vms = dmap.getValueMaps();
            if (vms != null)
            {
                for (int i = 0; i < vms.length; i++)
                {
                    if (vms[i].getMapKind() == ValueMapKind.pkMapCN)
                    {
                        if (foundOnePKMap)
                        {
                            return true;
                        }
                        foundOnePKMap = true;
                    }
                }
            }
            return false;
        }

        /**
         * Fixes the attribute names of all the not yet padded valueMaps of a DataMap
         * against its domain and intermediate classes.
         */
        private static void fixAttributeNames(SnapDataMap dmap) throws AIFDataMapException
        {
            if (dmap.isClsNamePadded()) return;

            JavaClass domCls = dmap.getBizClass();
            if (domCls == null) throw new AIFDataMapException(dmap, null, LStr.make("msgPMDataMapBizClassNull").toString());

            JavaClass intCls = dmap.getIntClass();
            if (intCls == null) throw new AIFDataMapException(dmap, null, LStr.make("msgPMDataMapIntClassNull").toString());

            ValueMap[] vms = dmap.getValueMaps();
            if (vms != null)
            {
                for (int i = 0; i < vms.length; i++)
                {
                    SnapValueMap vmap = (SnapValueMap)vms[i];
                    if (vmap.isAtrNamePadded()) continue;
                    VAM.fixAttributesName(vmap, true, domCls);
                    VAM.fixAttributesName(vmap, false, intCls);
                    vmap.setAtrNamePadded(true);
                }
            }
        }

        /**
         * Fixes the class names of the dataMap.
         */
        private static void fixClassNames(SnapDataMap dmap, ReflectionManager reflectMgr)
            throws AIFDataMapException
        {
            if (dmap.isClsNamePadded()) return;

            JavaClass domCls = dmap.getBizClass();
            if (domCls == null) throw new AIFDataMapException(dmap, null, LStr.make("msgPMDataMapBizClassNull").toString());
            JavaClass intCls = dmap.getIntClass();
            if (intCls == null) throw new AIFDataMapException(dmap, null, LStr.make("msgPMDataMapIntClassNull").toString());

            JavaClass dmObjIntrfCls = reflectMgr.getNamedClass("mellano.epi.reflect.BusinessObject");

            if (Modifier.isAbstract(domCls.getModifiers()) && dmObjIntrfCls.isAssignableFrom(domCls))
            {
                dmap.setDomainClass(domCls.getName() + "Aug");
            }
            else
            {
                dmap.setDomainClass(domCls.getBinaryName());
            }
            if (Modifier.isAbstract(intCls.getModifiers()) && dmObjIntrfCls.isAssignableFrom(intCls))
            {
                dmap.setIntermediateClass(intCls.getName() + "Aug");
            }
            else
            {
                dmap.setIntermediateClass(intCls.getBinaryName());
            }
            dmap.setClsNamePadded(true);
        }

        /**
         * Converts a dataMap to a RelationalDataMap
         * This method is responsible for creating the RelationalDataMap instance
         * and setting its property values.
         */
        private static SnapRelationalDataMap convertToRelDMap(SnapDataMap dmap, SOM som)
            throws AIFDataMapException, IllegalValueException
        {
            //dataMap is already a relationalDataMap, so just return it.
            if (dmap instanceof SnapRelationalDataMap) return (SnapRelationalDataMap) dmap;

            SnapRelationalDataMap relDm = dmap.getRelDMapRef();
            if (relDm != null) return relDm;

            relDm = (SnapRelationalDataMap) som.getOrCreate(SnapRelationalDataMap.class, dmap.getObjName());
            relDm.setApplierClassName(dmap.getApplierClassName());
            relDm.setDirection(dmap.getDirection());
            relDm.setBizClass(dmap.getBizClass());
            relDm.setIntClass(dmap.getIntClass());
            relDm.setDomainClass(dmap.getDomainClass());
            relDm.setIntermediateClass(dmap.getIntermediateClass());
            relDm.setRelationMap(dmap.getRelationMap());
            relDm.setParent(dmap.getParent());
            relDm.setValueMaps(dmap.getValueMaps());
            relDm.setGroupedValueMaps(dmap.getGroupedValueMaps());
            relDm.setClsNamePadded(dmap.isClsNamePadded());
            dmap.setRelDMapRef(relDm);
            return relDm;
        }
        /**
         * Converts a dataMap to a XmlDataMap
         * This method is responsible for creating the XmlDataMap instance
         * and setting its property values.
         */
        private static SnapXmlDataMap convertToXmlDataMap(SnapDataMap dmap, SOM som)
        throws AIFDataMapException, IllegalValueException
        {
            //dataMap is already a relationalDataMap, so just return it.
            if (dmap instanceof SnapRelationalDataMap) return (SnapXmlDataMap)dmap;

            SnapXmlDataMap xmlDm = (SnapXmlDataMap)som.getOrCreate(SnapXmlDataMap.class, dmap.getObjName());
            xmlDm.setDirection(dmap.getDirection());
            xmlDm.setBizClass(dmap.getBizClass());
            xmlDm.setIntClass(dmap.getIntClass());
            xmlDm.setDomainClass(dmap.getDomainClass());
            xmlDm.setIntermediateClass(dmap.getIntermediateClass());
            xmlDm.setUseOnDelete(dmap.getUseOnDelete());
            xmlDm.setApplierClassName(dmap.getApplierClassName());
            SnapValueMap[] vms = (SnapValueMap[])dmap.getValueMaps();
            SnapValueMap[] grVms = (SnapValueMap[])dmap.getGroupedValueMaps();
            if (vms != null)
            {
                for (int i=0; i<vms.length; i++)
                {
                    SnapValueMap vm = vms[i];
                    if (vm instanceof SnapXmlValueMap) continue;
                    vms[i] = VAM.convertToXmlValueMap(vm, som);
                    som.remove(vm);
                    if (grVms != null )
                    {
                        String nm = vms[i].getObjName();
                        for (int j=0; j<grVms.length; j++ )
                        {
                            if ( nm.equals(grVms[j].getObjName()) )
                            {
                                grVms[j] = vms[i];
                                break;
                            }
                        }
                    }
                }
            }
            xmlDm.setValueMaps(vms);
            xmlDm.setGroupedValueMaps(grVms);
            dmap.setValueMaps(null);
            dmap.setGroupedValueMaps(null);
            return xmlDm;
        }

        private static boolean isExcludedValueMap(SnapDataMap dmap, ValueMap valueMap)
        {
            ValueMap[] excluded = dmap.getExcludedMaps();
            if (excluded != null)
            {
                for (int i=0; i<excluded.length; i++)
                {
                    if (excluded[i].equals(valueMap))
                        return true;
                }
            }
            return false;
        }

        /**
         * Extends a dataMap by inheriting settings from the parent
         * and then clears the parent field from the dataMap.
         * The parent's relationMap is kept only if this dataMap has no relationMap
         * of its own and no parent's 'r' valueMap is excluded.
         * @param dmap - dataMap to inherit
         */
        public static void claimInheritance(SnapDataMap dmap)
        {
            SnapDataMap parent = (SnapDataMap)dmap.getParent();
            if (parent == null) return;

            claimInheritance(parent);

            List<ValueMap> combinedVMapSeq = new UniqueList();
            boolean parentRelVMapNotExcluded = true;
            ValueMap[] vmaps = parent.getValueMaps(); //parent maps go first
            for (int i=0; vmaps!=null && i<vmaps.length; i++)
            {
                ValueMap vMap = vmaps[i];
                if ( !isExcludedValueMap(dmap, vMap) )
                {
                    combinedVMapSeq.add(vMap);
                }
                else
                if ( parentRelVMapNotExcluded  &&  vMap.getMapKind() == ValueMapKind.relationalCN  )
                {
                    parentRelVMapNotExcluded = false;
                }
            }
            vmaps = dmap.getValueMaps(); //own maps to the end of the list
            if (vmaps != null)
                combinedVMapSeq.addAll(Arrays.asList(vmaps));
            dmap.setValueMaps((ValueMap[])combinedVMapSeq.toArray(new ValueMap[combinedVMapSeq.size()]));

            combinedVMapSeq = new UniqueList();
            vmaps = parent.getGroupedValueMaps(); //parent's grMaps go first
            for (int i=0; vmaps!=null && i<vmaps.length; i++)
            {
                ValueMap vMap = vmaps[i];
                if ( !isExcludedValueMap(dmap, vMap) )
                {
                    combinedVMapSeq.add(vMap);
                }
            }
            vmaps = dmap.getGroupedValueMaps(); //own grMaps to the end of the list
            if (vmaps != null)
                combinedVMapSeq.addAll(Arrays.asList(vmaps));
            dmap.setGroupedValueMaps((ValueMap[])combinedVMapSeq.toArray(new ValueMap[combinedVMapSeq.size()]));

            // take the parent's rel map only if we have no rel map of our own
            SnapDataMap prntRelMap = (SnapDataMap)parent.getRelationMap();                                   
            if ( prntRelMap != null && dmap.getRelationMap() == null && parentRelVMapNotExcluded ) { 
                dmap.setRelationMap(prntRelMap);
            }
                                    
            dmap.setDomainValidations((Validation[]) 
            		mergeArrays(dmap.getDomainValidations(), parent.getDomainValidations(), new Validation[0]));
            dmap.setIntermediateValidations((Validation[])
            		mergeArrays(dmap.getIntermediateValidations(), parent.getIntermediateValidations(), new Validation[0]));
            dmap.setDomainDefaults((DefaultValue[]) 
            		mergeArrays(dmap.getDomainDefaults(), parent.getDomainDefaults(), new DefaultValue[0]));
            dmap.setIntermediateDefaults((DefaultValue[])
            		mergeArrays(dmap.getIntermediateDefaults(), parent.getIntermediateDefaults(), new DefaultValue[0]));
            
            // merge own and parent's contexts
            List<ContextInfo> list = new UniqueList();
            if ( dmap.getContexts() != null ) { 
            	list.addAll(Arrays.asList(dmap.getContexts()));
            }        	
            if ( parent.getContexts() != null ) { 
            	list.addAll(Arrays.asList(parent.getContexts()));
            }        	
            dmap.setContexts(list.toArray(new ContextInfo[list.size()]));
            
            String expr = dmap.getIntPageCondition();
            if (expr == null || expr.length() == 0) {
            	dmap.setIntPageCondition(parent.getIntPageCondition());
            }
            expr = dmap.getIntPageSize();
            if (expr == null || expr.length() == 0) {
            	dmap.setIntPageSize(parent.getIntPageSize());
            }            	
            expr = dmap.getIntPageNumber();
            if (expr == null || expr.length() == 0) {
            	dmap.setIntPageNumber(parent.getIntPageNumber());
            }            	
            expr = dmap.getDomPageCondition();
            if (expr == null || expr.length() == 0) {
            	dmap.setDomPageCondition(parent.getDomPageCondition());
            }            	
            expr = dmap.getDomPageSize();
            if (expr == null || expr.length() == 0) {
            	dmap.setDomPageSize(parent.getDomPageSize());
            }            	
            expr = dmap.getDomPageNumber();
            if (expr == null || expr.length() == 0) {
            	dmap.setDomPageNumber(parent.getDomPageNumber());
            }            	
            dmap.setParentDataMap(parent);
            dmap.setParent(null);
        }

        /**
         * Two arrays are merged, with repeated elements added only once.
         * An own expression replaces the parent's expression with the same name.
         */
        private static AttributeExpression[] mergeArrays(AttributeExpression[] own, AttributeExpression[] parents, AttributeExpression[] cast)
        {
            List<AttributeExpression> list = new UniqueList();
            if (parents != null) list.addAll(Arrays.asList(parents));
            for (int i=0; own!=null && i<own.length; i++)
            {
                int index = -1;
                int n = list.size();
                for (int j=0; j<n; j++)
                {
                    AttributeExpression expr = list.get(j);
                    if ( expr.getName().equals(own[i].getName()) )
                    {
                        index = j;
                        break;
                    }
                }
                if (index < 0)
                    list.add(own[i]);
                else
                    list.set(index, own[i]);
            }

            return (AttributeExpression[])list.toArray(cast);
        }

        /**
         * Determines whether this dataMap is iterative or not.
         * Dataflow is iterative if this DataMap has an iterator valueMap or one of the the ancestors
         * has an iterator valueMap.
         */
        public static boolean isIterative(SnapDataMap dmap)
        {
            SnapDataMap p = (SnapDataMap)dmap.getParent();
            if (p != null && isIterative(p))
                return true;

            ValueMap[] vMaps = dmap.getValueMaps();
            if (vMaps != null)
            {
                for (int i=0; i<vMaps.length; i++)
                {
                    if ( vMaps[i].getMapKind() == ValueMapKind.iteratorCN) return true;
                }
            }
            return false;
        }
        
        /**
         * Converts a data store to a SnapXmlDataStore.
         */
        private static SnapXmlDataStore convertToXmlDataStore(SnapDataStore ds, SOM som)
        throws IllegalValueException, AIFDataMapException
        {
            SnapXmlDataStore xmlDs = (SnapXmlDataStore)som.getOrCreate(SnapXmlDataStore.class, ds.getObjName());
            xmlDs.setManagedStore(false);
            xmlDs.setConnector(null);
            SnapDataMap[] dms = (SnapDataMap[])ds.getDataMaps();
            if (dms != null)
            {
                for (int i=0; i<dms.length; i++)
                {
                    SnapDataMap dm = dms[i];
                    if (dm instanceof SnapXmlDataMap) continue;
                    dms[i] = DAM.convertToXmlDataMap(dm, som);
                    som.remove(dm);
                }
            }
            xmlDs.setDataMaps(dms);
            ds.setDataMaps(null);
            return xmlDs;
        }
        
    }  //end of inner class DAM
        
    
    /**
     * Mutable holder for a direction value.
     */
    private static class DirectionHolder
    {
       /**
        * Indicates the direction of the ValueMap.
        */
        Direction value = null;
    }
    
    private static class ChildParent {
        public SnapDataMap child = null;
        public SnapDataMap parent = null;
        public ChildParent(SnapDataMap child, SnapDataMap parent) {
            this.child = child;
            this.parent = parent;
        }
    }    
    
    private static class DataMapXmlInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        private String objName;
        private String applierClassName;

        private int bizDefValueIndex;
        private int bizValidObjIndex;
        private int bizValidAtrsIndex;
        private int intDefValueIndex;
        private int intValidObjIndex;
        private int intValidAtrsIndex;
        private ValueMapXmlInfo[] valueMaps;

        private SnapDataMap copyTo(SOM som) {
            SnapDataMap dMap = (SnapDataMap)som.find("DataMap", objName);
            if ( dMap != null ) {
                dMap.setApplierClassName(applierClassName);
                dMap.setBizDefValueIndex(bizDefValueIndex);
                dMap.setBizValidObjIndex(bizValidObjIndex);
                dMap.setBizValidAtrsIndex(bizValidAtrsIndex);

                dMap.setIntDefValueIndex(intDefValueIndex);
                dMap.setIntValidObjIndex(intValidObjIndex);
                dMap.setIntValidAtrsIndex(intValidAtrsIndex);

                for ( ValueMapXmlInfo vinfo: valueMaps ) {
                    vinfo.copyTo(som);
                }
            }
            return dMap;
        } // copyTo

        private boolean needsBuild() {
            return applierClassName == null;
        } // needsBuild

        private static DataMapXmlInfo valueOf(SnapDataMap dMap) {
            DataMapXmlInfo info = new DataMapXmlInfo();
            info.objName = dMap.getObjName();
            info.applierClassName = dMap.getApplierClassName();
            info.bizDefValueIndex = dMap.getBizDefValueIndex();
            info.bizValidObjIndex = dMap.getBizValidObjIndex();
            info.bizValidAtrsIndex = dMap.getBizValidAtrsIndex();
            info.intDefValueIndex = dMap.getIntDefValueIndex();
            info.intValidObjIndex = dMap.getIntValidObjIndex();
            info.intValidAtrsIndex = dMap.getIntValidAtrsIndex();

            ValueMap[] vMaps = dMap.getValueMaps();
            if ( vMaps != null ) {
                info.valueMaps = new ValueMapXmlInfo[vMaps.length];
                for (int i=0; i< vMaps.length; i++) {
                    info.valueMaps[i] = ValueMapXmlInfo.valueOf((SnapValueMap)vMaps[i]);
                }
            }
            return info;
        } // valueOf

        private static DataMapXmlInfo find(DataMapXmlInfo[] infos, String objName) {
            for ( DataMapXmlInfo info: infos ) {
                if ( objName.equals(info.objName) ) {
                    return info;
                }
            }
            return null;
        } // find
    }

    private static class ValueMapXmlInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        private String objName;
        private int toDomainMethodIndex;
        private int toIntermediateMethodIndex;

        private SnapValueMap copyTo(SOM som) {
            SnapValueMap vMap = (SnapValueMap)som.find("ValueMap", objName);
            if ( vMap != null ) {

                vMap.setToDomainMethodIndex(toDomainMethodIndex);
                vMap.setToIntermediateMethodIndex(toIntermediateMethodIndex);
            }
            return vMap;
        } // copyTo

        private static ValueMapXmlInfo valueOf(SnapValueMap vMap) {
            ValueMapXmlInfo info = new ValueMapXmlInfo();
            info.objName = vMap.getObjName();
            info.toDomainMethodIndex = vMap.getToDomainMethodIndex();
            info.toIntermediateMethodIndex = vMap.getToIntermediateMethodIndex();
            return info;
        } // valueOf
    }

}
