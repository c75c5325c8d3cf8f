/*
 * Turns lines pushed through an AddableListLoader into customer category entries with listtype 2,
 * and serves them after the entries of an optional delegate source. load registers parseLine and
 * onError with the loader and makes the loader's completion listener clear this list, so a later
 * complete call empties it. A line must hold a quoted name, then a comma, then catindex,
 * classification and a visit flag. A line is rejected when its fields are wrong, when its index
 * already exists in the delegate or here, or when it is below 1000 but outside 59 to 70.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * Collects customer-added categories passed in through an {@link AddableListLoader}.
 *
 */
public class CustomerCategoryLoader implements EntrySource {
    private static final String customerCategoriesName = "CustomerEntryCategories";

    private final AddableListLoader loader;
    private final List<ListEntry<?>> entries = new ArrayList<>();
    private final AtomicReference<EntrySource> delegate = new AtomicReference<>(null);

    public CustomerCategoryLoader(AddableListLoader loader) {
        this.loader = loader;
    }

    @Override
    public List<ListEntry<?>> getEntries() {
        List<ListEntry<?>> res = new ArrayList<>();
        // A new list is built on every call, so callers may change the result, and the delegate's
        // entries always come first.
        final EntrySource delegate = this.delegate.get();
        if (delegate != null)
            res.addAll(delegate.getEntries());
        res.addAll(entries);
        return res;
    }

    @Override
    public void reset() {
        clearEntries();
        // load never reads its base directory, so an empty string is passed.
        load("");
    }

    @Override
    public void load(String baseDir) {
        loader.load(null,
                this::parseLine,
                this::onError,
                this::onComplete);
        // The loader keeps only one completion listener, so complete clears whichever object
        // registered last.
        loader.setCompletionListener(this::clearEntries);
    }

    private ListLoader.ResultAction parseLine(String folder, String line) {
        if (line.isEmpty()) {
            return ListLoader.ResultAction.CONTINUE;
        }

        // Example: for "My Cat",1005,3,true the last quote is at 7, so the fields come from index
        // 9 onward as 1005, 3 and true, and the name is the text between index 1 and 7, My Cat.
        final int strSep = line.lastIndexOf('"');
        final String[] parts = line.substring(strSep + 2).split("\\,");
        if (parts.length != 3) {
            return ListLoader.ResultAction.CONTINUE;
        }

        // A non-numeric index throws here. AddableListLoader catches it, logs it and hands it to
        // onError, which keeps going, so only that line is lost.
        final int catId = Integer.parseInt(parts[0]);
        // Don't allow duplicates with the same catindex
        if (getEntries().stream().filter(i -> i.getInt("catindex") == catId).findFirst().isPresent()) {
            // The duplicate check rebuilds the merged list through getEntries for every line, so
            // each line costs time in proportion to the entries already held.
            return ListLoader.ResultAction.CONTINUE;
        }

        // Below 1000 only the indexes 59 to 70 are accepted
        if (catId < 1000 && (catId < 59 || catId > 70)) {
            return ListLoader.ResultAction.CONTINUE;
        }

        JSONObject json = new JSONObject();
        json.put("name", line.substring(1, strSep));
        json.put("catindex", catId);
        json.put("classification", Integer.parseInt(parts[1]));
        json.put("defaultthreshold", 0);
        json.put("defaultblocked", false);
        json.put("displayeval", false);
        json.put("legalliability", false);
        json.put("visit", Boolean.valueOf(parts[2]));
        json.put("auditable", false);
        json.put("listtype", 2);
        entries.add(new JsonRecord(json));
        return ListLoader.ResultAction.CONTINUE;
    }

    private ListLoader.ResultAction onError(Throwable error) {
        return ListLoader.ResultAction.CONTINUE;
    }

    private void onComplete() {

    }

    public void clearEntries() {
        entries.clear();
    }

    public void setDelegate(EntrySource delegate) {
        this.delegate.set(delegate);
    }

    public void clearDelegate() {
        this.delegate.set(null);
    }

    @Override
    public void close() {
        clearEntries();
        clearDelegate();
    }
}
