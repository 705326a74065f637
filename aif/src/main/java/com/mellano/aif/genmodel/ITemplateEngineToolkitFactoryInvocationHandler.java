package com.mellano.aif.genmodel;

import mellano.jf.common.toolkit.IToolkitContext;
import mellano.jf.common.toolkit.impl.AbstractToolkitImpl;
import mellano.jf.workenv.templateengine.ITemplateEngineToolkitFactory;
import mellano.jf.workenv.templateengine.impl.TemplateEngineToolkitContextImpl;
import mellano.tools.generators.templateEngine.FreemarkerTemplateEngine;
import mellano.tools.generators.templateEngine.TemplateEngine;

import freemarker.template.Configuration;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * NOTE: This invocation handler reuses the already initialized freemarker engine instance
 * for toolkits created with the same arguments.
 * 
 * It accesses the private field "engine" of FreemarkerTemplateEngine by reflection;
 * should that class be replaced or modified, this InvocationHandler must be revisited.
 */
public class ITemplateEngineToolkitFactoryInvocationHandler implements InvocationHandler {
	
	// Holds the reflected FreemarkerTemplateEngine field that keeps the freemarker Configuration
	protected static Field freeMarkerConfigField = null;
	
	protected ITemplateEngineToolkitFactory target = null;
	
	/**
	 * Caches one freemarker Configuration per distinct argument list passed to createToolkit. The
	 * first toolkit created with a given argument list supplies the Configuration, and later
	 * toolkits created with equal arguments receive it.
	 */
	protected ConcurrentMap<ArgumentsBagKey, Configuration> enginsMap = 
			new ConcurrentHashMap<ITemplateEngineToolkitFactoryInvocationHandler.ArgumentsBagKey, Configuration>();
	
	/**
	 * Creates the (dynamic-proxy) handler to the given ITemplateEngineToolkitFactory.
	 * When createToolkit is called, the returned toolkit's FreemarkerTemplateEngine
	 * gets the Configuration instance cached for the same arguments, if any.
	 * 
	 * @param target Such factory which internal {@link FreemarkerTemplateEngine} instances' 
	 * 				engine field will be reused
	 * @throws Exception If some of the reflections failed to obtain the data they intended
	 */
	public ITemplateEngineToolkitFactoryInvocationHandler(ITemplateEngineToolkitFactory target) 
			throws Exception{
		this.target = target;
		init();
	}
	
	/**
	 * Double-checked lazy lookup. The "engine" field is resolved and made accessible once per
	 * class, however many handlers are created.
	 */
	protected static void staticInitReflections() throws Exception {
		if (freeMarkerConfigField == null) {
			synchronized (ITemplateEngineToolkitFactoryInvocationHandler.class) {
				if (freeMarkerConfigField == null) {
					Class teClass = FreemarkerTemplateEngine.class;
					freeMarkerConfigField = teClass.getDeclaredField("engine");
					freeMarkerConfigField.setAccessible(true);
				}
			}
		}
	}
	
	protected void init() throws Exception {
		staticInitReflections();
	}
	
	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		// The target call always runs first, and its result is returned unchanged. A failure in
		// the reuse logic below is only printed to System.err and is never thrown to the caller.
		Object res = method.invoke(target, args);
		String methodName = method.getName();
		if ("createToolkit".equals(methodName)) {
			String msg = null;
			// Each link of toolkit, context and engine must have the expected concrete type. Any
			// mismatch, including null, leaves the new toolkit as created and only reports it.
			if (! (res instanceof AbstractToolkitImpl)) {
				msg = "Unexpected result type: " + (res == null ? 
						"null" : res.getClass().getCanonicalName());
			} else {
				AbstractToolkitImpl kit = (AbstractToolkitImpl)res;
				IToolkitContext ctx = kit.getToolkitContext();
				if (! (ctx instanceof TemplateEngineToolkitContextImpl)) {
					msg = "Unexpected contex type: " + (ctx == null ? 
							"null" : ctx.getClass().getCanonicalName());
				} else {
					TemplateEngineToolkitContextImpl templateCts = (TemplateEngineToolkitContextImpl)ctx;
					TemplateEngine te = templateCts.getTemplateEngine();
					if (! (te instanceof FreemarkerTemplateEngine)) {
						msg = "Unexpected TemplateEngine type: " + (te == null ? 
								"null" : te.getClass().getCanonicalName());
					} else {
						// Keys compare argument arrays element by element, so equal but distinct
						// argument objects share one cached Configuration.
						ArgumentsBagKey key = new ArgumentsBagKey(args);
						Configuration cachedEngine = enginsMap.get(key);
						String errTitle = null;
						try {
							// On a hit, the new engine's own Configuration is replaced by the
							// cached one. On a miss, this engine's Configuration becomes the one
							// later toolkits reuse.
							if (cachedEngine != null) {
								errTitle = "Failed to reuse cached freemarker engine";
								freeMarkerConfigField.set(te, cachedEngine);								
							} else {
								errTitle = "Failed to obtain freemarker engine for further reuse";
								Configuration config = (Configuration)freeMarkerConfigField.get(te);
								// Two concurrent first calls with equal arguments can both reach
								// here, and the later put replaces the earlier entry.
								enginsMap.put(key, config);
							}
						} catch (Throwable th) {
							StringWriter sw = new StringWriter();
							PrintWriter pw = new PrintWriter(sw);
							pw.print(errTitle);
							pw.println(":");
							th.printStackTrace(pw);
							pw.flush();
							msg = sw.toString();
						}
					}
				}
			}
			if (msg != null) {
				System.err.println(msg);
			}
		}
		return res;
	}
	
	/**
	 * Value-based map key over a shallow copy of the argument array. A null array becomes empty,
	 * so a call with no arguments and a call with a null argument array give the same key.
	 */
	protected static class ArgumentsBagKey {
		protected Object[] args;
		public ArgumentsBagKey(Object[] args) {
			this.args = (args == null ? new Object[0] : (Object[])args.clone());
		}
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Arrays.hashCode matches Arrays.equals below. Nested arrays inside the arguments are
			// compared by identity, not content.
			result = prime * result + Arrays.hashCode(args);
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ArgumentsBagKey other = (ArgumentsBagKey) obj;
			if (!Arrays.equals(args, other.args))
				return false;
			return true;
		}
	}
}
