package com.mellano.aif.tools.ant;

import com.mellano.aif.tools.java2jaxws.Main;
import com.mellano.aif.util.StringHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Java2JaxwsTask is an Ant task for generating a Web Service and artifacts
 * from a POJO Java Class.
 */
public class Java2JaxwsTask extends Task
{


   //fully qualified name of Java class from which to generate service
   private static final String ARG_class = "-class";
   /**
    * Each ARG_ constant is the command-line flag for the field declared right after it.
    */
   private String pojoName = null;
   //name of Session Bean JNDI binding for POJO
   private static final String ARG_jndi = "-jndi";
   private String jndiName = null;
   //Session Bean remote interface name
   private static final String ARG_remote = "-remote";
   private String remoteName = null;
   //Session Bean home interface name
   private static final String ARG_home = "-home";
   private String homeName = null;
   //Session Bean impl interface name
   private static final String ARG_impl = "-impl";
   private String implName = null;
   //deployment descriptor (ejb-jar.xml (full path) inc. resource binding of Bean)
   private static final String ARG_desc = "-desc";
   private String descPath = null;
   //path to directory where all deployment descriptor files will be found
   private static final String ARG_descdir = "-descdir";
   private String descDir = null;
   //fully qualified path to the repository top level dir
   private static final String ARG_rep = "-rep";
   private String repPath = null;
   //output directory
   private static final String ARG_out = "-out";
   private String outPath = null;
   //config file
   private static final String ARG_conf = "-conf";
   private String confPath = null;
   /**
    * Should java2jaxws fail if attempting to create a web service
    * for a class that is overloaded (has more than one method with the same name).
    */
   private static final String ARG_failOnOverloaded = "-failOnOverloaded";
   /**
    * Defaults to false, and then the flag is left out of the argument list entirely.
    */
   private boolean failOnOverloaded = false;

   /**
    * Turns the set attributes into a command line and runs the java2jaxws Main in the same JVM.
    */
   public void execute()
      throws BuildException
   {

      try
      {

         // Each set attribute adds its flag followed by its value. Attributes that
         // StringHelper.isStrNull reports as unset are left out altogether.
         List<String> argList = new ArrayList<String>();

         // The order is fixed by these blocks, not by the build file. For example, pojo "a.B" and
         // out "gen" give {"-class", "a.B", "-out", "gen"}.
         if (!StringHelper.isStrNull(pojoName))
         {
            argList.add(ARG_class);
            argList.add(pojoName);
         }
         if (!StringHelper.isStrNull(jndiName))
         {
            argList.add(ARG_jndi);
            argList.add(jndiName);
         }
         if (!StringHelper.isStrNull(remoteName))
         {
            argList.add(ARG_remote);
            argList.add(remoteName);
         }
         if (!StringHelper.isStrNull(homeName))
         {
            argList.add(ARG_home);
            argList.add(homeName);
         }
         if (!StringHelper.isStrNull(implName))
         {
            argList.add(ARG_impl);
            argList.add(implName);
         }
         if (!StringHelper.isStrNull(descPath))
         {
            argList.add(ARG_desc);
            argList.add(descPath);
         }
         if (!StringHelper.isStrNull(descDir))
         {
            argList.add(ARG_descdir);
            argList.add(descDir);
         }
         if (!StringHelper.isStrNull(repPath))
         {
            argList.add(ARG_rep);
            argList.add(repPath);
         }
         if (!StringHelper.isStrNull(outPath))
         {
            argList.add(ARG_out);
            argList.add(outPath);
         }
         if (!StringHelper.isStrNull(confPath))
         {
            argList.add(ARG_conf);
            argList.add(confPath);
         }
         if (failOnOverloaded)
         {
            // A bare switch with no value, added only when true.
            argList.add(ARG_failOnOverloaded);
         }

         //call java2jaxws main
         String[] args = new String[argList.size()];
         argList.toArray(args);
         Main.main(args);

      }
      catch (BuildException be)
      {
         // A BuildException is passed on as is so it is not wrapped twice. Any other exception is
         // wrapped.
         throw be;
      }
      catch (Exception e)
      {
         throw new BuildException(e);
      }
   }

   public String getPojo()
   {
      return pojoName;
   }

   /**
    * Attribute names differ from the field and flag names. The attribute "pojo" sets pojoName and
    * becomes "-class"; "rep", "out" and "conf" likewise feed "-rep", "-out" and "-conf".
    */
   public void setPojo(String pojoName)
   {
      this.pojoName = pojoName;
   }

   public String getJndi()
   {
      return jndiName;
   }

   public void setJndi(String jndiName)
   {
      this.jndiName = jndiName;
   }

   public String getRemote()
   {
      return remoteName;
   }

   public void setRemote(String remoteName)
   {
      this.remoteName = remoteName;
   }

   public String getHome()
   {
      return homeName;
   }

   public void setHome(String homeName)
   {
      this.homeName = homeName;
   }

   public String getImpl()
   {
      return implName;
   }

   public void setImpl(String implName)
   {
      this.implName = implName;
   }

   public String getDesc()
   {
      return descPath;
   }

   public void setDesc(String descPath)
   {
      this.descPath = descPath;
   }

   public String getDescDir()
   {
      return descDir;
   }

   public void setDescDir(String descDir)
   {
      this.descDir = descDir;
   }

   public String getRep()
   {
      return repPath;
   }

   public void setRep(String repPath)
   {
      this.repPath = repPath;
   }

   public String getOut()
   {
      return outPath;
   }

   public void setOut(String outPath)
   {
      this.outPath = outPath;
   }

   public String getConf()
   {
      return confPath;
   }

   public void setConf(String confPath)
   {
      this.confPath = confPath;
   }

   public boolean isFailOnOverloaded()
   {
      return failOnOverloaded;
   }

   public void setFailOnOverloaded(boolean failOnOverloaded)
   {
      this.failOnOverloaded = failOnOverloaded;
   }

}
