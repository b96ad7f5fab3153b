package cc.garmenix.yunfan.core;

public class ProxyConfig {

    public ProxyConfig() {}

    public String host;
    public int port;
    public String ip;
    public int country;
    public int mtu;
    public int level;
    public String countryName;
    public int retries;

    public String getName() {
        return host;
    }

    public void setLevel(int value) {
        level = value;
    }

    public void setIp(String value) {
        ip = value;
    }

    public int getDefaultServer() {
        return retries;
    }

    public int getPort() {
        return port;
    }

    public void setName(String name) {
        this.host = name;
    }

    public void setDefaultServer(int value) {
        retries = value;
    }

    public int getFlags() {
        return country;
    }

    public void setCountryName(String value) {
        countryName = value;
    }

    public void setType(int value) {
        mtu = value;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setId(int id) {
        this.port = id;
    }

    public void setCountry(int country) {
      this.country = country;
    }
}
