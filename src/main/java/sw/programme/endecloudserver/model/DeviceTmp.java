/*
 * Mutable per-device record whose field names match the JSON keys of DeviceStatusMessageData.
 * Alongside the reported values it holds connection state, timestamps, a checksum and an alias.
 * Only id, sn and mod are fixed, and everything else has a setter. The constructor sets fourteen
 * values, while ts, cols, cksum, timeMillis, lastTopicPublishingTimeMillis and agpfid keep their
 * Java defaults, 0 or null, until set.
 */
package sw.programme.endecloudserver.model;

public class DeviceTmp {
    private final int id;
    private final String sn;
    private final String mod;
    private String osnm;
    private String osver;
    private String oscb;
    private String agver;
    private int btcap;
    private int wfsig;
    /**
     * pfid and agpfid are separate ints with separate setters; agpfid starts at 0 and is never
     * derived from pfid here.
     */
    private int pfid;
    private String ip;
    /** Feature support. Each feature is identified by the bit. */
    private long ftsp;
    /**
     * ts, timeMillis and lastTopicPublishingTimeMillis are three independent long fields; no
     * method here keeps them in step.
     */
    private long ts;
    private String cols;
    /** The checksum. */
    private String cksum;
    private long timeMillis;
    private long lastTopicPublishingTimeMillis;
    /**
     * Set in the constructor and changeable through setConnected; no other field here changes when
     * it does.
     */
    private boolean connected;
    private String alias;
    private int agpfid;

    /**
     * Adjacent parameters share types, such as the String run osnm, osver, oscb, agver and the int
     * run btcap, wfsig, pfid. A swapped argument therefore compiles, so keep the call order in
     * line with the field list.
     */
    public DeviceTmp(final int id, final String sn, final String mod, final String osnm, final String osver,
                     final String oscb, final String agver, final int btcap, final int wfsig, final int pfid,
                     final String ip, final long ftsp, final boolean connected, final String alias) {
        this.id = id;
        this.sn = sn;
        this.mod = mod;
        this.osnm = osnm;
        this.osver = osver;
        this.oscb = oscb;
        this.agver = agver;
        this.btcap = btcap;
        this.wfsig = wfsig;
        this.pfid = pfid;
        this.ip = ip;
        this.ftsp = ftsp;
        this.connected = connected;
        this.alias = alias;
    }

    public int getId() { return id; }

    public String getSn() { return sn; }

    public String getMod() { return mod; }

    public String getOsnm() { return osnm; }

    public void setOsnm(final String osnm) { this.osnm = osnm; }

    public String getOsver() { return osver; }

    public void setOsver(final String osver) { this.osver = osver; }

    public String getOscb() { return oscb; }

    public void setOscb(final String oscb) { this.oscb = oscb; }

    public String getAgver() { return agver; }

    public void setAgver(final String agver) { this.agver = agver; }

    public int getBtcap() { return btcap; }

    public void setBtcap(final int btcap) { this.btcap = btcap; }

    public int getWfsig() { return wfsig; }

    public void setWfsig(final int wfsig) { this.wfsig = wfsig; }

    public int getPfid() { return pfid; }

    public void setPfid(final int pfid) { this.pfid = pfid; }

    public String getIp() { return ip; }

    public void setIp(final String ip) { this.ip = ip; }

    public long getFtsp() { return ftsp; }

    public void setFtsp(final long ftsp) { this.ftsp = ftsp; }

    public long getTs() { return ts; }

    public void setTs(final long ts) { this.ts = ts; }

    public String getCols() { return cols; }

    public void setCols(final String cols) { this.cols = cols; }

    public String getCksum() { return cksum; }

    public void setCksum(final String cksum) { this.cksum = cksum; }

    public long getTimeMillis() { return timeMillis; }

    public void setTimeMillis(final long timeMillis) { this.timeMillis = timeMillis; }

    public long getLastTopicPublishingTimeMillis() { return lastTopicPublishingTimeMillis; }

    public void setLastTopicPublishingTimeMillis(final long lastTopicPublishingTimeMillis) {
        this.lastTopicPublishingTimeMillis = lastTopicPublishingTimeMillis;
    }

    public boolean isConnected() { return connected; }

    public void setConnected(final boolean connected) { this.connected = connected; }

    public String getAlias() { return alias; }

    public void setAlias(final String alias) { this.alias = alias; }

    public int getAgpfid() { return agpfid; }

    public void setAgpfid(final int agpfid) { this.agpfid = agpfid; }
}
