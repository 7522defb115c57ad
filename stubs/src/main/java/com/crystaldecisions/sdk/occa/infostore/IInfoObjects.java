/*
 * Stand-in for the BOE Java SDK (see stubs/ in the README).
 */
package com.crystaldecisions.sdk.occa.infostore;

import java.util.Iterator;

public interface IInfoObjects {

	Object get(int index);

	Iterator<?> iterator();

	int size();
}
