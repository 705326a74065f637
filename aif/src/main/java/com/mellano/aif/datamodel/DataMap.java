/*
 * Holds one mapping definition between a domain class and an intermediate class: their data paths,
 * the value maps, validations, default values and contexts attached to it, paging expressions,
 * factory names, and links to parent, substitute and relation maps. Scalar setters pass the old
 * and new value to setDirtyIfDiff before storing. Child arrays are replaced whole through set
 * methods that make this map listener and owner of each item. Add methods give a nameless child
 * this map's name plus the next free numeric suffix, and create methods build such children
 * without adding them. Lookups walk the parent chain, and the copy methods fill another instance
 * deeply, by sharing, or partly.
 */
package com.mellano.aif.datamodel;

import mellano.epi.datamanager.Direction;
import mellano.epi.datamanager.ValueMapKind;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class DataMap
	extends OmdObject
	implements Identifiable {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Shared empty arrays used as starting values, so the length-based loops below can run before
	 * anything has been added.
	 */
	public static final String[] STRING_ARRAY0 = new String[0];
	public static final DataMap[] DATAMAP_ARRAY0 = new DataMap[0];

	/**
	 * Kept alongside the object name, but getId and setId go through getObjName and setObjName
	 * rather than this field.
	 */
	protected String m_id = "";
	protected String m_Description = "";
	/**
	 * Transient, so Java serialization leaves it out; it starts at time zero rather than null.
	 */
	protected transient Date m_ModifiedDate = new Date(0);

	protected Direction direction;
	protected String domainClass;
	protected String intermediateClass;
	protected String[] domainDPs;
	protected String[] intermediateDPs;
	/**
	 * Value maps owned directly by this map; isIterative and getPKValueMap search only this array,
	 * not the grouped or excluded ones.
	 */
	protected ValueMap[] valueMaps;
	/**
	 * addValueMaps puts each new value map both here and in valueMaps, so one map can sit in both
	 * arrays.
	 */
	protected ValueMap[] groupedValueMaps;

	/**
	 * Link followed by isIterative, getPKValueMap and isInheritedMap to reach ancestor maps.
	 */
	protected DataMap parent;
	protected DataMap substitute;
	protected boolean useOnDelete;
	protected boolean skipUnknowns;

	protected DataMap relationMap;
	protected String dataStore;
	protected boolean isResultSetMap;
	/**
	 * Unlike the other child arrays, items set here get no listener or owner registration from
	 * this map.
	 */
	protected ValueMap[] excludedMaps;

	protected boolean pkMapRequired;
	protected boolean classMapRequired;

	protected Validation[] intermediateValidations;
	protected Validation[] domainValidations;
	protected DefaultValue[] domainDefaults;
	protected DefaultValue[] intermediateDefaults;
	protected ContextInfo[] contexts;
	
	protected String intPageCondition;
	protected String domPageCondition;
	protected String intPageSize;
	protected String domPageSize;
	protected String intPageNumber;
	protected String domPageNumber;

	protected String datFile;

	/**
	 * Sets the same defaults as the no-argument constructor, then names the map. Direction starts
	 * at bothCN; useOnDelete, pkMapRequired and classMapRequired start true.
	 */
	public DataMap(String id) {
		this.direction = Direction.bothCN;
		domainDPs = STRING_ARRAY0;
		intermediateDPs = STRING_ARRAY0;
		this.valueMaps = ValueMap.VALUE_MAP_ARRAY0;
		this.groupedValueMaps = ValueMap.VALUE_MAP_ARRAY0;
		this.useOnDelete = true;
		this.isResultSetMap = false;
		this.excludedMaps = new ValueMap[0];
		this.pkMapRequired = true;
		this.classMapRequired = true;
		this.intermediateValidations = Validation.VALIDATION_ARRAY0;
		this.domainValidations = Validation.VALIDATION_ARRAY0;
		domainDefaults = DefaultValue.DEFAULT_VALUE_ARRAY0;
		intermediateDefaults = DefaultValue.DEFAULT_VALUE_ARRAY0;
		contexts = ContextInfo.CONTEXT_INFO_ARRAY0;
		setObjName(id);
	}

	public DataMap() {
		this.direction = Direction.bothCN;
		domainDPs = STRING_ARRAY0;
		intermediateDPs = STRING_ARRAY0;
		this.valueMaps = ValueMap.VALUE_MAP_ARRAY0;
		this.groupedValueMaps = ValueMap.VALUE_MAP_ARRAY0;
		this.useOnDelete = true;
		this.isResultSetMap = false;
		this.excludedMaps = new ValueMap[0];
		this.pkMapRequired = true;
		this.classMapRequired = true;
		this.intermediateValidations = Validation.VALIDATION_ARRAY0;
		this.domainValidations = Validation.VALIDATION_ARRAY0;
		domainDefaults = DefaultValue.DEFAULT_VALUE_ARRAY0;
		intermediateDefaults = DefaultValue.DEFAULT_VALUE_ARRAY0;
		contexts = ContextInfo.CONTEXT_INFO_ARRAY0;
	}

	public Direction getDirection() {
		return direction;
	}

	public void setDirection(Direction dir) {
		setDirtyIfDiff(this.direction, dir);
		this.direction = dir;
	}

	public String getDomainClass() {
		return domainClass;
	}

	public void setDomainClass(String name) {
		setDirtyIfDiff(this.domainClass, name);
		this.domainClass = name;
	}

	public String getIntermediateClass() {
		return intermediateClass;
	}

	public void setIntermediateClass(String name) {
		setDirtyIfDiff(this.intermediateClass, name);
		this.intermediateClass = name;
	}

	public String[] getDomainDataPaths() {
		return domainDPs;
	}

	public void setDomainDataPaths(String[] paths) {
		// The array is stored as given, not copied, so later changes to the caller's array show
		// through.
		setDirtyIfDiff(this.domainDPs, paths);
		this.domainDPs = paths;
	}

	public void addDomainDataPaths(String path) {
		// Adds a path only when it is not already present, so repeated calls leave a single entry.
		if (!ArrayUtil.contains(domainDPs, path)) {
			setDomainDataPaths(ArrayUtil.addItem(domainDPs, path));
		}
	}

	public void removeDomainDataPaths(String path) {
		// Rebuilds the array without the path and stores it through the setter, so the dirty check
		// runs on the old and new arrays.
		setDomainDataPaths(ArrayUtil.removeItem(domainDPs, path));
	}

	public String[] getIntermediateDataPaths() {
		return intermediateDPs;
	}

	public void setIntermediateDataPaths(String[] paths) {
		setDirtyIfDiff(this.intermediateDPs, paths);
		this.intermediateDPs = paths;
	}

	public void addIntermediateDataPaths(String path) {
		if (!ArrayUtil.contains(intermediateDPs, path)) {
			setIntermediateDataPaths(ArrayUtil.addItem(intermediateDPs, path));
		}
	}

	public void removeIntermediateDataPaths(String path) {
		setIntermediateDataPaths(ArrayUtil.removeItem(intermediateDPs, path));
	}

	public ValueMap[] getGroupedValueMaps() {
		return groupedValueMaps;
	}

	/**
	 * A null array skips the loop and is stored as is. For a non-null array, each item is detached
	 * and reattached to this map as listener and given this map as owner, so items carried over
	 * from the old array go through the same steps as new ones.
	 */
	public void setGroupedValueMaps(com.mellano.aif.datamodel.ValueMap[] vmaps) {
		if(vmaps != null){
			for(ValueMap vmap : vmaps){
				vmap.removeListener(this);
				vmap.addListener(this);
				vmap.setOwner(this);
			}
		}
		this.groupedValueMaps = vmaps;
	}

	public void addGroupedValueMaps(com.mellano.aif.datamodel.ValueMap vmap) {
		if (!ArrayUtil.contains(groupedValueMaps, vmap)) {
			setGroupedValueMaps(ArrayUtil.addItem(groupedValueMaps, vmap));
		}
	}

	/**
	 * change() runs here even when the map was not in the array.
	 */
	public void removeGroupedValueMaps(com.mellano.aif.datamodel.ValueMap vmap) {
		setGroupedValueMaps(ArrayUtil.removeItem(groupedValueMaps, vmap));
		change();		
	}

	public ValueMap[] getValueMaps() {
		return valueMaps;
	}

	public void setValueMaps(com.mellano.aif.datamodel.ValueMap[] vmaps) {
		if(vmaps != null){
			for(ValueMap vmap : vmaps){
				vmap.removeListener(this);
				vmap.addListener(this);
				vmap.setOwner(this);
			}
		}
		this.valueMaps = vmaps;
	}

	/**
	 * The name is chosen against valueMaps, grouped and excluded maps together, so the numeric
	 * suffix stays unique across all three. Because addGroupedValueMaps follows, a newly added map
	 * also becomes grouped.
	 */
	public void addValueMaps(com.mellano.aif.datamodel.ValueMap vmap) {
		if (!ArrayUtil.contains(valueMaps, vmap)) {
			generateChildName(vmap,getAllValueMaps());
			setValueMaps(ArrayUtil.addItem(valueMaps, vmap));
			addGroupedValueMaps(vmap);
			change();
		}
	}

	/**
	 * Calls change() twice: once inside removeGroupedValueMaps and once here.
	 */
	public void removeValueMaps(com.mellano.aif.datamodel.ValueMap vmap) {
		setValueMaps(ArrayUtil.removeItem(valueMaps, vmap));
		removeGroupedValueMaps(vmap);
		change();
	}
	
	@DoNotSave
	protected ValueMap[] getAllValueMaps(){
		// Concatenates value, grouped and excluded maps in that order; a map present in two arrays
		// appears twice, which does not matter for suffix numbering.
		ValueMap[] allValueMaps = new ValueMap[valueMaps.length + groupedValueMaps.length + excludedMaps.length];
		int i = 0;
		for(ValueMap val : valueMaps){
			allValueMaps[i++] = val;
		}
		for(ValueMap val : groupedValueMaps){
			allValueMaps[i++] = val;
		}
		for(ValueMap val : excludedMaps){
			allValueMaps[i++] = val;
		}
		return allValueMaps;
	}
	
	/**
	 * Runs only when the new child has a null or empty name. Each existing name's text after the
	 * last underscore is parsed as an int, and the highest value found is used. Names with no
	 * number there are skipped, and so are values that overflow int. With no underscore,
	 * lastIndexOf gives -1 and the whole name is parsed. Example for a map named Orders with
	 * children Orders_1, Orders_3 and Orders_x: largest is 3, so the new child becomes Orders_4.
	 * An empty list gives Orders_1.
	 */
	protected void generateChildName(OmdObject newObj, OmdObject[] list){
		if(newObj.getObjName() == null || newObj.getObjName().length() == 0){
			Integer largestNum = 0;
			for(OmdObject obj : list){
				String name = obj.getObjName();
				int lastUnderscore = name.lastIndexOf("_");
				String strInt = name.substring(lastUnderscore + 1);
				Integer curNum = 0;
				try{
					curNum = Integer.valueOf(strInt);
				}
				catch(Exception ex){
					continue;
				}
				// Only values above zero can raise largestNum, so negative or zero suffixes leave
				// the next name at _1.
				if(curNum != null && curNum > largestNum){
					largestNum = curNum;
				}
			}
			newObj.setObjName(generateChildName(largestNum + 1));
		}
	}
	
	/**
	 * Builds the owner-prefixed child name, e.g. Orders and 2 give Orders_2.
	 */
	protected String generateChildName(int num){
		return getObjName() + "_" + num;  
	}

	public DataMap getParent() {
		return parent;
	}

	public void setParent(DataMap map) {
		setDirtyIfDiff(this.parent, map);
		this.parent = map;
	}

	public DataMap getSubstitute() {
		return substitute;
	}

	public void setSubstitute(DataMap map) {
		setDirtyIfDiff(this.substitute, map);
		this.substitute = map;
	}

	public boolean getUseOnDelete() {
		return useOnDelete;
	}

	public void setUseOnDelete(boolean flag) {
		setDirtyIfDiff(this.useOnDelete, flag);
		this.useOnDelete = flag;
	}

	public boolean getSkipUnknowns() {
		return skipUnknowns;
	}

	public void setSkipUnknowns(boolean flag) {
		setDirtyIfDiff(this.skipUnknowns, flag);
		this.skipUnknowns = flag;
	}

	public DataMap getRelationMap() {
		return relationMap;
	}

	public void setRelationMap(DataMap map) {
		setDirtyIfDiff(this.relationMap, map);
		this.relationMap = map;
	}

	public String getDataStore() {
		return dataStore;
	}

	public void setDataStore(String ds) {
		setDirtyIfDiff(this.dataStore, ds);
		this.dataStore = ds;
	}

	public ValueMap[] getExcludedMaps() {
		return excludedMaps;
	}

	public void setExcludedMaps(ValueMap[] vmaps) {
		// Stores the array directly, with no dirty check; the add and remove methods call change()
		// afterwards instead.
		this.excludedMaps = vmaps;
	}

	public void addExcludedMaps(ValueMap vmap) {
		if (!ArrayUtil.contains(excludedMaps, vmap)) {
			setExcludedMaps(ArrayUtil.addItem(excludedMaps, vmap));
			change();
		}
	}

	public void removeExcludedMaps(ValueMap vmap) {
		setExcludedMaps(ArrayUtil.removeItem(excludedMaps, vmap));
		change();
	}

	public boolean getIsResultSetMap() {
		return isResultSetMap;
	}

	public void setIsResultSetMap(boolean flag) {
		setDirtyIfDiff(this.isResultSetMap, flag);
		this.isResultSetMap = flag;
	}

	public boolean getPkMapRequired() {
		return pkMapRequired;
	}

	public void setPkMapRequired(boolean flag) {
		setDirtyIfDiff(this.pkMapRequired, flag);
		this.pkMapRequired = flag;
	}

	public boolean getClassMapRequired() {
		return classMapRequired;
	}

	public void setClassMapRequired(boolean flag) {
		setDirtyIfDiff(this.classMapRequired, flag);
		this.classMapRequired = flag;
	}

	public Validation[] getDomainValidations() {
		return domainValidations;
	}

	public void setDomainValidations(com.mellano.aif.datamodel.Validation[] vals) {
		if(vals != null){
			for(Validation val : vals){
				val.removeListener(this);
				val.addListener(this);
				val.setOwner(this);
			}
		}
		this.domainValidations = vals;
	}

	public void addDomainValidations(
		com.mellano.aif.datamodel.Validation val) {
		if (!ArrayUtil.contains(domainValidations, val)) {
			// Numbering looks at both validation arrays, so domain and intermediate validations
			// never get the same suffix.
			generateChildName(val,getAllValidations());
			setDomainValidations(ArrayUtil.addItem(domainValidations, val));
			change();
		}
	}

	public void removeDomainValidations(
		com.mellano.aif.datamodel.Validation val) {
		setDomainValidations(ArrayUtil.removeItem(domainValidations, val));
		change();
	}

	public Validation[] getIntermediateValidations() {
		return intermediateValidations;
	}

	public void setIntermediateValidations(
		com.mellano.aif.datamodel.Validation[] vals) {
		if(vals != null){
			for(Validation val : vals){
				val.removeListener(this);
				val.addListener(this);
				val.setOwner(this);
			}
		}
		this.intermediateValidations = vals;
	}

	public void addIntermediateValidations(
		com.mellano.aif.datamodel.Validation val) {
		if (!ArrayUtil.contains(intermediateValidations, val)) {
			generateChildName(val,getAllValidations());
			setIntermediateValidations(ArrayUtil.addItem(intermediateValidations, val));
			change();
		}
	}

	public void removeIntermediateValidations(
		com.mellano.aif.datamodel.Validation val) {
		setIntermediateValidations(ArrayUtil.removeItem(intermediateValidations, val));
		change();
	}

	/**
	 * Intermediate validations come first, then domain ones; the order affects nothing but the
	 * suffix search.
	 */
	protected Validation[] getAllValidations(){
		Validation[] allValidations = new Validation[intermediateValidations.length + domainValidations.length];
		int i = 0;
		for(Validation val : intermediateValidations){
			allValidations[i++] = val;
		}
		for(Validation val : domainValidations){
			allValidations[i++] = val;
		}
		return allValidations;
	}

	public DefaultValue[] getDomainDefaults() {
		return domainDefaults;
	}

	public void setDomainDefaults(com.mellano.aif.datamodel.DefaultValue[] defs) {
		if(defs != null){
			for(DefaultValue def : defs){
				def.removeListener(this);
				def.addListener(this);
				def.setOwner(this);
			}
		}
		this.domainDefaults = defs;
	}

	public void addDomainDefaults(DefaultValue def) {
		if (!ArrayUtil.contains(domainDefaults, def)) {
			generateChildName(def,getAllDefaultValues());
			setDomainDefaults(ArrayUtil.addItem(domainDefaults, def));
			change();
		}
	}

	public void removeDomainDefaults(DefaultValue def) {
		setDomainDefaults(ArrayUtil.removeItem(domainDefaults, def));
		change();
	}

	public DefaultValue[] getIntermediateDefaults() {
		return intermediateDefaults;
	}

	public void setIntermediateDefaults(
		com.mellano.aif.datamodel.DefaultValue[] defs) {
		if(defs != null){
			for(DefaultValue def : defs){
				def.removeListener(this);
				def.addListener(this);
				def.setOwner(this);
			}
		}
		this.intermediateDefaults = defs;
	}

	public void addIntermediateDefaults(DefaultValue def) {
		if (!ArrayUtil.contains(intermediateDefaults, def)) {
			generateChildName(def,getAllDefaultValues());
			setIntermediateDefaults(ArrayUtil.addItem(intermediateDefaults, def));
			change();
		}
	}

	public void removeIntermediateDefaults(
		com.mellano.aif.datamodel.DefaultValue def) {
		setIntermediateDefaults(ArrayUtil.removeItem(intermediateDefaults, def));
		change();
	}

	/**
	 * Covers both default arrays so their generated names share one numeric sequence.
	 */
	protected DefaultValue[] getAllDefaultValues(){
		DefaultValue[] allDefValues = new DefaultValue[intermediateDefaults.length + domainDefaults.length];
		int i = 0;
		for(DefaultValue val : intermediateDefaults){
			allDefValues[i++] = val;
		}
		for(DefaultValue val : domainDefaults){
			allDefValues[i++] = val;
		}
		return allDefValues;
	}

	public ContextInfo[] getContexts() {
		return contexts;
	}

	public void setContexts(com.mellano.aif.datamodel.ContextInfo[] contexts) {
		if (contexts != null) {
			for (ContextInfo context : contexts) {
				context.removeListener(this);
				context.addListener(this);
				context.setOwner(this);
			}
		}
		this.contexts = contexts;
	}

	public void addContexts(com.mellano.aif.datamodel.ContextInfo context) {
		if (!ArrayUtil.contains(contexts, context)) {
			generateChildName(context,getAllContexts());
			setContexts(ArrayUtil.addItem(contexts, context));
			change();
		}
	}

	public void removeContexts(com.mellano.aif.datamodel.ContextInfo context) {
		setContexts(ArrayUtil.removeItem(contexts, context));
		change();
	}

	/**
	 * Returns the live contexts array rather than a copy.
	 */
	protected ContextInfo[] getAllContexts(){
		return contexts;
	}
	
	public String getIntPageCondition() {
		return intPageCondition;
	}

	public void setIntPageCondition(String expr) {
		// An empty expression is turned into null, so "" and null count as the same value in the
		// dirty check, and the getter never returns "".
		if (expr != null && expr.length() == 0){
			expr = null;
		}
		setDirtyIfDiff(this.intPageCondition, expr);
		this.intPageCondition = expr;
	}

	public String getDomPageCondition() {
		return domPageCondition;
	}

	public void setDomPageCondition(String expr) {
		if (expr != null && expr.length() == 0){
			expr = null;
		}
		setDirtyIfDiff(this.domPageCondition, expr);
		this.domPageCondition = expr;
	}

	public String getIntPageSize() {
		return intPageSize;
	}

	public void setIntPageSize(String expr) {
		if (expr != null && expr.length() == 0){
			expr = null;
		}
		setDirtyIfDiff(this.intPageSize, expr);
		this.intPageSize = expr;
	}

	public String getDomPageSize() {
		return domPageSize;
	}

	public void setDomPageSize(String expr) {
		if (expr != null && expr.length() == 0){
			expr = null;
		}
		setDirtyIfDiff(this.domPageSize, expr);
		this.domPageSize = expr;
	}

	public String getIntPageNumber() {
		return intPageNumber;
	}

	public void setIntPageNumber(String expr) {
		if (expr != null && expr.length() == 0){
			expr = null;
		}
		setDirtyIfDiff(this.intPageNumber, expr);
		this.intPageNumber = expr;
	}

	public String getDomPageNumber() {
		return domPageNumber;
	}

	public void setDomPageNumber(String expr) {
		if (expr != null && expr.length() == 0){
			expr = null;
		}
		setDirtyIfDiff(this.domPageNumber, expr);
		this.domPageNumber = expr;
	}
	
	private String domInstFactory = null;
	public String getDomInstFactory() {
		return domInstFactory;
	}
	public void setDomInstFactory(String name) {
		setDirtyIfDiff(this.domInstFactory, name);
		this.domInstFactory = name;
	}

	private String intInstFactory = null;
	public String getIntInstFactory() {
		return intInstFactory;
	}
	public void setIntInstFactory(String name) {
		setDirtyIfDiff(this.intInstFactory, name);
		this.intInstFactory = name;
	}

	/**
	 * The new value map is named, but it is not placed in any array; it is kept only once passed
	 * to addValueMaps, which then keeps the name because it is already set.
	 */
	public ValueMap createValueMap() {
		ValueMap vmap = new ValueMap(this);
		vmap.setNew(true);
		generateChildName(vmap, getAllValueMaps());
		return vmap;
	}

	/**
	 * Sets the owner here, since nothing else attaches the validation until it is added; naming
	 * uses both validation arrays.
	 */
	public Validation createValidation() {
		Validation val = new Validation();
		val.setOwner(this);
		val.setNew(true);
		generateChildName(val,getAllValidations());
		return val;
	}	

	public DefaultValue createDefaultValue() {
		DefaultValue def = new DefaultValue();
		def.setOwner(this);
		def.setNew(true);
		generateChildName(def,getAllDefaultValues());
		return def;
	}	

	/**
	 * Naming looks only at the current contexts array, since getAllContexts returns just that.
	 */
	public ContextInfo createContextInfo() {
		ContextInfo ci = new ContextInfo();
		ci.setOwner(this);
		ci.setNew(true);
		generateChildName(ci,getAllContexts());
		return ci;
	}
	
	// Identifiable Implementation

	@Override
	@DoNotSave
	public String getId() {
		return getObjName();
	}
	public void setId(String id){
		setObjName(id);
	}

	@DoNotSave
	public Date getDateModified() {
		return m_ModifiedDate;
	}

	public void setDateModified(Date modifiedDate) {
		m_ModifiedDate = modifiedDate;
	}

	public void discard() {
		//do nothing
	}

	public boolean hasDataStore() {
		return false;
	}

	/**
	 * True if any directly owned value map is of iterator kind; otherwise the question is passed
	 * up to the parent, and a map with no parent gives false.
	 */
	public boolean isIterative() {
		for (int i = 0; i < valueMaps.length; i++) {
			if(valueMaps[i].getMapKind() == ValueMapKind.iteratorCN){
				return true;				
			}
		}
		if(parent != null){
			return parent.isIterative();
		}
		return false;
	}

	
	
	@DoNotSave
	public ValueMap getPKValueMap(){
		ValueMap[] arr = getValueMaps();
		for (int i = 0; i < arr.length; i++) {
			if(arr[i].getMapKind() == ValueMapKind.pkMapCN){
				return arr[i];				
			}
		}
		DataMap parent = getParent();
		if(parent != null){
			return parent.getPKValueMap();
		}
		return null;
	}

	/**
	 * Matches by object name, not identity, so a different instance with the same name counts as
	 * referenced. It checks the parent, substitute and relation links, then the domain and
	 * intermediate targets of every value, grouped and excluded map.
	 */
	public boolean isDataMapReferenced(DataMap dataMap) {
		String nameToSearch = dataMap.getObjName();
		if(isDataMapNameEqual(getParent(),nameToSearch) ||
				isDataMapNameEqual(getSubstitute(),nameToSearch) ||
				isDataMapNameEqual(getRelationMap(),nameToSearch)){
			return true;
		}
		ValueMap[] valueMaps = getAllValueMaps();
		for (ValueMap vmap : valueMaps) {
			if(isDataMapNameEqual(vmap.getToDomainDataMap(),nameToSearch) ||
					isDataMapNameEqual(vmap.getToIntermediateDataMap(),nameToSearch)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Renames children whose names start with the old map name, e.g. old Orders and new Sales turn
	 * Orders_2 into Sales_2. replaceFirst reads oldDataMapName as a regular expression and
	 * newPrefix as a replacement string.
	 */
	public void setNameToChildObjs(String newPrefix, String oldDataMapName) {
		ValueMap[] valueMaps = getAllValueMaps();
		for (ValueMap vmap : valueMaps) {
			if(vmap.getObjName().startsWith(oldDataMapName)){
				vmap.setObjName(vmap.getObjName().replaceFirst(oldDataMapName, newPrefix));
			}
		}
		ContextInfo[] contextInfos = getAllContexts();
		for (ContextInfo ci : contextInfos) {
			if(ci.getObjName().startsWith(oldDataMapName)){
				ci.setObjName(ci.getObjName().replaceFirst(oldDataMapName, newPrefix));
			}
		}
		DefaultValue[] defaultValues = getAllDefaultValues();
		for (DefaultValue dvalue : defaultValues) {
			if(dvalue.getObjName().startsWith(oldDataMapName)){
				dvalue.setObjName(dvalue.getObjName().replaceFirst(oldDataMapName, newPrefix));
			}
		}
		Validation[] validations = getAllValidations();
		for (Validation val : validations) {
			if(val.getObjName().startsWith(oldDataMapName)){
				val.setObjName(val.getObjName().replaceFirst(oldDataMapName, newPrefix));
			}
		}
	}

	/**
	 * Each link and value-map target is tested on its own by name, so one call can replace several
	 * references to the old map with newDM. The setters run, so the dirty checks apply to parent,
	 * substitute and relation.
	 */
	public void changeDataMapReference(DataMap orgDM, DataMap newDM) {
		String nameToSearch = orgDM.getObjName();
		if(isDataMapNameEqual(getParent(),nameToSearch)){
			setParent(newDM);
		}		
		if(isDataMapNameEqual(getSubstitute(),nameToSearch)){
			setSubstitute(newDM);
		}		
		if(isDataMapNameEqual(getRelationMap(),nameToSearch)){
			setRelationMap(newDM);
		}
		ValueMap[] valueMaps = getAllValueMaps();
		for (ValueMap vmap : valueMaps) {
			if(isDataMapNameEqual(vmap.getToDomainDataMap(),nameToSearch)){
				vmap.setToDomainDataMap(newDM);
			}
			if(isDataMapNameEqual(vmap.getToIntermediateDataMap(),nameToSearch)){
				vmap.setToIntermediateDataMap(newDM);
			}
		}
	}
	
	private boolean isDataMapNameEqual(DataMap dataMap, String dataMapName){
		// A null map never matches, so absent links are skipped without a separate check.
		if(dataMap!=null && dataMap.getObjName().equals(dataMapName))
			return true;
		return false;
	}

	/**
	 * Starts at the parent, so a map is never its own ancestor. The visited list stops the walk if
	 * the parent chain loops back on itself.
	 */
	public boolean isInheritedMap(DataMap map) {
		DataMap parent = getParent();
		List<DataMap> visited = new ArrayList<DataMap>();
		while(parent != null && !visited.contains(parent)){
			if(parent.equals(map)){
				return true;
			}
			visited.add(parent);
			parent = parent.getParent();
		}
		return false;
	}

	/**
	 * False when this map owns the value map; otherwise true only if the owner is one of this
	 * map's ancestors.
	 */
	public boolean isInheritedValueMap(ValueMap vmap) {
		if(!vmap.getOwner().equals(this)){
			return isInheritedMap(vmap.getOwner());
		}
		return false;
	}

	/**
	 * The complement of isInheritedValueMap for foreign value maps: true when another map owns it
	 * and that owner is not an ancestor.
	 */
	public boolean isSubDataMapValueMap(ValueMap vmap) {
		if(!vmap.getOwner().equals(this)){
			return !isInheritedMap(vmap.getOwner());
		}
		return false;
	}

	/**
	 * Deep copy: value maps, validations, defaults and contexts are rebuilt as new objects owned
	 * by the copy and named from the copy's name. Excluded maps, parent, substitute and relation
	 * links are shared by reference.
	 */
	public void copyTo(DataMap copy) {
		copyToSimplePropsOnly(copy);
		copy.setExcludedMaps(getExcludedMaps());
		DataMap.copyValueMaps(copy, this);
		copy.setDomainValidations(DataMap.copyValidationArr(copy, getDomainValidations()));
		copy.setIntermediateValidations(DataMap.copyValidationArr(copy, getIntermediateValidations()));
		copy.setDomainDefaults(DataMap.copyDefaultValueArr(copy, getDomainDefaults()));
		copy.setIntermediateDefaults(DataMap.copyDefaultValueArr(copy, getIntermediateDefaults()));
		copy.setContexts(DataMap.copyContextInfoArr(copy, getContexts()));
	}

	/**
	 * Shares the same child objects with the copy. Since each set method makes the copy the
	 * listener and owner of every item, the children end up owned by the copy while this map still
	 * lists them.
	 */
	public void copyToNoCreate(DataMap copy) {
		copyToSimplePropsOnly(copy);
		copy.setValueMaps(getValueMaps());
		copy.setGroupedValueMaps(groupedValueMaps);
		copy.setContexts(getContexts());
		copy.setExcludedMaps(getExcludedMaps());
		copy.setDomainDefaults(getDomainDefaults());
		copy.setDomainValidations(getDomainValidations());
		copy.setIntermediateDefaults(getIntermediateDefaults());
		copy.setIntermediateValidations(getIntermediateValidations());
	}

	/**
	 * Like copyToNoCreate, but value, grouped and excluded maps are left as the copy already has
	 * them.
	 */
	public void copyToForBuild(DataMap copy) {
		copyToSimplePropsOnly(copy);
		copy.setContexts(getContexts());
		copy.setDomainDefaults(getDomainDefaults());
		copy.setDomainValidations(getDomainValidations());
		copy.setIntermediateDefaults(getIntermediateDefaults());
		copy.setIntermediateValidations(getIntermediateValidations());
	}
	
	protected void copyToSimplePropsOnly(DataMap copy){
		copy.setDescription(getDescription());
		copy.setDirection(getDirection());
		copy.setDomainClass(getDomainClass());
		// Data path arrays are copied with strArrCopy, so editing them on one map does not change
		// the other; the linked maps are shared.
		copy.setDomainDataPaths(ArrayUtil.strArrCopy(getDomainDataPaths()));
		copy.setIntermediateClass(getIntermediateClass());
		copy.setIntermediateDataPaths(ArrayUtil.strArrCopy(getIntermediateDataPaths()));
		copy.setUseOnDelete(getUseOnDelete());
		copy.setSkipUnknowns(getSkipUnknowns());
		copy.setIsResultSetMap(getIsResultSetMap());
		copy.setPkMapRequired(getPkMapRequired());
		copy.setClassMapRequired(getClassMapRequired());
		copy.setParent(getParent());
		copy.setSubstitute(getSubstitute());
		copy.setRelationMap(getRelationMap());
		copy.setDataStore(getDataStore());
		copy.setIntPageCondition(getIntPageCondition());
		copy.setIntPageSize(getIntPageSize());
		copy.setIntPageNumber(getIntPageNumber());
		copy.setDomPageCondition(getDomPageCondition());
		copy.setDomPageSize(getDomPageSize());
		copy.setDomPageNumber(getDomPageNumber());
		copy.setDomInstFactory(getDomInstFactory());
		copy.setIntInstFactory(getIntInstFactory());
		copy.setDescription(getDescription());
	}
	
	/**
	 * Rebuilds each source value map on trg, names it trg name plus i+1, then copies content into
	 * it. Group membership carries over by position: for source maps A, B, C with only B grouped,
	 * garr holds B's copy, g ends at 1, and copyOf trims garr to one entry. Grouped source maps
	 * that are not also in valueMaps get no copy. A source with no value maps leaves trg
	 * untouched.
	 */
	static void copyValueMaps(DataMap trg, DataMap src){
		ValueMap[] srcArr = src.getValueMaps();
		// contains on this list uses equals, which for value maps comes from their own class.
		List<ValueMap> group = Arrays.asList(src.getGroupedValueMaps());
		if(srcArr != null && srcArr.length > 0){
			ValueMap[] arr = new ValueMap[srcArr.length];
			ValueMap[] garr = new ValueMap[group.size()];
			int g = 0;
			for (int i = 0; i < srcArr.length; i++) {
				arr[i] = trg.createValueMap();
				arr[i].setObjName(trg.generateChildName(i+1));
				srcArr[i].copyTo(arr[i]);
				if(group.contains(srcArr[i])){
					garr[g++] = arr[i];
				}
			}
			trg.setValueMaps(arr);
			trg.setGroupedValueMaps(Arrays.copyOf(garr, g));
		}
	}

	/**
	 * Copies are named with a suffix starting at 0, so two source validations on a copy named
	 * Orders become Orders_0 and Orders_1 before copyTo fills them. An empty or null source gives
	 * the shared empty array.
	 */
	static Validation[] copyValidationArr(DataMap owner, Validation[] srcArr){
		if(srcArr != null && srcArr.length > 0){
			Validation[] arr = new Validation[srcArr.length];
			for (int i = 0; i < srcArr.length; i++) {
				arr[i] = owner.createValidation();
				arr[i].setObjName(owner.generateChildName(i));
				srcArr[i].copyTo(arr[i]);
			}
			return arr;
		}
		return Validation.VALIDATION_ARRAY0;
	}

	/**
	 * Same scheme as copyValidationArr: zero-based suffixes, content copied after naming, and the
	 * shared empty array for null or empty input.
	 */
	static DefaultValue[] copyDefaultValueArr(DataMap owner, DefaultValue[] srcArr){
		if(srcArr != null && srcArr.length > 0){
			DefaultValue[] arr = new DefaultValue[srcArr.length];
			for (int i = 0; i < srcArr.length; i++) {
				arr[i] = owner.createDefaultValue();
				arr[i].setObjName(owner.generateChildName(i));
				srcArr[i].copyTo(arr[i]);
			}
			return arr;
		}
		return DefaultValue.DEFAULT_VALUE_ARRAY0;
	}

	/**
	 * Same scheme for contexts; each copy is created by owner, so it is already owned by it before
	 * setContexts registers it again.
	 */
	static ContextInfo[] copyContextInfoArr(DataMap owner, ContextInfo[] srcArr){
		if(srcArr != null && srcArr.length > 0){
			ContextInfo[] arr = new ContextInfo[srcArr.length];
			for (int i = 0; i < srcArr.length; i++) {
				arr[i] = owner.createContextInfo();
				arr[i].setObjName(owner.generateChildName(i));
				srcArr[i].copyTo(arr[i]);
			}
			return arr;
		}
		return ContextInfo.CONTEXT_INFO_ARRAY0;
	}
	
	@Override
	public String toString(){
		// Gives e.g. "DataMap Orders: " followed by the domain and intermediate class names joined
		// by " - "; an unset class prints as null.
		return "DataMap " + getObjName() + ": " + domainClass + " - " + intermediateClass; 
	}
	
	@Override
	public boolean equals(Object o) {
		// Equality is left wholly to OmdObject.
		if(super.equals(o)){
			return true;
		}
		return false;
	}

	@Override
	public String getDescription() {
		return m_Description;
	}

	@Override
	public void setDescription(String description) {
		 // Passes the text through Str.safe and calls change() every time, with no dirty
		 // comparison as the other setters have.
		 m_Description = Str.safe(description);
		change();
	}
	
}
