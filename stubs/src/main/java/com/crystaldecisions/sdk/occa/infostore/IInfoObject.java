/*
 * Stand-in for the BOE Java SDK (see stubs/ in the README).
 */
package com.crystaldecisions.sdk.occa.infostore;

import com.crystaldecisions.sdk.properties.IProperties;

public interface IInfoObject {

	IProperties properties();

	int getID();

	String getTitle();

	String getKind();
}
