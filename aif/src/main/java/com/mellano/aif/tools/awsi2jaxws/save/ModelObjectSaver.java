/*
 * Queues model objects and, on saveAll, first copies the repository files of queued DataType,
 * Interface and Operation objects into a timestamped backup directory, then saves each queued
 * object through the FileRepository method for its type and empties the queue. saveCopy builds
 * each path with getMoPath and copies it with copyFile. Because the backup runs first, an
 * IOException while copying, such as a missing source file, stops saveAll before any object is
 * saved.
 */
package com.mellano.aif.tools.awsi2jaxws.save;

import com.mellano.aif.datamodel.AifProject;
import com.mellano.aif.datamodel.DataType;
import com.mellano.aif.datamodel.EnumType;
import com.mellano.aif.datamodel.ExceptionType;
import com.mellano.aif.datamodel.Identifiable;
import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.datamodel.ModelObject;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.repository.RepositoryException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Holds a list of model objects and saves them into a {@link FileRepository},
 * after copying the files they replace into a backup directory.
 */
public class ModelObjectSaver implements IModelObjectSaver {
	private static final String BAK_DIR_NAME = "awsi2jaxws_bak";
	
	
	private ArrayList<ModelObject> m_moList = null;
	
	public ModelObjectSaver() {
		m_moList = new ArrayList<ModelObject>();
	}
	
	@Override
	public void addModelObj(ModelObject model_obj) {
		m_moList.add(model_obj);
	}

	@Override
	public void saveAll(FileRepository frep) throws RepositoryException, IOException {

		//create a backup copy of the files about to be overwritten
		this.saveCopy(frep);

		//save each object through the repository call matching its type
		for (ModelObject mo : m_moList) {
			// Types are checked in this order and an object matching none of them is skipped; if a
			// save throws, the queue is not cleared.
			if(mo instanceof DataType) {
				frep.save((DataType)mo);
			} else if(mo instanceof ExceptionType) {
				frep.save((ExceptionType)mo);
			} else if(mo instanceof EnumType) {
				frep.save((EnumType)mo);
			} else if(mo instanceof com.mellano.aif.datamodel.Package) {
				frep.save((com.mellano.aif.datamodel.Package)mo);
			} else if(mo instanceof AifProject) {
				frep.save((AifProject)mo);
			} else if(mo instanceof Interface) {
				frep.save((Interface)mo);
			} else if(mo instanceof Operation) {
				frep.save((Operation)mo);
			}
		}
		
		//clear the list of saved Model Objects
		m_moList.clear();
	}

	/**
	 * Returns the live queue, the same list saveAll later clears.
	 */
	public ArrayList get_moList() {
		return m_moList;
	}

	public void set_moList(ArrayList list) {
		this.m_moList = list;
	}
	
	protected File saveCopy(FileRepository file_rep) throws IOException {
		return this.saveCopy(file_rep, null);
	}
	
	protected File saveCopy(FileRepository file_rep, String baseDir) throws IOException {
		// Date.toString with spaces turned into underscores and colons into hyphens, so the
		// directory name holds neither; for example 10:15:30 becomes 10-15-30.
		String currTime = Calendar.getInstance().getTime().toString();
		String timeStamp = currTime.replace(" ", "_").replace(":", "-");
		// When this system property is unset, File.separator is used.
		String fileSep = System.getProperty("file.seperator");
		if (fileSep == null) {
			fileSep = File.separator;
		}

		if (baseDir == null) {
			baseDir = System.getProperty("user.dir");
		}
		// The backup goes under baseDir (the working directory by default) in awsi2jaxws_bak and
		// then the stamp, mirroring the repository layout below it.
		String bakDirPath = baseDir + fileSep + BAK_DIR_NAME + fileSep + timeStamp;
		
		File bakDir = new File(bakDirPath);
		String sourceFilePathRoot = file_rep.getRoot().getAbsolutePath();
		String targetFilePathRoot = bakDir.getAbsolutePath();
		String sourceFilePath = null;
		String targetFilePath = null;
		
		for (ModelObject mo : m_moList) {
			if (mo instanceof DataType) {
				sourceFilePath = getMoPath(sourceFilePathRoot, fileSep, mo) + "." + "type";
				targetFilePath = getMoPath(targetFilePathRoot, fileSep, mo) + "." + "type";
			} else if (mo instanceof Interface) {
				sourceFilePath = getMoPath(sourceFilePathRoot, fileSep, mo) + "." + "intf";
				targetFilePath = getMoPath(targetFilePathRoot, fileSep, mo) + "." + "intf";
			} else if (mo instanceof Operation) {
				sourceFilePath = getMoPath(sourceFilePathRoot, fileSep, mo) + "." + "oper";
				targetFilePath = getMoPath(targetFilePathRoot, fileSep, mo) + "." + "oper";
			} else {
				// Other model object types get no backup copy.
				continue;
			}
			if ((sourceFilePath != null) && (targetFilePath != null)) {
				copyFile(new File(sourceFilePath), new File(targetFilePath));
			}
		}
		
		return bakDir;
	}

	/**
	 * Maps an object to a path without extension: its id, or its name if it is not Identifiable,
	 * with dots turned into separators under root, plus the name as a last segment for an
	 * Interface. For example, root /r and id a.b.C give /r/a/b/C, and an Interface named Foo gives
	 * /r/a/b/C/Foo.
	 */
	private String getMoPath(String root, String separator, ModelObject mo) {
		String moId = null;
		
		if (mo instanceof Identifiable) {
			moId = ((Identifiable) mo).getId();
		} else {
			moId = mo.getName();
		}
		String suffix = "";
		if (mo instanceof Interface) {
			suffix = (separator + mo.getName());
		}

		return root + separator + moId.replace(".", separator) + suffix;
	}

	private static void copyFile(File sourceFile, File targetFile) throws IOException {
		if ((sourceFile == null) || (targetFile == null)) {
			return;
		}
		File targetDir = targetFile.getParentFile();
		// Parent directories are created first; the source is then read in 1024-byte chunks, and
		// both streams are closed even if a read or write fails.
		targetDir.mkdirs();
		BufferedInputStream in = null;
		byte[] data = new byte[1024];

		in = new BufferedInputStream(new FileInputStream(sourceFile), data.length);
		try {
			OutputStream out = new FileOutputStream(targetFile);
			try {
				int count;
				while ((count = in.read(data, 0, data.length)) != -1) {
					out.write(data, 0, count);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
