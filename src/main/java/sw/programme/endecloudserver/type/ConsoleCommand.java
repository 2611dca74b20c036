/*
 * Lists console commands as plain constants with no ids; only one is defined.
 */
package sw.programme.endecloudserver.type;

public enum ConsoleCommand {

    SHOW_REMOTE_CONTROL

}
