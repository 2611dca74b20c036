/*
 * Lists server commands as plain constants without ids; UNKNOWN comes first, and no lookup by name
 * is defined here.
 */
package sw.programme.endecloudserver.type;

/**
 * Server command
 *
 */
public enum ServerCommand {

    UNKNOWN,

    DEVICE_STATUS,

    DEVICE_LIST,

    PROFILE_INFO,

    SEND_MESSAGE,

    DEPLOY_PROFILE,

    UPDATE_DEPLOYMENT,

    START_REMOTE_CONTROL,

    STOP_REMOTE_CONTROL,

    REMOTE_CONTROL_REPORT,

    REMOTE_CONTROL_STATUS,

    LATEST_DEPLOY_RECORD,

    AGILITY_DATA
}
