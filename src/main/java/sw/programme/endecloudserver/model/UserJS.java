/*
 * Immutable user row for the console, with no password field, so it can be sent as JSON without
 * exposing credentials.
 */
package sw.programme.endecloudserver.model;

/**
 * Immutable user summary, without the password. role is the UserRole id.
 */
public class UserJS {

    private final int id;
    private final String username;
    private final int role;
    /**
     * Kept as a String, unparsed, as given to the constructor.
     */
    private final String updateTime;

    public UserJS(int id, String username, int role, String updateTime) {
        this.id = id;
        this.username = username;
        this.role = role;
        this.updateTime = updateTime;
    }

    public int getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public int getRole() {
        return role;
    }

    public String getUpdateTime() {
        return updateTime;
    }

}
