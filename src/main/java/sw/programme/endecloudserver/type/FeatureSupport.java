package sw.programme.endecloudserver.type;

/**
 * Each value is a single bit, so several features can be combined with | and tested with &.
 */
public class FeatureSupport {

    private FeatureSupport() {

    }

    /**
     * Device supports remote control feature
     *
     */
    public static final int REMOTE_CONTROL = 0x01;
}
