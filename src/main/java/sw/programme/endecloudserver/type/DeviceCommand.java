/*
 * Lists device commands as plain constants; unlike the status enums, none of them carries a
 * numeric id.
 */
package sw.programme.endecloudserver.type;

public enum DeviceCommand {

    SHOW_MESSAGE,

    REBOOT_DEVICE,

    FIND_DEVICE,

    UNENROLL_DEVICE,

    DEPLOY_PROFILE,

    START_REMOTE_CONTROL,

    STOP_REMOTE_CONTROL,

    REMOTE_CONTROL_REPORT,

    SET_DEVICE_ALIAS

}
