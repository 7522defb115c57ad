/*
 * Stand-in for the BOE Java SDK (see stubs/ in the README): its session manager logs on to the
 * stand-in CMS, the repository file of cms.Repository.
 */
package com.crystaldecisions.sdk.framework;

public class CrystalEnterprise {

	public static ISessionMgr getSessionMgr() {
		return cms.Repository::logon;
	}
}
