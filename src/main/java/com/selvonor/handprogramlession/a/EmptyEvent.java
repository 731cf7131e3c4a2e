package com.selvonor.handprogramlession.a;

/**
 * Has no fields, so a receiver can react only to its type.
 */
public class EmptyEvent {
}
