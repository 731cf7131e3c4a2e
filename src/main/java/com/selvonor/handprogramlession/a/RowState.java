/*
 * Mutable state for one row: an enabled flag, a checked flag, display text, an attached AVObject
 * and a position. Every field has a plain getter and setter, and only index starts with a
 * non-default value.
 */
package com.selvonor.handprogramlession.a;

import com.avos.avoscloud.AVObject;

public class RowState {
    private boolean enabled;
    private AVObject object;
    private String text;
    private boolean checked;
    /**
     * Starts at -1 so an index that was never set differs from position 0.
     */
    private int index = -1;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public AVObject getObject() {
        return object;
    }

    public void setObject(AVObject object) {
        this.object = object;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
