/*
 * Stand-in for the BOE Java SDK (see stubs/ in the README): the SDK's checked exception.
 */
package com.crystaldecisions.sdk.exception;

public class SDKException extends Exception {

	public SDKException(String message) {
		super(message);
	}
}
