/*
 * Turns calls on a business-interface proxy into AIF operation executions. invoke builds the
 * operation id from the interface's INTERFACE_ID constant and the method name, and names the
 * arguments. It runs the operation through the ServiceContext given at construction and turns the
 * result map into the return value. Interface metadata is read once by reflection and shared
 * across handlers.
 */
package com.mellano.aif.consumer;

import mellano.core.CoreRuntimeException;
import mellano.core.logging.LogLevel;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.repository.OperationStore;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AifInvocationHandler 
	implements InvocationHandler
{
	static private final String INTERFACE_ID = "INTERFACE_ID";
	/**
	 * Keyed by interface class, so the reflection in obtainBizInterfaceInfo runs once per class
	 * for all handlers.
	 */
	static private Map<Class<?>, BizInterfaceInfo> s_BizInterfaceMap = new ConcurrentHashMap<Class<?>, BizInterfaceInfo>();
	
	OperationInfo m_OpInfo;
	ServiceContext m_SvcContext;
	/**
	 * Set on the first invoke; every later call on this handler reuses it, whatever declaring
	 * class is passed then.
	 */
	private BizInterfaceInfo m_BizInterfaceInfo;
	
	public AifInvocationHandler(ServiceContext svcContext, OperationInfo opInfo) {
		m_OpInfo = opInfo;
		m_SvcContext = svcContext;
	}

	public Object invoke(Object proxy, Method oper, Object[] parameters)
		throws Throwable
	{
		BizInterfaceInfo bizInterfaceInfo = getBizInterfaceInfo(oper.getDeclaringClass());
		OperPerfTimerData perfData = new OperPerfTimerData() ;
		Object ret = null;
	    String operId = bizInterfaceInfo.interfaceId;
		// An empty interface id gives the bare method name; otherwise id Orders and method place
		// give Orders.place.
		if (operId.length() > 0) {
			operId += '.';
		}
		operId += oper.getName();
		Operation op = OperationStore.get().queryOperationById(operId);
		if (op == null) {
			throw new OperationNotFoundException(operId, null);
		}
		if (ServiceContext.CONSUMER_LOGGER.isLoggable(LogLevel.FINEST))
			ServiceContext.CONSUMER_LOGGER.log(LogLevel.FINEST, LStr.make("msgAifEntryBizSig", operId));
	    long startTime = System.currentTimeMillis() ;
	    long execTime = 0;
	    
		Map res = null;
		Map in = new HashMap();
		String[] parameterNames = bizInterfaceInfo.parameterNamesMap.get(oper);
		// Names from @ParameterNames pair with arguments by position; without them the operation's
		// input names are used in declared order, which must match the argument order.
		if (parameterNames != null) {
			for(int n = 0; n < parameterNames.length; n++) {
				in.put(parameterNames[n], parameters[n]);
			}
		}
		else {
			for(int n = 0; n < op.getInputParameters().length; n++)
				in.put(op.getInputParameters()[n].getName(), parameters[n]);
		}
        m_SvcContext.onInputs(operId, in, null, m_OpInfo);
		
		try {
			res = (Map)m_SvcContext.executeOperation(operId, in, m_OpInfo, null, perfData, true);
			// A single output is returned as the bare value stored under its name; several outputs
			// are packed into the operation's results class.
			if (op.getOutputParameters().length == 1)
				ret = res.get(op.getOutputParameters()[0].getName());
			else
				ret = ConsumerUtil.getParamBlockFromMap(op.getOperationResultsClassName(), res);
            m_SvcContext.onResults(operId, in, ret, null, m_OpInfo);
			return ret;
		}catch ( Exception e) {
			PerfStatsData.incExceptionsCount() ;
            m_SvcContext.onError(operId, in, e, null, m_OpInfo);
			// Runtime exceptions and checked exceptions the method declares pass through
			// unchanged; any other checked exception is wrapped, because a proxy cannot throw an
			// undeclared checked exception.
			if (e instanceof RuntimeException) {
				throw (RuntimeException)e;
			}

			Class[] exClasses = oper.getExceptionTypes() ;
			for ( int i = 0 ; i < exClasses.length ; i++ ) {
				if ( exClasses[i].isInstance(e) ) {
					throw e ;
				}
			}
			throw new CoreRuntimeException(e) ;
	    }finally{
	    	// Runs on success and failure alike, so the counters and the timing also cover failed
	    	// calls.
	    	execTime = System.currentTimeMillis() - startTime ;
	    	perfData.setBizSigTime(execTime);
	    	PerfStatsData.addAifTime(execTime);
	    	PerfStatsData.incOpCount() ;
	    	PerfStatsData.incBizSigCount() ;

	    	if (ServiceContext.CONSUMER_LOGGER.isLoggable(LogLevel.FINEST)) {
	    		ServiceContext.CONSUMER_LOGGER.log(LogLevel.FINEST, LStr.make("msgAifExitBizSig", operId));
	    	}
			
	    	ServiceContext.printPerfData( operId, perfData ) ;
	    }
	}

	private BizInterfaceInfo getBizInterfaceInfo(Class<?> bizInterfaceClass) throws Exception
	{
	   if (m_BizInterfaceInfo == null) {
		   BizInterfaceInfo info = s_BizInterfaceMap.get(bizInterfaceClass);
		   if (info == null) {
			   info = obtainBizInterfaceInfo(bizInterfaceClass);
			   s_BizInterfaceMap.put(bizInterfaceClass, info);
		   }
	       m_BizInterfaceInfo = info;
	       // A __VERSION__ constant is stamped onto the OperationInfo, creating one if none was
	       // given, so each call from this handler carries it.
	       if (m_BizInterfaceInfo.version != null) {
	    	   if (m_OpInfo == null) {
	    		   m_OpInfo = new OperationInfo();
	    	   }
	    	   m_OpInfo.setVersion(m_BizInterfaceInfo.version);
	       }
	   }
	   return m_BizInterfaceInfo;
	}

	private static BizInterfaceInfo obtainBizInterfaceInfo(Class<?> bizInterfaceClass) throws Exception
	{
	   BizInterfaceInfo info = new BizInterfaceInfo();
	   Field[] fields = bizInterfaceClass.getDeclaredFields();
	   for (Field field: fields) {
          if (field.getName().equals(INTERFACE_ID)) {
        	  info.interfaceId = (String)field.get(null);
          }
          else if (field.getName().equals("__VERSION__")) {
        	  info.version = (String)field.get(null);
          }
	   }
	   // An interface lacking INTERFACE_ID fails on its first call.
	   if (info.interfaceId == null) {
		   throw new CoreRuntimeException(LStr.make("expIllegalBusinessInterface", bizInterfaceClass.getName()));
	   }
	   
	   Method[] methods = bizInterfaceClass.getDeclaredMethods();
	   info.parameterNamesMap = new HashMap<Method, String[]>(methods.length);
	   for (Method method : methods) {
		   // Methods without the annotation get no entry, so invoke falls back to the operation's
		   // input names.
		   ParameterNames parameterNamesAnnotation = method.getAnnotation(ParameterNames.class);
		   if (parameterNamesAnnotation != null) {
			   String[] parameterNames = parameterNamesAnnotation.value();
			   info.parameterNamesMap.put(method, parameterNames);
		   }
	   }
	   
       return info;
	}
	
	private static class BizInterfaceInfo {
		String interfaceId;
		String version;
		Map<Method, String[]> parameterNamesMap;
	}
}
