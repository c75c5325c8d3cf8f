package unnamed;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import wc.utils.logging.logging;

/**
 * Class used to write lines of a gai file as they are generated, or to read
 * the lines of a gai file and hand them to a target.
 */
public class GaiFileRunnable implements Runnable
{
    /** The name of this component, used for logging id. */
    private static final String COMPONENT_NAME = "gaiFileRunnable";

    /** The default batch size if not defined or set below one. */
    private static final int DEFAULT_BATCH_SIZE = 1000; // Lines.

    /**
     * run and the write methods depend on init having set this. run only logs while it is null.
     */
    private String                  filePath    = null;     // Set on initialization.
    private BufferedWriter          writer      = null;     // Used during generation.
    /**
     * One counter shared by lines forwarded in run, lines written by appendLine, and
     * incrementCount and decrementCount.
     */
    private int                     linesWritten = 0;       // Counter for thread.
    /**
     * Stays 0 until init is called.
     */
    private int	                    batchSize;                  // Maximum lines per batch
    private ProgressListener        target = null;
    private String		            sourcePrefix;   // The line prefix telling us source

    /**
     * This method provides the initialization of the gai file used for
     * writing or loading.
     *
     * @param   filePath      The path and name of the gai file.
     * @param   maxEntries  The batch size; values below one use the default.
     * @param   timeStamp         The Time Stamp used as line prefix.
     */
    public void init(String filePath, int maxEntries,  long timeStamp)
    {
        final String methodName = "init";
        
        this.filePath = filePath;
        // 0 and negative values both fall back to 1000 lines.
        if (maxEntries < 1) {
            this.batchSize = DEFAULT_BATCH_SIZE;
        } else {
            this.batchSize = maxEntries;
        }
 
  		// The decimal text of the time stamp. A stamp of 1700 gives messages such as
  		// "1700|3|text".
  		sourcePrefix = ""+ timeStamp;
    }


    @Override
    public void run()
    {
    	final String methodName = "run";
    	// Validate our settings.
        if (this.filePath == null)
        {
            if (logging.getInstance().perrReady()) logging.getInstance().perr(COMPONENT_NAME, methodName,
                "ERROR: Cannot run gai file loading, because it has not been " +
                "initialized.");
        }
       else if (this.target == null) {
        	if (logging.getInstance().perrReady()) logging.getInstance().perr(COMPONENT_NAME, methodName,
                "ERROR: Cannot run gai file (" + this.filePath + ") because it " +
                "does not have a heart.");
        } else {

            // Read the file and hand each line, prefixed by source and line number, to the target.
            try
            {
                BufferedReader  inputReader = new BufferedReader(new FileReader(this.filePath));
                try
                {
                    String  oldLine = null;
                    String  currLine;               // Next line of the file.
                    int     line    = 0;            // Current line in the file
                   
                    // Every physical line is counted, including skipped ones, so the forwarded
                    // number equals the line's position in the file.
                    while ( (currLine = inputReader.readLine()) != null )
                    {
                        line++;
                            
                            // Skip comments or empty lines.
                            if ( currLine.startsWith("#") ||
                                 currLine.equals("") ) {
                                continue;
                            }
                            
                            this.target.setMessage(sourcePrefix + "|" + line + "|" + currLine);
                            this.linesWritten++;
                    }

                   	try
                    {
                        inputReader.close();
                        // Progress codes: 0 for success, -3 when close fails, -2 when a read
                        // fails, and -1 when the file cannot be opened. A runtime exception from
                        // the target also reaches the outer catch and is reported as -1.
                        this.target.setProgress(0);
                    }
                    catch (IOException e)
                    {
                        if (logging.getInstance().perrReady()) logging.getInstance().perr(COMPONENT_NAME, methodName,
                            "ERROR: Could not close file (" + this.filePath + ") " +
                            "because of (" + e + ")");
                        this.target.setProgress(-3);
                    }
                }
                catch (IOException e)
                {
                    if (logging.getInstance().perrReady()) logging.getInstance().perr(COMPONENT_NAME, methodName,
                        "ERROR: Could not read to (" + this.filePath + ") " +
                        "because of (" + e + ")");
                    this.target.setProgress(-2);
                }
            }
            catch (Exception e)
            {
                // The reader could not be opened.
                if (logging.getInstance().perrReady()) logging.getInstance().perr(COMPONENT_NAME, methodName, "ERROR: Could not open reader to "
                    + "(" + this.filePath + ") because of (" + e + ")");
                this.target.setProgress(-1);
            }

            // Logged after failures as well as after success.
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(COMPONENT_NAME, methodName,
                "completed loaded gai file(" + this.filePath +")");
		}
    }


    /**
     * Method used to append a completed line to the gai growing file. The file is opened for
     * appending, the line is written and the file is closed again.
     *
   	 * @param   node  The completed fields to be written as a line.
     * @return  True if the line was written.
     */
    public boolean appendLine(char[] node)
    {
        String      methodName = "add";
        boolean     result = false;
        String temp;

        temp = new String(node);
        if (temp.indexOf("|root|0") > 0 && temp.indexOf("|1|root|0|") == -1)
        {
        }
        
        // If the file has not been opened as yet we need to open it for writing
        if (this.writer == null)
        {
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(COMPONENT_NAME, methodName,
                "Starting new write of file(" + this.filePath + ")");
            try
            {
                // Opened in append mode on every call and closed after one line, so each line is
                // on disk when the call returns true.
                this.writer = new BufferedWriter(new FileWriter(this.filePath, true));
            }
            catch (Exception e)
            {
                if (logging.getInstance().perrReady()) logging.getInstance().perr(COMPONENT_NAME, methodName,
                    "ERROR: Could not open writer to (" + this.filePath + ") " +
                    "because of (" + e + ")");
                this.writer = null;
            }
        }

        // Try to write the node and newLine if the writer is open.
        if (this.writer != null) {
            try {
                 this.writer.write(node);
                 this.writer.newLine();
                 this.writer.flush();
                 this.writer.close();
                this.linesWritten++;
                result = true;
            }
            catch (IOException e) {
                if (logging.getInstance().perrReady()) logging.getInstance().perr(COMPONENT_NAME, methodName,
                    "ERROR: Could not write to (" + this.filePath + ") " +
                    "because of (" + e + ")");
            }
        }

        // Cleared on every path, including failures, so the next call always opens a fresh writer.
        this.writer = null;
        return(result);
    }

    /**
     * Method used to write a completed line to the gai file. If the writer has not been opened as yet
     * then the file is opened (replacing its content) before the line is written. The writer stays open
     * until closeWriter is called.
     *
   	 * @param   node  The completed fields to be written as a line.
     * @return  True if the line was written.
     */
    public boolean writeLine(char[] node)
    {
        String      methodName = "write";
        boolean     result = false;

        // If the file has not been opened as yet we need to open it for writing
        if (this.writer == null)
        {
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(COMPONENT_NAME, methodName,
                "Starting new write of file(" + this.filePath + ")");
            try
            {
                // No append flag, so the first writeLine after closeWriter or appendLine truncates
                // the file.
                this.writer = new BufferedWriter(new FileWriter(this.filePath));
            }
            catch (Exception e)
            {
                if (logging.getInstance().perrReady()) logging.getInstance().perr(COMPONENT_NAME, methodName,
                    "ERROR: Could not open writer to (" + this.filePath + ") " +
                    "because of (" + e + ")");
                this.writer = null;
            }
        }

        // Try to write the node and newLine if the writer is open.
        if (this.writer != null) {
            try {
                 this.writer.write(node);
                 this.writer.newLine();
                // true means the line was handed to the buffer, not that it is on disk. The line
                // is not counted here; callers use incrementCount.
                result = true;
            }
            catch (IOException e) {
                if (logging.getInstance().perrReady()) logging.getInstance().perr(COMPONENT_NAME, methodName,
                    "ERROR: Could not write to (" + this.filePath + ") " +
                    "because of (" + e + ")");
            }
        }

        return(result);
    }


    /**
     * Method used to complete the writing to the gai file. This flushes and
     * closes the writer.
     *
     */
    public void closeWriter()
    {
        String      methodName = "save";


        if (this.writer != null)
        {
            try
            {
                this.writer.flush();
                this.writer.close();
                this.writer = null;
            }
            catch (IOException e)
            {
                if (logging.getInstance().perrReady()) logging.getInstance().perr(COMPONENT_NAME, methodName,
                    "ERROR: Flushing and Closing Writer to (" + this.filePath + ")" +
                    " because of (" + e + ")");
                if (logging.getInstance().perrReady()) logging.getInstance().perrStackTrace(COMPONENT_NAME, methodName, e);
            }
        }
        else
        {
            // A second closeWriter without writes in between lands here and logs an error.
            if (logging.getInstance().perrReady()) logging.getInstance().perr(COMPONENT_NAME, methodName,
                "ERROR: Bad call to save for (" + this.filePath + "). Writer is" +
                " null.");
        }
    }


    //##########################################################
    //##                                                      ##
    //##  P R O P E R T Y   M E T H O D S                     ##
    //##                                                      ##
    //##########################################################


    /**
     * Method used to set the target in which the lines read will be deposited.
     *
     * @param   target        The container for the read lines.
     */
    public final void setTarget(
        final ProgressListener  target
        )
    {
        this.target = target;
    }


    public final String getSourcePrefix()
    {
        return(this.sourcePrefix);
    }

    public final String getFilePath()
    {
        return(this.filePath);
    }


    /**
     * Method used to increment the number of lines written to this file.
     *
     */
    public final void incrementCount()
    {
    	// Changes the count without writing anything. Neither method has a bound.
    	++this.linesWritten;
    }


    /**
     * Method used to decrement the number of lines written to this file.
     *
     */
    public final void decrementCount()
    {
    	--this.linesWritten;
    }


    /**
     * Method used to get the count of lines written or appended.
     *
     * @return  The line write/append count.
     */
    public final int getLinesWritten()
    {
        return(this.linesWritten);
    }


    /**
     * Method used to get the lines max allowed to be written to this file.
     *
     * @return  The corresponding max file lines.
     */
    public final int getBatchSize()
    {
        return(this.batchSize);
    }


    /**
     * Method used to determine if the batch is complete.
     *
     * @return  True if more lines than the batch size have been written.
     */
    public final boolean isBatchComplete()
    {
        // Strictly greater than: with a batch size of 1000, this is false at 1000 lines and true
        // at 1001.
        boolean             retValue        =  ( (this.linesWritten > this.batchSize) );

        return(retValue);
    }
}
