/*
 * Lets lines be pushed in from outside instead of read from a source. load ignores the tag
 * iterable, stores the line and error handlers, and calls the done callback before it returns.
 * Each later submit passes the line to the stored line handler, and complete fires the single
 * completion listener. load must run before submit, because while no line handler is stored a
 * submitted line is silently dropped.
 */
package unnamed;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicReference;

public class AddableListLoader implements ListLoader {
    private static final String loaderName = AddableListLoader.class.getSimpleName();

    /**
     * The handlers sit in AtomicReferences so that a thread calling submit sees the handlers a
     * different thread stored in load.
     */
    private final AtomicReference<LineHandler> docCallback = new AtomicReference<>(null);
    private final AtomicReference<ErrorHandler> errorCallback = new AtomicReference<>(null);
    private final AtomicReference<Listener> completionListener = new AtomicReference<>(null);
    private final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyyMMdd");

    public AddableListLoader() {

    }

    @Override
    public LoadStatus load(TagIterable ignored, LineHandler docCallback, ErrorHandler errorCallback,
                           DoneCallback doneCallback) {
        this.docCallback.set(docCallback);
        this.errorCallback.set(errorCallback);
        doneCallback.onDone();
        return LoadStatus.OK;
    }

    public void submit(String line) {
        callNewDoc(line);
    }

    public void setCompletionListener(Listener listener) {
        this.completionListener.set(listener);
    }

    public void complete() {
        final Listener listener = completionListener.get();
        if (listener != null) {
            listener.onComplete();
        }
    }

    private void callNewDoc(String line) {
        final LineHandler callback = docCallback.get();
        if (callback != null) {
            try {
                // The folder argument is the current local date as eight digits in yyyyMMdd form,
                // so every line submitted on the same day shares one folder value.
                final LocalDate now = LocalDate.now();
                callback.handleLine(dateFormatter.format(now), line);
            } catch (Throwable e) {
                if (AppLogger.getInstance().isErrorEnabled()) {
                    AppLogger.getInstance().errorStackTrace(loaderName, "callNewDoc", e);
                }
                reportError(e);
            }
        }
    }

    private void reportError(Throwable err) {
        final ErrorHandler callback = errorCallback.get();
        if (callback != null) {
            callback.handleError(err);
        }
    }

    public interface Listener {
        void onComplete();
    }

}
