/*
 * Holds one int, set at construction and only read afterwards.
 */
package com.selvonor.handprogramlession.a;

public class IntHolder {
    private int value;

    public IntHolder(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
