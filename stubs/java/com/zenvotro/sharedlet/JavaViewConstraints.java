package com.zenvotro.sharedlet;

/**
 * Stand-in for the client's sharedlet framework: where a Java view goes in the client's frame ("control" above, any other below).
 */
public class JavaViewConstraints {
    private String position;

    public JavaViewConstraints(String position) {
        this.position = position;
    }

    public String getPosition() {
        return position;
    }
}
