/*
 * Holds the attributes of one category: its index, name, classification, default abuse threshold,
 * five boolean flags and a list type. Values come in through the ten-argument constructor or the
 * paired Set methods, and go out through the matching Get methods. The no-argument constructor
 * gives an unassigned entry: index and listType are -1, the name is empty, and every number is 0
 * and every flag false. isCustomCategory works out custom status from the index alone.
 */
package wc.utils.list.exp;

public class CategoryInfo {
	private int     index;
	private String  name;
	private int     classification;
	private int     defaultAbuseThreshold;
	private boolean isDefaultBlocked;
	private boolean isDisplayEvalUrls;
	private boolean isLegalLiability;
	private boolean isVisit;
	private boolean isAuditable;
	private int     listType;
	
	public CategoryInfo() {
		// An index of -1 is below 1000, so isCustomCategory returns false for a default instance.
		this(-1, "", 0, 0, false, false, false, false, false, -1);
	}
	/**
	 * Arguments are stored as given, with no checks. A null name is kept and shows as "null" in
	 * toString.
	 */
	public CategoryInfo(int index, String name, int classification,  int defaultAbuseThreshold, boolean isDefaultBlocked, boolean isDisplayEvalUrls, boolean isLegalLiability, boolean isVisit, boolean isAuditable, int listType) {
		this.index = index;
		this.name = name;
		this.classification = classification;
		this.defaultAbuseThreshold = defaultAbuseThreshold;
		this.isDefaultBlocked = isDefaultBlocked;
		this.isDisplayEvalUrls = isDisplayEvalUrls;
		this.isLegalLiability = isLegalLiability;
		this.isVisit = isVisit;
		this.isAuditable = isAuditable;
		this.listType = listType;
	}

	public void indexSet(int index) {
		this.index = index;
	}
	public void nameSet(String name){
		this.name = name;
	}
	public void classificationSet(int classification){
		this.classification = classification;
	}
	public void defaultAbuseThresholdSet(int defaultAbuseThreshold){
		this.defaultAbuseThreshold = defaultAbuseThreshold;
	}
	public void isDefaultBlockedSet(boolean isDefaultBlocked){
		this.isDefaultBlocked = isDefaultBlocked;
	}
	public void isDisplayEvalUrlsSet(boolean isDisplayEvalUrls){
		this.isDisplayEvalUrls = isDisplayEvalUrls;
	}
	public void isLegalLiabilitySet(boolean isLegalLiability) {
		this.isLegalLiability = isLegalLiability;
	}
	public void isVisitSet(boolean isVisit) {
		this.isVisit = isVisit;
	}
	public void isAuditableSet(boolean isAuditable) {
		this.isAuditable = isAuditable;
	}
	public void listTypeSet(int listType){this.listType = listType;}

	public int     indexGet(){
		return index;
	}
	public String  nameGet(){
		return name;
	}
	public int     classificationGet(){
		return classification;
	}
	public int     defaultAbuseThresholdGet(){
		return defaultAbuseThreshold;
	}
	public boolean isDefaultBlockedGet(){
		return isDefaultBlocked;
	}
	public boolean isDisplayEvalUrlsGet(){
		return isDisplayEvalUrls;
	}
	public boolean isLegalLiabilityGet() {
		return isLegalLiability;
	}
	public boolean isVisitGet() {
		return isVisit;
	}
	public boolean isAuditableGet() {
		return isAuditable;
	}
	public int     listTypeGet(){return listType;}

	/**
	 * Only the index decides: 999 gives false and 1000 gives true. A later indexSet call changes
	 * the answer.
	 */
	public boolean isCustomCategory() {
		return indexGet() >= 1000;
	}

    /**
     * Prints every field in declaration order, and the name is not quoted.
     */
    @Override
    public String toString() {
        return "CategoryInfo{" +
                "index=" + index +
                ", name=" + name +
                ", classification=" + classification +
                ", defaultAbuseThreshold=" + defaultAbuseThreshold +
                ", isDefaultBlocked=" + isDefaultBlocked +
                ", isDisplayEvalUrls=" + isDisplayEvalUrls +
                ", isLegalLiability=" + isLegalLiability +
                ", isVisit=" + isVisit +
                ", isAuditable=" + isAuditable +
				", listType=" + listType +
                '}';
    }
}
