package com.weldevia.autovumobile;

/**
 * Read-only model of a product, belonging to a make. ID 1 is the local "Not Set" entry.
 */
public class Model {
    private final Make make;
    private final int id;
    private final String name;

    public Model(Make make, int id, String name) {
        this.make = make;
        this.id = id;
        this.name = name;
    }

    public Make getMake() {
        return make;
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
