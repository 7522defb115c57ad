/*
 * Stand-in for the BOE Java SDK (see stubs/ in the README).
 */
package com.crystaldecisions.sdk.properties;

import java.util.Set;

public interface IProperties {

	Set<?> keySet();

	/**
	 * @param id
	 *            an Integer property id or a String property name (case ignored)
	 */
	IProperty getProperty(Object id);
}
