/*
 * Replaces user names with numeric ids for anonymous reports. apply turns the argument into a
 * string, and the nested mapper looks that string up in a name-to-id map. The id is returned after
 * the HtmlReportUtil.anonymousIdHeader prefix. The map and counter live in one mapper per
 * formatter instance, so a name keeps its id only within that instance, and a new formatter starts
 * again from 1.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/**
 * Provides an auto incremented id to map users names to in case of anonymous report type.
 *
 * Consecutive invocations of the same user name will receive the same id.
 *
 *
 */
public class AnonymousUsernameFormatter implements Function<Object, String> {

    public static final String FORMATTER_NAME = "ReportAnonymousUsernameFormatter";

    /**
     * Maps user names into incremented ids.
     *
     *
     */
    private static final class AnonymousIdMapper implements Function<Object, Integer> {

        /**
         * Starts at 0 and is incremented before use, so the first id handed out is 1.
         */
        private final AtomicInteger counter;
        /**
         * Keyed by the argument's toString value, so two objects with the same text share one id.
         */
        private final Map<String, Integer> idsByUsername;

        /**
         * Creates the mapper.
         */
        public AnonymousIdMapper() {
            this.counter = new AtomicInteger(0);
            this.idsByUsername = new HashMap<>();
        }

        /**
         * Maps the given username to it's id.
         *
         * In case of an un-mapped user name, a new id is created. The counter advances on every
         * call, repeats included, so ids are unique but not consecutive: a→1, a→1, b→3.
         *
         * @param user the username to get the id for.
         * @return the anonymous id.
         */
        @Override
        public Integer apply(Object user) {
            final String username = user.toString();
            idsByUsername.putIfAbsent(username, counter.incrementAndGet());
            return idsByUsername.get(username);
        }
    }

    private final AnonymousIdMapper mapper;

    /**
     * Creates the formatter.
     */
    public AnonymousUsernameFormatter() {
        this.mapper = new AnonymousIdMapper();
    }

    /**
     * Provides an auto incremented id to map users names to in case of anonymous report type.
     *
     * Consecutive invocations of the same user name will receive the same id.
     *
     * @param username the username to map.
     * @return the anonymous id.
     */
    @Override
    public String apply(Object username) {
        // A null username throws NullPointerException here, before the mapper is reached.
        return HtmlReportUtil.anonymousIdHeader + mapper.apply(username.toString());
    }
}
