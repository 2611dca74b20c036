package sw.programme.endecloudserver.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Serialized with the keys "qrcode_url" and "file_url". The value under "file_url" comes from
 * enrollmentData.
 */
public class EnrollmentBarcodeResponse {

    @JsonProperty("qrcode_url")
    private final String qrCodeUrl;

    @JsonProperty("file_url")
    private final String enrollmentData;

    public EnrollmentBarcodeResponse(String qrCodeUrl, String enrollmentData) {
        this.qrCodeUrl = qrCodeUrl;
        this.enrollmentData = enrollmentData;
    }

    public String getQrCodeUrl() {
        return qrCodeUrl;
    }

    public String getEnrollmentData() {
        return enrollmentData;
    }

}
