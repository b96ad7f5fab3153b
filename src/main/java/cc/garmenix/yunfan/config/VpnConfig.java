/*
 * Constant configuration lines, each ending in a newline so they can be joined in any order into
 * one text without separators. The class has no methods and no state besides these constants.
 */
package cc.garmenix.yunfan.config;

/**
 * The fixed OpenVPN client lines put before every server configuration. Each is a whole line.
 * The certificates and keys follow inline from the server.
 */
public class VpnConfig {
    public static final String clientMode = "client\n";
    public static final String devTun = "dev tun\n";
    public static final String protoTcp = "proto tcp\n";
    public static final String resolvRetry = "resolv-retry infinite\n";
    public static final String noBind = "nobind\n";
    public static final String persistKey = "persist-key\n";
    public static final String persistTun = "persist-tun\n";
    /**
     * The "[inline]" value makes the client read the certificate from a <ca> block later in the
     * same text instead of from a file.
     */
    public static final String caCertOption = "ca [inline]\n";
    public static final String nsCertTypeServer = "ns-cert-type server\n";
    public static final String cipherOption = "cipher AES-256-CBC\n";
    public static final String authOption = "auth SHA256\n";
    public static final String compLzo = "comp-lzo\n";
    public static final String authUserPass = "auth-user-pass\n";
    public static final String verbLevel = "verb 3\n";
}
