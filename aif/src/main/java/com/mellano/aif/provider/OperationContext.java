package com.mellano.aif.provider;

import com.mellano.aif.datamodel.BindingType;

/**
 *  This call provides the means to automatically pass to the service provider the
 *  security token and the service implementation name.  It also provides a means
 *  for the service provider to communicate back with the service provider the file extension
 *  to use when operation outputs are written to the file system
 */
public class OperationContext {

   /**
    * On the JMS path the provider sets the token, binding type JMS, the implementation name (null
    * when blank) and, for versioned operations only, the version.
    */
   private String token;
   private String implementationName;
   private BindingType bt;
   private String resourceNameSuffix;

   private String version;
   
   private ImplementationServiceOverride implementationServiceOverride;

   /**
    * The method is used by the service proxy to set the security ticket
    * of the operation to execute
    * @param token security ticket to execute the operation under
    */
   public void setSecurityToken(String token) {
      this.token = token;
   }

   /**
    * This method is used by the operation implementation to fetch
    * the security ticket being passed by the service consumer. 
    * The service implementation developer can then propagate the token
    * to other service implementations.
    * @return security ticket of the operation to execute
    */
   public String getSecurityToken() {
      return token;
   }

   /**
    * The method is used by the service proxy to set the implementation name
    * of the operation to execute
    * @param implName implementation name to use
    */
   public void setImplementationName(String implName) {
      this.implementationName = implName;
   }

   /**
    * This method is used by the operation implementation to fetch
    * the implementation name being passed by the service consumer. 
    * The service implementation developer can then propagate the implementation name
    * to other service implementations.
    * @return implementation name to use
    */
   public String getImplementationName() {
      return implementationName;
   }
   
   /**
    * The method is used by the service proxy to set the binding type
    * of the operation to execute
    * @param bt binding type to use
    */
   public void setBindingType(BindingType bt) {
      this.bt = bt;
   }

   /**
    * This method is used by the operation implementation to fetch
    * the binding type being passed by the service consumer. 
    * @return binding type to use
    */
   public BindingType getBindingType() {
      return bt;
   }

   /**
    * Returns the file extension to use when writing the operation
    * outputs to the file system
    * @return file extension to use for when outputs are written to the cache
    */
   public String getResourceNameSuffix() {
      return resourceNameSuffix;
   }
   
   /**
    * Sets the file extension to use when writing the operation
    * outputs to the file system
    * @param resourceNameSuffix file extension to use for when outputs are written to the cache
    */
   public void setResourceNameSuffix(String resourceNameSuffix) {
      this.resourceNameSuffix = resourceNameSuffix;
   }
   

   /**
    * This method is used by the operation implementation to fetch
    * the version of the service consumer. 
    * @return version of the consumer
    */
   public String getVersion() {
      return version;
   }
   
   /**
    * This method is used by the JMS provider to set the consumer
    * version to the consumer context
    * @param version - version of the consumer who initiated "executeOperation"
    */
   public void setVersion(String version) {
      this.version = version;
   }
   
   
   /**
    * This method is used by the developer to override the implementation service name 
    * which the dynamic binding shall pick up (versus the implementation service which is specified on 
    * the service implementation configuration).
    * @param serviceName the service that the dynamic binding need to pick up
    */
   public void setImplementationServiceOverride(String serviceName) {
      // Created on first call, so getImplementationServiceOverride returns null until then. A call
      // with null still creates the holder, so callers must check the service name too.
      if (implementationServiceOverride == null) {
         implementationServiceOverride = new ImplementationServiceOverride();
      }
      implementationServiceOverride.setServiceName(serviceName);
   }

   /**
    * This method is used by the AIF Provider to read if the implementation service override has been set.
    * Returns null if no override was specified
    */
   public ImplementationServiceOverride getImplementationServiceOverride() {
      return implementationServiceOverride;
   }

   /**
    * This class is used only as an "host" of service name override parameter
    */
   class ImplementationServiceOverride {
      private String serviceName;
      
      public String getServiceName() {
         return serviceName;
      }
      
      public void setServiceName(String serviceName) {
         this.serviceName = serviceName;
      }
   }
}
