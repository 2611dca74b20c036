package sw.programme.endecloudserver.model;

/**
 * Mutable save result; code is 0 and the group stays null until set.
 */
public class GroupSavingResult {

    private int code;
    private Group group;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public Group getGroup() {
        return group;
    }

    public void setGroup(Group group) {
        this.group = group;
    }
}
