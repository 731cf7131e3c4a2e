package com.selvonor.handprogramlession.event;

/**
 * Field-less marker, told apart from StartCourseEvent and UnlockEvent only by its class.
 */
public class ShareAppEvent {
}
