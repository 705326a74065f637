package com.mellano.aif;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public final class AifVersion {

	protected static Class VER_CLASS = AifVersion.class;

	/**
	 * The leading separator is needed because a canonical root path has no trailing separator.
	 */
	protected static String META_FILE_PATH = File.separatorChar + "META-INF"+File.separatorChar+"MANIFEST.MF";
	protected static String VER_ATTR = "Mellano-Version";

	/**
	 * Returns the path to the parent directory for the VER_CLASS
	 *
	 * @return a String containing the path to the version directory.
	 *
	 * @exception IOException on IO error.
	 */

	private static String getRoot() throws IOException {

		String path = null;

		URL classesLocation = getClassLocationInClasspath();

		if (classesLocation != null){
			//pathToDrop should be reconstructed to expected classpath
			String pathToDrop = VER_CLASS.getPackage().getName();
			pathToDrop = pathToDrop.replace('.', File.separatorChar);

			try {
				// toURI decodes escapes such as %20. The fallback getPath keeps them encoded.
				path = new File(classesLocation.toURI()).getPath();
			} catch (Exception e) {
				path = classesLocation.getPath();
			}

			//for ibm websphere i need to remove file:// and get only the parent of the jar
			String dirtyPath =new File(path).getCanonicalPath();

			//remove the classpath from path, that end up with path to version dir Or to the jar dir if version
			int pos = dirtyPath.indexOf(pathToDrop);

			// The strip happens only when the package path occurs after index 0. For example
			// ".../classes/com/mellano/aif" becomes ".../classes/". A jar location does not
			// contain the package path and is kept as is.
			if ( pos > 0 ) {
				path = dirtyPath.substring(0,pos);
			}

			path = new File(path).getCanonicalPath();
		}

		return path;
	}

	/**
	 * get the location of the given class in the classpath *
	 *
	 * @return the URL for the class location
	 */
	private static URL getClassLocationInClasspath() {
		URL classesLocation = null;

		//on some network platform section/PD is null and throw NPE. if so get the URL of the package instead.
		try {
			// getCodeSource can be null, and the resulting exception is caught. The fallback is
			// the package resource URL, which includes the package directories that getRoot
			// strips.
			classesLocation = VER_CLASS.getProtectionDomain().getCodeSource().getLocation();
		} catch (Throwable t) { //just in case it fail for ibm.
			classesLocation = AifVersion.class.getResource("");
		}

		return classesLocation;
	}

	/**
	 * Returns the aif version string.
	 *
	 * @return version string or empty string on error.
	 */
	
	public static String getAifVersion() {
        String version = "";
		InputStream is = null;
		try {
			String root = getRoot();

			// A jar root reads the jar manifest. Any other root reads META-INF/MANIFEST.MF below
			// that directory.
			boolean isFromJar = root.endsWith(".jar");

            Manifest mf = null;

            if (isFromJar)
            {
                mf = new JarFile(root).getManifest();
            }
            else
            {
                String manifestPath = root+META_FILE_PATH;
                URL manifestURL = new File(manifestPath).toURI().toURL();

                is = manifestURL.openStream();

                mf = new Manifest(is);
            }
			Attributes attributes = mf.getMainAttributes();
			// This returns null when the attribute is absent. The empty string is returned only
			// when an exception occurs, including a null root.
			version= attributes.getValue(VER_ATTR);
		}
        catch (Throwable th)
        {
			//we catch any Throwable in order not to interfere with other systems
			System.out.println("AifVersion:"+th.toString());
		}
        finally
        {
        	if(is != null)
        	{
        		try {is.close();} catch (Throwable e) { }
        	}
        }

		return version;
	}


	//for test only
	public static void main(String [] args) throws Exception{
		String version = getAifVersion();
		System.out.println(version);
	}
}
