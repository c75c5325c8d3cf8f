/*
 * Collects category records passed to onObjectComplete into a map keyed by uid, filling each with
 * a browser name, report name, description and short name looked up through utilProperties under
 * propsPath. Records that report themselves as custom are dropped before any lookup. The
 * constructors that also take a list name and path first run the basic ones, which create the map,
 * and then replace the suffix and properties path. Without them the suffix is empty and the
 * default path is used.
 */
package unnamed;

import java.io.InputStream;
import java.util.TreeMap;

import wc.utils.utilProperties;

public final class CategoryDataReader extends XmlObjectReader
{
  private static final String readerName = "categoryDataReader";

  /**
   * Property keys for the category texts
   */
  private static final String browserPropKey = "propCategoryNamesBrowser";
  private static final String reportsPropKey = "propCategoryNamesReports";
  private static final String descriptionsPropKey = "propCategoryDescriptions";
  private static final String urlFilePropKey = "propCategoryUrlFile";

  /**
   * Categories read, by uid
   */
  private final TreeMap<Integer,CategoryData> categoriesById;

  /**
   * Used as suffix for category data read.
   */
  private String listName = "";

  /**
   * Path for props
   */
  private String propsPath = "/wc/utils/list/STANDARD/props/";

  public CategoryDataReader(InputStream in)
  {
    super(in);
    this.categoriesById = new TreeMap<Integer,CategoryData>();
  }

  public CategoryDataReader(InputStream in, String listName, String propsPath) {
    this(in);
    this.listName = listName;
    this.propsPath = propsPath;
  }

  public CategoryDataReader(String file)
  {
    super(file);
    this.categoriesById = new TreeMap<Integer,CategoryData>();
  }
  public CategoryDataReader(String file, String listName, String propsPath) {
    this(file);
    this.listName = listName;
    this.propsPath = propsPath;
  }


  @Override
  public void onObjectComplete(Object child)
  {
    String methodName = "foundObject";

    if(child instanceof CategoryData)
    {
      CategoryData category = (CategoryData) child;

      //Custom2 categories are skipped
      if(category.isCustom())
      {
        return;
      }

      //Set suffix, pick up names & descriptions
      category.setSuffix(listName);

      // Each text falls back to "ERROR_" plus the uid when the keyword has no value, so a category
      // with uid 23 and no browser name gets the name "ERROR_23".
      category.setName(utilProperties.getPropValue(propsPath, browserPropKey, category.getPropKeyword(), "ERROR_" + category.getUid()));
      category.setReportName(utilProperties.getPropValue(propsPath, reportsPropKey, category.getPropKeyword(), "ERROR_" + category.getUid()));
      category.setDescription(utilProperties.getPropValue(propsPath, descriptionsPropKey, category.getPropKeyword(), "ERROR_" + category.getUid()));
      category.setShortName(utilProperties.getPropValue(propsPath, urlFilePropKey, category.getPropKeyword(), "ERROR_" + category.getUid()));

      // A later record with the same uid replaces the earlier one in the map.
      categoriesById.put(new Integer(category.getUid()),category);
    }
  }

  /**
   * Returns the live map, so callers see records added later and changes they make reach the
   * reader.
   */
  public TreeMap<Integer,CategoryData> getCategories()
  {
    return categoriesById;
  }
}
