package unnamed;

import java.util.HashMap;
import java.util.Map;

import wc.utils.logging.logging;

/**
 * Helper class to pull either a zip/jar or gzip buffer in one class.
 *
 */
public class CompressedFileHelper {
    private static final String HELPER_NAME = "utilCompressedFileHelper";

    
    /**
     * The field names do not follow the types: zipReader holds the GzipFileReader and jarReader
     * holds the ZipBufferReader. Each is replaced by the next getBuffer call for its format.
     */
    private GzipFileReader zipReader = null; 
    private ZipBufferReader jarReader = null; 

    // because of the ridiculous opening/reading of files to make job
    // happen in any sizable # of files.  cache the answer...

    /**
     * satisfies a logical "medium" size capacity for cache..
     */
    private static HashMap<String,Boolean> cache = new HashMap<String,Boolean>(10000);

    //----------------------------------------------

    /**
     * Constructor.
     * Does nothing.
     */
    public CompressedFileHelper() {
    }

    //----------------------------------------------

    /**
     * Returns a compressed (zip/jar/gzip) file as
     * a raw buffer.  If null entry, then check perr.
     *
     * @param filespec is full qualified name
     * @return StringBuffer of data
     */
    public StringBuffer getBuffer(final String filespec) {
        final String funcName = "findLastBuffer";
        StringBuffer sbuf = null;
        // Gzip is tested before zip here, while getUncompressedSize tests zip first. When neither
        // matches, the result is null and both reader fields are left as they were.
        if(isArchiveFormat(filespec)) {
            zipReader = new GzipFileReader();
            sbuf = zipReader.getBuffer(filespec);
        } else if(isJarFormat(filespec)) {
            jarReader = new ZipBufferReader();
            sbuf = jarReader.getBuffer(filespec);
        }
        return(sbuf);
    }

    //----------------------------------------------

    /**
     * Returns the uncompressed size of a zip/jar/gzip file.
     *
     * @param filespec of name to open
     * @return size
     */
    public long getUncompressedSize(final String filespec) {
        final String funcName = "findUncompressedSize";
        long fsize=0;
        try {
            // Anything that is neither zip nor gzip is measured as a plain file. Any exception is
            // logged and gives 0, so 0 does not tell an empty file from a failure.
            if(isJarFormat(filespec)) {
                fsize = ((new ZipBufferReader()).getUncompressedSize(filespec));
            } else if(isArchiveFormat(filespec)) {
                fsize = ((new GzipFileReader()).getUncompressedSize(filespec));
            } else {
                fsize = (new FileHelper()).getFileSize(filespec);
            }
        } catch (Exception exc) {
            if(logging.getInstance().perrReady())logging.getInstance().perrStackTrace(HELPER_NAME, funcName, exc);
        }
        return(fsize);
    }

    //----------------------------------------------

    /**
     * Close any up any file handles.
     */
    public void close() {
        final String funcName = "close";
        try {
            // Only one reader is closed. jarReader takes precedence when getBuffer has set both.
            if (jarReader != null) {
                jarReader.close();
            } else if(zipReader != null) {
                zipReader.close();
            }
        } catch (Exception exc) {
            if(logging.getInstance().perrReady())logging.getInstance().perr(HELPER_NAME, "close", "ERROR("+exc.toString()+")");
        }
    }

    //----------------------------------------------

    /**
     * Return the resulting buffer size from
     * a file read-in.
     *
     * @return buffer size
     */
    public long getBufferSize() {
        // -1 means no buffer has been read through this helper yet. jarReader takes precedence
        // here, as in close.
        long bsize = -1;
        if(jarReader != null) {
            bsize = jarReader.getBufferSize();
        } else if(zipReader != null) {
            bsize = zipReader.getBufferSize();
        }
        return(bsize);
    }

    //----------------------------------------------

    /**
     * Determines whether the full file and path of the file
     * is compressed or not.  Currently supports
     * zips, gzips, and jars.
     *
     * @param filespec file name to check
     * @return true if zipped, false if not or unable to determine
     */
    public static boolean isFileCompressed(final String filespec) {
        final String funcName = "isFileCompressed";
        boolean iscompress = false;
		Boolean tcompress = null;

		// if in cache, then the file determine is known, quick cache boost..
		if((tcompress=cache.get(filespec)) != null) {
		    iscompress = tcompress.booleanValue();
		} else {
		    if(isJarFormat(filespec)) {
				iscompress = true;
		    } else if(isArchiveFormat(filespec)) {
				iscompress = true;
		    }
	        cache.put(filespec, Boolean.valueOf(iscompress));
		}
        return(iscompress);
    }

    //----------------------------------------------

	/**
	  * Clear out history.
	  */
	public static void clearCache() {
        // This replaces the map instead of emptying it, which restores the initial capacity of
        // 10000.
        cache = new HashMap<String,Boolean>(10000);
	}
    //----------------------------------------------

    /**
      * For debug purposes.  Dump any of the cache
      * as a page or something.
      */
    public static StringBuffer dumpCache() {
        final StringBuffer sbuf = new StringBuffer();
        // Each entry renders as key=value followed by an HTML line break. An empty cache gives an
        // empty buffer.
        for (Map.Entry<String, Boolean> entry : cache.entrySet()) {
            sbuf
                .append(entry.toString())
                .append("<br>");
        }
        return(sbuf);
    }

    //----------------------------------------------

    /**
     * Determine if a file is zipjar.
     *
     * @param filespec full path and name
     * @return true if jar
     * @see ZipBufferReader
     */
    public static boolean isJarFormat(final String filespec) {
        boolean iscompress = false;
        iscompress = ZipBufferReader.isZipFile(filespec);
        return(iscompress);
    }

    //----------------------------------------------

    /**
     * Determines if gzip or not.
     *
     * @param filespec full path name test
     * @return tru if stream is gzip
     * @see GzipFileReader
     */
    public static boolean isArchiveFormat(final String filespec) {
        boolean iscompress = false;
        iscompress = GzipFileReader.isFileGzip(filespec);
        return(iscompress);
    }

}
