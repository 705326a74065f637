/*
 * Holds a fault's name and exception class name, copied from a datamodel Fault at construction,
 * plus an optional trimmed description.
 */
package com.mellano.aif.genmodel;

import com.mellano.aif.datamodel.Fault;

public class FaultInfo 
{
   private String m_strName  = "";
   private String m_expClass = "";
   private String m_strDescription = "";
    
   public FaultInfo(Fault fault) 
   {
      m_strName  = fault.getName();
      m_expClass = fault.getExceptionClassName();
   }
   
   public void setDescription(String description)
   {
      // Null or blank input keeps the current value, which starts empty.
      if (description != null && description.trim().length() > 0)
         m_strDescription = description.trim();
   }

   public String getName()
   {
      return m_strName;
   }
   
   public String getExpClass()
   {
      return m_expClass;
   }
   
   public String getDescription()
   {
      return m_strDescription;
   }
}
