package com.zennotix.pii.scanner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Version rules relating a binding's version to the connector and engine
 * versions it must report.
 */
final class VersionRule {

    private static final String SNAPSHOT = "-SNAPSHOT";
    /**
     * "1.4.0-2" matches with group 1 equal to "1.4.0". "1.4.0-rc1" and "1.4" do not match.
     */
    private static final Pattern CONNECTOR_VERSION = Pattern.compile("(\\d+\\.\\d+\\.\\d+)(-\\d+)?");

    private VersionRule() {
    }

    /** Connector version a binding built from {@code bindingVersion} must report. */
    static String expectedConnectorVersion(String bindingVersion) {
        // "1.4.0-SNAPSHOT" becomes "1.4.0". Any other string is returned unchanged.
        return bindingVersion.endsWith(SNAPSHOT)
                ? bindingVersion.substring(0, bindingVersion.length() - SNAPSHOT.length())
                : bindingVersion;
    }

    /**
     * True when {@code connectorVersion} links engine {@code engineVersion}:
     * identical numeric versions, ignoring a numeric suffix such as {@code -2}.
     */
    static boolean engineMatches(String connectorVersion, String engineVersion) {
        Matcher matcher = CONNECTOR_VERSION.matcher(connectorVersion);
        // matches() requires the whole string to fit, and the engine version must equal the
        // numeric part exactly.
        return matcher.matches() && matcher.group(1).equals(engineVersion);
    }
}
