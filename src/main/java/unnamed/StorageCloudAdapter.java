/*
 * Manages one account's folder tree under the cloud storage directory and builds report file
 * names. ensureDirectories creates a folder named by the identity key's serial number, plus log,
 * reports and metric subfolders. It stores them in fields that the four text getters, countRows
 * and flush read, so it must run before them. countRows walks that folder and adds up file sizes,
 * and flush deletes it. renderSummary and renderReport build a report name and pass it to
 * buildReportFilename, which joins it with a name resolved from the license state in the layout
 * chosen by the filenameFormatIndex setting.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import wc.config.adapter.common.reporttemplates.entity.ReportTemplate;
import wc.utils.logging.logging;
import wc.utils.utilProductPaths;

public class StorageCloudAdapter extends AbstractReportProvider implements ReportTableWriter {
	private static final String LOG_SOURCE = "StorageCloudAdapter";

    private static final String LOG_DIR_NAME = "log";
    private static final String REPORTS_DIR_NAME = "reports";
    private static final String METRIC_DIR_NAME = "metric";

    /**
     * These four fields are set only by ensureDirectories and are null until it runs. The getters,
     * countRows and flush all read them, so ensureDirectories has to be called first.
     */
    private File customerDir;
    private File customerLogDir;
    private File customerReportDir;
    private File customerMetricDir;

    public StorageCloudAdapter(DeviceAddress accountRef) {
        super(accountRef);

        String methodname="&lt;init&gt;";
        if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(LOG_SOURCE, methodname, "Creating Storage Adapter for " + accountRef);
        }        
    }

    /**
     * Each missing folder is created with mkdir, which makes a single level, so each parent must
     * exist first; that is why the order is cloud storage, customer, then the three subfolders. A
     * failed mkdir is only logged and the method carries on, so folders under a missing parent
     * also fail and are logged. The fields are set whether or not creation worked.
     */
    public void ensureDirectories() {
        String methodname = "ensureDirectories";
        File fCloudStorageDir = new File(utilProductPaths.getCloudStorageDirectory());

        if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(LOG_SOURCE, methodname, "Cloud Storage dir =  " + fCloudStorageDir.getAbsolutePath());
        }
        if (!fCloudStorageDir.exists()) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(LOG_SOURCE, methodname, "Creating cloudStorage dir");
            }

            if (!fCloudStorageDir.mkdir()) {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(LOG_SOURCE, methodname, "Unable to create cloudStorage dir");
                }
            }

        }
        
        // The customer folder is named by the identity key's serial number, so each account gets
        // its own tree under the shared cloud storage directory.
        customerDir = new File(fCloudStorageDir, getIdentityKey().getSerialNumber());

        if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(LOG_SOURCE, methodname, "Customer dir =  " + customerDir.getAbsolutePath());
        }
        if (!customerDir.exists()) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(LOG_SOURCE, methodname, "Creating customer dir");
            }

            if (!customerDir.mkdir()) {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(LOG_SOURCE, methodname, "Unable to create customer dir" +"");
                }
            }

        }
        
        customerLogDir = new File(customerDir, LOG_DIR_NAME);

        if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(LOG_SOURCE, methodname, "Customer log dir =  " + customerLogDir.getAbsolutePath());
        }
        if (!customerLogDir.exists()) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(LOG_SOURCE, methodname, "Creating customer log dir");
            }

            if (!customerLogDir.mkdir()) {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(LOG_SOURCE, methodname, "Unable to create customer log dir");
                }
            }

        }
        
        customerReportDir = new File(customerDir, REPORTS_DIR_NAME);

        if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(LOG_SOURCE, methodname, "Customer report dir =  " + customerReportDir.getAbsolutePath());
        }
        if (!customerReportDir.exists()) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(LOG_SOURCE, methodname, "Creating customer report dir");
            }

            if (!customerReportDir.mkdir()) {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(LOG_SOURCE, methodname, "Unable to create customer report dir");
                }
            }

        }
        
        customerMetricDir = new File(customerDir, METRIC_DIR_NAME);

        if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(LOG_SOURCE, methodname, "Customer metric dir =  " + customerMetricDir.getAbsolutePath());
        }
        if (!customerMetricDir.exists()) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(LOG_SOURCE, methodname, "Creating customer metric dir");
            }

            if (!customerMetricDir.mkdir()) {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(LOG_SOURCE, methodname, "Unable to create customer metric dir");
                }
            }

        }

    }

	/**
	 * The four getters return, in this order, the customer, log, reports and metric folder paths
	 * that ensureDirectories stored.
	 */
	@Override
	public String getPrimaryText() {
		   return customerDir.getAbsolutePath();
	}

	@Override
	public String getSecondaryText() {
		   return customerLogDir.getAbsolutePath();
	}
	
	@Override
	public String getTertiaryText() {
		   return customerReportDir.getAbsolutePath();
	}

	@Override
	public String getSummary() {
		return customerMetricDir.getAbsolutePath();
	}

	/**
	 * Returns the total byte size of all files found under the customer folder, counted by a
	 * recursive walk.
	 */
	@Override
	public long countRows() {
        final String methodname = "getRootDiskUsage";
        final AtomicLong totalSize = new AtomicLong(0);
        
        try {
			if (logging.getInstance().pdebugReady()) {
			    logging.getInstance().pdebug(LOG_SOURCE, methodname,
			            String.format("Looking up disk usage for (%s) at (%s)",
			                    getIdentityKey().getSerialNumber(), 
			                    customerDir));
			}
			
            // The walk starts from the folder's absolute path, and by default Files.walkFileTree
            // does not follow symbolic links.
            Files.walkFileTree(Paths.get(customerDir.getAbsolutePath()), new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(final Path file, final BasicFileAttributes attributes) throws IOException {
                	// An AtomicLong holds the running total because the anonymous visitor can only
                	// capture effectively final locals.
                	totalSize.addAndGet(attributes.size());
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(final Path path, final IOException exception) throws IOException {
                    // An entry that cannot be read is skipped instead of ending the walk, so the
                    // total covers only the files that could be visited.
                    return FileVisitResult.CONTINUE; 
                }
            });
            
        } catch (Throwable e) {
        	// Any other failure is logged and the total reached so far is returned, which can be
        	// 0. This includes a null customerDir when ensureDirectories has not run.
        	if (logging.getInstance().perrReady()) {
        		logging.getInstance().perr(LOG_SOURCE, methodname,
        				String.format("ERROR: Unable to get root disk usage for \"%s\". %s",
        					getIdentityKey().getSerialNumber(), e));
        		logging.getInstance().perrStackTrace(LOG_SOURCE, methodname, e);
        	}
        }
		
		return totalSize.get();
	}

	@Override
	public void flush() {
        final String methodname = "removeStorage";
        
        try {
            // Removes the customer folder and everything under it. An IOException is only logged,
            // so the caller is not told whether the deletion finished.
            FileHelper.deleteRecursively(customerDir);
        
        } catch (IOException ioe) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perrStackTrace(LOG_SOURCE, methodname, ioe);
            }
        }
	}

	@Override
    public String renderSummary(ReportRequest request, String id, String idType, String category, GaiUser user, ProductConfigState pcState, boolean isscope, String requestor, String ext) {
    // After the replacements, backslashes become the separator and slashes become '-', so the
    // template or type name cannot add folder levels to the file name.
    String separator = "_";
    // folderPrefix is empty, so the summary name has no subfolder. The name comes from the report template
    // when one is set, otherwise from the report type's English name, with spaces turned into the
    // separator.
    return buildReportFilename(request, id, idType, category, user, pcState, isscope, requestor, separator,"", (pcState.getReportTemplate().isPresent()?pcState.getReportTemplate().get().getName():request.getReportType().getEnglishName()).replace(' ', separator.charAt(0)).replace('\\', separator.charAt(0)).replace('/', '-'), ext);
}

    @Override
    public String renderReport(ReportRequest request, String id, String idType, String category, GaiUser user, ProductConfigState pcState, boolean isscope, String requestor, String ext) {
    // Unlike renderSummary, the report timestamp and a separator are put in front of the name. The
    // character replacements apply only to the name part, not to the timestamp.
    String separator = "_";
    // folderPrefix is the request identity plus the platform file separator, so the report lands in a
    // subfolder. For example, identity 42 and the name "Daily Usage" give folderPrefix "42/" and reportName
    // "<timestamp>_Daily_Usage".
    return buildReportFilename(request, id, idType, category, user, pcState, isscope, requestor, separator, request.getRequestIdentity() + utilProductPaths.getFileSeparator(), request.getReportTimestamp() + separator + (pcState.getReportTemplate().isPresent()?pcState.getReportTemplate().get().getName():request.getReportType().getEnglishName()).replace(' ', separator.charAt(0)).replace('\\', separator.charAt(0)).replace('/', '-'), ext);
}

	/**
	 * Builds the file name from folderPrefix (a prefix), reportName (the report name part) and the resolved id,
	 * ordered by the stored filenameFormatIndex. Only the first character of separator is used in
	 * the character replacements, so it must not be empty.
	 */
	public String buildReportFilename(ReportRequest request, String id, String idType, String category, GaiUser user, ProductConfigState pcState, boolean isscope, String requestor, String separator, String folderPrefix, String reportName, String ext) {
		final String methodname = "getReportFilename";
		StringBuilder fileName = new StringBuilder();
		// resolvedId and prefix start empty and are filled by one of four branches: group marker
		// or not, each split by isscope.
		String resolvedId = "";
		String prefix = "";
		String filxUid = id;
		String filxUidName = idType;
		// When idType is the group marker, id is a group uid. With isscope only the group's own
		// name is used; otherwise every ancestor name is put in front. For example, if
		// getAncestorUids returns uids named Area then Site, the reversal gives prefix
		// "Site_Area_", and an id named Room gives "Site_Area_Room".
		if (filxUidName.equals(ReportConstants.groupIdMarker())) {
            if(isscope){
            	resolvedId = pcState.getLicenseState().resolveName(filxUid);
            }
            else {
            	// An id that does not parse becomes -1 for the ancestor lookup, while resolveName
            	// still receives the raw id string.
            	List<Long> idPath = pcState.getLicenseState().getAncestorUids(IntParser.parseLong(-1, id));
            	Collections.reverse(idPath);
                for (Long cUid : idPath) {
                    prefix += pcState.getLicenseState().getNameByUid(cUid);
                    prefix += separator;
                }
                resolvedId = prefix + pcState.getLicenseState().resolveName(id);
            }
		} else {
            // Otherwise idType is itself the name and id is not used. With isscope the name stands
            // alone; without it, ancestors are looked up by that name and put in front in the same
            // reversed order.
            if(isscope){
            	resolvedId = filxUidName;
            }
            else {
                List<Long> ids = pcState.getLicenseState().getAncestorUidsByName(filxUidName);
                Collections.reverse(ids);
                for (Long cUid : ids) {
                    prefix += pcState.getLicenseState().getNameByUid(cUid);
                    prefix += separator;
                }
				resolvedId = prefix + filxUidName;
            }
		}
		
		// Slashes and backslashes in names are replaced, so a name cannot add folder levels beyond
		// the one folderPrefix brings in.
		resolvedId = resolvedId.replace('\\', separator.charAt(0));
		resolvedId = resolvedId.replace('/', '-');

		String ret = resolvedId;
		// The category is appended only for audit report types with a non-empty category. For
		// example, "A+B #1" becomes "ApB_n1": the space turns into the separator first, then '+'
		// becomes 'p' and '#' becomes 'n', while '/' always becomes '_' whatever the separator is.
		if (ReportType.isCategoryAudit(request.getReportType()) && !category.equals(""))
		{
			category = category.replace(' ', separator.charAt(0));
			category = category.replace('/', '_');
			category = category.replace('+', 'p');
			category = category.replace('#', 'n');
			ret += separator + category;	
		}
		
		// A value that does not parse counts as 0. Values outside 0..9 use the same layout as 0.
		// Example with folderPrefix "", reportName "Daily_Usage", ret "Site_Area" and ext "pdf": layout 0 gives
		// "Daily_Usage_Site_Area.pdf", and layout 1 gives "Site_Area_Daily_Usage.pdf".
		int filenameFormatIndex = IntParser.parseInt(0, CfsData.reportStore.getValueOrDefault("filenameFormatIndex", "0"));

		// Every layout starts with folderPrefix and ends with '.' and ext. Spaces left in ret
		// become the separator, while reportName is appended as given.
		if(filenameFormatIndex == 0)
		{
			fileName.append(folderPrefix).append(reportName).append(separator).append(ret.replace(' ', separator.charAt(0))).append(".").append(ext);
		}
		else if(filenameFormatIndex == 1)
		{
			fileName.append(folderPrefix).append(ret.replace(' ', separator.charAt(0))).append(separator).append(reportName).append(".").append(ext);
		}
		else if(filenameFormatIndex == 2)
		{
			// Layouts 2 and 3 repeat the orders of 0 and 1 with FileNameParts.getTimestamp() added
			// just before the extension.
			fileName.append(folderPrefix).append(reportName).append(separator).append(ret.replace(' ', separator.charAt(0))).append(separator).append(FileNameParts.getTimestamp()).append(".").append(ext);			
		}
		else if(filenameFormatIndex == 3)
		{
			fileName.append(folderPrefix).append(ret.replace(' ', separator.charAt(0))).append(separator).append(reportName).append(separator).append(FileNameParts.getTimestamp()).append(".").append(ext);			
		}
		else if(filenameFormatIndex == 4)
		{
			// Layouts 4 and 5 put the timestamp first, followed by the same two orders of
			// reportName and ret.
			fileName.append(folderPrefix).append(FileNameParts.getTimestamp()).append(separator).append(reportName).append(separator).append(ret.replace(' ', separator.charAt(0))).append(".").append(ext);			
		}
		else if(filenameFormatIndex == 5)
		{
			fileName.append(folderPrefix).append(FileNameParts.getTimestamp()).append(separator).append(ret.replace(' ', separator.charAt(0))).append(separator).append(reportName).append(".").append(ext);			
		}
		else if(filenameFormatIndex == 6) 
		{
			// Layouts 6 and 7 extend 2 and 3 with FileNameParts.getIdentifier() after the
			// timestamp.
			fileName
				.append(folderPrefix)
				.append(reportName)
				.append(separator)
				.append(ret.replace(' ', separator.charAt(0)))
				.append(separator)
				.append(FileNameParts.getTimestamp())
				.append(separator)
				.append(FileNameParts.getIdentifier())
				.append(".")
				.append(ext);			
		}
		else if(filenameFormatIndex == 7) 
		{
			fileName
				.append(folderPrefix)
				.append(ret.replace(' ', separator.charAt(0)))
				.append(separator)
				.append(reportName)
				.append(separator)
				.append(FileNameParts.getTimestamp())
				.append(separator)
				.append(FileNameParts.getIdentifier())
				.append(".")
				.append(ext);			
		}
		else if(filenameFormatIndex == 8) 
		{
			// Layouts 8 and 9 lead with the timestamp and then the identifier, followed by the
			// orders of 4 and 5.
			fileName
				.append(folderPrefix)
				.append(FileNameParts.getTimestamp())
				.append(separator)
				.append(FileNameParts.getIdentifier())
				.append(separator)
				.append(reportName)
				.append(separator)
				.append(ret.replace(' ', separator.charAt(0)))
				.append(".")
				.append(ext);			
		}
		else if(filenameFormatIndex == 9) 
		{
			fileName
				.append(folderPrefix)
				.append(FileNameParts.getTimestamp())
				.append(separator)
				.append(FileNameParts.getIdentifier())
				.append(separator)
				.append(ret.replace(' ', separator.charAt(0)))
				.append(separator)
				.append(reportName)
				.append(".")
				.append(ext);			
		}
		else {
			fileName.append(folderPrefix).append(reportName).append(separator).append(ret.replace(' ', separator.charAt(0))).append(".").append(ext);
		}

		// '*' is replaced last so it cannot come from any part, including folderPrefix and ext.
		return fileName.toString().replace('*', 'X');
	}
	
}
