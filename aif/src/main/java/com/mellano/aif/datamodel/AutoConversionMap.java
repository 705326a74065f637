package com.mellano.aif.datamodel;

import java.util.Date;

/**
 * A list of AutoConversion entries.
 */
public class AutoConversionMap
    extends OmdObject
    implements Identifiable
{
  private static final long serialVersionUID = 1L;

  AutoConversion[] list = new AutoConversion[0];
  /**
   * Starts at millisecond 0 until setDateModified is called.
   */
  private Date m_ModifiedDate = new Date(0);


  public AutoConversion[] getList()
  {
    return list;
  }

  public void setList(AutoConversion[] list)
  {
    this.list = list;
  }
  /**
   * Get the description of the Autoconversion Map.
   * Not implemented.
   * @return String null always...
   */
  public String getDescription()
  {
    return null;
  }
  public String getId()
  {
    // The id is the object name, so setId and setObjName write the same value.
    return getObjName();
  }

  public void setId(String id)
  {
    setObjName(id);
  }

  /**
   * Set the description of the Autoconversion Map.
   * Not implemented.
   */
  public void setDescription(String description)
  {
  }
  @DoNotSave
  public Date getDateModified()
  {
    return m_ModifiedDate;
  }
  public void setDateModified(Date modifiedDate)
  {
    m_ModifiedDate = modifiedDate;
  }


	/**
	 * copy core attributes into a new instance of this object.
	 * @param dest The new (empty but existing) instance to clone into.
	 */
	public void copyToNoCreate(AutoConversionMap dest)
	{
		// setId rewrites the name and setDescription does nothing, so only the name and list take
		// effect. The list array is shared, not copied.
		dest.setObjName(this.getObjName());
		dest.setId(this.getId());
		dest.setDescription(this.getDescription());
		dest.setList(this.getList());
	}
}
