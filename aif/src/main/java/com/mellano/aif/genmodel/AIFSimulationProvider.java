package com.mellano.aif.genmodel;

/**
 * execute calls parseArgs first and calls convert only when parseArgs returned true.
 */
public interface AIFSimulationProvider {

    /**
     * Parses the arguments; returns true when ready to convert
     */
    public boolean parseArgs(String[] args);

    /**
     * Applies the simulation
     */
    public void convert(SimulationContext ctx);

    /**
     * Returns a String representation of the usage
     */
    public String getUsage();
}
