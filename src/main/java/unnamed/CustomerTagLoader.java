package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * Collects customer-added tags passed in through an {@link AddableListLoader}.
 *
 */
public class CustomerTagLoader implements EntryStream {
    private static final String customerTagsName = "CustomerEntryTags";

    private final AddableListLoader loader;
    private final List<ListEntry<?>> entries = new ArrayList<>();
    private final AtomicReference<EntryStream> delegate = new AtomicReference<>(null);

    public CustomerTagLoader(AddableListLoader loader) {
        this.loader = loader;
    }

    @Override
    public List<ListEntry<?>> getEntries() {
        // Delegate entries come first, then customer tags, in a new list on every call.
        List<ListEntry<?>> res = new ArrayList<>();
        final EntryStream delegate = this.delegate.get();
        if (delegate != null)
            res.addAll(delegate.getEntries());
        res.addAll(entries);
        return res;
    }

    @Override
    public void reset() {
        clearEntries();
        load("");
    }

    @Override
    public void load(String baseDir) {
        loader.load(null,
                this::parseLine,
                this::onError,
                this::onComplete);
        // Calling complete() on the shared loader empties the customer tags.
        loader.setCompletionListener(this::clearEntries);
    }

    private ListLoader.ResultAction parseLine(String folder, String line) {
        if (line.isEmpty()) {
            return ListLoader.ResultAction.CONTINUE;
        }

        final int strSep = line.lastIndexOf('"');
        // Expects a quoted name followed by two fields. "\"Chat\",5001,12" gives name Chat, id
        // 5001 and category 12. The +2 skips the closing quote and the comma.
        final String[] parts = line.substring(strSep + 2).split("\\,");
        if (parts.length != 2) {
            return ListLoader.ResultAction.CONTINUE;
        }

        // A non-numeric field throws; AddableListLoader catches it, logs it and reports it to
        // onError.
        final int appId = Integer.parseInt(parts[0]);
        // Don't allow duplicates with the same appindex
        if (getEntries().stream().filter(i -> i.getInt("appindex") == appId).findFirst().isPresent()) {
            return ListLoader.ResultAction.CONTINUE;
        }

        JSONObject json = new JSONObject();
        json.put("name", line.substring(1, strSep));
        json.put("id", appId);
        json.put("categoryid", Integer.parseInt(parts[1]));
        // 2 marks customer-added entries.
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

    public void setDelegate(EntryStream delegate) {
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
