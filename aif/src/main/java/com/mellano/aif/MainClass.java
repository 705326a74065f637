/*
 * Prints product, version, build date and build number from the jar manifest when the first
 * argument is -version. With any other argument, or none, it does nothing.
 */
package com.mellano.aif;

import java.io.File;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

public class MainClass {

    public static void main(String[] args)
    {
        if ((args.length >0) && (args[0].equals("-version")))
        {
          try
          {
        	  // This works only when the class path names exactly one jar file. A directory or a
        	  // multi-entry path makes opening fail, and the catch then reports the jar or
        	  // manifest as corrupted.
        	  JarFile jf = new JarFile(new File(System.getProperty("java.class.path")));

        	  Attributes attrs = jf.getManifest().getMainAttributes();

        	  StringBuffer strBuff = new StringBuffer();

        	  strBuff.append("Product:");
        	  // A missing attribute is appended as the text "null".
        	  strBuff.append(attrs.getValue("Mellano-Product"));
        	  strBuff.append(" Version:");
        	  strBuff.append(attrs.getValue("Mellano-Version"));
        	  strBuff.append(" Build-Date:");
        	  strBuff.append(attrs.getValue("Build-Date"));
        	  strBuff.append(" Build-Number:");
        	  strBuff.append(attrs.getValue("Build-Number"));
        	  System.out.println(strBuff.toString());
          }
          catch (Exception e)
          {
              e.printStackTrace();
              System.err.println(" Version information is not available. The jar file or manifest is corrupted");
          }
        }
    }

}
