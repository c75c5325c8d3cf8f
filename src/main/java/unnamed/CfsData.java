package unnamed;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Timer;
import java.util.Vector;

import wc.cf.server.cfsCfgMaster;
import wc.utils.array.array;
import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;
import wc.utils.utilProductPaths;

public class CfsData {
	private static final String cfsDataName = "cfsData";

    /** reference to the cfsCfgMaster for the local server */
    public static cfsCfgMaster cfsConfig = null;
        
    public static final CustomerDataConfig customerDataStore = new CustomerDataConfig( utilProductPaths.createDbPath( "customerData.cfg" ) );
    public static final ReportPreferences reportStore = new ReportPreferences( Paths.get( utilProductPaths.createDbPath( "preferences" ), "report.txt" ) );
    
    public static Timer reportTimer = null;

    public static Timer otherwiseReportTimer = null;
    
	public static String pendingValue = "";
	public static String pendingLabel = "";
	public static String pendingText = "";
	public static String pendingSuffix = "";
	
    /**
     * Constructor
     */
    public CfsData() {
        if ( cfsConfig != null ) {
            reportStore.setAll( cfsConfig.getSettingsMap() );

            if ( logging.getInstance().pminReady() ) {
                logging.getInstance().pmin( cfsDataName, "constructor", reportStore.summary() );
            }

            if ( consumeEulaReset() ) {
                if ( logging.getInstance().pminReady() ) {
                    logging.getInstance().pmin(cfsDataName, "constructor", String.format("EULA reset required for version %s. isCloud(%s)", cfsCfgMaster.productInfo.getVersion(), cfsCfgMaster.productInfo.isCloud() ));
                }
                if ( cfsCfgMaster.productInfo.isCloud() ) {
                    for ( LicenseInfo2 license : ServiceLocator.getDefaultAccess().getAccounts() ) {
                        if ( license.isTypeThree() == false ) {
                            ErrorReporter.getInstance().log("EULA", ErrorReporter.LogLevel2.INFO, String.format("Resetting EULA for cloud account %s(%s)", license.getCompanyName(), license.getSerialNumber() ));
                            ServiceLocator.getCustomerSettings( DeviceAddress.ofSerial( license.getSerialNumber() ) ).setEnabled( false );
                        }
                    }
                }
                else {
                    ErrorReporter.getInstance().log("EULA", ErrorReporter.LogLevel2.INFO, String.format("Resetting EULA for non-cloud account."));
                    new CustomerDataNonCloudAdapter().setEnabled( false );
                }
            }
        }
    }

    // Returns whether the EULA reset flag file existed and deletes it
    private boolean consumeEulaReset() {
        Path flagFile = Paths.get( utilProductPaths.getServerDirectory(), "eula.reset" );

        boolean exists = Files.exists( flagFile );

        try {
            Files.deleteIfExists( flagFile );
        }
        catch ( IOException e ) {
            System.err.println( String.format("ERROR: Unable to delete eula reset file. %s", e ) );
        }

        return exists;
    }

	public static void scheduleOtherwiseReport() {
        if ( otherwiseReportTimer != null ) {
            otherwiseReportTimer.cancel();
        }

        ScheduleItem item = new ScheduleItem();

        item.setFrequency( ScheduleItem.Frequency.WEEKLY );
        item.setWeekday( cfsConfig.getOtherwiseDay().toLowerCase() );
        item.setHour( cfsConfig.getOtherwiseHour() );

        // Calculate the delay until the first run of the task.  The value returned after subtraction will be
        // the number of millis until the first run time.
        long nextRun = item.getNextRunMillis( ServiceLocator.getZoneSettings( DeviceAddress.fourSerial ).getTimeZone() );

        otherwiseReportTimer = new Timer( "OtherWiseReportsTimer" );

        otherwiseReportTimer.scheduleAtFixedRate( new OtherwiseReportsTask(), nextRun - System.currentTimeMillis(), 24*60*60*1000 );
        
        if ( logging.getInstance().pminReady() ) {
            logging.getInstance().pmin( cfsDataName, "scheduleOtherwiseReport", "Initial otherwise report scheduled for: " + DateUtil.format( nextRun ) );
        }
    }

    /*
     * The function which upon invocation stops the service
     */
    private static void exitApplication() {
		String methodName = "shutdown";
        // If we have a logging object print
        if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(cfsDataName, methodName, cfsCfgMaster.productInfo.getProductName() +" Stopped.");
        }

        // Enter informational system event
        loggingEvent.system("Stopped");

        // exit with a non-zero status
        System.exit(1);
	}
		
    public boolean applyBlockedExtensions(Vector fileTypes) {
		String methodName = "applyBlockExtensions";
        FileUtil configWriter= new FileUtil();
		boolean status = true;
		String extConfigFile = utilProductPaths.createDbPath( "extensions.cfg" );
		
		StringBuffer sb = new StringBuffer();
        try {
	        if (!fileTypes.isEmpty()) {
				sb.append( "COUNT=" );
				sb.append( fileTypes.size() );
				sb.append( "\n#Please do not edit" );
				for (int i=0; i < fileTypes.size(); i++) {
					sb.append( "\n" );
					sb.append( fileTypes.elementAt(i) );
				}
	        } else {
				sb.append( "#No extensions are currently being blocked" );
			}
            if ( !configWriter.writeFile( extConfigFile, sb.toString(), true ) ) {
				status = false;
				if ( logging.getInstance().perrReady() ) {
					logging.getInstance().perr( cfsDataName, methodName, "ERROR: Could not write (" + sb.toString() + ") to file(" + "extensions.cfg" + ") with putFile" );
				}
			}
			else {
                if (CfsData.cfsConfig.isReportingActive()) {
                }
			}
		} catch (Exception es) {
			status = false;
			if ( logging.getInstance().perrReady() ) {
				logging.getInstance().perrStackTrace( cfsDataName, methodName, es );
			}
			if ( logging.getInstance().perrReady() ) {
	            logging.getInstance().perr( cfsDataName, methodName, "ERROR:Unable to save Blocked Extensions configuration." );
			}
        }
		
		return status;
    }

    public static boolean applyBlockedContent() {
		String methodName = "applyBlockContent";
		boolean status = true;
		FileUtil configWriter= new FileUtil();
		String contentConfigFile = utilProductPaths.createDbPath( "content.xml" );
		
		if ( cfsCfgMaster.productInfo.isContentBlockingEnabled() ) {
			try {
				if ( !configWriter.writeFile( contentConfigFile, cfsCfgMaster.contentXmlReader.getContentXml(), true )  ) {
					status = false;
					if ( logging.getInstance().perrReady() ) {
						logging.getInstance().perr( cfsDataName, methodName, "ERROR: Could not write object(" + cfsCfgMaster.contentXmlReader + ") to file(content.xml) with putFile" );
					}
				}
			} catch (Exception es) {
				status = false;		
				if ( logging.getInstance().perrReady() ) {
					logging.getInstance().perrStackTrace( cfsDataName, methodName, es );
				}
				if ( logging.getInstance().perrReady() ) {
					logging.getInstance().perr( cfsDataName, methodName, "ERROR:Unable to save Blocked Content configuration." );
				}
			}
		}
		
		return status;		
	}
    
    public boolean applyDefaultBlockContent() {
		String methodName = "applyDefaultBlockContent";
		boolean status = true;
		FileUtil configWriter= new FileUtil();
		String contentConfigFile = utilProductPaths.createDbPath( "content.xml" );
		
		if ( cfsCfgMaster.productInfo.isContentBlockingEnabled() ) {
			try {
				if ( !configWriter.writeFile( contentConfigFile, cfsCfgMaster.contentXmlReader.toXmlDefault(), true ) ) {
					status = false;
					if ( logging.getInstance().perrReady() ) {
						logging.getInstance().perr( cfsDataName, methodName, "ERROR: Could not write default (" + cfsCfgMaster.contentXmlReader + ") to file(content.xml) with putFile" );
					}
				}
			} catch (Exception es) {
				status = false;
				
				if ( logging.getInstance().perrReady() ) {
					logging.getInstance().perrStackTrace( cfsDataName, methodName, es );
				}
				if ( logging.getInstance().perrReady() ) {
					logging.getInstance().perr( cfsDataName, methodName, "ERROR:Unable to save Blocked Content configuration." );
				}
			}
		}
		
		return status;		
	}
	
	public String getCategorizationType() {
		String methodName = "getTypeOfCategorization";
		String relevance = "";
		
		try {
			relevance = cfsConfig.getListhackValue();
		} catch (Exception ex) {
			if ( logging.getInstance().perrReady() ) {
				logging.getInstance().perrStackTrace( cfsDataName, methodName, ex );
			}
		}
		
		return relevance;
	}
    
	public boolean changeLanguage(String newLanguage) {
		String methodName = "changeLanguage";
		boolean status = true;
        String currLanguage = cfsConfig.getLanguage();
		
		// check if change is necessary
        if (currLanguage.equals(newLanguage)) {
            if (logging.getInstance().pminReady()) {
                // Language not changed
                logging.getInstance().pmin(cfsDataName, methodName, "Report Language not changed.");
            }
            return status;
        }
        
        // else, perform change in cfsConfig
        status = cfsConfig.setLanguage(newLanguage);
        if ( status ) {
            if ( logging.getInstance().pminReady() ) {
                logging.getInstance().pmin( cfsDataName, methodName, ReportType.describeAll() );
            }
        
            if ( logging.getInstance().pminReady() ) {
                logging.getInstance().pmin( cfsDataName, methodName, "Report Language changed to \"" + cfsConfig.getLanguage() + "\"" );
            }
		}
		
		return status;
	}

    private boolean schedulerActive = false;

    /**
     * Set this to true when you want the schedule to be active and false when you
     * want it to be inactive
     */
    public synchronized void setSchedulerActive(boolean active) {
        String methodName = "schedulerActiveSet";
        if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(cfsDataName, methodName, "setting schedulerActive to \"" + active + "\"");        
        }
        schedulerActive = active;
    }

    /**
     * return true if the session scheduler is currently supposed to be active
     */
    public synchronized boolean getSchedulerActive() {
        String methodName = "schedulerActiveGet";
        if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(cfsDataName, methodName, "getting schedulerActive, currently \"" + schedulerActive + "\"");        
        }
        return schedulerActive;
    }

    /**
     * Serializes the given class using array.toXmlScript(serializedClass) and adds
     * the getInstance.dataGet method attribute to each self-closing tag.
     * 
     * @param serializedClass - String object type
     * @return XML based data serialized object
     */
    public String toXmlScript( String serializedClass ) {
    	return array.getInstance().toXmlScript( serializedClass ).replace( "/>", "method=\"getInstance.dataGet\" />" );  	
    }

    public final void startScheduler() {
        setSchedulerActive(true);
    }

    public final void stopScheduler() {
        setSchedulerActive(false);
    }

    public final boolean isSchedulerRunning() {
        return getSchedulerActive();
    }

    public final boolean isSchedulerStopped() {
        return !getSchedulerActive();
    }

    public final void shutdown() {
        exitApplication();
    }

}
