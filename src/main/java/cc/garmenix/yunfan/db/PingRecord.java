/*
 * Holds one ping result as PingDao reads and writes it, with one field for each ping table column
 * except id.
 */
package cc.garmenix.yunfan.db;

public class PingRecord {
    public int getDialup() {
        return dialup;
    }

    public void setDialup(int dialup) {
        this.dialup = dialup;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getPort() {
        return port;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public int getType() {
        return type;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public void setLoss(String loss) {
        this.loss = loss;
    }

    public String getAddr() {
        return addr;
    }

    public void setAvg(int avg) {
        this.avg = avg;
    }

    public int getMin() {
        return min;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public int getAvg() {
        return avg;
    }

    public int getMax() {
        return max;
    }

    public String getLoss() {
        return loss;
    }

    private int groupId;
    /**
     * Filled by PingDao.queryAll with the stored millisecond time as text; PingDao ignores it when
     * writing.
     */
    private String creationDate;
    /**
     * Holds the plain address; PingDao encrypts it only in the stored row.
     */
    private String addr;
    private int type;
    private int min;
    /**
     * loss and port are text columns, unlike the integer timing fields min, avg and max.
     */
    private String loss;
    private int avg;
    private int max;
    private String port;
    private int dialup;
}
