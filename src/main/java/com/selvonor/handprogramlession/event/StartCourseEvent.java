package com.selvonor.handprogramlession.event;

/**
 * Has no fields, so a receiver can react only to its type.
 */
public class StartCourseEvent {
}
