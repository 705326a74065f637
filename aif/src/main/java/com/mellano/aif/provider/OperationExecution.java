/*
 * Serializable carrier that travels in both directions over JMS. The requester fills the operation
 * id, operation info, inputs and ASM ticket, and AifOperationMessageBean writes the results or the
 * fault into the same object before sending it back. Because it is sent through ObjectMessage,
 * every value placed in its maps and its fault must itself be serializable.
 */
package com.mellano.aif.provider;

import com.mellano.aif.consumer.OperationInfo;

import java.io.Serializable;
import java.util.Map;

public class OperationExecution implements Serializable{

   /**
    * A fixed serialVersionUID keeps sender and receiver able to deserialize each other's instances
    * as long as the class stays compatible.
    */
   private static final long serialVersionUID = -3540265292019262825L;
   /**
    * Set on failure instead of operationResults; a reply normally has only one of the two filled.
    */
   private Throwable operationFault = null;
   private OperationInfo operationInfo = null;
   private Map operationInputs = null;
   private Map operationResults = null;
   private String asmTicket = null;
   private String operationId = null;

   public OperationExecution() {
   }

   public Throwable getOperationFault() {
      return operationFault;
   }

   public void setOperationFault(Throwable opFault) {
      this.operationFault = opFault;
   }

   public OperationInfo getOperationInfo() {
      return operationInfo;
   }

   public void setOperationInfo(OperationInfo opInfo) {
      this.operationInfo = opInfo;
   }

   public Map getOperationInputs() {
      return operationInputs;
   }

   public void setOperationInputs(Map opInputs) {
      this.operationInputs = opInputs;
   }

   public Map getOperationResults() {
      return operationResults;
   }

   public void setOperationResults(Map opResults) {
      this.operationResults = opResults;
   }

   public String getAsmTicket() {
      return asmTicket;
   }

   public void setAsmTicket(String asmTicket) {
      this.asmTicket = asmTicket;
   }

   public String getOperationId() {
      return operationId;
   }

   public void setOperationId(String opId) {
      this.operationId = opId;
   }
}
