/*
 * Immutable pair of URLs, one for the QR code and one for a file.
 */
package sw.programme.endecloudserver.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Serialized with the keys "qrcode_url" and "file_url".
 */
public class EnrollmentBarcodeResponse {

    /**
     * The getters share this field's implicit name, so Jackson folds them into the renamed key
     * instead of writing a second key.
     */
    @JsonProperty("qrcode_url")
    private final String qrCodeUrl;

    @JsonProperty("file_url")
    private final String fileUrl;

    public EnrollmentBarcodeResponse(String qrCodeUrl, String fileUrl) {
        this.qrCodeUrl = qrCodeUrl;
        this.fileUrl = fileUrl;
    }

    public String getQrCodeUrl() {
        return qrCodeUrl;
    }

    public String getFileUrl() {
        return fileUrl;
    }

}
