/*
 * Describes one method of a generated business interface: its Java name, AIF id, return type,
 * parameter and exception lists, and description, alongside the Operation it was built from. The
 * collected input and output lists are filled by callers. The nested-parameter checks and
 * getBindings ignore those lists and read the wrapped Operation directly.
 */
package com.mellano.aif.tools;

import com.mellano.aif.datamodel.Input;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.datamodel.Output;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BusIntOperInfo
{
    public BusIntOperInfo(Operation op)
    {
        this.m_op=op;
    }
    void setName(String strName)
    {
        this.m_strName = strName;
    }
    
    void setAifName(String strAifId)
    {
        this.m_strAifId = strAifId;
    }
    
    void setReturnType(String strReturnType)
    {
        // Null maps to "void", so getReturnType never returns null.
        this.m_strReturnType = (strReturnType == null) ? "void" : strReturnType;
    }
    
    void addInput(ParamInfo input)
    {
        // The duplicate check uses ParamInfo equality via ArrayList.contains, so adding an equal
        // parameter twice keeps one entry in its first position.
        if(!m_Inputs.contains(input))
            m_Inputs.add(input);
    }
    
    void addOutput(ParamInfo output)
    {
        if(!m_Outputs.contains(output))
            m_Outputs.add(output);
    }
    
    /**
     * Exceptions are kept as strings; an identical string is stored once.
     */
    void addException(String fault)
    {
        if(!m_Exceptions.contains(fault))
            m_Exceptions.add(fault);
    }

    void setDescription(String description)
    {
        if ((description != null) && (description.trim().length() > 0))
            this.m_strDescription = description.trim();
    }
    
    public String getName()
    {
        return this.m_strName;
    }
    
    public String getAifId()
    {
        return this.m_strAifId;
    }
    
    public String getReturnType()
    {
        return this.m_strReturnType;
    }
    
    public ArrayList getInputs()
    {
        // Returns the live list, not a copy, so a caller's changes alter this operation's inputs;
        // the same holds for outputs and exceptions.
        return this.m_Inputs;
    }
    
    public ArrayList getOutputs()
    {
        return this.m_Outputs;
    }
    
    public ArrayList getExceptions()
    {
        return this.m_Exceptions;
    }

    public String getDescription()
    {
        return this.m_strDescription;
    }
    
    public Operation getOp()
    {
        return this.m_op;
    }



    public Boolean getHasDescr()
    {
        return (this.m_strDescription.length() > 0) ? Boolean.TRUE : Boolean.FALSE;
    }
    
    public List getBindings()
    {
        // Arrays.asList gives a fixed-size list backed by the Operation's bindings array, so add
        // or remove on it throws.
        return Arrays.asList(m_op.getBindings());
    }

    public Boolean getHasNestedInputs()
    {
        // TRUE as soon as any input has at least one member; an operation with no inputs gives
        // FALSE.
        Input[] inputs = m_op.getInputParameters();
        for (int i=0; i<inputs.length; i++)
        {
            if (inputs[i].getParamMembers().length > 0)
            {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    public Boolean getHasNestedOutputs()
    {
        // Same test as for inputs, applied to the output parameters.
        Output[] outputs = m_op.getOutputParameters();
        for (int i=0; i<outputs.length; i++)
        {
            if (outputs[i].getParamMembers().length > 0)
            {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    private String m_strName = ""; // Java method name
    private String m_strAifId = ""; // AIF operation id
    private String m_strReturnType = "void";
    private ArrayList m_Inputs = new ArrayList();
    private ArrayList m_Outputs = new ArrayList();
    private ArrayList m_Exceptions = new ArrayList();
    private String m_strDescription = "";
    private Operation m_op;
}
