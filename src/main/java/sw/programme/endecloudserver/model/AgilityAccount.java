/*
 * Immutable holder for an account username with separate verified and valid flags, all set once by
 * the constructor.
 */
package sw.programme.endecloudserver.model;

public class AgilityAccount {
    private final String username;
    private final boolean verified;
    private final boolean valid;

    public AgilityAccount(String username, boolean verified, boolean valid) {
        this.username = username;
        this.verified = verified;
        this.valid = valid;
    }

    public String getUsername() {
        return username;
    }

    public boolean isVerified() {
        return verified;
    }

    public boolean isValid() { return valid; }
}
