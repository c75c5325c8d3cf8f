/*
 * Holds the settings for parsing one kind of log record: line rewrite regexes, include and exclude
 * patterns, header, comment prefix, delimiter, flags, date configurations, code and protocol maps,
 * and token lists. Each setting is filled through its own getter and setter pair while a config is
 * read. mergeDefault then folds a shared defaults instance into a fresh merged copy. In that copy,
 * single values take the default only where this instance still holds its initial value, and lists
 * and maps combine both sides. equals and hashCode cover all 29 fields, so two configurations
 * match only when every setting and every list order agrees.
 */
package wc.reporter.parsers.configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import unnamed.IntParser;
import unnamed.XmlCommandSerializer;

import wc.reporter.parsers.configuration.tokens.BaseToken;
import wc.reporter.parsers.configuration.tokens.CompositeToken;
import wc.reporter.parsers.configuration.tokens.GroupedTokens;

/**
 * A config for one record configuration.<br>
 * It is read from a config xml object and is used to parse lines of a log file.
 */
public class RecordConfiguration {
    /**
     * Copied unchanged by mergeDefault, so the defaults never supply it; toString prints it next
     * to the name.
     */
    private String type;
    private String configName;
    /**
     * Extra names that getAllConfigurationNames returns after configName; mergeDefault copies only
     * this instance's entries, never those of the defaults.
     */
    private final List<String> alternateConfigNames = new ArrayList<>();
    /**
     * Kept apart from alternateConfigNames: getAllConfigurationNames leaves these out, and
     * mergeDefault copies only this instance's entries.
     */
    private final List<String> legacyConfigNames = new ArrayList<>();
    /**
     * The first rewrite is on only when both this pattern and regexLineReplaceWith are non-null,
     * as tested by applyRegexReplaceToLine.
     */
    private String regexLineReplacePattern;
    private String regexLineReplaceWith;
    /**
     * Second rewrite pair, switched on by the same both-non-null rule through
     * applySubequentRegexReplaceToLine.
     */
    private String subsequentRegexLineReplacePattern;
    private String subsequentRegexLineReplaceWith;
    /**
     * Not final, but nothing here reassigns it; both setters only append, and the same holds for
     * includeLinePatterns.
     */
    private List<String> excludeLinePatterns = new ArrayList<>();
    private List<String> includeLinePatterns = new ArrayList<>();
    private HeaderConfig headerConfig;
    private String commentStartsWith;
    /**
     * Initial value 0, which mergeDefault reads as unset. An explicit 0 therefore cannot override
     * a non-zero default.
     */
    private int maxConsecutiveErrors = 0;
    private String defaultPath;
    /**
     * Initial value is a single space, which mergeDefault reads as unset. Example: this ' ' with
     * defaults '\t' gives '\t', while this ',' keeps ','.
     */
    private char delimiter = ' ';
    /**
     * Boxed so that null can mean "never set" for mergeDefault; isConvertHexToIp reads null as
     * false.
     */
    private Boolean convertHexToIp;
    /**
     * Initial value true. As with ignoreBlankTokens and synchronous, only a false here blocks the
     * default, because true equals the initial value. Example: this true with defaults false gives
     * false.
     */
    private boolean addToLogfileSetupWizard = true;
    private boolean ignoreBlankTokens = true;
    private boolean synchronous = true;
    /**
     * Initial value 1, which mergeDefault reads as unset, e.g. this 1 with defaults 4 gives 4.
     */
    private int seekOffsetFactor = 1;
    private String helpUrl;
    @Deprecated
    private Boolean addHttpsFromConnect;
    @Deprecated
    private Boolean addProtocolFromPort;
    /**
     * mergeDefault puts this instance's entries before those of the defaults, the reverse of the
     * order used for the pattern and token lists.
     */
    private List<DateConfiguration> dateConfigs = new ArrayList<>();
    /**
     * When merging, an entry from this instance replaces a default entry with the same key;
     * protocolMap follows the same rule.
     */
    private final Map<String, BaseToken.Outcome> customResultCodeMap = new HashMap<>();
    private final Map<String, String> protocolMap = new HashMap<>();
    /**
     * Public, and the getters return these same lists, so callers can change them directly. The
     * capacity of 4 only sizes the first allocation.
     */
    public final List<GroupedTokens> tokenGroups = new ArrayList<>(4);
    public final List<CompositeToken> compositeTokens = new ArrayList<>();
    public final List<BaseToken> tokens = new ArrayList<>();

    public RecordConfiguration(String configName) {
        // Only the name is set; every other field keeps its initial value, which mergeDefault
        // relies on to detect unset values.
        this.configName = configName;
    }

    /**
     * mergeDefault builds instances with this constructor as its reference for initial values, so
     * any change to a field initialiser also changes what counts as unset.
     */
    public RecordConfiguration() {
    }

    /**
     * Builds a new configuration from this one, taking a value from the defaults
     * wherever this one still holds the initial value and the defaults do not.
     */
    public RecordConfiguration mergeDefault(RecordConfiguration defaults) {
        // blank is never modified. It only supplies the initial value of each field, so the checks
        // below follow the field initialisers automatically.
        RecordConfiguration blank = new RecordConfiguration();
        // The result is a new object and neither input is changed. The lists, maps and
        // headerConfig of merged refer to the same element objects, not copies.
        RecordConfiguration merged = new RecordConfiguration();
        merged.type = this.type;
        // The name falls back to the defaults' name only when this one is null, e.g. null with
        // defaults "base" gives "base".
        merged.configName = this.configName != null ? this.configName : defaults.configNameGet();
        merged.alternateConfigNames.addAll(this.alternateConfigNames);
        merged.legacyConfigNames.addAll(this.legacyConfigNames);

        // Reference-field rule: take the default only when this value equals the initial null and
        // the default does not. Example: this null with defaults "^#" gives "^#". Every other case
        // keeps this value, including null when both sides are null.
        if (Objects.equals(this.regexLineReplacePattern, blank.regexLineReplacePattern)
                && !Objects.equals(defaults.regexLineReplacePattern, blank.regexLineReplacePattern)) {
            merged.regexLineReplacePattern = defaults.regexLineReplacePattern;
        } else {
            merged.regexLineReplacePattern = this.regexLineReplacePattern;
        }
        if (Objects.equals(this.regexLineReplaceWith, blank.regexLineReplaceWith)
                && !Objects.equals(defaults.regexLineReplaceWith, blank.regexLineReplaceWith)) {
            merged.regexLineReplaceWith = defaults.regexLineReplaceWith;
        } else {
            merged.regexLineReplaceWith = this.regexLineReplaceWith;
        }
        if (Objects.equals(this.subsequentRegexLineReplacePattern, blank.subsequentRegexLineReplacePattern)
                && !Objects.equals(defaults.subsequentRegexLineReplacePattern, blank.subsequentRegexLineReplacePattern)) {
            merged.subsequentRegexLineReplacePattern = defaults.subsequentRegexLineReplacePattern;
        } else {
            merged.subsequentRegexLineReplacePattern = this.subsequentRegexLineReplacePattern;
        }
        if (Objects.equals(this.subsequentRegexLineReplaceWith, blank.subsequentRegexLineReplaceWith)
                && !Objects.equals(defaults.subsequentRegexLineReplaceWith, blank.subsequentRegexLineReplaceWith)) {
            merged.subsequentRegexLineReplaceWith = defaults.subsequentRegexLineReplaceWith;
        } else {
            merged.subsequentRegexLineReplaceWith = this.subsequentRegexLineReplaceWith;
        }
        // Pattern lists are joined with the defaults first and then this instance's own entries;
        // duplicates are kept.
        merged.excludeLinePatterns.addAll(defaults.excludeLinePatterns);
        merged.excludeLinePatterns.addAll(this.excludeLinePatterns);
        merged.includeLinePatterns.addAll(defaults.includeLinePatterns);
        merged.includeLinePatterns.addAll(this.includeLinePatterns);
        if (Objects.equals(this.headerConfig, blank.headerConfig)
                && !Objects.equals(defaults.headerConfig, blank.headerConfig)) {
            merged.headerConfig = defaults.headerConfig;
        } else {
            merged.headerConfig = this.headerConfig;
        }
        if (Objects.equals(this.commentStartsWith, blank.commentStartsWith)
                && !Objects.equals(defaults.commentStartsWith, blank.commentStartsWith)) {
            merged.commentStartsWith = defaults.commentStartsWith;
        } else {
            merged.commentStartsWith = this.commentStartsWith;
        }
        // The same rule written for primitives: keep this value if it differs from the initial one
        // or the default equals the initial one, otherwise take the default. Example: this 0 with
        // defaults 5 gives 5; this 3 gives 3.
        if (this.maxConsecutiveErrors != blank.maxConsecutiveErrors
                || defaults.maxConsecutiveErrors == blank.maxConsecutiveErrors) {
            merged.maxConsecutiveErrors = this.maxConsecutiveErrors;
        } else {
            merged.maxConsecutiveErrors = defaults.maxConsecutiveErrors;
        }
        if (Objects.equals(this.commentStartsWith, blank.commentStartsWith)
                && !Objects.equals(defaults.commentStartsWith, blank.commentStartsWith)) {
            merged.commentStartsWith = defaults.commentStartsWith;
        } else {
            merged.commentStartsWith = this.commentStartsWith;
        }
        if (Objects.equals(this.defaultPath, blank.defaultPath)
                && !Objects.equals(defaults.defaultPath, blank.defaultPath)) {
            merged.defaultPath = defaults.defaultPath;
        } else {
            merged.defaultPath = this.defaultPath;
        }
        if (this.delimiter != blank.delimiter
                || defaults.delimiter == blank.delimiter) {
            merged.delimiter = this.delimiter;
        } else {
            merged.delimiter = defaults.delimiter;
        }
        // An explicit false is not the initial null, so it counts as set and keeps false against a
        // true default.
        if (Objects.equals(this.convertHexToIp, blank.convertHexToIp)
                && !Objects.equals(defaults.convertHexToIp, blank.convertHexToIp)) {
            merged.convertHexToIp = defaults.convertHexToIp;
        } else {
            merged.convertHexToIp = this.convertHexToIp;
        }
        if (this.addToLogfileSetupWizard != blank.addToLogfileSetupWizard
                || defaults.addToLogfileSetupWizard == blank.addToLogfileSetupWizard) {
            merged.addToLogfileSetupWizard = this.addToLogfileSetupWizard;
        } else {
            merged.addToLogfileSetupWizard = defaults.addToLogfileSetupWizard;
        }
        if (this.ignoreBlankTokens != blank.ignoreBlankTokens
                || defaults.ignoreBlankTokens == blank.ignoreBlankTokens) {
            merged.ignoreBlankTokens = this.ignoreBlankTokens;
        } else {
            merged.ignoreBlankTokens = defaults.ignoreBlankTokens;
        }
        if (this.synchronous != blank.synchronous
                || defaults.synchronous == blank.synchronous) {
            merged.synchronous = this.synchronous;
        } else {
            merged.synchronous = defaults.synchronous;
        }
        if (this.seekOffsetFactor != blank.seekOffsetFactor
                || defaults.seekOffsetFactor == blank.seekOffsetFactor) {
            merged.seekOffsetFactor = this.seekOffsetFactor;
        } else {
            merged.seekOffsetFactor = defaults.seekOffsetFactor;
        }
        if (Objects.equals(this.helpUrl, blank.helpUrl)
                && !Objects.equals(defaults.helpUrl, blank.helpUrl)) {
            merged.helpUrl = defaults.helpUrl;
        } else {
            merged.helpUrl = this.helpUrl;
        }
        if (Objects.equals(this.addHttpsFromConnect, blank.addHttpsFromConnect)
                && !Objects.equals(defaults.addHttpsFromConnect, blank.addHttpsFromConnect)) {
            merged.addHttpsFromConnect = defaults.addHttpsFromConnect;
        } else {
            merged.addHttpsFromConnect = this.addHttpsFromConnect;
        }
        if (Objects.equals(this.addProtocolFromPort, blank.addProtocolFromPort)
                && !Objects.equals(defaults.addProtocolFromPort, blank.addProtocolFromPort)) {
            merged.addProtocolFromPort = defaults.addProtocolFromPort;
        } else {
            merged.addProtocolFromPort = this.addProtocolFromPort;
        }
        // Date configurations from this instance come first and the defaults' entries follow;
        // duplicates are not removed.
        merged.dateConfigs.addAll(this.dateConfigs);
        merged.dateConfigs.addAll(defaults.dateConfigs);
        // Maps are filled from the defaults first and then from this instance, so on a key clash
        // this instance's value wins. The three token lists follow the same defaults-then-own
        // order.
        merged.protocolMap.putAll(defaults.protocolMap);
        merged.customResultCodeMap.putAll(defaults.customResultCodeMap);
        merged.tokenGroups.addAll(defaults.tokenGroups);
        merged.compositeTokens.addAll(defaults.compositeTokens);
        merged.tokens.addAll(defaults.tokens);
        merged.protocolMap.putAll(this.protocolMap);
        merged.customResultCodeMap.putAll(this.customResultCodeMap);
        merged.tokenGroups.addAll(this.tokenGroups);
        merged.compositeTokens.addAll(this.compositeTokens);
        merged.tokens.addAll(this.tokens);
        return merged;
    }

    public String typeGet() {
        return type;
    }

    public void typeSet(String type) {
        this.type = type;
    }
    /**
     * One config file can hold more than one config. Each has its own name.
     */
    public String configNameGet() {
        return configName;
    }

    public void configNameSet(String configName) {
        this.configName = configName;
    }

    public List<String> alternateConfigNamesGet() {
        // Returns the stored list, not a copy, so a caller's changes alter this configuration.
        return alternateConfigNames;
    }

    public void alternateConfigNamesAdd(String name) {
        this.alternateConfigNames.add(name);
    }
    /**
     * Legacy names of this configuration.
     */
    public List<String> legacyConfigNamesGet() {
        return legacyConfigNames;
    }

    public void legacyConfigNamesAdd(String name) {
        this.legacyConfigNames.add(name);
    }

    public List<String> getAllConfigurationNames() {
        // Builds a new list with configName first and the alternate names after it. Legacy names
        // are not included, and a null configName is added as a null element.
        ArrayList list = new ArrayList();
        list.add(this.configName);
        list.addAll(alternateConfigNames);
        return list;
    }

    public String regexLineReplacePatternGet() {
        return regexLineReplacePattern;
    }

    public void regexLineReplacePatternSet(String regexLineReplacePattern) {
        this.regexLineReplacePattern = regexLineReplacePattern;
    }

    public String regexLineReplaceWithGet() {
        return regexLineReplaceWith;
    }

    public void regexLineReplaceWithSet(String regexLineReplaceWith) {
        this.regexLineReplaceWith = regexLineReplaceWith;
    }

    public String subsequentRegexLineReplacePatternGet() {
        return subsequentRegexLineReplacePattern;
    }

    public void subsequentRegexLineReplacePatternSet(String subsequentRegexLineReplacePattern) {
        this.subsequentRegexLineReplacePattern = subsequentRegexLineReplacePattern;
    }

    public String subsequentRegexLineReplaceWithGet() {
        return subsequentRegexLineReplaceWith;
    }

    public void subsequentRegexLineReplaceWithSet(String subsequentRegexLineReplaceWith) {
        this.subsequentRegexLineReplaceWith = subsequentRegexLineReplaceWith;
    }

    public boolean applyRegexReplaceToLine() {
        // Both parts must be non-null; a pattern without a replacement leaves the rewrite off.
        return regexLineReplacePattern != null && regexLineReplaceWith != null;
    }

    public boolean applySubequentRegexReplaceToLine() {
        return subsequentRegexLineReplacePattern != null && subsequentRegexLineReplaceWith != null;
    }
    /**
     * Configure this when the line needs to be removed as pre-processing.
     */
    public List<String> excludeLinePatternsGet() {
        return excludeLinePatterns;
    }



    /**
     * Appends like excludeLinePatternsAdd, so earlier patterns stay in the list.
     */
    public void excludeLinePatternSet(String pattern) {
        this.excludeLinePatterns.add(pattern);
    }

    public void excludeLinePatternsAdd(String pattern) {
        this.excludeLinePatterns.add(pattern);
    }


    /**
     * Patterns of the lines to allow.
     */
    public List<String> includeLinePatternsGet() {
        return includeLinePatterns;
    }



    /**
     * Appends like includeLinePatternsAdd, so earlier patterns stay in the list.
     */
    public void includeLinePatternSet(String pattern) {
        this.includeLinePatterns.add(pattern);
    }

    public void includeLinePatternsAdd(String pattern) {
        this.includeLinePatterns.add(pattern);
    }



    public HeaderConfig headerConfigGet() {
        return headerConfig;
    }

    public void headerConfigSet(HeaderConfig headerConfig) {
        this.headerConfig = headerConfig;
    }
    /**
     * Prefix that marks a line as a comment.
     */
    public String commentStartsWithGet() {
        return this.commentStartsWith;
    }

    public void commentStartsWithSet(String commentStartsWith) {
        this.commentStartsWith = commentStartsWith;
    }

    public Integer maxConsecutiveErrorsGet() {
        // Boxes the primitive field, so the result is never null.
        return this.maxConsecutiveErrors;
    }

    public void maxConsecutiveErrorsSet(Integer value) {
        // Unboxing means a null argument throws NullPointerException.
        this.maxConsecutiveErrors = value;
    }

    public void maxConsecutiveErrorsSet(String value) {
        this.maxConsecutiveErrors = IntParser.parse(0, value);
    }

    /**
     * Default (fall back) folder where the files are being looked for.
     */
    public String defaultPathGet() {
        return defaultPath;
    }

    public void defaultPathSet(String defaultPath) {
        this.defaultPath = defaultPath;
    }

    /**
     * What character is being used to split the fields.<br>
     * The default is a single space.
     *
     * @return delimiter character.
     */
    public char delimiterGet() {
        return this.delimiter;
    }

    public void delimiterSet(char delimiter) {
        this.delimiter = delimiter;
    }

    public void delimiterSet(String s) {
        // The text is turned into one character by BaseToken.tabIn before it is stored.
        this.delimiter = BaseToken.tabIn(s);
    }

    public Boolean getConvertHexToIp() {
        // Returns the raw value, which is null when never set; isConvertHexToIp gives the view
        // where null reads as false.
        return convertHexToIp;
    }

    public Boolean isConvertHexToIp() {
        return convertHexToIp != null && convertHexToIp;
    }

    public void convertHexToIp(boolean convertHexToIp) {
        // Setting false still marks the flag as set, and mergeDefault then keeps it over a true
        // default.
        this.convertHexToIp = convertHexToIp;
    }

    public void addToLogfileSetupWizard(boolean addToLogfileSetupWizard) {
        this.addToLogfileSetupWizard = addToLogfileSetupWizard;
    }

    public boolean isAddToLogfileSetupWizard() {
        return addToLogfileSetupWizard;
    }

    public boolean isIgnoreBlankTokens() {
        return ignoreBlankTokens;
    }

    public void ignoreBlankTokens(boolean ignoreBlankTokens) {
        this.ignoreBlankTokens = ignoreBlankTokens;
    }

    public boolean isSynchronous() {
        return synchronous;
    }

    public void synchronous(boolean synchronous) {
        this.synchronous = synchronous;
    }

    public int seekOffsetFactorGet() {
        return seekOffsetFactor;
    }

    public void seekOffsetFactorSet(int seekOffsetFactor) {
        this.seekOffsetFactor = seekOffsetFactor;
    }

    public String helpUrlGet() {
        return helpUrl;
    }

    public void helpUrlSet(String helpUrl) {
        this.helpUrl = helpUrl;
    }

    public Boolean getAddHttpsFromConnect() {
        return addHttpsFromConnect;
    }

    public void addHttpsFromConnect(boolean addHttpsFromConnect) {
        this.addHttpsFromConnect = addHttpsFromConnect;
    }

    public Boolean isAddHttpsFromConnect() {
        // The return type is boxed, but the value is never null: unset reads as false.
        return null != addHttpsFromConnect && addHttpsFromConnect;
    }

    public Boolean getAddProtocolFromPort() {
        return addProtocolFromPort;
    }

    public void addProtocolFromPort(boolean addProtocolFromPort) {
        this.addProtocolFromPort = addProtocolFromPort;
    }

    public Boolean isAddProtocolFromPort() {
        return null != addProtocolFromPort && addProtocolFromPort;
    }
    /**
     * List of dates configurations
     */
    public List<DateConfiguration> dateConfigsGet() {
        return dateConfigs;
    }

    public void dateConfigsAdd(DateConfiguration configuration) {
        this.dateConfigs.add(configuration);
    }

    public void protocolMappingPut(String key, String value) {
        // Replaces any earlier value stored under the same key.
        this.protocolMap.put(key, value);
    }

    public void customResultCodeMappingPut(String key, BaseToken.Outcome value) {
        this.customResultCodeMap.put(key, value);
    }


    public Map<String, String> protocolMappingGet() {
        return this.protocolMap;
    }

    public Map<String, BaseToken.Outcome> customResultCodeMappingGet() {
        return this.customResultCodeMap;
    }

    public List<GroupedTokens> tokenGroupsGet() {
        return this.tokenGroups;
    }

    public void tokenGroupsAdd(GroupedTokens tokenGroup) {
        this.tokenGroups.add(tokenGroup);
    }

    public List<CompositeToken> compositeTokensGet() {
        return this.compositeTokens;
    }

    public void compositeTokensAdd(CompositeToken compositeToken) {
        this.compositeTokens.add(compositeToken);
    }

    public List<BaseToken> tokensGet() {
        // Returns the live token list; changes made through it are seen by equals, hashCode and
        // mergeDefault.
        return this.tokens;
    }

    public void tokensAdd(BaseToken token) {
        this.tokens.add(token);
    }

    @Override
    public int hashCode() {
        // Combines every field with multiplier 97 from seed 7, matching the fields that equals
        // compares. Because the lists and maps are mutable, the hash changes whenever any setting
        // or list entry changes.
        int hash = 7;
        hash = 97 * hash + Objects.hashCode(this.type);
        hash = 97 * hash + Objects.hashCode(this.configName);
        hash = 97 * hash + Objects.hashCode(this.alternateConfigNames);
        hash = 97 * hash + Objects.hashCode(this.legacyConfigNames);
        hash = 97 * hash + Objects.hashCode(this.regexLineReplacePattern);
        hash = 97 * hash + Objects.hashCode(this.regexLineReplaceWith);
        hash = 97 * hash + Objects.hashCode(this.subsequentRegexLineReplacePattern);
        hash = 97 * hash + Objects.hashCode(this.subsequentRegexLineReplaceWith);
        hash = 97 * hash + Objects.hashCode(this.excludeLinePatterns);
        hash = 97 * hash + Objects.hashCode(this.includeLinePatterns);
        hash = 97 * hash + Objects.hashCode(this.headerConfig);
        hash = 97 * hash + Objects.hashCode(this.commentStartsWith);
        hash = 97 * hash + this.maxConsecutiveErrors;
        hash = 97 * hash + Objects.hashCode(this.defaultPath);
        hash = 97 * hash + this.delimiter;
        hash = 97 * hash + Objects.hashCode(this.convertHexToIp);
        hash = 97 * hash + (this.addToLogfileSetupWizard ? 1 : 0);
        hash = 97 * hash + (this.ignoreBlankTokens ? 1 : 0);
        hash = 97 * hash + (this.synchronous ? 1 : 0);
        hash = 97 * hash + this.seekOffsetFactor;
        hash = 97 * hash + Objects.hashCode(this.helpUrl);
        hash = 97 * hash + Objects.hashCode(this.addHttpsFromConnect);
        hash = 97 * hash + Objects.hashCode(this.addProtocolFromPort);
        hash = 97 * hash + Objects.hashCode(this.dateConfigs);
        hash = 97 * hash + Objects.hashCode(this.protocolMap);
        hash = 97 * hash + Objects.hashCode(this.customResultCodeMap);
        hash = 97 * hash + Objects.hashCode(this.tokenGroups);
        hash = 97 * hash + Objects.hashCode(this.compositeTokens);
        hash = 97 * hash + Objects.hashCode(this.tokens);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        // Requires exactly the same class, so a subclass instance never equals a
        // RecordConfiguration. Primitive fields are compared first, then strings, order-sensitive
        // lists, and maps.
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final RecordConfiguration other = (RecordConfiguration) obj;
        if (this.maxConsecutiveErrors != other.maxConsecutiveErrors) {
            return false;
        }
        if (this.delimiter != other.delimiter) {
            return false;
        }
        if (!Objects.equals(this.convertHexToIp, other.convertHexToIp)) {
            return false;
        }
        if (this.addToLogfileSetupWizard != other.addToLogfileSetupWizard) {
            return false;
        }
        if (this.ignoreBlankTokens != other.ignoreBlankTokens) {
            return false;
        }
        if (this.synchronous != other.synchronous) {
            return false;
        }
        if (this.seekOffsetFactor != other.seekOffsetFactor) {
            return false;
        }
        if (!Objects.equals(this.addHttpsFromConnect, other.addHttpsFromConnect)) {
            return false;
        }
        if (!Objects.equals(this.addProtocolFromPort, other.addProtocolFromPort)) {
            return false;
        }
        if (!Objects.equals(this.type, other.type)) {
            return false;
        }
        if (!Objects.equals(this.configName, other.configName)) {
            return false;
        }
        if (!Objects.equals(this.regexLineReplacePattern, other.regexLineReplacePattern)) {
            return false;
        }
        if (!Objects.equals(this.regexLineReplaceWith, other.regexLineReplaceWith)) {
            return false;
        }
        if (!Objects.equals(this.subsequentRegexLineReplacePattern, other.subsequentRegexLineReplacePattern)) {
            return false;
        }
        if (!Objects.equals(this.subsequentRegexLineReplaceWith, other.subsequentRegexLineReplaceWith)) {
            return false;
        }
        if (!Objects.equals(this.excludeLinePatterns, other.excludeLinePatterns)) {
            return false;
        }
        if (!Objects.equals(this.includeLinePatterns, other.includeLinePatterns)) {
            return false;
        }
        if (!Objects.equals(this.commentStartsWith, other.commentStartsWith)) {
            return false;
        }
        if (!Objects.equals(this.defaultPath, other.defaultPath)) {
            return false;
        }
        if (!Objects.equals(this.helpUrl, other.helpUrl)) {
            return false;
        }
        if (!Objects.equals(this.alternateConfigNames, other.alternateConfigNames)) {
            return false;
        }
        if (!Objects.equals(this.legacyConfigNames, other.legacyConfigNames)) {
            return false;
        }
        if (!Objects.equals(this.headerConfig, other.headerConfig)) {
            return false;
        }
        if (!Objects.equals(this.dateConfigs, other.dateConfigs)) {
            return false;
        }
        if (!Objects.equals(this.protocolMap, other.protocolMap)) {
            return false;
        }
        if (!Objects.equals(this.customResultCodeMap, other.customResultCodeMap)) {
            return false;
        }
        if (!Objects.equals(this.tokenGroups, other.tokenGroups)) {
            return false;
        }
        if (!Objects.equals(this.compositeTokens, other.compositeTokens)) {
            return false;
        }
        if (!Objects.equals(this.tokens, other.tokens)) {
            return false;
        }
        return true;
    }

    public String toXmlScript(String objectName) {
        // Passes this whole object and the given name to XmlCommandSerializer.buildObjectXml and
        // returns its result.
        return XmlCommandSerializer.buildObjectXml(this, objectName);
    }

    @Override
    public String toString() {
        // Prints only type and name, e.g. "RecordConfiguration[null:name=web]" when no type is
        // set, so configurations that differ in other fields can print alike.
        StringBuilder sbuf = new StringBuilder(512);
        sbuf.append("RecordConfiguration[").append(this.type)
                .append(":name=").append(this.configName).append("]");
        return sbuf.toString();
    }
    
}
