/*
 * Adds setters to CategoryData that fill its fields from text. Number setters fall back to -1 when
 * the text does not parse, so uidSet("abc") leaves uid at -1. Flag setters store true only for
 * true in any letter case, and a null value throws. The boolean isVisitSet overload takes a ready
 * value, and because every setter is final, subclasses cannot change this parsing.
 */
package wc.utils.list;

import unnamed.CategoryData;
import unnamed.IntParser;

public class internalCategoryData extends CategoryData {

	private final static String CURRENT_CLASS_NAME = internalCategoryData.class
			.getSimpleName();

	public final void propKeywordSet(String value) {
		propKeyword = value;
	}

	public final void classificationSet(String value) {
		// Falls back to -1, unlike the custom category loader's CLASSIFICATION parsing, which
		// falls back to 0.
		classification = IntParser.parseOrDefault(-1, value);
	}

	public final void defaultAbuseSet(String value) {
		defaultAbuse = IntParser.parseOrDefault(-1, value);
	}

	public final void uidSet(String value) {
		uid = IntParser.parseOrDefault(-1, value);
	}

	public final void defaultDisplayCategoryOnSet(String value) {
		defaultDisplayCategoryOn = value.equalsIgnoreCase("true");
	}

	public final void defaultIsBlockedSet(String value) {
		defaultIsBlocked = value.equalsIgnoreCase("true");
	}

	public final void displayEvalUrlsSet(String value) {
		displayEvalUrls = value.equalsIgnoreCase("true");
	}

	public final void displayIdsInTableSet(String value) {
		displayIdsInTable = value.equalsIgnoreCase("true");
	}

	public final void isCustomSet(String value) {
		isCustom = value.equalsIgnoreCase("true");
	}

	public final void isFinalSet(String value) {
		isFinal = value.equalsIgnoreCase("true");
	}

	public final void isLegalLiabilitySet(String value) {
		isLegalLiability = value.equalsIgnoreCase("true");
	}

	public final void isPositiveSet(String value) {
		isPositive = value.equalsIgnoreCase("true");
	}

	public final void isVisitSet(String value) {
		isVisit = value.equalsIgnoreCase("true");
	}

	public final void isVisitSet(boolean value) {
		isVisit = value;
	}

	public final void isAuditableSet(String value) {
		isAuditable = value.equalsIgnoreCase("true");
	}

	public final void isDefaultSet(String value) {
		isDefault = value.equalsIgnoreCase("true");
	}
}
