/*
 * Stand-in for the BOE Java SDK (see stubs/ in the README).
 */
package com.crystaldecisions.sdk.framework;

import com.crystaldecisions.sdk.exception.SDKException;

public interface ISessionMgr {

	IEnterpriseSession logon(String userName, String password, String cmsName, String authType) throws SDKException;
}
