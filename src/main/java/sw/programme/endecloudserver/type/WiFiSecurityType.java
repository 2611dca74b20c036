package sw.programme.endecloudserver.type;

public enum WiFiSecurityType {

    UNKNOWN,

    WPA,

    WEP;


    /**
     * Get WiFi security type with name
     *
     * @param name
     * @return {@link WiFiSecurityType}, or UNKNOWN if not found
     */
    public static WiFiSecurityType getByName(String name) {
        // The match is exact and case-sensitive. Null or unmatched names return UNKNOWN instead of
        // throwing.
        for (WiFiSecurityType securityType : values()) {
            if (securityType.name().equals(name)) {
                return securityType;
            }
        }
        return UNKNOWN;
    }

}
