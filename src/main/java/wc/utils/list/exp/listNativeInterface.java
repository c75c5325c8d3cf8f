/*
 * Implements IList by forwarding to native methods in a library that is loaded at class
 * initialization, and only if the wc.list.legacydll system property is true. The *_locked wrappers
 * share one static read-write lock: list lifecycle calls and setting changes take the write lock,
 * and queries take the read lock. Match, policy match, list date and status queries wait at most
 * 100 ms for the read lock and then return a fallback (0, an empty string or 2) instead of
 * blocking while a load holds the write lock. The getMatch, getPolicyMatch and getMatchInfo IList
 * overrides add the calling thread's name and go through those wrappers.
 */
package wc.utils.list.exp;

import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import unnamed.ListConfig;

import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;

public class listNativeInterface implements IList {

    private final static String CURRENT_CLASS_NAME = listNativeInterface.class.getSimpleName();

    // set when the native library could not be loaded
    public static boolean
            LINK_ERROR = false;

    private final static String LIBRARY_NAME = "war_dll";

    /**
     * Values for listType arguments; getListName maps them to display names, and 2 and 4 are the
     * two types PojoListFacade.loadListDirect_locked acts on.
     */
    public final static int LIST_TYPE_STANDARD 		= 1;
    public final static int LIST_TYPE_CUSTOM_CATS 	= 2;
    public final static int LIST_TYPE_ASIA 			= 3;
    public final static int LIST_TYPE_POLICY		= 4;

    public final static int DETERMINATION_TYPE_NORMAL	= 1;
    public final static int DETERMINATION_TYPE_POLICY	= 0;

    static {
        // Loading is opt-in: unless the property is "true" in any letter case, no library is
        // loaded, LINK_ERROR stays false, and each native method throws UnsatisfiedLinkError when
        // called.
        try {
            if (Boolean.parseBoolean(System.getProperty("wc.list.legacydll", "false"))) {
                System.loadLibrary(LIBRARY_NAME);
            } else {
                loggingEvent.list("LIST_MSG: Not loading legacy dll .");
            }
        } catch (java.lang.UnsatisfiedLinkError e) {
            // A load failure is logged and flagged rather than thrown, so class initialization
            // still succeeds.
            loggingEvent.listError("LIST_ERROR: Unable to load war_dll." + e);
            LINK_ERROR = true;
        }
    }

    /**
     * Any other value, such as 0 or a negative number, gets "Unknown list".
     */
    public static String getListName(int listType) {
        switch (listType) {
            case LIST_TYPE_STANDARD:
                return "Standard Examplecorp URL List";
            case LIST_TYPE_CUSTOM_CATS:
                return "Custom Category List";
            case LIST_TYPE_ASIA:
                return "Examplecorp Asia URL List";
            case LIST_TYPE_POLICY:
                return "Policy List";
            default:
                return "Unknown list";
        }
    }

    /**
     * Static, so one lock guards the native list state across all instances, and the write lock
     * shuts out every reader while the list changes.
     */
    private static final ReentrantReadWriteLock MAIN_LOCK = new ReentrantReadWriteLock();
    private static final Lock READ_LOCK = MAIN_LOCK.readLock();
    private static final Lock WRITE_LOCK = MAIN_LOCK.writeLock();
    /**
     * Timeout for the tryLock paths: 100 milliseconds.
     */
    private static final long TIME_COUNT = 100;
    private static final TimeUnit TIME_UNIT = TimeUnit.MILLISECONDS;

    @Override
    public int startList_locked(ListConfig listfile) {
        int result;
        WRITE_LOCK.lock();
        try {
            // Only the config's path reaches the native start.
            result = startList(listfile.getPath());
        } finally {
            WRITE_LOCK.unlock();
        }
        return result;
    }

    public native int startList(final String listFile) throws UnsatisfiedLinkError;

    @Override
    public int stopList_locked() {
        int result;
        WRITE_LOCK.lock();
        try {
            result = stopList();
        } finally {
            WRITE_LOCK.unlock();
        }
        return result;
    }

    public native int stopList() throws UnsatisfiedLinkError;

    public native int loadList(int updateCrc) throws UnsatisfiedLinkError;

    @Override
    public int reloadList_locked() {
        int result;
        WRITE_LOCK.lock();
        try {
            result = reloadList();
        } finally {
            WRITE_LOCK.unlock();
        }
        return result;
    }

    public native int reloadList() throws UnsatisfiedLinkError;

    @Override
    public int loadListDirect_locked(String mainListData, String entryCategoryItems, String applicationSiteItems, int listType, int updateCrc) {
        int result;
        WRITE_LOCK.lock();
        try {
            // applicationSiteItems is not forwarded, because the native call takes only list data
            // and category items.
            result = loadListDirect(mainListData, entryCategoryItems, listType, updateCrc);
        } finally {
            WRITE_LOCK.unlock();
        }
        return result;
    }

    public native int loadListDirect(final String mainListData, final String entryCategoryItems, int listType, int updateCrc) throws UnsatisfiedLinkError;

    public ListInfo[] getListInfo_locked() {
        READ_LOCK.lock();
        try {
            return getListInfo();
        } finally {
            READ_LOCK.unlock();
        }
    }

    public native ListInfo[] getListInfo() throws UnsatisfiedLinkError;

    /**
     * Returns 0 without calling native code when the read lock cannot be had within 100 ms,
     * logging the value that was skipped; an interrupt while waiting also yields 0 and is logged.
     */
    public int getMatch_locked(String threadName, String matchValue, int matchType) {
        int result = 0;

        final Lock lock = READ_LOCK;

        try {
            if (lock.tryLock(TIME_COUNT, TIME_UNIT)) {
                try {
                    result = getMatch(threadName, matchValue, matchType);
                } finally {
                    lock.unlock();
                }
            } else {
                if (logging.getInstance().pminReady()) {
                    logging.getInstance().pmin(CURRENT_CLASS_NAME, "getMatch_locked", "List busy. Do not look up: " + matchValue);
                }
                result = 0;
            }
        } catch (InterruptedException e) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, "getMatch_locked", e.getMessage());
            }
            result = 0;
        }
        return result;
    }

    private native int getMatch(String threadName, String matchValue, int matchType) throws UnsatisfiedLinkError;

    /**
     * The current thread's name becomes the first native argument.
     */
    @Override
    public int getMatch(String matchValue, int matchType) {
        return getMatch_locked(Thread.currentThread().getName(), matchValue, matchType);
    }

    /**
     * Same timeout and fallback rules as getMatch_locked, applied to the native policy match.
     */
    public int getPolicyMatch_locked(String threadName, String matchValue, int categoryId, int matchType) {
        int result = 0;

        final Lock lock = READ_LOCK;

        try {
            if (lock.tryLock(TIME_COUNT, TIME_UNIT)) {
                try {
                    result = getPolicyMatch(threadName, matchValue, categoryId, matchType);
                } finally {
                    lock.unlock();
                }
            } else {
                if (logging.getInstance().pminReady()) {
                    logging.getInstance().pmin(CURRENT_CLASS_NAME, "getPolicyMatch_locked", "List busy. Do not match up: " + matchValue);
                }
                result = 0;
            }
        } catch (InterruptedException e) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, "getPolicyMatch_locked", e.getMessage());
            }
            result = 0;
        }
        return result;
    }

    private native int getPolicyMatch(String threadName, String matchValue, int categoryId, int matchType) throws UnsatisfiedLinkError;

    @Override
    public int getPolicyMatch(String matchValue, int categoryId, int matchType) {
        return getPolicyMatch_locked(Thread.currentThread().getName(), matchValue, categoryId, matchType);
    }

    /**
     * Unlike the match paths, this waits for the read lock without a timeout.
     */
    public MatchInfo[] getMatchInfo_locked(String threadName, int listType, String matchValue, int matchType) {
        READ_LOCK.lock();
        try {
            return getMatchInfo(threadName, listType, matchValue, matchType);
        } finally {
            READ_LOCK.unlock();
        }
    }

    public native MatchInfo[] getMatchInfo(String threadName, int listType, String matchValue, int matchType) throws UnsatisfiedLinkError;

    @Override
    public MatchInfo[] getMatchInfo(int matchType, String matchValue, int reserved) {
        return getMatchInfo_locked(Thread.currentThread().getName(), matchType, matchValue, reserved);
    }

    @Override
    public Collection<AppSiteInfo> getAppSites_locked() {
        // Always an empty, immutable list; no native call supplies app sites here.
        return Collections.EMPTY_LIST;
    }

    @Override
    public CategoryInfo[] getCategories_locked() {
        READ_LOCK.lock();
        try {
            return getCategories();
        } finally {
            READ_LOCK.unlock();
        }
    }

    public native CategoryInfo[] getCategories() throws UnsatisfiedLinkError;

    /**
     * Returns an empty string when the lock is not had within 100 ms or the wait is interrupted;
     * only the interrupt is logged.
     */
    public String getLastListDateString_locked(int listType) {
        String result = "";

        final Lock lock = READ_LOCK;

        try {
            if (lock.tryLock(TIME_COUNT, TIME_UNIT)) {
                try {
                    result = getLastListDateString(listType);
                } finally {
                    lock.unlock();
                }
            } else {
                result = "";
            }
        } catch (InterruptedException e) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, "getLastListDataeString_locked", e.getMessage());
            }
            result = "";
        }
        return result;
    }

    public native String getLastListDateString(int listType) throws UnsatisfiedLinkError;

    public String getLastListDateString() {
        return getLastListDateString_locked(LIST_TYPE_STANDARD);
    }

    /**
     * An empty string (including after a lock timeout) and text that does not parse both give 0.
     * Otherwise a yyyyMMdd string becomes midnight of that day in the default time zone. A new
     * formatter per call keeps one from being shared across threads.
     */
    @Override
    public long getLastListDateLong(int listType) {
        final String date = getLastListDateString_locked(listType);
        if (date.isEmpty()) {
            return 0;
        }

        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        long output = 0;
        try {
            output = sdf.parse(date).getTime();
        } catch (java.text.ParseException e) {
            output = 0;
        }
        return output;
    }

    public long getLastListDateLong() {
        return getLastListDateLong(LIST_TYPE_STANDARD);
    }

    /**
     * Waits for the read lock without a timeout.
     */
    public long numberOfUrlsGet_locked(int listType) {
        READ_LOCK.lock();
        try {
            return numberOfUrlsGet(listType);
        } finally {
            READ_LOCK.unlock();
        }
    }

    public native long numberOfUrlsGet(int listType) throws UnsatisfiedLinkError;

    /**
     * The override takes the read lock and calls the native getListErrorMessage, which is itself
     * the unlocked IList method.
     */
    @Override
    public String getListErrorMessage_locked(int listType) {
        READ_LOCK.lock();
        try {
            return getListErrorMessage(listType);
        } finally {
            READ_LOCK.unlock();
        }
    }

    @Override
    public native String getListErrorMessage(int listType) throws UnsatisfiedLinkError;

    @Override
    public int setEmbeddedUrlChecking_locked(boolean setting) {
        // Setting changes take the write lock, the same as list loads.
        WRITE_LOCK.lock();
        try {
            return setEmbeddedUrlChecking(setting);
        } finally {
            WRITE_LOCK.unlock();
        }
    }

    public native int setEmbeddedUrlChecking(boolean setting) throws UnsatisfiedLinkError;

    @Override
    public boolean getEmbeddedUrlChecking_locked() {
        READ_LOCK.lock();
        try {
            return getEmbeddedUrlChecking();
        } finally {
            READ_LOCK.unlock();
        }
    }

    public native boolean getEmbeddedUrlChecking() throws UnsatisfiedLinkError;

    @Override
    public int setAsiaListInUse_locked(boolean z) {
        WRITE_LOCK.lock();
        try {
            return setAsiaListInUse(z);
        } finally {
            WRITE_LOCK.unlock();
        }
    }

    public native int setAsiaListInUse(boolean z) throws UnsatisfiedLinkError;

    @Override
    public boolean getAsiaListInUse_locked() {
        READ_LOCK.lock();
        try {
            return getAsiaListInUse();
        } finally {
            READ_LOCK.unlock();
        }
    }

    public native boolean getAsiaListInUse() throws UnsatisfiedLinkError;

    @Override
    public int getStatus_locked() {
        // 2 is the fallback returned when the read lock is not had within 100 ms or the wait is
        // interrupted; otherwise the native status code is returned.
        int result = 2;

        final Lock lock = READ_LOCK;

        try {
            if (lock.tryLock(TIME_COUNT, TIME_UNIT)) {
                try {
                    result = getStatus();
                } finally {
                    lock.unlock();
                }
            } else {
                result = 2;
            }
        } catch (InterruptedException e) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, "getStatus_locked", e.getMessage());
            }
            result = 2;
        }
        return result;
    }

    /**
     * Native and lock-free, so a caller using this IList method directly bypasses the timed
     * wrapper.
     */
    @Override
    public native int getStatus() throws UnsatisfiedLinkError;

    /**
     * No custom list handling here; both methods return 0 without touching native state.
     */
    @Override
    public int startCustomList() {
        return 0;
    }

    @Override
    public int stopCustomList() {
        return 0;
    }

}
