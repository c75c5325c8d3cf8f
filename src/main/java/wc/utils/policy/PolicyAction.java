package wc.utils.policy;

/**
 * Action taken by a policy for a request.
 */
public enum PolicyAction {
  
  /**
   * The labels, not the constant names, are what fromLabel matches and toString returns, so
   * changing a label changes which stored strings resolve to which action.
   */
  ALLOW("Allow"),
  BLOCK("Block"),
  BLOCK_CONTENT("Block(Content)"),
  BLOCK_EXTENSION("Block(Extension)"),
  COACH("Coach"),
  THROTTLE("Block(Throttle)"),
  SEARCH_TERM("Block(Search Term)"),
  ALLOW_REFERER("Allow Referer");
  
  private final String label;
  
  PolicyAction(String label) {
    this.label = label;
  }
  
  @Override
  public String toString() {
    return label;
  }
  
  /**
   * ALLOW_REFERER counts as allowed here, so toXmlSpecific writes it as an allowedUrls entry;
   * every other action is written as blockedUrls.
   */
  public boolean isAllowed() {
    return this == ALLOW || this == ALLOW_REFERER;
  }
  
  /**
   * Generate an action based on a label. Null and invalid labels will return {@link #ALLOW}
   * as a default.
   * @param value to resolve 
   * @return the corresponding enum.
   */
  public static PolicyAction fromLabel(String value) {
    // Matching is case-insensitive against the label: "block" gives BLOCK, but "BLOCK_CONTENT"
    // matches no label and falls through to ALLOW. A null value never matches, since
    // equalsIgnoreCase(null) is false.
    for (PolicyAction action : values()) {
      if ( action.toString().equalsIgnoreCase(value)) {
        return action;
      }
    }
    return ALLOW;
  }
  
}
