/*
 * Feeds a configuration text to ConfigParser and checks how buildProfile splits it. Server lines
 * go to profile fields, the remaining lines form the config file, and routes are sorted into
 * included and excluded lists. It also checks that a config without a remote line is rejected and
 * that a saved profile comes back by UUID as a new object with the same config.
 */
package cc.garmenix.yunfan.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.StringReader;

@RunWith(RobolectricTestRunner.class)
public class ConfigParserTest {

    // the shape ConnectFragment.parseConfig hands over: client lines, the server's own lines,
    // then the ca block and the routes
    private static final String CONFIG = "client\ndev tun\nproto tcp\nauth-user-pass\n"
            + "bypass 1\nservertype 2\nsocks-proxy 127.0.0.1 8099\nouterip 198.51.100.7\n"
            + "obfs \nmethod aes-256-cfb\ncustomJsonStr {\"country\":7}\nremote 10.9.0.1 1194\n"
            + "<ca>\nPLACEHOLDER\n</ca>\n"
            + "route 10.0.0.0 255.0.0.0\nroute 10.1.0.0 255.255.0.0 net_gateway\n";

    private static VpnProfile parse(String config) throws Exception {
        // parse must run before buildProfile, which builds from what parse has read.
        ConfigParser parser = new ConfigParser();
        parser.parse(new StringReader(config));
        return parser.buildProfile();
    }

    @Test
    public void serverLinesGoToTheProfileAndTheRestToItsConfiguration() throws Exception {
        VpnProfile profile = parse(CONFIG);

        // The server keys bypass, servertype, outerip, obfs, method and customJsonStr are absent
        // from the config file checked below; their values appear as profile fields.
        assertEquals(1, profile.bypassType);
        assertEquals("198.51.100.7", profile.tunnelHost);
        assertEquals("", profile.tunnelPassword);
        assertEquals("aes-256-cfb", profile.tunnelMethod);
        assertEquals("{\"country\":7}", profile.extraInfo);
        assertEquals("10.9.0.1", profile.connections[0].serverAddress);
        assertTrue(profile.getConfigFile().startsWith("client\ndev tun\nproto tcp\nauth-user-pass\n"
                + "socks-proxy 127.0.0.1 8099\n<ca>\nPLACEHOLDER\n</ca>\n"));
        // The remote line comes after the ca block and the routes in the config file.
        assertTrue(profile.getConfigFile().endsWith("remote 10.9.0.1 1194\n"));
        assertEquals("[10.0.0.0/8]", profile.routes.toString());
        assertEquals("[10.1.0.0/16]", profile.excludedRoutes.toString());
    }

    @Test(expected = ConfigParser.ParseException.class)
    public void configurationWithoutRemoteIsRejected() throws Exception {
        // A config with no remote line throws ParseException from parse or buildProfile.
        parse("client\ndev tun\n");
    }

    @Test
    public void savedProfileIsFoundByUuidAfterReload() throws Exception {
        VpnProfile profile = parse(CONFIG);
        ProfileManager.saveProfile(RuntimeEnvironment.getApplication(), profile);
        ProfileManager.getInstance(RuntimeEnvironment.getApplication()).loadProfiles(RuntimeEnvironment.getApplication());

        VpnProfile found = ProfileManager.getProfileByUuid(RuntimeEnvironment.getApplication(),
                profile.getUuid().toString());
        // The reloaded profile is a different object with the same config text.
        assertNotSame(profile, found);
        assertEquals(profile.getConfigFile(), found.getConfigFile());
    }
}
