/*
 * EventBus message holding the comment to reply to; the comment screen stores it as its reply
 * target.
 */
package com.selvonor.handprogramlession.a;

import com.avos.avoscloud.AVObject;

/**
 * reply a comment
 */
public class ReplyEvent {
    private AVObject object;

    public ReplyEvent(AVObject object) {
        this.object = object;
    }

    public AVObject getObject() {
        return object;
    }
}
