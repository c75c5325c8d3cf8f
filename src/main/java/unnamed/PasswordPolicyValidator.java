/*
 * Checks a password against a user in a fixed order and stops at the first failure. The checks are
 * a blank user or password, a length of 8 to 20, the password equal to the user name, the required
 * character classes, the login history, and then dictionary words inside the password. The
 * strength score is set just before the format check, so it is filled in on any result that gets
 * that far. The dictionary is loaded on first use from a bundled word list into a static cache.
 * The cache drops the list after 5 minutes without access, and the next lookup reloads it.
 */
package unnamed;

import com.google.common.base.CharMatcher;
import com.google.common.base.Predicate;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.io.Resources;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * The Class PasswordPolicyValidator.
 */
public class PasswordPolicyValidator {

    /**
     * The Constant MIN_PASSWORD_LENGTH.
     */
    public static final int MIN_PASSWORD_LENGTH = 8;
    
    /**
     * The Constant MAX_PASSWORD_LENGTH.
     */
    public static final int MAX_PASSWORD_LENGTH = 20;
    
    /**
     * The Constant DEFAULT_STRENGTH.
     */
    private static final int DEFAULT_STRENGTH = 1;
    
    /**
     * The Constant MIN_WORD_LENGTH.
     */
    private static final int MIN_WORD_LENGTH = 3;
    
    /**
     * The Constant SPECIAL_CHARACTERS.
     */
    public static final String SPECIAL_CHARACTERS = "!@#$%^&*()";
    
    /**
     * The Constant SPECIAL_CHARACTER_SET.
     */
    private static final String SPECIAL_CHARACTER_SET = "!@#$%^&*()";
    
    /**
     * The Constant DICTIONARY_CACHE_KEY.
     */
    private static final String DICTIONARY_CACHE_KEY = "passwordCache";
    
    /**
     * The Constant ENGLISH_WORD_LIST_PATH.
     */
    private static final String ENGLISH_WORD_LIST_PATH = "wc/config/adapter/cloud/queries/customer/english.txt";

    /**
     * The Class PasswordCheckResult.
     */
    public static class PasswordCheckResult {

        /**
         * The Enum PasswordError.
         */
        public enum PasswordError {

            /**
             * The ERR_EMPTY.
             */
            ERR_EMPTY(0x1, "Empty username or password."),
            /**
             * The ERR_LEN.
             */
            ERR_LEN(0x2, "Password does not meet criteria."),
            /**
             * The ERR_SAME.
             */
            ERR_SAME(0x3, "Password cannot be the same as username."),
            /**
             * The ERR_FMT.
             */
            ERR_FMT(0x4, "Password does not meet criteria."),
            /**
             * The ERR_PRV.
             */
            ERR_PRV(0x5, "Password must not the same as the previous {0} passwords."),
            /**
             * The ERR_DICT.
             */
            ERR_DICT(0x6, "Password must not contain any dictionary word.");

            /**
             * The code.
             */
            private int code;
            
            /**
             * The message.
             */
            private String message;

            /**
             * Instantiates a new password error.
             *
             * @param code the code
             * @param message the message
             */
            PasswordError(int code, String message) {
                this.code = code;
                this.message = message;
            }

            /**
             * Gets the code.
             *
             * @return the code
             */
            public int getCode() {
                return code;
            }

            /**
             * Gets the message.
             *
             * @return the message
             */
            public String getMessage() {
                return message;
            }
        };

        /**
         * The error.
         */
        private PasswordError error;
        
        /**
         * The strength.
         */
        private int strength;

        /**
         * The matched word.
         */
        private String matchedWord;

        /**
         * To string.
         *
         * @return the string
         */
        @Override
        public String toString() {
            return getClass() + ":" + error + ", strength = " + strength;
        }

        /**
         * Gets the error.
         *
         * @return the error
         */
        public PasswordError getError() {
            return error;
        }

        /**
         * Gets the matched word.
         *
         * @return the matched word
         */
        public String getMatchedWord() {
            return matchedWord;
        }

        /**
         * Checks if is valid.
         *
         * @return true, if is valid
         */
        public boolean isValid() {
            // Only the error decides validity; a valid result or an ERR_FMT result may still carry
            // a non-zero strength.
            return error == null;
        }

        /**
         * Gets the strength.
         *
         * @return the strength
         */
        public int getStrength() {
            return strength;
        }
    }

    /**
     * The Class PasswordRules.
     */
    public static class PasswordRules {
        
        /**
         * The check user.
         */
        public boolean checkUser = true;
        
        /**
         * The check dictionary.
         */
        public boolean checkDictionary = true;
    }

    /**
     * The default rules.
     */
    private static PasswordRules DEFAULT_RULES = new PasswordRules();

    /**
     * Validate.
     *
     * @param user the user
     * @param password the password
     * @return the password check result
     */
    public PasswordCheckResult validate(String user, String password) {
        // DEFAULT_RULES is one shared static instance with public fields, so changing it changes
        // every two-argument call.
        return validate(user, password, DEFAULT_RULES);
    }

    /**
     * Validate.
     *
     * @param user the user
     * @param password the password
     * @param rules the rules
     * @return the password check result
     */
    public PasswordCheckResult validate(String user, String password, PasswordRules rules) {
        PasswordCheckResult result = new PasswordCheckResult();
        // A blank user fails only when checkUser is set. With checkUser off, user may be null,
        // because every later use of user is also guarded by checkUser.
        if (((StringUtils.isBlank(user)) && rules.checkUser) || StringUtils.isBlank(password)) {
            result.error = PasswordCheckResult.PasswordError.ERR_EMPTY;
            return result;
        }

        // Length counts UTF-16 chars: 8 and 20 pass, 7 and 21 fail.
        if (!(password.length() >= MIN_PASSWORD_LENGTH && password.length() <= MAX_PASSWORD_LENGTH)) {
            result.error = PasswordCheckResult.PasswordError.ERR_LEN;
            return result;
        }

        // The comparison is case-sensitive, so "Admin" against "admin" passes this check.
        if (rules.checkUser && user.equals(password)) {
            result.error = PasswordCheckResult.PasswordError.ERR_SAME;
            return result;
        }

        // Computed here, after the first three checks, so results that fail earlier keep strength
        // 0.
        result.strength = calculateStrength(password);

        // Each lookahead requires at least one lowercase letter, one uppercase letter, one digit
        // and one of the listed specials. "Abcdefg1!" passes; "abcdefg1!" fails for want of an
        // uppercase letter.
        final String formatRegex = "^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d)(?=.*[" + SPECIAL_CHARACTERS + "]).+$";
        if (!password.matches(formatRegex)) {
            result.error = PasswordCheckResult.PasswordError.ERR_FMT;
            return result;
        }
        if (rules.checkUser) {
            // The history lookup takes the user, 1 and the password; any returned record whose
            // token equals its host yields ERR_PRV.
            Collection<AccountInfo> previousRecords = ServiceLocator.getConfigAccessor(DeviceAddress.zeroSerial).getAccountStore().getLoginHistory(user, 1, password);
            for (AccountInfo account : previousRecords) {
                if (account.getToken().equals(account.getHost())) {
                    result.error = PasswordCheckResult.PasswordError.ERR_PRV;
                    return result;
                }
            }
        }

        if (rules.checkDictionary) {
            // Look for the longest dictionary word starting at each position
            boolean containsWord = false;
            String wordFound = null;

            String text = password;
            search:
            for (int i = 0; i < text.length(); i++) {
                // For each start i, j counts down, so the longest substring of at least 3 chars is
                // tried first. If "pass" and "password" were both listed, "Password1!" would match
                // "password" at i=0 and stop.
                for (int j = text.length() - 1; j >= i + MIN_WORD_LENGTH - 1; j--) {

                    // Substrings are lowercased but dictionary lines are stored as read, so an
                    // entry containing uppercase never matches. A 20-char password needs at most
                    // 171 lookups.
                    String word = text.substring(i, j + 1).toLowerCase();
                    try {
                        if (dictionaryCache.get(DICTIONARY_CACHE_KEY).contains(word)) {
                            wordFound = word;
                            containsWord = true;
                            break search;
                        }
                    } catch (ExecutionException e) {
                        // ExecutionException wraps a loader failure, such as an unreadable word
                        // list, and is rethrown unchecked.
                        throw new RuntimeException(e);
                    }
                }
            }
            if (containsWord) {
                result.error = PasswordCheckResult.PasswordError.ERR_DICT;
                result.matchedWord = wordFound;
            }
        }

        return result;

    }

    /**
     * Calculate strength.
     *
     * @param password the password
     * @return the int
     */
    private static int calculateStrength(String password) {
        int strength = 0;
        // Length part: ceil(5 × length / 20). Length 8 gives 2, 10 gives 3 and 20 gives 5.
        strength += Math.ceil(5.0 * (password.length() / (double) MAX_PASSWORD_LENGTH));

        int charcount = CharMatcher.forPredicate(new Predicate<Character>() {

            @Override
            public boolean apply(Character t) {
                String input = String.valueOf(t);
                // Counts digits, the listed specials and uppercase letters; isNumeric also accepts
                // non-ASCII Unicode digits.
                return StringUtils.isNumeric(input) || StringUtils.contains(SPECIAL_CHARACTER_SET, input) || StringUtils.isAllUpperCase(input);
            }
        }).countIn(password);
        // Class part: ceil(5 × min(1, count / 8)), with 5 at most, so the total tops out at 10.
        // "Abcdefg1!" scores 3 + 2 = 5.
        strength += Math.ceil(5.0 * Math.min((double) 1, (charcount / (double) MIN_PASSWORD_LENGTH)));
        return strength;

    }

    /**
     * The dictionary cache.
     */
    public static LoadingCache<String, Set<String>> dictionaryCache = CacheBuilder.newBuilder()
            .expireAfterAccess(5, TimeUnit.MINUTES)
            .build(
                    new CacheLoader<String, Set<String>>() {
                        @Override
                        public Set<String> load(String key) throws FileNotFoundException, IOException {
                            // Only this key loads words; any other key caches an empty set.
                            if (DICTIONARY_CACHE_KEY.equals(key)) {
                                BufferedReader fr = null;
                                try {
                                    // InputStreamReader without a charset decodes with the
                                    // platform default.
                                    fr = new BufferedReader(new InputStreamReader(Resources.getResource(ENGLISH_WORD_LIST_PATH).openStream()));
                                    String line = null;
                                    Set<String> lazyLoad = new TreeSet<>();
                                    int skipped = 0;
                                    int loaded = 0;
                                    while ((line = fr.readLine()) != null) {
                                        // Words under 3 chars are dropped because the search never
                                        // looks up shorter substrings; lines are kept untrimmed.
                                        if (line.length() >= MIN_WORD_LENGTH) {
                                            if (!lazyLoad.add(line)) {
                                                skipped++;
                                            }
                                        } else {
                                            skipped++;
                                        }
                                        loaded++;
                                    }
                                    // TreeSet keeps lookups at O(log n) per substring.
                                    return lazyLoad;
                                } finally {
                                    // The reader is closed even when reading fails.
                                    if (null != fr) {
                                        fr.close();
                                    }
                                }
                            }
                            return Collections.emptySet();
                        }
                    });    
}
