/*
 * Feeds every folder-and-line pair from a tag iterable to the line handler and stops when the
 * handler answers ERROR. A throw from the handler is logged and passed to the error handler. An
 * ERROR answer from the error handler stops the loop and makes the result ERROR, while an ERROR
 * answer from the line handler alone still returns OK. The done callback runs once after the loop
 * in each of these cases.
 */
package unnamed;

public class WarFileListLoader implements ListLoader {
    public static final String loaderName = WarFileListLoader.class.getSimpleName();
    @Override
    public LoadStatus load(TagIterable tags, LineHandler docCallback, ErrorHandler errorCallback,
                           DoneCallback doneCallback) {

        LoadStatus res = LoadStatus.OK;
        for (DataEntry tag : tags) {
            try {
                ResultAction ra = docCallback.handleLine(tag.getFolder(), tag.getLine());
                if (ra == ResultAction.ERROR) {
                    break;
                }
            } catch (Throwable e) {
                if (AppLogger.getInstance().isErrorEnabled()) {
                    AppLogger.getInstance().errorStackTrace(loaderName, "process", e);
                }
                if (errorCallback.handleError(e) == ResultAction.ERROR) {
                    res = LoadStatus.ERROR;
                    break;
                }
            }
        } // loop over iterator

        doneCallback.onDone();
        return res;
    }
}
