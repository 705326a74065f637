/*
 * Keeps migration messages in a single process-wide store, grouped by the canonical path of each
 * message's repository root, with a count per severity level, and notifies listeners when messages
 * are added or removed. Callers get the instance through the synchronized get, which can also
 * register a listener. Messages without a repository or root share the emptyRep group. As a
 * Reporter, it routes reportMessage into addMessage. The level counts let getRepositoryLevels
 * answer without scanning the messages.
 */
package com.mellano.aif.tools.awsi2jaxws;

import mellano.core.CoreRuntimeException;

import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.repository.MessagesListener;
import com.mellano.aif.tools.awsi2jaxws.report.Message;
import com.mellano.aif.tools.awsi2jaxws.report.Reporter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public  class MigrationMessageManager implements Reporter{

   private String emptyRep = "EMPTY_REPOSITORY";
   private  static MigrationMessageManager instance ;
   
   private List<MessagesListener> listeners ;

   private Map<String, MessagesInfo> repMessages ;
   
   /**
    * The listener argument is not used here; get adds it after construction.
    */
   private MigrationMessageManager(MessagesListener listener)
   {
      listeners = new ArrayList<MessagesListener>();
      repMessages = new HashMap<String,MessagesInfo>();
   }

   /**
    * The first call creates the instance. Each call with a non-null listener appends it, so
    * passing the same listener twice makes it notified twice.
    */
   public synchronized static MigrationMessageManager get(MessagesListener listener)
   {
      if(instance == null)
      {
         instance = new MigrationMessageManager(listener);
      }
      if(listener != null)
      {
         instance.addListener(listener);
      }
      
      return instance;
      
   }
   public void addListener(MessagesListener listener) {
      listeners.add(listener);
   }
   
   public void addListeners(List<MessagesListener> listenersList)
   {
      listeners.addAll(listenersList);
   }
   
   /**
    * Returns the live list, so changes made by the caller affect later notifications.
    */
   public List<MessagesListener> getListeners()
   {
   	return listeners;
   }
     
   public void removeListeners()
   {
      listeners.clear();
   }
   
   /**
    * If getCanonicalPath throws, the exception propagates before any listener is notified.
    */
   public void addMessage(Message message) throws Exception {
      FileRepository rep =  message.getFileRepository();  
      if(rep == null || rep.getRoot() == null) {
         this.addMessageToSet(message, emptyRep);
      }else {
         this.addMessageToSet(message, rep.getRoot().getCanonicalPath());
      }

      if(listeners != null)
      {
         for (MessagesListener listener : listeners) {
         	listener.messageAdded(message);
         }
      }
   }

   /**
    * Returns an empty array for a null repository or root, or when no message was recorded under
    * its canonical path.
    */
   public Message.Level[] getRepositoryLevels(FileRepository rep) throws Exception {
		if(rep == null || rep.getRoot() == null) {
		   return new Message.Level[0];
		}
		MessagesInfo info = repMessages.get(rep.getRoot().getCanonicalPath());
		if(info != null)
		{
		   return info.getLevels();
		}else
		{
			return new Message.Level[0];
		}
   }
   
   /**
    * A new group with an empty set is created on the first message for a root. The put just stores
    * the same group again on later calls.
    */
   private void addMessageToSet(Message message, String root) throws IOException {
      MessagesInfo info = repMessages.get(root);
      HashSet<Message> messagesSet = new HashSet<Message>();
      if(info == null)
      {
    	  info = new MessagesInfo(messagesSet);
      }
      info.addMessage(message);
      repMessages.put(root, info);
   }

   /**
    * If resolving the canonical path fails, the stack trace is printed and the emptyRep group is
    * used. The level count drops only when the set actually held the message, but listeners are
    * told whenever the group exists.
    */
   public void removeMessage(Message message) {
      HashSet<Message> msgsSet = null;
      String root = emptyRep;
      if(message.getFileRepository() == null || message.getFileRepository().getRoot() == null)
      {
      }else{
         try {
            root = message.getFileRepository().getRoot().getCanonicalPath();
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
      MessagesInfo info = repMessages.get(root);
      
      if(info != null)
      {
    	  msgsSet = info.getMessages();
	      if (msgsSet != null) {
	         if (msgsSet.remove(message)) {
	            info.removeLevel(message.getLevel());
	         }
	      }
	      if(listeners != null)
	      {
	          for (MessagesListener listener : listeners) {
	          	listener.messageRemoved(message);
	          }
	      }
      }
   }
   
   /**
    * Removes every group without notifying listeners.
    */
   public void clearAllMessages()
   {
      repMessages.clear();
   }
   
   /**
    * repRoot must be the canonical path used as the key by addMessage. The group entry stays in
    * place but is emptied.
    */
   public void clearRepositoryMessages(String repRoot)  
   {
	   MessagesInfo info = repMessages.get(repRoot);
	   if(info != null)
	   {
		   info.clear();
	   }
   }
   
   /**
    * Returns a new array, in HashSet order, which is unspecified.
    */
   public Message[] getMessages(FileRepository rep) throws Exception {
      Message[] messagesArray  ;
  	   if((rep == null) || (rep.getRoot() == null) || (repMessages.get(rep.getRoot().getCanonicalPath()) == null))
  	   {
  		   return new Message[0];
  	   }

  	   MessagesInfo info = repMessages.get(rep.getRoot().getCanonicalPath());
  	   HashSet<Message> messages = info.getMessages();
  	   
  	   if (messages == null) {
         return new Message[0];
      }
      messagesArray =   messages.toArray(new Message[0]);
      return messagesArray;
   }
 
   class MessagesInfo
   {
	   private HashSet<Message> messages ;
	   private ConcurrentHashMap<Message.Level, Integer> levels = new ConcurrentHashMap<Message.Level, Integer>() ;
	   
	   public MessagesInfo(HashSet<Message> messages)
	   {
		   this.messages = messages ;
		   levels = new ConcurrentHashMap<Message.Level, Integer>();
	   }
	   
	   public HashSet<Message> getMessages()
		{
		   if(messages == null)
			{
			  return new HashSet<Message>();
			}
			return messages;
		}

		public void setMessages(HashSet<Message> messages) {
			this.messages = messages;
		}


		public void addMessage(Message msg) {
			if (messages == null) {
				messages = new HashSet<Message>();
				return;
			}
			messages.add(msg);

			addLevel(msg.getLevel());
		}
		
		public void clear()
		{
			messages.clear();
			levels.clear();
		}

		/**
		 * Lists only levels with a positive count, in the map's iteration order.
		 */
		public Message.Level[] getLevels() {
			List<Message.Level> infoLevels = new ArrayList<Message.Level>();
			Set<Message.Level> levelsSet;
			if (levels != null)
			{
			    levelsSet = levels.keySet();
				for (Message.Level level : levelsSet) {
					if (getLevelOccurs(level) > 0)
					{
						infoLevels.add(level);
					}
				}
			}
			return infoLevels.toArray(new Message.Level[0]);
		}

		public int getLevelOccurs(Message.Level level)
		{	
			Integer occurs = levels.get(level);
			if (occurs == null)
			{
				return 0;
			}
			return  occurs.intValue();
		}
		
		/**
		 * Example: the first Error message stores 1, and the second raises it to 2.
		 */
		public void addLevel(Message.Level level) {
			if(levels == null)
			{
				levels = new ConcurrentHashMap<Message.Level, Integer>();
			}
			if (levels.get(level) == null) {
				levels.put(level, new Integer(1));
			} else {
				Integer occurs = (Integer) levels.get(level);
				levels.put(level, (occurs.intValue() + 1));
			}
		}
		
		/**
		 * A count of 1, or no entry, removes the level entirely; a count of 3 becomes 2.
		 */
		public void removeLevel(Message.Level level)  {
			if(levels == null)
			{
				levels = new ConcurrentHashMap<Message.Level, Integer>();
				return;
			}
			Integer occurs = (Integer)levels.get(level);
			
        
			if(occurs == null || occurs.intValue() < 2)
			{
				levels.remove(level);
				return;
			}
		   levels.put(level, (occurs.intValue() - 1));
		}
   }

   /**
    * Uses equals, so messages with a null level never match.
    */
   public Message[] getMessagesByLevel(FileRepository repository,
         Message.Level level) throws Exception {
      List<Message> levelMessages = new ArrayList<Message>();
      Message[] repMessages = this.getMessages(repository);
      for ( Message message : repMessages)
      {
         if(message.getLevel() != null && (message.getLevel().equals(level))){
        	 levelMessages.add(message);
         }
      }
      return levelMessages.toArray(new Message[0]);
   }

	@Override
	public void reportMessage(Message message) {
		try {
			this.addMessage(message);
		} catch (Exception e) {
			throw new CoreRuntimeException(e);
		}
	}

}
