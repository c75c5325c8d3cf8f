/*
 * Keeps, in one shared instance, the blocked serial numbers and tunnelled sites loaded from a list
 * archive, and copies the current list's protocols file out of a list file. The init methods must
 * run before isSerialBlocked and getTunnelledSites give useful answers. Each one clears its set
 * and reloads it from a Data file below the given prefix through warFileHandler. checkProtocols
 * only logs whether the protocols file is present. exportProtocols opens its own handler on the
 * list file path and closes it in a finally block.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import wc.utils.logging.logging;
import wc.utils.war.warFileHandler;

/**
 * Holds the blocked serial numbers and tunnelled sites read from list data,
 * and exports the protocols.xml file of a list.
 */

public class ExtendedInterface
{

  private static final String logName = "extendedInterface";
  // This is the list of blocked 'Serial' numbers
  private final HashSet<String> blockedSerials = new HashSet<String>();
  private final HashSet<String> tunnelledSites = new HashSet<String>();
  /**
   * Built when the class loads, so getInstance never returns null and needs no locking.
   */
  private static final ExtendedInterface instance = new ExtendedInterface();

  // Returns the shared instance
  public static ExtendedInterface getInstance()
  {
    return instance;
  }

  private ExtendedInterface()
  {

  }

  /*
   * Reads the blocked serial numbers from Data/blockedSerials.xml
   * below the given prefix.
   */
  public void initBlockedSerials(warFileHandler handler, String prepend)
  {
    final String methodName = "initSerials";
    // Clearing first means a missing file or a read error leaves no serials blocked, rather than
    // those from an earlier call.
    blockedSerials.clear();
    try
    {
      if (handler.fileExists(prepend + "/Data/blockedSerials.xml"))
      {
        BlockedSerialsReader reader;
        reader = new BlockedSerialsReader(handler.openInputStream(prepend + "/Data/blockedSerials.xml"));
        reader.parseData();
        blockedSerials.addAll(reader.getSerials());
      }
    }
    catch (IOException e)
    {
      if (logging.getInstance().perrReady())
      {
        logging.getInstance().perr(logName, methodName, "ERROR: While initializing blocked serial numbers(" + e + ")");
        logging.getInstance().perrStackTrace(logName, methodName, e);
      }
    }
  }

  /* A function used by other classes to determine whether a serial is blocked.
   * Note we assume that blockedSerials has been correctly initialized already 
   */
  public boolean isSerialBlocked(String s)
  {
    if (logging.getInstance().pminReady())
    {
      logging.getInstance().pmin(logName, "isSerialNumberBlocked", "is s/n(" + s + "),blocked?(" + blockedSerials.contains(s) + ")");
    }
    // The check is an exact, case-sensitive match against the loaded strings.
    return blockedSerials.contains(s);
  }

  /*
   * Reads the tunnelled sites from Data/tunnelledSites.xml
   * below the given prefix.
   */
  public void initTunnelledSites(warFileHandler handler, String prepend)
  {
    final String methodName = "initTunnels";
    tunnelledSites.clear();
    try
    {
      if (handler.fileExists(prepend + "/Data/tunnelledSites.xml"))
      {
        BlockedSerialsReader reader;
        // The sites file is parsed with the same reader class as the serials file, so both must
        // use the layout BlockedSerialsReader accepts; its getSerials result becomes the site set.
        reader = new BlockedSerialsReader(handler.openInputStream(prepend + "/Data/tunnelledSites.xml"));
        reader.parseData();
        tunnelledSites.addAll(reader.getSerials());
      }
    }
    catch (IOException e)
    {
      if (logging.getInstance().perrReady())
      {
        logging.getInstance().perr(logName, methodName, "ERROR: While initializing tunnelled sites (" + e + ")");
        logging.getInstance().perrStackTrace(logName, methodName, e);
      }
    }
  }

  /* A function used by other classes to get tunnelled sites.
   * Note we assume that tunnelledSites has been correctly initialized already 
   */
  public Set<String> getTunnelledSites()
  {
    if (logging.getInstance().pminReady())
    {
      logging.getInstance().pmin(logName, "getTunnelledSites", "Tunnelled Sites (" + tunnelledSites.size() + "): " + tunnelledSites);
    }
    // Returns the live set, so a later initTunnelledSites call clears and refills what callers
    // hold.
    return tunnelledSites;
  }

  /* Logs whether Data/protocols.xml exists below the given prefix.
   */
  public void checkProtocols(warFileHandler handler, String prepend)
  {
    final String methodName = "initProtocols";


    try
    {

      // A missing file is logged at error level, but nothing is thrown or returned to the caller.
      if (handler.fileExists(prepend + "/Data/protocols.xml"))
      {
        if (logging.getInstance().pminReady())
        {
          logging.getInstance().pmin(logName, methodName, prepend + "/Data/protocols.xml found in list");
        }
      }
      else
      {
        if (logging.getInstance().perrReady())
        {
          logging.getInstance().perr(logName, methodName, prepend + "/Data/protocols.xml NOT found in list");
        }
      }
    }
    catch (Exception e)
    {

      if (logging.getInstance().perrReady())
      {
        logging.getInstance().perr(logName, methodName, "ERROR: While initializing extendedInterface (" + e + ")");
      }


      if (logging.getInstance().perrReady())
      {
        logging.getInstance().perrStackTrace(logName, methodName, e);
      }
    }
  }

  /*
   * Copies the protocols.xml file of the current list in the given list file
   * to the destination file.
   */
  public boolean exportProtocols(String pathToList, String destination)
  {
    final String methodName = "getProtocols";
    boolean ret = false;


    warFileHandler warHandler = null;
    try
    {
      // A missing path returns false before any handler is opened, so the finally block has
      // nothing to close.
      if(!new File(pathToList).exists())
      {
        if (logging.getInstance().perrReady())
        {
          logging.getInstance().perr(logName, methodName, "ERROR: list(" + pathToList + ") does not EXIST!");
        }
        return false;
      }

      warHandler = new warFileHandler(pathToList);
      TreeSet<ListHeader> headers = new TreeSet<ListHeader>();
      // Each directory under /Lists with a header.bin contributes one header; the TreeSet orders
      // them by ListHeader's own comparison and keeps only one of any it treats as equal.
      for (String listFile : warHandler.listDirs("/Lists"))
      {


        String fullpath = "/Lists/" + listFile;
        if (warHandler.fileExists(fullpath + "/header.bin"))
        {
          ListHeader header = ListHeader.read(warHandler.openInputStream(fullpath + "/header.bin"));
          header.setDirectory(fullpath);

          headers.add(header);
        }
      }
      ListHeader listHeader = null;
      // The loop keeps the last current header in that order, so if several are marked current the
      // one sorting highest is exported.
      for (ListHeader header : headers)
      {
        if (header.isCurrent())
        {
          listHeader = header;
        }
      }


      if (listHeader != null)
      {
        if (logging.getInstance().pdebugReady())
        {
          logging.getInstance().pdebug(logName, methodName, "FOUND:" + listHeader.getDirectory() + "/Data/protocols.xml");
        }
        InputStream inStream = warHandler.openInputStream(listHeader.getDirectory() + "/Data/protocols.xml");
        File out = new File(destination);
        // Any existing file is replaced
        FileOutputStream fos = new FileOutputStream(out);
        // Copies in 4096-byte chunks until read returns -1; ret turns true only after both streams
        // close without error.
        int readSize = 0;
        byte[] buf = new byte[4096];
        while (true)
        {
          readSize = inStream.read(buf, 0, buf.length);
          if (readSize == -1)
          {
            break;
          }

          fos.write(buf, 0, readSize);
        }


        fos.close();
        inStream.close();
        ret = true;
      }
      else
      {


        // With no current list, ret stays false and nothing is written.
        if (logging.getInstance().pdebugReady())
        {
          logging.getInstance().pdebug(logName, methodName, "NOT FOUND:Lists/YYYYMMDD/Data/protocols.xml");
        }
      }
    }
    catch (IOException e)
    {
      if (logging.getInstance().perrReady())
      {
        logging.getInstance().perr(logName, methodName, "ERROR: " + e);
      }
      // An IOException while scanning, reading or writing returns false, and the finally block
      // still closes the handler, logging any close failure.
      return false;
    }
    finally
    {
      if (warHandler != null)
      {
        try
        {
          warHandler.close();
        }
        catch (IOException e)
        {
          if (logging.getInstance().perrReady())
          {
            logging.getInstance().perrStackTrace(logName, methodName, e);
          }
        }
      }
    }
    return ret;
  }

  public String toString()
  {
    final String methodName = "toString";
    StringBuffer ret = new StringBuffer();
    ret.append("Blocked serials: ");
    // Only blocked serials are printed, comma-separated, or "NONE" when the set is empty;
    // tunnelled sites are left out.
    if (blockedSerials != null && !blockedSerials.isEmpty())
    {
      Iterator<String> iterator = blockedSerials.iterator();
      while (iterator.hasNext())
      {
        ret.append(iterator.next());
        if (iterator.hasNext())
        {
          ret.append(",");
        }
      }
    }
    else
    {
      ret.append("NONE");
    }

    return ret.toString();
  }
}
