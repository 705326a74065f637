package com.mellano.aif.repository.customization;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import com.mellano.aif.repository.customization.SdkFileEntryFile.EntryType;

/**
 * Utility class for handling SDK archives </br>
 *
 *
 */
public class SdkFile extends File{

	/**
	 * A File that stands for a jar archive and reports itself as a directory, so its entries can
	 * be browsed with the File API.
	 */
	static final long serialVersionUID  = -4307241460372863775L;
	
	/**
	 * Manifest main attribute written by createSdkManifest and read by getCustomizationLevel.
	 */
	public static final String CUSTOMIZATION_LEVEL_PN = "MellanoCustomizationLevel";

	/**
	 * default customization level (unset)<br/>
	 */
	@SuppressWarnings("PMD")	
	public final int CUST_LEVEL_UNSET = 0xbead;
	
	/**
	 * the archive to look in<br/>
	 */
	protected JarFile archive = null;
	
	/**
	 * loaded directories names<br/>
	 */
	protected Set<String> directories = null;

	/**
	 * Instantiates a new SdkFile based on an existing SDK file. A directory will result in an
	 *  IllegalArgumentException</br>
	 * 
	 * @param sdkFileName	the file that is to load
	 * @throws IOException	in case the input file could not be read
	 * @see File#File(File, String)
	 */
	public SdkFile(String sdkFileName) throws IOException {
		this(new File(sdkFileName));
	}

	/**
	 * Instantiates a new SdkFile based on an existing SDK file. A directory will result in an
	 *  IllegalArgumentException</br>
	 * 
	 * @param sdkFile	the file that is to load
	 * @throws IOException	in case the input file could not be read
	 * @see File#File(File, String)
	 */
	public SdkFile(File sdkFile) throws IOException {
		this(sdkFile,true);
	}

	/**
	 * Instantiates a new SdkFile based on an existing SDK file. A directory will result in an
	 *  IllegalArgumentException</br>
	 * 
	 * @param sdkFile	the file that is to load
	 * @param verify 	this parameter is passed to JarFile constructor
	 * @throws IOException	in case the input file could not be read
	 * @see File#File(File, String)
     * @see JarFile#JarFile(File, boolean)
	 */
	public SdkFile(File sdkFile, boolean verify) throws IOException {
		// The File path is the canonical path. A directory is rejected because the object must
		// wrap an archive.
		super(sdkFile.getCanonicalPath());
		if(sdkFile.getCanonicalFile().isDirectory())
			throw new IllegalArgumentException("Not a valid archive");
		// This JarFile backs every entry lookup and listing.
		archive = new JarFile(this.getCanonicalFile(),verify);
		loadArchiveDirs();
	}

	/**
	 * Instantiates a new SdkFile based on the directory content.</br>
	 * if 'sdkFile' exists it'll be overwritten. 
	 * 
	 * @param sdkFile the SDK file that is to build (will be replaced if exists)
	 * @param repositoryRoot the root of the repository to create the SDK from 
	 * @param customizationLevel the level of customization of this SDK (can be obtained from the repository itself)
	 * @throws IOException in case the file exists and cannot be replaced or in case of problems reading the repository content
	 */
	protected SdkFile(File sdkFile, File repositoryRoot, int customizationLevel) throws IOException {
		this(sdkFile,repositoryRoot, customizationLevel, null);
	}
	
	/**
	 * Instantiates a new SdkFile based on the directory content. Only files with one of the given extensions
	 * are added into the SDK</br>
	 * if 'sdkFile' exists it'll be overwritten. 
	 * 
	 * @param sdkFile the SDK file that is to build (will be replaced if exists)
	 * @param repositoryRoot the root of the repository to create the SDK from
	 * @param customizationLevel the level of customization of this SDK (can be obtained from the repository itself)
	 * @param fileExtensions the array of file extensions that should be added into the SDK
	 * @throws IOException in case the file exists and cannot be replaced or in case of problems reading the repository content
	 */
	protected SdkFile(File sdkFile, File repositoryRoot, int customizationLevel, String[] fileExtensions) throws IOException {
		// Extensions are matched without the leading dot, e.g. "xml" not ".xml". A null array
		// keeps every file.
		super(sdkFile.getCanonicalPath());
		if(!repositoryRoot.getCanonicalFile().isDirectory())
			throw new IllegalArgumentException("Not a directory");
		boolean succeeded = false;
		Set<String> fileExtensionsSet = null;
		if(fileExtensions != null)
			fileExtensionsSet = new HashSet<String>(Arrays.asList(fileExtensions));
		try{
	    		buildSdkFile(this, repositoryRoot, customizationLevel, fileExtensionsSet);
	    		succeeded = true;
		}finally{
			// A partly written archive is deleted and the exception propagates. The JarFile is
			// opened only after a complete build.
			if(!succeeded) delete();
		}
		archive = new JarFile(this.getCanonicalFile());
		loadArchiveDirs();
	}
	
	@Override
	public boolean isDirectory() {
		// Always true, so File-based walkers descend into the archive's entries.
		return true;
	}
	
	@Override
	public String[] list(){
		String[] res = list((FilenameFilter)null);
		
		return res;
	}
	
	@Override
	public String[] list(FilenameFilter filter){
		File[] files = listFiles(filter);
		int len = files == null ? 0 : files.length;
		String[] res = new String[len];
		for(int i = 0; i<len ; i++)
			res[i] = files[i].getName();
		
		return res;
	}
	
	@Override
	public File[] listFiles(){
		File[] res = listFiles((FileFilter)null);
		
		return res;
	}
	
	@Override
	public File[] listFiles(FileFilter filter){
		File[] res = null;
		try {
			// Lists the archive root. Any failure is printed and yields an empty array, never
			// null.
			SdkFileEntryFile root = new SdkFileEntryFile(this,archiveRootName(), EntryType.DIR);
			res = listFiles(root, filter);
		} catch(Exception ex){
			ex.printStackTrace();
			res = new File[0];
		}
		
		return res;
	}
	
	@Override
	public File[] listFiles(FilenameFilter filter){
		File[] res = null;
		try {
			SdkFileEntryFile root = new SdkFileEntryFile(this,archiveRootName(), EntryType.DIR);
			res = listFiles(root, filter);
		} catch(Exception ex){
			ex.printStackTrace();
			res = new File[0];
		}
		
		return res;
	}
	
	/**
	 * Fetches the type of the entry inside this archive denoted by the parameter name
	 * @param name	the name of the entry which type is to be retrieved
	 * @return the type of the entry
	 * @throws FileNotFoundException in case the entry was not found 
	 */
	public EntryType getEntryType(String name) throws FileNotFoundException{
		
		while(name.endsWith("/")) name = name.substring(0, name.length()-1);
		
		// Trailing slashes are stripped first, so "config" and "config/" both resolve to DIR.
		// Directories are checked before file entries.
		if(directories.contains(name))
			return EntryType.DIR;
		
		ZipEntry entry = fetchEntry(name);
		
		if(entry != null)
			return EntryType.FILE;
		
		throw new FileNotFoundException(name);
	}
	
	/**
	 * fetches a File that point to the given entry
	 * @param name
	 * @return a File pointing to the entry
	 * @throws FileNotFoundException in case the entry was not found
	 * @throws IOException 
	 */
	public SdkFileEntryFile getEntryFile(String name) throws FileNotFoundException, IOException {
		// Directory names get a trailing slash, e.g. "config" becomes "config/".
		EntryType type = getEntryType(name);

		if(type == EntryType.DIR)
			if( !name.endsWith("/") )
				name += "/"; // ease up client handling
				
		SdkFileEntryFile res = new SdkFileEntryFile(this,name);
		
		return res;
	}
		
	/**
	 * Fetches the current customization level of this SDK</br>
	 * In case of error or absence of such info - CUST_LEVEL_UNSET is returned </br>
	 * 
	 * @return int
	 */
	public int getCustomizationLevel(){
		int level = CUST_LEVEL_UNSET ;
		
		try {
			
			// A missing manifest or attribute, or a non-numeric value, yields CUST_LEVEL_UNSET.
			// Callers must compare against it rather than use it as a level.
			String levelStr = archive.getManifest().getMainAttributes().getValue(CUSTOMIZATION_LEVEL_PN);
			if(levelStr != null )
				level = Integer.parseInt(levelStr);
			
		} catch (Exception nfex) {
			nfex.printStackTrace();
		}
		
		return level;
	}
	
	/**
	 * Determines whether the given entry name exists within the SDK file
	 * @param name the name of the entry test for existence
	 * @return <pre>true</pre> in case the entry with the given name is a directory or a file
	 */
	public boolean contains(String name) {
		// True for both files and directories. The root name "" is always in directories, so it
		// always counts as contained.
		boolean res;
		try{
			getEntryType(name);
			res = true;
		}catch(FileNotFoundException fex){
			res = false;
		}
		
		return res;
	}

	
	/**
	 * loads the directories in the archive<br/>
	 */
	protected void loadArchiveDirs() {
		// Paths are stored without a trailing slash. The root name is always present.
		directories = new HashSet<String>();
		directories.add(archiveRootName());
		Enumeration<JarEntry> entryEnum = archive.entries();
		while(entryEnum.hasMoreElements()){
			JarEntry entry = entryEnum.nextElement();
			String name = entry.getName();
			if ("META-INF".equals(name))
				continue; // internal dir
			int inx = name.lastIndexOf('/');
			// Adds every ancestor, e.g. "a/b/c.xml" adds "a/b" and then "a". The climb stops at
			// the first ancestor already known.
			while(inx > -1 && !directories.contains(name)){
				String path = name.substring(0, inx);
				directories.add(path);
				name = path;
				inx = name.lastIndexOf('/');
			}
		}
	}

	/**
	 * the method delegate implementation of the corresponding method in since java File does not support a mechanism
	 * of an 'open-ended' folder - only those existing in the file system.</br> 
	 * 
	 * @see File#list(FilenameFilter)
	 * @see #list(FilenameFilter)
	 */
	protected String[] list(File dir, FilenameFilter filter){
		File[] files = listFiles(dir, filter);
		int len = files == null ? 0 : files.length;
		String[] res = new String[len];
		for(int i = 0; i<len ; i++)
			res[i] = files[i].getName();
		
		return res;
	}
	
	/**
	 * the method delegate implementation of the corresponding method in since java File does not support a mechanism
	 * of an 'open-ended' folder - only those existing in the file system.</br> 
	 * 
	 * @see File#list(FileFilter)
	 * @see #list(FileFilter)
	 */
	protected String[] list(File dir, FileFilter filter){
		File[] files = listFiles(dir, filter);
		int len = files == null ? 0 : files.length;
		String[] res = new String[len];
		for(int i = 0; i<len ; i++)
			res[i] = files[i].getName();
		
		return res;
	}
	
	/**
	 * the method delegate implementation of the corresponding method in since java File does not support a mechanism
	 * of an 'open-ended' folder - only those existing in the file system.</br> 
	 * 
	 * @see File#listFiles(FileFilter)
	 * @see #listFiles(FilenameFilter)
	 */
	protected File[] listFiles(File dir, final FilenameFilter filter){
		// Adapts the name filter, which then receives the listed directory and the entry's full
		// path.
		File[] files = listFiles(dir, filter == null ? null : new FileFilter(){
			@Override
			public boolean accept(File pathname) {
				return filter == null || filter.accept(dir, pathname.getPath());
			}
		});
		return files;
	}

	/**
	 * the method delegate implementation of the corresponding method in since java File does not support a mechanism
	 * of an 'open-ended' folder - only those existing in the file system.</br> 
	 * 
	 * @see File#listFiles(FileFilter)
	 * @see #listFiles(FileFilter)
	 */
	protected File[] listFiles(File dir, FileFilter filter){
		// A null dir or a non-directory entry gives an empty array. A plain File uses
		// File.listFiles.
		if(dir == null)
			return new File[0];
		if(!(dir instanceof SdkFileEntryFile))
			return dir.listFiles(filter);
		if(!dir.isDirectory()) 
			return new File[0];
		
		SdkFileEntryFile sdkdir = (SdkFileEntryFile) dir;
		String path = sdkdir.getEntryPath();
		// Children come from both the directory set, which covers folders with no explicit entry,
		// and the jar entries. The TreeMap keyed by entry path removes duplicates and sorts the
		// result.
		SortedMap<String,File> foundMap = new TreeMap<String,File>();
		Iterator<String> itr = directories.iterator();
		while(itr.hasNext()){
			String dirName = itr.next();
			SdkFileEntryFile entry = isDirectlyContained(path, dirName, filter);
			if(entry != null)
				foundMap.put(entry.getEntryPath(), entry);
		}
		
		Enumeration<JarEntry> _jarEntries = archive.entries();
		while(_jarEntries.hasMoreElements()){
			JarEntry jarEntry = _jarEntries.nextElement();
			String entryName = jarEntry.getName();
			SdkFileEntryFile entry = isDirectlyContained(path, entryName, filter);
			if(entry != null)
				foundMap.put(entry.getEntryPath(), entry);
		}
		
		// At the archive root the META-INF directory is dropped from the listing.
		if(path.endsWith(archiveRootName())) foundMap.remove("META-INF/");
		
		File[] result = foundMap.values().toArray(new File[0]);
		
		return result;
	}

	/**
	 * determines whether the entry denoted by 'entry' is directly contained by the directory represented by 'path' and subsequently 
	 * accepted by 'filter'<br/>
	 * @param path	the path segment of the parent or containing directory
	 * @param entry	the entry name, can be both directory or file path segment
	 * @param filter the filter to filter out the files 
	 * @return <pre>SdkFileEntry</pre> the file that was accepted by 'path' and filter or null in case the entry is not accepted
	 */
	protected SdkFileEntryFile isDirectlyContained(String path, String entry, FileFilter filter){
		SdkFileEntryFile result = null;
		
		// check the case of initially loading 'our' own directory 
		if( entry == null || 
				path.endsWith(entry) ||
				!entry.startsWith(path)
				)
			return result;
		
		String relative = entry.substring(path.length());
		
		int inx = relative.indexOf("/");
		
		// With path "config/", "config/a.xml" and "config/sub/" are direct children, but
		// "config/sub/b.xml" is not.
		if( inx != -1 && inx != relative.length()-1){
			return result;
		}
		
		try {
			if( !entry.endsWith("/") && getEntryType(entry) == EntryType.DIR )
				entry += "/"; // ease up client handling
				
		    result = new SdkFileEntryFile(this,entry);
		    
		} catch (IOException ioex) {
			//path itself has not been found
			ioex.printStackTrace();
			return result;
		}
		
		if( filter != null && !filter.accept(result))
			result = null; // not a valid entry
		
		return result ;
	}
	
	/**
	 * tries to locate the file entry in the archive<br/>
	 * 
	 * @param name the name of the entry to look for
	 * @return 
	 * <pre>ZipEntry</pre>the entry corresponding to 'name' or <b>null</b> in case there's no such entry
	 */
	protected ZipEntry fetchEntry(String name) {
			
		// Returns null when the archive has no such entry.
		ZipEntry entry = archive.getEntry(name);
		
		return entry;
	}
	
	/**
	 * Defines how the root entry is to be represented in a Zip entry. </br>
	 * By default its root path is referred by empty entry name
	 * 
	 * @return the string constant that denotes the name of the JAR entry that corresponds to the 'root' of the archive.  
	 */
	protected String archiveRootName(){
		// Name of the root entry used by the directory set and by listings. Subclasses may
		// override it.
		return "";
	}
	
	@SuppressWarnings("javadoc")
	protected String defaultManifestFileName() {
		// Resolved by getClass().getResource relative to the runtime class's package.
		return "default.manifest";
	}
	
	@SuppressWarnings("javadoc")
	protected void buildSdkFile(File sdkFile, File repositoryRoot, int customizationLevel, Set<String> knownExtensions) throws IOException {
		
		// Both paths are canonical so that addFileEntry can strip the root prefix from each
		// entry's canonical path.
		repositoryRoot = repositoryRoot.getCanonicalFile();
		sdkFile = sdkFile.getCanonicalFile();
		sdkFile.createNewFile();

		// The manifest is built before the stream opens, and the stream truncates any existing
		// archive.
		Manifest manifest = createSdkManifest(sdkFile, repositoryRoot, customizationLevel);
		
		BufferedOutputStream baos = new BufferedOutputStream( new FileOutputStream(sdkFile) );
		JarOutputStream jos = new JarOutputStream(baos, manifest);
		try{
			// In the sorted set a parent path sorts before its children, so directory entries are
			// written before their contents.
			Set<File> filesList = new TreeSet<File>();
			deepSearch(repositoryRoot, knownExtensions, filesList);
			
			// Without this the root itself would become an entry "/".
			filesList.remove(repositoryRoot); //prevent self inclusion
			
			Iterator<File> itr = filesList.iterator();
			while(itr.hasNext()){
				File entry = itr.next();
				this.addFileEntry(jos, repositoryRoot, entry);
			}
			
			jos.finish();
			jos.close();
		}finally{
			// The stream is closed even when copying a file fails.
			try{
				jos.close();
			}catch(Throwable th){
				th.printStackTrace();
			}
		}
	}
	
	@SuppressWarnings("javadoc")
	protected boolean deepSearch(File path, Set<String> knownExtensions, Set<File> output){
		// A directory is added only when some file below it was added, so directories with no kept
		// files get no entry. "README" and "x." both have the empty extension.
		boolean wasadded = false;
		
		if(path.isDirectory() && !(path instanceof SdkFileEntryFile)){
			File[] children = path.listFiles();
			int len = children == null ? 0 : children.length;
			for(int i = 0; i< len ; i++){
				wasadded |= deepSearch(children[i], knownExtensions, output);
			}
		}else if(path.isFile()) {
			String name = path.getName();
			int extInx = name.lastIndexOf('.');
			String ext = extInx == -1 || extInx == name.length() ? "" : name.substring(extInx+1);
			wasadded = knownExtensions == null || knownExtensions.contains(ext);
		}
		if(wasadded)
			output.add(path);
		
		return wasadded;
	}

	@SuppressWarnings("javadoc")
	protected void addFileEntry(JarOutputStream jos, File repositoryRoot, File entryFile)
																throws IOException {
	
	String rootName = repositoryRoot.getCanonicalPath();
	String entryName = entryFile.getCanonicalPath();
	// Entries must lie under the root. For example, /r/config/a.xml under /r becomes
	// "config/a.xml", with '/' separators on every platform and "/" appended for directories.
	if( !entryName.startsWith(rootName) )
		throw new IllegalArgumentException("unexpected entry: " + entryName + " in directory " + rootName);
	String relativeName = entryName.substring(rootName.length()).replace(File.separatorChar, '/');
	
	if(relativeName.startsWith("/"))
		relativeName = relativeName.substring(1);
	if(entryFile.isDirectory())
		relativeName += "/";
	JarEntry jarentry = new JarEntry(relativeName);
	jos.putNextEntry(jarentry);
	if(entryFile.isFile()){
		BufferedInputStream bis = new BufferedInputStream( new FileInputStream(entryFile) );
		for(int ch = bis.read(); ch!=-1 ; ch = bis.read() )
			jos.write(ch);
		bis.close();
	}
	jos.closeEntry();
	
}

	/**
	 * creates a manifest to be used for the sdk archive creation. Subclasses can override this for any MANIFEST properties.
	 *  
	 * @param sdkFile the SDK file that has been build based on the repositoryRoot directory 
	 * @param repositoryRoot the repository from where the SDK file was built (while still available)
	 * @param customizationLevel the level of customization of this SDK
	 * @return <pre>Manifest</pre> an object that has all set of attributes that this SDK should have
	 * @see See {@link #CUSTOMIZATION_LEVEL_PN} an attribute that should be set
	 */
	protected Manifest createSdkManifest(File sdkFile, File repositoryRoot, int customizationLevel) {
		// Defaults come from the resource, and a failure to read them is printed and ignored.
		Manifest manifest = new Manifest();
		URL defManifest = getClass().getResource(this.defaultManifestFileName());
		if(defManifest != null)
			try {
				manifest.read(defManifest.openStream());
			} catch (Exception e) {
				System.out.println("Ignorring failure:");
				e.printStackTrace();
			}
			
		Attributes attributes = manifest.getMainAttributes();
		// Set after the defaults are read, so this level replaces any level in the default
		// manifest.
		attributes.putValue(CUSTOMIZATION_LEVEL_PN, Integer.toString(customizationLevel));
		return manifest;
	}
	
	@SuppressWarnings("javadoc")
	@Override
	public URI toURI(){
		// File.toURI appends "/" because isDirectory() is true. It is removed so the archive URI
		// names the file itself.
		String s = super.toURI().toString();
		if(s.endsWith("/")) s = s.substring(0, s.length()-1);
		URI res = URI.create(s);
		return res;

	}
	
	@SuppressWarnings("javadoc")
	@Override
	public URL toURL() throws MalformedURLException{
		// Built from toURI, so the URL has no trailing slash either.
		URI uri = this.toURI();
		URL res = new URL(uri.toASCIIString());
		return res;
	}
	
}
