/*
 * Keeps report requests and their job results as UTF-8 JSON entries inside one archive file at
 * dbPath, with requests under /request and results under /results, each entry named by its id plus
 * ".xml". Every save, load or check opens its own warFileHandler on that path, touches one entry
 * and closes it, turning any exception into a false, null or partial-list return.
 * removeExpiredRequests rebuilds the whole file: it copies unexpired request entries into a
 * temporary archive, deletes and recreates the main file, then copies them back. Callers share the
 * single eagerly built instance and its two serializers.
 */
package unnamed;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import wc.utils.logging.logging;
import wc.utils.utilProductPaths;
import wc.utils.war.warFileHandler;

public class ReportRequestArchiver
{
   /**
    * Component tag passed with every debug and error log entry from this class.
    */
   private static final String componentName = "cfsReportRequestArchiver";

   private static Object lock = new Object();

   /**
    * Folder prefixes inside the archive; entry names are built as prefix + "/" + id + ".xml", so
    * id 42 gives /request/42.xml or /results/42.xml.
    */
   private static String requestDir = "/request";
   private static String resultsDir = "/results";

   /**
    * Path of the archive file, set once in the constructor and reused by every method, including
    * the file deletions in removeExpiredRequests and deleteDatabase.
    */
   private String dbPath = null;
   private int retentionDays = 30;

   /**
    * Converts requests to and from org.json objects; the same instance serves saveRequest,
    * loadRequest and the expiry pass.
    */
   private ReportRequestJsonAdapter requestSerializer = new ReportRequestJsonAdapter(DeviceAddress.getNullAddress());
   private ReportResultJsonAdapter resultsSerializer = new ReportResultJsonAdapter();

   /** Single instance of the object. */
   private static ReportRequestArchiver instance = new ReportRequestArchiver();

   /**
    * Matches a whole entry name of one or more digits followed by .xml and captures the digits, so
    * "42.xml" gives 42 while "abc.xml" or "42.json" is skipped; because the match is anchored,
    * listFiles must return bare names without the directory for any id to be found.
    */
   public final Pattern idFilePattern = Pattern.compile("^(\\d+)\\.xml$");

   /**
    * Private so that only the static instance is built; dbPath is fixed here through
    * utilProductPaths.createDbPath.
    */
   private ReportRequestArchiver()
   {
      this.dbPath = utilProductPaths.createDbPath("reportRequests.war");
   } // End ReportRequestArchiver

   public static ReportRequestArchiver getInstance()
   {
      return instance;
   } // End getInstance

   /**
    * Writes the request as one JSON entry at /request/<id>.xml and returns true only when the
    * write, the stream close and the archive close all succeed. A null request returns false
    * without opening the archive, and id goes into the entry name as given, unchecked. On any
    * exception the error is logged, the archive is closed best-effort with secondary errors
    * ignored, and false is returned.
    */
   public boolean saveRequest(String id, ReportRequest request)
   {
      String methodName = "addReportRequest";
      boolean status = false;

      if (request != null)
      {
         warFileHandler archive = null;
         try
         {
            archive = new warFileHandler(this.dbPath);
            String fileName = ReportRequestArchiver.requestDir + "/" + id + ".xml";

            if (logging.getInstance().pdebugReady())
            {
               logging.getInstance().pdebug(componentName, methodName, "Storing report request as (" + fileName + ")");
            }

            OutputStream returnStream = archive.openOutputStream(fileName);
            // Encoded as UTF-8 to match the decoding in loadRequest and removeExpiredRequests.
            byte[] writeBuffer = this.requestSerializer.toJson(request).toString().getBytes(Charsets.UTF_8);
            returnStream.write(writeBuffer, 0, writeBuffer.length);
            returnStream.flush();
            returnStream.close();

            archive.close();
            status = true;
         }
         catch (Exception ex)
         {
            if (logging.getInstance().perrReady())
               logging.getInstance().perr(componentName, methodName, "ERROR: Unable to store report id (" + id + ").");
            if (logging.getInstance().perrReady())
               logging.getInstance().perrStackTrace(componentName, methodName, ex);

            if (archive != null)
            {
               try
               {
                  archive.close();
               }
               catch (Exception ex2)
               {
               }
            }
         } // End catch
      }

      return status;
   } // End saveRequest

   /**
    * Same write path as saveRequest but under /results. Null results or an empty result list write
    * nothing and return false, so for such a job loadResults later finds no entry, logs it as
    * absent and returns null.
    */
   public boolean saveResults(String id, ReportJobResults results)
   {
      String methodName = "addReportRequest";
      boolean status = false;

      if (results != null && !results.getResults().isEmpty())
      {
         warFileHandler archive = null;
         try
         {
            archive = new warFileHandler(this.dbPath);
            String fileName = ReportRequestArchiver.resultsDir + "/" + id + ".xml";

            if (logging.getInstance().pdebugReady())
            {
               logging.getInstance().pdebug(componentName, methodName, "Storing report results as (" + fileName + ")");
            }

            OutputStream returnStream = archive.openOutputStream(fileName);
            byte[] writeBuffer = this.resultsSerializer.toJson(results).toString().getBytes(Charsets.UTF_8);
            returnStream.write(writeBuffer, 0, writeBuffer.length);
            returnStream.flush();
            returnStream.close();

            archive.close();
            status = true;
         }
         catch (Exception ex)
         {
            if (logging.getInstance().perrReady())
               logging.getInstance().perr(componentName, methodName, "ERROR: Unable to store report results id (" + id + ").");
            if (logging.getInstance().perrReady())
               logging.getInstance().perrStackTrace(componentName, methodName, ex);

            if (archive != null)
            {
               try
               {
                  archive.close();
               }
               catch (Exception ex2)
               {
               }
            }
         } //End catch 
      } //End if the results are null or empty

      return status;
   } // End saveResults

   /**
    * Returns the deserialized results for id, or null when the entry is absent or reading or
    * parsing throws; the finally block closes the archive on every path. Unlike loadRequest, the
    * id is not range-checked before building the entry name.
    */
   public ReportJobResults loadResults(String id)
   {
      String methodName = "getReportResults";
      ReportJobResults results = null;

      warFileHandler archive = null;
      try
      {
         archive = new warFileHandler(this.dbPath);

         String fileName = ReportRequestArchiver.resultsDir + "/" + id + ".xml";

         if (logging.getInstance().pdebugReady())
         {
            logging.getInstance().pdebug(componentName, methodName, "Retrieving report results from (" + fileName + ")");
         }

         if (archive.fileExists(fileName) == true)
         {
            InputStream returnStream = archive.openInputStream(fileName);

            // Reads the whole entry into memory as UTF-8, the encoding saveResults writes.
            String jsonText = CharStreams.toString(new InputStreamReader(returnStream, Charsets.UTF_8));

            JSONObject json = new JSONObject(jsonText);
            results = this.resultsSerializer.fromJson(json);
         }
         else
         {
            if (logging.getInstance().perrReady())
               logging.getInstance().perr(componentName, methodName, "ERROR:(" + fileName + ") does not exist.");
         }
      }
      catch (Exception ex)
      {
         if (logging.getInstance().perrReady())
         {
            logging.getInstance().perr(componentName, methodName, "ERROR: " + ex);
            logging.getInstance().perrStackTrace(componentName, methodName, ex);
         }
      }
      finally
      {
         if (archive != null)
         {
            try
            {
               archive.close();
            }
            catch (Exception ex2)
            {
            }
         }
      }

      return results;
   } // End loadResults

   /**
    * Parses the string with -1L passed as the default; a result of -1, or any value not above
    * zero, fails the check in loadRequest and yields null.
    */
   public ReportRequest loadRequestById(String id)
   {
      long requestId = IntParser.parseLong(-1L, id);
      return loadRequest(requestId);
   } // End loadRequestById

   /**
    * Reads /request/<requestId>.xml; ids of zero or below return null without opening the archive.
    * The comparison unboxes the Long, so requestId must not be null. An absent entry is logged and
    * returns null, as does any read or parse error, and the archive is closed in finally.
    */
   public ReportRequest loadRequest(Long requestId)
   {
      String methodName = "getReportRequest";
      ReportRequest request = null;

      if (requestId > 0)
      {
         warFileHandler archive = null;
         try
         {
            archive = new warFileHandler(this.dbPath);

            String fileName = ReportRequestArchiver.requestDir + "/" + requestId + ".xml";

            if (logging.getInstance().pdebugReady())
            {
               logging.getInstance().pdebug(componentName, methodName, "Retrieving report request from (" + fileName + ")");
            }

            if (archive.fileExists(fileName) == true)
            {
               InputStream returnStream = archive.openInputStream(fileName);

               String jsonText = CharStreams.toString(new InputStreamReader(returnStream, Charsets.UTF_8));

               JSONObject json = new JSONObject(jsonText);
               request = this.requestSerializer.fromJson(json);
            }
            else
            {
               if (logging.getInstance().perrReady())
                  logging.getInstance().perr(componentName, methodName, "ERROR:(" + fileName + ") does not exist.");
            }
         }
         catch (Exception ex)
         {
            if (logging.getInstance().perrReady())
            {
               logging.getInstance().perr(componentName, methodName, "ERROR: " + ex);
               logging.getInstance().perrStackTrace(componentName, methodName, ex);
            }
         }
         finally
         {
            if (archive != null)
            {
               try
               {
                  archive.close();
               }
               catch (Exception ex2)
               {
               }
            }
         }
      }

      return request;
   } // End loadRequest

   /**
    * String form of isRequestValid, parsed the same way as loadRequestById, so an id yielding -1
    * reports false.
    */
   public boolean isRequestIdValid(String idStr)
   {
      long id = IntParser.parseLong(-1L, idStr);
      return isRequestValid(id);
   } // End isRequestIdValid

   /**
    * Reports whether an entry exists for a positive id without reading or parsing it, so a request
    * whose entry cannot be deserialized still counts as valid here while loadRequest returns null
    * for it. Exceptions give false and, unlike the load methods, are not logged.
    */
   public boolean isRequestValid(Long id)
   {
      String methodName = "isReportRequestValid";
      boolean validationStatus = false;

      if (id > 0)
      {
         warFileHandler archive = null;
         try
         {
            archive = new warFileHandler(this.dbPath);
            String fileName = ReportRequestArchiver.requestDir + "/" + id + ".xml";

            if (logging.getInstance().pdebugReady())
               logging.getInstance().pdebug(componentName, methodName, "Retrieving report request from (" + fileName + ")");

            if (archive.fileExists(fileName) == true)
            {
               validationStatus = true;
            }
            else
            {
               if (logging.getInstance().perrReady())
                  logging.getInstance().perr(componentName, methodName, "ERROR:(" + fileName + ") does not exist.");
            }
            archive.close();
         }
         catch (Exception ex)
         {
            // An archive that was opened is closed; one that could not be opened is left as it is.
            if (archive != null)
            {
               try
               {
                  archive.close();
               }
               catch (Exception ex2)
               {
               }
            }
         }
      }

      return validationStatus;
   } // End isRequestValid

   /**
    * Removes the stored requests that are older than the given number of days
    * and deletes the files they refer to. The remaining requests are kept.
    * 
    * @param maxDaysAllowed Number of days a request is valid for.
    */
   public void removeExpiredRequests(int maxDaysAllowed)
   {
      String methodName = "removeExpiredRequests";

      if (logging.getInstance().pdebugReady())
      {
         logging.getInstance().pdebug(componentName, methodName, "Number of days a request is valid for (" + maxDaysAllowed + ")");
      }

      warFileHandler original = null;
      warFileHandler archive = null;
      List<String> validRequests = new ArrayList<String>();

      // Temporary archive beside the main one; it receives the entries to keep and is deleted at
      // the end whether or not the pass succeeded, since that delete sits outside the try.
      String originalPath = utilProductPaths.createDbPath("~reportRequests.war");
      try
      {
         original = new warFileHandler(this.dbPath);
         archive = new warFileHandler(originalPath);

         // Only entries under /request are scanned, so nothing from /results is copied into the
         // temporary archive or carried into the rebuilt file.
         for (String requestName : original.listFiles(ReportRequestArchiver.requestDir))
         {
            // The id is the name up to the first dot: "42.xml" gives "42"; a name with no dot, or
            // one starting with a dot, is used whole.
            int startEndIndex = requestName.indexOf(".");
            String idStr = null;
            if (startEndIndex > 0)
            {
               idStr = requestName.substring(0, startEndIndex);
            }
            else
            {
               idStr = requestName;
            }

            // The request id is its creation time in milliseconds.
            long requestTime = IntParser.parseLong(-1L, idStr);
            // Age in whole days, truncated by integer division: with maxDaysAllowed 30, a request
            // 30.9 days old counts as 30 and is kept, one 31.2 days old counts as 31 and expires.
            // A name that yields -1 gives an age of about the days since the epoch, so it is
            // treated as expired.
            int requestAge = (int)((System.currentTimeMillis() - requestTime) / DateUtil.MILLIS_PER_DAY);

            if (requestAge > maxDaysAllowed)
            {
               if (logging.getInstance().pdebugReady())
               {
                  logging.getInstance().pdebug(componentName, methodName, "The file (" + requestName + ") is (" + requestAge + ") old and expired. (" + DateUtil.formatTime(requestTime) + ")");
               }
               InputStream returnStream = original.openInputStream(ReportRequestArchiver.requestDir + "/" + requestName);

               String jsonText = CharStreams.toString(new InputStreamReader(returnStream, Charsets.UTF_8));

               JSONObject json = new JSONObject(jsonText);
               ReportRequest request = this.requestSerializer.fromJson(json);

               // An expired entry is never copied to the temporary archive, so it drops out of the
               // rebuilt file; in addition the request's report title is passed to
               // FileUtil.deleteFile as a path to remove.
               if (request != null)
               {
                  FileUtil.deleteFile(request.getReportTitle());
               }
            }
            else
            {
               if (logging.getInstance().pdebugReady())
               {
                  logging.getInstance().pdebug(componentName, methodName, "The file (" + requestName + ") is (" + requestAge + ") old and not expired. (" + DateUtil.formatTime(requestTime) + ")");
               }

               InputStream instream = original.openInputStream(ReportRequestArchiver.requestDir + "/" + requestName);
               OutputStream outstream = archive.openOutputStream(ReportRequestArchiver.requestDir + "/" + requestName);

               // Copies the kept entry in 4096-byte chunks until read returns -1, and only then
               // closes both streams, so each kept entry is written in full before the next name
               // is handled.
               byte[] buffer = new byte[4096];
               int readCount = 0;
               do
               {
                  readCount = instream.read(buffer, 0, buffer.length);

                  if (readCount != -1)
                  {
                     outstream.write(buffer, 0, readCount);
                  }
                  else
                  {
                     outstream.close();
                     instream.close();
                     break;
                  }
               }
               while (true == true);
            }
         }

         // Copy the remaining allowable files from the archive to the original.
         if (logging.getInstance().pdebugReady())
         {
            logging.getInstance().pdebug(componentName, methodName, "DB directory (" + utilProductPaths.getDbDirectory() + ")");
         }
         // The main archive is closed before its file is deleted, and a fresh handler is then
         // opened on the same path for the copy back from the temporary archive.
         original.close();
         FileUtil.deleteFile(this.dbPath);

         original = new warFileHandler(this.dbPath);

         // Copy the remaining live files to the original
         ArchiveTool.copyArchive("", archive, original);

         original.close();
         archive.close();

      }
      catch (Exception ex)
      {
         if (logging.getInstance().perrReady())
         {
            logging.getInstance().perr(componentName, methodName, "ERROR: While removing expired requests. (" + ex + ")");
         }
         if (logging.getInstance().perrReady())
         {
            logging.getInstance().perrStackTrace(componentName, methodName, ex);
         }
         if (original != null)
         {
            try
            {
               original.close();
            }
            catch (Exception ex2)
            {
            }
         }
         if (archive != null)
         {
            try
            {
               archive.close();
            }
            catch (Exception ex2)
            {
            }
         }
      }

      FileUtil.deleteFile(originalPath);

      return;
   } // End removeExpiredRequests

   /**
    * Returns the numeric ids of every /request entry whose name matches idFilePattern, skipping
    * other names. Errors are not logged: the archive is closed and the ids collected so far are
    * returned, for example when a digit run too long for a long makes Long.valueOf throw partway
    * through.
    */
   public List<Long> listRequestIds()
   {
      List<Long> result = new ArrayList<Long>();

      warFileHandler requestArchive = null;

      try
      {
         requestArchive = new warFileHandler(this.dbPath);

         String[] files = requestArchive.listFiles(requestDir).toArray(new String[0]);

         for (String fileName : files)
         {
            Matcher matcher = this.idFilePattern.matcher(fileName);

            if (matcher.matches() == true)
            {
               result.add(Long.valueOf(matcher.group(1)));
            }
         }

         requestArchive.close();

      }
      catch (Exception e)
      {
         if (requestArchive != null)
         {
            try
            {
               requestArchive.close();
            }
            catch (IOException ex)
            {
            }
         }

      }

      return result;
   }

   /**
    * Same scan over /results, but ids stay strings, so long digit runs cannot overflow and leading
    * zeros are kept as written.
    */
   public List<String> listResultIds()
   {
      List<String> result = new ArrayList<String>();

      warFileHandler requestArchive = null;

      try
      {
         requestArchive = new warFileHandler(this.dbPath);

         String[] files = requestArchive.listFiles(resultsDir).toArray(new String[0]);

         for (String fileName : files)
         {
            Matcher matcher = this.idFilePattern.matcher(fileName);

            if (matcher.matches() == true)
            {
               result.add(matcher.group(1));
            }
         }

         requestArchive.close();

      }
      catch (Exception e)
      {
         if (requestArchive != null)
         {
            try
            {
               requestArchive.close();
            }
            catch (IOException ex)
            {
            }
         }

      }

      return result;
   }

   /**
    * Removes the archive file at dbPath; an absent file is not an error and any IOException is
    * ignored, so callers get no signal of failure.
    */
   public void deleteDatabase()
   {
      try
      {
         Files.deleteIfExists(Paths.get(this.dbPath));
      }
      catch (IOException ex)
      {
      }
   } // End deleteDatabase
}// End ReportRequestArchiver
