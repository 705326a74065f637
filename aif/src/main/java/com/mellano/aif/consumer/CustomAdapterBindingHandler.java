/*
 * Runs an operation bound to a custom adapter class. It reads the class name from the binding,
 * creates an instance by reflection, checks that it extends CustomAdapter, and gives it the
 * resource name, operation info and operation metadata before calling execute. When the operation
 * has output parameters, a results object is built from the operation's results class name;
 * otherwise the shared void results are used. The adapter fills that object, which is then stored
 * under "$Result" in the caller's map. perfData records the time of the adapter call alone.
 */
package com.mellano.aif.consumer;

import mellano.core.CoreRuntimeException;
import mellano.core.CoreSession;
import mellano.core.util.VoClass;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.Binding;
import com.mellano.aif.datamodel.CustomAdapterBinding;
import com.mellano.aif.datamodel.Operation;

import java.util.Map;

/**
 * Handler class used to execute service operations on Java POJO Resources.
 * Resources specified as Java/POJO use this handler when executing operations.
 *
 */
public class CustomAdapterBindingHandler implements BindingHandler
{
  public void executeOperation(CoreSession coreSess, ConnectionBase connBase, Operation oper,
      Binding binding, Map inputs, Map results, OperationInfo operInfo, Conversation conv,
      OperPerfTimerData perfData) throws Exception
  {
    // Do we even have a custom POJO class
    CustomAdapterBinding custBinding = (CustomAdapterBinding)binding;
    String CustomPojoClsName = custBinding.getClassName();
    CustomAdapter customPojo = null;
    // The custom-adapter counter goes up before validation, so calls that fail on a bad class name
    // are counted too.
    PerfStatsData.incCustAdapterOpCount();
    
    if (CustomPojoClsName == null || CustomPojoClsName.length() == 0)
      throw new CoreRuntimeException(LStr.make("expInvalidPojoClsName"));
    
    // Instantiate object
    Object Ob = null;
    
    try
    {
      Ob = VoClass.newInstance(CustomPojoClsName);
    }
    catch (Exception e)
    {
      throw new CoreRuntimeException(LStr.make("expCustAdapterCouldNotInstantiateClass", CustomPojoClsName), e);
    }
    
    // A class that can be instantiated but does not extend CustomAdapter is rejected here, because
    // execute and the setters below need that type.
    if (!(Ob instanceof CustomAdapter))
    {
      throw new CoreRuntimeException(LStr.make("expClsNoInterface", CustomPojoClsName, "com.mellano.aif.consumer.CustomAdapter"));
    }
    
    // Execute instantiated pojo class
    customPojo = (CustomAdapter)Ob;
    customPojo.setResourceName(binding.getResourceName());
    customPojo.setOperationInfo(operInfo);
    customPojo.setOperation(oper);
    
    OperationResults opOutputs = null;
    String resClassName = oper.getOperationResultsClassName();
    
    // When output parameters exist but no results class name is configured, opOutputs stays null
    // and the adapter receives null results.
    if (oper.getOutputParameters().length > 0)
    {
      if (resClassName != null)
        resClassName = resClassName.trim();
      
      if (resClassName != null &&
          resClassName.length() > 0)
      {
        try
        {
          opOutputs =
            (OperationResults)VoClass.newInstance(resClassName);
        }
        catch (Exception e)
        {
          throw new CoreRuntimeException(LStr.make("expUnabletoInstantiateClass",
                                                   new String[]{(custBinding.getType()).toString(),
                                                   CustomPojoClsName, resClassName}), e);
        }
      }
    }
    else
    {
      opOutputs = ServiceContext.s_VoidResults;
    }
    
    // Execute operation
    long startTime = System.currentTimeMillis();
    customPojo.execute(coreSess,(OperationInputs)inputs.get("$Input"),opOutputs);
    long execTime = System.currentTimeMillis() - startTime;
    perfData.setCustAdapterTime(execTime);
    
    // A void operation stores null under "$Result"; any other operation stores the results object
    // the adapter filled.
    if (opOutputs instanceof VoidResults)
      results.put("$Result", null);
    else
      results.put("$Result", opOutputs);
  }
}
