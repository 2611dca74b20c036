/*
 * Holds numeric error codes as int constants, grouped by area: system and request errors, devices,
 * profiles, files, licenses and passwords, device aliases, groups, apps, users, app lists and
 * agility data. The codes run without gaps from 1000 to 1033, then jump to 1300 for the agility
 * group.
 */
package sw.programme.endecloudserver.type;

/**
 * The codes are compile-time int constants rather than an enum, so they can be used directly as
 * switch case labels.
 */
public class ErrorCode {

    /**
     * Nothing here checks that the values are distinct, so a new code must not reuse an existing
     * number.
     */
    public static final int SYSTEM_ERROR = 1000;
    public static final int INVALID_REQUEST_PARAMETER = 1001;

    public static final int MAX_DEVICE_ALLOWED_LIMIT = 1002;
    public static final int DEVICE_ALREADY_ENROLLED = 1003;
    public static final int DEVICE_NOT_FOUND = 1004;

    public static final int PROFILE_NOT_FOUND = 1005;
    public static final int PROFILE_NAME_EXISTED = 1006;

    public static final int FILE_NOT_FOUND = 1007;
    public static final int FILE_REVISION_NOT_FOUND = 1008;
    public static final int PROFILE_CONTAINS_DEVICES = 1009;
    public static final int FILE_LINKED_TO_PROFILE = 1010;
    public static final int DEVICE_UNENROLLED = 1011;
    public static final int PROFILE_REVISION_NOT_FOUND = 1012;
    public static final int PROFILE_REVISION_PROFILE_ID_NOT_MATCH = 1013;

    public static final int INVALID_LICENSE_DATA = 1014;
    public static final int LICENSE_EXPIRED = 1015;
    public static final int NEW_PASSWORD_CONFIRMATION_NOT_MATCH = 1016;
    public static final int NEW_PASSWORD_EQUALS_TO_CURRENT_PASSWORD = 1017;
    public static final int PASSWORD_NOT_MEET_PASSWORD_REQUIREMENT = 1018;
    public static final int USER_NOT_FOUND = 1019;
    public static final int CURRENT_PASSWORD_NOT_CORRECT = 1020;

    public static final int DEVICE_ALIAS_NOT_MEET_REQUIREMENT = 1021;

    public static final int GROUP_NAME_EXISTED = 1022;
    public static final int GROUP_NOT_FOUND = 1023;
    public static final int GROUP_CONTAINS_DEVICES = 1024;

    public static final int APK_VERSION_EXISTED = 1025;
    public static final int PACKAGE_NOT_FOUND = 1026;
    public static final int APP_LINKED_TO_PROFILE = 1027;

    public static final int PASSWORD_CONFIRMATION_NOT_MATCH = 1028;
    public static final int USER_EXISTED = 1029;
    public static final int ADMIN_USER_ALREADY_EXISTED = 1030;

    public static final int APP_LIST_NAME_EXISTED = 1031;
    public static final int APP_LIST_NOT_FOUND = 1032;
    public static final int APP_LIST_LINKED_TO_PROFILE = 1033;

    /**
     * The agility group starts at 1300, leaving 1034 to 1299 unused by any group.
     */
    public static final int AGILITY_DATA_ALREADY_PROCESSED = 1300;
    public static final int AGILITY_DATA_NOT_FOUND = 1301;

    /**
     * The private constructor stops anyone creating an instance; the class only carries constants.
     */
    private ErrorCode() {

    }
}
