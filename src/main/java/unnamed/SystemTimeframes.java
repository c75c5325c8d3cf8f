/*
 * Builds the named timeframes offered by this program: six built-in ones defined once in a static
 * block, plus optional custom ones read from an XML source. Each constructor loads custom
 * timeframes first through loadFrom and then appends the built-ins, so custom entries sit ahead of
 * them in the instance list. Lookups go through findByName, which returns the first
 * case-insensitive match, so a custom name that differs from a built-in only in case is kept and
 * wins.
 */
package unnamed;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Optional;

import wc.utils.timeframes.Timeframe;
import wc.utils.utilProductPaths;

/**
 * Holds some simple time frame references.
 */
public class SystemTimeframes {

    private static final String SYSTEM_TAG = "SystemTimeframes";

    /**
     * Shared by all instances and filled once during class initialisation; each instance adds
     * these same Timeframe objects to its own list.
     */
    private static final Collection<Timeframe> SYSTEM_TIMEFRAMES = new ArrayList<>();

    static {
        SYSTEM_TIMEFRAMES.add(new Timeframe.TimeframeBuilder().setName("Today")
                .startAddWith("HOUR_OF_DAY", 0)
                .stopAddPlus("DAYS", 1)
                .build());
        SYSTEM_TIMEFRAMES.add(new Timeframe.TimeframeBuilder().setName("Yesterday")
                .startAddWith("HOUR_OF_DAY", 0)
                .startAddPlus("DAYS", -1)
                .stopAddPlus("DAYS", 1)
                .build());
        SYSTEM_TIMEFRAMES.add(new Timeframe.TimeframeBuilder().setName("Previous 24 Hours")
                .startAddPlus("DAYS", -1)
                .stopAddPlus("DAYS", 1)
                .build());
        SYSTEM_TIMEFRAMES.add(new Timeframe.TimeframeBuilder().setName("Last 7 Days")
                .startAddWith("HOUR_OF_DAY", 0)
                .startAddPlus("DAYS", -7)
                .stopAddPlus("DAYS", 7)
                .build());
        // The DAY_OF_WEEK value 1 stands for Sunday, as the inline note says.
        SYSTEM_TIMEFRAMES.add(new Timeframe.TimeframeBuilder().setName("Last Week")
                .startAddWith("HOUR_OF_DAY", 0)
                .startAddWith("DAY_OF_WEEK", 1) // sunday
                .startAddPlus("DAYS", -7)
                .stopAddPlus("DAYS", 7)
                .build());
        SYSTEM_TIMEFRAMES.add(new Timeframe.TimeframeBuilder().setName("Last Month")
                .startAddWith("HOUR_OF_DAY", 0)
                .startAddWith("DAY_OF_MONTH", 1)
                .startAddPlus("MONTHS", -1)
                .stopAddPlus("MONTHS", 1)
                .build());
    }

    /**
     * Per-instance list: custom timeframes in parse order, then the built-ins.
     */
    private final Collection<Timeframe> timeframes = new ArrayList<>();

    public SystemTimeframes() {
        // Default location is the preferences database path, a file separator, then
        // customTimeframes.xml.
        this(String.format("%s%scustomTimeframes.xml",
                utilProductPaths.createDbPath("preferences"),
                utilProductPaths.getFileSeparator()));
    }

    public SystemTimeframes(final String customTimeframesFile) {
        final String METHOD_TAG = "constructor";
        // A missing file is skipped without logging, leaving only the built-ins; the catch covers
        // a file that cannot be opened after this check passed.
        if (Files.exists(Paths.get(customTimeframesFile))) {
            try {
                loadFrom(new FileInputStream(customTimeframesFile));
            } catch (FileNotFoundException e) {
                if (AppLogger.getInstance().errorReady()) {
                    AppLogger.getInstance().error(SYSTEM_TAG, METHOD_TAG,
                            String.format("ERROR: File %s does not exist. %s",
                                    customTimeframesFile,
                                    e));
                }
            }
        }
        // Appended after loading so that custom entries come first.
        timeframes.addAll(SYSTEM_TIMEFRAMES);
    }

    public SystemTimeframes(final InputStream xml) {
        loadFrom(xml);
        timeframes.addAll(SYSTEM_TIMEFRAMES);
    }

    private void loadFrom(final InputStream xml) {
        // A null stream or a failed parse adds no custom timeframes.
        if (xml != null) {
            final CustomUrlParser parser = new CustomUrlParser(xml);
            // Objects that are not Timeframe are ignored; ArrayList.add returns true, so allMatch
            // never stops early and every remaining timeframe is added.
            if (parser.parse()) {
                // custom timeframes whose names clash with a system timeframe are skipped
                parser.getObjects().stream()
                        .filter(o -> o instanceof Timeframe)
                        .filter(o -> !SYSTEM_TIMEFRAMES.stream().anyMatch(t -> t.getName().equals(((Timeframe) o).getName())))
                        .allMatch(o -> timeframes.add((Timeframe) o));
            }
        }
    }

    public Optional<Timeframe> findByName(final String timeframeName) {
        // A null name matches nothing and yields an empty Optional.
        return timeframes.stream().filter(t -> t.getName().equalsIgnoreCase(timeframeName))
                .findFirst();
    }

    public Collection<Timeframe> getTimeframes() {
        // Returns the live list, so changes made by callers also affect findByName.
        return timeframes;
    }
}
