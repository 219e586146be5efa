package com.zenvotro.naming;

import java.util.Hashtable;

import javax.naming.NameNotFoundException;

/**
 * Stand-in for the client's naming context: services bound by name.
 */
public class Context {
    private Hashtable bindings = new Hashtable();

    public Object lookup(String name) throws NameNotFoundException {
        Object o = bindings.get(name);
        if (o == null) {
            throw new NameNotFoundException(name);
        }
        return o;
    }

    public void bind(String name, Object o) {
        bindings.put(name, o);
    }
}
