/*
 * Pairs a category with an optional path pattern and host-level pattern, and ranks such pairs when
 * several rules apply to one URL. The category-only constructor leaves hasPattern false and both
 * patterns null. The three-argument one rejects a null pattern or category and sets hasPattern.
 * equals and hashCode use the patterns, hasPattern and the category uid, not the category object,
 * so swapping in another object with the same uid keeps the match's place in hashed sets.
 */
package unnamed;

public class CategoryMatch implements Comparable<CategoryMatch>
{
  public UrlPattern pattern;
  public UrlPattern domain;
  public CategoryData category;
  private boolean hasPattern;

  public static CategoryMatch forCategory(CategoryData category)
  {
    return new CategoryMatch(category);
  }

  public CategoryMatch(CategoryData category)
  {
    this.category = category;
    this.hasPattern = false;
  }

  public CategoryMatch(UrlPattern pattern, CategoryData category, UrlPattern domain)
  {
    if(null == pattern || null == category)
      throw new NullPointerException();

    this.pattern = pattern;
    this.category = category;
    this.domain = domain;
    this.hasPattern = true;

  }

  public CategoryData getCategory()
  {
    return category;
  }
  
  @Override
  public boolean equals(Object obj)
  {
      if (obj == null)
          return false;
      if (getClass() != obj.getClass())
          return false;
      final CategoryMatch other = (CategoryMatch) obj;
      if (this.pattern != other.pattern && (this.pattern == null || !this.pattern.equals(other.pattern)))
          return false;
      if (this.domain != other.domain && (this.domain == null || !this.domain.equals(other.domain)))
          return false;
      if ( this.getCategory().uid != other.getCategory().getUid() )
          return false;
      if ( this.hasPattern != other.hasPattern )
          return false;
      return true;
  }

  @Override
  public int hashCode()
  {
      int hash = 7;
      hash = 31 * hash + (this.pattern != null ? this.pattern.hashCode() : 0);
      hash = 31 * hash + (this.domain != null ? this.domain.hashCode() : 0);
      hash = 31 * hash + (this.hasPattern ? 1 : 0);
      hash = 31 * hash + getCategory().getUid();
      return hash;
  }

  public String toString()
  {
    return "{" + pattern + ":" +getCategory().getUid()+ "," + getCategory().getName() + "}";
  }
  
  /**
   * Implements precedence rules for matched categories. A match with a pattern
   * ranks above a patternless one (e.g., &lt;category uid="23" /&gt;).
   * 
   * <p>A displayed category ranks below a non-displayed one; two displayed
   * categories rank equal.
   * 
   * <p>Otherwise the higher-ranking pattern wins. If the patterns are equal,
   * the higher-ranking domain wins.
   * 
   */
  public int compareTo(CategoryMatch other)
  {
    if(hasPattern && !other.hasPattern)
      return 1;
    if(!hasPattern && other.hasPattern)
      return -1;
  
    // Reached only when both sides have a pattern or neither has; a null own category then ranks
    // lower.
    if(null == getCategory())
      return -1;
    if(getCategory().displayed)
    {
      if( other.getCategory().displayed )
        return 0;
      return -1;
    }

    if(other.getCategory().displayed)
      return 1;
    
    // Two patternless, non-displayed matches rank equal, since they carry nothing else to compare.
    if(!hasPattern)
      return 0;
    // Example: both have patterns and neither is displayed. If the paths compare equal and this
    // domain compares greater, the result is 1; if both compare equal it is 0; a smaller path, or
    // an equal path with a smaller domain, gives -1.
    int patComp = pattern.compareTo(other.pattern);
    
    if(patComp > 0)
      return 1;
    else if(patComp == 0)
    {
      int domainComp = domain.compareTo(other.domain);
      if(domainComp > 0)
        return 1;
      if(domainComp == 0)
        return 0;
    }
    
    return -1;
  }
}
