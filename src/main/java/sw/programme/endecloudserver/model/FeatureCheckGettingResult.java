/*
 * Mutable result that pairs an integer code with a FeatureCheck; until the setters run, code is 0
 * and featureCheck is null.
 */
package sw.programme.endecloudserver.model;

public class FeatureCheckGettingResult {

    private int code;
    private FeatureCheck featureCheck;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public FeatureCheck getFeatureCheck() {
        return featureCheck;
    }

    public void setFeatureCheck(FeatureCheck featureCheck) {
        this.featureCheck = featureCheck;
    }
}
