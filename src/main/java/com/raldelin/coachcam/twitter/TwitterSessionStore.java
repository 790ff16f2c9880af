/*
 * Declares an empty class with no state or behavior.
 */
package com.raldelin.coachcam.twitter;

public class TwitterSessionStore {
}
