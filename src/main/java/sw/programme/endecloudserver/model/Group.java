/*
 * Immutable pair of a group id and a group name, fixed when built.
 */
package sw.programme.endecloudserver.model;

/**
 * Immutable group: id and name only.
 */
public class Group {

    private final int id;
    private final String name;

    public Group(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

}
