package unnamed;

/**
 * Implemented by lookups that pick a single category match for a URL.
 */
public interface CategoryMatcher
{
  /**
   * Given a URL, returns the category match you should use.
   */
  CategoryMatch getCategoryDataMatch(ListUrl source);
}
