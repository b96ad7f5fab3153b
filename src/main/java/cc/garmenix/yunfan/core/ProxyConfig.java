package cc.garmenix.yunfan.core;

public class ProxyConfig {

    public ProxyConfig() {}

    public String host;
    public int port;
    public String token;
    public int flags;
    public int mtu;
    public int timeout;
    public String region;
    public int retries;

    public String getHost() {
        return host;
    }

    public void setTimeout(int value) {
        timeout = value;
    }

    public void setToken(String value) {
        token = value;
    }

    public int getPort() {
        return port;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setRetries(int value) {
        retries = value;
    }

    public int getFlags() {
        return flags;
    }

    public void setRegion(String value) {
        region = value;
    }

    public void setMtu(int value) {
        mtu = value;
    }

    public String getRegion() {
        return region;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setFlags(int flags) {
      this.flags = flags;
    }
}
