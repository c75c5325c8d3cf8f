package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import wc.utils.logging.logging;

/**
 * JarUtil - utility to read a jar's manifest attributes
 *
 */
public class JarUtil {

	/**
	 * Both sources are optional; when jarUrl is set, getAttribute and toString ignore metaFile.
	 */
	private static final String logComponent = "utilJar";

	private URL jarUrl = null;
    private String metaFile = null;

    // ----------------------------------------------------------------------
    // ...                        PUBLIC METHODS                          ...
    // ----------------------------------------------------------------------
    
    /**
     * If this class is expected to read jar package manifest then
     * this must be set.
     *
     * @param 	jarName the path of the jar file (e.g. "./app.jar")
     */
    public void setJarFile(String jarName) {

        final String methodName = "jarSet";

        try {

            // The jar: scheme with "!/" addresses the archive root, so the connection's
            // getManifest reads this jar's own manifest. If building the URL fails, the error is
            // logged and jarUrl keeps its previous value.
            jarUrl = new URL("jar:file:" + jarName + "!/");
            
        } catch (Exception e) {
        	
	    	if (logging.getInstance().perrReady()) {

	    		logging.getInstance().perrStackTrace(JarUtil.logComponent, methodName, e);
	    	}
		}
    }
    
    /**
     * Another alternative to extracting attributes from a jar manifest.
     * 
     * Reads the attributes from the given file instead.
     * 
     * @param metaFile
     */
	public void setMetaFile(String metaFile)
	{
		this.metaFile = metaFile;
	}
 
	/**
	 * Returns the named attribute from the jar manifest or the meta file.
	 *
	 * @param 	attributeString to get from manifest
	 * @return 	String with the attribute(or ERROR)
	 */
	public String getAttribute(String attributeString) {

		final String methodName = "getAttribute";
		// Returned unchanged when no source is set, when the manifest lacks the attribute, or when
		// any step throws.
		String version = "ERROR";

		try {

			if (jarUrl != null) {

				final JarURLConnection conn = (JarURLConnection) jarUrl.openConnection();
				// A jar without a manifest gives a null here; the exception that follows is caught
				// below and "ERROR" is returned.
				final Manifest mf = conn.getManifest();
				final Attributes mainAttribs = mf.getMainAttributes();
				final Set entrySet = mainAttribs.entrySet();
				final Iterator mapIt = entrySet.iterator();

				while (mapIt.hasNext()) {

					final Map.Entry me = (Map.Entry) mapIt.next();
					final Object key = me.getKey();
					final Object value = me.getValue();
					// Keys are Attributes.Name objects, so comparing their toString gives a
					// case-sensitive match, unlike Attributes.getValue, which ignores case.
					if (key.toString().equals(attributeString)) {
						return (String)value;
					}
				}
			}
			else
			if (metaFile != null)
			{
				// The meta file is parsed again on every call, with ":" between name and value as
				// in a manifest. A missing attribute yields "ERROR:" plus its name rather than
				// plain "ERROR".
				ConfigParameters cp = new ConfigParameters();
				cp.loadPropertiesWithSeparator(metaFile, ":");
				version = cp.getProperty(attributeString, "ERROR:" + attributeString);
			}
			else {
				if (logging.getInstance().perrReady()) {
					logging.getInstance().perr(JarUtil.logComponent, methodName,
							"ERROR: you must set a jar file or a meta file");
				}
			}

		} catch (Exception e) {

			if (logging.getInstance().perrReady()) {

				logging.getInstance().perrStackTrace(JarUtil.logComponent, methodName, e);
			}

		}
		return version;
	}

    /* 
     * Overridden from Object to display jar in text.
     *
     */
    public String toString() {

        final String methodName = "toString";
        // Empty when no source is set; on failure it holds whatever was appended before the
        // exception.
        StringBuffer logString = new StringBuffer();

        try {

            if (jarUrl != null) {

                final JarURLConnection conn = (JarURLConnection) jarUrl.openConnection();
                final Manifest mf = conn.getManifest();
                final Attributes mainAttribs = mf.getMainAttributes();
                final Set entrySet = mainAttribs.entrySet();
                final Iterator mapIt = entrySet.iterator();

                logString.append("appsuite.jar manifest:\n");
                while (mapIt.hasNext()) {

                    final Map.Entry me = (Map.Entry) mapIt.next();
                    final Object key = me.getKey();
                    final Object value = me.getValue();
                    logString.append("\t" + key + "(" + value + ")\n");
                }
            }
            else
            if (metaFile != null)
            {
	            ConfigParameters cp = new ConfigParameters();
	            cp.loadPropertiesWithSeparator(metaFile, ":");
                logString.append(cp.describeProperties());
            }
            else {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(JarUtil.logComponent, methodName,
                    		"ERROR: you must set a jar file or a meta file");
                }
            }

        } catch (Exception e) {

            if (logging.getInstance().perrReady()) {

            	logging.getInstance().perrStackTrace(JarUtil.logComponent, methodName, e);
            }

        }
        return logString.toString();
    }

    /*
     * Writes the jar description to the profiler log.
     *
     */
    public void logProfile() {

        final String methodName = "toProfiler";
        // The description opens the jar or meta file, so it is built only when medium-level
        // profiling is enabled.
        if (logging.getInstance().pmedReady()) {
            logging.getInstance().pmed(JarUtil.logComponent, methodName, toString());
        }
    }

	// ----------------------------------------------------------------------
	// ...                      PUBLIC STATIC METHODS                     ...
	// ----------------------------------------------------------------------

	/**
	 * Get an element in this jar and return as a byte array
	 * 
	 * <h1>Example:</h1>
	 * blocks:<br>
	 * &nbsp;&nbsp;block1<br>
	 * &nbsp;&nbsp;block2<br>
	 * 
	 * <pre>
	 *   
	 *   JarUtil.readEntry("app.jar", "blocks/block1")
	 *   
	 *   returns a byte array containing the contents held in "blocks/block1" within the jar 
	 * 
	 * </pre>
	 * 
	 * @param pathInJar
	 * @return uncompressed byte array or null if unsuccessful or file not found
	 */
	public static byte[] readEntry(String pathToJarFile, String pathInJar) {

		final String methodName = "getFile";
		// Stays null when the jar cannot be opened or holds no entry named exactly pathInJar.
		byte[] collection = null;
		JarFile jarFile = null;
		
		try {
		
			jarFile = new JarFile(pathToJarFile);
			
			java.util.Enumeration<JarEntry> enumeration = jarFile.entries();
			
		    while (enumeration.hasMoreElements()) {
		        
		    	InputStream is = null;
		        
		    	try {
		        
		        	JarEntry jarEntry = enumeration.nextElement();

		            // Names match exactly, including case and any trailing "/". Scanning goes on
		            // through the remaining entries after a match.
		            if (jarEntry.getName().equals(pathInJar) == true) {
		            	
		            	if (logging.getInstance().pmedReady()) {
		                	logging.getInstance().pmed(JarUtil.logComponent, methodName,
		                			"Reading(" + pathInJar + ")");
		            	}
	
		                is = jarFile.getInputStream(jarEntry);
	
		                // jarEntry.getSize() is -1 when the size is unknown.
		                int jarEntryUncompressedSize = (int) jarEntry.getSize();
		                
		                // Need to create storage for the decompressed data
		                
		                if (jarEntryUncompressedSize > -1)
		                	collection = new byte[jarEntryUncompressedSize];
		                else
		                	collection = new byte[4096];
		                
		                // Note, read() will return -1 when end of stream has been reached.
		                
		                int totalElementSize = 0;
		                int bytesRead = 0;
		                
		                // Reads until end of stream or until the buffer is full.
		                while (  (bytesRead = is.read(collection, totalElementSize, collection.length-totalElementSize))  != -1) {
		                	
		                	if (logging.getInstance().pmedReady()) {
		                    	logging.getInstance().pmed(JarUtil.logComponent, methodName,
		                    			"Read(" + bytesRead + ") w/ offset(" + totalElementSize + ") and length(" + collection.length + ")");
		                	}
		                	
		                	// Without this break, the next read would ask for zero bytes, return 0
		                	// rather than -1, and loop forever. For example, a 10-byte entry read
		                	// as 6 then 4 bytes reaches 10 and stops, and a zero-length entry
		                	// stops after its first read.
		                	if (collection.length - (totalElementSize += bytesRead) <= 0) {

		                		break;
		                	}
		                }

		                // bytesRead is -1 if the loop ended at end of stream, or the size of the
		                // last chunk if it stopped on a full buffer.
		                if (logging.getInstance().pmedReady()) {
		                	logging.getInstance().pmed(JarUtil.logComponent , methodName, "Uncompressed size of(" +  jarEntry.getName() + ") is (" +
		                			jarEntryUncompressedSize + "), read (" + bytesRead + ")");
		                }
		                
		                if (logging.getInstance().pmedReady()) {
		                	// Decodes the whole buffer with the platform default charset, so
		                	// binary entries log as unreadable text.
		                	logging.getInstance().pmed(JarUtil.logComponent , methodName, "Contents of(" +  jarEntry.getName() + "): " +
		                			new String(collection));
		                }
		            }
		        } catch (IOException exception) {
		            // A failure on one entry is logged, and scanning moves on to the next entry.
		            if (logging.getInstance().perrReady()) {
		                logging.getInstance().perr(JarUtil.logComponent, methodName, "ERROR: While caching ()");
		            }
		            if (logging.getInstance().perrReady()) {
		                logging.getInstance().perrStackTrace(JarUtil.logComponent, methodName, exception);
		            }
		        } 
		    	finally {
		    		
		        	try {
						// Each entry's stream is closed before the next entry is examined; close
						// failures are ignored.
						if (is != null)
							is.close();
					} catch (Exception e) { }
		        }
		    } // end of while(moreElements)
			
		} catch (IOException exception) {
			if (logging.getInstance().perrReady()) {
	            logging.getInstance().perr(JarUtil.logComponent, methodName,
	            		"ERROR: Jar file(" + pathToJarFile + ") does not exist.");
			}
		}
		finally {
			
			try {
				// jarFile is still null here if the JarFile constructor threw.
				if (jarFile != null)
					jarFile.close();
			} catch (Exception e) { }
		}
		
		return collection;
	}

	/**
	 * Get all elements in this jar and return them mapped by entry name
	 * 
	 * @return map of entry names to uncompressed contents, possibly empty if unsuccessful
	 */
	public static Map<String, byte[]> readAllEntries(String pathToJarFile) {

		final String methodName = "getAllFiles";
		// Entries whose read fails are left out, so the map can hold fewer entries than the jar.
		// It is empty if the jar cannot be opened.
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		JarFile jarFile = null;
		
		try {
		
			jarFile = new JarFile(pathToJarFile);
			
			java.util.Enumeration<JarEntry> enumeration = jarFile.entries();
			
		    while (enumeration.hasMoreElements()) {
		        
		    	InputStream is = null;
		        
		    	try {
		        
		        	// Directory entries are read like files and stored as well.
		        	JarEntry jarEntry = enumeration.nextElement();
		            
		            is = jarFile.getInputStream(jarEntry);

		            // jarEntry.getSize() is -1 when the size is unknown.
		            int jarEntryUncompressedSize = (int) jarEntry.getSize();
		            
		            // Need to create storage for the decompressed data
		            
		            byte[] collection;
		            
		            if (jarEntryUncompressedSize > -1)
		            	collection = new byte[jarEntryUncompressedSize];
		            else
		            	collection = new byte[4096];
		            
		            // Note, read() will return -1 when end of stream has been reached.
		            
		            int totalElementSize = 0;
		            int bytesRead = 0;
		            
		            // Same loop as readEntry: it stops at end of stream, or once the buffer is
		            // full so that a zero-length read cannot repeat forever.
		            while (  (bytesRead = is.read(collection, totalElementSize, collection.length-totalElementSize))  != -1) {
		            	
		            	if (collection.length - (totalElementSize += bytesRead) <= 0) {

		            		break;
		            	}
		            }

		            if (logging.getInstance().pmedReady()) {
		            	logging.getInstance().pmed(JarUtil.logComponent , methodName, "Uncompressed size of(" +  jarEntry.getName() + ") is (" +
		            			jarEntryUncompressedSize + "), read (" + bytesRead + ")");
		            }
		            
		            // Add the file contents to the map of file contents now that it has been read
		            
		            files.put(jarEntry.getName(), collection);
		            
		        } catch (IOException exception) {
		            if (logging.getInstance().perrReady()) {
		                logging.getInstance().perr(JarUtil.logComponent, methodName, "ERROR: While caching ()");
		            }
		            if (logging.getInstance().perrReady()) {
		                logging.getInstance().perrStackTrace(JarUtil.logComponent, methodName, exception);
		            }
		        } 
		    	finally {
		    		
		        	try {
						if (is != null)
							is.close();
					} catch (Exception e) { }
		        }
		    } // end of while(moreElements)
				
			// The finally block closes the jar again; a second close has no effect.
			jarFile.close();
			
		} catch (IOException exception) {
			if (logging.getInstance().perrReady()) {
	            logging.getInstance().perr(JarUtil.logComponent, methodName,
	            		"ERROR: Jar file(" + pathToJarFile + ") does not exist.");
			}
		}
		finally {
			
			try {
				if (jarFile != null)
					jarFile.close();
			} catch (Exception e) { }
		}
		
		return files;
	}

	/**
	 * List all entries in a jar
	 * 
	 * <pre>
	 *   
	 *   JarUtil.listEntryNames("app.jar")
	 *   
	 *   returns a set of strings with the paths and names of each entry in the jar
	 *   e.g. "blocks/block1", "blocks/block2" 
	 * 
	 * </pre>
	 * 
	 * @param pathToJarFile path of the jar file
	 * 
	 * @return a set of entry names in the jar
	 */
	public static Set<String> listEntryNames(String pathToJarFile) {

		final String methodName = "getAllFiles";
		// Names come back in no particular order, and directory entries keep their trailing "/".
		// The set is empty if the jar cannot be opened.
		Set<String> set = new HashSet<String>();
		JarFile jarFile = null;
		
		try {
		
			jarFile = new JarFile(pathToJarFile);
			
			java.util.Enumeration<JarEntry> enumeration = jarFile.entries();
			
		    while (enumeration.hasMoreElements()) {
		        
		    	set.add(enumeration.nextElement().getName());
		    	
		    } // end of while(moreElements)
				
		} catch (IOException exception) {
			
			if (logging.getInstance().perrReady()) {
	            logging.getInstance().perr(JarUtil.logComponent, methodName,
	            		"ERROR: While reading jar file(" + pathToJarFile + "). " + exception);
			}
		}
		finally {
			
			try {
				if (jarFile != null)
					jarFile.close();
			} catch (Exception e) { }
		}
		
		return set;
	}

	/**
	 * If entry exists in jar return true
	 * 
	 * <h1>Example:</h1>
	 * blocks:<br>
	 * &nbsp;&nbsp;block1<br>
	 * &nbsp;&nbsp;block2<br>
	 * 
	 * <pre>
	 *   
	 *   jarEntryExists("app.jar", "blocks/block1")
	 * 
	 *   would return true here 
	 *   
	 * </pre>
	 * 
	 * @param fileName
	 * @return true if the element do exists
	 */
	public boolean jarEntryExists(String filePath, String fileName) {

		final String methodName = "fileExists";
		JarFile jarFile = null;
		
		try {
		
			jarFile = new JarFile(filePath);
			
			java.util.Enumeration<JarEntry> enumeration = jarFile.entries();
			
		    while (enumeration.hasMoreElements()) {
		        
		        JarEntry jarEntry = enumeration.nextElement();

		        // Exact, case-sensitive match on the full path inside the jar; a directory must be
		        // given with its trailing "/".
		        if (jarEntry.getName().equals(fileName) == true) {
	                // Returning here still runs the finally block, which closes the jar.
	                return true;
		        }
		    }
		} catch (IOException exception) {
			if (logging.getInstance().perrReady()) {
	            logging.getInstance().perr(JarUtil.logComponent, methodName,
	            		"ERROR: Jar file(" + filePath + ") does not exist.");
			}
		}
		finally {
			
			try {
				if (jarFile != null)
					jarFile.close();
			} catch (Exception e) { }
		}
		
		// Also returned when the jar cannot be opened, so a missing jar and a missing entry look
		// the same to callers.
		return false;
	}

}
