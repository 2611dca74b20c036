/*
 * Gson-shaped wrapper whose JSON nests one Enrollment under the single key "EnDeCloudEnrollment".
 * Enrollment carries the host, port, code, checksum and a Wi-Fi provisioning string under its own
 * Gson names. Both levels are immutable once constructed, and the getters return the stored values
 * unchanged.
 */
package sw.programme.endecloudserver.model;

import com.google.gson.annotations.SerializedName;

public class EnrollmentInfo {

    @SerializedName("EnDeCloudEnrollment")
    private final Enrollment enrollment;

    public EnrollmentInfo(Enrollment enrollment) {
        this.enrollment = enrollment;
    }

    public Enrollment getEnrollment() {
        return enrollment;
    }

    /**
     * Declared static, so an Enrollment can be created on its own without an enclosing
     * EnrollmentInfo instance.
     */
    public static class Enrollment {

        @SerializedName("host")
        private final String host;

        /**
         * Gson writes this as a JSON number, while the other four fields are written as strings.
         */
        @SerializedName("port")
        private final int port;

        @SerializedName("code")
        private final String code;

        @SerializedName("checksum")
        private final String checksum;

        @SerializedName("wifi_provisioning")
        private final String wifiProvisioningData;

        public Enrollment(String host, int port, String code, String checksum, String wifiProvisioningData) {
            this.host = host;
            this.port = port;
            this.code = code;
            this.checksum = checksum;
            this.wifiProvisioningData = wifiProvisioningData;
        }

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }

        public String getCode() {
            return code;
        }

        public String getChecksum() {
            return checksum;
        }

        public String getWifiProvisioningData() {
            return wifiProvisioningData;
        }

    }

}
