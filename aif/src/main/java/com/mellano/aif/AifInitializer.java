package com.mellano.aif;

import mellano.core.AlreadyInitializedException;
import mellano.core.ConfigurationException;
import mellano.core.CoreRuntimeException;
import mellano.core.config.CNodeAccessor;
import mellano.core.config.ConfigReader;
import mellano.core.config.ConfigRefresher;
import mellano.core.config.ConstantCNodeAccessor;
import mellano.core.logging.Logger;

import com.mellano.aif.configuration.refresh.LifeCycleManager;
import com.mellano.aif.configuration.refresh.Precondition;
import com.mellano.aif.configuration.refresh.Refreshable;
import com.mellano.aif.consumer.AppFrameworkResolver;
import com.mellano.aif.mapping.DatamapContextInitializer;
import com.mellano.aif.repository.ServiceInfo;
import com.mellano.config.CNode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;

/**
 * AifInitializer is a singleton class. It allows to communicate between infrastructrure components and configuration.
 * Configuration loading is done here in Initialization Sequence and when configiguration is changed.
 *
 */
public class AifInitializer
{
	/** Running refresher */
	private static ConfigRefresher s_refresher;

	private static AifConfigReader s_reader;

	/** AIF Configuration root node */
    private static CNode s_configNode;

    /**
	 * Whether the caller is running in generation time or runtime. This thread local is filled only if the caller invokes the 'setGenerationTime'
	 * method. Please note that generation time is not equivalent to "not runtime". It is entirely possible that in some cases something is being
	 * done during the generation process itself, so checking 'isGenerationTime' will return 'false', though the process is not per se a runtime,
	 * due to user actions.
	 */
    private static ThreadLocal<Boolean> generationTimeLocal;

    /**
	 * Value that stores the "constant" check interval for the AIF config refreshment (in milliseconds).
	 * 
	 * A value of 0 stands for the default case.
	 */
    private static long s_configRefreshCheckInterval = 0;

    /**
	 * Constant to disable the AIF config refreshment completely.
	 */
    public static final long AUTO_CONFIGREFRESH_DISABLED = 195948557L;

    private AifInitializer() {}

    /**
     * AifInitialized is refresh able, it listen to configuration changes.
     * But these can be disabled (see exception).
     *
     * @param node Starting configuration
     * @throws AlreadyInitializedException
     */
    public synchronized static void initialize(final CNode node) throws AlreadyInitializedException
    {
        // Fails fast before wrapping the node. The overload checks again under the same class
        // lock, because both methods are static synchronized.
        if (s_refresher != null)
        {
            throw new AlreadyInitializedException();
        }

        CNodeAccessor nodeAccessor = new ConstantCNodeAccessor(node);
        initialize(nodeAccessor);
    }

    /**
     * AifInitialized is refresh able, it listen to configuration changes.
     * But these can be disabled (see exception).
     *
     * @param nodeAccessor Starting configuration
     * @throws AlreadyInitializedException
     */
    public synchronized static void initialize(final CNodeAccessor nodeAccessor) throws AlreadyInitializedException
    {
        if (s_refresher != null)
        {
            throw new AlreadyInitializedException();
        }

        // Print the version in the standard output
        String aifVersion = AifVersion.getAifVersion();
        String msg = LStr.make("msgAifVersion", aifVersion).toString();
        System.out.println(msg);

        // Print the version in the standard output
		try {
			// Loaded by reflection so that the class is optional on the classpath. Any Throwable,
			// including a missing class, only changes the printed message.
			Class awsiVersionClazz = Class.forName("mellano.awsi.AWSIVersion");
			Method getVersionMethod = awsiVersionClazz.getMethod("getVersion");
			String awsiVersion = (String)getVersionMethod.invoke(null); 
			msg = LStr.make("msgAwsiVersion", awsiVersion).toString();
		} catch (Throwable th) {
			msg = LStr.make("msgAwsiVersionNotAvailable").toString();
		}
        System.out.println(msg);

        // A fresh reader is created on each successful call path, and the lifecycle manager is
        // registered on it so that configuration changes reach managed instances.
        s_reader = new AifConfigReader();

        LifeCycleManager lifeCycleManager = LifeCycleManager.getLifeCycleManager();
        lifeCycleManager.registerToConfigChanges(s_reader);
        ConfigRefresher tempRefresher = null;

        // Prepate for config refresh
        ConfigReader refreshedReentrantReader = new ConfigReader() {

        	// Per-thread re-entry guard. If reading the configuration on this thread triggers
        	// another refresh, for example through the lifecycle precondition that calls
        	// checkRefresh, the nested call returns instead of recursing. Other threads are not
        	// affected by this flag.
        	ThreadLocal<Boolean> beingRefreshed = new ThreadLocal<Boolean>();

			public void read(CNode configuration) {
				// The reader is looked up on each call rather than captured. A null reader makes
				// the refresh a no-op.
				ConfigReader targetReader = AifInitializer.getConfigReader();
				if (targetReader == null) {
					return;
				}
				Boolean cycleReload = beingRefreshed.get();
				// Identity comparison works because only the Boolean.TRUE and Boolean.FALSE
				// constants are ever stored in this thread local.
				if (cycleReload == Boolean.TRUE) {
					return;
				}
				try {
					beingRefreshed.set(Boolean.TRUE);
					targetReader.read(configuration);
				} finally {
					// Reset in finally so that a failing read does not leave this thread marked as
					// refreshing, which would turn all of its later refreshes into no-ops.
					beingRefreshed.set(Boolean.FALSE);
				}
			}};

	    // 0 selects the refresher's default interval. Every other value, including
	    // AUTO_CONFIGREFRESH_DISABLED, is passed on as the interval.
	    if (s_configRefreshCheckInterval != 0) {
		    tempRefresher = new ConfigRefresher(nodeAccessor, refreshedReentrantReader, s_configRefreshCheckInterval);
	    } else {
	    	tempRefresher = new ConfigRefresher(nodeAccessor, refreshedReentrantReader);
	    }

        try
        {
            // Created eagerly, in this order, with failOnError true, so that an exception from any
            // of their read calls aborts initialization instead of only being logged.
            lifeCycleManager.getInstance(LogInitializer.class, true);
            lifeCycleManager.getInstance(AppFrameworkResolver.class, true);
            lifeCycleManager.getInstance(DatamapContextInitializer.class, true);
            lifeCycleManager.getInstance(ServiceInfo.class, true);
        }
        catch (CoreRuntimeException cre)
        {
			// On failure the config node is cleared and the exception is rethrown as a
			// ConfigurationException.
			setConfigNode(null);
            System.err.println(cre.getMessage());
            throw new ConfigurationException(cre.getMessage(), cre);
        }
        catch (Throwable e)
        {
			setConfigNode(null);
	        System.err.println(e.toString());
            e.printStackTrace(System.err);
	        //if this is RuntimeException then throw it else
	        // return run time exception with its message
            RuntimeException rex = e instanceof RuntimeException ? (RuntimeException)e : new RuntimeException(e);
            throw rex;
        }

		// s_refresher is assigned only after the core instances were created successfully, and
		// isInitialized depends on it. A failed attempt therefore leaves the class uninitialized,
		// and initialize may be called again.
		s_refresher = tempRefresher;

		// Check for configuration refresh before each life cycle access, unless disabled
		if (s_configRefreshCheckInterval != AUTO_CONFIGREFRESH_DISABLED) {
			// The precondition runs before every LifeCycleManager.getInstance call, so
			// configuration changes are checked for lazily on access. It returns the requested
			// type unchanged. It is registered only after s_refresher is set, because it
			// dereferences getRefresher().
			Precondition refreshCond = new Precondition () {
				public Class invoke(Class methodType) {
					AifInitializer.getRefresher().checkRefresh();
					return methodType;
				}

			};
			lifeCycleManager.registerPrecondition(refreshCond);
		}

		try {
			// Optional protocol install. Any failure is non-fatal. The stack trace goes to a new
			// temp file, and if that file cannot be written the output says no incident was
			// emitted.
			Class wstunnelingInstaller = Class.forName("mellano.awsi.wstunneling.InstallProtocol");
			Method installMethod = wstunnelingInstaller.getMethod("install");
			installMethod.invoke(null); 
		} catch (Throwable th) {
			boolean exStored = false;
			File logFile = null;
			try {
				logFile = File.createTempFile("AwsiWStunneling_", ".log");
				PrintStream ps = new PrintStream(new FileOutputStream(logFile));
				th.printStackTrace(ps);
				ps.flush();
				ps.close();
				exStored = true;
			}
			catch (Throwable ioth) { } // purposely ignored
			System.out.print("AWSI wstunneling protocol was not initialized. ");
			if (exStored && logFile != null)
				System.out.println("Incident emitted on " + logFile.getAbsolutePath());
			else
				System.out.println("Incident was not emitted.");
		}
	}

	/**
	 * Returns the AIF configuration reader.
	 */
	public static AifConfigReader getConfigReader() {
		return s_reader;
	}

    /**
     * Return configuration CNode root.
     * <p>
     * <B>Important Note:</B> This method is NOT SUPPORTED for the following reasons:
     * 1. It does not logically fit changes in Cnodes and Java memory model.
     * 2. All configuration changes should be notified by a listener.
     * <p>
     * In any case, it can be used as an escape from inside "read(CNode)" method.
     */
    public static CNode getConfigNode()
    {
        return s_configNode;
    }

    /**
     * This is convenience method, not exists in supported interface.
     */
    static void setConfigNode(final CNode node)
    {
        s_configNode = node;
    }

    /**
     * Return true if initialize were already called
     */
    public static boolean isInitialized()
    {
        return s_refresher != null;
    }

    public static ConfigRefresher getRefresher()
    {
    	return s_refresher;
    }

	/**
	 * This method marks whether the the caller is running in generation time or runtime.
	 * 
	 * @param isGenerationTime An indication whether the caller is running in generation time or runtime. 
	 */
	public static void setGenerationTime(boolean isGenerationTime) {
		// Created lazily on the first set. Until then isGenerationTime reports false for every
		// thread.
		if (generationTimeLocal == null) {
			synchronized(AifInitializer.class) {
				if (generationTimeLocal == null) {
					generationTimeLocal = new ThreadLocal<Boolean>();
				}
			}
		}
		generationTimeLocal.set(isGenerationTime);
	}
	
	/**
	 * Checks whether the current process in generation time or not. Will always return false, if no value has been set, explicitly, for the current
	 * thread (default setting of thread locals)
	 * 
	 * @return Checks whether the current process in generation time or not.
	 */
	public static boolean isGenerationTime() {
		if (generationTimeLocal != null) {
			Boolean genTime = generationTimeLocal.get();
			if (genTime != null) {
				return genTime.booleanValue();
			}
		}
		return false;
	}

	/**
	 * Property used to set the "constant" check interval for the AIF config refreshment (in
	 * milliseconds).
	 * 
	 * <p>A value of 0 uses the default refresher; AUTO_CONFIGREFRESH_DISABLED disables the
	 * refresh check.
	 * 
	 * @param checkInterval the numbers of milliseconds after which to reload the AIF configuration.
	 */
	public static void setConfigRefreshCheckInterval(long checkInterval) {
		// The value is read only inside initialize, so it must be set before that call to have any
		// effect.
		s_configRefreshCheckInterval = checkInterval;
	}

    /**
     * Refreshable, so the lifecycle manager calls read again on each configuration change, not
     * only at creation.
     */
    protected static class LogInitializer implements Refreshable
    {
        /**
         * Read log configuration and initialize log
         */
        public void read(CNode aifRoot)
        {
            try
            {
                boolean initDefaultLogger = false;

                // InitDefaultLogger is treated as false when the node, the Initialization child or
                // the flag is missing.
                if (aifRoot != null)
                {
                    CNode initializationNode = aifRoot.getNode("Initialization");
                    if (initializationNode != null)
                    {
                        CNode initDefaultLoggerNode = initializationNode.getNode("InitDefaultLogger");
                        if (initDefaultLoggerNode != null)
                        {
                            initDefaultLogger = initDefaultLoggerNode.getBoolean();
                        }
                    }
                }

                if (initDefaultLogger)
                {
                    // aifRoot is non-null here, because initDefaultLogger can only be true when
                    // aifRoot was present. The Logging node is looked up as a sibling of the AIF
                    // root.
                    CNode aifParent = aifRoot.getParent();

                    if (aifParent != null)
                    {
                        final CNode logging = aifParent.getNode("Logging");

                        if (logging != null)
                        {
                            // On the first pass the Logger is initialized with a fixed node. On
                            // later refreshes the node is re-read into the existing logger.
                            if (!Logger.isInitialized())
                            {
                                CNodeAccessor loggingAccessor =
                                    new CNodeAccessor()
                                        {
                                            public CNode getNode()
                                            {
                                                return logging;
                                            }
                                        };
                                Logger.initialize(loggingAccessor);
                            }
                            else
                            {
                                Logger.getLogger("com.mellano.aif").read(logging);
                            }

                        }
                    }
                }
            }
            catch (Throwable th)
            {
                // All errors are swallowed, so a logging configuration problem never fails
                // initialize or a refresh.
                th.printStackTrace();
            }
        }
    }
}
