/*
 * Stores category rules grouped by host-level pattern and finds the single rule that best fits a
 * URL's host and path. addRule and addMatch put CategoryMatch entries into a set under each host
 * key, and removeCategory and clear take them out. findMatch first tries the key built as an exact
 * pattern of the host, then pools every other host key that matches. The chosen match's category
 * is then swapped for the current object from the CategoriesProvider.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Supports adding and removing category rules, and then
 * lookup of single domains, trying to match the most
 * precise rule possible.
 *
 */
public class CategoryMatchTable
{
  /**
   * Supplies the uid-to-category map that findMatch reads once for each lookup that finds a rule.
   */
  public interface CategoriesProvider
  {
    Map<Integer,CategoryData> getCategoriesMap();
  }
  
  /**
   * Delegates every Collection operation to a private HashSet, so an equal CategoryMatch is stored
   * once; clone returns a copy of that HashSet, not a MatchSet.
   */
  static class MatchSet implements Collection<CategoryMatch>
  {
    private HashSet<CategoryMatch> entries;

    public MatchSet()
    {
      this.entries = new HashSet<CategoryMatch>();
    }
    public int size()
    {
      return entries.size();
    }

    public boolean remove(Object o)
    {
      return entries.remove(o);
    }

    public Iterator<CategoryMatch> iterator()
    {
      return entries.iterator();
    }

    public boolean isEmpty()
    {
      return entries.isEmpty();
    }

    public boolean contains(Object o)
    {
      return entries.contains(o);
    }

    public Object clone()
    {
      return entries.clone();
    }

    public void clear()
    {
      entries.clear();
    }

    public boolean add(CategoryMatch e)
    {
      return entries.add(e);
    }

    public <T> T[] toArray(T[] a)
    {
      return entries.toArray(a);
    }

    public Object[] toArray()
    {
      return entries.toArray();
    }

    public boolean retainAll(Collection<?> c)
    {
      return entries.retainAll(c);
    }

    public boolean containsAll(Collection<?> c)
    {
      return entries.containsAll(c);
    }

    public boolean addAll(Collection<? extends CategoryMatch> c)
    {
      return entries.addAll(c);
    }

    public boolean removeAll(Collection<?> c)
    {
      return entries.removeAll(c);
    }

    @Override
    public String toString()
    {
      return entries.toString();
    }
  }
  
  private HashMap<UrlPattern,MatchSet> matchesByDomain;
  private CategoriesProvider categoriesSource;

  /**
   * Creates a new category table that gets CategoryData objects from 
   * a mapping of caller-issued IDs &lt;===&gt; objects.
   */
  public CategoryMatchTable(CategoriesProvider categoriesSource)
  {
    if(null == categoriesSource)
      throw new NullPointerException();

    this.categoriesSource = categoriesSource;
    this.matchesByDomain = new HashMap<UrlPattern,MatchSet>();
  }

  /**
   * For a type-3 path pattern only the host key's text is listed; otherwise host and path are
   * joined by "/". Output follows the HashMap's unspecified order, and rules are found by uid, so
   * any object with the same uid gives the same list.
   */
  public List<String> getPathsForCategory(CategoryData category)
  {
    ArrayList<String> out = new ArrayList<String>(32);

    int uid = category.getUid();

    for(Map.Entry<UrlPattern, MatchSet> entry : this.matchesByDomain.entrySet())
    {
      String hostName = entry.getKey().toString();
      MatchSet set = entry.getValue();
      for(CategoryMatch match : set)
      {
        if(match.getCategory().uid == uid)
        {
          if(match.pattern.getMatchType() == 3)
            out.add(hostName);
          else
            out.add(hostName + "/" + match.pattern.toString());
        }
      }

    }

    return out;
  }

  public void removeCategory(CategoryData category)
  {
    int uid = category.getUid();

    // Iterator.remove at both levels lets entries be dropped during the walk without a
    // ConcurrentModificationException. Host keys left empty are removed so lookups never pool
    // empty sets.
    for(Iterator<Map.Entry<UrlPattern, MatchSet>> i =
      this.matchesByDomain.entrySet().iterator(); i.hasNext(); )
    {
      Map.Entry<UrlPattern, MatchSet> entry = i.next();
      for(Iterator<CategoryMatch> j = entry.getValue().iterator(); j.hasNext(); )
      {
        if(j.next().getCategory().getUid() == uid)
          j.remove();
      }

      if(entry.getValue().isEmpty())
        i.remove();
    }
  }

  /**
   * Adds an association from a typical pattern string to a category object.
   * 
   *
   * @param domain The domain-level pattern, which constrains the lookup
   *        of the category object.
   * @param pattern The path component.
   * @param category The category associated with paths matching
   *        <code>pattern</code>.
   */
  public void addRule(UrlPattern domain, UrlPattern pattern,
    CategoryData category)
  {
    // Grouping relies on UrlPattern equals and hashCode; adding the same domain, pattern and
    // category uid twice leaves one entry because MatchSet is a set.
    if(null == domain || null == pattern || null == category)
      throw new NullPointerException();

    MatchSet dest = this.matchesByDomain.get(domain);
    if(null == dest)
    {
      dest = new MatchSet();
      this.matchesByDomain.put(domain, dest);
    }

    dest.add(new CategoryMatch(pattern, category, domain));
  }

  public void addMatch(ListUrl url, CategoryData category)
  {
    UrlPattern hostPattern = UrlPattern.parsePattern(url.getHost());

    MatchSet dest = this.matchesByDomain.get(hostPattern);
    if(null == dest)
    {
      dest = new MatchSet();

      this.matchesByDomain.put(hostPattern, dest);
    }

    String domainPath = url.getDomain();
    // A path of "*" is parsed from the empty string instead, so "*" and "" produce the same rule.
    if(domainPath.equals("*"))
      domainPath = "";

    UrlPattern pathPattern = UrlPattern.parsePattern(domainPath);

    dest.add(new CategoryMatch(pathPattern, category, hostPattern));
  }
  /**
   * Looks up categories associated with some URL.
   *
   * @param url The URL to find a rule in.
   */
  public CategoryMatch findMatch(ListUrl url)
  {
    String host = url.getHost();

    CategoryMatch result = null;
    // First pass: only the key equal to a type-2 pattern of the host is checked. If none of its
    // rules match the path, the broader pass below runs.
    UrlPattern hostExact = new UrlPattern(host, 2);
    Collection<CategoryMatch> matches =
      this.matchesByDomain.get(hostExact);

    if(null != matches)
    {
      result = bestMatch(matches, url.getDomain());
    }

    if(null == result)
    {

      // Second pass pools the rules of every other host key that matches the host, and bestMatch
      // ranks them by path first, then host pattern.
      Collection<CategoryMatch> tryMatches =
        collectCandidates(url.getHost());

      if(tryMatches.isEmpty())
        return null;

      result = bestMatch(tryMatches, url.getDomain());
    }

    if(null != result)
    {
      // The stored match's category is replaced by the provider's current object for that uid. If
      // the provider lacks the uid, the stored category is kept.
      CategoryData current = getCategoriesMap().get(result.category.getUid());
      // The result is the object held in the table, so this replacement also changes the stored
      // rule; the uid is unchanged, so its hash and set membership stay valid.
      if(null != current)
        result.category = current;
    }
    return result;
  }

  public void clear()
  {
    this.matchesByDomain.clear();
  }

  @Override
  public String toString()
  {
    return this.matchesByDomain.toString();
  }

  /**
   * Keeps the rule whose path pattern compares highest among those matching the path, breaking
   * ties by the higher host pattern; on a full tie the first rule met in iteration order stays.
   * The displayed flag weighed by CategoryMatch.compareTo is not consulted here. Returns null when
   * nothing matches, including for an empty collection.
   */
  private CategoryMatch bestMatch(Collection<CategoryMatch> matches,
    String path)
  {
    CategoryMatch result = null;

    for(CategoryMatch match : matches)
    {
      if(match.pattern.matches(path))
      {
        if(null == result)
        {
          result = match;
          continue;
        }

        int pathDiff = match.pattern.compareTo(result.pattern);
        if(pathDiff > 0)
        {
          result = match;
          continue;
        }
        else if(pathDiff == 0)
        {
          int hostDiff = match.domain.compareTo(result.domain);
          if(hostDiff > 0)
          {
            result = match;
            continue;
          }
        }
      }
    }

    return result;
  }

  private Collection<CategoryMatch> collectCandidates(String host)
  {
    Collection<CategoryMatch> result = new ArrayList<CategoryMatch>(4);
    for(Map.Entry<UrlPattern, MatchSet> entry :
      this.matchesByDomain.entrySet())
    {
      //Exacts match only the exact pattern, and
      //not children.
      if(entry.getKey().getMatchType() != 2
        && entry.getKey().matches(host))
      {
        result.addAll(entry.getValue());
      }
    }

    return result;
  }

  private Map<Integer,CategoryData> getCategoriesMap()
  {
    return this.categoriesSource.getCategoriesMap();
  }

}
