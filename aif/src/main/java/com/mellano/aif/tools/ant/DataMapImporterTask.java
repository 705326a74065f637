/*
 * Ant task that checks its attributes and the listed DAT files, then imports those files into a
 * FileRepository through a DataMapImporter and logs the importer's result message. A missing
 * repository directory or an empty file list stops the build, while a missing individual file only
 * produces a warning.
 */
package com.mellano.aif.tools.ant;

import com.mellano.aif.LStr;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.tools.DataMapImporter;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Path;

/**
 * ANT task for importing .DAT files, building a data map XML file
 * and storing it in the file repository.  
 */
public class DataMapImporterTask extends Task
{
	private String fileRepositoryDir;
	private String packageName;

	private Path datFiles = null;

	public String getFileRepositoryDir()
	{
		return fileRepositoryDir;
	}

	public void setFileRepositoryDir(String fileRepositoryDir)
	{
		this.fileRepositoryDir = fileRepositoryDir;
	}

	public String getPackageName()
	{
		return packageName;
	}

	public void setPackageName(String pkgName)
	{
		this.packageName = pkgName;
	}

	public void addConfiguredDatFiles(Path path)
	{
		this.datFiles = path;
	}

	public void execute() throws BuildException
	{

		// Starts empty, so a task without a datFiles element reaches the errNoDatFile check
		// instead of failing on null.
		String[] datFileNames = new String[0];

		try
		{
			if (datFiles != null)
			{
				datFileNames = datFiles.list();
			}

			// validate packageName (allow only [a-zA-Z0-9_\.]*)
			if (packageName != null && packageName.length() > 0 && !packageName.matches("[a-zA-Z0-9_\\.]*"))
				throw new BuildException(LStr.make("errInvPackageName", packageName).toString());

			// validate fileRepositoryDir (required)
			if (fileRepositoryDir == null || fileRepositoryDir.length() == 0)
				throw new BuildException(LStr.make("errNoFileRep").toString());

			// validate datFileNames (required)
			if (datFileNames == null || datFileNames.length == 0)
				throw new BuildException(LStr.make("errNoDatFile").toString());
			// check whether each DAT file exists (if not, print warning)
			else
			{
				// A missing file is logged but still included in the array given to the importer.
				File[] files = new File[datFileNames.length];
				for (int i = 0; i < datFileNames.length; i++)
				{
					files[i] = new File(datFileNames[i]);
					if (!files[i].exists())
						log(LStr.make("wrnDatNotExist", datFileNames[i]).toString());
				}

				// The repository is opened on the same directory that was checked above; the
				// importer's first constructor argument is null.
				FileRepository rep = new FileRepository(fileRepositoryDir);
				DataMapImporter importer = new DataMapImporter(null, packageName, rep);
				importer.setDatFiles(files);
				// importMaps returns a summary string, which is written to the Ant log at the
				// default level.
				String msg = importer.importMaps();
				log(msg);
			}
		}
		catch (Exception e)
		{
			// Validation BuildExceptions thrown inside the try are also printed and wrapped again.
			e.printStackTrace();
			throw (new BuildException(e));
		}
	}
}
