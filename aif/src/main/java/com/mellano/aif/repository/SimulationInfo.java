/*
 * Reads the Simulation configuration node into a mode and a set of operation IDs, and answers
 * whether a given operation should be simulated. The instance comes from the LifeCycleManager, and
 * read rebuilds both values from a configuration node. The new mode and set are built in locals
 * and then swapped in together under the instance lock.
 */
package com.mellano.aif.repository;

import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.configuration.refresh.LifeCycleManager;
import com.mellano.aif.configuration.refresh.Refreshable;
import com.mellano.aif.datamodel.Operation;
import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class extracts Simulation configuration and judges if an operation should be simulated.   
 */


public class SimulationInfo  implements Refreshable
{
    private static final String LOGGER_NAME = SimulationInfo.class.getName();
    private static final Logger LOGGER = Logger.getLogger( LOGGER_NAME );
   
	/**
	 * Used as a set of operation IDs: only the keys matter, and every value is an empty string.
	 */
	private Map m_opNames = new HashMap();
	/**
	 * Holds one of LISTED, ALL, NONE or ALL_EXCEPT.
	 */
	private int m_option;

	private SimulationInfo()
	{
	}

    public static SimulationInfo get()
    {
        LifeCycleManager lifeManager = LifeCycleManager.getLifeCycleManager();
        return (SimulationInfo)lifeManager.getInstance( SimulationInfo.class );
    }

    private void initialize( CNode node )
    {
        Map map = new HashMap();
        // Stays LISTED if a ConfigException cuts reading short before the mode is parsed; together
        // with the empty map, nothing would then be simulated.
        int simOption = LISTED;
        
        try
        {
            CNode root = node.getNode( "Simulation" );
            // A missing Simulation node means simulation is off.
            if ( root == null ) // don't load data if no such key presents
                simOption = NONE;
            else
            {
                String optString = root.getString( "Simulate" );
                simOption = optValueOf( optString );
                
                List nodes = root.getArrayElements( "Operation" );
                // Operations are read from the "Operation" array, falling back to "Operations"
                // when that array is missing or empty.
                if ( nodes == null || nodes.size() == 0 )
                    nodes = root.getArrayElements( "Operations" );
                
                for ( int i = 0; nodes != null && i < nodes.size(); i++ )
                {
                    CNode op   = (CNode)nodes.get( i );
                    // An entry may give the ID as its own value or in a Name attribute; entries
                    // with neither are skipped.
                    String opId = op.getString();
                    if ( opId == null || (opId.length() <= 0) )
                        opId = op.getString( "Name" );
                    if ( ( opId != null ) && (opId.length() > 0 ) )
                        map.put( opId, "" );
                }
            }
        }
        catch ( ConfigException e )
        {
            // Whatever was gathered before the failure is still installed below.
            LOGGER.log( LogLevel.WARNING, e.getMessage() );
        }

        // Both fields are replaced in one locked step, after the new values have been fully built.
        synchronized ( this )
        {
            m_opNames =  map;
            m_option  = simOption;
        }
    }

    public boolean shouldSimulate( Operation op )
    {
        // For example, with mode ALL_EXCEPT and listed IDs {"A"}, operation "A" is not simulated
        // and every other one is.
        switch ( m_option )
        {
            case LISTED :
                return m_opNames.containsKey( op.getId() );
            case ALL :
                return true;
            case NONE :
                return false;
            case ALL_EXCEPT :
                return !m_opNames.containsKey( op.getId() );
            default :
                return false;
        }
    }
    
    /**
     * These values equal the positions of the matching names in s_opValues, which optValueOf
     * relies on.
     */
    private static final int LISTED = 0;
    private static final int ALL    = 1;
    private static final int NONE   = 2;
    private static final int ALL_EXCEPT = 3;
    
    private static int optValueOf( String value )
    {
        // The match ignores case, so "all except" gives 3; an unknown or null value falls back to
        // LISTED.
        for ( int i = 0; i < s_opValues.length; i++ )
        {
            if ( s_opValues[i].equalsIgnoreCase( value ) )
                return i;
        }
        return LISTED;
    }
    
    private static String[]  s_opValues = new String[] { "Listed", "All", "None", "All Except" };
    
    /* (non-Javadoc)
     * @see com.mellano.aif.configuration.refresh.Refreshable#read(com.mellano.config.CNode)
     */
    public void read( CNode node )
    {
        initialize( node );
    }

}
