/*
 * Removes repeated lines from a categories text file in place, and separately tells whether text
 * held in a StringBuffer has repeated lines. cleanFile drives the sequence. The constructor resets
 * the static file name, line lists and flag, and scanForDuplicates reads the file up to the first
 * repeat. Only after a repeat do readFileIntoBuffer, removeDuplicates and writeListToFile run,
 * sharing fileLines and uniqueLines. Lines that are empty or start with "#" or "/" never count as
 * repeats and are always kept.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;

public class CategoryFileCleanup
{
  private static final String logSource = "categoryFileCleanup";

  private static String fileName;
  private static BufferedReader reader;
  private static BufferedWriter writer;
  private static List<String> fileLines;
  private static List<String> uniqueLines;
  private static boolean foundDuplicates;

  public CategoryFileCleanup(String path)
  {
    this.fileName = path;
    this.uniqueLines = new ArrayList<String>();
    this.fileLines = new ArrayList<String>();
    this.foundDuplicates = false;
  }

  public static void cleanFile(String path)
  {
    // The new object is not kept; creating it resets the shared static fields for this path, which
    // must happen before the scan reads the flag.
    new CategoryFileCleanup(path);
    scanForDuplicates(path);
    // A file without repeats is never read in full or rewritten, so its content is left as it was.
    if (hasFoundDuplicates())
    {
      readFileIntoBuffer();
      removeDuplicates();
      writeListToFile();
    }
  }

  private static void readFileIntoBuffer()
  {
    try
    {
      String str = "";
      reader = new BufferedReader(new FileReader(fileName));

      while ((str = reader.readLine()) != null)
        fileLines.add(str);
      reader.close();
    }
    catch (Exception e)
    {
      if (logging.getInstance().perrReady())
      {
        logging.getInstance().perr(logSource, "readFileIntoBuffer", "Error reading catfile:(" + e.getStackTrace() + ")");
      }
    }
  }

  private static void scanForDuplicates(String path)
  {
    String line = "";
    // This local list serves only the scan; the field of the same name is left for
    // removeDuplicates.
    List<String> uniqueLines = new ArrayList<String>();
    try
    {
      reader = new BufferedReader(new FileReader(path));
      // Reading stops at the first repeated line, so a file with an early repeat is read only that
      // far.
      while ((line = reader.readLine()) != null && !hasFoundDuplicates())
      {
        if (line.startsWith("#") || line.startsWith("/") || line.equals(""))
        {
          uniqueLines.add(line);
        }
        else
        {
          if (!containsLine(line, uniqueLines))
          {
            uniqueLines.add(line);
          }
          else
          {
            foundDuplicates = true;
            if (logging.getInstance().pdebugReady())
              logging.getInstance().pdebug(logSource, "hasDuplicatesCheck", "Found duplicates in file :(" + fileName + ")!! Cleaning up.");
            loggingEvent.system("Categories file has duplicate lines.");
            break;
          }

        }
      }
      reader.close();
    }
    catch (Exception e)
    {
      if (logging.getInstance().perrReady())
      {
        logging.getInstance().perr(logSource, "hasDuplicatesCheck", "Error:(" + e.getStackTrace() + ")");
      }
    }
  }

  /**
   * Splits the text on "\n" and applies the same exemptions as the file scan, returning true at
   * the first non-exempt line already seen. For example "a\n#x\na" returns true, while "#x\n#x"
   * returns false. It works on local lists and changes none of the static state.
   */
  public static boolean containsDuplicates(StringBuffer sb)
  {
    boolean foundDuplicates = false;
    String[] lines = sb.toString().split("\n");
    List<String> fileLines = new ArrayList<String>();
    for(int i=0;i<lines.length;i++)
    {
      if(lines[i] != null)
      {
        fileLines.add(lines[i]);
      }
    }
    List<String> uniqueLines = new ArrayList<String>();
    String line = "";
    for (int i = 0; i < fileLines.size(); i++)
    {
      line = fileLines.get(i);
      if (line.startsWith("#") || line.startsWith("/") || line.equals(""))
      {
        uniqueLines.add(line);
      }
      else
      {
        if (!containsLine(line, uniqueLines))
        {
          uniqueLines.add(line);
        }
        else
        {
          foundDuplicates = true;
          loggingEvent.system("Categories file has duplicate lines.");
          if (logging.getInstance().perrReady())
            logging.getInstance().perr(logSource, "hasDuplicatesCheck", "Found duplicates in file :(" + fileName + ")!! Cleaning up.");
          break;
        }
      }
    }
    return foundDuplicates;
  }

  private static boolean containsLine(String line, List<String> lines)
  {
    // List.contains compares every stored line with equals, so a whole scan grows quadratically
    // with the number of lines.
    return lines.contains(line);
  }

  private static void removeDuplicates()
  {
    String line = "";
    uniqueLines.clear();
    loggingEvent.system("Removing duplicate entries from (" + fileName + ")");
    try
    {
      for (int i = 0; i < fileLines.size(); i++)
      {
        line = fileLines.get(i);
        // Exempt lines are kept every time they appear, while a repeated rule line keeps only its
        // first position, so "a, b, a, #c, #c" becomes "a, b, #c, #c".
        if (line.startsWith("#") || line.startsWith("/") || line.equals(""))
        {
          uniqueLines.add(line);
        }
        else
        {
          if (!uniqueLines.contains(line))
          {
            uniqueLines.add(line);
          }
        }
      }
    }
    catch (Exception e)
    {
      if (logging.getInstance().perrReady())
      {
        logging.getInstance().perr(logSource, "removeDuplicates", "Error:(" + e.getStackTrace() + ")");
      }
    }
  }

  private static void writeListToFile()
  {
    try
    {
      // FileWriter truncates the file before the kept lines are written one per line with the
      // platform line separator, so the file ends with a line break even if the input did not.
      writer = new BufferedWriter(new FileWriter(fileName));
      for (int i = 0; i < uniqueLines.size(); i++)
      {
        writer.write(uniqueLines.get(i).toString());
        writer.newLine();
      }
      writer.close();
    }
    catch (Exception e)
    {
      if (logging.getInstance().perrReady())
      {
        logging.getInstance().perr(logSource, "writeListToFile", "Error writing catfile:(" + e.getStackTrace() + ")");
      }
    }
  }

  private static boolean hasFoundDuplicates()
  {
    return foundDuplicates;
  }

}
