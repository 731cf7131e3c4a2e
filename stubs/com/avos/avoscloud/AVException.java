package com.avos.avoscloud;

/**
 * Stand-in for the cloud SDK's AVException: the error a store call hands to its callback, made of
 * a numeric code and a message (getting a missing id gives code 101, "Object not found.").
 */
public class AVException extends Exception {

    /** No object with the asked id in the asked class. */
    public static final int OBJECT_NOT_FOUND = 101;
    /** The query could not be run, e.g. a whereContains value that is no valid expression. */
    public static final int INVALID_QUERY = 102;

    /**
     * The code argument is dropped and no getCode exists here, unlike the SDK's AVException, which
     * keeps the code and returns it from getCode.
     */
    public AVException(int code, String message) {
        super(message);
    }
}
