/*
 * Immutable pair of a name and an AVObject; both are set once in the constructor and only read.
 */
package com.selvonor.handprogramlession.a;

import com.avos.avoscloud.AVObject;

public class NamedObject {
    private AVObject object;
    private String name;

    public NamedObject(String name, AVObject object) {
        this.object = object;
        this.name = name;
    }

    public AVObject getObject() {
        return object;
    }

    public String getName() {
        return name;
    }
}
