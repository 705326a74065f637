package com.mellano.aif.consumer;

import mellano.core.CoreSession;
import mellano.epi.datamanager.DataMap;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.mapping.DatamapContext;
import com.mellano.aif.mapping.DatamapException;
import com.mellano.aif.repository.VersioningHelper;
import com.mellano.aif.util.ClassUtil;

import java.util.Map;

/**
 * Translates inputs, outputs and exceptions between operation versions. The concrete map methods
 * convert either through version-named classes or through a named datamap.
 */
public abstract class CompatibilityHandler
{
	public abstract Map<String,Object> translateInputs( 
				CoreSession session
				, Operation operation
				, Map<String,Object> inputs 
				, String targetInputVersion 
			)
		throws RequiredInputNotSuppliedException, UnsupportedOperationException;
		
	public abstract Map<String,Object> translateOutputs( 
				CoreSession session
				, Operation o
				, Map<String,Object> outputs 
				, String requiredOutputVersion 
				)
		throws RequiredOutputNotSuppliedException;

	public abstract Exception translateException( 
				CoreSession session
				, Operation o
				, Exception ex 
				, String requiredExceptionVersion 
				);
				
	
	/**
	 * Map the inputs of the given operation from fromVersion to toVersion. <b>Warning</b> - {@code fromVersion} could be dirty (user
	 * supplied). <b>Warning</b> - {@code toVersion} is real version of the resolved binding. This caller must assure this parameters
	 * are validated.
	 * 
	 * @param session
	 *            The core session
	 * @param operation
	 *            The operation to map the inputs for.
	 * @param inputs
	 *            The inputs to be mapped.
	 * @param fromVersion
	 *            The version of the inputs.
	 * @param toVersion
	 *            The version to map the inputs too.
	 * @param mapContext
	 *            A context map.
	 * @return The mapped inputs.
	 * @throws DatamapException
	 */
	public Map<String, Object> mapInputs(
		CoreSession session
		, Operation operation, Map<String, Object> inputs
		, String fromVersion, String toVersion
		, Map<Object, Object> mapContext 
	) throws DatamapException 
	{
		if (fromVersion == null) {
			throw new DatamapException(LStr.make("msgMissingRequiredArg", "fromVersion"));
		}
		
		if (toVersion == null) {
			throw new DatamapException(LStr.make("msgMissingRequiredArg", "toVersion"));
		}

		// Both class names are derived from the operation's inputs class name and a version. Each
		// must resolve to a VersionedOperationInputs subclass, otherwise the cast fails and is
		// wrapped below.
		String inputsClassName = operation.getOperationInputsClassName();
		String fromInputsClassName = VersioningHelper.getVersionedIdentifier(operation, fromVersion, inputsClassName);
        String toInputsClassName = VersioningHelper.getVersionedIdentifier(operation, toVersion, inputsClassName);
        try
		{
			Class<? extends VersionedOperationInputs> fromVersionedInputsClass = ClassUtil.safeForName(fromInputsClassName).asSubclass(
					VersionedOperationInputs.class
			);
			Class<? extends VersionedOperationInputs> toVersionedInputsClass = ClassUtil.safeForName(toInputsClassName).asSubclass
																						(VersionedOperationInputs.class);
			VersionedOperationInputs versionedFromInputs = fromVersionedInputsClass.newInstance();
			// The generic inputs fill only the source-version object. The target instance starts
			// empty and receives values solely from the mapping.
			versionedFromInputs.fromGenericMap(inputs);
			VersionedOperationInputs versionedToInputs = toVersionedInputsClass.newInstance();
			
			DatamapContext datamapContext = DatamapContext.createContext(session);
			datamapContext.mapWithContext(versionedFromInputs, versionedToInputs, mapContext);
			
			Map<String, Object> mappedInputs = versionedToInputs.toGenericMap();
			return mappedInputs;
		} 
		catch (DatamapException e)
		{
			// Rethrown unchanged so it is not wrapped twice. Any other failure (load, cast,
			// instantiation, mapping) becomes a DatamapException naming the operation and both
			// versions.
			throw e;
		} 
		catch (Exception e)
		{
			/* Wrap the exception in a DatamapException */
			throw new DatamapException(LStr.make("expFailedToMapInputsBetweenVersions", operation.getId(), 
									 fromVersion, toVersion), e);
		}
	}
	
	/**
	 * Map the inputs of the given operation using the datamap. The datamap must be loaded into the
	 * DataManager before using this operation.
	 * 
	 * @param session
	 *            The core session
	 * @param operation
	 *            The operation.
	 * @param inputs
	 *            The inputs to map.
	 * @param dataMapName
	 *            The name of the datamap to use.
	 * @param mapContext
	 *            A context map.
	 * @return The mapped inputs.
	 * @throws DatamapException
	 */
	public Map<String, Object> mapInputs(CoreSession session, Operation operation, Map<String, Object> inputs,
			String dataMapName, Map<Object, Object> mapContext) throws DatamapException {

		if (dataMapName == null) {
			throw new DatamapException(LStr.make("msgMissingRequiredArg", "dataMapName"));
		}
		DataMap dataMap = DataMap.find(dataMapName);
		if (dataMap == null) {
			throw new DatamapException(LStr.make("expDatamapNotFound", dataMapName));
		}
		
		// The datamap's biz class is the source and its intermediate class is the target.
		Class<?> fromCls = dataMap.getBizClass();
		Class<?> toCls = dataMap.getIntermediateClass();

		// Both classes must be VersionedOperationInputs, and their names must start with the
		// operation's baseline version. This rejects a datamap built for another operation before
		// any instance is created.
		if (!VersionedOperationInputs.class.isAssignableFrom(fromCls)) {
			throw new DatamapException(LStr.make("expDatamapFromNotVersionedOperationInputs", dataMap));
		}
		if (!VersionedOperationInputs.class.isAssignableFrom(toCls)) {
			throw new DatamapException(LStr.make("expDatamapToNotVersionedOperationInputs", dataMap));
		}

        String baselineVersion = operation.getBaselineVersion();
		if (!fromCls.getName().startsWith(baselineVersion)) {
			throw new DatamapException(LStr.make("expDatamapFromNotForOperationInputs", dataMap, operation.getId()));
		}
		if (!toCls.getName().startsWith(baselineVersion)) {
			throw new DatamapException(LStr.make("expDatamapToNotForOperationInputs", dataMap, operation.getId()));
		}
		
		try
		{
			Class<? extends VersionedOperationInputs> fromVersionedInputsClass = fromCls.asSubclass(VersionedOperationInputs.class);
			Class<? extends VersionedOperationInputs> toVersionedInputsClass = toCls.asSubclass(VersionedOperationInputs.class);
			VersionedOperationInputs versionedFromInputs = fromVersionedInputsClass.newInstance();
			versionedFromInputs.fromGenericMap(inputs);
			VersionedOperationInputs versionedToInputs = toVersionedInputsClass.newInstance();
			
			DatamapContext datamapContext = DatamapContext.createContext(session);
			// Mapping uses the named datamap rather than one chosen from the two classes.
			datamapContext.mapWithContext(dataMapName, versionedFromInputs, versionedToInputs, mapContext);
			
			Map<String, Object> mappedInputs = versionedToInputs.toGenericMap();
			return mappedInputs;
		} 
		catch (DatamapException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			/* Wrap the exception in a DatamapException */
			throw new DatamapException(LStr.make("expFailedToMapInputsBetweenVersionsUsingDataMap", 
					operation.getId(), dataMapName), e);
		}
	}
	
	/**
	 * Map the outputs of the given operation from fromVersion to toVersion. <b>Warning</b> - {@code fromVersion} could be dirty (user
	 * supplied). <b>Warning</b> - {@code toVersion} is real version of the resolved binding. This caller must assure this parameters
	 * are validated.
	 * 
	 * @param session
	 *            The core session
	 * @param operation
	 *            The operation to map the outputs for.
	 * @param outputs
	 *            The outputs to be mapped.
	 * @param fromVersion
	 * @param toVersion
	 * @param mapContext
	 *            A context map, for use by the applied datamap.
	 * @return The mapped outputs.
	 * @throws DatamapException
	 */
	public Map<String, Object> mapOutputs
	(
		CoreSession session
		, Operation operation
		, Map<String, Object> outputs
		, String fromVersion, String toVersion
		, Map<Object, Object> mapContext 
	) throws DatamapException 
	{
		
		if (fromVersion == null) {
			throw new DatamapException(LStr.make("msgMissingRequiredArg", "fromVersion"));
		}
		
		if (toVersion == null) {
			throw new DatamapException(LStr.make("msgMissingRequiredArg", "toVersion"));
		}

		// Same scheme as mapInputs, applied to the operation's results class and
		// VersionedOperationResults.
		String resultsClassName = operation.getOperationResultsClassName();
		String fromResultsClassName = VersioningHelper.getVersionedIdentifier(operation, fromVersion, resultsClassName);
        String toResultsClassName = VersioningHelper.getVersionedIdentifier(operation, toVersion, resultsClassName);

		try
		{
			Class<? extends VersionedOperationResults> fromVersionedResultsClass = ClassUtil.safeForName(fromResultsClassName).asSubclass(VersionedOperationResults.class);
			Class<? extends VersionedOperationResults> toVersionedResultsClass = ClassUtil.safeForName(toResultsClassName).asSubclass
																										  (VersionedOperationResults.class);
			VersionedOperationResults versionedFromResults = fromVersionedResultsClass.newInstance();
			versionedFromResults.fromGenericMap(outputs);
			VersionedOperationResults versionedToResults = toVersionedResultsClass.newInstance();
			
			DatamapContext datamapContext = DatamapContext.createContext(session);
			datamapContext.mapWithContext(versionedFromResults, versionedToResults, mapContext);
			
			Map<String, Object> mappedOutputs = versionedToResults.toGenericMap();
			return mappedOutputs;
		} 
		catch (DatamapException e)
		{
			// Rethrown unchanged. Other failures are wrapped with the operation id and both
			// versions.
			throw e;
		} 
		catch (Exception e)
		{
			/* Wrap the exception in a DatamapException */
			throw new DatamapException(LStr.make("expFailedToMapResultsBetweenVersions", operation.getId(), 
                    fromVersion, toVersion), e);
		}
	}
	
	/**
	 * Map the outputs of the given operation using the datamap. The datamap must be loaded into the
	 * DataManager before using this operation.
	 * 
	 * @param session
	 *            The core session
	 * @param operation
	 *            The operation.
	 * @param outputs
	 *            The outputs to map.
	 * @param dataMapName
	 *            The name of the datamap to use.
	 * @param mapContext
	 *            A context map, for use by the applied datamap.
	 * @return The mapped outputs.
	 * @throws DatamapException
	 */
	public Map<String, Object> mapOutputs(CoreSession session,
			Operation operation, Map<String, Object> outputs, String dataMapName, Map<Object, Object> mapContext)
			throws DatamapException {
		
		if (dataMapName == null) {
			throw new DatamapException(LStr.make("msgMissingRequiredArg", "dataMapName"));
		}
		DataMap dataMap = DataMap.find(dataMapName);
		if (dataMap == null) {
			throw new DatamapException(LStr.make("expDatamapNotFound", dataMapName));
		}
		
		Class<?> fromCls = dataMap.getBizClass();
		Class<?> toCls = dataMap.getIntermediateClass();

		// Same checks as the datamap variant of mapInputs, but the classes must be
		// VersionedOperationResults.
		if (!VersionedOperationResults.class.isAssignableFrom(fromCls)) {
			throw new DatamapException(LStr.make("expDatamapFromNotVersionedOperationResults", dataMap));
		}
		if (!VersionedOperationResults.class.isAssignableFrom(toCls)) {
			throw new DatamapException(LStr.make("expDatamapToNotVersionedOperationResults", dataMap));
		}

        String baselineVersion = operation.getBaselineVersion();
		if (!fromCls.getName().startsWith(baselineVersion)) {
			throw new DatamapException(LStr.make("expDatamapFromNotForOperationResults", dataMap, operation.getId()));
		}
		if (!toCls.getName().startsWith(baselineVersion)) {
			throw new DatamapException(LStr.make("expDatamapToNotForOperationResults", dataMap, operation.getId()));
		}
		
		try
		{
			Class<? extends VersionedOperationResults> fromVersionedResultsClass = fromCls.asSubclass(VersionedOperationResults.class);
			Class<? extends VersionedOperationResults> toVersionedResultsClass = toCls.asSubclass(VersionedOperationResults.class);
			VersionedOperationResults versionedFromResults = fromVersionedResultsClass.newInstance();
			versionedFromResults.fromGenericMap(outputs);
			VersionedOperationResults versionedToResults = toVersionedResultsClass.newInstance();
			
			DatamapContext datamapContext = DatamapContext.createContext(session);
			datamapContext.mapWithContext(dataMapName, versionedFromResults, versionedToResults, mapContext);
			
			Map<String, Object> mappedOutputs = versionedToResults.toGenericMap();
			return mappedOutputs;
		} 
		catch (DatamapException e)
		{
			throw e;
		} 
		catch (Exception e)
		{
			/* Wrap the exception in a DatamapException */
			throw new DatamapException(LStr.make("expFailedToMapResultsBetweenVersionsUsingDataMap", operation.getId(), dataMapName), e);
		}

	}
}
