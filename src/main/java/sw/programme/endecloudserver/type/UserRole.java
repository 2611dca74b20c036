package sw.programme.endecloudserver.type;

import java.util.Map;

import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;

/**
 * User role
 *
 */
public enum UserRole {

    /**
     * Each id is a distinct bit, so roles OR into one int mask. UNKNOWN is 0 and adds nothing to
     * it.
     */
    UNKNOWN(0x00, ""),
    ADMIN(0x01, "ADMIN"),
    MANAGER(0x02, "MANAGER"),
    VIEWER(0x04, "VIEWER");

    private final int id;
    private final String roleName;

    UserRole(int id, String roleName) {
        this.id = id;
        this.roleName = roleName;
    }

    /**
     * Get role id
     *
     * @return role id
     */
    public int getId() {
        return id;
    }

    /**
     * Get role name
     *
     * @return
     */
    public String getRoleName() {
        return roleName;
    }

    /**
     * Get enum from id
     *
     * @param id
     * @return UserRole, or UNKNOWN if not found
     */
    public static UserRole valueOf(int id) {
        for (UserRole userRole : values()) {
            if (userRole.id == id) {
                return userRole;
            }
        }
        return UNKNOWN;
    }

    /**
     * Get UserRole from user authority
     *
     * @param authority
     * @return UserRole, or UNKNOWN if not found
     */
    public static UserRole findByAuthority(String authority) {
        // Every "ROLE_" occurrence is removed, e.g. "ROLE_ADMIN" becomes "ADMIN". The pattern has
        // no regex metacharacters, and a null authority throws NullPointerException.
        String roleName = authority.replaceAll("ROLE_", "");
        for (UserRole userRole : values()) {
            if (userRole.roleName.equals(roleName)) {
                return userRole;
            }
        }
        return UNKNOWN;
    }

    /**
     * Get user roles from authentication
     *
     * @param authentication
     * @return user roles
     */
    public static int getRolesWithAuthentication(Authentication authentication) {
        // For example, ADMIN and VIEWER authorities give 0x01 | 0x04 = 0x05. With no authorities
        // the result is 0.
        int userRoles = 0x00;
        for (GrantedAuthority authority : authentication.getAuthorities()) {
            UserRole role = UserRole.findByAuthority(authority.getAuthority());
            userRoles |= role.getId();
        }
        return userRoles;
    }

    /**
     * Check if current login is admin or manager
     *
     * @param headerAccessor
     * @return true - current login is admin or manager, false - otherwise
     */
    public static boolean isAdminOrManagerRole(SimpMessageHeaderAccessor headerAccessor) {
        int userRoles = 0x00;

        // Missing session attributes or no user under "login_user_obj" leave the mask at 0, so the
        // method returns false.
        Map<String, Object> attrs = headerAccessor.getSessionAttributes();
        if (attrs != null) {
            // The cast throws ClassCastException if this attribute holds some other type.
            User user = (User) attrs.get("login_user_obj");
            if (user != null) {
                for (GrantedAuthority authority : user.getAuthorities()) {
                    UserRole role = UserRole.findByAuthority(authority.getAuthority());
                    userRoles |= role.getId();
                }
            }
        }
        // For example, a mask of 0x04 (viewer only) returns false, while 0x06 returns true through
        // the manager bit.
        return (userRoles & ADMIN.getId()) > 0 || (userRoles & MANAGER.getId()) > 0;
    }
}
