/*
 * Mutable result holding a numeric code and a data request id; both stay zero until set.
 */
package sw.programme.endecloudserver.model;

public class AgilityDataAddingResult {
    private int code;
    private long dataRequestId;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public long getDataRequestId() {
        return dataRequestId;
    }

    public void setDataRequestId(long dataRequestId) {
        this.dataRequestId = dataRequestId;
    }
}
