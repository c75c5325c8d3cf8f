/*
 * Rewrites each custom category below index 1000 so it keeps only the entries the list matcher
 * does not already place in that same category. One stream pass records every category index seen,
 * keeps an entry when the matcher finds nothing or its first list-type-1 match names another
 * category, and groups the kept entries by index. A second pass replaces each category whose kept
 * count differs from its stored count, reporting progress and accumulating totals for the closing
 * audit log line.
 */
package unnamed;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import wc.utils.list.UrlCustomizationManager;
import wc.utils.list.exp.MatchInfo;

@Deprecated
public class CustomUrlCleanupJob extends AbstractJob {

    private static final String JOB_NAME = "CustomUrlCleanupJob";
    private final DeviceAddress context;

    public CustomUrlCleanupJob(DeviceAddress context) {
        super(JobDefaults.getListType(), 0);
        setDescription("Remove redundant custom URL entries");
        this.context = context;
    }

    @Override
    public boolean performJob() {
        // Filled as a side effect inside the filter, before the match test, so a category whose
        // entries are all dropped is still visited below and emptied; the TreeSet makes that visit
        // order ascending.
        Set<Integer> categoryIndexes = new TreeSet<>();
        Map<Integer, Set<String>> urlsByIndex = ServiceLocator.getUrlCategoryStore(context).getCategoryEntries()
                .stream()
                .filter(data -> data.getCatIndex() < 1000)
                .filter(data -> {
                    categoryIndexes.add(data.getCatIndex());
                    // replace wildcard labels with a plain label before matching
                    String urlText = data.toString()
                            .replaceAll("\\*\\.", "a\\.")
                            .replaceAll("\\.\\*", "\\.a");
                    // After the wildcard rewrite an entry such as *.example.com is matched as
                    // a.example.com, and example.* as example.a.
                    MatchInfo[] matchInfo = ServiceLocator.getPluginView(context).getMatcher().getMatchInfo(urlText);
                    if (matchInfo.length > 0) {
                        // Stays 0 when no match has list type 1, so such an entry is dropped only
                        // if its own index is 0.
                        int matchedIndex = 0;
                        for (MatchInfo info : matchInfo) {
                            if (info.listTypeGet() == 1) {
                                matchedIndex = info.categoryIndexGet();
                                break;
                            }
                        }
                        // For example an entry stored under 12 whose first type-1 match is 12 is
                        // dropped, while one matched to 5 is kept.
                        return matchedIndex != data.getCatIndex();
                    }
                    return true;
                })
                .collect(Collectors.groupingBy(
                        UrlCustomizationManager.CategoryData::getCatIndex,
                        Collectors.mapping(
                                UrlCustomizationManager.CategoryData::toString,
                                Collectors.toSet()
                        )
                ));
        setPercent(10);
        AtomicInteger previousTotal = new AtomicInteger();
        AtomicInteger remainingTotal = new AtomicInteger();
        // The counter starts at 1 and is incremented before use, so with 3 indexes total is 4 and
        // the steps report 55, 77 and 100 percent.
        int total = categoryIndexes.size() + 1;
        AtomicInteger progressCounter = new AtomicInteger(1);
        categoryIndexes.stream()
                .forEach((categoryIndex) -> {
                    setPercent(10 + progressCounter
                            .incrementAndGet() * 90 / total);
                    // An index recorded above but with no kept entries has no group, so it gets an
                    // empty set here.
                    Collection<String> urls = urlsByIndex
                            .getOrDefault(categoryIndex, new HashSet<>());
                    int existing = ServiceLocator.getUrlCategoryStore(context)
                            .getCategoryUrls(categoryIndex)
                            .size();
                    if (urls.size() != existing) {
                        ServiceLocator.getUrlCategoryStore(context).removeEntries(categoryIndex);
                        // Only sizes are compared above; with nothing kept the category is left
                        // empty after removeEntries.
                        if (!urls.isEmpty()) {
                            ServiceLocator.getUrlCategoryStore(context).addEntries(categoryIndex, urls);
                        }
                    }
                    previousTotal.addAndGet(existing);
                    remainingTotal.addAndGet(urls.size());
                });
        // Removed is derived as previous minus remaining, so 40 stored and 31 kept reports 9
        // removed.
        AuditLog.getInstance().log("System", AuditLog.LogLevel2.INFO,
                String.format("Previous custom entries %d. " +
                                "Total custom entries removed %d. " +
                                "Remaining entries %d.",
                        previousTotal.get(),
                        previousTotal.get() - remainingTotal.get(),
                        remainingTotal.get())
        );
        return true;
    }
}
