/*
 * Pushes the documentation of an AIF model interface into a WSDL and its message schema through
 * overridable hooks, then writes the results to disk. process visits the interface and then each
 * operation with its input, output and faults, and gathers whether the WSDL changed and whether
 * the schema update worked. flush then copies the WSDL text a subclass supplies to the output file
 * and places any rewritten schema beside it. The base hooks return false and outputMsgSchema
 * returns null, so without overrides process only warns and flush writes only the WSDL.
 * Descriptions are read and written by reflection through DescriptableAifMO.
 */
package com.mellano.aif.tools.ant.wsdl;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.Fault;
import com.mellano.aif.datamodel.Input;
import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.datamodel.ModelObject;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.datamodel.Output;
import com.mellano.aif.datamodel.Parameter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.lang.reflect.Method;
import java.util.EnumSet;

import javax.xml.namespace.QName;

public abstract class AbstractWsdlProcessor {

    /**
     * wsdlOUT's parent directory also receives the rewritten schema in flush; wsdlIN is only named
     * in a warning here.
     */
    protected File wsdlIN = null;
    protected File wsdlOUT = null;
    
    protected AbstractWsdlProcessor(String inputWsdl, String outputWSDL) {
        this.wsdlIN = new File(inputWsdl);
        this.wsdlOUT = new File(outputWSDL);
    }
    
    protected abstract QName[] getPortQNames() throws Exception;
    
    /**
     * flush reads this once and copies its lines to wsdlOUT.
     */
    protected abstract Reader outputWsdlReader() throws Exception;
    
    /**
     * Wsdl means a documentation hook reported a change, Schema means a schema update changed
     * something and none threw, and SchemaFail means a schema update threw.
     */
    public enum ChangeResults { Wsdl, Schema, SchemaFail };
    
    public EnumSet<ChangeResults> process(Interface modelInterface) throws Exception {
        boolean wsdlChanged = false;
        boolean schemaChanged = false;
        boolean schemaChangeFailed = false;

        boolean curr = false;
        
        EnumSet<ChangeResults> res = EnumSet.noneOf(ChangeResults.class);
        
        curr = updateIntferfaceDoc(modelInterface);
        if(!curr)
            warn("warnIntfNotDocumented", new String[]{modelInterface.getId()});
        
        // wsdlChanged accumulates over the whole run, not per operation, so once the interface or
        // an earlier operation changed, every later operation also gets updateMsgSchemaDocs.
        wsdlChanged |= curr;
        
        Operation[] opts = modelInterface.getOperations();
        int len = opts == null ? 0 : opts.length;
        for(int i = 0; i < len; i++) {
            Operation op = opts[i];
            
            curr = updateOperationDoc(op);
            if(!curr) 
                warn("warnOpNotDocumented", new String[]{op.getId()});
            wsdlChanged |= curr;

            Input[] inputs = op.getInputParameters();
            if(inputs != null && inputs.length > 0) {
                curr = updateInputDoc(op);
                if(!curr) 
                    warn("warnInputNotDocumented", new String[]{op.getId()});
                wsdlChanged |= curr;
            }

            Output[] outputs = op.getOutputParameters();
            if(outputs != null && outputs.length > 0) {
                curr = updateOutputDoc(op);
                if(!curr) 
                    warn("warnOutputNotDocumented", new String[]{op.getId()});
                wsdlChanged |= curr;
            }
            
            Fault[] faults = op.getFaults();
            int faultLen = faults == null ? 0 : faults.length;
            for(int j = 0; j < faultLen; j++) {
                Fault currFault = faults[j];
                curr = updateFaultDoc(op, currFault);
                if(!curr)
                    warn("warnFaultNotDocumented", new String[]{currFault.getName(), op.getId()});
                wsdlChanged |= curr;
            }
            
            // Adding the same constant again on later operations is harmless because an EnumSet
            // holds each value once.
            if(wsdlChanged) {
                res.add(ChangeResults.Wsdl);
            }

            try {
                // After the first throw, schema updates are skipped for the remaining operations,
                // but their WSDL hooks still run and Wsdl can still be added.
                if(wsdlChanged && !schemaChangeFailed) {
                    schemaChanged |= updateMsgSchemaDocs(op);
                }
            }
            catch (Throwable th) {
                res.add(ChangeResults.SchemaFail);
                schemaChangeFailed = true;
                warn("Failed to update schema", th);
            }

            // schemaChanged is cumulative too, so this warning fires for each operation until some
            // schema update succeeds and then stops, including for operations whose update was
            // skipped.
            if(!schemaChanged) {
                warn("warnMessageSchemaNotUpdated", new String[]{op.getId()});
            }
        }
        
        // Schema and SchemaFail never appear together: if op1 updates the schema and op2 throws,
        // the result is Wsdl and SchemaFail only.
        if(schemaChanged && !res.contains(ChangeResults.SchemaFail)) {
            res.add(ChangeResults.Schema);
        }
        
        return res;
    }
    
    /**
     * Returning null makes flush write the WSDL alone.
     */
    protected ModifiedMessagesSchema outputMsgSchema() throws Exception {
        return null;
    }

    /**
     * Each update hook returns true when it changed documentation; false makes process log a
     * warning for that element.
     */
    protected boolean updateIntferfaceDoc(Interface sourceIntf) {
        boolean res = false;
        return res;
    }

    protected boolean updateOperationDoc(Operation operation) {
        boolean res = false;
        return res;
    }
    
    protected boolean updateInputDoc(Operation oper) {
        boolean res = false;
        return res;
    }

    protected boolean updateOutputDoc(Operation oper) {
        boolean res = false;
        return res;
    }
    
    protected boolean updateFaultDoc(Operation oper, Fault fault) {
        boolean res = false;
        return res;
    }
    
    protected boolean updateMsgSchemaDocs(Operation oper) {
        boolean res = false;
        return res;
    }
    
    /**
     * A failure while writing the WSDL propagates to the caller, while a failure while writing the
     * schema is only reported as a warning.
     */
    public void flush(boolean includeSchema) throws Exception {
        Reader resR = outputWsdlReader();
        transfer(resR, wsdlOUT);
        
        ModifiedMessagesSchema outMsg = outputMsgSchema();
        Reader schemaReader = outMsg != null ? outMsg.getModifiedSchemaReader() : null;
        File schemaFile = outMsg != null ? outMsg.getSchemaFile() : null;
        if(schemaReader != null && schemaFile != null) {
            try {
                // The schema keeps its original file name but moves to the output WSDL's
                // directory, e.g. wsdlOUT out/svc.wsdl and schema src/msgs.xsd give out/msgs.xsd.
                File targetSchemaFile = calculateSchemaFile(wsdlOUT, schemaFile);
                transfer(schemaReader, targetSchemaFile);
            }
            catch (Throwable th) {
                warn("warnMessageSchemaUpdateFail", new String[]{wsdlIN.getAbsolutePath()});
            }
        }
    }
    
    protected File calculateSchemaFile(File targetWsdl, File origSchemaFile) {
        File dir = targetWsdl.getParentFile();
        String name = origSchemaFile.getName();
        File res = new File(dir, name);
        
        return res;
    }
    
    /**
     * Copies line by line, so line endings become the platform separator and a final separator is
     * always written; the given reader is closed here.
     */
    protected void transfer(Reader input, File target) throws IOException {
        BufferedReader bufr = new BufferedReader(input);
        FileWriter fw = null;
        try {
            target.getParentFile().mkdirs();
            fw = new FileWriter(target);
            PrintWriter pw = new PrintWriter(fw);
            
            String line = bufr.readLine();
            while(line != null) {
                pw.println(line);
                line = bufr.readLine();
            }
            
            pw.flush();
        }
        finally {
            // Close failures are swallowed so that one failing close does not stop the other or
            // hide an exception from the try block.
            try { bufr.close(); } catch(Throwable th) {}
            try { fw.close(); } catch(Throwable th) {}
        }
    }
    
    public boolean flushMessageSchema() throws Exception {
        boolean res = false;
        return res;
    }

    
    /**
     * warnID is a message key that LStr combines with args into the printed text.
     */
    protected void warn(String warnID, String[] args) {
        String msg = LStr.make(warnID, args).toString();
        warn(msg);
    }

    protected void warn(String warnID, Throwable th) {
        String msg = LStr.make(warnID, th).toString();
        warn(msg);
    }

    protected void warn(String msg) {
        // TODO proper logging
        System.out.println(msg);
    }    

    static protected interface DescriptableAifMO {
        String getDescription();
        void setDescription(String descr);
    }

    static protected class DescriptableAifMOImpl implements DescriptableAifMO {
        /**
         * Both methods are looked up once in the constructor, so a target without public
         * getDescription() and setDescription(String) fails at construction with a
         * RuntimeException.
         */
        protected Method getter = null;
        protected Method setter = null;
        protected Object target = null;
        
        protected DescriptableAifMOImpl(Object target) {
            try {
                this.target = target;
                
                Class tgtClazz = target.getClass();
                this.getter = tgtClazz.getMethod("getDescription");
                this.setter = tgtClazz.getMethod("setDescription", String.class);
            }
            catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
        
        /**
         * Trims the stored text, treats blank as null and escapes angle brackets for embedding in
         * XML, e.g. "  a<b " becomes "a&lt;b".
         */
        public String getDescription() {
            try {
                String res = null;
                
                String desc = (String)this.getter.invoke(this.target);
                res = desc;
                if(res != null) {
                    res = res.trim();
                }
                if("".equals(res)) {
                    res = null;
                }
                if(res != null) {
                    res = res.replace("<", "&lt;");
                }
                if(res != null) {
                    res = res.replace(">", "&gt;");
                }
                
                return res;
            }
            catch(Exception ex) {
                throw new RuntimeException(ex);
            }
        }
        
        /**
         * Stores the trimmed text or null for blank input, with no escaping, so a later
         * getDescription returns escaped text that differs from what was set.
         */
        public void setDescription(String descr) {
            try {
                if(descr != null) {
                    descr = descr.trim();
                }
                if("".equals(descr)) {
                    descr = null;
                }
                
                Object[] params = {descr};
                this.setter.invoke(target, params);
            }
            catch(Exception ex) {
                throw new RuntimeException(ex);
            }
        }
    }
    
    /**
     * Builds a new wrapper on each call, repeating the reflective method lookup.
     */
    protected DescriptableAifMO asDescriptable(ModelObject mo) {
        DescriptableAifMO res = new DescriptableAifMOImpl(mo);
        return res;
    }
    
    /**
     * Returns short name of class mapped exception
     */
    protected String getWsdlOperationFaultName(Fault aifFault) {
        // Keeps the text after the last dot, e.g. "com.x.NotFoundException" gives
        // "NotFoundException"; a name without dots is returned whole.
        String res = null;
        
        String faultClassName = aifFault.getExceptionClassName();
        String[] pars = faultClassName.split("\\.");
        res = pars[pars.length - 1];
        
        return res;
    }
    
    /**
     * Yields one "name : description" line per parameter, or "none" for null or empty input, e.g.
     * a with "first" and b without description give "a : first\nb : ".
     */
    protected String getParamsBlockDescr(Parameter[] params) {
        String res = null;
        StringBuilder sb = new StringBuilder();
        
        int len = params != null ? params.length : 0;
        if(len == 0) {
            sb.append("none");
        }
        for(int i = 0; i < len; i++) {
            Parameter param = params[i];
            String descr = param.getName() + " : ";
            AbstractWsdlProcessor.DescriptableAifMO descrMO = asDescriptable(param);
            String str = descrMO.getDescription();
            if(str != null) {
                descr += str;
            }
            sb.append(descr).append("\n");
        }
        res = sb.toString();
        // strip the trailing line separator
        if(res != null && res.endsWith("\n")) {
            res = res.substring(0, res.length() - 1);
        }
        
        return res;
    }

    
    // utility
    protected String getSchemaNS(File schemaFile) throws IOException {
        // Joins all lines with spaces, finds the first occurrence of targetNamespace anywhere in
        // the text and returns what lies between the next pair of double quotes; null when the
        // word is absent.
        String ns = null;
        
        StringBuilder sb = new StringBuilder();
        
        FileReader fr = new FileReader(schemaFile);
        BufferedReader br = new BufferedReader(fr);
        try {
            String line = br.readLine();
            while(line != null) {
                sb.append(line).append(" ");
                line = br.readLine();
            }
        }
        finally {
            try { br.close(); } catch(Throwable th) {}
        }
        
        String content = sb.toString();
        
        String nsPattern = "targetNamespace";
        int nsInx = content.indexOf(nsPattern);
        if(nsInx > -1) {
            // Single-quoted attribute values are not recognised, because only double quotes are
            // searched for.
            int start = content.indexOf('"', nsInx) + 1;
            int end = content.indexOf('"', start);
            
            ns = content.substring(start, end);
        }
        
        return ns;
    }
    
    /**
     * Pairs the reader of the rewritten schema with the original schema file, whose name decides
     * where flush writes the copy.
     */
    protected static class ModifiedMessagesSchema {
        protected Reader modifiedSchemaReader = null;
        protected File schemaFile = null;

        public Reader getModifiedSchemaReader() { return modifiedSchemaReader; }
        public void setModifiedSchemaReader(Reader modifiedSchemaReader) { this.modifiedSchemaReader = modifiedSchemaReader; }

        public File getSchemaFile() { return schemaFile; }
        public void setSchemaFile(File schemaFile) { this.schemaFile = schemaFile; }
        
        
    }
}
