/*
 * Stand-in for the BOE Java SDK (see stubs/ in the README).
 */
package com.crystaldecisions.sdk.properties;

public interface IProperty {

	int getID();

	/**
	 * @return the value; a container's value is an IProperties
	 */
	Object getValue();

	boolean isContainer();
}
