package com.mellano.aif.datamodel;

import mellano.core.CoreIllegalStateException;

import com.mellano.aif.AifInitializer;
import com.mellano.aif.LStr;

/**
 * Class to handle the AIF object state transitions
 *
 */
public class ObjectState 
{

	 // This field determines if the object's data value has changed since the last
	  // call to setDirty(false)
	  private boolean m_Dirty;
	
	  // This value determines if the ModelObject state is mutable or frozen. Marking
	  // a non-modifiable state dirty throws a CoreIllegalStateException
	  private boolean m_Modifiable;
	  
	  /**
	   * Constructor for ModelObject states of new (dirty) objects which are
	   * modifiable
	   */
	  public ObjectState() 
	  {
	  	// New objects start dirty, so they count as changed until the flag is cleared explicitly.
	  	m_Dirty = true;
	  	m_Modifiable = true;
	  }

	  /**
	   * Constructor for ModelObject states where dirty and modifiable flags
	   * can be explicitly defined
	   *
	   * @param dirty determines if the object's data has been modified
	   * @param modifiable determines if the object can be modified or frozen
	   */
	  public ObjectState(boolean dirty, boolean modifiable) 
	  {
	    m_Dirty = dirty;
	    m_Modifiable = modifiable;
	  }

	  /**
	   * Indicates whether or not this object has been modified
	   *
	   * @return
	   */
	  public boolean isDirty() 
	  {
	  	return m_Dirty;
	  }

	  /**
	   * Sets whether or not this object has been modified
	   *
	   * @param dirty determines if the object's data has been modified
	   */
	  public void setDirty(boolean dirty)
	  {
	    // Only marking dirty is guarded, so clearing is allowed even on a frozen state. During
	    // generation time the frozen check is skipped.
	    if (dirty && !m_Modifiable && !AifInitializer.isGenerationTime()) 
	    {
	    	throw new CoreIllegalStateException(LStr.make("expNotModifiable"));
	    }
	    
	    if (dirty != m_Dirty) 
	    {
    	    m_Dirty = dirty;
    	  }
	  }

	  /**
	   * Retrieves whether or not this object is modifiable
	   * @return
	   */
	  public boolean isModifiable() { return m_Modifiable; }

	  /**
	   * Sets whether or not this object is modifiable
	   *
	   * @param modifiable determines if the object can be modified or frozen
	   */
	  public void setModifiable(boolean modifiable) 
	  { 
	  	// Freezing leaves the dirty flag as it is, so a dirty state stays dirty after
	  	// setModifiable(false).
	  	m_Modifiable = modifiable; 
	  }

    @Override
    public String toString() 
    {
        StringBuffer sb = new StringBuffer();
        sb.append("State( Dirty = " + m_Dirty);
        sb.append(", Modifiable = " + m_Modifiable);
        sb.append(")");
        return sb.toString();
    }
	  

}
