package sw.programme.endecloudserver.model;

/**
 * Immutable agility settings of a profile.
 */
public class ProfileSettingsAgility {

    private final boolean enabled;

    public ProfileSettingsAgility(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

}
