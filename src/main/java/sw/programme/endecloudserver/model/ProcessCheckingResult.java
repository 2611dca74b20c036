package sw.programme.endecloudserver.model;

/**
 * Mutable holder for a result code and the ids of the processes found. Until set, code is 0 and
 * pids is null.
 */
public class ProcessCheckingResult {

    private int code;
    private int[] pids;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int[] getPids() {
        return pids;
    }

    public void setPids(int[] pids) {
        this.pids = pids;
    }
}
