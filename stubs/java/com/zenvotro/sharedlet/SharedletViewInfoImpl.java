package com.zenvotro.sharedlet;

/**
 * Stand-in for the client's sharedlet framework: a view's ID and where it goes.
 */
public class SharedletViewInfoImpl implements SharedletViewInfo {
    private String id;
    private JavaViewConstraints constraints;

    public SharedletViewInfoImpl(String id, JavaViewConstraints constraints) {
        this.id = id;
        this.constraints = constraints;
    }

    public String getID() {
        return id;
    }

    public JavaViewConstraints getConstraints() {
        return constraints;
    }
}
