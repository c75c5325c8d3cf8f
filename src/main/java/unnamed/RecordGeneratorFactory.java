/*
 * Turns a map of parsed log tokens into typed record objects. createRecordMapper picks a generator
 * from the configuration's type string. Each create...Mapper builds its helper functions once from
 * the configuration: IP conversion, date parsing, and result-code or protocol mapping. It then
 * returns a lambda that captures those helpers and fills a fresh record for every token map it
 * receives. parseBytesValue and populateFortigateBaseRecord are shared steps that several
 * generators reuse, and resolveRecordClass separately reports which record class a whole set of
 * configurations produces.
 */
package unnamed;

import java.text.NumberFormat;
import java.text.ParseException;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import wc.reporter.parsers.configuration.DateConfiguration;
import wc.reporter.parsers.configuration.RecordConfiguration;
import wc.reporter.parsers.configuration.RecordConfigurations;
import wc.reporter.parsers.configuration.tokens.BaseToken.Outcome;
import wc.reporter.parsers.configuration.tokens.BaseToken.TokenKey;
import wc.reporter.parsers.records.BaseInternetRecord;
import wc.reporter.parsers.records.FortigateBaseRecord;
import wc.reporter.parsers.records.PaloAltoRecord;
import wc.reporter.parsers.records.firewall.ConnectionRecord;
import wc.reporter.parsers.records.firewall.FortigateForwardRecord;
import wc.reporter.parsers.records.vpn.VpnConnectionRecord;

/**
 * Holds only static members and no instance state, so the generators it builds share no mutable
 * state here apart from PORT_SCHEMES.
 */
public class RecordGeneratorFactory {
    private static final String LOG_TAG = "RecordGeneratorFactory";

    public static final HashMap<String, String> PORT_SCHEMES = new HashMap<>() {{
        put("80", "http://");
        put("443", "https://");
        put("21", "ftp://");
    }};


    /**
     * Rebuilds a dotted address from a numeric token so configurations that log addresses as
     * numbers produce readable IPs. A null token passes straight through, and a token that does
     * not parse is returned unchanged.
     */
    private static String convertLongToIpAddress(String token) {

        if (token == null) {
            return null;
        }
        try {
            // tokens longer than 8 characters are decimal, shorter ones hex
            long value = Long.parseLong(token, token.length() > 8 ? 10 : 16);
            // Each mask-and-shift isolates one octet, from most to least significant. For the hex
            // token 01020304 the value is 0x01020304, which splits into 1, 2, 3 and 4 and is
            // joined as 1.2.3.4.
            long byte1 = (value & 0xff000000) >> 24;
            long byte2 = ((value & 0xff0000) >> 16);
            long byte3 = (value & 0xff00) >> 8;
            long byte4 = value & 0xff;
            return byte1 + "." + byte2 + "." + byte3 + "." + byte4;

        } catch (NumberFormatException e) {
            if (AppLogger.getInstance().isLoggingEnabled()) {
                AppLogger.getInstance().error(LOG_TAG, "convertLongToIpAddress", String.format("Error converting ip to long %s. %s", token, e));
            }
            return token;
        }
    }

    /**
     * Chosen once per generator from the configuration flag. When the flag is off, the identity
     * function leaves every IP token untouched, null included.
     */
    private static Function<String, String> getIpConverter(boolean isConvertHexToIp) {
        if (!isConvertHexToIp) {
            return s -> s;
        }
        return RecordGeneratorFactory::convertLongToIpAddress;
    }

    /**
     * Returns null only for null input or for a decimal that NumberFormat cannot parse. Any other
     * value that does not start with a digit, including the empty string, yields 0. Callers skip
     * only null, so that 0 is stored on the record.
     */
    public static Long parseBytesValue(String strValue) {
        if (null == strValue) {
            return null;
        }

        long value = 0;
        // only values starting with a digit are parsed
        char isDigit = strValue.isEmpty() ? ' ' : strValue.charAt(0);
        if (isDigit >= '0' && isDigit <= '9') {
            // values containing '.' or ',' are decimals and are scaled by 1000
            if (!(strValue.contains(".") || strValue.contains(","))) {
                // Plain integers go straight to Long.parseLong, so 2048 stays 2048. The
                // leading-digit check does not cover later characters, so a token like 12k throws
                // NumberFormatException out to the generator.
                value = Long.parseLong(strValue);
            } else {
                // The US locale reads '.' as the decimal point and ',' as a grouping separator. So
                // 1.5 parses as 1.5 and becomes 1500, while 1,234 parses as 1234 and becomes
                // 1234000.
                NumberFormat df = NumberFormat.getNumberInstance(Locale.US);
                try {
                    Number number = df.parse(strValue);
                    // Scaling by 1000 before truncating to long keeps three fractional digits:
                    // 2.3456 becomes 2345.6 and then 2345.
                    value = Double.valueOf(1000 * number.doubleValue()).longValue();
                } catch (ParseException e) {
                    if (AppLogger.getInstance().isLoggingEnabled()) {
                        AppLogger.getInstance().error(LOG_TAG, "convertBytesValue", String.format("Error converting bytes to long %s. %s", strValue, e));
                    }
                    return null;
                }
            }
        }
        return value;
    }

    /**
     * Built fresh for each forward generator and captured by its lambda. Numeric IP protocol
     * tokens become names, so 6 gives TCP and 17 gives UDP, while null and unlisted numbers are
     * returned unchanged.
     */
    private static Function<String, String> getProtocolNameMapper() {
        Map<String, String> protocolNameMapper = new HashMap<>();
        protocolNameMapper.put("0", "IP");
        protocolNameMapper.put("1", "ICMP");
        protocolNameMapper.put("3", "GGPP");
        protocolNameMapper.put("6", "TCP");
        protocolNameMapper.put("8", "EGP");
        protocolNameMapper.put("12", "PUP");
        protocolNameMapper.put("17", "UDP");
        protocolNameMapper.put("20", "HMP");
        protocolNameMapper.put("22", "XNS-IDP");
        protocolNameMapper.put("27", "RDP");
        protocolNameMapper.put("41", "IPv6");
        protocolNameMapper.put("43", "IPv6-Route");
        protocolNameMapper.put("44", "IPv6-Frag");
        protocolNameMapper.put("50", "ESP");
        protocolNameMapper.put("51", "AH");
        protocolNameMapper.put("58", "IPv6-ICMP");
        protocolNameMapper.put("59", "IPv6-NoNxt");
        protocolNameMapper.put("60", "IPv6-Opts");

        return protocol -> {
            if (protocol == null) return protocol;
            return protocolNameMapper.getOrDefault(protocol, protocol);
        };
    }

    /**
     * Starts from a default table of HTTP status codes plus '-', then applies the custom mapping
     * last with putAll. A custom entry therefore overrides the default for the same code; mapping
     * 404 to DENIED, for example, replaces FAILED.
     */
    private static Function<String, Outcome> getResultCodeMapper(Map<String, Outcome> customResultCodeMapping) {
        final Map<String, Outcome> resultCodeMapping = new HashMap<>();
        resultCodeMapping.put("200", Outcome.SUCCESS);
        resultCodeMapping.put("201", Outcome.SUCCESS);
        resultCodeMapping.put("203", Outcome.SUCCESS);
        resultCodeMapping.put("204", Outcome.SUCCESS);
        resultCodeMapping.put("205", Outcome.SUCCESS);
        resultCodeMapping.put("206", Outcome.SUCCESS);
        resultCodeMapping.put("301", Outcome.SUCCESS);
        resultCodeMapping.put("302", Outcome.SUCCESS);
        resultCodeMapping.put("303", Outcome.SUCCESS);
        resultCodeMapping.put("304", Outcome.SUCCESS);
        resultCodeMapping.put("307", Outcome.SUCCESS);
        // A '-' code, as written by logs that record no status, counts as success.
        resultCodeMapping.put("-", Outcome.SUCCESS);

        resultCodeMapping.put("400", Outcome.DENIED);
        resultCodeMapping.put("401", Outcome.DENIED);
        resultCodeMapping.put("402", Outcome.DENIED);
        resultCodeMapping.put("403", Outcome.DENIED);
        resultCodeMapping.put("405", Outcome.DENIED);
        resultCodeMapping.put("406", Outcome.DENIED);
        resultCodeMapping.put("407", Outcome.DENIED);
        resultCodeMapping.put("408", Outcome.DENIED);
        resultCodeMapping.put("409", Outcome.DENIED);
        resultCodeMapping.put("410", Outcome.DENIED);
        resultCodeMapping.put("411", Outcome.DENIED);
        resultCodeMapping.put("412", Outcome.DENIED);
        // 404 is filed as FAILED, with the server errors, rather than as DENIED like the other 4xx
        // codes listed.
        resultCodeMapping.put("404", Outcome.FAILED);

        resultCodeMapping.put("500", Outcome.FAILED);
        resultCodeMapping.put("501", Outcome.FAILED);
        resultCodeMapping.put("502", Outcome.FAILED);
        resultCodeMapping.put("503", Outcome.FAILED);
        resultCodeMapping.put("504", Outcome.FAILED);

        resultCodeMapping.putAll(customResultCodeMapping);

        return rc -> {
            // A record with no result-code token counts as SUCCESS, whereas a present but unlisted
            // code such as 202 maps to UNKNOWN.
            if (rc == null) {
                return Outcome.SUCCESS;
            }
            return resultCodeMapping.getOrDefault(rc, Outcome.UNKNOWN);
        };
    }

    /**
     * With exactly one date configuration its formatter is returned as is, so whatever that
     * formatter returns or throws reaches the generator directly. With several, each input is
     * tried against the formatters in list order and the first successful result wins. An empty
     * list also takes the second path; it has nothing to try, so every input yields an empty
     * Optional and the generator throws IllegalArgumentException.
     */
    private static Function<String, Optional<ZonedDateTime>> getDateParser(ZoneId defaultTimeZone, List<DateConfiguration> dateConfigs) {
        if (dateConfigs.size() == 1) {
            return dateConfigs.get(0).getDateFormatter(defaultTimeZone);
        } else {
            // Formatters are created once here, not once per record, and the lambda below reuses
            // them.
            final List<Function<String, Optional<ZonedDateTime>>> parsers = dateConfigs.stream().map(x -> x.getDateFormatter(defaultTimeZone)).collect(Collectors.toList());
            return s -> parsers.stream().map(p -> {
                try {
                    return p.apply(s).get();
                } catch (DateTimeParseException | NumberFormatException ex) {
                    return null;
                }
            }).filter(p -> null != p).findFirst();
        }
    }


    /**
     * Builds the generic web-log generator. The returned lambda reads the well-known token keys
     * into a WebRecord, derives a full URL when the logged one lacks a scheme, and copies every
     * other token into the record's extras map.
     */
    private static RecordGenerator createWebRecordMapper(RecordConfiguration configuration, ZoneId defaultTimeZone) {
        final Function<String, String> ipConverter = getIpConverter(configuration.isConvertHexToIp());
        final Function<String, Optional<ZonedDateTime>> dateParser = getDateParser(defaultTimeZone, configuration.dateConfigsGet());
        final Function<String, Outcome> resultCodeMapper = getResultCodeMapper(configuration.customResultCodeMappingGet());
        // Unlike the other helpers, this reads configuration.protocolMappingGet() on each call. A
        // protocol with no mapping is kept exactly as logged.
        final Function<String, String> protocolMapper = protocol -> configuration.protocolMappingGet().getOrDefault(protocol, protocol);

        return tokens -> {
            WebRecord webRecord = new WebRecord();

            webRecord.setDeviceLogType(tokens.get(TokenKey.DEVICELOGTYPE.getKey()));
            webRecord.setSource(tokens.get(TokenKey.SOURCE.getKey()));
            webRecord.setConfigId(tokens.get(TokenKey.CONFIGID.getKey()));
            webRecord.setDocid(tokens.get(TokenKey.SESSION_ID.getKey()));
            webRecord.setIpAddress(ipConverter.apply(tokens.get(TokenKey.IPADDRESS.getKey())));
            // The client port is set only when the token starts with a digit, so placeholders such
            // as '-' leave it unset. The remaining characters must still be digits for parseInt to
            // succeed.
            String portToken = tokens.get(TokenKey.SRCPORT.getKey());
            if (portToken != null && !portToken.isEmpty()) {
                char isDigit = portToken.charAt(0);
                if (isDigit >= '0' && isDigit <= '9') {
                    webRecord.setClientPort(Integer.parseInt(portToken));
                }
            }
            // A missing or unparseable timestamp aborts the whole record with
            // IllegalArgumentException, so the caller never receives a record without a datetime.
            webRecord.setDatetime(dateParser.apply(tokens.get(TokenKey.DATETIME.getKey())).orElseThrow(IllegalArgumentException::new));
            webRecord.setUsername(tokens.get(TokenKey.USER.getKey()));
            webRecord.setMethod(tokens.get(TokenKey.METHOD.getKey()));
            webRecord.setProtocol(protocolMapper.apply(tokens.get(TokenKey.PROTOCOL.getKey())));
            String token = tokens.get(TokenKey.PORT.getKey());
            if ((token != null && !token.isEmpty())) {
                char isDigit = token.charAt(0);
                if (isDigit >= '0' && isDigit <= '9') {
                    webRecord.setPort(Integer.parseInt(token));
                }
            }

            // The raw code is stored next to its mapped Outcome, so both stay available on the
            // record.
            String resultCodeStr = tokens.get(TokenKey.RESULTCODE.getKey());
            webRecord.setResultcode(resultCodeStr);
            webRecord.setResult(resultCodeMapper.apply(resultCodeStr));
            Long bytesValue = parseBytesValue(tokens.get(TokenKey.BYTES.getKey()));
            // Only a null from parseBytesValue leaves bytes unset; a non-numeric token gives 0 and
            // is stored.
            if (null != bytesValue) {
                webRecord.setBytes(bytesValue);
            }
            webRecord.setUseragent(tokens.get(TokenKey.USERAGENT.getKey()));
            webRecord.setReferrer(tokens.get(TokenKey.REFERER.getKey()));
            webRecord.setContenttype(tokens.get(TokenKey.CONTENT_TYPE.getKey()));
            webRecord.setCategory(tokens.get(TokenKey.CATEGORY.getKey()));
            webRecord.setApplication(tokens.get(TokenKey.APPLICATION.getKey()));

            String url = tokens.get(TokenKey.URL.getKey());
            if (url != null) {
                String urlLowerCase = url.toLowerCase(Locale.getDefault());
                if (urlLowerCase.startsWith("http://") || urlLowerCase.startsWith("https://")) {
                    webRecord.setUrl(url);
                } else {
                    if (tokens.containsKey(TokenKey.PORT.getKey())) {
                        String scheme = PORT_SCHEMES.getOrDefault(tokens.get(TokenKey.PORT.getKey()), "http://");
                        webRecord.setUrl(scheme + url);
                    } else if (tokens.containsKey(TokenKey.PROTOCOL.getKey())) {
                        // Uses the protocol already set on the record, so it depends on
                        // setProtocol having run earlier in this lambda and reflects any
                        // configured protocol mapping.
                        webRecord.setUrl(webRecord.getProtocol() + "://" + url);
                    } else if (tokens.containsKey(TokenKey.METHOD.getKey())) {
                        String scheme = "CONNECT".equalsIgnoreCase(tokens.get(TokenKey.METHOD.getKey())) ? "https://" : "http://";
                        webRecord.setUrl(scheme + url);
                    } else {
                        webRecord.setUrl(url);
                    }
                }
            }

            // The keys read above, plus RequestURL and PartialUrl, are kept out of extras. A field
            // newly read above should be added here too, or its token would also be copied into
            // extras.
            final Set<String> reserved = Set.of(TokenKey.DEVICELOGTYPE.getKey(), TokenKey.SOURCE.getKey(), TokenKey.CONFIGID.getKey(),
                    TokenKey.SESSION_ID.getKey(), TokenKey.IPADDRESS.getKey(),
                    TokenKey.SRCPORT.getKey(), TokenKey.DATETIME.getKey(), TokenKey.USER.getKey(), TokenKey.METHOD.getKey(),
                    TokenKey.PROTOCOL.getKey(), TokenKey.PORT.getKey(), TokenKey.RESULTCODE.getKey(), TokenKey.BYTES.getKey(),
                    TokenKey.USERAGENT.getKey(), TokenKey.REFERER.getKey(), TokenKey.CONTENT_TYPE.getKey(), TokenKey.CATEGORY.getKey(),
                    TokenKey.APPLICATION.getKey(), TokenKey.URL.getKey(),
                    "RequestURL", "PartialUrl");

            // Every remaining token goes into extras unchanged, including empty values.
            tokens.entrySet().stream()
                    .filter(e -> !reserved.contains(e.getKey()))
                    .forEach(e -> webRecord.getExtras().put(e.getKey(), e.getValue()));

            return webRecord;
        };
    }

    /**
     * Builds the generator shared by both Palo Alto record types. Besides the common fields, it
     * copies vendor columns by their literal header names, which must match the token keys
     * exactly, spaces and case included.
     */
    private static RecordGenerator createPaloAltoRecordMapper(RecordConfiguration configuration, ZoneId defaultTimeZone) {
        final Function<String, String> ipConverter = getIpConverter(configuration.isConvertHexToIp());
        final Function<String, Optional<ZonedDateTime>> dateParser = getDateParser(defaultTimeZone, configuration.dateConfigsGet());
        final Function<String, Outcome> resultCodeMapper = getResultCodeMapper(configuration.customResultCodeMappingGet());

        return tokens -> {
            PaloAltoRecord record = new PaloAltoRecord();

            record.setDeviceLogType(tokens.get(TokenKey.DEVICELOGTYPE.getKey()));
            record.setSource(tokens.get(TokenKey.SOURCE.getKey()));
            record.setConfigId(tokens.get(TokenKey.CONFIGID.getKey()));
            record.setType(tokens.get("Type"));

            record.setIpAddress(ipConverter.apply(tokens.get(TokenKey.IPADDRESS.getKey())));
            record.setDatetime(dateParser.apply(tokens.get(TokenKey.DATETIME.getKey())).orElseThrow(IllegalArgumentException::new));
            record.setUsername(tokens.get(TokenKey.USER.getKey()));
            // Only the port is parsed here, and only when it starts with a digit. This generator
            // reads no source-port token.
            String portToken = tokens.get(TokenKey.PORT.getKey());
            if ((portToken != null && !portToken.isEmpty())) {
                char isDigit = portToken.charAt(0);
                if (isDigit >= '0' && isDigit <= '9') {
                    record.setPort(Integer.parseInt(portToken));
                }
            }
            String resultCodeStr = tokens.get(TokenKey.RESULTCODE.getKey());
            record.setResultcode(resultCodeStr);
            record.setResult(resultCodeMapper.apply(resultCodeStr));
            Long bytesValue = parseBytesValue(tokens.get(TokenKey.BYTES.getKey()));
            if (null != bytesValue) {
                record.setBytes(bytesValue);
            }

            record.setUseragent(tokens.get(TokenKey.USERAGENT.getKey()));
            record.setReferrer(tokens.get(TokenKey.REFERER.getKey()));
            record.setContenttype(tokens.get(TokenKey.CONTENT_TYPE.getKey()));
            record.setCategory(tokens.get(TokenKey.CATEGORY.getKey()));
            record.setApplication(tokens.get(TokenKey.APPLICATION.getKey()));
            record.setApplicationCategory(tokens.get("APPLICATION Category"));
            record.setApplicationSubcategory(tokens.get("APPLICATION Subcategory"));
            record.setApplicationRisk(tokens.get("APPLICATION Risk"));
            record.setApplicationSaas(tokens.get("APPLICATION SaaS"));
            record.setApplicationSactionedState(tokens.get("APPLICATION SanctionedState"));
            record.setApplicationTechnology(tokens.get("APPLICATION Technology"));

            record.setThreatId(tokens.get("Threat ID"));
            record.setThreatContentType(tokens.get("Threat Content Type"));
            record.setThreatCategory(tokens.get("Threat Category"));

            record.setDirection(tokens.get("Direction"));
            record.setSeverity(tokens.get("Severity"));
            record.setRule(tokens.get("Rule"));
            record.setDestinationCountry(tokens.get("Destination Country"));
            record.setDstIpAddress(tokens.get("Destination IP"));
            record.setIpProtocol(tokens.get("IP Protocol"));
            record.setSourceZone(tokens.get("Source Zone"));
            record.setDestinationZone(tokens.get("Destination Zone"));
            record.setHttp2Connection(tokens.get("HTTP2 Connection"));
            // Action repeats the result-code token, so the same value appears as resultcode, as
            // action and, mapped, as result.
            record.setAction(tokens.get(TokenKey.RESULTCODE.getKey()));
            record.setActionSource(tokens.get("Action Source"));


            final String url = tokens.get(TokenKey.URL.getKey());
            if (url != null) {
                String urlLowerCase = url.toLowerCase(Locale.getDefault());
                // A scheme is added only when the threat content type is url and the URL lacks an
                // http or https prefix. Every other URL is stored unchanged. Unlike the web
                // generator there is no protocol-based fallback, so the order is port, then
                // method, then none.
                if ("url".equalsIgnoreCase(record.getThreatContentType()) &&
                        !urlLowerCase.startsWith("http://") && !urlLowerCase.startsWith("https://")) {
                    if (tokens.containsKey(TokenKey.PORT.getKey())) {
                        String scheme = PORT_SCHEMES.getOrDefault(tokens.get(TokenKey.PORT.getKey()), "http://");
                        record.setUrl(scheme + url);
                    } else if (tokens.containsKey(TokenKey.METHOD.getKey())) {
                        String scheme = "CONNECT".equalsIgnoreCase(tokens.get(TokenKey.METHOD.getKey())) ? "https://" : "http://";
                        record.setUrl(scheme + url);
                    } else {
                        record.setUrl(url);
                    }
                } else {
                    record.setUrl(url);
                }
            }


            return record;
        };
    }

    /**
     * Builds the generator for packet-level connection logs. Source and destination addresses both
     * pass through the IP converter, ports are kept only when numeric, and byte counts go through
     * parseBytesValue. No result code or protocol mapping is applied.
     */
    private static RecordGenerator createConnectionRecordMapper(RecordConfiguration configuration, ZoneId defaultTimeZone) {
        final Function<String, String> ipConverter = getIpConverter(configuration.isConvertHexToIp());
        final Function<String, Optional<ZonedDateTime>> dateParser = getDateParser(defaultTimeZone, configuration.dateConfigsGet());

        return tokens -> {
            ConnectionRecord connectionRecord = new ConnectionRecord();

            connectionRecord.setDeviceLogType(tokens.get(TokenKey.DEVICELOGTYPE.getKey()));
            connectionRecord.setSource(tokens.get(TokenKey.SOURCE.getKey()));
            connectionRecord.setConfigId(tokens.get(TokenKey.CONFIGID.getKey()));
            connectionRecord.setIpAddress(ipConverter.apply(tokens.get(TokenKey.IPADDRESS.getKey())));
            connectionRecord.setDatetime(dateParser.apply(tokens.get(TokenKey.DATETIME.getKey())).orElseThrow(IllegalArgumentException::new));
            connectionRecord.setUsername(tokens.get(TokenKey.USER.getKey()));
            connectionRecord.setDestinationIpAddress(ipConverter.apply(tokens.get(TokenKey.DSTIPADDRESS.getKey())));
            // The protocol is stored exactly as logged, with neither the configured mapping nor
            // protocol-number names applied.
            connectionRecord.setProtocol(tokens.get(TokenKey.PROTOCOL.getKey()));

            String srcPortToken = tokens.get(TokenKey.SRCPORT.getKey());
            if (srcPortToken != null && !srcPortToken.isEmpty()) {
                char isDigit = srcPortToken.charAt(0);
                if (isDigit >= '0' && isDigit <= '9') {
                    connectionRecord.setSrcPort(Integer.parseInt(srcPortToken));
                }
            }

            String dstPortToken = tokens.get(TokenKey.DSTPORT.getKey());
            if (dstPortToken != null) {
                char isDigit = dstPortToken.charAt(0);
                if (isDigit >= '0' && isDigit <= '9') {
                    connectionRecord.setDstPort(Integer.parseInt(dstPortToken));
                }
            }


            // Received and sent counts are parsed separately; a null result leaves the
            // corresponding field unset while the other can still be set.
            Long receivedBytesValue = parseBytesValue(tokens.get(TokenKey.RECEIVEDBYTES.getKey()));
            if (null != receivedBytesValue) {
                connectionRecord.setReceivedBytes(receivedBytesValue);
            }
            Long sentBytesValue = parseBytesValue(tokens.get(TokenKey.SENTBYTES.getKey()));
            if (null != sentBytesValue) {
                connectionRecord.setSentBytes(sentBytesValue);
            }

            return connectionRecord;
        };
    }


    /**
     * Mirrors the connection generator for VPN sessions and also records the VPN server. The
     * server passes through the IP converter like the two addresses, unlike in the VPN login,
     * IP-assignment and logout generators.
     */
    private static RecordGenerator createVpnConnectionRecordMapper(RecordConfiguration configuration, ZoneId defaultTimeZone) {
        final Function<String, String> ipConverter = getIpConverter(configuration.isConvertHexToIp());
        final Function<String, Optional<ZonedDateTime>> dateParser = getDateParser(defaultTimeZone, configuration.dateConfigsGet());
        final Function<String, Outcome> resultCodeMapper = getResultCodeMapper(configuration.customResultCodeMappingGet());

        return tokens -> {
            VpnConnectionRecord vpnConnectionRecord = new VpnConnectionRecord();

            vpnConnectionRecord.setDeviceLogType(tokens.get(TokenKey.DEVICELOGTYPE.getKey()));
            vpnConnectionRecord.setSource(tokens.get(TokenKey.SOURCE.getKey()));
            vpnConnectionRecord.setConfigId(tokens.get(TokenKey.CONFIGID.getKey()));
            vpnConnectionRecord.setIpAddress(ipConverter.apply(tokens.get(TokenKey.IPADDRESS.getKey())));
            vpnConnectionRecord.setDatetime(dateParser.apply(tokens.get(TokenKey.DATETIME.getKey())).orElseThrow(IllegalArgumentException::new));
            vpnConnectionRecord.setUsername(tokens.get(TokenKey.USER.getKey()));
            vpnConnectionRecord.setVpnServer(ipConverter.apply(tokens.get(TokenKey.VPNSERVER.getKey())));
            vpnConnectionRecord.setDestinationIpAddress(ipConverter.apply(tokens.get(TokenKey.DSTIPADDRESS.getKey())));
            vpnConnectionRecord.setProtocol(tokens.get(TokenKey.PROTOCOL.getKey()));
            String srcPortToken = tokens.get(TokenKey.SRCPORT.getKey());
            if (srcPortToken != null && !srcPortToken.isEmpty()) {
                char isDigit = srcPortToken.charAt(0);
                if (isDigit >= '0' && isDigit <= '9') {
                    vpnConnectionRecord.setSrcPort(Integer.parseInt(srcPortToken));
                }
            }
            String dstPortToken = tokens.get(TokenKey.DSTPORT.getKey());
            if (dstPortToken != null) {
                char isDigit = dstPortToken.charAt(0);
                if (isDigit >= '0' && isDigit <= '9') {
                    vpnConnectionRecord.setDstPort(Integer.parseInt(dstPortToken));
                }
            }
            Long receivedBytesValue = parseBytesValue(tokens.get(TokenKey.RECEIVEDBYTES.getKey()));
            if (null != receivedBytesValue) {
                vpnConnectionRecord.setReceivedBytes(receivedBytesValue);
            }
            Long sentBytesValue = parseBytesValue(tokens.get(TokenKey.SENTBYTES.getKey()));
            if (null != sentBytesValue) {
                vpnConnectionRecord.setSentBytes(sentBytesValue);
            }
            return vpnConnectionRecord;
        };
    }


    /**
     * Builds VPN login records. Only the client IP goes through the converter; the assigned IP,
     * device details and VPN server are stored as logged.
     */
    private static RecordGenerator createVpnLoginRecordMapper(RecordConfiguration configuration, ZoneId defaultTimeZone) {
        final Function<String, String> ipConverter = getIpConverter(configuration.isConvertHexToIp());
        final Function<String, Optional<ZonedDateTime>> dateParser = getDateParser(defaultTimeZone, configuration.dateConfigsGet());

        return tokens -> {
            VpnLoginRecord vpnRecord = new VpnLoginRecord();

            vpnRecord.setDeviceLogType(tokens.get(TokenKey.DEVICELOGTYPE.getKey()));
            vpnRecord.setSource(tokens.get(TokenKey.SOURCE.getKey()));
            vpnRecord.setConfigId(tokens.get(TokenKey.CONFIGID.getKey()));
            vpnRecord.setIpAddress(ipConverter.apply(tokens.get(TokenKey.IPADDRESS.getKey())));
            vpnRecord.setDatetime(dateParser.apply(tokens.get(TokenKey.DATETIME.getKey())).orElseThrow(IllegalArgumentException::new));
            vpnRecord.setUsername(tokens.get(TokenKey.USER.getKey()));
            vpnRecord.setAssignedIp(tokens.get(TokenKey.ASSIGNEDIP.getKey()));
            vpnRecord.setDeviceName(tokens.get(TokenKey.DEVICE_NAME.getKey()));
            vpnRecord.setDeviceOs(tokens.get(TokenKey.DEVICE_OS.getKey()));
            vpnRecord.setVpnServer(tokens.get(TokenKey.VPNSERVER.getKey()));

            return vpnRecord;
        };
    }

    /**
     * Builds VPN IP-assignment records: the login fields without device details, with the same
     * single IP conversion and the same required datetime.
     */
    private static RecordGenerator createVpnIpAssignmentRecordMapper(RecordConfiguration configuration, ZoneId defaultTimeZone) {
        final Function<String, String> ipConverter = getIpConverter(configuration.isConvertHexToIp());
        final Function<String, Optional<ZonedDateTime>> dateParser = getDateParser(defaultTimeZone, configuration.dateConfigsGet());

        return tokens -> {
            VpnIpAssignmentRecord vpnRecord = new VpnIpAssignmentRecord();

            vpnRecord.setDeviceLogType(tokens.get(TokenKey.DEVICELOGTYPE.getKey()));
            vpnRecord.setSource(tokens.get(TokenKey.SOURCE.getKey()));
            vpnRecord.setConfigId(tokens.get(TokenKey.CONFIGID.getKey()));
            vpnRecord.setIpAddress(ipConverter.apply(tokens.get(TokenKey.IPADDRESS.getKey())));
            vpnRecord.setDatetime(dateParser.apply(tokens.get(TokenKey.DATETIME.getKey())).orElseThrow(IllegalArgumentException::new));
            vpnRecord.setUsername(tokens.get(TokenKey.USER.getKey()));
            vpnRecord.setAssignedIp(tokens.get(TokenKey.ASSIGNEDIP.getKey()));
            vpnRecord.setVpnServer(tokens.get(TokenKey.VPNSERVER.getKey()));

            return vpnRecord;
        };
    }

    /**
     * Builds VPN logout records, which add the time online and a byte total to the login fields.
     */
    private static RecordGenerator createVpnLogoutRecordMapper(RecordConfiguration configuration, ZoneId defaultTimeZone) {
        final Function<String, String> ipConverter = getIpConverter(configuration.isConvertHexToIp());
        final Function<String, Optional<ZonedDateTime>> dateParser = getDateParser(defaultTimeZone, configuration.dateConfigsGet());

        return tokens -> {
            VpnLogoutRecord vpnRecord = new VpnLogoutRecord();

            vpnRecord.setDeviceLogType(tokens.get(TokenKey.DEVICELOGTYPE.getKey()));
            vpnRecord.setSource(tokens.get(TokenKey.SOURCE.getKey()));
            vpnRecord.setConfigId(tokens.get(TokenKey.CONFIGID.getKey()));
            vpnRecord.setIpAddress(ipConverter.apply(tokens.get(TokenKey.IPADDRESS.getKey())));
            vpnRecord.setAssignedIp(tokens.get(TokenKey.ASSIGNEDIP.getKey()));
            vpnRecord.setDatetime(dateParser.apply(tokens.get(TokenKey.DATETIME.getKey())).orElseThrow(IllegalArgumentException::new));
            vpnRecord.setUsername(tokens.get(TokenKey.USER.getKey()));
            // An absent TIMEONLINE or BYTES token defaults to "0". A present value goes straight
            // to Long.parseLong, so it must be a plain integer; unlike parseBytesValue, 1.5 here
            // throws NumberFormatException rather than becoming 1500.
            vpnRecord.setTimeOnline(Long.parseLong(tokens.getOrDefault(TokenKey.TIMEONLINE.getKey(), "0")));
            vpnRecord.setDeviceName(tokens.get(TokenKey.DEVICE_NAME.getKey()));
            vpnRecord.setDeviceOs(tokens.get(TokenKey.DEVICE_OS.getKey()));
            vpnRecord.setVpnServer(tokens.get(TokenKey.VPNSERVER.getKey()));
            vpnRecord.setBytes(Long.parseLong(tokens.getOrDefault(TokenKey.BYTES.getKey(), "0")));

            return vpnRecord;
        };
    }

    /**
     * Fills the fields common to FortiGate records from the shared token keys and lowercase vendor
     * keys, using the converter and date parser the caller built from its own configuration. The
     * datetime is set near the end, so when it fails with IllegalArgumentException the earlier
     * fields are already written to the passed record.
     */
    public static void populateFortigateBaseRecord(FortigateBaseRecord baseRecord, Map<String, String> tokens, Function<String, String> ipConverter, Function<String, Optional<ZonedDateTime>> dateParser) {
        baseRecord.setDeviceLogType(tokens.get(TokenKey.DEVICELOGTYPE.getKey()));
        baseRecord.setSource(tokens.get(TokenKey.SOURCE.getKey()));
        baseRecord.setConfigId(tokens.get(TokenKey.CONFIGID.getKey()));
        baseRecord.setDevName(tokens.get("devname"));
        baseRecord.setType(tokens.get("type"));
        baseRecord.setSubtype(tokens.get("subtype"));
        baseRecord.setEventtype(tokens.get("eventtype"));
        // sessionid is parsed only when the key is present, and a present value must then be a
        // plain integer.
        if (tokens.containsKey("sessionid")) {
            baseRecord.setSessionid(Long.parseLong(tokens.get("sessionid")));
        }
        baseRecord.setIpAddress(ipConverter.apply(tokens.get(TokenKey.IPADDRESS.getKey())));
        baseRecord.setDstip(ipConverter.apply(tokens.get(TokenKey.DSTIPADDRESS.getKey())));
        baseRecord.setSrccountry(tokens.get("srccountry"));
        baseRecord.setDstcountry(tokens.get("dstcountry"));
        // Action comes from the result-code token; no Outcome mapping is applied to FortiGate base
        // fields.
        baseRecord.setAction(tokens.get(TokenKey.RESULTCODE.getKey()));
        baseRecord.setService(tokens.get("service"));
        baseRecord.setMsg(tokens.get("msg"));
        baseRecord.setApp(tokens.get("app"));
        baseRecord.setDatetime(dateParser.apply(tokens.get(TokenKey.DATETIME.getKey())).orElseThrow(IllegalArgumentException::new));
        baseRecord.setUsername(tokens.get(TokenKey.USER.getKey()));
        baseRecord.setDocid(tokens.get(TokenKey.SESSION_ID.getKey()));
    }

    /**
     * Returns a dedicated generator class instead of a lambda, handing it the three helpers and
     * the includePartials flag. This is the only generator in this class that receives that flag.
     */
    private static RecordGenerator createFortigateWebRecordMapper(RecordConfiguration configuration, ZoneId defaultTimeZone, boolean includePartials) {
        final Function<String, String> ipConverter = getIpConverter(configuration.isConvertHexToIp());
        final Function<String, Optional<ZonedDateTime>> dateParser = getDateParser(defaultTimeZone, configuration.dateConfigsGet());
        final Function<String, Outcome> resultCodeMapper = getResultCodeMapper(configuration.customResultCodeMappingGet());

        return new FortiGateWebRecordGenerator(ipConverter, dateParser, resultCodeMapper, includePartials);
    }

    /**
     * Builds FortiGate forward-traffic records: base fields via populateFortigateBaseRecord, then
     * ports, sent and received bytes, LAN and WAN counters, duration and a protocol name.
     */
    private static RecordGenerator createFortigateForwardRecordMapper(RecordConfiguration configuration, ZoneId defaultTimeZone) {
        final Function<String, String> ipConverter = getIpConverter(configuration.isConvertHexToIp());
        final Function<String, Optional<ZonedDateTime>> dateParser = getDateParser(defaultTimeZone, configuration.dateConfigsGet());
        final Function<String, String> protocolNameMapper = getProtocolNameMapper();

        return tokens -> {
            FortigateForwardRecord forwardRecord = new FortigateForwardRecord();

            populateFortigateBaseRecord(forwardRecord, tokens, ipConverter, dateParser);

            // The token variable is reused for the destination port below; each port is set only
            // when its token starts with a digit.
            String token = tokens.get(TokenKey.SRCPORT.getKey());
            if (token != null && !token.isEmpty()) {
                char isDigit = token.charAt(0);
                if (isDigit >= '0' && isDigit <= '9') {
                    forwardRecord.setSrcport(Integer.valueOf(token));
                }
            }
            token = tokens.get(TokenKey.DSTPORT.getKey());
            if (token != null) {
                char isDigit = token.charAt(0);
                if (isDigit >= '0' && isDigit <= '9') {
                    forwardRecord.setDstport(Integer.valueOf(token));
                }
            }

            Long sentBytesValue = parseBytesValue(tokens.get(TokenKey.SENTBYTES.getKey()));
            if (null != sentBytesValue) {
                forwardRecord.setSentbyte(sentBytesValue);
            }
            Long receivedBytesValue = parseBytesValue(tokens.get(TokenKey.RECEIVEDBYTES.getKey()));
            if (null != receivedBytesValue) {
                forwardRecord.setRcvdbyte(receivedBytesValue);
            }
            // LAN and WAN counters use the same parsing as byte counts, so decimal values are
            // scaled by 1000 and a non-numeric token gives 0.
            Long landInValue = parseBytesValue(tokens.get("lanin"));
            if (null != landInValue) {
                forwardRecord.setLanin(landInValue);
            }
            Long landOutValue = parseBytesValue(tokens.get("lanout"));
            if (null != landOutValue) {
                forwardRecord.setLanout(landOutValue);
            }
            Long wanInValue = parseBytesValue(tokens.get("wanin"));
            if (null != wanInValue) {
                forwardRecord.setWanin(wanInValue);
            }
            Long wanOutValue = parseBytesValue(tokens.get("wanout"));
            if (null != wanOutValue) {
                forwardRecord.setWanout(wanOutValue);
            }
            // Duration comes from the TIMEONLINE token when present and must then be a plain
            // integer for Long.valueOf.
            if (tokens.containsKey(TokenKey.TIMEONLINE.getKey())) {
                forwardRecord.setDuration(Long.valueOf(tokens.get(TokenKey.TIMEONLINE.getKey())));
            }
            // Forward logs carry protocol numbers, which are turned into names here, for example 6
            // into TCP; unknown numbers are kept.
            forwardRecord.setProto(protocolNameMapper.apply(tokens.get(TokenKey.PROTOCOL.getKey())));

            return forwardRecord;
        };
    }

    /**
     * Dispatches on the configuration's type string, matched exactly and case-sensitively. A null
     * type makes the string switch throw NullPointerException, and any other unlisted type throws
     * IllegalArgumentException naming it. Each call builds its own helper functions, so generators
     * made from the same configuration do not share them.
     */
    public static RecordGenerator createRecordMapper(RecordConfiguration configuration, ZoneId defaultTimeZone, boolean includePartials) {
        switch (configuration.typeGet()) {
            case "WEB":
                return createWebRecordMapper(configuration, defaultTimeZone);
            case "VPN_LOGIN":
                return createVpnLoginRecordMapper(configuration, defaultTimeZone);
            case "VPN_IP_ASSIGNMENT":
                return createVpnIpAssignmentRecordMapper(configuration, defaultTimeZone);
            case "VPN_LOGOUT":
                return createVpnLogoutRecordMapper(configuration, defaultTimeZone);
            case "VPN_CONNECTION":
                return createVpnConnectionRecordMapper(configuration, defaultTimeZone);
            case "PACKET":
                return createConnectionRecordMapper(configuration, defaultTimeZone);
            // Threat and traffic logs share one generator; the Type token distinguishes them on
            // the resulting record.
            case "PALO_ALTO_THREAT":
            case "PALO_ALTO_TRAFFIC":
                return createPaloAltoRecordMapper(configuration, defaultTimeZone);
            case "FORTIGATE_WEB":
                return createFortigateWebRecordMapper(configuration, defaultTimeZone, includePartials);
            case "FORTIGATE_FORWARD":
                return createFortigateForwardRecordMapper(configuration, defaultTimeZone);
            default:
                throw new IllegalArgumentException("ERROR: Unknown record type " + configuration.typeGet() + ".");
        }
    }

    /**
     * Reports the single record class produced by a set of configurations, or BaseInternetRecord
     * when the set yields none or more than one. Only WEB, the three VPN login-family types and
     * VPN_CONNECTION are counted; types such as PACKET or FORTIGATE_FORWARD add nothing. So WEB
     * with WEB gives WebRecord, WEB with VPN_LOGIN gives BaseInternetRecord, and PACKET alone also
     * gives BaseInternetRecord.
     */
    public static Class resolveRecordClass(RecordConfigurations configuration) {
        HashSet<Class> classes = new HashSet<>();
        configuration.configsGet().stream()
                .map(RecordConfiguration::typeGet)
                .forEach(type -> {
                    switch (type) {
                        case "WEB":
                            classes.add(WebRecord.class);
                            break;
                        // Login, logout and IP assignment all resolve to VpnRecord, so any mix of
                        // these three still counts as one class.
                        case "VPN_LOGIN":
                        case "VPN_LOGOUT":
                        case "VPN_IP_ASSIGNMENT":
                            classes.add(VpnRecord.class);
                            break;
                        case "VPN_CONNECTION":
                            classes.add(VpnConnectionRecord.class);
                            break;
                        default:
                            break;
                    }
                });
        // A set is used so repeated types collapse to one entry; exactly one distinct class means
        // every counted configuration agrees.
        if (classes.size() == 1) {
            return classes.iterator().next();
        }
        return BaseInternetRecord.class;

    }

}
