/*
 * Presents one entry inside an SDK archive as a java.io.File, so code that walks files can browse
 * the archive's contents. The File superclass is built on the archive's canonical path, while
 * entryPath names the entry inside it. Listing, entry-type lookup and parent resolution are handed
 * back to the owning SdkFile. canWrite, createNewFile, delete and both setWritable overloads
 * return false. Paths are composed from the archive location plus the slash-separated entry path,
 * and the external form is a jar: URL of the shape archive!/entry.
 */
package com.mellano.aif.repository.customization;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

public class SdkFileEntryFile extends File {
	static final long serialVersionUID = -5472407874108524617L;
	public static enum EntryType{FILE, DIR};
	protected SdkFile sdkArchive = null;
	protected String entryPath = null;	
	protected EntryType type = null;

	public SdkFileEntryFile(SdkFile sdkArchive, String entryPath) throws FileNotFoundException, IOException {
		this(sdkArchive, entryPath, EntryType.FILE);
		// FILE is passed to the other constructor first and then overwritten by the kind the
		// archive reports for this entry path.
		type = sdkArchive.getEntryType(entryPath);
	}

	protected SdkFileEntryFile(SdkFile sdkArchive, String entryPath, EntryType type) throws IOException {
		// The File part holds only the archive's canonical path, so two entries of one archive
		// differ only in the fields that equals compares after super.equals.
		super(sdkArchive.getCanonicalPath());
		this.sdkArchive = sdkArchive;
		this.entryPath = entryPath;
		this.type = type;
	}

	public String getName() {
		// Takes the last slash-separated segment after dropping one trailing slash: "lib/util/"
		// becomes "lib/util", lastIndexOf gives 3, and "util" is returned. A path with no slash
		// gives -1 and is returned whole.
		String name = (entryPath == null) ? "" : entryPath;
		if (name.endsWith("/"))
			name = name.substring(0, name.length()-1);
		int inx = name.lastIndexOf('/');
		name = (inx == name.length() - 1) ? name.substring(0, inx) : name.substring(inx+1); 
		return name;
	}

	public boolean canRead() {
		// Readability means only that the archive reports containing this entry path.
		return sdkArchive.contains(entryPath);
	}
	
	public boolean canWrite() {
		return false;
	}
	
	public boolean createNewFile() throws IOException {
		return false;
	}
	
	public boolean delete() {
		return false;
	}
	
	public File getAbsoluteFile() {
		return this;
	}

	/**
	 * Absolute and canonical paths report the archive file's location, not the entry's, while
	 * getAbsoluteFile and getCanonicalFile return the entry itself.
	 */
	public String getAbsolutePath() {
		return sdkArchive.getAbsolutePath();
	}
	
	public String getCanonicalPath() throws IOException {
		return sdkArchive.getAbsolutePath();
	}	

	public File getCanonicalFile() throws IOException {
		return this;
	}
	
	public String getPath() {
		// Example: archive "sdk.zip" and entry "lib/a/" give "sdk.zip/lib/a/"; the trailing slash
		// is cut and every '/' becomes the platform separator.
		String s = sdkArchive.getPath() + File.separatorChar + entryPath; 
		if (s.endsWith("/"))
			s = s.substring(0, s.length() - 1);
		s = s.replace('/', File.separatorChar);
		return s;
	}
	
	public String getEntryPath() {
		return entryPath;
	}
	
	public boolean isFile() {
		// Anything not marked DIR, including a null type, counts as a file.
		return !isDirectory();
	}
	
	public boolean isDirectory() {
		return this.type == EntryType.DIR;
	}
	
	public boolean setReadOnly() {
		return true;
	}
	
	public boolean setWritable(boolean writable, boolean ownerOnly){
		return false;
	}
	
	public boolean setWritable(boolean writable) {
		return false;
	}
	
	public String[] list() {
		// Casting null to FileFilter selects the FileFilter overload of the archive's list method.
		return sdkArchive.list(this, (FileFilter) null);
	}
	public String[] list(FilenameFilter filter) {
		return sdkArchive.list(this, filter);
	}
	
	
	public File[] listFiles(){
		return sdkArchive.listFiles(this, (FileFilter) null);
	}
	public File[] listFiles(FileFilter filter){
		return sdkArchive.listFiles(this, filter);
	}
	
	public File[] listFiles(FilenameFilter filter){
		return sdkArchive.listFiles(this, filter);
	}
	
	public String getParent() {
		// The path comes from getParentFile, so a top-level entry reports the archive's own path.
		File parent = getParentFile();
		String res = parent.getPath();
		return res;
	}
	
	public File getParentFile() {
		// Cuts the name and any trailing slash off the entry path: "lib/util/" (9 chars) minus
		// "util" (4) minus 1 keeps "lib/". A top-level "a.txt" leaves an empty string, and the
		// archive itself is the parent. The IOException is wrapped in an Error because
		// File.getParentFile declares no checked exceptions.
		String parentPath = entryPath.substring(0, entryPath.length() - getName().length() - (entryPath.endsWith("/") ? 1 : 0));
		try {
			File parent = (parentPath.length() > 0) ? sdkArchive.getEntryFile(parentPath) : sdkArchive;
			return parent;
		} catch (IOException ioex) {
			throw new Error(ioex);
		}
	}
	
	public String toString() {
		String s = null;
		try {
			URL url = toURL();
			s = url.toExternalForm();
		} catch (MalformedURLException malex) {
			// toString never throws; a malformed URL yields fixed placeholder text.
			s = "<failed to evaluate>";
		}
		return s;
	}
	
    public URI toURI() {
    	URI uri = null;
    	try {
    		URL url = toURL();
			uri = url.toURI();
		} catch (Exception e) {
	        e.printStackTrace();
		}
    	return uri;
    }
    
    public URL toURL() throws MalformedURLException {
    	// Example: archive URI "file:/opt/sdk.zip" becomes "jar:file:/opt/sdk.zip!" + "/" +
    	// "lib/a.jar". A URL that already starts with jar: is not prefixed again, and no extra
    	// slash is added when the entry path has one.
    	URL sdkUrl = new URL(sdkArchive.toURI().toASCIIString());
    	String s = sdkUrl.toString();
    	if (!s.startsWith("jar:")){
    		s = "jar:" + s;
    	}
    	s = s + "!";
    	if (!entryPath.startsWith("/"))
    		s += "/";
    	s += entryPath;
    	URL url = new URL(s);
    	return url;
    }
	
    public int hashCode() {
        final int prime = 31;
        // Mixes the archive-path hash from File with entryPath, archive and type, the same fields
        // that equals compares.
        int result = super.hashCode();
        result = prime * result + ((entryPath == null) ? 0 : entryPath.hashCode());
        result = prime * result + ((sdkArchive == null) ? 0 : sdkArchive.hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        return result;
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        SdkFileEntryFile other = (SdkFileEntryFile) obj;
        if (entryPath == null) {
            if (other.entryPath != null)
                return false;
        } else if (!entryPath.equals(other.entryPath))
            return false;
        if (sdkArchive == null) {
            if (other.sdkArchive != null)
                return false;
        } else if (!sdkArchive.equals(other.sdkArchive))
            return false;
        if (type == null) {
            if (other.type != null)
                return false;
        } else if (!type.equals(other.type))
            return false;
        return true;
    }

}
