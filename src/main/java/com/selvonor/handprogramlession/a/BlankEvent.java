package com.selvonor.handprogramlession.a;

/**
 * Field-less marker, told apart from EmptyEvent only by its class.
 */
public class BlankEvent {
}
