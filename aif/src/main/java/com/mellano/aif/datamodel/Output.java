/*
 * Models an output parameter that can hold nested output members, forming a tree. A member added
 * to the tree takes its parent's state, and setState later pushes a state down through every
 * level. Cloning deep-copies the member tree. isUsed treats a node as used when it or any
 * descendant carries content, and pruneUnused relies on that to drop empty members.
 */
package com.mellano.aif.datamodel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Output extends Parameter {
    public static final Output[] EMPTY_ARRAY = new Output[ 0 ];
    
    private static final long serialVersionUID = 117944635342116L;

    /**
     * setSimulationExpr keeps this trimmed and never null, so a blank expression compares equal to
     * "".
     */
    private String m_SimulationExpr = "";
    private boolean m_AsyncOutput = false;
    private List m_OutputParams;
    {
    	m_OutputParams = new ArrayList ();
    }

    public Object clone() {
        Output retval = (Output)super.clone();
        // Each nested member is cloned recursively, so the copy shares no member objects with the
        // source.
        retval.m_OutputParams = new ArrayList( m_OutputParams.size() );
        for( int i = 0; i < m_OutputParams.size(); i++ ) {
            Output srcObj = (Output)m_OutputParams.get( i );
            retval.m_OutputParams.add( srcObj.clone() );
        }
        
        // Applied after the members are copied, so setState carries the new state through the
        // whole cloned tree.
        retval.setState( new ObjectState( false, true ) );
        
        return retval;
    }

    public String getSimulationExpr() {
        return m_SimulationExpr;
    }

    public void setSimulationExpr( String simulationExpr ) {
        if( simulationExpr == null ) simulationExpr = "";
        // For example "  a+1 " is stored as "a+1", and a null or all-space value ends up as "".
        m_SimulationExpr = simulationExpr.trim();
        change();        
    }

    public boolean isAsyncOutput() {
        return m_AsyncOutput;
    }

    public void setAsyncOutput( boolean asyncOutput ) {
        m_AsyncOutput = asyncOutput;
        change();        
    }
    
    /**
     * A null array just clears the list; a null element inside the array throws
     * NullPointerException when its state is set.
     */
    public void setParamMembers( Output[] params ) {
        m_OutputParams.clear();
        if( params != null ) {
            for( int i = 0; i < params.length; i++ ) {
                addOutput( params[ i ] );
            }            
        }
        change();
    }
    
    public Output[] getParamMembers() {
        // Returns a new array on each call, but the member objects themselves are shared.
        return (Output[])( (Output[])m_OutputParams.toArray( Output.EMPTY_ARRAY ));
    }

    public void add( Output nestedParam ) {
    	if ( nestedParam != null ) {
			addOutput( nestedParam );
    	    change();                
    	}

    }

    public void remove( Output nestedParam ) {
        if( m_OutputParams.remove( nestedParam ) ) {
            change();
        }
    }
    
    private void addOutput( Output parm ) {
        m_OutputParams.add( parm );
        parm.setState( getState() );
    }
    
    public void setState( ObjectState state ) {
        super.setState( state );
        for (int i = 0; i < m_OutputParams.size(); i++) {
			Output out = (Output) m_OutputParams.get( i );
			out.setState( state );
		}
    }

    public void pruneUnused() {
        // Removes only direct members; a member kept because one of its descendants is used keeps
        // its own unused children.
        for( Iterator i = m_OutputParams.iterator(); i.hasNext(); ) {
            final Output outp = (Output)i.next();
            if( !outp.isUsed() ) {
                i.remove();
            }
        }
    }
    
    public boolean isUsed() {
        // True when the base checks find content; otherwise true when a simulation expression is
        // set; otherwise true when any nested member is used at any depth.
        boolean retval = super.isUsed();
        
        if( !retval ) {
            if( getSimulationExpr().equals( "" )) {
                for( int i = 0; i < m_OutputParams.size(); i++ ) {
                    final Output outp = (Output)m_OutputParams.get( i );
                    if( outp.isUsed() ) {
                        return true;
                    }
                }
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    public String toString(){
        StringBuffer sb = new StringBuffer();
        sb.append( "Output( " + super.toString());
        sb.append( ", SimulationExpr = " + getSimulationExpr() );
        sb.append( ", AsyncOutput = " + Boolean.toString( isAsyncOutput() ) );

        if (m_OutputParams.size() > 0) {
            sb.append("\n  ParamMembers = {\n");
                for (int i=0; i< m_OutputParams.size(); i++) {
                    sb.append(" [" + i + "] = " +
                m_OutputParams.get(i).toString());
                }
            sb.append("}\n");
        }

        sb.append(")\n");
        return sb.toString();
    }
    
    public boolean equals( Object obj ) {
        if( obj instanceof Output ) {
            // Only Output instances compare equal, and then only by name through Parameter.equals.
            return super.equals( obj );
        } else {
            return false;
        }
    }
}
