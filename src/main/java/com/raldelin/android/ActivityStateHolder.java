package com.raldelin.android;

/**
 * Subclass this type to hold whatever state one activity keeps across recreation.
 */
public class ActivityStateHolder {
	//Override this class to delegate all activity state saving
	//e.g. 
	//ProgressDialogs, Lists, Fields, Objects, etc
}
