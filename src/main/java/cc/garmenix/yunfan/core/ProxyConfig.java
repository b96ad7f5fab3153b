/*
 * Plain holder for one proxy server's settings: an id, name, ip, numeric country code with its
 * display name, type, level and a defaultServer value. Every field is public, so the accessors are
 * optional, and type, level and ip can only be read through the fields.
 */
package cc.garmenix.yunfan.core;

public class ProxyConfig {

    public ProxyConfig() {}

    /**
     * Fields stay null or 0 until set, since the no-argument constructor assigns nothing.
     */
    public String name;
    public int id;
    public String ip;
    public int country;
    public int type;
    public int level;
    public String countryName;
    public int defaultServer;

    public String getName() {
        return name;
    }

    public void setLevel(int value) {
        level = value;
    }

    public void setIp(String value) {
        ip = value;
    }

    public int getDefaultServer() {
        return defaultServer;
    }

    public int getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDefaultServer(int value) {
        defaultServer = value;
    }

    public int getCountry() {
        return country;
    }

    public void setCountryName(String value) {
        countryName = value;
    }

    public void setType(int value) {
        type = value;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setCountry(int country) {
      this.country = country;
    }
}
