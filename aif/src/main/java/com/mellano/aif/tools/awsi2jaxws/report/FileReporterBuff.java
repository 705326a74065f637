/*
 * Collects reported messages into one list per severity and later writes them to a second log file
 * in four sections: errors, warnings, required actions and applied actions, each split into groups
 * by message source. add files a message by its level's severity, printToFile groups each list
 * through separateList and getSourceDesc and prints it, and clear empties all lists. A path must
 * be set through setFilePath before printToFile writes anything, and messages whose severity is
 * not one of the four printed types are kept but never written.
 */
package com.mellano.aif.tools.awsi2jaxws.report;

import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.datamodel.ModelObject;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.tools.awsi2jaxws.LStr;
import com.mellano.aif.util.StringHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Buffers the messages supplied by the FileReporter in order to generate a grouped log file 
 * containing 4 sections (Applied Actions, Required Actions, Warnings, Errors)
 * Each section contains lists grouped by their source (interface, operation etc.) 
 */
public class FileReporterBuff {
	
	/**
	 * Severity codes compared with Message.Level.getSeverity() in add; only codes 2 to 5 reach a
	 * printed section.
	 */
	public static final int MSG_TYPE_INFO = 1;
	public static final int MSG_TYPE_APPLIED_ACTION = 2;
	public static final int MSG_TYPE_REQUIRED_ACTION = 3;
	public static final int MSG_TYPE_WARNING = 4;
	public static final int MSG_TYPE_ERROR = 5;
		
	private static final String UN_RECOGNIZED_SOURCE = "Un-Recognized";
	private static final String INTERFACE_STR = "Interface";
	private static final String OPERATION_STR = "Operation";
	private static final String MODEL_OBJ_STR = "Model Object";
	private static final String OBJECT_STR = "Object";

	/**
	 * One list per printed section, filled in arrival order; garbageMsgList holds every other
	 * severity and is never printed.
	 */
	private ArrayList<Message> appliedMsgList = new ArrayList<Message>();
	private ArrayList<Message> requiredMsgList = new ArrayList<Message>();
	private ArrayList<Message> warnMsgList = new ArrayList<Message>();
	private ArrayList<Message> errMsgList = new ArrayList<Message>();
	private ArrayList<Message> garbageMsgList = new ArrayList<Message>();
	/**
	 * Target of printToFile; it stays empty, and printing is skipped, until setFilePath is called.
	 */
	private String m_filePath = "";
	
	protected void add(Message msg) {
		switch (msg.getLevel().getSeverity()) {
			case FileReporterBuff.MSG_TYPE_ERROR:
				errMsgList.add(msg);
				break;
			case FileReporterBuff.MSG_TYPE_WARNING:
				warnMsgList.add(msg);
				break;
			case FileReporterBuff.MSG_TYPE_REQUIRED_ACTION:
				requiredMsgList.add(msg);
				break;
			case FileReporterBuff.MSG_TYPE_APPLIED_ACTION:
				appliedMsgList.add(msg);
				break;
			default:
			/*
			* Note:
			* currently the messages with 'MSG_TYPE_INFO' severity will go into 'garbage' list
			*/
				garbageMsgList.add(msg);
				break;
		}
	}	
	protected void clear() {
		appliedMsgList.clear();
		requiredMsgList.clear();
		warnMsgList.clear();
		errMsgList.clear();
		garbageMsgList.clear();
	}	
	protected void printToFile() {
		if (m_filePath != "") {
			File groupedLogFile = new File(m_filePath);
			try {
				// PrintWriter on a File truncates an existing file, so each call rewrites the
				// grouped log from the current lists rather than appending.
				PrintWriter writer = new PrintWriter(groupedLogFile);
				writer.println("\n=== ERROR MESSAGES =======");
				this.printMsgList(errMsgList, writer);
				writer.println("==========================");
				writer.println("\n=== WARNING MESSAGES =====");
				this.printMsgList(warnMsgList, writer);
				writer.println("==========================");
				writer.println("\n=== REQUIRED ACTIONS =====\n" +
							 "Please follow the below instructions in order to complete the awsi2jaxws migration process:\n");
				this.printMsgList(requiredMsgList, writer);
				writer.println("==========================");
				writer.println("\n=== APPLIED ACTIONS ======");
				this.printMsgList(appliedMsgList, writer);
				writer.println("==========================");
				writer.flush();
	        } catch (FileNotFoundException e) {
	            throw new RuntimeException(e);
	        }
			
		}
	}
	private void printMsgList(ArrayList<Message> msg_list, PrintWriter writer) {
		HashMap<SourceDesc,ArrayList<Message>> msgMap = null;
		ArrayList<Message> msgList = null;
		Object[] keysArr = null;
		
		msgMap = this.separateList(msg_list);
		// Groups come out in HashMap iteration order, not in the order messages arrived; within a
		// group messages keep their arrival order.
		keysArr = msgMap.keySet().toArray();
		for (Object key : keysArr) {
			msgList = msgMap.get(key);
			// Each group opens with a header line built from a message key plus the group's type
			// and id.
			writer.println("\n" + LStr.make("infoStartMigrationBuff", ((SourceDesc)key).getType(), ((SourceDesc)key).getId()).toString());
			for (Message message : msgList) {
				/**
				 * If the message include an action (e.g. rename, remove, etc.) then print the action before the message content
				 */
				if (!StringHelper.isStrNull(message.getAction())) {
					writer.println(message.getAction() + " " + message.getMessage());
				} else {
					writer.println(message.getMessage());
				}			
			}
		}
	}	
	private HashMap<SourceDesc,ArrayList<Message>> separateList(ArrayList<Message> msg_list) {
		SourceDesc sourceDesc = null;
		HashMap<SourceDesc,ArrayList<Message>> msgMap = new HashMap<SourceDesc,ArrayList<Message>>();
		ArrayList<Message> msgList = null;
		for (Message message : msg_list) {
			sourceDesc = this.getSourceDesc(message);
			// put keeps the first key stored for an id, so when sources of different types share
			// an id, the header shows the type of the first message's source.
			msgList = msgMap.get(sourceDesc);
			if (msgList == null) {
				msgList = new ArrayList<Message>();
			}
			msgList.add(message);
			msgMap.put(sourceDesc, msgList);
		}
		return msgMap;
	}	
	/**
	 * Picks the group key from the message source: Interface and Operation use getId, ModelObject
	 * uses getName, any other object uses toString, and a null message or source goes to a shared
	 * Un-Recognized group. Interface and Operation are checked first, so they win if a source
	 * matches more than one type.
	 */
	private SourceDesc getSourceDesc(Message message) {
		Object source = null;
		SourceDesc sourceDesc = new SourceDesc();
		
		if (message != null) {
			source = message.getSource();
		}
		if (source != null) {
			if (source instanceof Interface) {
				sourceDesc.setType(INTERFACE_STR);
				sourceDesc.setId(((Interface)source).getId());
				return sourceDesc;
			} else if (source instanceof Operation) {
				sourceDesc.setType(OPERATION_STR);
				sourceDesc.setId(((Operation)source).getId());
				return sourceDesc;
			} else if (source instanceof ModelObject) {
				sourceDesc.setType(MODEL_OBJ_STR);
				sourceDesc.setId(((ModelObject)source).getName());
				return sourceDesc;
			} else {
				sourceDesc.setType(OBJECT_STR);
				sourceDesc.setId(source.toString());
				return sourceDesc;
			}
		} else {
			sourceDesc.setType(UN_RECOGNIZED_SOURCE);
			sourceDesc.setId(UN_RECOGNIZED_SOURCE);
			return sourceDesc;
		}
		
	}	
		
	protected void setFilePath(String file_path) {
		m_filePath = file_path;
	}
	
	/**
	 * Group key for separateList; equals and hashCode use id alone, so type is carried only for
	 * the header.
	 */
	private class SourceDesc {
		private String type = "";
		private String id = "";
		
		@Override
		public boolean equals(Object obj) {
			return this.id.equals(((SourceDesc)obj).getId());
		}
		@Override
		public int hashCode() {
			return this.id.hashCode();
		}
		
		public String getType() {
			return type;
		}
		public void setType(String type) {
			this.type = type;
		}
		public String getId() {
			return id;
		}
		public void setId(String id) {
			this.id = id;
		}
	}
}
