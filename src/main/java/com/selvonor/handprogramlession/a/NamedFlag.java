/*
 * Message pairing a boolean with an optional name. The comment screen posts one after a send,
 * naming it by article id, or not at all for subjects.
 */
package com.selvonor.handprogramlession.a;

public class NamedFlag {
    private boolean flag;
    private String name;

    public NamedFlag() {
    }

    public NamedFlag(boolean flag) {
        this.flag = flag;
    }

    public NamedFlag(String name, boolean flag) {
        this.flag = flag;
        this.name = name;
    }

    public boolean isFlag() {
        return flag;
    }

    public String getName() {
        return name;
    }
}
