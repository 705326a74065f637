/*
 * Holds the data generation code reads for one operation: name, AIF id, return type, de-duplicated
 * input, output and fault lists, and description, release and deprecation text. Package-private
 * setters fill it in, and public getters expose it. Several Boolean has-checks let callers test
 * whether optional text was supplied. Nested-parameter checks, bindings, the signature and the
 * throws text are read from the wrapped OperationGenerationWrapper, not from the stored lists.
 * getParamterNamesAttachment renders the input names as annotation source text.
 */
package com.mellano.aif.genmodel;

import com.mellano.aif.consumer.ParameterNames;
import com.mellano.aif.datamodel.Input;
import com.mellano.aif.datamodel.Output;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BusIntOperInfo 
{
   private String             m_strName = "";
   private String             m_strAifId = "";
   /**
    * Starts as "void", the same value setReturnType stores for null, so the return type is never
    * null.
    */
   private String             m_strReturnType = "void";
   private ArrayList<ParamInfo> m_Inputs  = new ArrayList<ParamInfo>();
   private ArrayList<ParamInfo> m_Outputs = new ArrayList<ParamInfo>();
   private ArrayList<FaultInfo> m_Faults  = new ArrayList<FaultInfo>();
   
   private String             m_strDescription = "";
   private String             m_strRelease = "";
   private boolean            m_bIsDeprecated = false;
   private String             m_strDepSinceRelease = "";
   private String             m_strDepDescription = "";
   
   /**
    * getBindings, the nested-parameter checks, getSignature and getThrowsJavaDoc all delegate to
    * this wrapper, so a null wrapper makes them throw NullPointerException.
    */
   private OperationGenerationWrapper m_op; 
   
   public BusIntOperInfo(OperationGenerationWrapper op)
   {
        m_op = op;
   }
   
   //---------------------------------------------------------
   //              package-private methods
   //---------------------------------------------------------
   
   void setName(String strName)
   {
      m_strName = strName;
   }
   
   void setAifName(String strAifId)
   {
      m_strAifId = strAifId;
   }
   
   void setReturnType(String strReturnType)
   {
       m_strReturnType = ( strReturnType == null ? "void" : strReturnType);
   }
   
   void addInput(ParamInfo input)
   {
      // ParamInfo's equals decides what counts as a duplicate; the first occurrence keeps its
      // place in the list.
      if (!m_Inputs.contains(input))
         m_Inputs.add(input);      
   }
   
   void addOutput(ParamInfo output)
   {
      if (!m_Outputs.contains(output))
         m_Outputs.add(output);
   }

   void addFault(FaultInfo fault)
   {
      if (!m_Faults.contains(fault))
         m_Faults.add(fault);
   }
   
   void setDescription(String description)
   {
      // A null or blank value keeps the previous text, and stored text is trimmed, so "  Gets x "
      // becomes "Gets x"; the release and deprecation setters follow the same rule.
      if (description != null && description.trim().length() > 0)
         m_strDescription = description.trim();
   }
   
   void setRelease(String release)
   {
      if (release != null && release.trim().length() > 0)
         m_strRelease = release.trim();
   }
   
   //---------------------------------------------------------
   //              public methods
   //---------------------------------------------------------
   
   public String getName()
   {
      return m_strName;
   }
   
   public String getAifId()
   {
      return m_strAifId;
   }

   public String getReturnType( )
   {
      return m_strReturnType;
   }
   
   /**
    * Returns the live list rather than a copy, so callers that add to it change this object and
    * skip the duplicate check in addInput.
    */
   public ArrayList<ParamInfo> getInputs()
   {
      return m_Inputs;
   }
   
   public ArrayList<ParamInfo> getOutputs()
   {
      return m_Outputs;
   }
   
   public ArrayList<FaultInfo> getFaults()
   {
      return m_Faults;
   }
   
   public String getDescription()
   {
      return m_strDescription;
   }
   
   public OperationGenerationWrapper getOp() {
	   return m_op;
   }
   
   /**
    * TRUE only once a non-blank description has been set, since the setter never stores an empty
    * string.
    */
   public Boolean getHasDescr() {
       return (m_strDescription.length() > 0) ? Boolean.TRUE : Boolean.FALSE;
   }
   
   public String getRelease()
   {
      return m_strRelease;
   }
   
   public Boolean getHasRelease() {
       return (m_strRelease.length() > 0) ? Boolean.TRUE : Boolean.FALSE;
   }
   
   public List getBindings()
   {
        // Arrays.asList gives a fixed-size view backed by the wrapper's array, so callers cannot
        // add or remove bindings through it.
        return Arrays.asList(m_op.getBindings());
   }
   
   public Boolean getHasNestedInputs() {
   	   // Reads the wrapper's Input array, not m_Inputs, so the answer can differ from getInputs;
   	   // it is TRUE if any input has at least one member, and an empty array gives FALSE.
   	   Input[] inputs = m_op.getInputParameters();
       for(int i=0; i < inputs.length; i++) {
           if (inputs[i].getParamMembers().length > 0) 
               return Boolean.TRUE;
       }
       return Boolean.FALSE;
   }
   
   public Boolean getHasNestedOutputs() {
   	   Output[] outputs = m_op.getOutputParameters();
       for(int i=0; i < outputs.length; i++) {
           if (outputs[i].getParamMembers().length > 0) 
               return Boolean.TRUE;
       }
       return Boolean.FALSE;
   }
   
   
   /* mthds for deprecation */
   public Boolean getIsDeprecated() {
	   // The primitive flag is autoboxed to Boolean, and it is set independently of the two
	   // deprecation texts.
	   return m_bIsDeprecated;
   }   
   
   public Boolean getHasDepSinceRelease() {
       return (m_strDepSinceRelease.length() > 0) ? Boolean.TRUE : Boolean.FALSE;
   }
   
   public Boolean getHasDepDescription() {
       return (m_strDepDescription.length() > 0) ? Boolean.TRUE : Boolean.FALSE;
   }
   
   
   public String getDepDescription() {return m_strDepDescription;}
   public String getDepSinceRelease() {return m_strDepSinceRelease;}
   
   void setIsDeprecated(boolean deprecated) {
	   m_bIsDeprecated = deprecated;
   }
   
   void setDepSinceRelease(String depSinceRelease) {
	   if (depSinceRelease != null && depSinceRelease.trim().length() > 0)
		   m_strDepSinceRelease = depSinceRelease.trim();
   }
   
   void setDepDescription(String depDescription) {
	   if (depDescription != null && depDescription.trim().length() > 0)
		   m_strDepDescription = depDescription.trim();
   }
   
   public String getSignature() throws Exception {
	   return m_op.getSignature();
   }
   
   public String getThrowsJavaDoc() {
	   return m_op.getThrowsJavaDoc();
   }
   
   public String getParamterNamesAttachment() {
       StringBuilder b = new StringBuilder();
       b.append('@');
       b.append(ParameterNames.class.getName());
       b.append("({");
       ArrayList<ParamInfo> inputs = getInputs();
       for (int i=0;i<inputs.size();i++) {
           ParamInfo param = inputs.get(i);
           b.append('"');
           b.append(param.getName());
           b.append('"');
           if (i < inputs.size() - 1) 
               b.append(", ");
       }
       b.append("})");
       return b.toString();
   }

}
