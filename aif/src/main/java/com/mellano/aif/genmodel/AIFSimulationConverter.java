package com.mellano.aif.genmodel;

import com.mellano.aif.datamodel.Operation;

/**
 * This is the main class for the Simulation Converters responsible to simulate scwc.xml / sca.xml 
 *
 */
public class AIFSimulationConverter {

	public AIFSimulationConverter() {
		super();
	}

	/**
	 * @param args
	 */
	public static void main(String[] args) {
		AIFSimulationConverter conv = new AIFSimulationConverter();
		conv.execute(args);
	}
	/**
     * Creates a new SimulationContext
     * @return
     */
	protected SimulationContext getContext() {
		// Subclasses may override this to supply another context.
		SimulationContext ctx = new DefaultContext();
		return ctx;
	}
	
	/**
	 * Creates a new AIFSimulationProvider based on the simulation context
	 * @param ctx
	 * @return
	 */
	protected AIFSimulationProvider getSimulationProvider(SimulationContext ctx) {
		AIFSimulationProvider simProvider = null;
		// Only the AWSI type yields a provider here; any other type leaves it null, and execute
		// then does nothing.
		if (ctx != null && ctx.getSimulationType() == SimulationContext.SimulationType.AWSI) {
			simProvider = new AWSISimulationProvider();
		}
		if (ctx != null && ctx.getSimulationType() == SimulationContext.SimulationType.WAS) {
			//<TODO> add correct provider when implemented
		}
		if (ctx != null && ctx.getSimulationType() == SimulationContext.SimulationType.WLS) {
			//<TODO> add correct provider when implemented
		}
		return simProvider;
	}
	
	/**
	 * Executes the simulation based on the arguments
	 * @param args
	 */
	public void execute(String[] args) {
		SimulationContext ctx = getContext();
		AIFSimulationProvider simProvider = getSimulationProvider(ctx);
		// With null args or no provider, the run ends without output.
		if (args != null && ctx != null && simProvider != null) {
			boolean isReadyToConvert = simProvider.parseArgs(args);
			if (isReadyToConvert) {
				simProvider.convert(ctx);
			} else {
				// Arguments the provider rejects print its usage text instead of converting.
				System.out.println(simProvider.getUsage());
			}
		}
	}
	
	protected class DefaultContext implements SimulationContext {
		
		private Operation op;
		/**
		 * Defaults to AWSI, so a fresh context gets the AWSI provider.
		 */
		private SimulationType type = SimulationType.AWSI;
		
		public DefaultContext() {
			super();
		}
	
		@Override
		public Operation getOperation() {
			return op;
		}
	
		@Override
		public void setOperation(Operation op) {
			this.op = op;
			
		}

		@Override
		public SimulationType getSimulationType() {
			return this.type;
		}

		public void setSimulationType(SimulationType type) {
			this.type = type;
		}
		
	}
}
