/*
 * Stand-in for the BOE Java SDK (see stubs/ in the README).
 */
package com.crystaldecisions.sdk.occa.infostore;

import com.crystaldecisions.sdk.exception.SDKException;

public interface IInfoStore {

	IInfoObjects query(String query) throws SDKException;
}
