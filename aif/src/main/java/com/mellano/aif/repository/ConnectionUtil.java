/*
 * Loads a JDBC driver class by name, through a URLClassLoader over extra classpath entries when
 * any are given, creates an instance of it and connects through it with user and password
 * properties. With caching on, the driver instance is kept in a static map keyed by the driver
 * name plus the classpath, so a repeat call skips loading. Load and connect failures surface as
 * RepositoryException with a localized message.
 */
package com.mellano.aif.repository;

import com.mellano.aif.LStr;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

public class ConnectionUtil
{
    /**
     * Filled only by calls with useCacheForDriver true, and never emptied in this class.
     */
    static private HashMap<List<String>,Driver> classPathToDriver = new HashMap<List<String>,Driver>();

    public static Connection getConnection (
        String           sDriver,
        String           sUrl,
        String           sUsername,
        String           sPassword,
        String []        classpath,
        boolean          useCacheForDriver) throws RepositoryException
    {
        //  Initialize the connection.
        //  =========================
        //  Dynamic-load the JDBC driver.  Note that this may throw an exception if
        //  there is a problem loading the driver.

        Driver sqlDriver = null;
		if (useCacheForDriver){
			sqlDriver = classPathToDriver.get(cacheKey(sDriver, classpath));
		}
		
        if (sqlDriver == null)
        {
            ClassLoader loader = ConnectionUtil.class.getClassLoader();

            // Each entry becomes a file URL; the new loader asks this class's loader first, so a
            // driver already visible there wins over the listed jars.
            if ((classpath != null) && (classpath.length > 0))
            {
                try
                {
                    URL [] urls = new URL[classpath.length];
                    for (int i = 0; i < urls.length; i++)
                    {
                        urls[i] = new File(classpath[i]).toURI().toURL();
                    }
                    loader = new URLClassLoader (urls, loader);
                }
                catch (MalformedURLException mfue)
                {
                    throw new RepositoryException(
                        LStr.make("expJdbcClasspathIncorrect",
                        classpath), mfue);
                }
            }

            try
            {
                Class<?> driverClass = loader.loadClass(sDriver);
                // connect is later called on this instance directly, not through DriverManager.
                sqlDriver = (Driver)driverClass.newInstance();
                if (useCacheForDriver)
            	    classPathToDriver.put(cacheKey(sDriver, classpath), sqlDriver);
            }
            catch (Exception cnfe)
            {
                // Catching Exception also folds a loaded class that is not a Driver, seen as a
                // ClassCastException, into this error.
                throw new RepositoryException(
                    LStr.make("expJdbcDriverIncorrect",
                    sDriver), cnfe);
            }
        }

        //  Attempt to connect to the database.  Beware that a failed connect()
        //  call may throw an exception and not just return a null connection.

        try
        {
            Properties props = new Properties();
            // Null values are left out because Properties, being a Hashtable, rejects them.
            if (sUsername != null)
            {
                props.put("user", sUsername);
            }
            if (sPassword != null)
            {
                props.put("password", sPassword);
            }
            Connection conn = sqlDriver.connect(sUrl, props);
            // JDBC drivers return null from connect for a URL they do not accept; a non-null
            // password appears in the message only as "****".
            if (conn == null)
                throw new RepositoryException(
                    LStr.make("expDbConnectFailedArgs",
                    String.valueOf(sUrl),
                    sPassword == null ? String.valueOf(sPassword) : "****",
                    String.valueOf(sUsername)));
            return conn;
        }
        catch (SQLException se)
        {
            //  Given that connect may throw an exception, rewrap it so we
            //  can provide better diagnostics.

            throw new RepositoryException(
                LStr.make("expDbConnectFailed",
                OperationStore.getSqlExceptionString(se)), se);
        }
    }


    /**
     * Gets a connection without caching the driver.
     */
    public static Connection getConnection (
            String           sDriver,
            String           sUrl,
            String           sUsername,
            String           sPassword,
            String []        classpath)throws RepositoryException{
    	return getConnection(sDriver,sUrl,sUsername,sPassword,classpath,false);
    }

    /**
     * For driver d.Drv and classpath {"a.jar","b.jar"} the key is [d.Drv, a.jar, b.jar]; list
     * equality is ordered, so reordered jars miss the cache, while a null and an empty classpath
     * share the key [d.Drv].
     */
    private static List<String> cacheKey(String sDriver, String[] classpath) {
        List<String> key = new ArrayList<String>();
        key.add(sDriver);
        if (classpath != null)
            key.addAll(Arrays.asList(classpath));
        return key;
    }

}
