/*
 * Stand-in for the BOE Java SDK (see stubs/ in the README).
 */
package com.crystaldecisions.sdk.framework;

import com.crystaldecisions.sdk.exception.SDKException;

public interface IEnterpriseSession {

	Object getService(String serverName, String serviceName) throws SDKException;

	int getEnterpriseVersion();

	void logoff();
}
