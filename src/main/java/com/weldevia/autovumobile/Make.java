package com.weldevia.autovumobile;

/**
 * Read-only make of a product. ID 1 is the local "Not Set" entry.
 */
public class Make {
    private final int id;
    private final String name;

    public Make(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Spinners show the name.
     */
    @Override
    public String toString() {
        return name;
    }
}
