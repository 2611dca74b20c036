/*
 * Immutable console user as loaded for login. SecurityConfiguration turns its role id into a role
 * name and passes the password on unchanged.
 */
package sw.programme.endecloudserver.model;

/**
 * Immutable console user. password is the encoded password, never the plain text.
 */
public class User {

    private final int id;
    private final String username;
    private final String password;
    /**
     * An int id, not a role object. SecurityConfiguration converts it with UserRole.valueOf(int).
     */
    private final int roleId;

    public User(int id, String username, String password, int roleId) {
        this.id = id;
        this.username = username;
        this.password = password;
        this.roleId = roleId;
    }

    public int getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public int getRoleId() {
        return roleId;
    }

}
