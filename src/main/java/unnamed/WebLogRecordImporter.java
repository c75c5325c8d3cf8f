/*
 * Every record handed to addRecord passes through the same three steps in order: applySiteInfo,
 * applyVisitFilter and toMetricRecord. The result goes to the metric sink whether or not the
 * record was kept; the keep decision travels only as the record's imported flag. The only state
 * that carries between calls is recentRecords, which applyVisitFilter reads and updates when dedup
 * is configured. Dedup settings are read from CfsData.cfsConfig on each record, so changing them
 * takes effect on the next record without rebuilding the importer. onDone resets the sink but
 * leaves the dedup memory in place. The map is a plain HashMap with no locking here.
 */
package unnamed;

import eu.bitwalker.useragentutils.Browser;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import wc.utils.list.exp.AppSiteInfo;

/**
 * This class provides a means to import web logs straight into the metric
 * repository given by the client at startup time.
 * Each record gets its application info, then the visit filter decides whether
 * the record is kept (category checks, browser and domain filters, optional dedup).
 */
public class WebLogRecordImporter implements WebLogSession
{
	private static final String LOG_TAG = "WebLogRecordToMetricLogRecordComposite";
	/**
	 * The sink receives every converted record, kept or not, and onDone resets it.
	 */
	private final LevelListener metricSink;
	private final DeviceAddress accountKey;
	private final GaiDirectInterfaceWrapper identityResolver;
	/**
	 * Holds the newest kept record for each record id and is consulted only while dedup is
	 * enabled. Nothing in this class removes entries, so it grows with the number of distinct ids;
	 * 128 is only the initial capacity.
	 */
	private final Map<String, WebLogRecord> recentRecords = new HashMap<>(128);

	/**
	 * Always present, because the constructor wraps the mapper with Optional.of. A null mapper
	 * throws NullPointerException at construction.
	 */
	private final Optional<Function<WebLogRecord, String>> fileNameFunction;

	/**
	 * Called once for every converted record to fill the identity key, and once more in the
	 * constructor when info logging is on.
	 */
	private final Supplier<String> identitySupplier;
	private final NetworkPopulator primaryListener;
	private final ParserPopulator secondaryListener;

	/**
	 * Builds baseDir/proxy<name>.txt, where name comes from
	 * LogDateFormat.formatDate(record.getTimestamp().toInstant().toEpochMilli()).
	 */
	public static final class ProxyFileNamer implements Function<WebLogRecord, String>
	{
		private final Path baseDir;

		public ProxyFileNamer(String baseDir)
		{
			// An unusable base path fails here, when the namer is built, not when a record is
			// named.
			this.baseDir = Paths.get(baseDir);
		}

		@Override
		public String apply(WebLogRecord record)
		{
			// Records whose timestamps format to the same text share one file name.
			return baseDir.resolve(String.format("proxy%s.txt", LogDateFormat.formatDate(record.getTimestamp().toInstant().toEpochMilli()))).toString();
		}
	}

	public WebLogRecordImporter(DeviceAddress accountKey, LevelListener repository, AccountService maps,
			Function<WebLogRecord, String> logNameMapper, Supplier<String> ipOrMacSupplier,
			NetworkPopulator exclusionFilterListener, ParserPopulator supplementalCategoryListener)
	{
		this.accountKey = accountKey;
		this.metricSink = repository;
		// Used only in toMetricRecord, where it turns the record id into a group path.
		identityResolver = new GaiDirectInterfaceWrapper(maps);
		fileNameFunction = Optional.of(logNameMapper);
		this.identitySupplier = ipOrMacSupplier;
		primaryListener = exclusionFilterListener;
		secondaryListener = supplementalCategoryListener;

		// The supplier is called here only when info logging is enabled.
		if ((AppLogger.getInstance()).isInfoEnabled())
		{
			(AppLogger.getInstance()).info(LOG_TAG, "constructor",
					String.format("Started new direct importer for key(%s) and identitySupplier (%s)", accountKey, ipOrMacSupplier.get()));
		}
	}
	
	@Override
	public void onDone()
	{
		// Only the sink is reset; recentRecords keeps its entries across onDone.
		this.metricSink.reset();
	}

	private boolean isDedupEnabled()
	{
		// A setting of 0 or less turns dedup off. A setting of 30 gives a 30000 ms window in
		// dedupWindowMillis.
		return CfsData.cfsConfig.getDedupSeconds() > 0L;
	}

	private long dedupWindowMillis()
	{
		return CfsData.cfsConfig.getDedupSeconds() * 1000L;
	}

	private boolean isDedupIgnoreHost()
	{
		// When true, a repeat from the same id is dropped even outside the window if its URL
		// matches the stored one, ignoring case. With a stored record present, a same-URL repeat
		// is then always dropped.
		return CfsData.cfsConfig.isDedupSameUrl();
	}

	private boolean isUnclassified(CategoryLookup.CategoryLookupResult primary)
	{
		// A result counts as unclassified only when none of the three category flags is set.
		return !primary.isCategory3() && !primary.isCategory49() && !primary.isCategory57();
	}

	/**
	 * An unflagged primary result always drops the record. With a supplemental result, the record
	 * is kept only if that result is category 58 or 71. With none, it is kept only if the primary
	 * result is unclassified. For example, a flagged primary with category 3 and no supplemental
	 * result is dropped.
	 */
	private boolean shouldImport(CategoryLookup.CategoryLookupResult primary, CategoryLookup.CategoryLookupResult supplement)
	{
		//assume the import
		boolean keep = true;

		if (primary.isUnflagged())
		{
			keep = false;
		}
		else if (null != supplement)
		{
			if (!(supplement.isCategory58() || supplement.isCategory71()))
			{
				keep = false;
			}
		}
		else
		{
			//no supplemental result, only keep it if the primary result is unclassified
			if (!isUnclassified(primary))
			{
				keep = false;
			}
		}

		return keep;
	}

	private void applyVisitFilter(WebLogRecord record)
	{
			// The plugin view is looked up again on every record by account key.
			PluginView filterMap = ServiceLocator.getPluginView(accountKey);

			CategoryData catInfo = filterMap.getCategoryAt(record.getCategoryId());
			// An unknown category id throws, which ends addRecord before the sink receives
			// anything for this record.
			if (catInfo == null)
				throw new IllegalStateException("Unable to find category data for: " + record.getCategoryId());

			CategoryLookup.CategoryLookupResult primaryResult = new CategoryLookup.CategoryLookupResult(catInfo, null);

			CategoryLookup.CategoryLookupResult supplementalResult = null;
			// A null result means no supplemental category, and supplementalResult stays null for
			// shouldImport.
			Integer preResolvedCat = SupplementalCategorizer.getInstance().categorize(record.getUrl(), record.getUrl(), false);
			if (null != preResolvedCat)
			{
				// If the supplemental id has no category, the name is left unset. The supplemental
				// result is still created with a null CategoryData and counts as present in
				// shouldImport.
				catInfo = filterMap.getCategoryAt(preResolvedCat);
				if (null != catInfo)
				{
					record.setSupplementalCategory(catInfo.getName());
				}
				supplementalResult = new CategoryLookup.CategoryLookupResult(catInfo, null);
			}

			Browser userAgentBrowser = null;
			String userAgentString = record.getUserAgent();
			// A null, empty or "none" user agent leaves userAgentBrowser null, and a null browser
			// passes the browser check below.
			if (null != userAgentString && !userAgentString.isEmpty())
			{
				if (!("none".equalsIgnoreCase(userAgentString)))
				{
					userAgentBrowser = Browser.parseUserAgentString(userAgentString);

					// An UNKNOWN browser gets no browser name, but its group is still tested
					// against BROWSERS below.
					if (Browser.UNKNOWN != userAgentBrowser)
					{
						record.setBrowserName(userAgentBrowser.getGroup().getName());
					}
				}
			}

			// Keep stays false when the browser group is outside BROWSERS or the domain lists
			// match.
			boolean keep = false;

			//decide if we should even log this
			if (null == userAgentBrowser || BrowserVisitFilter.BROWSERS.contains(userAgentBrowser.getGroup()))
			{
				// A match on either domain list drops the record. A malformed URL is logged and
				// counted as no match, so the record still goes on to shouldImport.
				boolean domainHit = false;
				try
				{
					URL urlObj = new URL(record.getUrl());
					domainHit = DomainHitList.getInstance().apply(urlObj.getHost(), record.getUrl());
					if (!domainHit)
					{
						// The wildcard list is consulted only when the exact list did not match.
						domainHit = WildDomainHitList.getInstance().apply(urlObj.getHost(), record.getUrl());
					}
				}
				catch (MalformedURLException e)
				{
					if ((AppLogger.getInstance()).isErrorEnabled())
					{
						String errorString = "ERROR: Unable to get host from url (%s). %s";
						(AppLogger.getInstance()).error(LOG_TAG, "performVisitFilter", String.format(errorString, record.getUrl(), e));
					}
				}

				if (!domainHit)
				{
					//allow or block the entry right here
					keep = shouldImport(primaryResult, supplementalResult);
					
					//and then layer on dedup logic if enabled
					if (isDedupEnabled() && keep)
					{
						// Dedup runs only for records that shouldImport kept. The first record for
						// an id has no stored previous and is always kept.
						WebLogRecord previous = recentRecords.get(record.getId());
						if (null != previous)
						{
							// Math.abs makes out-of-order records count by their distance either
							// way. With a 30 s window and a stored record at time t, a record at
							// t+20 s gives 20000 ms ≤ 30000 and is dropped, while one at t+40 s is
							// kept.
							keep = Math.abs(Duration.between(previous.getTimestamp(), record.getTimestamp()).toMillis()) > dedupWindowMillis();
							if (isDedupIgnoreHost() && keep)
							{
								keep = !record.getUrl().equalsIgnoreCase(previous.getUrl());
							}
						}

						// Only kept records update the memory, and an older kept record never
						// replaces a newer stored one. Dropped repeats therefore do not extend the
						// window, which is measured from the latest kept timestamp.
						if ((keep) && ((null == previous) || (record.getTimestamp().isAfter(previous.getTimestamp()))))
						{
							//either the previous record wasn't there, or the current one is newer, add it in
							recentRecords.put(record.getId(), record);
						}
					}
				}
			}

			//set whether we should keep and import this or not
			record.setImported(keep);
	}
	
	private MetricLogRecord toMetricRecord(WebLogRecord record)
	{
		MetricLogRecord importRecord = new MetricLogRecord();
		importRecord.setDateTime(record.getTimestamp());
		// This always runs, because fileNameFunction is always present.
		fileNameFunction.ifPresent((tLog) -> importRecord.setSource(tLog.apply(record)));
		
		importRecord.getUserInfo().setIp(record.getClientAddress());
		importRecord.getUserInfo().setUsername(record.getId());
		// The group name is the uid path of the parent of the record id's uid.
		importRecord.getUserInfo().setGroupname(identityResolver.getUidPath(identityResolver.getParentUidOfName(record.getId())));
		// The authentication type is stored as its enum constant name.
		importRecord.getUserInfo().setAuthentication(record.getAuthInfo().getAuthenticationType().name());
		
		importRecord.getBandwidth().setClientBytesIn(record.getClientBytesRead());
		importRecord.getBandwidth().setClientBytesOut(record.getClientBytesWritten());

		// The proxy side of the transfer is set only when the record has it.
		if (record.getProxyTraffic() != null)
		{
			importRecord.getBandwidth().setServerBytesIn(record.getProxyTraffic().getServerBytesRead());
			importRecord.getBandwidth().setServerBytesOut(record.getProxyTraffic().getServerBytesWritten());
			importRecord.getBandwidth().setOutboundIp(record.getProxyTraffic().getOutboundIp());
			importRecord.getBandwidth().setInboundIp(record.getProxyTraffic().getInboundIp());
		}

		importRecord.getRequest().setUrl(record.getUrl());
		try
		{
			URL urlObj = new URL(record.getUrl());
			// The domain falls back to "-" when the URL cannot be parsed, so it is always set.
			importRecord.getRequest().setDomain(urlObj.getHost());
		}
		catch (MalformedURLException e)
		{
			importRecord.getRequest().setDomain("-");
		}
		
		importRecord.getRequest().setUseragent(record.getUserAgent());
		importRecord.getRequest().setReferer(record.getReferer());
		// The referer domain is set only for a non-empty referer. A null or empty referer leaves
		// it unset, and a malformed one gives "-".
		if ((record.getReferer() != null) && (!record.getReferer().isEmpty()))
		{
			try
			{
				URL referrerUrl = new URL(record.getReferer());
				importRecord.getRequest().setRefererDomain(referrerUrl.getHost());
				
			}
			catch (MalformedURLException e)
			{
				importRecord.getRequest().setRefererDomain("-");
			}
		}
		
		importRecord.getRequest().setMethod(record.getMethod());
		importRecord.getRequest().setResultCode(record.getResultCode());
		importRecord.getRequest().setBytes(record.getBytes());
		
		importRecord.getMetrics().setAppSite(record.getAppSite());
		importRecord.getMetrics().setCategory(record.getCategory());

		// The supplemental category is present only when applyVisitFilter found a category for the
		// supplemental id.
		if ((record.getSupplementalCategory() != null) && (!record.getSupplementalCategory().isEmpty()))
		{
			importRecord.getMetrics().setSupplementalCategory(record.getSupplementalCategory());
		}
		
		importRecord.getMetrics().setClassification(record.getClassification());
		importRecord.getMetrics().setBlocked(record.isBlocked());
		importRecord.getMetrics().setVisit(record.isVisit());

		importRecord.getInfo().setIdentityKey(identitySupplier.get());
		importRecord.getInfo().setProxyPort(record.getProxyPort());

		// Each filter gets the fully built record, primary first, and is skipped when its listener
		// is null.
		if (null != primaryListener)
		{
			primaryListener.filter(importRecord);
		}
		
		if (null != secondaryListener)
		{
			secondaryListener.filter(importRecord);
		}

		// Category id 0 gives "Other". A nonzero id without a supplemental category gets the fixed
		// label in the inner branch, and a nonzero id with one adds no "categorization" entry.
		if (record.getCategoryId() == 0)
		{
			importRecord.getExtras().put("categorization", "Other");
		}
		else
		{
			if (record.getSupplementalCategory() == null)
			{
				importRecord.getExtras().put("categorization", "Acme");
			}
		}

		return importRecord;
	}
	
	private void applySiteInfo(WebLogRecord record)
	{
		PluginView filterMap = ServiceLocator.getPluginView(accountKey);
		
		//derive the name of the application and set it for reporting use
		AppSiteInfo info = filterMap.getNativePlugin().lookupUrl(record.getUrl()).getAppSite();
		// Without app site info, the app name and type stay unset. A custom site gets the type
		// "Custom" as well as its name.
		if (null != info)
		{
			if (info.isCustom())
			{
				record.setAppType("Custom");
			}
			
			record.setAppName(info.getName());
		}
	}
	
	@Override
	public void addRecord(WebLogRecord record)
	{
		// applyVisitFilter must run before toMetricRecord, which reads the supplemental category
		// that the filter sets. A thrown exception in any step stops the record before it reaches
		// the sink.
		applySiteInfo(record);
		applyVisitFilter(record);
		metricSink.accept(toMetricRecord(record));
	}
}
