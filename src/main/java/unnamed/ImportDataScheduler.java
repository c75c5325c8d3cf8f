/*
 * Runs forever on its own thread, waking shortly after each hour boundary to decide whether to
 * queue a log import job and whether to queue deletion of expired import data. run alternates
 * checkSchedule and waitUntilNextHour. checkSchedule applies the configuration gates and the
 * lastCheckedHour guard, enqueues an ImportLogsJob when the import hour matches, and calls
 * deleteExpiredImportData when the delete hour matches. deleteExpiredImportData walks each log
 * configuration, enqueues delete jobs for every expired import entry, then one verifier job per
 * configuration. The only state kept between passes is lastCheckedHour.
 */
package unnamed;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import wc.cf.server.cfsCfgMaster;
import wc.utils.array.array;
import wc.utils.jobqueue.jobQueue;
import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;
import wc.utils.xml.xmlLogfiles;

public class ImportDataScheduler implements Runnable {
   private static String logSource = "cfsImportDataThread";
   public static final int DEFAULT_INTERVAL = 60;
   /**
    * Hour of the last pass that got past the configuration gates; the initial -1 lets the first
    * such pass run. It is written only after both the import and delete checks finish.
    */
   private int lastCheckedHour = -1;

   @Override
   public void run() {
      String functionName = "run";
      // Renames the thread to "import-" plus the "-"-separated token at position 2 of its current
      // name, so this loop's thread can be picked out by name.
      String threadName = StringUtils.getTokenAt(Thread.currentThread().getName(), "-", 2);
      Thread.currentThread().setName("import-" + threadName);

      // Never exits. A failure in either step is logged and followed by another wait, so an
      // exception costs one hour instead of making the loop spin. waitUntilNextHour catches its
      // own exceptions, so the wait in the catch block does not throw out of the loop.
      while(true) {
         try {
            this.checkSchedule();
            this.waitUntilNextHour();
         } catch (Exception e) {
            if (logging.getInstance().perrReady()) {
               logging.getInstance().perrStackTrace(logSource, functionName, e);
            }

            if (logging.getInstance().perrReady()) {
               logging.getInstance().perr(logSource, functionName, "caught exception. allow thread to keep running.");
            }

            this.waitUntilNextHour();
         }
      }
   }

   private void checkSchedule() {
      String functionName = "check";
      int currentHour = TimeUtils.getCurrentHour();
      int scheduledImportHour = CfsData.cfsConfig.getImportScheduleTime();
      int scheduledDeleteHour = CfsData.cfsConfig.getImportDeleteScheduleTime();
      // Gates are checked in order: local reporting off, then a secondary box with
      // skip-on-secondary set, then nothing scheduled (import hour -1 and a negative delete hour).
      // A matching gate only logs, and lastCheckedHour is left untouched.
      if (!cfsCfgMaster.productInfo.isLocalReportingEnabled()) {
         if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(logSource, functionName, "Local Reporting disabled.");
         }

      } else if (cfsCfgMaster.productInfo.isSkipOnSecondary() && array.getInstance().isSecondary()) {
         if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(logSource, functionName, "Scheduled import data should not run on a secondary Cyfin reporter box.");
         }

      } else if (scheduledImportHour == -1 && scheduledDeleteHour < 0) {
         if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(logSource, functionName, "Import data is enabled, but nothing is scheduled.");
         }

      } else {
         // If a pass is repeated within the same hour, this guard stops that hour's import and
         // delete from being queued a second time.
         if (this.lastCheckedHour == currentHour) {
            if (logging.getInstance().pminReady()) {
               logging.getInstance().pmin(logSource, functionName, "This hour is the same as the previous hour, we have already performed our check, lets just let it sleep again");
            }
         } else {
            if (logging.getInstance().pminReady()) {
               logging.getInstance().pmin(logSource, functionName, "Import data is enabled, and scheduled.");
            }

            if (logging.getInstance().pmedReady()) {
               logging.getInstance().pmed(logSource, functionName, "currentHour(" + currentHour + ")");
            }

            // An import hour of -2 matches every hour, so an import is attempted on each new hour.
            // Otherwise it must equal the current hour: import hour 2 fires only on the pass that
            // reads hour 2.
            if (currentHour == scheduledImportHour || scheduledImportHour == -2) {
               if (logging.getInstance().pminReady()) {
                  logging.getInstance().pmin(logSource, functionName, "READY:scheduledImportHour(" + scheduledImportHour + "),current Hour(" + currentHour + ")");
               }

               // Only one import job of this type may be waiting. If one is still queued, this
               // hour's import is skipped, not deferred, and nothing is tried again until the next
               // matching hour.
               if (jobQueue.getInstance().isJobEnqueued(JobDefaults.getImportSyncType())) {
                  if (logging.getInstance().perrReady()) {
                     logging.getInstance().perr(logSource, functionName, "ERROR: Previous imports job already in queue. Do NOT add.");
                  }
               } else {
                  if (logging.getInstance().pdebugReady()) {
                     logging.getInstance().pdebug(logSource, functionName, "OK: No previous imports job in queue. Add.");
                  }

                  // With buffered direct import, this thread sleeps for the flush interval in
                  // minutes from the wc.reporter.metric.flushinterval property before enqueueing;
                  // the default "5" gives 300000 ms. A non-numeric value makes parseInt throw,
                  // which lands in run's catch with lastCheckedHour unchanged. The sleep also
                  // delays the delete check below, which still uses the hour read before it.
                  if (cfsCfgMaster.productInfo.isDirectImportBuffered()) {
                     try {
                        Thread.sleep(
                           Duration.ofMinutes(
                                 Integer.parseInt(
                                    System.getProperty("wc.reporter.metric.flushinterval", "5")
                                 )
                              )
                              .toMillis()
                        );
                        if (logging.getInstance().pdebugReady()) {
                           logging.getInstance().pdebug(logSource, functionName, "OK: Waited for direct import buffer. Now add");
                        }
                     } catch (InterruptedException e) {
                        if (logging.getInstance().pdebugReady()) {
                           logging.getInstance().pdebug(logSource, functionName, "OK: Wait for direct import buffer interrupted!!!." + e);
                        }
                     }
                  }

                  ImportLogsJob importJob = new ImportLogsJob();
                  // Passes false as the second argument, whereas the verifier job in
                  // deleteExpiredImportData passes true.
                  jobQueue.getInstance().enqueue(importJob, false);
               }
            } else if (logging.getInstance().pmedReady()) {
               logging.getInstance().pmed(logSource, functionName, "NOT READY:scheduledImportHour(" + scheduledImportHour + "),current Hour(" + currentHour + ")");
            }

            // The delete hour is compared directly, so a negative value never matches. Unlike
            // imports, there is no every-hour value.
            if (currentHour == scheduledDeleteHour) {
               if (logging.getInstance().pminReady()) {
                  logging.getInstance().pmin(logSource, functionName, "READY:scheduledDeleteHour(" + scheduledDeleteHour + "),current Hour(" + currentHour + ")");
               }

               this.deleteExpiredImportData();
            } else if (logging.getInstance().pmedReady()) {
               logging.getInstance().pmed(logSource, functionName, "NOT READY:scheduledDeleteHour(" + scheduledDeleteHour + "),current Hour(" + currentHour + ")");
            }

            // Set only after both checks, so an exception in either leaves this hour unmarked.
            this.lastCheckedHour = currentHour;
         }
      }
   }

   private void deleteExpiredImportData() {
      String functionName = "deleteImportData";
      String deleteIndicator = CfsData.cfsConfig.getDeleteConstraint();
      new ArrayList<>();
      // The day-based constraints 30-D, 60-D and 90-D are rewritten to 1-M, 2-M and 3-M before
      // reaching getCutoffTime. Any other value is passed through as is.
      if (deleteIndicator.equals("30-D")) {
         deleteIndicator = "1-M";
      } else if (deleteIndicator.equals("60-D")) {
         deleteIndicator = "2-M";
      } else if (deleteIndicator.equals("90-D")) {
         deleteIndicator = "3-M";
      }

      if (logging.getInstance().pminReady()) {
         logging.getInstance().pmin(logSource, functionName, "The Delete Constraint: (" + deleteIndicator + ")");
      }

      // With no log configurations there is nothing to scan, and no summary event is written.
      if (cfsCfgMaster.xmgr.isEmpty()) {
         return;
      }

      // Counts the entries queued for deletion across all configurations. It feeds the summary
      // event.
      AtomicInteger deleteJobEnqueued = new AtomicInteger(0);
      for (xmlLogfiles xml : cfsCfgMaster.xmgr.getXmlLogfiles()) {
         // A configuration is skipped when it has no logs, when it has no import data, or when
         // isO365 is set. Only the remaining configurations are scanned.
         if (!xml.anyLogs()) {
            if (logging.getInstance().pminReady()) {
               logging.getInstance().pmin(logSource, functionName, "No files for this configuration.");
            }
         } else if (!xml.anyImportData()) {
            if (logging.getInstance().pminReady()) {
               logging.getInstance().pmin(logSource, functionName, "No import data for this configuration.");
            }
         } else if (xml.isO365()) {
            if (logging.getInstance().pminReady()) {
               logging.getInstance().pmin(logSource, functionName, "Do not auto delete Office365 import data.");
            }
         } else {
            // Paths of the entries queued for deletion in this configuration. Because it is a set,
            // a path that comes up twice is verified once.
            Set<String> verifierPaths = new HashSet<>();

            for (LogfileImportData lifd : xml.getSortedUtilLogfileDataIterator()) {
               // Entries with a dateImported of 0 are never deleted. The cutoff is recomputed from
               // deleteIndicator for each entry, and an entry counts as expired only when its
               // import date is strictly earlier.
               if (lifd.getDateImported() != 0L) {
                  long date = TimeUtils.getCutoffTime(deleteIndicator);
                  if (lifd.getDateImported() < date) {
                     deleteJobEnqueued.incrementAndGet();
                     // Each expired entry gets one delete job for the base metric index, plus one
                     // more for each of isVpnConfig, isPaloAltoConfig and isFortiGateConfig that
                     // is set. An entry with two flags set yields three jobs but adds only one to
                     // the count.
                     int ret = ImportLogsJob.enqueueImportDeleteJob(
                        lifd,
                        "System",
                        ServiceLocator.getStorage(xml.getKey()).getTempDirectory(),
                        xml.getKey().getSerialNumber(),
                        xml.getBaseMetricIndex(),
                        xml.isO365()
                     );
                     if (xml.isVpnConfig()) {
                        int connectionRet = ImportLogsJob.enqueueImportDeleteJob(
                           lifd,
                           "System",
                           ServiceLocator.getStorage(xml.getKey()).getTempDirectory(),
                           xml.getKey().getSerialNumber(),
                           xml.getBaseConnectionMetricIndex(),
                           xml.isO365()
                        );
                        if (logging.getInstance().pminReady()) {
                           logging.getInstance().pmin(logSource, functionName, "Job Queue status for adding delete connection (" + connectionRet + ")");
                        }
                     }

                     if (xml.isPaloAltoConfig()) {
                        int paloAltoRet = ImportLogsJob.enqueueImportDeleteJob(
                           lifd,
                           "System",
                           ServiceLocator.getStorage(xml.getKey()).getTempDirectory(),
                           xml.getKey().getSerialNumber(),
                           xml.getBasePaloAltoMetricIndex(),
                           xml.isO365()
                        );
                        if (logging.getInstance().pminReady()) {
                           logging.getInstance().pmin(logSource, functionName, "Job Queue status for adding delete palo alto (" + paloAltoRet + ")");
                        }
                     }

                     if (xml.isFortiGateConfig()) {
                        int fortiGateRet = ImportLogsJob.enqueueImportDeleteJob(
                           lifd,
                           "System",
                           ServiceLocator.getStorage(xml.getKey()).getTempDirectory(),
                           xml.getKey().getSerialNumber(),
                           xml.getBaseFortiGateMetricIndex(),
                           xml.isO365()
                        );
                        if (logging.getInstance().pminReady()) {
                           logging.getInstance().pmin(logSource, functionName, "Job Queue status for adding delete FortiGate (" + fortiGateRet + ")");
                        }
                     }

                     verifierPaths.add(lifd.toPath().toString());
                     if (logging.getInstance().pminReady()) {
                        logging.getInstance().pmin(logSource, functionName, "Job Queue status for adding delete (" + ret + ")");
                     }

                     if (logging.getInstance().pminReady()) {
                        logging.getInstance().pmin(logSource, functionName, "Removing expired Import Data for file: (" + lifd.getName() + ")");
                     }

                     loggingEvent.system("Removing expired Import Data for file \"" + lifd.getName() + "\"");
                  }
               }
            }

            // One verifier job per configuration covers all of its deleted paths. It is enqueued
            // after that configuration's delete jobs, and only when at least one entry expired.
            if (!verifierPaths.isEmpty()) {
               int ret = jobQueue.getInstance().enqueue(new LogMetricDeleteVerifierJob(ServiceLocator.getListenerHost(xml.getKey()), verifierPaths), true);
               if (logging.getInstance().pminReady()) {
                  logging.getInstance().pmin(logSource, functionName, "Job Queue status for adding delete verifier (" + ret + ")");
               }
            }
         }

         // This runs once per configuration inside the loop. Each event therefore reports the
         // running total so far, and an event is also written for configurations that were
         // skipped.
         if (deleteJobEnqueued.get() == 0) {
            loggingEvent.importData("there is no import data to automatically delete at this time.");
         } else {
            loggingEvent.importData("Number of import data files automatically queued to delete \"" + deleteJobEnqueued.get() + "\"");
         }
      }
   }

   private void waitUntilNextHour() {
      String functionName = "waitUntilNextHour";

      try {
         // Computes a sleep that ends five seconds past the start of the next hour. Example: at
         // 10:20:00 the wakeup is 11:20:00, nextHour becomes 11:00:00, and sleepDelay is 40
         // minutes plus 5000 ms.
         Calendar nextHour = Calendar.getInstance();
         long now = TimeUtils.currentTimeMillis();
         long wakeup = now + TimeUtils.hourMillis;
         // clear zeroes every field, including the milliseconds that set leaves alone, so nextHour
         // falls exactly on the hour. Calendar months are zero-based, hence getMonth minus one.
         nextHour.clear();
         nextHour.set(
            TimeUtils.getYear(wakeup), TimeUtils.getMonth(wakeup) - 1, TimeUtils.getDayOfMonth(wakeup), TimeUtils.getHourOfDay(wakeup), 0, 0
         );
         // The extra 5000 ms puts the wakeup inside the new hour. checkSchedule then reads the new
         // hour and is not skipped by the lastCheckedHour guard.
         long sleepDelay = nextHour.getTime().getTime() - now + 5000L;
         if (logging.getInstance().pmedReady()) {
            logging.getInstance()
               .pmed(
                  logSource,
                  functionName,
                  TimeUtils.currentTimeMillis()
                     + ":"
                     + TimeUtils.formatTime(TimeUtils.currentTimeMillis())
                     + ":sleep("
                     + sleepDelay
                     + " ms),current+sleep("
                     + (now + sleepDelay)
                     + " ms),current+sleep("
                     + TimeUtils.formatTime(now + sleepDelay)
                     + ")"
               );
         }

         SystemUtils.sleepQuietly(sleepDelay);
         if (logging.getInstance().pmedReady()) {
            logging.getInstance()
               .pmed(
                  logSource,
                  functionName,
                  TimeUtils.currentTimeMillis()
                     + ":"
                     + TimeUtils.formatTime(TimeUtils.currentTimeMillis())
                     + ":Waking Up->"
                     + TimeUtils.formatDateTime(TimeUtils.currentTimeMillis())
               );
         }
      } catch (Exception e) {
         if (logging.getInstance().perrReady()) {
            logging.getInstance().perr(logSource, functionName, "ERROR:sleep was interrupted!");
         }
      }
   }
}
