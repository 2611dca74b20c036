/*
 * Holds one device record. The identity values are fixed at construction: serial number, model,
 * checksum, IP, feature flags and alias. The reported state can change through setters: OS
 * details, agent version, battery, Wi-Fi signal, status, profile and timestamps. The short
 * constructor hands off to the full one with id 0 and no creation or update times. Remote-control
 * capability is worked out from the feature flags together with the IP.
 */
package sw.programme.endecloudserver.model;

import java.util.Date;

import sw.programme.endecloudserver.type.DeviceStatus;
import sw.programme.endecloudserver.type.FeatureSupport;

public class Device {
    private int id;
    private final String serialNumber;
    private final String model;
    private String osName;
    private String osVersion;
    private String osCustomBuild;
    private String agentVersion;
    private int batteryCapacity;
    private int wifiSignal;
    private DeviceStatus status;
    private int profileId;
    /**
     * Final with no setter, like serialNumber, model, ip, featureSupport and alias, so changing
     * any of these means building a new Device.
     */
    private final String checksum;
    /**
     * Kept apart from createTime; the two creation times have separate setters and nothing here
     * keeps them in step.
     */
    private long createTimeMillis;
    private Date createTime;
    private Date updateTime;
    private final String ip;
    /**
     * Both inputs to isRemoteControlSupported, this and ip, are final, so that method gives the
     * same answer for the whole life of the object.
     */
    private final long featureSupport;
    private final String alias;

    public Device(final String serialNumber, final String model, final String osName, final String osVersion,
                  final String osCustomBuild, final String agentVersion, final int batteryCapacity,
                  final int wifiSignal, final DeviceStatus status, final int profileId, final String checksum,
                  final String ip, final long featureSupport, final String alias) {
        // Passes id 0, createTimeMillis 0 and null createTime and updateTime. Those can be filled
        // in afterwards through setId, setCreateTimeMillis, setCreateTime and setUpdateTime.
        this(0, serialNumber, model, osName, osVersion, osCustomBuild, agentVersion, batteryCapacity, wifiSignal,
                status, profileId, checksum, 0L, null, null, ip, featureSupport, alias);
    }

    /**
     * Stores every argument as given with no checks, so null Strings, negative numbers or a null
     * status are kept unchanged.
     */
    public Device(final int id, final String serialNumber, final String model, final String osName,
                  final String osVersion, final String osCustomBuild, final String agentVersion,
                  final int batteryCapacity, final int wifiSignal, final DeviceStatus status, final int profileId,
                  final String checksum, final long createTimeMillis, final Date createTime, final Date updateTime,
                  final String ip, final long featureSupport, final String alias) {
        this.id = id;
        this.serialNumber = serialNumber;
        this.model = model;
        this.osName = osName;
        this.osVersion = osVersion;
        this.osCustomBuild = osCustomBuild;
        this.agentVersion = agentVersion;
        this.batteryCapacity = batteryCapacity;
        this.wifiSignal = wifiSignal;
        this.status = status;
        this.profileId = profileId;
        this.checksum = checksum;
        this.createTimeMillis = createTimeMillis;
        this.createTime = createTime;
        this.updateTime = updateTime;
        this.ip = ip;
        this.featureSupport = featureSupport;
        this.alias = alias;
    }

    public int getId() { return id; }

    /**
     * The only way to change id after the short constructor has set it to 0.
     */
    public void setId(final int id) { this.id = id; }

    public String getSerialNumber() { return serialNumber; }

    public String getModel() { return model; }

    public String getOsName() { return osName; }

    public void setOsName(final String osName) { this.osName = osName; }

    public String getOsVersion() { return osVersion; }

    public void setOsVersion(final String osVersion) { this.osVersion = osVersion; }

    public String getOsCustomBuild() { return osCustomBuild; }

    public void setOsCustomBuild(final String osCustomBuild) {
        this.osCustomBuild = osCustomBuild;
    }

    public String getAgentVersion() { return agentVersion; }

    public void setAgentVersion(final String agentVersion) {
        this.agentVersion = agentVersion;
    }

    public int getBatteryCapacity() { return batteryCapacity; }

    public void setBatteryCapacity(final int batteryCapacity) {
        this.batteryCapacity = batteryCapacity;
    }

    public int getWifiSignal() { return wifiSignal; }

    public void setWifiSignal(final int wifiSignal) { this.wifiSignal = wifiSignal; }

    public DeviceStatus getStatus() { return status; }

    public void setStatus(final DeviceStatus status) { this.status = status; }

    public Date getCreateTime() { return createTime; }

    public void setCreateTime(final Date createTime) { this.createTime = createTime; }

    public Date getUpdateTime() { return updateTime; }

    public void setUpdateTime(final Date updateTime) { this.updateTime = updateTime; }

    public int getProfileId() { return profileId; }

    public void setProfileId(final int profileId) { this.profileId = profileId; }

    public String getChecksum() { return checksum; }

    public long getCreateTimeMillis() { return createTimeMillis; }

    public void setCreateTimeMillis(final long createTimeMillis) {
        this.createTimeMillis = createTimeMillis;
    }

    public String getIp() { return ip; }

    public long getFeatureSupport() { return featureSupport; }

    /** Bit 0 of the feature support flags remote control; an IP address is also required. */
    public boolean isRemoteControlSupported() {
        // The masked value must be non-zero and ip must have at least one character. A device
        // whose flags include REMOTE_CONTROL but whose ip text is empty gives false.
        return (featureSupport & FeatureSupport.REMOTE_CONTROL) > 0L && !ip.isEmpty();
    }

    public String getAlias() { return alias; }
}
