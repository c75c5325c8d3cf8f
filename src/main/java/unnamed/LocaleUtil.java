/*
 * Maps a display locale name to a java.util.Locale, makes it the JVM-wide default, and then fills
 * four static fields (language, country, charset and encoding) from the propLocales property file.
 * setLocale picks the Locale, calls Locale.setDefault and then runs the four load methods. Each
 * load method builds its keys from the current default and falls back from the full locale string,
 * to the bare language code, to a hard-coded value. The fields are static state shared by every
 * caller and read by the getters. They hold empty strings until a load method runs, and a load
 * method uses whatever default is current when it is called.
 */
package unnamed;

import java.util.Locale;

import wc.utils.logging.logging;
import wc.utils.utilProperties;

/**
 * All members are static and no instance is ever needed, so setLocale (or the four load methods)
 * must run before the getters return anything but empty strings.
 */
public class LocaleUtil {
    /**
     * Passed as the tag of every log and error message written by this class.
     */
    private static final String logTag = "utilLocale";
    /**
     * Base name handed to utilProperties.getPropValue; the keys looked up in it have the form
     * "<locale>.language", "<locale>.country", "<locale>.charset" and "<locale>.encoding".
     */
    private static final String propFileName = "propLocales";// Holds country specific strings
    /**
     * Written only by loadLanguage and read by getLanguage and isEnglish; the empty string means
     * no load has run yet.
     */
    private static String language = "";
    private static String country = "";
    /**
     * Written only by loadCharset and returned by getCharset; it starts empty.
     */
    private static String charset = "";
    /**
     * Written only by loadEncoding, which falls back to ISO8859_1; no method in this class returns
     * it.
     */
    private static String encoding = "";

    // ====================================================================================
    // METHODS TO SET LOCALE
    public static boolean setLocale(String localeName) {
        // Starts true and is cleared only in the final else, for names no branch recognizes; even
        // then a locale is still installed and the fields reloaded.
        boolean success=true;
        // Passed as the method tag in every log call below.
        String method="set";
        // General Support:English
        if(localeName == null) {
            // A null name selects Locale.US. This test must stay first, because every later branch
            // calls localeName.equals and would throw on null.
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag,method,"Setting Locale to \"US English\"");
            // Each branch sets the default before loading, because the load methods build their
            // property keys from Locale.getDefault(). The log lines come after the loads because
            // getLanguage and getCountry read the freshly loaded fields.
            Locale.setDefault(Locale.US);
            loadLanguage();loadCountry();loadCharset();loadEncoding();
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag,method,"Set Locale:verify("+Locale.getDefault().toString()+")");
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag,method,"Set Locale:"+getLanguage()+"_"+getCountry()+"),"
                    +"Date("+DateUtil.formatDate(DateUtil.getCurrentDate())+")");
        }
        // General Support:English
        else if((localeName.equals(LocaleNames.getEnglish()))) {
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag,method,"Setting Locale to \"English\"");
            // Locale.ENGLISH has no country, so its toString is "en"; both load lookups therefore
            // use the key "en.language" (and the matching country, charset and encoding keys).
            Locale.setDefault(Locale.ENGLISH);
            loadLanguage();loadCountry();loadCharset();loadEncoding();
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag,method,"Set Locale:verify("+Locale.getDefault().toString()+")");
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag,method,"Set Locale:"+getLanguage()+"_"+getCountry()+"),"
                    +"Date("+DateUtil.formatDate(DateUtil.getCurrentDate())+")");
        }
        // General Support:English/United Kingdom
        else if(localeName.equals(LocaleNames.getEnglishUk())|
                localeName.equals("English/UK")) {
            // The alternatives are joined with the non-short-circuit |, so every equals call runs.
            // This is harmless here because localeName is known to be non-null.
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag,method,"Setting Locale to \"English/United Kingdom\"");
            // Locale.UK prints as "en_GB", so lookups try "en_GB.country" first and fall back to
            // "en.country".
            Locale.setDefault(Locale.UK);
            loadLanguage();loadCountry();loadCharset();loadEncoding();
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag,method,"Set Locale:verify("+Locale.getDefault().toString()+")");
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag,method,"Set Locale:"+getLanguage()+"_"+getCountry()+"),"
                    +"Date("+DateUtil.formatDate(DateUtil.getCurrentDate())+")");
        }
        else if(localeName.equals(LocaleNames.getEnglishAustralia())) {
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag,method,"Setting Locale to \"English/Australia\"");
            // new Locale("en","AU") prints as "en_AU"; if the file has no "en_AU.country" entry,
            // the "en.country" value is used instead.
            Locale.setDefault(new Locale("en","AU"));
            loadLanguage();loadCountry();loadCharset();loadEncoding();
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag,method,"Set Locale:verify("+Locale.getDefault().toString()+")");
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag,method,"Set Locale:"+getLanguage()+"_"+getCountry()+"),"
                    +"Date("+DateUtil.formatDate(DateUtil.getCurrentDate())+")");
        }
        else if((localeName.equals(LocaleNames.getEnglishCanada()))|
                (localeName.equals("English/CA"))) {
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag,method,"Setting Locale to \"English/Canada\"");
            // Besides the LocaleNames value, the literal "English/CA" is accepted as an alias.
            Locale.setDefault(new Locale("en","CA"));
            loadLanguage();loadCountry();loadCharset();loadEncoding();
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag,method,"Set Locale:verify("+Locale.getDefault().toString()+")");
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag,method,"Set Locale:"+getLanguage()+"_"+getCountry()+"),"
                    +"Date("+DateUtil.formatDate(DateUtil.getCurrentDate())+")");
        }
        // General Support:English/USA
        else if((localeName.equals(LocaleNames.getEnglishUs()))
                |(localeName.equals("English/US"))|(localeName.equals(""))|(localeName.equals("NOT_FOUND"))) {
            // This branch also takes the empty string and the literal "NOT_FOUND", so those inputs
            // are reported as success.
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag,method,"Setting Locale to \"English/United States\"");
            // Uses the language-only Locale.ENGLISH rather than Locale.US, so lookups start at
            // "en.*" keys, exactly as in the plain English branch.
            Locale.setDefault(Locale.ENGLISH);
            loadLanguage();loadCountry();loadCharset();loadEncoding();
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag,method,"Set Locale:verify("+Locale.getDefault().toString()+")");
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag,method,"Set Locale:"+getLanguage()+"_"+getCountry()+"),"
                    +"Date("+DateUtil.formatDate(DateUtil.getCurrentDate())+")");
        }
        // General Support:Chinese(Simplified)
        else if(localeName.equals(LocaleNames.getChinese())|
                (localeName.equals(LocaleNames.getChineseVariant()))|
                (localeName.equals("Chinese"))) {
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag,method,"Setting Locale to \"Chinese(Simplified)\"");
            // Locale.SIMPLIFIED_CHINESE prints as "zh_CN", so keys such as "zh_CN.charset" are
            // tried before "zh.charset".
            Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
            loadLanguage();loadCountry();loadCharset();loadEncoding();
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag,method,"Set Locale:verify("+Locale.getDefault().toString()+")");
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag,method,"Set Locale:"+getLanguage()+"_"+getCountry()+"),"
                    +"Date("+DateUtil.formatDate(DateUtil.getCurrentDate())+")");
        }
        else if(localeName.equals(LocaleNames.getChineseTraditional())) {
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag,method,"Setting Locale to \"Chinese(Traditional)\"");
            // Locale.TRADITIONAL_CHINESE prints as "zh_TW"; its fallback keys use "zh", shared
            // with the simplified branch.
            Locale.setDefault(Locale.TRADITIONAL_CHINESE);
            loadLanguage();loadCountry();loadCharset();loadEncoding();
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag,method,"Set Locale:verify("+Locale.getDefault().toString()+")");
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag,method,"Set Locale:"+getLanguage()+"_"+getCountry()+"),"
                    +"Date("+DateUtil.formatDate(DateUtil.getCurrentDate())+")");
        }
        // General Support:French/France
        else if(localeName.equals(LocaleNames.getFrench())|
                (localeName.equals(LocaleNames.getFrenchVariant()))) {
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag,method,"Setting Locale to \"French/France\"");
            // Locale.FRENCH carries no country, so the full-string lookup and the language lookup
            // both use "fr.*" keys; a country must come from the "fr.country" entry.
            Locale.setDefault(Locale.FRENCH);
            loadLanguage();loadCountry();loadCharset();loadEncoding();
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag,method,"Set Locale:verify("+Locale.getDefault().toString()+")");
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag,method,"Set Locale:"+getLanguage()+"_"+getCountry()+"),"
                    +"Date("+DateUtil.formatDate(DateUtil.getCurrentDate())+")");
        }
        // General Support:German/Germany
        else if(localeName.equals(LocaleNames.getGerman())|
                (localeName.equals(LocaleNames.getGermanVariant()))) {
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag,method,"Setting Locale to \"German/Germany\"");
            // Locale.GERMAN is language-only ("de"), so every value comes from "de.*" keys or the
            // hard-coded fallbacks.
            Locale.setDefault(Locale.GERMAN);
            loadLanguage();loadCountry();loadCharset();loadEncoding();
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag,method,"Set Locale:verify("+Locale.getDefault().toString()+")");
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag,method,"Set Locale:"+getLanguage()+"_"+getCountry()+"),"
                    +"Date("+DateUtil.formatDate(DateUtil.getCurrentDate())+")");
        }
        // General Support:Italian
        else if(localeName.equals(LocaleNames.getItalian())|
                (localeName.equals(LocaleNames.getItalianVariant()))) {
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag,method,"Setting Locale to \"Italian\"");
            // Locale.ITALIAN is language-only ("it"), so both lookup stages read the same "it.*"
            // keys.
            Locale.setDefault(Locale.ITALIAN);
            loadLanguage();loadCountry();loadCharset();loadEncoding();
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag,method,"Set Locale:verify("+Locale.getDefault().toString()+")");
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag,method,"Set Locale:"+getLanguage()+"_"+getCountry()+"),"
                    +"Date("+DateUtil.formatDate(DateUtil.getCurrentDate())+")");
        }
        // General Support:Portuguese/Brazil
        else if(localeName.equals(LocaleNames.getPortugueseBrazil())) {
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag,method,"Setting Locale to \"Portuguese/Brasil\"");
            // Prints as "pt_BR"; a value missing for Brazil falls back to the "pt.*" entry, which
            // the Portugal branch also reads.
            Locale.setDefault(new Locale("pt","BR"));
            loadLanguage();loadCountry();loadCharset();loadEncoding();
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag,method,"Set Locale:verify("+Locale.getDefault().toString()+")");
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag,method,"Set Locale:"+getLanguage()+"_"+getCountry()+"),"
                    +"Date("+DateUtil.formatDate(DateUtil.getCurrentDate())+")");
        }
        // General Support:Portuguese/Portugal
        else if(localeName.equals(LocaleNames.getPortuguese())|
                (localeName.equals(LocaleNames.getPortugueseVariant()))) {
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag,method,"Setting Locale to \"Portuguese/Portugal\"");
            // Prints as "pt_PT"; its language fallback is the same "pt.*" entries used for Brazil.
            Locale.setDefault(new Locale("pt","PT"));
            loadLanguage();loadCountry();loadCharset();loadEncoding();
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag,method,"Set Locale:verify("+Locale.getDefault().toString()+")");
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag,method,"Set Locale:"+getLanguage()+"_"+getCountry()+"),"
                    +"Date("+DateUtil.formatDate(DateUtil.getCurrentDate())+")");
        }
        // General Support:Japanese/Japan
        else if(localeName.equals(LocaleNames.getJapanese())|
                (localeName.equals(LocaleNames.getJapaneseVariant()))) {
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag,method,"Setting Locale to \"Japanese/Japan\"");
            // Locale.JAPANESE is language-only ("ja"), so both lookup stages read the same "ja.*"
            // keys.
            Locale.setDefault(Locale.JAPANESE);
            loadLanguage();loadCountry();loadCharset();loadEncoding();
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag,method,"Set Locale:verify("+Locale.getDefault().toString()+")");
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag,method,"Set Locale:"+getLanguage()+"_"+getCountry()+"),"
                    +"Date("+DateUtil.formatDate(DateUtil.getCurrentDate())+")");
        }
        // General Support:Spanish/Spain
        else if(localeName.equals(LocaleNames.getSpanish())|
                (localeName.equals(LocaleNames.getSpanishVariant()))) {
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag,method,"Setting Locale to \"Spanish/Spain\"");
            // Prints as "es_ES", so "es_ES.*" keys are tried before "es.*".
            Locale.setDefault(new Locale("es","ES"));
            loadLanguage();loadCountry();loadCharset();loadEncoding();
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag,method,"Set Locale:verify("+Locale.getDefault().toString()+")");
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag,method,"Set Locale:"+getLanguage()+"_"+getCountry()+"),"
                    +"Date("+DateUtil.formatDate(DateUtil.getCurrentDate())+")");
        }
        // General Support:Dutch/Netherlands
        else if(localeName.equals(LocaleNames.getDutch())) {
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag,method,"Setting Locale to \"Dutch/Netherlands\"");
            // Prints as "nl_NL"; the nl_AN and nl_BJ branches below share its "nl.*" fallback
            // entries.
            Locale.setDefault(new Locale("nl","NL"));
            loadLanguage();loadCountry();loadCharset();loadEncoding();
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag,method,"Set Locale:verify("+Locale.getDefault().toString()+")");
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag,method,"Set Locale:"+getLanguage()+"_"+getCountry()+"),"
                    +"Date("+DateUtil.formatDate(DateUtil.getCurrentDate())+")");
        }
        // General Support:Dutch/Netherlands Antilles
        else if(localeName.equals(LocaleNames.getDutchAntilles())) {
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag,method,"Setting Locale to \"Dutch/Netherlands Antilles\"");
            // Prints as "nl_AN", so "nl_AN.*" keys are read first.
            Locale.setDefault(new Locale("nl","AN"));
            loadLanguage();loadCountry();loadCharset();loadEncoding();
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag,method,"Set Locale:verify("+Locale.getDefault().toString()+")");
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag,method,"Set Locale:"+getLanguage()+"_"+getCountry()+"),"
                    +"Date("+DateUtil.formatDate(DateUtil.getCurrentDate())+")");
        }
        // General Support:Papiamentu/Netherlands Antilles
        else if(localeName.equals(LocaleNames.getPapiamentu())) {
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag,method,"Setting Locale to \"Papiamentu/Netherlands Antilles\"");
            // The locale is built exactly as written here, so property keys for this branch must
            // start with "nl_BJ" or fall back to "nl".
            Locale.setDefault(new Locale("nl","BJ"));
            loadLanguage();loadCountry();loadCharset();loadEncoding();
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag,method,"Set Locale:verify("+Locale.getDefault().toString()+")");
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag,method,"Set Locale:"+getLanguage()+"_"+getCountry()+"),"
                    +"Date("+DateUtil.formatDate(DateUtil.getCurrentDate())+")");
        }
        // Default:ERROR
        else {
            // Both tests use the non-short-circuit &, so both equals calls always run. A name is
            // flagged as unknown unless it is "DEFAULT" or matches getEnglishUs; for example
            // "Klingon" logs an error and makes the method return false.
            if((localeName.equals(LocaleNames.getEnglishUs())==false)&(localeName.equals("DEFAULT")==false)) {
                if (logging.getInstance().perrReady()) logging.getInstance().perr(logTag,method,"ERROR:UNKNOWN Locale("+localeName+")");
                // Only the return value changes: the code below still installs Locale.ENGLISH, so
                // callers must check the result to learn that the name was not recognized.
                success=false;
            }
            // Falls back to the same setup as the plain English branch, so an unknown name leaves
            // the fields loaded from "en.*" keys.
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag,method,"Setting Locale to \"English/United States\"");
            Locale.setDefault(Locale.ENGLISH);
            loadLanguage();loadCountry();loadCharset();loadEncoding();
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag,method,"Set Locale:verify("+Locale.getDefault().toString()+")");
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag,method,"Set Locale:"+getLanguage()+"_"+getCountry()+"),"
                    +"Date("+DateUtil.formatDate(DateUtil.getCurrentDate())+")");
        }
        // True for every recognized name, for null, the empty string and "NOT_FOUND", and for
        // "DEFAULT"; false only for names that reach the final else and are flagged there.
        return success;
    }

    // Get Locale specific strings (en_CA, en_US, etc)
    public static void loadLanguage() {
        // The tag is "setLanguage", not the method's own name, so log lines from here appear under
        // that name.
        String method="setLanguage";
        String mLanguage="";
        // Passed as the fallback argument to getPropValue; any result starting with "ERROR" is
        // then treated as a missing key.
        String missingSentinel="ERROR";
        // First stage uses the full default locale string, e.g. "en_AU.language" when the default
        // is new Locale("en","AU").
        mLanguage=utilProperties.getPropValue(propFileName,
                Locale.getDefault().toString()+".language",missingSentinel);
        // startsWith rather than equals, so a stored value that itself begins with "ERROR" is also
        // discarded as missing.
        if(mLanguage.startsWith("ERROR")) {
            // Second stage drops the country, e.g. "en_AU" becomes "en.language"; for
            // language-only locales this repeats the first key.
            mLanguage=utilProperties.getPropValue(propFileName,
                    Locale.getDefault().getLanguage()+".language",missingSentinel);
            if(mLanguage.startsWith("ERROR")) {
                // Hard-coded value used only when both lookups miss; an error is logged on the
                // next line but no exception is thrown.
                mLanguage="en";
                if (logging.getInstance().perrReady()) logging.getInstance().perr(logTag,method,"ERROR: \"propLocales\" file possibly missing. No locales data found");
            }
        }
        // The field is assigned once at the end, so it always ends up holding a found value or
        // "en", never the sentinel.
        language=mLanguage;
    }

    // Get Locale specific strings (en_CA, en_US, etc)
    public static void loadCountry() {
        // Logs under "setCountry"; the lookup chain mirrors loadLanguage with ".country" keys.
        String method="setCountry";
        String mCountry="";
        String missingSentinel="ERROR";
        // With Locale.UK as default this reads "en_GB.country" first.
        mCountry=utilProperties.getPropValue(propFileName,
                Locale.getDefault().toString()+".country",missingSentinel);
        // Any value starting with "ERROR" counts as missing, as in loadLanguage.
        if(mCountry.startsWith("ERROR")) {
            mCountry=utilProperties.getPropValue(propFileName,
                    Locale.getDefault().getLanguage()+".country",missingSentinel);
            if(mCountry.startsWith("ERROR")) {
                // When both lookups miss, the country becomes "US" whatever locale was chosen,
                // e.g. "FR" is never produced for Locale.FRENCH without a file entry.
                mCountry="US";
                if (logging.getInstance().perrReady()) logging.getInstance().perr(logTag,method,"ERROR: \"propLocales\" file possibly missing. No locales data found");
            }
        }
        // Only this line writes country, so getCountry returns "" until the first load.
        country=mCountry;
    }

    /**
     * Reads ".charset" keys through the same two-stage fallback as loadLanguage.
     */
    public static void loadCharset() {
        String method="setCharset";
        String mCharset="";
        String missingSentinel="ERROR";
        // The first key is built from Locale.getDefault().toString(), e.g. "zh_TW.charset" after
        // the Traditional Chinese branch.
        mCharset=utilProperties.getPropValue(propFileName,
                Locale.getDefault().toString()+".charset",missingSentinel);
        if(mCharset.startsWith("ERROR")) {
            mCharset=utilProperties.getPropValue(propFileName,
                    Locale.getDefault().getLanguage()+".charset",missingSentinel);
            if(mCharset.startsWith("ERROR")) {
                // Fallback charset when neither key is found; the error is only logged.
                mCharset="ISO-8859-1";
                if (logging.getInstance().perrReady()) logging.getInstance().perr(logTag,method,"ERROR: \"propLocales\" file possibly missing. No locales data found");
            }
        }
        // Replaces the previous value on every call, so calling setLocale again overwrites what an
        // earlier call loaded.
        charset=mCharset;
    }

    /**
     * Same two-stage lookup with ".encoding" keys.
     */
    public static void loadEncoding() {
        String method="setEncoding";
        String mEncoding="";
        String missingSentinel="ERROR";
        mEncoding=utilProperties.getPropValue(propFileName,
                Locale.getDefault().toString()+".encoding",missingSentinel);
        if(mEncoding.startsWith("ERROR")) {
            mEncoding=utilProperties.getPropValue(propFileName,
                    Locale.getDefault().getLanguage()+".encoding",missingSentinel);
            if(mEncoding.startsWith("ERROR")) {
                // Fallback written as "ISO8859_1", unlike the "ISO-8859-1" used for charset; each
                // field keeps its own spelling.
                mEncoding="ISO8859_1";
                if (logging.getInstance().perrReady()) logging.getInstance().perr(logTag,method,"ERROR: \"propLocales\" file possibly missing. No locales data found");
            }
        }
        // The only write to encoding; this class exposes no getter for it.
        encoding=mEncoding;
    }

    // ====================================================================================
    // METHODS TO GET LOCALIZED RESOURCES
    // Short 2 character code only
    public static String getLanguage() {
        // Returns the last loaded value, or "" if no load method has run.
        return language;
    }

    // Get current country
    public static String getCountry() {
        // Returns the last loaded country, which may be the "US" fallback even for a non-US
        // locale.
        return country;
    }

    // Get character standard (e.g. UTF-8)
    public static String getCharset() {
        // Returns the loaded charset, or "ISO-8859-1" if the file had no matching entry.
        return charset;
    }

    // Get UTF-8 Reader Name
    public static String getUtf8Name() {
        // A constant that does not depend on the current locale or the loaded charset.
        return "UTF-8";
    }

    // Check whether the current language is English
    public static boolean isEnglish() {
        // Exact match on "en" only, so it is false before any load (language is "") and for any
        // value such as "EN" or "en_US".
        return (getLanguage().equals("en")?true:false);
    }
}
