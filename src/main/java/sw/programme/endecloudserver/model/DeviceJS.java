/*
 * JSON view of a device that Jackson writes under short keys. Unlike Device, it holds the status
 * as an int and the update time as a String. Remote-control support is a ready-made boolean
 * instead of feature flags plus an IP, and it adds a profile name and group name that Device does
 * not hold. Id, serial number and model are fixed, while every other field has a setter so the
 * view can be adjusted after construction.
 */
package sw.programme.endecloudserver.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DeviceJS {
    /**
     * Jackson pairs each annotated field with the getter of the same implicit name, so every value
     * appears once in the output under the short key given here.
     */
    @JsonProperty("id")
    private final int id;
    @JsonProperty("sn")
    private final String serialNumber;
    @JsonProperty("model")
    private final String model;
    @JsonProperty("osnm")
    private String osName;
    @JsonProperty("osver")
    private String osVersion;
    @JsonProperty("oscb")
    private String osCustomBuild;
    @JsonProperty("agver")
    private String agentVersion;
    /**
     * Written under btlv, while DeviceStatusMessageData reads battery capacity from btcap, so JSON
     * from one cannot be fed to the other unchanged.
     */
    @JsonProperty("btlv")
    private int batteryCapacity;
    @JsonProperty("wfsig")
    private int wifiSignal;
    /**
     * A plain int; turning a DeviceStatus into this number is up to the code that builds the
     * object.
     */
    @JsonProperty("stat")
    private int status;
    @JsonProperty("pfid")
    private int profileId;
    @JsonProperty("pfnm")
    private String profileName;
    /**
     * A String rather than a Date, so the JSON carries whatever text the caller formatted,
     * unchanged.
     */
    @JsonProperty("utime")
    private String updateTime;
    @JsonProperty("ip")
    private String ip;
    /**
     * Stored as given; setIp does not recompute it, so changing ip alone leaves this flag as it
     * was.
     */
    @JsonProperty("rcsp")
    private boolean remoteControlSupported;
    @JsonProperty("alias")
    private String alias;
    @JsonProperty("gpnm")
    private String groupName;

    /**
     * Seventeen positional arguments, eleven of them Strings and five ints, so swapping two of the
     * same type still compiles. Check the order against the field list when calling.
     */
    public DeviceJS(final int id, final String serialNumber, final String model, final String osName,
                    final String osVersion, final String osCustomBuild, final String agentVersion,
                    final int batteryCapacity, final int wifiSignal, final int status, final int profileId,
                    final String profileName, final String updateTime, final String ip,
                    final boolean remoteControlSupported, final String alias, final String groupName) {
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
        this.profileName = profileName;
        this.updateTime = updateTime;
        this.ip = ip;
        this.remoteControlSupported = remoteControlSupported;
        this.alias = alias;
        this.groupName = groupName;
    }

    public int getId() { return id; }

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

    public int getStatus() { return status; }

    public void setStatus(final int status) { this.status = status; }

    public String getUpdateTime() { return updateTime; }

    public void setUpdateTime(final String updateTime) { this.updateTime = updateTime; }

    public int getProfileId() { return profileId; }

    public void setProfileId(final int profileId) { this.profileId = profileId; }

    public String getProfileName() { return profileName; }

    public void setProfileName(final String profileName) { this.profileName = profileName; }

    public String getIp() { return ip; }

    public void setIp(final String ip) { this.ip = ip; }

    public boolean isRemoteControlSupported() { return remoteControlSupported; }

    public void setRemoteControlSupported(final boolean remoteControlSupported) {
        this.remoteControlSupported = remoteControlSupported;
    }

    public String getAlias() { return alias; }

    public void setAlias(final String alias) { this.alias = alias; }

    public String getGroupName() { return groupName; }

    public void setGroupName(final String groupName) { this.groupName = groupName; }
}
