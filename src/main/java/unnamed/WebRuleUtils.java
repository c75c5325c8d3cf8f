package unnamed;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import wc.utils.list.exp.AppSiteInfo;
import wc.utils.list.exp.CategoryInfo;
import wc.utils.list.exp.MatchInfo;

/**
 * Matching of web rules against urls, and the conversion of rule, category and tag entries into
 * the list's info objects.
 */
public final class WebRuleUtils {

    /**
     * How a rule's domain applies: EXACT to that host only, ENDS_WITH ("*.a.com") to the host and
     * its subdomains, STARTS_WITH ("a.*", stored as "a.") to hosts that begin with those labels,
     * ANY ("*.a.*") to hosts that hold those labels anywhere.
     */
    public enum MatchMode {
        EXACT,
        ENDS_WITH,
        STARTS_WITH,
        ANY
    }

    private WebRuleUtils() {
    }

    /**
     * Finds the rules that apply to a url. Candidate domains are looked up by the given function;
     * a rule counts when its match mode allows the host and its path and query, if any, begin the
     * url's. The key of each result is its rank: the longer the matched domain and path, the
     * higher.
     */
    public static Map<Integer, ListEntry<?>> collectRanked(String key, Function<String, Collection<ListEntry<?>>> lookup, ListConfig config) {
        final Map<Integer, ListEntry<?>> ranked = new TreeMap<>();
        final UrlParser.ParsedUrl url = UrlParser.parse(key);
        final String[] labels = url.getBase().split("\\.");
        for (int start = 0; start < labels.length; start++) {
            for (int end = start + 1; end <= labels.length; end++) {
                final String joined = String.join(".", java.util.Arrays.copyOfRange(labels, start, end));
                final boolean toEnd = end == labels.length;
                final String candidate = toEnd ? joined : joined + ".";
                for (ListEntry<?> entry : lookup.apply(candidate)) {
                    if (domainMatches(entry, start == 0, toEnd) && startsWith(url.getPath(), entry, AbstractWavecrestList.RuleField.PATH)
                            && startsWith(url.getQuery(), entry, AbstractWavecrestList.RuleField.QUERY)) {
                        int rank = joined.length() * 10000
                                + entry.getString(AbstractWavecrestList.RuleField.PATH.prefix()).length() * 10
                                + entry.getInt(AbstractWavecrestList.RuleField.PRIORITY.prefix());
                        while (ranked.containsKey(rank)) {
                            rank--;
                        }
                        ranked.put(rank, entry);
                    }
                }
            }
        }
        return ranked;
    }

    private static boolean domainMatches(ListEntry<?> entry, boolean fromStart, boolean toEnd) {
        final int mode = entry.getInt(AbstractWavecrestList.RuleField.MATCHTYPE.prefix());
        if (mode == MatchMode.EXACT.ordinal()) {
            return fromStart && toEnd;
        } else if (mode == MatchMode.ENDS_WITH.ordinal()) {
            return toEnd;
        } else if (mode == MatchMode.STARTS_WITH.ordinal()) {
            return fromStart && !toEnd;
        }
        return !toEnd;
    }

    private static boolean startsWith(String value, ListEntry<?> entry, AbstractWavecrestList.RuleField field) {
        return value.startsWith(entry.getString(field.prefix()));
    }

    public static MatchInfo toMatchInfo(ListEntry<?> entry) {
        return new MatchInfo(entry.getInt(AbstractWavecrestList.RuleField.CATEGORYINDEX.prefix()),
                entry.getInt(AbstractWavecrestList.RuleField.TAGINDEX.prefix()),
                0,
                entry.getInt(AbstractWavecrestList.RuleField.PRIORITY.prefix()),
                entry.getString(AbstractWavecrestList.RuleField.DOMAIN.prefix()),
                entry.getString(AbstractWavecrestList.RuleField.PATH.prefix()));
    }

    /**
     * Reads a category entry as written by the category loaders.
     */
    public static CategoryInfo toCategoryInfo(Object category) {
        final ListEntry<?> entry = (ListEntry<?>) category;
        return new CategoryInfo(entry.getInt("catindex"), entry.getString("name"), entry.getInt("classification"),
                entry.getInt("defaultthreshold"), entry.getBoolean("defaultblocked"), entry.getBoolean("displayeval"),
                entry.getBoolean("legalliability"), entry.getBoolean("visit"), entry.getBoolean("auditable"),
                entry.getInt("listtype"));
    }

    /**
     * Reads a tag entry as written by the tag loaders; list type 2 marks a customer's own site.
     */
    public static AppSiteInfo toAppSiteInfo(ListEntry<?> tag) {
        return new AppSiteInfo(tag.getInt("id"), tag.getString("name"), tag.getInt("categoryid"), tag.getInt("listtype") == 2, null);
    }
}
