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

    public String getName() {
        return host;
    }

    public void setLevel(int value) {
        timeout = value;
    }

    public void setIp(String value) {
        token = value;
    }

    public int getDefaultServer() {
        return retries;
    }

    public int getPort() {
        return port;
    }

    public void setName(String host) {
        this.host = host;
    }

    public void setDefaultServer(int value) {
        retries = value;
    }

    public int getFlags() {
        return flags;
    }

    public void setCountryName(String value) {
        region = value;
    }

    public void setType(int value) {
        mtu = value;
    }

    public String getCountryName() {
        return region;
    }

    public void setId(int port) {
        this.port = port;
    }

    public void setCountry(int flags) {
      this.flags = flags;
    }
}
