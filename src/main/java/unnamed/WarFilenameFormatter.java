package unnamed;

/**
 * Puts a path inside a war archive into the form of the archive's entry table: no surrounding
 * blanks, "/" as separator, and no trailing "/" except for the root itself.
 */
public final class WarFilenameFormatter
{

   private WarFilenameFormatter()
   {
   }

   public static String format(final String name)
   {
      String formatted = name.trim().replace('\\', '/');
      while (formatted.length() > 1 && formatted.endsWith("/"))
      {
         formatted = formatted.substring(0, formatted.length() - 1);
      }
      return formatted;
   }

}
