/*
 * Turns an interface's operations into a Java business-interface source file by filling a Velocity
 * template through the inherited CodeGen machinery. init sets up Velocity once, guarded by the
 * inherited m_bVelInitDone flag, and chooses where its log goes. generateBusinessInterface first
 * validates every name and type with checkBusIntGenInfo. It then builds a BusIntInfo holding one
 * BusIntOperInfo per operation, with parameters, return type and exceptions, and renders it with
 * the start time into strDestDir.
 */
package com.mellano.aif.tools;

import mellano.core.CoreRuntimeException;
import mellano.core.strings.LocalizableString;
import mellano.core.util.CodeGen;
import mellano.core.util.CodeGenUtil;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.Fault;
import com.mellano.aif.datamodel.Input;
import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.datamodel.Output;

import java.io.IOException;
import java.util.Properties;

public class BusIntGenImpl extends CodeGen
{

	/**
	 * Mode 3 sends the Velocity log to NullLogSystem; any other value keeps or sets a log file
	 * name.
	 */
	private int m_nMode = 0;
	private String m_strProxyBITemplate = "com/mellano/aif/tools/BusIntGenProxy.vm";
	
	BusIntGenImpl(int nMode, long nStartTimeMSec) {
		super("BusinessInterfaceGen", nStartTimeMSec);
		m_nMode = nMode;
	}

	void init() {
		if (!m_bVelInitDone) {
			Properties props=null;
			try {
				props = loadProperties("com/mellano/aif/tools/velocity.properties");
			} catch (IOException ioe) {
			}
			// A failed or empty load leaves props null, so init goes on with an empty Properties
			// instead of failing.
			if (props==null) props = new Properties();
			// mode 3: discard the Velocity log
			if (m_nMode == 3) {
				props.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogSystem");
				props.remove("runtime.log");
			}
			else {
				String str = props.getProperty("runtime.log");
				// Only when the properties name no log file is one set, built from the terse start
				// time.
				if (str == null || str.length() < 1) {
					str = "BusinessInterfaceGen." + m_strStartTimeTerse + ".log";
					props.setProperty("runtime.log", str);
				}
			}
			try {
				super.init(props);
			} catch (Exception e) {
				// Checked failures from the parent init are rethrown unchecked, since init
				// declares no exceptions.
				throw new CoreRuntimeException(e);
			}
		}
	}

	/**
	 * Uses all of the interface's operations and its own description.
	 */
	void generateBusinessInterface(String strBIClsName, Interface intf, String strDestDir)
																 throws InvalidBusIntException {
		Operation[] opers = intf.getOperations();
		generateBusinessInterface(strBIClsName, intf, opers, strDestDir, intf.getDescription());
	}
	
	void generateBusinessInterface(String strBIClsName, Interface intf, Operation[] opers, String strDestDir, String strIxDescr)
																 throws InvalidBusIntException {
		// Validation runs before anything is built, so a bad name throws InvalidBusIntException
		// before the context is filled or a file is written.
		checkBusIntGenInfo(strBIClsName, opers);
		// Create info objects from the data
		BusIntInfo busInt = new BusIntInfo(strBIClsName, intf);
		busInt.setDescription(strIxDescr);
		for (int i=0; i<opers.length; i++) {
			Operation oper = opers[i];
			// The method name comes from the operation id, and the raw id is kept separately as
			// the AIF name.
			String biOpName = CodeGenUtil.getClassName(oper.getId());
			BusIntOperInfo busIntOper = new BusIntOperInfo(oper);
			busIntOper.setName(biOpName);
			busIntOper.setAifName(oper.getId());
			busIntOper.setDescription(oper.getDescription());
			Input[] inputs = oper.getInputParameters();
			for (int j=0; j<inputs.length; j++) {
				ParamInfo pInfo = new ParamInfo(inputs[j]);
				pInfo.setDescription(inputs[j].getDescription());
				busIntOper.addInput(pInfo);
			}
			Output[] outputs = oper.getOutputParameters();
			// Return type depends on the output count: 0 gives void, 1 gives that output's data
			// type, and 2 or more give the operation's results class, with every output recorded.
			if (outputs.length == 0) {
				busIntOper.setReturnType("void");
			} else if (outputs.length == 1) {
				busIntOper.setReturnType(outputs[0].getDataType());
				ParamInfo pInfo = new ParamInfo(outputs[0]);
				pInfo.setDescription(outputs[0].getDescription());
				busIntOper.addOutput(pInfo);
			} else {
				busIntOper.setReturnType(oper.getOperationResultsClassName());
				for (int k=0; k<outputs.length; k++) {
					ParamInfo pInfo = new ParamInfo(outputs[k]);
					pInfo.setDescription(outputs[k].getDescription());
					busIntOper.addOutput(pInfo);
				}
			}
			Fault[] faults = oper.getFaults();
			for (int l=0; l<faults.length; l++) {
				Fault fault = faults[l];
				// Null faults are skipped, and only faults flagged for checked exceptions are
				// added to the throws list.
				if (fault != null) {
					if (fault.isGenerateCheckedException())
						 busIntOper.addException(fault.getExceptionClassName());
				}
			}
			busInt.addOperation(busIntOper);
		}

		// Create the Business Interface Java File
		cleanupContext();
		// The template reads these two keys, DateTime and BusInt.
		addToContext("DateTime",m_strStartTimeVerbose);
		addToContext("BusInt", busInt);
		createJavaFile(strBIClsName, strDestDir, m_strProxyBITemplate);
	}
	
	/**
	 * Returns true or throws on the first invalid name; callers ignore the result. The results
	 * class name is checked even for an operation with no outputs.
	 */
	private boolean checkBusIntGenInfo(String strBIClsName, Operation[] opers)
																 throws InvalidBusIntException {
		if (!CodeGenUtil.isLegalJavaClassName(strBIClsName)) {
			throw new InvalidBusIntException(LStr.make("expInvalidBIClsName", strBIClsName));
		}
		for (int i=0; i<opers.length; i++) {
			Operation oper = opers[i];
			String biOpName = CodeGenUtil.getClassName(oper.getId());
			if (!CodeGenUtil.isJavaIdentifier(biOpName)) {
				throw new InvalidBusIntException(LStr.make("expInvalidBIMethName", biOpName));
			}
			// Check the results class name
			if (!CodeGenUtil.isLegalJavaClassName(oper.getOperationResultsClassName())) {
				LocalizableString lstr1 = LStr.make("expInvalidParamClsName", "results", oper.getOperationResultsClassName());
				LocalizableString lstr = LStr.make("expInvalidOper", biOpName, lstr1);
				throw new InvalidBusIntException(lstr);
			}
			Input[] inputs = oper.getInputParameters();
			for (int j=0; j<inputs.length; j++) {
				String strPName = inputs[j].getName();
				String strPType = inputs[j].getDataType();
				if (!CodeGenUtil.isJavaIdentifier(strPName)) {
					LocalizableString lstr1 = LStr.make("expInvalidParamName", strPName);
					LocalizableString lstr = LStr.make("expInvalidOper", biOpName, lstr1);
					throw new InvalidBusIntException(lstr);
				}
				// A parameter type passes if it is a primitive, a class name or an array name, for
				// example int, String or String[].
				if (!CodeGenUtil.isJavaPrimitiveType(strPType) && 
					!CodeGenUtil.isLegalJavaClassName(strPType) &&
					!CodeGenUtil.isLegalJavaArrayName(strPType)) {
					LocalizableString lstr1 = LStr.make("expInvalidParamType", strPName, strPType);
					LocalizableString lstr = LStr.make("expInvalidOper", biOpName, lstr1);
					throw new InvalidBusIntException(lstr);
				}
			}
			Fault[] faults = oper.getFaults();
			for (int k=0; k<faults.length; k++) {
				// Null faults pass here, matching the null skip in generateBusinessInterface.
				if (faults[k] != null && !CodeGenUtil.isLegalJavaClassName(faults[k].getExceptionClassName())) {
					LocalizableString lstr1 = LStr.make("expInvalidFaultClsName", faults[k].getExceptionClassName());
					LocalizableString lstr = LStr.make("expInvalidOper", biOpName, lstr1);
					throw new InvalidBusIntException(lstr);
				}
			}
		}
		return true;
	}
}
