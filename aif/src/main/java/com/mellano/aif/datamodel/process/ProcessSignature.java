/*
 * Serializable holder for a business process signature, which is filled through setters and read
 * back through getters or a text summary. It holds the name, version, description, process type,
 * inputs, outputs, faults and operations. The process type is kept as an int and is turned into a
 * ProcessType only when getProcessType or toString runs. toString builds one labeled line for each
 * part, in a fixed order, from the current field values.
 */
package com.mellano.aif.datamodel.process;

import mellano.bpm.ProcessType;

import com.mellano.aif.datamodel.Fault;
import com.mellano.aif.datamodel.Input;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.datamodel.Output;

import java.io.Serializable;
import java.util.List;

public class ProcessSignature implements Serializable {
	
	static final long serialVersionUID = 1L;
	
	private String version;
	/**
	 * The array and list fields hold the references the setters receive; nothing is copied, so
	 * later changes by the caller show through here.
	 */
	private Fault[] exceptions;
	private Output[] processOutputs;
    private Input[] processInputs;
    private List<Operation> operations;
	private String name;
	private String description;
	/**
	 * Stays -1 until setProcessTypeEnumVal is called; the value is passed unchanged to
	 * ProcessType.valueOf each time it is read.
	 */
	private int procTypeEnumVal = -1;
	
	public String getVersion() {
		return version;
	}
	
	public ProcessType getProcessType()	{
		// Converts on every call, so a later setProcessTypeEnumVal changes the result.
		return ProcessType.valueOf(procTypeEnumVal);
	}	// getProcessType
	
	public void setProcessTypeEnumVal(int enumVal)	{
		this.procTypeEnumVal = enumVal;
	}	// setProcessTypeEnumVal
	
	public void setVersion(String version) {
		this.version = version;
	}
	public Fault[] getExceptions() {
		return exceptions;
	}
	public void setExceptions(Fault[] exceptions) {
		this.exceptions = exceptions;
	}
	
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public Input[] getProcessInputs() {
		return processInputs;
	}
	
	public void setProcessInputs(Input[] processInputs) {
		this.processInputs = processInputs;
	}
    
    public Output[] getProcessOutputs() {
        return processOutputs;
    }
    
    public void setProcessOutputs(Output[] processOutputs) {
        this.processOutputs = processOutputs;
    }
    
    public List<Operation> getOperations() {
        return operations;
    }
    
    public void setOperations(List<Operation> operations) {
        this.operations = operations;
    }
	
    public String toString()	{
    	// Every label line is written even when its part is null or empty; a null name, version or
    	// description prints as null through string concatenation.
    	StringBuffer buf = new StringBuffer();
    	
    	buf.append("Name = " + name + "\n");
		buf.append("Process Type = " + ProcessType.valueOf(procTypeEnumVal) + "\n");		
    	buf.append("Version = " + version + "\n");
    	buf.append("Description = " + description + "\n");

    	buf.append("Inputs = ");
    	// Entries are joined with ", " only between items; for inputs String a and int b the line
    	// reads "Inputs = String a, int b".
    	if (processInputs != null && processInputs.length > 0) {
        	for(int i=0; i<processInputs.length; i++)	{
        		if( i != 0 )	{
        			buf.append(", ");
        		}	// if( i != 0 )
        		buf.append(processInputs[i].getDataType() + " " + processInputs[i].getName());
        	}	// for(int i=0; i<processInputs.length; i++)
        }	// if (processInputs != null && processInputs.length > 0)
    	buf.append('\n');
    	
    	buf.append("Outputs = ");
    	if( processOutputs != null && processOutputs.length > 0)	{
            for(int i=0; i<processOutputs.length; i++)	{
                if( i != 0 )	{
                    buf.append(", ");
                }	// if( i != 0 )
                buf.append(processOutputs[i].getDataType() + " " + processOutputs[i].getName());
            }	// for(int i=0; i<processOutputs.length; i++)
        }	// if (processOutputs != null && processOutputs.length > 0)
        buf.append('\n');
    	
    	buf.append("Exceptions = ");
    	if( exceptions != null && exceptions.length > 0)	{
            for(int i=0; i<exceptions.length; i++)	{
                if( i != 0 )	{
                    buf.append(", ");
                }	// if( i != 0 )
                // Faults are listed by their exception class name only.
                buf.append(exceptions[i].getExceptionClassName());
            }	// for(int i=0; i<exceptions.length; i++)
        }	// if (exceptions != null && exceptions.length > 0)
        buf.append('\n');
    	
    	buf.append("Operations = ");
    	if( operations != null && operations.size() > 0)	{
            for(Operation op : operations)	{
                if( !operations.get(0).equals(op) )	{
                    buf.append(", ");
                }	// if( !operations.get(0).equals(op) )
                // Each operation is shown through its own toString.
                buf.append(op.toString());
            }	// for(Operation op : operations)
        }	// if (operations != null && operations.size() > 0)
        buf.append('\n');
    	
    	return buf.toString();
	}
    
}
