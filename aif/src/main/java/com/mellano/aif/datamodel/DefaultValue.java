package com.mellano.aif.datamodel;

/**
 * DefaultValue is a name expression pair.
 * 
 * It is used to set default values for data objects.
 * 
 * @see AttributeExpression
 */
public class DefaultValue extends AttributeExpression implements DataMapChild
{
  private static final long serialVersionUID = 5869310857302590665L;
  public final static DefaultValue[] DEFAULT_VALUE_ARRAY0 = new DefaultValue[0];
    
  private boolean isInitialized=false;
  
    /**
     * To check if the value is Initialized
     * @return boolean is this value Initialized
     */
    public boolean getisInitialized()
    {
      return isInitialized;
    }
    
    /**
     * To set the Initialized property of the value
     * @param boolean new flag
     */
    public void setisInitialized(boolean flag)
    {
      // Must run before the assignment so it receives the old value to compare with the new one.
      setDirtyIfDiff(isInitialized,flag);
      isInitialized = flag;
    }

    public void discard()
    {
    }
    
    /**
     * Copies the name, expression and initialized flag to the given value.
     */
    public void copyTo(DefaultValue copy)
    {
      copy.setName(getName());
      copy.setExpr(getExpr());
      // Goes through the setter so the copy's dirty tracking sees a change of this flag.
      copy.setisInitialized(getisInitialized());
    }
    
    public String toString()
    {
      StringBuffer buf = new StringBuffer("DefaultValue (");
      buf.append(getName()).append("): ").append(getExpr());
      return buf.toString();
    }

    @DoNotSave
    public DataMap getOwner()
    {
      // Throws ClassCastException if the owner is not a DataMap. @DoNotSave keeps this getter from
      // creating a model variable.
      return (DataMap)owner;
    }
    

}
