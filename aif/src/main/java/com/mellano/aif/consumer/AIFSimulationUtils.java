package com.mellano.aif.consumer;

import mellano.core.CoreSession;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.LStr;
import com.mellano.aif.RefCoreSession;
import com.mellano.aif.datamodel.Input;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.datamodel.Output;
import com.mellano.aif.datamodel.Parameter;
import com.mellano.aif.genmodel.SimulationContext;
import com.mellano.aif.repository.FileRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Simulation helpers that load an operation from a file repository and build a simulated value for
 * it without any caller-supplied inputs.
 */
public class AIFSimulationUtils {

    private static final Logger log = Logger.getLogger(AIFSimulationUtils.class.getName());

    private static final String SIM_VAL_ERR = "sim.value.fail";
    
	/**
	 * Returns an simulated value of any given AIF service operation.
	 * 
	 * @param opId The operation's identifier
	 * @param repositoryRoot The repository's root location (can be directory, JAR file URL, etc)
	 * @param returnMap If set to TRUE, the simulated value will be returned as a java Map, otherwise the SimulationContext setting is used.
	 * @return an object representing a simulated value for the given operation.
	 */
	public static Object getSimulatedValue(String opId, String repositoryRoot, SimulationContext ctx, boolean returnMap) {
		// Stays null whenever any step below fails, so callers must expect null rather than an
		// exception.
		Object result = null;
		try {
			CoreSession session = new RefCoreSession();
			FileRepository rep = new FileRepository(repositoryRoot);
			Operation op = rep.loadOperation(opId);
			if (ctx != null) {
				ctx.setOperation(op);
			}
			HashMap inputs = new HashMap();
			// The any-default and any-required flags are stored on op before the simulation is
			// handed op.
			setRequiredAndDefault(op);
			RequiredDefaultSimulation simulation = new RequiredDefaultSimulation();
			simulation.s_allowMissingRequiredParameters = true; // a simulation is given no inputs
			// Fills the empty map with the default and required inputs the simulation runs with.
			simulation.defaultAndRequiredInputs(inputs, op, session);
			result = simulation.simulate(inputs, op, session, returnMap);
		} catch (Throwable ignore) {
			// Every Throwable is swallowed, including Errors, and the failure only shows up when
			// DEBUG logging is enabled.
			if (log.isLoggable(LogLevel.DEBUG))
				log.log(LogLevel.DEBUG, LStr.make(SIM_VAL_ERR));
		}
		return result;
	}

    /**
     * Returns an simulated value of any given AIF service operation.
     * 
     * @param opId The operation's identifier
     * @param repositoryRoot The repository's root location (can be directory, JAR file URL, etc)
     * @return an object representing a simulated value for the given operation.
     */
    public static Object getSimulatedValue(String opId, String repositoryRoot, SimulationContext ctx) {

    	return getSimulatedValue(opId, repositoryRoot, ctx, false);
    }
    
	/**
	 * Returns a Map of simulated values.
	 * 
	 * @param opId The operation's identifier
	 * @param repositoryRoot The repository's root location (can be directory, JAR file URL, etc)
	 * @return a Map with the input names as keys, and the simulated values as map values.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> getSimulatedValueMap(String opId, String repositoryRoot, SimulationContext ctx) {
		// With returnMap true, a non-Map result throws ClassCastException here; a null result from
		// a failed simulation passes through as null.
		return (Map<String, Object>)getSimulatedValue(opId, repositoryRoot, ctx, true);
	}

  	/**
  	 * Verify required and default on the operation's inputs and outputs, and collect this information. The 
  	 * information is required later on, for performance considerations (once determined to be false, fields are never iterated
  	 * to check for default/required values).
  	 * 
  	 * @param op the operation.
  	 */
  	public static void setRequiredAndDefault(Operation op) {

  		boolean hasDefaultsInputs = false;
  		boolean hasRequiredInputs = false;
  		boolean hasDefaultsOutputs = false;
  		boolean hasRequiredOutputs = false;

  		// A null operation keeps whatever flags it had; nothing is written.
  		if (op == null)
  			return;
  		
  		Output outParams[] = op.getOutputParameters();
		Input inParams[] = op.getInputParameters();
		// Null parameter arrays count as empty, so the flags are still written, all false.
		int outLen = (outParams != null) ? outParams.length : 0;
		int inLen = (inParams != null) ? inParams.length : 0;

		// Flags only ever go from false to true, so scanning stops once both are set.
		for(int i = 0; i < inLen; i++) {
  			Parameter p = inParams[i];
  			hasRequiredInputs  |= isRequired(p);
  			hasDefaultsInputs  |= hasDefault(p);
  			// Both found, no need to 
  			// iterate through any more 
  			if (hasRequiredInputs && hasDefaultsInputs)
  				break;
  		}
  		for (int i = 0; i < outLen; i++) {
  			Parameter p = outParams[i];
	  		hasRequiredOutputs |= isRequired(p);
	  		hasDefaultsOutputs |= hasDefault(p);
	  		// Both found, no need to 
	  		// iterate through any more
	  		if (hasRequiredOutputs && hasDefaultsOutputs)
	  			break;
  		}
  		// save the result 
  		op.setAnyDefaultInputs(hasDefaultsInputs);
  		op.setAnyRequiredInputs(hasRequiredInputs);
  		op.setAnyDefaultOutputs(hasDefaultsOutputs);
  		op.setAnyRequiredOutputs(hasRequiredOutputs);
  	}
  	
  	/**
  	 * Checks whether a field or any of it's members is 'required'.
  	 * 
  	 * @param p the field.
  	 * @return TRUE if the field or any of it's member is required, FALSE otherwise.
  	 */
  	private static boolean isRequired(Parameter p) {
  		// the obvious case
  		if (p.isRequired()) 
  			return true;
  		// go recursive
  		List subParams = getSubParams(p);
  		// Recursion goes as deep as the member nesting; the first required member found ends the
  		// search.
  		for(int i = 0; i < subParams.size(); i++) {
  			if (isRequired((Parameter) subParams.get(i))) {
  				return true;
  			}
  		}
  		return false;
  	}
  	
  	/**
  	 * Verify whether a field or any of it's members has a default value.
  	 * 
  	 * @param p the field to check.
  	 * @return TRUE if the field or any of it's members contains a default value, FALSE otherwise.
  	 */
  	private static boolean hasDefault(Parameter p) {
  		// the obvious case
  		if (!p.getDefaultValue().equals("")) {
  			// Any non-empty default counts, even whitespace; getDefaultValue must not return null
  			// or this throws.
  			return true;
  		}
  		// get more parameters to iterate over
  		List subParams = getSubParams(p);
  		// iterate over any member recursively to see if any of them contains a default value.
  		for(int i = 0; i < subParams.size(); i++) {
  			if (hasDefault((Parameter)subParams.get(i))) 
  				return true;
  		}
  		return false;
  	}
  	
  	/**
  	 * Get the field's members.
  	 * 
  	 * @param p the field to get the members from it.
  	 * @return a java List containing the field's members.
  	 */
  	private static List getSubParams(Parameter p) {
  		// Parameters that are neither Input nor Output get an empty list, which ends the
  		// recursion.
  		List subParams = new ArrayList();
  		if (p instanceof Input) {
  			Input subInputs[] = ((Input) p).getParamMembers();
  			// getParamMembers must not return null, because Arrays.asList throws on a null array.
  			subParams.addAll(Arrays.asList(subInputs));
  		} else if (p instanceof Output) {
  			Output subOutputs[] = ((Output) p).getParamMembers();
  			subParams.addAll(Arrays.asList(subOutputs));	
  		}
  		return subParams;
  	}
   
}
