package unnamed;

import wc.utils.list.internalCategoryData;
import wc.utils.logging.logging;

/**
 * Category lookups on the given category plugin, using a classification set for the classifications of the categories.
 */
public class CategoryResolver implements CategoryLookup
{
	private static final String logSource = "CategoriesSet";
	// the category tree plugin
	private final PluginView categories;
	// the default category
	private final CategoryLookupResult rootCategory;
	// the classifications set used for the categories
	private final ClassificationConfiguration context;

	public CategoryResolver(PluginView categories, ClassificationConfiguration context)
	{
		this.categories = categories;
		this.context = context;
		// Fallback for lookups that find nothing. It is built from empty category data with
		// classification 0 and is never selected.
		rootCategory = new CategoryLookupResult(new internalCategoryData(), this.context.getClassificationOrDefault(0));
		rootCategory.setSelected(false);
	}

	@Override
	public UrlLookupResult lookupUrl(String Url)
	{
		// do a lookup of the category
		// no plugin?
		if (categories.getNativePlugin() == null) {
			// return the default category
			return new UrlLookupResult(getCategory(rootCategory.getCategoryIndex()), null);
		}

		// A plugin result with no category falls back to the root index.
		PluginContract.LookupResult l = categories.getNativePlugin().lookupUrl(Url);
		CategoryData cImpl = l.getCategory();
		return new UrlLookupResult(getCategory(cImpl != null ? cImpl.getUid() : rootCategory.getCategoryIndex()), l.getAppSite());
	}

	/**
	 * Null or empty names and misses return null, unlike getCategory, which returns the root
	 * category.
	 */
	@Override
	public CategoryLookupResult findCategory(String Name)
	{
		// check the input
		if (Name != null && !Name.isEmpty())
		{
			// do a category lookup
			CategoryData cImpl = categories.findCategory(Name);
			// return the category if found
			if (cImpl != null)
				return new CategoryLookupResult(cImpl, context.getClassificationOrDefault(cImpl.getClassification()));
		}
		// not found
		return null;
	}

	@Override
	public CategoryLookupResult getCategory(Integer Index)
	{
		// check the input
		if (Index != null)
		{
			// do a category find
			CategoryData cImpl = categories.getCategoryAt(Index.intValue());
			// return the category if found
			if (cImpl != null)
				return new CategoryLookupResult(cImpl, context.getClassificationOrDefault(cImpl.getClassification()));
		}
		// not found, return default
		return rootCategory;
	}

	@Override
	public CategoryLookupResult categorize(String IpAddress, String Url, boolean IncludeReason)
	{
		// A null index from the categorizer gives the root category.
		Integer index = SupplementalCategorizer.getInstance().categorize(IpAddress, Url, IncludeReason);
		return getCategory(index);
	}

	@Override
	public long getLastDate()
	{
		// Returns the plugin's date as is and only logs it; 0 when no plugin is loaded.
		if (categories.getNativePlugin() == null) {
			return 0;
		}
		long bod = categories.getNativePlugin().getLastDate();
		if (logging.getInstance().pminReady()) {
			logging.getInstance().pmin(logSource, "getBornOnDate", "Born On Date(" + DateUtil.format(DateUtil.toDate(bod)) + ")");
		}
		return bod;
	}
}
