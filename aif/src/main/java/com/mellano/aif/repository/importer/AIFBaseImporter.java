/*
 * Imports an interface description into AIF data-model objects through a fixed sequence of
 * abstract hooks that subclasses fill in. importAifInterface makes a fresh
 * JavaTypeImportingContext and then calls initImporter, getImportedInterface,
 * getImportedOperations, handleOperationProperties for each operation, and handleBindings.
 * finalizeImporter runs afterwards even on failure. The context carries the interface, the
 * operations and the name map between these steps. Overloaded operations that share a name get the
 * simple names of only the parameter types that tell them apart appended, found with a prefix tree
 * of NameNode objects. The map from new name to original method name is returned with the
 * interface.
 */
package com.mellano.aif.repository.importer;

import mellano.core.CoreRuntimeException;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.Fault;
import com.mellano.aif.datamodel.Input;
import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.datamodel.Output;
import com.mellano.aif.genmodel.AIFGenerationException;
import com.mellano.aif.genmodel.GenerationModelProvider;
import com.mellano.aif.util.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class AIFBaseImporter {
	/**
	 * Longest operation name kept after overload renaming; longer names are cut to this length and
	 * given a numbered suffix.
	 */
	public static final int MAX_OPERNAME_LENGTH = 128;
	private static final String ARRAY_NAME_SUFFIX = "Array";
	/**
	 * Regular expression matching a literal "[]" pair, used to turn array brackets into
	 * ARRAY_NAME_SUFFIX.
	 */
	private static final String ARRAY_TYPE_EXPRESSION = "\\[\\]";
	
	protected GenerationModelProvider genModelProvider;
	
	/**
	 * Replaced with a new instance at the start of each importAifInterface call, so hooks see no
	 * context from an earlier import.
	 */
	protected JavaTypeImportingContext importingContext; 
	
	protected abstract Interface getImportedInterface(JavaTypeImportingContext importingContext);
	protected abstract Operation[] getImportedOperations(Interface importedInterface, JavaTypeImportingContext importingContext);
	protected abstract void handleBindings(JavaTypeImportingContext importingContext);
	protected abstract void handleInterfaceProperties(Interface intf, JavaTypeImportingContext importingContext);
	protected abstract void initImporter(JavaTypeImportingContext importingContext);
	protected abstract void finalizeImporter();
	protected abstract void handleOperationProperties(Operation operation, JavaTypeImportingContext importingContext);
	
	protected AIFBaseImporter(GenerationModelProvider genModelProvider, String interfaceId ) {
		this.genModelProvider = genModelProvider;
	}

	protected AIFBaseImporter(GenerationModelProvider genModelProvider ) {
		this(genModelProvider, null);
	}

	/**
	 * Subclasses may override this to prepare their own fields or return a context subclass before
	 * any hook runs.
	 */
	protected JavaTypeImportingContext getImportingContextInstance() {
		return new JavaTypeImportingContext();
	}

	public final ImportInterfaceResult importAifInterface() throws AIFGenerationException {
		try{

			// reseting options
			importingContext = getImportingContextInstance();
			// The null check comes after initImporter, which receives the same context and can
			// reach the protected field.
			initImporter(importingContext);
			
			if (importingContext == null)
				throw new CoreRuntimeException(LStr.make("errInvalidImportingContext"));
			
			Interface importedInterface = getImportedInterface(this.importingContext);
			importingContext.setImportedInterface(importedInterface);
			
			Operation[] importedOperations = getImportedOperations(importedInterface, this.importingContext);
			
			// Default artifacts are added before fixOperationNames, while operations still carry
			// their original ids.
			if (genModelProvider != null){
				genModelProvider.addDefaultArtifacts(importedInterface);

				for (int i = 0; importedOperations != null && i < importedOperations.length; i++){
					genModelProvider.addDefaultArtifacts(importedOperations[i]);
				}
			}

			// Stays empty when no operations are imported, so the result always holds a non-null
			// map.
			HashMap<String,String> operName2FixedName = new HashMap<String,String>();
			if (importedOperations != null){
				importingContext.setImportedOperations(importedOperations);
				// Renaming must precede handleOperationProperties and handleBindings, because they
				// read the name map and operations from the context.
				fixOperationNames(importedOperations, operName2FixedName);
				importingContext.setFixed2MethodMap(operName2FixedName);
				importedInterface.setDeclaredOperations(importedOperations);
			}
			
			if (importedOperations != null)
			for (Operation oper : importedOperations){
				handleOperationProperties(oper, this.importingContext);
			}
			
			handleBindings(this.importingContext);

			ImportInterfaceResult result = new ImportInterfaceResult();
			result.setImportedInterface(importedInterface);
			result.setFixed2MethodMap(operName2FixedName);
			return result;
		}finally{
			// finalizeImporter runs whether the import returns or throws.
			finalizeImporter();
		}
	}

	private void fixOperationNames( Operation[] operations, HashMap<String,String> fixedName2MethodName) {
		// Groups operations by their current name; each group keeps the input array's order.
		Map<String, List<Operation>> opsMp = new HashMap<String, List<Operation>>();
		for (Operation oper : operations){
			List<Operation> opsL = opsMp.get(oper.getName());
			if (opsL == null){
				opsL = new ArrayList<Operation>();
				opsMp.put(oper.getName(), opsL);
			}
			opsL.add(oper);
		}
		
		for (Iterator<Map.Entry<String, List<Operation>>> itr = opsMp.entrySet().iterator(); itr.hasNext();){
			Map.Entry<String, List<Operation>> entry = itr.next();
			String methodName = entry.getKey();
			List<Operation> overloadedOpsL = entry.getValue();
			// After the group is processed, each operation's reported name is mapped back to the
			// shared original name, for example "fooInt" to "foo".
			fixOverloadedOperations(overloadedOpsL);
			for (Operation fixedOperation : overloadedOpsL)
				fixedName2MethodName.put(fixedOperation.getName(), methodName);
		}
	}
	
	private void fixOverloadedOperations(List<Operation> overloadedOperations) {
		// A name used by one operation keeps its id unchanged.
		if (overloadedOperations.size() < 2)
			return;

		List<List<String>> opArgsL = new ArrayList<List<String>>(overloadedOperations.size());
		for (Iterator<Operation> opsItr = overloadedOperations.iterator(); opsItr.hasNext();){
			Operation op = opsItr.next();
			Input[] inputs = op.getInputParameters();
			int inputsLen = (inputs == null) ? 0 : inputs.length;  
			List<String> argsL = new ArrayList<String>(inputsLen);
			for (int i = 0; i < inputsLen; i++) {
				argsL.add(inputs[i].getDataType());
			}
			opArgsL.add(argsL);
		}
		
		// Example: foo(String,int) and foo(String,long) share String, so their paths are ["int"]
		// and ["long"] and the ids gain "Int" and "Long". For foo() and foo(String) the paths are
		// [] and ["String"], so the first id is left as it was.
		List<List<String>> uniqParams = makeDistinguishingPath(opArgsL);

		int diversificator = 1; 
		// uniqParams is built in the same order as overloadedOperations, so the two iterators
		// advance in step.
		Iterator<List<String>> argsListItr = uniqParams.iterator();
		for (Iterator<Operation> opsItr = overloadedOperations.iterator(); opsItr.hasNext();){
			Operation op = opsItr.next();
			List<String> argsL = argsListItr.next();
			appendParameterTypes(op, argsL);
			String newName = op.getName();
			if (newName.length() <= MAX_OPERNAME_LENGTH) {
				continue;
			} else {
				// The name is cut to 128 characters and suffixed "_1", "_2" and so on, counting
				// only truncated overloads in this group. The id is then rebuilt from the part of
				// the old id before its last dot plus the new name.
				String id = op.getId();
				String pkg = id.substring(0, id.lastIndexOf('.'));
				newName = newName.substring(0, MAX_OPERNAME_LENGTH) + "_" + (diversificator++);
				id = pkg + '.' + newName;
				op.setId(id);
			}
		}
	}

	private void appendParameterTypes(Operation operation, List<String> argsList) {
		// Type names are appended to the operation id, not to the name.
		StringBuffer sb = new StringBuffer(operation.getId());
		for (Iterator<String> argsItr = argsList.iterator(); argsItr.hasNext();){
			String type = argsItr.next();
			// Keeps the simple name and capitalises it: "java.lang.String" gives "String", "int"
			// gives "Int", and "java.lang.String[]" ends as "StringArray".
			if (type.lastIndexOf('.') > 0)
				type = type.substring(type.lastIndexOf('.') + 1);
			if (Character.isLowerCase(type.charAt(0)))
				type = type.substring(0, 1).toUpperCase() + type.substring(1);
			
			if(type.indexOf("[]") != -1){
				type = type.replace(ARRAY_TYPE_EXPRESSION, ARRAY_NAME_SUFFIX);
				type = type.replaceAll(ARRAY_TYPE_EXPRESSION, ARRAY_NAME_SUFFIX);
			}
			sb.append(type);
		}
		String id = sb.toString();
		operation.setId(id);
	}
	
	protected List<List<String>> makeDistinguishingPath(List<List<String>> entries) {
		// Each signature is reduced to the types found at the points where signatures diverge in
		// the shared prefix tree.
		NameNode root = makeRoot(entries);
		List<List<String>> res = new ArrayList<List<String>>();
		for (Iterator<List<String>> itr = entries.iterator(); itr.hasNext();){
			List<String> entry = (List<String>) itr.next();
			List<String> distPath = makePath(root, entry);
			res.add(distPath);	
		}
		return res;
	}
	
	protected List<String> makePath(NameNode root, List<String> path) {
		ArrayList<String> res = new ArrayList<String>();
		// Finds the node where this full signature ends, then walks up through parents, keeping
		// only branch nodes. Prepending keeps them in parameter order.
		NameNode currNode = root.getChild(path.iterator());
		do{
			if (currNode.isBranch()){
				res.add(0, currNode.getName());
			}
			currNode = currNode.getParent();
		}
		while (currNode != null);
		return res;
	}

	protected NameNode makeRoot(List<List<String>> entries) {
		// The root "." is never emitted, since it has no parent and so never counts as a branch.
		NameNode root = new NameNode(".");
		for (Iterator<List<String>> itr = entries.iterator(); itr.hasNext();){
			List<String> path = itr.next();
			root.addChild(path.iterator());
		}
		return root;
	}
	
	protected String getOutputParamName(String name){
		// "Amount" gives "amountReturn"; a name that StringHelper.isStrNull accepts gives "ret".
		if (StringHelper.isStrNull(name)){
			return "ret";
		}
		return lowerFirstLetter(name) + "Return";
	}
	
	private String lowerFirstLetter(String name){
		if (name == null || name.length() == 0){
			return "";
		}
		
		if (name.length() == 1){
			return name.toLowerCase();
		}
		
		String firstLetter = name.substring(0,1);
		firstLetter = firstLetter.toLowerCase();
		return firstLetter + name.substring(1);
	}
	
	protected boolean isPrimitive(Class cls){
		return cls.isPrimitive();
	}
	
	/**
	 * Prefix-tree node for one parameter type in a signature, with children keyed by the next type
	 * name.
	 */
	protected static class NameNode{
		
		protected String name;
		
		/**
		 * True when some signature ends exactly at this node.
		 */
		protected boolean endLeaf;
		
		protected Map<String, NameNode> children;
		
		protected NameNode parent = null;
		
		public NameNode(String name){
			this.name = name;
			this.endLeaf = false;
			this.children = new HashMap<String, NameNode>();
		}
		
		public void addChild(Iterator<String> path){
			if (!path.hasNext()){
				// An exhausted path marks a signature that ends here; a duplicate signature only
				// sets the flag again.
				this.endLeaf = true;
				return;
			}
			
			String name = path.next();
			NameNode chld = children.get(name);
			if (chld == null){
				chld = new NameNode(name);
				chld.parent = this;
				children.put(name, chld);
			}
			chld.addChild(path);
		}
		
		public String getName() {
			return this.name;
		}

		public boolean isEndLeaf(){
			return endLeaf;
		}
		
		public boolean isBranch(){
			// A node is a branch when its parent offers more than one continuation, counting each
			// child plus the option to stop at the parent. For example, a root with endLeaf true
			// and one child String gives String a count of 2.
			int refCnt = 0;
			if (this.parent != null){
				refCnt = this.parent.getChildrenCount();
			}
			if (this.parent != null && this.parent.isEndLeaf()){
				refCnt++;
			}
			return refCnt > 1;
		}
		
		public NameNode getParent(){
			return this.parent;
		}
		
		public int getChildrenCount(){
			return this.children.size();
		}
		
		public NameNode getChild(String name){
			return children.get(name);
		}
		
		/**
		 * An empty path returns this node; a missing step anywhere returns null.
		 */
		public NameNode getChild(Iterator<String> path){
			NameNode res = null;
			if (!path.hasNext()){
				res = this;
			}
			else{
				String nm = path.next();
				NameNode chld = getChild(nm);
				res = (chld == null) ? null : chld.getChild(path);
			}
			return res;
		}
	}
	
	/**
	 * Non-static inner class, so each result belongs to an importer instance.
	 */
	public class ImportInterfaceResult{
		private Interface importedInterface;
		private HashMap<String,String> fixed2MethodMap;
		
		public Interface getImportedInterface() {
			return importedInterface;
		}
		
		public void setImportedInterface(Interface importedInterface) {
			this.importedInterface = importedInterface;
		}
		
		public HashMap<String, String> getFixed2MethodMap() {
			return fixed2MethodMap;
		}
		
		public void setFixed2MethodMap(HashMap<String, String> fixed2MethodMap) {
			this.fixed2MethodMap = fixed2MethodMap;
		}
	}
	
	protected Output createOutputParameter(String name, String type){
		Output output = new Output();
		output.setName(name);
		output.setDataType(type);
		output.setAsyncOutput(false);
		return output;
	}
	
	protected Input createInputParameter(String name, String type){
		Input input = new Input();
		input.setName(name);
		input.setDataType(type);
		return input;
	}
	
	/**
	 * The exception string serves as both fault name and exception class name, and the fault is
	 * flagged to generate a checked exception.
	 */
	protected Fault createFault(String exception){
		Fault fault = new Fault();
		fault.setName(exception);
		fault.setExceptionClassName(exception);
		fault.setGenerateCheckedException(true);
		return fault;				
	}
	
	
	/**
	 * "java.util.List[][]": indexOf finds the first "[]", so one pass removes every pair, then the
	 * package is cut to give "List".
	 */
	protected static String niceName(String name) {
		while (name.endsWith("[]")) {
			name = name.substring(0, name.indexOf("[]"));
		}
		if (name.lastIndexOf('.')>0) {
			name = name.substring(name.lastIndexOf('.')+1);
		}
		return name;
	}


}
