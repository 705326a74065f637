<#-- Names of the EJB artifact of an interface (attributes of the EJB artifact, versioned by AIFGenerationUtils). -->
<#assign remoteClass = utilsObjAIF.getRemoteInterfaceClass(interface, ctx)>
<#assign homeClass = utilsObjAIF.getHomeInterfaceClass(interface, ctx)>
<#assign beanClass = utilsObjAIF.getBeanImplementationClass(interface, ctx)>
