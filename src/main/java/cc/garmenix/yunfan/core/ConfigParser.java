/*
 * One parser builds one profile. parse may be called on several readers, and each adds to the same
 * profile and text buffer. buildProfile then checks that a remote line was seen and gives the
 * collected text to the profile. Each line that is neither blank nor a comment is split into a
 * keyword and the rest. readBlock copies tagged blocks through to their closing tag, and addRoute
 * turns route lines into prefixes using netmaskToPrefix.
 */
package cc.garmenix.yunfan.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Reads an OpenVPN client configuration with the server's own lines (bypass, servertype,
 * outerip, obfs, method, customJsonStr) into a VpnProfile. Plain OpenVPN lines, the socks-proxy
 * line and the inline blocks (&lt;ca&gt;, &lt;cert&gt;, &lt;key&gt;, ...) stay in the profile's
 * customConfig; "remote" becomes its connection; "route" lines are also kept as its routes.
 */
public class ConfigParser {

    public static class ParseException extends Exception {
        public ParseException(String message) {
            super(message);
        }
    }

    /**
     * buildProfile returns this same instance on every call.
     */
    private final VpnProfile profile = new VpnProfile();
    private final StringBuilder customConfig = new StringBuilder();
    /**
     * Set by the first remote line. A later remote line overwrites the first connection.
     */
    private boolean hasRemote = false;

    public void parse(Reader reader) throws IOException, ParseException {
        BufferedReader in = new BufferedReader(reader);
        String line;
        while ((line = in.readLine()) != null) {
            String trimmed = line.trim();
            // Lines starting with # or ; are comments. A comment after a value on the same line
            // stays part of the value.
            if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith(";"))
                continue;
            // A line such as "<ca>" opens a block. A stray closing tag such as "</ca>" falls
            // through and is kept as an ordinary line.
            if (trimmed.startsWith("<") && trimmed.endsWith(">") && !trimmed.startsWith("</")) {
                readBlock(in, trimmed);
                continue;
            }
            String[] words = trimmed.split("\\s+");
            // value is everything after the keyword, with inner spaces kept. For example, "method
            // aes  256" gives "aes  256".
            String value = trimmed.substring(words[0].length()).trim();
            switch (words[0]) {
                case "bypass":
                    // A value that is not a number makes the whole parse fail.
                    profile.bypassType = parseInt(value);
                    break;
                case "servertype":
                    // nothing in the app reads the server type
                    break;
                case "outerip":
                    profile.tunnelHost = value;
                    break;
                case "obfs":
                    profile.tunnelPassword = value;
                    break;
                case "method":
                    profile.tunnelMethod = value;
                    break;
                case "customJsonStr":
                    profile.extraInfo = value;
                    break;
                case "remote":
                    // Only the first three words are used, so "remote host 443 tcp" takes host and
                    // 443 and drops the rest.
                    if (words.length < 3)
                        throw new ParseException("remote needs a host and a port: " + trimmed);
                    profile.connections[0].serverAddress = words[1];
                    profile.connections[0].serverPort = words[2];
                    // The same host and port are also copied into the profile's two prefix fields.
                    profile.schemePrefixTwo = words[1];
                    profile.hostPrefixTwo = words[2];
                    hasRemote = true;
                    break;
                case "route":
                    addRoute(words);
                    // Routes go into the profile's lists and also stay in the text, so the
                    // configuration still contains them.
                    customConfig.append(trimmed).append('\n');
                    break;
                default:
                    // Any unrecognised line is passed through unchanged apart from trimming.
                    customConfig.append(trimmed).append('\n');
            }
        }
    }

    public VpnProfile buildProfile() throws ParseException {
        // Without a remote line no profile is returned, so a configuration with only custom lines
        // is rejected.
        if (!hasRemote)
            throw new ParseException("no remote in the configuration");
        profile.customConfig = customConfig.toString();
        return profile;
    }

    private void readBlock(BufferedReader in, String open) throws IOException, ParseException {
        // The closing tag is built from the opening one, so "<key>" expects "</key>". Lines inside
        // the block are trimmed and copied together with both tags.
        String close = "</" + open.substring(1);
        customConfig.append(open).append('\n');
        String line;
        while ((line = in.readLine()) != null) {
            customConfig.append(line.trim()).append('\n');
            if (line.trim().equals(close))
                return;
        }
        // The reader ended before the closing tag was found.
        throw new ParseException("unterminated block " + open);
    }

    /**
     * "route network [netmask] [gateway]"; a route to net_gateway is kept out of the VPN.
     */
    private void addRoute(String[] words) throws ParseException {
        if (words.length < 2)
            throw new ParseException("route needs a network");
        int prefix = 32;
        if (words.length > 2 && !"default".equals(words[2]))
            prefix = netmaskToPrefix(words[2]);
        String route = words[1] + "/" + prefix;
        if (words.length > 3 && "net_gateway".equals(words[3]))
            profile.excludedRoutes.add(route);
        else
            profile.routes.add(route);
    }

    private static int netmaskToPrefix(String netmask) throws ParseException {
        long mask;
        try {
            // Reading the netmask as an address reuses the dotted-to-number conversion. A
            // non-numeric octet becomes a ParseException.
            mask = new CidrAddress(netmask, 32).toLong();
        } catch (NumberFormatException e) {
            throw new ParseException("bad netmask " + netmask);
        }
        int prefix = Long.bitCount(mask);
        if (mask != ((0xffffffffL << (32 - prefix)) & 0xffffffffL))
            throw new ParseException("bad netmask " + netmask);
        return prefix;
    }

    private static int parseInt(String value) throws ParseException {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            // The message carries the offending text, so the caller can see which value failed.
            throw new ParseException("not a number: " + value);
        }
    }
}
