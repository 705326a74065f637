/*
 * Fixed set of five resource type constants, each with a name and a number, looked up by either
 * one. The private constructor allows no other instances, and lookups and deserialization return
 * the shared constants, so code such as ResourceMgr can compare types with ==. Name lookups ignore
 * case.
 */
package com.mellano.aif.consumer;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.NoSuchElementException;

/**
 * ResourceType enum class - strongly-typed definition of resource type name.
 */
public final class ResourceType
 implements Serializable
{
 public final int m_Value;
 private final String m_Name; 
	
 private static final long serialVersionUID = 2170997309879726239L;
 public static final ResourceType EJB = new ResourceType("EJB",1);
 public static final ResourceType JMS_QUEUE = new ResourceType("JMSQUEUE",2);
 public static final ResourceType JMS_TOPIC = new ResourceType("JMSTOPIC",3);
 public static final ResourceType TUXEDO = new ResourceType("TUXEDO",4);
 public static final ResourceType WEB_SERVICE = new ResourceType("WEBSERVICE",5);
 
 
 public static final int EJB_ENUM_VAL = 1;
 public static final int JMS_QUEUE_ENUM_VAL = 2;
 public static final int JMS_TOPIC_ENUM_VAL = 3;
 public static final int TUXEDO_ENUM_VAL = 4;
 public static final int WEB_SERVICE_ENUM_VAL = 5;
 
 /**
  * Must be declared after the constants: static initializers run in text order, so if it were
  * moved above them, init would fill the table with nulls.
  */
 private static final ResourceType m_Objects[] = new ResourceType[5];
 static {
  init();
 }
	
 private static void init(){
  int i = -1;
  m_Objects[++i] = EJB;
  m_Objects[++i] = JMS_QUEUE;
  m_Objects[++i] = JMS_TOPIC;
  m_Objects[++i] = TUXEDO;
  m_Objects[++i] = WEB_SERVICE;
 }
 
 private ResourceType(String key, int value){
  m_Value = value;
  m_Name = key;
 }
 
 public String toString(){
  return m_Name;
 }
 
 public String getKey(){
  return m_Name;
 }
 
 /**
  * Name match ignores case, so "jmsqueue" gives JMS_QUEUE; an unknown name or null matches nothing
  * and throws NoSuchElementException.
  */
 public static ResourceType valueOf(String s){
  int num = m_Objects.length;
  for(int i=0;i<num;i++){
   if(m_Objects[i].m_Name.equalsIgnoreCase(s))
    return m_Objects[i];
  }
  throw new NoSuchElementException("ResourceType.valueOf " + s);
 }
 
 public static ResourceType valueOf(int val){
  switch(val){
   case EJB_ENUM_VAL:
    return EJB;
    
   case JMS_QUEUE_ENUM_VAL:
    return JMS_QUEUE;
    
   case JMS_TOPIC_ENUM_VAL:
    return JMS_TOPIC;
    
   case TUXEDO_ENUM_VAL:
    return TUXEDO;
    
   case WEB_SERVICE_ENUM_VAL:
    return WEB_SERVICE;
  }  
  
  throw new NoSuchElementException("ResourceType.valueOf " + val);
 }
 
 /**
  * Does exactly what valueOf(String) does, including the exception text.
  */
 public static ResourceType valueOfKey(String s){ 
  int num = m_Objects.length;
  for(int i=0;i<num;i++){
   if(m_Objects[i].m_Name.equalsIgnoreCase(s))
    return m_Objects[i];
  }
  throw new NoSuchElementException("ResourceType.valueOf " + s);
 }

 /**
  * Returns a fresh copy, so callers cannot change the lookup table.
  */
 public static final ResourceType[] getObjects() {
  ResourceType[] retVal = new ResourceType[m_Objects.length];
  for(int i=0;i<m_Objects.length;i++){
   retVal[i] = m_Objects[i];
  }
  return retVal;
 }

 public int getValue() {
  return m_Value;
 }

 /**
  * Swaps a deserialized instance for the shared constant with the same number, which keeps ==
  * comparisons working after serialization.
  */
 private Object readResolve() throws ObjectStreamException
 {
  return ResourceType.valueOf(m_Value);
 }

}
