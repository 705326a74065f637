/*
 * Copies a WSDL and the schema and WSDL files it imports or includes into a temp folder, then
 * records in the importing context whether the WSDL was local or remote and which file later steps
 * should read. process copies the main WSDL, then copyIncludedFiles parses it with the AWSI
 * emitter and walks its WSDL imports and its schema imports and includes; nested WSDL imports are
 * parsed again and walked recursively through parseIncludedImportedTypes. Each referenced file is
 * resolved against the location of the WSDL that references it, copied into tempWsdlFolder, and
 * its new URI is appended to a list. A static map from original WSDL URI to temp folder is
 * replaced by each new instance and is read by copyWsdlFile and removeTempSourceWsdlFile after the
 * import.
 */
package com.mellano.aif.repository.importer;

import mellano.awsi.generator.toJava.AWSIEmitter;
import mellano.awsi.util.DirUtils;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.exception.WsdlParsingException;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.util.FileUtil;
import com.mellano.aif.util.WsdlTargetNamspaceParser;
import com.mellano.aif.util.WsdlUtil;
import com.ibm.wsdl.ImportImpl;
import com.ibm.wsdl.extensions.schema.SchemaImpl;
import com.ibm.wsdl.extensions.schema.SchemaImportImpl;
import com.ibm.wsdl.extensions.schema.SchemaReferenceImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.wsdl.Definition;
import javax.wsdl.Types;

/**
 * determine if wsdl is remote or local;
  if remote:
  1. copy file locally.
  2. try to copy all imports into the same temp directory recursively.
  3. set ctx to local wsdl file, remote: true.
 */
public class HandleWSDLLocationStep implements ImporterStep {

    /**
     * Shared by all instances: maps each original WSDL URI given to process to the temp folder its
     * files were copied into; the constructor replaces the map, so only locations recorded since
     * the latest instance was built can be found.
     */
    private static Map<URI,String> wsdl2Location = null;

    /**
     * Matched with lastIndexOf anywhere in a file name, not only as its extension.
     */
    private static final String SCHEMA_SUFFIX = "xsd";

    /**
     * Folder returned by FileUtil.getTempFolder when this step is built; the main WSDL copy and
     * both branches of copyWsdlReferencedFile write into it.
     */
    private String tempWsdlFolder = null;

    public HandleWSDLLocationStep() {
        this.tempWsdlFolder = FileUtil.getTempFolder();
        wsdl2Location = new HashMap<URI,String>();
    }

    public static Map<URI,String> getWsdlFilesLocations(){
        return wsdl2Location;
    }

    /**
     * The copy is made before the local or remote decision, so even a local WSDL gets a temp copy
     * with its imports beside it.
     */
    public void process(WSDLImportingContext ctx) throws Exception {
        URI wsdl = ctx.getWsdlFileOriginal();
        File localWsdl = FileUtil.copyFileInto(wsdl, tempWsdlFolder);
        copyIncludedFiles(wsdl);
        // local file
        if(wsdl.getAuthority()==null && wsdl.getHost()==null){
            // A URI with neither authority nor host, such as file:/w/a.wsdl, is local and later
            // steps read the original file rather than the temp copy.
            ctx.setWsdlFile(new File(wsdl));
            ctx.setRemote(false);
        }
        // remote file
        else{
            ctx.setRemote(true);
            // Remote case: later steps read the downloaded copy in tempWsdlFolder.
            ctx.setWsdlFile(localWsdl);
        }

        // Only the temp copy of the main WSDL is marked for deletion at JVM exit; the copied
        // imports stay until removeTempSourceWsdlFile deletes the folder.
        localWsdl.deleteOnExit();
        String wsdlName = ctx.getWsdlFile().getName();
        int pos = wsdlName.indexOf('.');
        wsdlName = wsdlName.substring(0, pos == -1 ? wsdlName.length() : pos);
        // choose the next step
        if (ctx.hasVendors()) {
            // With vendors set in the context the JAX-WS wsimport path runs next; otherwise the
            // AWSI class loader step does.
            ctx.setNextStep(new JaxWsParlimanaryImportStep());
        } else {
            ctx.setNextStep(new PrepareAWSIClassLoaderStep());
        }
        // Recorded last, so an exception earlier in process leaves no entry for this WSDL and the
        // static copy and remove helpers do nothing for it.
        wsdl2Location.put(wsdl, this.tempWsdlFolder);
    }

    /**
     * Should copy include and import files from temp wsdl location
     * @see <code>tempWsdlFolder</code>
     *
     *
     * @param wsdlLocation
     */
    protected void copyIncludedFiles(URI wsdlLocation) {
        if (wsdlLocation != null) {
            // Only a definition that reports a non-null services map is walked; a null definition
            // skips copying entirely.
            Definition def = retrieveImportedWsdlDefinition(wsdlLocation);
            if (def != null && def.getServices() != null) {
    	        //Copy all locally include files for this wsdl
            	parseIncludedImportedTypes(def, wsdlLocation);
    	    }
        }
    }           

    /**
     * Parses the WSDL with the AWSI emitter and returns the definition from its symbol table, or
     * null when none was built. A local URI goes through File so its path form becomes the URL;
     * any failure to form a URL becomes IllegalArgumentException. An IOException from the emitter
     * only prints a warning and falls through to the symbol table checks, while any other failure
     * is rethrown as IllegalArgumentException.
     */
    private Definition retrieveImportedWsdlDefinition(URI wsdlLocation) {
        boolean isLocalFile = (wsdlLocation.getAuthority()==null && wsdlLocation.getHost()==null);
		AWSIEmitter emitter = new AWSIEmitter();
        emitter.setOutputDir(FileUtil.getTempFolder());
	    emitter.setTimeout(0);
	    URL locationURL = null;
	
	    if (isLocalFile) {
	    	try { 
	    		locationURL = (new File(wsdlLocation)).toURL(); 
	    	} catch (Throwable t) {
	    		throw new IllegalArgumentException(LStr.make("errWsdlImpUriArg", wsdlLocation).toString()); 
	    	}
	    } else {
	    	try { 
	    		locationURL = wsdlLocation.toURL(); 
	    	} catch (Throwable t) {
	    		throw new IllegalArgumentException(LStr.make("errWsdlImpUriArg", wsdlLocation).toString()); 
	    	}
	    }
	
	    try {
		    String temp = locationURL.toExternalForm();
		    emitter.run(temp);
	    } catch (IOException ex) {
	    	System.out.println(LStr.make("wrnWsdlImpCopyFiles", ex.toString()).toString());
	    } catch (Throwable t) {
	    	t.printStackTrace();
	    	throw new IllegalArgumentException(LStr.make("errWsdlImpParse", wsdlLocation).toString());
	    }
	
	    if (emitter.getSymbolTable()==null) return null;
	    if (emitter.getSymbolTable().getDefinition()==null) return null;
	    return emitter.getSymbolTable().getDefinition();
    }

    /**
     * Walks one definition: first its WSDL-level imports with hasNestedWsdl true, so imported WSDL
     * files are parsed and walked too, then the imports and includes of each SchemaImpl in its
     * types section, all resolved against wsdlLocation.
     */
    private void parseIncludedImportedTypes(Definition def, URI wsdlLocation) {
		if (def.getImports() != null) {
			copyIncludedImportedFiles(def.getImports().values(), wsdlLocation, true);
		}

		Types types = def.getTypes();
		if (types == null || types.getExtensibilityElements() == null) {
			return;
		}
        List<?> wsdlTypesElement = def.getTypes().getExtensibilityElements();

		for (Iterator<?> typesIter = wsdlTypesElement.iterator(); typesIter.hasNext();) {
			Object obj = typesIter.next();

			// Other extensibility elements in the types section are skipped.
			if (obj instanceof SchemaImpl) {
				SchemaImpl typesSchema = (SchemaImpl) obj;
				Map<?,?> importsMap = typesSchema.getImports();

				if (importsMap != null && importsMap.size() > 0) {
					// In WSDL4J import maps hold a list per namespace, which the Collection branch
					// of copyIncludedImportedFiles unpacks; includes arrive as plain schema
					// references.
					copyIncludedImportedFiles(importsMap.values(), wsdlLocation, false);
				}

				List<?> includesList = typesSchema.getIncludes();
				if (includesList != null && includesList.size() > 0) {
					copyIncludedImportedFiles(includesList, wsdlLocation, false);
				}
			}
		}
	}

    @SuppressWarnings("unchecked")
    private void copyIncludedImportedFiles(Collection<?> importsOrIncludesCol, URI impWsdlSrcLocation, boolean hasNestedWsdl) {
		String schemaLocationFromWsdl = null;

		for (Iterator<?> importsOrIncludesIter = importsOrIncludesCol.iterator(); importsOrIncludesIter.hasNext();) {
			Object obj = importsOrIncludesIter.next();

			if (obj instanceof SchemaReferenceImpl) {
				schemaLocationFromWsdl = ((SchemaReferenceImpl) obj).getSchemaLocationURI();

				if (schemaLocationFromWsdl != null && !schemaLocationFromWsdl.equals("")) {
					copyWsdlReferencedFile(schemaLocationFromWsdl, impWsdlSrcLocation);
				}
			} else if (obj instanceof Collection) {
				for (Iterator<?> importIter = ((Collection) obj).iterator(); importIter.hasNext();) {
					Object obj1 = importIter.next();

					if (obj1 instanceof SchemaImportImpl) {
						schemaLocationFromWsdl = ((SchemaImportImpl) obj1).getSchemaLocationURI();

						if (schemaLocationFromWsdl != null && !schemaLocationFromWsdl.equals("")) {
							copyWsdlReferencedFile(schemaLocationFromWsdl, impWsdlSrcLocation);
						}
					} else if (obj1 instanceof ImportImpl) {
						schemaLocationFromWsdl = ((ImportImpl) obj1).getLocationURI();
						if (hasNestedWsdl && schemaLocationFromWsdl != null && schemaLocationFromWsdl.indexOf(".wsdl") != -1) {
							URI uri = null;
							
							// Both local: the location is made absolute and schemaLocationFromWsdl
							// keeps that absolute path for the copy below.
							if (pathIsLocal(schemaLocationFromWsdl) && pathIsLocal(impWsdlSrcLocation.toASCIIString())) {
								schemaLocationFromWsdl = getFullPathToSourceFileLocation(schemaLocationFromWsdl, impWsdlSrcLocation);
								uri = new File(schemaLocationFromWsdl).toURI();
							} else if (pathIsLocal(schemaLocationFromWsdl)) {
								uri = impWsdlSrcLocation.resolve(schemaLocationFromWsdl);
							} else {
								
								// Absolute remote location; if it cannot become a URI the trace is
								// printed and uri stays null.
								try {
									uri = new URL(schemaLocationFromWsdl).toURI();
								} 
								catch (URISyntaxException e) { 
									e.printStackTrace(); 
								} 
								catch (MalformedURLException e) {
									e.printStackTrace();
								}
							}
	
							WsdlTargetNamspaceParser parser = new WsdlTargetNamspaceParser();
							parser.setWsdlLocation(uri);
							parser.parse();

							Definition def = parser.getMainWsdlDef();
							if (def != null) {
								// Recursion passes the nested WSDL's own URI so its relative
								// references resolve against it.
								parseIncludedImportedTypes((Definition) def, uri);
							}
						}
						// Every WSDL import location, nested or not, is also copied as a file.
						if (schemaLocationFromWsdl != null && !schemaLocationFromWsdl.equals("")) {
							copyWsdlReferencedFile(schemaLocationFromWsdl, impWsdlSrcLocation);
						}
					}
				}
			}			
		}
	}

	/**
	 * Copy the xsd/local wsdl file to the temp generation folder so that the xsd/local wsdl file can be associated 
	 * with the generated client stubs later on.
	 * @param fileLoc
	 */
	private void copyWsdlReferencedFile(String fileLoc, URI impWsdlSrcLocation) {
		File source = null;
		
		// Both local: the source is resolved against the referencing WSDL's folder and copied with
		// DirUtils, and the recorded URI is the target file name inside tempWsdlFolder.
		if (pathIsLocal(fileLoc) && pathIsLocal(impWsdlSrcLocation.toASCIIString())) {
			fileLoc = getFullPathToSourceFileLocation(fileLoc, impWsdlSrcLocation);

			source = new File(fileLoc);
			File targetDir = new File(tempWsdlFolder);
			File targetFile = new File(targetDir + File.separator + getFileName(fileLoc));

			try {
				DirUtils.copy(source, targetDir);
			} catch (IOException e) {
				e.printStackTrace();
			}

			m_IncludedImportedFilesURIArray.add(targetFile.toURI());
		} else {
			try {
				URL remote = null;
				
				if (pathIsLocal(fileLoc)) {
					// If this is the case then the remote WSDL location included or imported a local file
					// I need to juggle some string manipulation magic around this to figure out the path to the
					// remote file
					String wsdlUriString = impWsdlSrcLocation.toASCIIString();
					String serviceLocation = wsdlUriString.substring(0, wsdlUriString.lastIndexOf("/"));
					String relativeFileLocation = serviceLocation + File.separator + fileLoc;
					// Normalize the URI here because we could be dealing with imported schema
					// that reference a parent directory as well.  I normalize the parent directories
					// out so I can tell from the toURI call whether I have a file or a url protocol
					relativeFileLocation = WsdlUtil.normalize(relativeFileLocation);
					URI urilocation = WsdlUtil.getURIFromString(relativeFileLocation);
					remote = urilocation.toURL();
				} else {
					remote = new URL(fileLoc);
				}
				
				// The name comes from the given location, not from the resolved URL: the text
				// after the last '/' or '\'.
				String fileName = fileLoc.substring(Math.max(fileLoc.lastIndexOf('/'), fileLoc.lastIndexOf('\\')) + 1);
				if (fileName.contains("?")) {
					fileName = fileName.replace('?', '.');
				}

				// Compute the real .xsd file name from the url
				int xsdIndex = fileName.lastIndexOf(SCHEMA_SUFFIX);
				if (xsdIndex != -1) {
					fileName = fileName.substring(0, xsdIndex + SCHEMA_SUFFIX.length());
				}

				File targetDir = new File(tempWsdlFolder);
				File localFile = new File(targetDir + File.separator + fileName);
				// Rejects a name that resolves outside tempWsdlFolder, such as "..", before
				// anything is downloaded; the IOException is caught below and printed, so that
				// reference is skipped.
				if (!isInsideFolder(localFile, targetDir)) {
					throw new IOException("Invalid file name: " + fileLoc);
				}

				InputStream in = remote.openStream();
				// An existing file of the same name is overwritten, since the output stream opened
				// next truncates it.
				localFile.createNewFile();
				FileOutputStream out = new FileOutputStream(localFile);
				
				int oneChar; 
		        while ((oneChar=in.read()) != -1) 
		        { 
		        	out.write(oneChar); 
		        }
		        in.close();
		        out.close();

				// Recorded only after the whole download succeeded.
				m_IncludedImportedFilesURIArray.add(localFile.toURI());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Compares canonical paths, so ".." and links are resolved first; the separator is appended to
	 * the folder so /tmp/ab does not count as inside /tmp/a, and the folder itself does not count
	 * either.
	 */
	private static boolean isInsideFolder(File file, File folder) throws IOException {
		String folderPath = folder.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
		return filePath.startsWith(prefix);
	}

	/**
	 * A file: URL counts as local, as does any string that fails to parse as a URL, such as the
	 * relative path types/a.xsd; any other protocol counts as remote.
	 */
	private boolean pathIsLocal (String path) {
		try {
			URL pathURL = new URL(path);
			String protocol = pathURL.getProtocol();
			if (protocol.equalsIgnoreCase("file")) {
				return true;
			} else {
				return false;
			}
		} catch (MalformedURLException nonUrl) {
			return true;
		}
	}
	
	/**
	 * URIs of copies made in tempWsdlFolder, appended in the order references are met; duplicates
	 * are kept.
	 */
	private ArrayList<URI> m_IncludedImportedFilesURIArray = new ArrayList<URI>();
	private String m_IncludedImportedFilesTempFolder = null;
	private String m_fileRep = "./";
	
	/**
	 * Returns currPath unchanged when that path exists as given; otherwise prefixes the parent
	 * folder of the referencing WSDL, so /w/a.wsdl with b.xsd gives /w/b.xsd. new File(URI) needs
	 * an absolute file: URI.
	 */
	private String getFullPathToSourceFileLocation(String currPath, URI impWsdlSrcLocation) {
		
		String parentDirPath = "";
		
		File currPathAsFile = new File(currPath);
		boolean hasValidPath = currPathAsFile.exists();
		
		if (!hasValidPath) { // the listed path does not seem to exist; try to combine it with the parent
			File file = new File(impWsdlSrcLocation);
			parentDirPath = file.getParent() == null ? "" : file.getParent();
			return parentDirPath + File.separator + currPath;
		} else { // the listed path seems to be a valid file path; leave it as is and use as is
			return currPath;
		}
	}
	
	/**
	 * Cuts after the last platform separator; a path without one is returned whole.
	 */
	private String getFileName(String path) {
		return path.substring(path.lastIndexOf(File.separatorChar) + 1);
	}

	/**
     * this is designated to copy wsdl file that had been used in wsdl based code gen to the user designated location. 
     * @param <code>intf</code> Interface
     * @param <code>repository</code> FileRepository
     * @param <code>wsdlLocation</code> URI
     */
    public static void copyWsdlFile(Interface intf, FileRepository repository, URI wsdlLocation) throws MalformedURLException, IOException, WsdlParsingException {
        // Copies the .xsd and .wsdl files found by FileUtil.scanDirInner in the temp folder
        // recorded for wsdlLocation into the folder holding the interface's base file; nothing is
        // copied when no folder was recorded.
        File targetFolder = repository.getBaseFile(intf).getParentFile();
        Map wsdlFilesLocations = getWsdlFilesLocations();
        if(wsdlFilesLocations!=null){
            String sourceFolderStr = (String)wsdlFilesLocations.get(wsdlLocation);
            if(sourceFolderStr!=null){
                final File sourceFolder = new File(sourceFolderStr);
                String[] wsdlFiles = FileUtil.scanDirInner(sourceFolder, null, null, new FilenameFilter(){
                    public boolean accept(File dir, String name) {
                        String lname = name.toLowerCase();
                        // Case-insensitive extension test plus isFile, so a folder named x.wsdl is
                        // not matched.
                        if( (lname.endsWith(".xsd") || lname.endsWith(".wsdl")) && new File(dir, name).isFile() ){
                            return true;
                        }
                        return false;
                    }
                });

                if(wsdlFiles!=null){
                    for (final String wsdlFileName : wsdlFiles) {
                        DirUtils.copyFileInto(wsdlFileName, targetFolder.getCanonicalPath());
                    }
                }
            }
        }
    }
    
    /**
     * remove the imported wsdl temp location files
     * @param <code>wsdlLocation</code>
     * @throws MalformedURLException
     * @throws IOException
     */
    public static void removeTempSourceWsdlFile(URI wsdlLocation) throws MalformedURLException, IOException {
        // Deletes the recorded temp folder with DirUtils.rm; the map entry is left in place.
        Map wsdlFilesLocations = getWsdlFilesLocations();
        if(wsdlFilesLocations!=null){
            String sourceFolderStr = (String)wsdlFilesLocations.get(wsdlLocation);
            if(sourceFolderStr!=null){
                DirUtils.rm(new File(sourceFolderStr));
            }
        }
    }
}
