/*
 * Runs a product update as a job. It first clears leftover install files, then downloads the
 * package over HTTP with FTP as a fallback and compares the file's size with the expected one. It
 * then writes a silent-install property file into the install directory and launches the installer
 * through CommandRunner. The argument arrays are positional: productArgs[11] selects HTTP, [1]
 * names the HTTP file, [8] is the local file path and [10] the expected size, while ftpArgs[11]
 * selects FTP and [7] names the FTP file. performJob sets useHttp, statusMessage,
 * downloadSucceeded and jobFinished, and the progress getters read them.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.PrintWriter;

import wc.cf.server.cfsCfgMaster;
import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;
import wc.utils.utilProductPaths;

/**
 * Downloads a product update over HTTP or FTP, checks its size and
 * runs the installer silently.
 */
public class ProductUpdateJob extends AbstractJob
{

    /**
     * Tag passed to every debug and error log call in this class.
     */
    private final String jobName= "jobQueueDataProductUpdate";

    /**
     * HTTP download arguments and details of the downloaded file
     */
    private String[] productArgs = null;
    /**
     * FTP download arguments
     */
    private String[] ftpArgs = null;
    
    /**
     * Held without a trailing separator; the constructor strips one.
     */
    private String installDir= null;
    /** 
     * If there were any errors such as not being able to download
     * the file then we put that here for the user
     */
    private String statusMessage = null;
    
    /**
     * default downloader
     */
    private HttpDownloader httpDownloader;

    /**
     * backup ftp downloader
     */
    private FtpDownloader ftpDownloader;

    /**
     * stores if the download was successful
     */
    private boolean downloadSucceeded = false;
    
    /**
     * stores if the job was finished
     */
    private boolean jobFinished = false;

    /**
     * flag to determine if we used http, else we used ftp
     */
    private boolean useHttp = true;
    
    /**
     * Supplies isCleanupEnabled, which decides whether cleanTempFiles deletes anything.
     */
    private ProductVersion settings = null;


    public ProductUpdateJob(String[] productArgs, String[] ftpArgs, String installDir, ProductVersion settings) 
    {
        super(JobDefaults.getProductUpdateType(),0);
        final String methodName = "constructor";
 
        if(logging.getInstance().pdebugReady()){logging.getInstance().pdebug(jobName, methodName, "BEGIN...");}
        setDescription( JobDefaults.getProductUpdateActionType());

        //set the params and strip a trailing file separator from the install directory
        this.productArgs = productArgs;
        this.ftpArgs = ftpArgs;
        // installDir must not be null. One trailing separator is removed, so "/opt/app/" becomes
        // "/opt/app" and createPath and USER_INSTALL_DIR don't get a doubled separator.
        if(installDir.endsWith(utilProductPaths.getFileSeparator())){
        	this.installDir = installDir.substring(0, installDir.length() - 1);
        }
        else{
        		this.installDir = installDir;
        }
        this.settings = settings;
 
        // Created here so the progress getters work before performJob runs. performJob replaces
        // them with fresh instances.
        httpDownloader = new HttpDownloader();
        ftpDownloader = new FtpDownloader();
        
        if(logging.getInstance().pdebugReady()){logging.getInstance().pdebug(jobName, methodName, "END.");}
        
    }
    
    @Override
    public boolean performJob()
    {
        final String methodName = "performJob";
        boolean success = false;
        loggingEvent.system("Updating the product");
        // Cleanup runs before any download, so only files left by earlier runs are removed.
        cleanTempFiles();
         
        // Check product info
        if (productArgs[11].equals("HTTP")) {
            if(logging.getInstance().pmedReady()){logging.getInstance().pmed(jobName, methodName, "BEGIN:HTTP");}
            httpDownloader = new HttpDownloader();
            httpDownloader.setHttpParameters(productArgs);
            httpDownloader.updateDescription("Downloading product update "+productArgs[1]);
            downloadSucceeded = httpDownloader.download();
            
            // fall back to FTP
            if (downloadSucceeded == false) {
                // This message is cleared again once the FTP attempt starts.
                statusMessage = "HTTP Download failed. Attempting FTP Download.";
                loggingEvent.systemError("ERROR:http download failed");
                if(logging.getInstance().perrReady()){logging.getInstance().perr(jobName, methodName, "ERROR: Http Download failed!!! (" + productArgs[1] + ")");}
            }
            if(logging.getInstance().pmedReady()){logging.getInstance().pmed(jobName, methodName, "END:HTTP");}

        }
        
        // FTP runs when HTTP was selected and failed, or whenever ftpArgs[11] is "FTP". In the
        // second case it also runs after a successful HTTP download, and its result replaces
        // downloadSucceeded. If neither condition holds, downloadSucceeded stays false.
        if ((productArgs[11].equals("HTTP") && downloadSucceeded == false) || ftpArgs[11].equals("FTP")) {
            if(logging.getInstance().pmedReady()){logging.getInstance().pmed(jobName, methodName, "BEGIN:FTP");}
            // From here on, getFileName and the progress getters follow the FTP downloader.
            // Clearing statusMessage lets getMessage show the FTP downloader's status.
            useHttp = false;
            statusMessage = null;
            ftpDownloader = new FtpDownloader();
            ftpDownloader.configure(ftpArgs);
            ftpDownloader.updateDescription("Downloading product update "+ftpArgs[7]);
            downloadSucceeded = ftpDownloader.download();
            
            if (downloadSucceeded == false) {
                if(logging.getInstance().perrReady()){logging.getInstance().perr(jobName, methodName, "ERROR: Ftp Download failed!!! (" + ftpArgs[7] + ")");}
                loggingEvent.systemError("ERROR:ftp download");
            }
            if(logging.getInstance().pmedReady()){logging.getInstance().pmed(jobName, methodName, "END:FTP");}
        }


        // Verify downloaded file size as long as download did not fail. 
        if (downloadSucceeded == false)
        {
            // Record the reason why we could not download the file
            statusMessage = "Download Error: " + "Please contact Vendor Support. <A HREF='mailto:support@vendor.example'>support@vendor.example</A>";
            loggingEvent.systemError("ERROR:unable to download product update");
        } 
        else {
            
            // The size check and both installer commands always use productArgs[8], even when the
            // file came over FTP.
            long size = FileUtil.getFileSize(productArgs[8]);
            if(logging.getInstance().pmedReady()){logging.getInstance().pmed(jobName, methodName, "File("+productArgs[8]+") size ("+size+"), should be ("+productArgs[10]+")");}

            
            // The length must equal the expected value exactly, for example 1048576 against
            // "1048576". A non-numeric expected size parses to -1.
            if(size != IntParser.parseLongOr(-1L, productArgs[10]))
            {
                // A size mismatch also makes isDownloadSucceeded report false, and success stays
                // false.
                downloadSucceeded = false;
                statusMessage = "Download Error: File size discrepancy. Please contact Vendor Support. <A HREF='mailto:support@vendor.example'>support@vendor.example</A>";
                if(logging.getInstance().perrReady()){logging.getInstance().perr(jobName, methodName, statusMessage);}
                loggingEvent.systemError("ERROR:" + statusMessage);
                
            }
            else {

                try {
                    if(logging.getInstance().pdebugReady()){logging.getInstance().pdebug(jobName, methodName, "installation directory("+installDir+")");}

                       // Create a new installation config file
                       String fileName = utilProductPaths.createPath(installDir, "iacfg");
                    
                       // Any exception while writing this file or running the installer goes to
                       // the catch below and leaves success false.
                       File install = new File(fileName);
                       FileOutputStream fos = new FileOutputStream(install);
                       PrintWriter pw = new PrintWriter(fos,true);
                       pw.println("INSTALLER_UI=silent");
                       // Each backslash is written doubled, so C:\Apps\Prod becomes C:\\Apps\\Prod
                       // in the file.
                       pw.println("USER_INSTALL_DIR=" + installDir.replace("\\", "\\\\"));
                       
                       // If the product is a cloud installation, then supply the "WC_CLOUD=true" property
                       if (cfsCfgMaster.productInfo.isCloud())
                       {
                           // The cloud flag is written only when the running product reports a
                           // cloud installation.
                           pw.println("WC_CLOUD=true");
                       }
                       // The file is closed before the installer command that reads it runs.
                       pw.close();

                       if(PlatformUtil.isWindows()){
                            
                            // Start up the installer
                            loggingEvent.system("Updating windows system");
                           // Both paths are quoted so spaces in them survive, giving "<installer>"
                           // -f "<install dir>\iacfg".
                           String cmdWin=  "\"" + productArgs[8] + "\"" +" -f " + "\"" + fileName+ "\"";
                           
                           CommandRunner cr = new CommandRunner();   
                           if(!cr.executeWithLog(cmdWin)){
                               if(logging.getInstance().perrReady()){logging.getInstance().perr(jobName, methodName, "ERROR: "+ cmdWin);}
                               if(logging.getInstance().perrReady()){logging.getInstance().perr(jobName, methodName, "ERROR result:\n"+ cr.getOutputLog());}
                               }
                           else{
                               // On Windows, success is set only when the installer command
                               // reports success.
                               success = true;
                               if(logging.getInstance().pdebugReady()){logging.getInstance().pdebug(jobName, methodName, "result:\n"+ cr.getOutputLog());}
                               }
                       }
                       else {
                           // Perform commands on unix machine
                           loggingEvent.system("Updating unix system");
                           // Uncompress the archive
                           String cmdUnix = "gunzip -f " + productArgs[8];
                           // A failed gunzip is only logged; the installer command below still
                           // runs.
                           CommandRunner cr = new CommandRunner();   
                           if(!cr.executeWithLog(cmdUnix)){
                               if(logging.getInstance().perrReady()){logging.getInstance().perr(jobName, methodName, "ERROR: "+ cmdUnix);}
                               if(logging.getInstance().perrReady()){logging.getInstance().perr(jobName, methodName, "ERROR result:\n"+ cr.getOutputLog());}
                               
                           }
                           else{
                               if(logging.getInstance().pdebugReady()){logging.getInstance().pdebug(jobName, methodName, "result:\n"+ cr.getOutputLog());}
                               
                           }
                           // Run the uncompressed installer
                           String cmdSH = "sh " + productArgs[8].substring(0,(productArgs[8].length()-3))+" -f "+fileName;
                           // The uncompressed name drops the last three characters of
                           // productArgs[8], so /tmp/update.bin.gz becomes /tmp/update.bin. Unlike
                           // the Windows command, these paths are not quoted.
                           if(!cr.executeWithLog(cmdSH)){
                               if(logging.getInstance().perrReady()){logging.getInstance().perr(jobName, methodName, "ERROR: "+ cmdSH);}
                               if(logging.getInstance().perrReady()){logging.getInstance().perr(jobName, methodName, "ERROR result:\n"+ cr.getOutputLog());}
                               
                           }
                           else{
                               // On Unix, only the installer step's result decides success.
                               success = true;
                               if(logging.getInstance().pdebugReady()){logging.getInstance().pdebug(jobName, methodName, "result:\n"+ cr.getOutputLog());}
                               
                           }
                       }
                
                } catch(Exception e) {
                    // The exception is logged and not rethrown, so the job still records a failed
                    // result below.
                    if(logging.getInstance().perrReady()){logging.getInstance().perr(jobName, methodName, "ERROR: Exception " + e);}
                    if(logging.getInstance().perrReady()){logging.getInstance().perrStackTrace(jobName, methodName, e);        }
                }
            }
        }

         // We are done
         jobFinished = true;
         // jobFinished is already true during this five-second pause, so isFinished can report
         // completion before the result status is set.
         SystemUtils.sleepQuietly(5000L);        

       //set job result
        if(success){
            // The job result mirrors success, which only a successful installer command sets.
            this.setResultStatus(true);
            this.setResultDescription("Successfully updated the product");
        }
        else{
            this.setResultStatus(false);
            this.setResultDescription("Failed to update the product");    
        }
        return(success);
    }

    /**
     * Runs only when cleanup is enabled. It deletes /tmp entries starting with "install.dir."
     * recursively, and files ending in .gz or .bin in the installed directory one by one. Every
     * exception is swallowed, so a cleanup error never stops the update, but it does skip the
     * remaining deletions.
     */
    private void cleanTempFiles() {
        final String methodName = "clean";

        try
        {        
            if(settings.isCleanupEnabled()){
                File dir = new File("/tmp");
                String[] files = dir.list( new FilenameFilter( ) {
                    @Override
                    public boolean accept( File dir, String name ) {
                        boolean retval = false;
                        if (name.startsWith("install.dir.") )
                        {
                            retval=true;
                        }
                        return retval;
                    }           
                } );
                // File.list returns null when the directory can't be read, so that case deletes
                // nothing.
                if(files!=null){
                    for ( String filename: files )
                    {
                        String filepath = dir.getCanonicalFile() + File.separator + filename;
                        if(logging.getInstance().pdebugReady()){logging.getInstance().pdebug(jobName, methodName, "removing:file("+filepath+")");}
                        FileUtil.deleteRecursive(filepath);
        
                    }
                    
                }
                
                

                dir = new File(utilProductPaths.installedDirectoryGet());
        
                files = dir.list( new FilenameFilter( ) {
                    @Override
                    public boolean accept( File dir, String name ) {
                        boolean retval = false;
                        if (name.endsWith(".gz") ||name.endsWith(".bin") )
                        {
                            retval=true;
                        }
                        return retval;
                    }           
        
                } );
                if(files!=null){
                    for ( String filename: files )   {
                        String filepath = dir.getCanonicalFile() + File.separator + filename;
                        if(logging.getInstance().pdebugReady()){logging.getInstance().pdebug(jobName, methodName, "removing:file("+filepath+")");}
                        // Unlike the /tmp entries, these are removed with deleteFile, not
                        // recursively.
                        FileUtil.deleteFile(filepath);
                    }
                }
            }
        }
        catch(Exception e)
        {
            //we don't care
        }
    }

    public String getFileName()
    {
        return useHttp ? productArgs[1] : ftpArgs[7];
    }
  
    @Override
    public int getPercent()
    {
        // The value always comes from the HTTP downloader, even after the job has switched to FTP.
        return httpDownloader.getPercent();
    }
    
    public int getDownloadedBytes()
    {
        // Returns the active downloader's getPercent value.
        return useHttp ?  httpDownloader.getPercent():  ftpDownloader.getPercent();
    }
    
    public int getTotalBytes()
    {
        // Returns the active downloader's computePercent value.
        return useHttp ?  httpDownloader.computePercent():  ftpDownloader.computePercent();
    }
    
    public String getStatusText()
    {

        return useHttp ?  httpDownloader.getPercentText():  ftpDownloader.getPercentText();
    }
    
    public String getCurrentFileName()
    {
        // Returns the active downloader's transfer rate text.
        return useHttp ?  httpDownloader.getTransferRate():  ftpDownloader.getTransferRate();
    }
    
    public boolean isFinished()
    {
        // Completion needs jobFinished and at least one downloader that isn't active.
        return (!httpDownloader.getActive() || !ftpDownloader.getActive()) && jobFinished;
    }

    public String getMessage()
    {
        String message;
        // A set statusMessage (HTTP failure, download error or size mismatch) takes priority over
        // the downloader's own status.
        if(statusMessage != null) {
            message = statusMessage;
        } else {
            message = useHttp ?  httpDownloader.getStatus(): ftpDownloader.getStatus();
        }
        return message;
    }
    
    public String getLogText()
    {
        return useHttp ?  httpDownloader.getSummary(): ftpDownloader.getSummary();
    }
    
    public boolean isDownloadSucceeded()
    {
        return downloadSucceeded;
    }
}
