/*
 * Builds, parses and grades activation keys made of five Z-separated fields: a serial field offset
 * by KEY_FACTOR, a user count scaled by the serial, an expiry time divided by the serial, a module
 * field and a fixed trailer. encodeKey turns a raw Z-separated key into hex fields, and formatKey
 * groups them into dash-separated blocks of five. decodeKey reverses this after convertOldKey has
 * normalised older dash-only keys, filling the public instance fields as it goes. Its call to
 * decodeDatedKey runs updateKeyStatus, which sets status, keyValid and the message texts from the
 * days left and from whether the decoded serial field matches the serial passed in. These fields
 * persist between calls, so a key's state is read after a fresh decode, while the static
 * initialized flag is shared by every instance.
 */
package unnamed;

import java.util.Random;

import wc.utils.logging.logging;
import wc.utils.utilProperties;

/** 
 * Encodes, decodes and checks activation keys.
 */
public class LicenseKey {
    public static String logName = "utilKeyMaster";
    public static final String ACTIVATION_TAG = "333";
    /**
     * Serial used for evaluation keys: generateKeyForDays encodes with it, and updateKeyStatus
     * treats a key as an evaluation key only when the serial passed in equals this value; any
     * other serial makes it an activation key.
     */
    public static final String EVALUATION_TAG = "123";

    public static final String SORRY_TITLE = "Sorry";
    public static final String URL_BLOCKED_MESSAGE = "Sorry, \"{0}\" URLs are not displayed during the evaluation period.";


    /**
     * Values for status; status stays -1 until updateKeyStatus first runs, so before any decode
     * none of isStatusOk, isStatusWarning or isStatusError returns true.
     */
    public static final int STATUS_OK = 1;
    public static final int STATUS_WARNING = 2;
    public static final int STATUS_ERROR = 3;

    /**
     * Static, so one decodeKey call with an appliance serial on any instance makes
     * isApplianceSerial return true for every instance; nothing in this class clears it.
     */
    private static boolean initialized = false;

    /**
     * Set by convertOldKey when the key has no Z separator; it makes decodeDatedKey skip the
     * expiry and makes updateKeyStatus report a warning instead of checking days.
     */
    public boolean oldKey = false;
    public String originalOldKey = null;
    public boolean keyValid = false;
    public boolean evaluationKey = false;
    public boolean activationKey = false;
    public String lastMessage = "";
    /**
     * Formatted key from the last successful encodeKey, still with lowercase hex; it is also
     * quoted in activation-key error messages.
     */
    public String codedKey = null;
    /**
     * Holds the hex serial field after encodeKey (serial minus KEY_FACTOR) but the decimal value
     * after decodeKey (hex plus KEY_FACTOR), so its meaning depends on which was called last;
     * updateKeyStatus compares it to the serial.
     */
    public String currentKeyIp = null;
    public String currentKeyUsers = null;
    public boolean moduleEnabled = false;
    public boolean futureEnabled = false;

    /**
     * The decoded fifth field, set only when the key has one; for keys made by encodeKey it
     * decodes back to DEFAULT_LIMIT.
     */
    private String extraKeyValue = "";
    /**
     * Expiry time on the same clock as getCurrentTime; getDaysRemaining measures against it, and
     * encodeKey and decodeDatedKey both set it.
     */
    public long expiryValue = 0;

    public int status = -1;
    public String expiryText = "";
    public String shortStatus = "";
    public String longStatus = "";

    public static final int DEFAULT_DAYS = 15;

    private static final int MIN_KEY_LENGTH = 4;

    /**
     * Offset subtracted from the serial field and the trailer when encoding and added back when
     * decoding; it is public and not final, so changing it makes earlier keys decode to a
     * different serial and fail the match.
     */
    public static long KEY_FACTOR = 17;
    /**
     * Scale for the user count: encodeUsersField multiplies users by serial/117, and
     * decodeUsersKey multiplies by 117/serial.
     */
    private static final long USERS_KEY_FACTOR = 117;
    /**
     * Separates the fields; convertOldKey treats a key with no Z in it as old format.
     */
    public static final String KEY_SEPARATOR = "Z";

    /**
     * Users returned for a "0" users field when the caller asks for the default, and by
     * decodeUsersCount when the users field is absent.
     */
    private static final int UNLIMITED_VALUE = 99999;
    /**
     * Written into the fifth field by encodeKey after subtracting KEY_FACTOR.
     */
    private static final int DEFAULT_LIMIT = 100;

    /**
     * Generate a default key.
     * @return the generated key
     */
    public String generateDefaultKey() {
        return generateKeyForDays(DEFAULT_DAYS);
    }


    /**
     * Generate a default key for the specified number of days.
     * @param days the number of days to include
     * @return the generated key
     */
    public String generateKeyForDays(final int days) {
        // One day is 86,400,000 ms; the long literal keeps the product in long arithmetic, so 15
        // days gives 1,296,000,000 ms and large day counts do not overflow int.
        final long tempMillis = 86400000L * days;
        final String users = "100000";
        // Expiry is now plus the span, written as text that encodeDatedField later parses and
        // divides by the serial.
        final String expires = ConfigParser.formatLong("ERROR", (getCurrentTime() + tempMillis));
        // Module field with both builder flags set; decodeModulesKey reads these two flags back
        // into moduleEnabled and futureEnabled.
        final String exts = KeyModules.builder()
                .setPaloAlto(true)
                .setOffice365(true)
                .build().getHexKey();
        // The evaluation tag is both the serial and the first field, so the decoded first field
        // matches the serial when the key is later checked with the same tag.
        return encodeKey(EVALUATION_TAG, EVALUATION_TAG + KEY_SEPARATOR + users + KEY_SEPARATOR + expires + KEY_SEPARATOR + exts);
    }


    /**
     * Encode the user key.
     * @param serial the serial number
     * @param users the number of users
     * @return the users encoded field
     */
    private static String encodeUsersField(final String serial, final String users) {
        long value = ConfigParser.parseLong(1, users);
        double factor = (value / (double)USERS_KEY_FACTOR);
        // Adding 1 before truncation guards decodeUsersKey against rounding down: users 100000 and
        // serial 123 give 100000/117*123+1 = 105129.2, stored as hex 19AA9, and decoding gives
        // 105129*117/123 = 100000.76, which truncates back to 100000.
        double factor2 = 1 + (ConfigParser.parseLong(1, serial) * factor);
        return Long.toHexString((long)factor2).toUpperCase();
    }

    /**
     * Build a string of random hex digits.
     * @param number the number of digits
     * @return the random digits
     */
    private static String randomHexString(final int number) {
        final StringBuilder builder = new StringBuilder();
        final String choice = "0123456789ABCDEF";
        // The padding is never needed to decode, because decodeKey reads only the first three
        // characters of the last field.
        final Random rdn = new Random(System.currentTimeMillis());
        for(int i = 0; i < number; i++) {
            builder.append(choice.charAt(Math.abs(rdn.nextInt(choice.length()-1))));
        }
        return builder.toString();
    }

    /**
     * Encode the future key.
     * @param serial the serial number
     * @param futurekey the future key
     * @return the future key encoded field
     */
    private static String encodeFutureField(final String serial, final String futurekey) {
        final String methodName = "encodeFutureKey";
        // Passed through apart from uppercasing; the serial is not used.
        return futurekey.toUpperCase();
    }

    /**
     * Encode the dated field.
     * @param serial the serial number
     * @param date the dated value
     * @return the dated field encode
     */
    private static String encodeDatedField(final String serial, final String date) {
        final String methodName = "encodeDatedKey";
        double dateDouble = ConfigParser.parseDouble(0, date);
        // The division truncates, so decodeDatedKey's multiply-back can come out up to serial-1
        // milliseconds early; for example 1000 / 123 stores 8, which decodes to 984.
        long predicate0 = (long) (dateDouble / ConfigParser.parseLong(1, serial));
        return Long.toHexString(predicate0);
    }


    /**
     * Decode the datedKey.
     * @param serial the serial number
     * @param key the datekey
     * @return the decoded dated key
     */
    public String decodeDatedKey(final String serial, final String key) {
        final String methodName = "decodeDatedKey";
        long v = 0;
        String returnValue = "0";
        try {
            // Old-format keys carry no expiry here, so v stays 0 and expiryValue keeps whatever it
            // held before.
            if (!oldKey) {
                // Reverses encodeDatedField: the hex quotient times the serial.
                v = (ConfigParser.parseLong(1, key, 16) * ConfigParser.parseLong(1, serial));
                returnValue = ConfigParser.formatLong("ERROR", v).toUpperCase();
                this.expiryValue = v;
            }
        } catch (Exception e) {
            // A failure inside the try still returns "0" but falls through to the logging and
            // status update below.
            returnValue = "0";
        }

        if (logging.getInstance().pmedReady()) logging.getInstance().pmed(logName, methodName, "Key Expires(" + DateHelper.formatExpiry(v) + ")");
        // Always runs, so every dated-field decode recomputes status, keyValid and the texts; it
        // relies on currentKeyIp already holding the decoded serial field.
        updateKeyStatus(serial);

        return returnValue;
    }

    private void updateKeyStatus(final String serial) {
        final String methodName = "currentKeyDaysRemainingMsgSet";
        // Computed before the old-key check but used only on the newer-key path.
        int daysRemaining = getDaysRemaining();
        Object[] arr = null;

        if (serial.equals(EVALUATION_TAG)) {
            this.evaluationKey = true;
            this.activationKey = false;
        } else {
            this.evaluationKey = false;
            this.activationKey = true;
        }

        // Starts at OK with an OK short text, and each branch below may downgrade it; longStatus
        // is extended by appending message text to that OK text.
        this.status = STATUS_OK;
        if (this.evaluationKey) {
            this.shortStatus = ProductNames.NAMES[0] + " is OK.";
        } else {
            this.shortStatus = ProductNames.NAMES[1] + " is OK.";
        }
        this.longStatus = this.shortStatus;

        // Old keys skip the date checks entirely and stay valid with a warning.
        if (this.oldKey) {
            if (logging.getInstance().perrReady()) logging.getInstance().perr(logName, methodName, "OLD KEY");
            this.expiryText = "";
            this.keyValid = true;

            arr = new Object[]{"support@vendor.example", "1-555-010-0100", serial};
            this.shortStatus = utilProperties.getPropValue("propsWarnings", "warning.key.oldkeyShort", "New \"Activation Key\" is Needed");
            this.longStatus += utilProperties.getPropValue("propsWarnings", "warning.key.oldkey", "This version will eventually require a new \"Activation Key\".", arr);

            this.status = STATUS_WARNING;
        } else {
            if (logging.getInstance().pmedReady()) logging.getInstance().pmed(logName, methodName, "days remaining(" + daysRemaining + ")");
            // Ranges: below 0 is expired; 0 is less than a day; 1 to 5 warns both key kinds; 6 to
            // 30 warns activation keys only; above 2000 is rejected as invalid; 31 to 2000 is OK.
            // Because getDaysRemaining truncates, 36 hours left counts as 1 day and falls in the
            // 1-to-5 branch.
            if (daysRemaining < 0) {
                if (logging.getInstance().pminReady()) logging.getInstance().pmin(logName, methodName, "EXPIRED");
                if (this.evaluationKey) {
                    // ERROR:EXPIRED
                    if (logging.getInstance().perrReady()) logging.getInstance().perr(logName, methodName, "ERROR:EXPIRED:EVALUATION");
                    this.expiryText = "Expired on \"" + DateHelper.formatDateLong(this.expiryValue) + "\"";
                    this.shortStatus = utilProperties.getPropValue("propsErrors", "error.key.expired.evaluation", "The evaluation period has expired!");
                    this.longStatus += utilProperties.getPropValue("propsErrors", "error.key.expired.evaluation", "The evaluation period has expired!");
                    if (logging.getInstance().perrReady()) logging.getInstance().perr(logName, methodName, "ERROR:EXPIRED:EVALUATION");
                    this.keyValid = false;
                    this.status = STATUS_ERROR;
                } else {
                    // ERROR:EXPIRED
                    if (logging.getInstance().perrReady()) logging.getInstance().perr(logName, methodName, "ERROR:EXPIRED:ACTIVATION");
                    this.expiryText = "Expired on \"" + DateHelper.formatDateLong(this.expiryValue) + "\"";
                    arr = new Object[]{serial, DateHelper.formatDate(this.expiryValue)};
                    this.shortStatus = utilProperties.getPropValue("propsErrors", "error.key.blocked.serialNumber.short", "Subscription Has Expired");
                    this.longStatus += utilProperties.getPropValue("propsErrors", "error.key.blocked.serialNumber",
                            "Our records indicate that your Acme product subscription with the serial number \"{0}\" has expired; "
                                    + "consequently the product will no longer function."
                                    + "<BR><BR>We would be pleased to renew your subscription, so please contact Sales.<BR><BR>(Also, please contact Sales if you believe"
                                    + " the product shut down by mistake.)<BR><BR>Thank you.", arr);

                    if (logging.getInstance().perrReady()) logging.getInstance().perr(logName, methodName, "ERROR:EXPIRED:ACTIVATION");
                    this.keyValid = false;
                    this.status = STATUS_ERROR;
                }
            } else if (daysRemaining == 0) {
                if (logging.getInstance().pminReady()) logging.getInstance().pmin(logName, methodName, "WARNING:ALMOST EXPIRED");
                // Still valid; only expiryText and shortStatus change, and longStatus keeps the OK
                // text.
                this.keyValid = true;
                this.status = STATUS_WARNING;
                arr = new Object[]{serial, DateHelper.formatDate(this.expiryValue)};
                this.expiryText = "Less than 1 Day, until \"" + DateHelper.formatDateLong(this.expiryValue) + "\"";
                this.shortStatus = this.expiryText;
                if (this.evaluationKey) {
                    // IGNORE
                    if (logging.getInstance().pminReady()) logging.getInstance().pmin(logName, methodName, "WARNING:ALMOST EXPIRED:EVALUATION");
                } else {
                    // IGNORE
                    if (logging.getInstance().pminReady()) logging.getInstance().pmin(logName, methodName, "WARNING:ALMOST EXPIRED:ACTIVATION");
                }
            } else if (daysRemaining <= 5) {
                if (logging.getInstance().pminReady()) logging.getInstance().pmin(logName, methodName, "WARNING:VERY CLOSE TO EXPIRED");
                this.expiryText = ConfigParser.formatInt("Unknown", daysRemaining) + " Day(s), until \"" + DateHelper.formatDateLong(this.expiryValue) + "\"";
                this.keyValid = true;
                arr = new Object[]{serial, DateHelper.formatDate(this.expiryValue), ConfigParser.formatInt("Unknown", daysRemaining)};
                if (this.evaluationKey) {
                    if (logging.getInstance().pminReady()) logging.getInstance().pmin(logName, methodName, "WARNING:VERY CLOSE TO EXPIRED:EVALUATION");
                    this.shortStatus = utilProperties.getPropValue("propsWarnings", "warning.key.expiring.evaluationShort", "Evaluation is close to expiring.");
                    this.longStatus += utilProperties.getPropValue("propsWarnings", "warning.key.expiring.evaluation",
                            "This Evaluation will expire on \"{1}\", which is only {2} day(s) from now.", arr);
                    this.status = STATUS_WARNING;
                } else {
                    if (logging.getInstance().pminReady()) logging.getInstance().pmin(logName, methodName, "WARNING:VERY CLOSE TO EXPIRED:ACTIVATION");
                    this.shortStatus = utilProperties.getPropValue("propsWarnings", "warning.key.expiring.singleShort", "Subscription is close to expiring.");
                    this.longStatus += utilProperties.getPropValue("propsWarnings", "warning.key.expiring.single",
                            "The Subscription for Serial Number \"{0}\" will expire on \"{1}\", which is only {2} day(s) from now. Please contact sales to renew your subscription and avoid expiration.",
                            arr);
                    this.status = STATUS_WARNING;
                }
            } else if (daysRemaining <= 30) {
                if (logging.getInstance().pminReady()) logging.getInstance().pmin(logName, methodName, "WARNING:CLOSE TO EXPIRED");
                this.expiryText = ConfigParser.formatInt("Unknown", daysRemaining) + " Day(s), until \"" + DateHelper.formatDateLong(this.expiryValue) + "\"";
                this.keyValid = true;
                arr = new Object[]{serial, DateHelper.formatDate(this.expiryValue), ConfigParser.formatInt("Unknown", daysRemaining)};
                // Evaluation keys with 6 to 30 days left keep STATUS_OK and the OK texts; only
                // expiryText and keyValid are updated.
                if (this.evaluationKey) {
                    // IGNORE
                    if (logging.getInstance().pminReady()) logging.getInstance().pmin(logName, methodName, "WARNING:CLOSE TO EXPIRED:EVALUATION");
                } else {
                    if (logging.getInstance().pminReady()) logging.getInstance().pmin(logName, methodName, "WARNING:CLOSE TO EXPIRED:ACTIVATION");
                    this.shortStatus = utilProperties.getPropValue("propsWarnings", "warning.key.expiring.singleShort", "Subscription is close to expiring.");
                    this.longStatus += utilProperties.getPropValue("propsWarnings", "warning.key.expiring.single",
                            "The Subscription for Serial Number \"{0}\" will expire on \"{1}\", which is only {2} day(s) from now. Please contact sales to renew your subscription and avoid expiration.",
                            arr);
                    this.status = STATUS_WARNING;
                }
            } else if (daysRemaining > 30) {
                // Upper bound on a believable expiry: a key dated more than 2000 days ahead is
                // treated as invalid rather than long-lived.
                final int MAX_DAYS = 2000;

                if (daysRemaining > MAX_DAYS) {
                    // ERROR:TOO MANY DAYS
                    if (logging.getInstance().perrReady()) logging.getInstance().perr(logName, methodName, "ERROR:TOO MANY DAYS");
                    this.expiryText = "ERROR:Code=56:Invalid Key";
                    this.keyValid = false;
                    this.status = STATUS_ERROR;
                    if (this.evaluationKey) {
                        if (logging.getInstance().perrReady()) logging.getInstance().perr(logName, methodName, "ERROR:TOO MANY DAYS:EVALUATION");
                        this.shortStatus = utilProperties.getPropValue("propsErrors", "error.key.invalid.evaluation", "ERROR:Invalid Evaluation Key");
                        this.longStatus += utilProperties.getPropValue("propsErrors", "error.key.invalid.evaluation", "ERROR:Invalid Evaluation Key");
                    } else {
                        if (logging.getInstance().perrReady()) logging.getInstance().perr(logName, methodName, "ERROR:TOO MANY DAYS:ACTIVATION");
                        arr = new Object[]{serial, this.codedKey};
                        this.shortStatus = utilProperties.getPropValue("propsErrors", "error.key.invalid.singleShort", "ERROR:Invalid Activation Key");
                        this.longStatus += utilProperties.getPropValue("propsErrors", "error.key.invalid.single", "The Server Serial Number \"{0}\" has an Invalid Actvation Key of \"{1}\"",
                                arr);
                    }
                } else {
                    if (logging.getInstance().pmedReady()) logging.getInstance().pmed(logName, methodName, "KEY IS OK!");
                    this.keyValid = true;
                    this.expiryText = ConfigParser.formatInt("Unknown", daysRemaining) + " Day(s), until \"" + DateHelper.formatDateLong(this.expiryValue) + "\"";
                    this.shortStatus = this.expiryText;
                    this.longStatus += this.expiryText;
                }
            }
        }

        // Runs after the date checks and overrides them: whatever the days left, a first field
        // that does not equal the serial makes the key invalid. For an evaluation key the message
        // is appended to longStatus, while for an activation key longStatus is replaced by the
        // short text.
        if (!matchesSerial(this.currentKeyIp, serial)) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(logName, methodName, "ERROR:NO MATCH TO SERIAL NUMBER or BAD SERIAL NUMBER");
                logging.getInstance().perr(logName, methodName, "ERROR:serialNumber(" + serial + ")");
                logging.getInstance().perr(logName, methodName, "ERROR:currentKeyIp(" + this.currentKeyIp + ")");
                logging.getInstance().perr(logName, methodName, "ERROR:KEY_FACTOR(" + KEY_FACTOR + ")");
                logging.getInstance().perr(logName, methodName, "ERROR:NUMBER_OF_INTERNET_USERS_KEY_CONVERSION(" + USERS_KEY_FACTOR + ")");
            }
            this.keyValid = false;
            this.status = STATUS_ERROR;
            if (this.evaluationKey) {
                if (logging.getInstance().perrReady()) logging.getInstance().perr(logName, methodName, "ERROR:NO MATCH TO SERIAL NUMBER:EVALUATION");
                this.shortStatus = utilProperties.getPropValue("propsErrors", "error.key.invalid.evaluation", "ERROR:Invalid Evaluation Key");
                this.longStatus += utilProperties.getPropValue("propsErrors", "error.key.invalid.evaluation", "ERROR:Invalid Evaluation Key");
                this.expiryText = this.shortStatus;
            } else {
                if (logging.getInstance().perrReady()) logging.getInstance().perr(logName, methodName, "ERROR:NO MATCH TO SERIAL NUMBER:ACTIVATION");
                arr = new Object[]{serial, this.codedKey};
                this.shortStatus = utilProperties.getPropValue("propsErrors", "error.key.invalid.singleShort", "ERROR:Invalid Activation Key");
                this.longStatus = this.shortStatus;
                this.expiryText = this.shortStatus;
            }
        }
    }

    /**
     * Is this a match to the serial number?
     * @param encodedSerial the encoded serial number
     * @param serial the serial number
     * @return true if matches
     */
    public boolean matchesSerial(final String encodedSerial, final String serial) {
        // Only encodedSerial is uppercased, so serial must already be in the form of the decoded
        // field; after decodeKey that form is decimal, for example hex 6A plus 17 gives 123 for
        // serial "123".
        return encodedSerial.toUpperCase().equals(serial);
    }

    /**
     * Decode the datedKey for display.
     * @param serial the serial number
     * @param key the datekey
     * @return the formatted expiry date
     */
    public String decodeDatedKeyDate(final String serial, final String key) {
        // Goes through decodeDatedKey, so the status fields are updated as a side effect, then
        // parses its text back to a number for formatting; an old-format key yields 0.
        return DateHelper.formatDate(ConfigParser.parseLong(0, decodeDatedKey(serial, key)));
    }

    /**
     * Decode the usersKey.
     * @param serial the serial number
     * @param key the users key
     * @param useDefault check if 0 for default
     * @return number of users
     */
    public String decodeUsersKey(final String serial, final String key, final boolean useDefault) {
        final String methodName = "decodeNumberOfUsersKey";
        double v = 0;
        String returnValue = "0";

        // A users field of exactly "0" bypasses the scale: it means UNLIMITED_VALUE when
        // useDefault is set and 0 otherwise, and it leaves currentKeyUsers unchanged.
        if (key.equals("0")) {
            if (useDefault) {
                return ConfigParser.formatInt("0", UNLIMITED_VALUE);
            } else {
                return "0";
            }
        }


        double numberOfUsersKeyConversion = USERS_KEY_FACTOR;
        // Inverse of encodeUsersField: the hex value times 117, divided by the serial, then
        // truncated by the long cast below.
        v = (ConfigParser.parseLong(1, key, 16) * numberOfUsersKeyConversion) / ConfigParser.parseDouble(1, serial);

        this.currentKeyUsers = ConfigParser.formatLong("ERROR", (long)v).toUpperCase();
        returnValue = this.currentKeyUsers;

        return returnValue;
    }

    /**
     * Decode the futuresKey.
     * @param serial the serial number
     * @param key the futures key
     * @return future values in delimited string
     */
    public String decodeFutureKey(final String serial, final String key) {
        final String methodName = "decodeFutureKey";

        // A field shorter than four characters disables both flags; otherwise the first four
        // characters are skipped and the rest is read as hex.
        if (key != null && key.length() >= 4) {
            long v = ConfigParser.parseLong(1, key.substring(MIN_KEY_LENGTH), 16);
            long sn = ConfigParser.parseLong(1, serial);
            // Enabled only when the value is a multiple of the serial and the serial is not 1, for
            // example serial 123 with value 246; futureEnabled is always false on this path.
            this.moduleEnabled = sn != 1 && ((v % sn) == 0);
            this.futureEnabled = false;
        } else {
            this.moduleEnabled = false;
            this.futureEnabled = false;
        }
        // Returns both flags as text joined by a bar, for example "true|false".
        return String.format("%s|%s", this.moduleEnabled, this.futureEnabled);
    }


    /**
     * Decode the modules field of the key.
     * @param serial the serial number
     * @param key the modules key
     * @return module values in delimited string
     */
    public String decodeModulesKey(final String serial, final String key) {
        final String methodName = "decodeModulesKey";

        // Same four-character threshold and skip as decodeFutureKey, but the flags come from the
        // bits KeyModules reads from the value.
        if (key != null && key.length() >= 4) {
            long value = ConfigParser.parseLong(1, key.substring(MIN_KEY_LENGTH), 16);
            KeyModules modules = new KeyModules(value);

            this.moduleEnabled = modules.isOffice365();
            this.futureEnabled = modules.isPaloAlto();
        } else {
            this.moduleEnabled = false;
            this.futureEnabled = false;
        }
        return String.format("%s|%s", this.moduleEnabled, this.futureEnabled);
    }

    /**
     * Encode the raw key.
     * @param serial the serial
     * @param rawKey the raw key
     * @return the encoded key
     */
    public String encodeKey(final String serial, final String rawKey) {
        final String methodName = "encodeKey";
        StringBuffer buffer = new StringBuffer();

        try {
            // Positions 1 to 4 of the raw key; in generateKeyForDays these are the tag, user
            // count, expiry time and module hex.
            String ip = StringUtils.getTokenAt(rawKey, KEY_SEPARATOR, 1);
            String users = StringUtils.getTokenAt(rawKey, KEY_SEPARATOR, 2);
            String dated = StringUtils.getTokenAt(rawKey, KEY_SEPARATOR, 3);
            String futures = StringUtils.getTokenAt(rawKey, KEY_SEPARATOR, 4);

            String endOfKey = Integer.toString(DEFAULT_LIMIT);

            // If any of the four fields is missing, nothing is appended and an empty string is
            // returned, with currentKeyIp and codedKey left untouched.
            if (ip != null && users != null && dated != null && futures != null) {
                // Serial field: the raw first field minus KEY_FACTOR, in hex; for example 123 - 17
                // = 106 is written "6a".
                this.currentKeyIp = Long.toHexString(ConfigParser.parseLong(1, ip) - KEY_FACTOR);
                this.currentKeyUsers = encodeUsersField(serial, users);
                String encodedDate = encodeDatedField(serial, dated);
                String encodedFutures = encodeFutureField(serial, futures);
                // Trailer: 100 - 17 = 83, hex "53"; a two-digit result gets a leading 0 so the
                // field is three characters, which decodeKey reads back with substring(0, 3).
                String expires = Long.toHexString(ConfigParser.parseLong(1, endOfKey) - KEY_FACTOR);

                buffer.append(this.currentKeyIp).append(KEY_SEPARATOR).append(this.currentKeyUsers).append(KEY_SEPARATOR).append(encodedDate).append(KEY_SEPARATOR).append(encodedFutures).append(KEY_SEPARATOR).append(expires.length() == 2 ? "0" : "").append(expires);

                // Stores the plain expiry so getDaysRemaining works on this instance right after
                // encoding.
                this.expiryValue = ConfigParser.parseLong(1, dated);
                // formatKey adds dashes every five characters and random padding; codedKey keeps
                // the lowercase hex while the returned value is uppercased.
                this.codedKey = formatKey(buffer.toString());
                return this.codedKey.toUpperCase();
            }
        } catch (NumberFormatException nfex) {
            if (logging.getInstance().perrReady()) logging.getInstance().perr(logName, "encodeKey", "ERROR:INVALID KEY:" + rawKey);
        }
        return buffer.toString().toUpperCase();
    }


    /**
     * Decode the raw key.
     * @param serial the serial
     * @param rawKey the raw key
     * @return the decoded key
     */
    public String decodeKey(final String serial, final String rawKey) {
        final String methodName = "decodeKey";
        StringBuffer buffer = new StringBuffer();
        long v = 0;
        String ip = "", users = "", dated = "", futures = "", tempKey = "", expires = "";

        try {
            // Old keys are first rewritten with Z separators; then every dash is removed,
            // including those formatKey inserted, so the fields can be split on Z.
            String tempRawKey = convertOldKey(rawKey);
            for (int i = 0; i < tempRawKey.length(); i++) {
                if (tempRawKey.charAt(i) == '-') {
                    continue;
                } else {
                    tempKey = tempKey + tempRawKey.charAt(i);
                }
            }

            ip = StringUtils.getTokenAt(tempKey, KEY_SEPARATOR, 1);
            users = StringUtils.getTokenAt(tempKey, KEY_SEPARATOR, 2);
            dated = StringUtils.getTokenAt(tempKey, KEY_SEPARATOR, 3);
            futures = StringUtils.getTokenAt(tempKey, KEY_SEPARATOR, 4);
            // A fifth field marks a key in the encodeKey layout; without it the fourth field goes
            // through decodeFutureKey instead of decodeModulesKey.
            expires = StringUtils.getTokenAt(tempKey, KEY_SEPARATOR, 5);

            if (ip != null && users != null && dated != null && futures != null) {
                // Must be set before decodeDatedKey runs on the next line, since that call's
                // status update compares currentKeyIp with the serial.
                this.currentKeyIp = ConfigParser.formatLong("ERROR", ConfigParser.parseLong(1, ip, 16) + KEY_FACTOR);

                // The result is the decoded serial, user count and expiry joined by Z, then the
                // two flag texts from whichever module decoder runs below.
                buffer.append(this.currentKeyIp).append(KEY_SEPARATOR).append(decodeUsersKey(serial, users, false)).append(KEY_SEPARATOR).append(decodeDatedKey(serial, dated)).append(KEY_SEPARATOR);

                if (expires == null) {
                    buffer.append(decodeFutureKey(serial, futures));
                } else {
                    buffer.append(decodeModulesKey(serial, futures));
                    // Only the first three characters count, since anything after them is
                    // formatKey's random padding; for example "053" is 83, plus 17 gives 100.
                    this.extraKeyValue = ConfigParser.formatLong("ERROR", ConfigParser.parseLong(1, expires.substring(0, 3), 16) + KEY_FACTOR);
                }
            } else {
                // A missing field clears the validity and module state but returns an empty
                // string, and currentKeyIp keeps its earlier value.
                if (logging.getInstance().perrReady()) logging.getInstance().perr(logName, methodName, "ERROR:INVALID KEY:" + tempKey);
                this.keyValid = false;
                this.evaluationKey = false;
                this.activationKey = false;
                this.currentKeyUsers = "0";
                this.moduleEnabled = false;
                this.futureEnabled = false;
                this.extraKeyValue = "";
            }
        } catch (NumberFormatException nfex) {
            if (logging.getInstance().perrReady()) logging.getInstance().perr(logName, methodName, "ERROR:INVALID KEY:" + tempKey);
            this.keyValid = false;
            this.evaluationKey = false;
            this.activationKey = false;
            this.currentKeyUsers = "0";
            this.moduleEnabled = false;
            this.futureEnabled = false;
            this.extraKeyValue = "";
            this.currentKeyIp = "0";
            // On a parse failure the returned text carries the error instead of decoded fields,
            // and the serial field is reset to "0".
            buffer.append("ERROR: INVALID KEY: ").append(tempKey).append(". ").append(nfex);
        }

        // Checked whether or not the key decoded, so an appliance serial sets the shared flag even
        // for an invalid key.
        if (isApplianceSerialNumber(serial)) {
            initialized = true;
        }
        return buffer.toString();
    }


    /**
     * Decode the key to a date/time.
     * @param rawKey the raw key
     * @return the dated key
     */
    public String decodeKeyToDateTime(final String rawKey) {
        final String methodName = "decodeKeyToDateTime";
        String returnText = "0";
        long v = 0;

        try {
            // The whole key is read as one hex time value; "0" is returned when it is not valid
            // hex.
            v = ConfigParser.parseLong(1, rawKey, 16);
            returnText = DateHelper.formatDate(v);
        } catch (NumberFormatException nfex) {
            if (logging.getInstance().perrReady()) logging.getInstance().perr(logName, methodName, "ERROR:INVALID KEY:" + rawKey);
        }
        return returnText;
    }

    /**
     * Return the number of users from the key.
     * @param serial the serial number
     * @param rawKey the raw key
     * @param useDefault check if 0 value to use default
     * @return the number of users
     */
    public int decodeUsersCount(final String serial, final String rawKey, final boolean useDefault) {
        String userText = "";
        int numberOfUsers = UNLIMITED_VALUE;

        // Takes the second Z field of rawKey as given, without removing dashes or converting old
        // keys; if the field is absent, UNLIMITED_VALUE is returned.
        userText = StringUtils.getTokenAt(rawKey, KEY_SEPARATOR, 2);
        if (userText != null) {
            numberOfUsers = ConfigParser.parseInt(0, decodeUsersKey(serial, userText, useDefault));
        }
        return numberOfUsers;
    }

    /**
     * Return a hex string representation of the encoded users value.
     * @param rawUsers the raw users
     * @return the encoded Hex value
     */
    public String convertIpRawKeyToCodedKey(final String rawUsers) {
        final String methodName = "convertIpRawKeyToCodedKey";
        String codedUsers = "";
        long v = 3;

        try {
            // Triples the value and writes it in hex, for example "10" gives 30, written "1e"; on
            // failure the error is printed and an empty string returned.
            v = ConfigParser.parseInt(0, rawUsers) * v;
            codedUsers = Long.toHexString(v);
        } catch (Exception e) {
            System.err.println("ERROR:" + methodName + ":" + e.toString());
        }

        return codedUsers;
    }


    /**
     * Return a formatted key.
     * @param origKey the original key
     * @return the formatted key
     */
    public String formatKey(final String origKey) {
        StringBuffer buffer = new StringBuffer();
        String key = "";
        final int maxLength = 5;
        char cleanChar = 0;
        int i = 0;
        int lengthCnt = 1;

        // First pass drops any existing dashes and turns the letter O into the digit 0.
        for (i = 0; i < origKey.length(); i++) {
            cleanChar = origKey.charAt(i);
            if (cleanChar == 'O') {
                key = key + "0";
            } else {
                if (cleanChar != '-') {
                    key = key + origKey.charAt(i);
                }
            }
        }

        // Second pass inserts a dash before every sixth character, so the key reads in blocks of
        // five, and lengthCnt ends one past the size of the last block. A 12-character key becomes
        // blocks of 5, 5 and 2, lengthCnt ends at 3, and 3 random characters fill the last block;
        // a full last block gets none.
        for (i = 0; i < key.length(); i++) {
            if (lengthCnt > maxLength) {
                buffer.append("-");
                lengthCnt = 1;
            }
            buffer.append(key.charAt(i));
            lengthCnt++;
        }

        // pad the last group with random hex digits
        buffer.append(randomHexString(6 - lengthCnt));

        return buffer.toString();
    }


    /**
     * Convert a key in the old dash-separated format to the current format.
     * @param rawKey the raw key
     * @return the converted key, or "0" for a missing or placeholder key
     */
    public String convertOldKey(final String rawKey) {
        final String methodName = "convertOldKey";
        String key = "";
        String cleanKey = "";
        int i = 0;
        char curVal = 0;

        // A null key is logged and treated like the bare "0" key.
        if (rawKey == null) {
            if (logging.getInstance().perrReady()) logging.getInstance().perr(logName, methodName, "The Activation Key is NULL.");
            key = "0";
        } else {
            key = rawKey.toUpperCase();

            // A bare "0" passes through unchanged; keys ending in the three listed patterns are
            // also collapsed to "0".
            if (key.equals("0")) {
            } else if (key.endsWith("0-0-0")) {
                key = "0";
            } else if (key.endsWith("1-1-1")) {
                key = "0";
            } else if (key.endsWith("1-0-1")) {
                key = "0";
            } else if (key.indexOf(KEY_SEPARATOR) != -1) {
                // already in the current format
            } else {
                // No Z anywhere means old format: dashes become Z separators and the result is
                // reformatted, which adds new dashes and padding that decodeKey later strips.
                if (logging.getInstance().pminReady()) logging.getInstance().pmin(logName, methodName, "OLD KEY(" + key + ")");
                this.oldKey = true;
                this.originalOldKey = rawKey.toUpperCase();
                for (i = 0; i < key.length(); i++) {
                    curVal = key.charAt(i);
                    if (curVal == '-') {
                        cleanKey = cleanKey + KEY_SEPARATOR;
                    } else {
                        cleanKey = cleanKey + key.charAt(i);
                    }
                }
                key = formatKey(cleanKey);
                if (logging.getInstance().pminReady()) logging.getInstance().pmin(logName, methodName, "CONVERTED KEY(" + key + ")");
            }
        }
        return key;
    }

    /**
     * @return the number of days remaining
     */
    public int getDaysRemaining() {
        // Whole days left by integer division, which truncates: 36 hours left gives 1, and 20
        // hours gives 0.
        long tempTime = this.expiryValue - getCurrentTime();
        int daysRemaining = (int)(tempTime / DateHelper.MILLIS_PER_DAY);

        // Any time past expiry gives -1, even less than a day past, because the division alone
        // would give 0 there.
        if (tempTime < 0) {
            daysRemaining = -1;
        }
        return daysRemaining;
    }

    /**
     * @return true if status is ok
     */
    public boolean isStatusOk() {
        return this.status == STATUS_OK;
    }

    /**
     * @return true if status is warning
     */
    public boolean isStatusWarning() {
        return this.status == STATUS_WARNING;
    }

    /**
     * @return true if status is error
     */
    public boolean isStatusError() {
        return this.status == STATUS_ERROR;
    }

    /**
     * @param serialNumber the serial number
     * @return true if serial number is an appliance.
     */
    public static boolean isApplianceSerialNumber(final String serialNumber) {
        final String methodName = "isApplianceSerialNumber";
        boolean isApplianceSerialNumber = false;
        long sn = 0;

        sn = ConfigParser.parseLong(1, serialNumber);
        // Appliance serials are exactly the range 800000 to 899999.
        if (800000 <= sn && sn < 900000) {
            isApplianceSerialNumber = true;

            if (logging.getInstance().pdebugReady()) logging.getInstance().pdebug(logName, "isApplianceSerialNumber", "FOUND appliance serial number(" + serialNumber + ")");
        }

        return isApplianceSerialNumber;
    }

    /**
     * @return true if an appliance serial number has been seen by decodeKey
     */
    public boolean isApplianceSerial() {
        // Reads the static flag that decodeKey sets, so it reflects decodes made by any instance.
        return initialized;
    }

    public static long getCurrentTime() {
        // Single clock source for both creating expiry times and counting the days left.
        return DateHelper.currentTime();
    }

}
