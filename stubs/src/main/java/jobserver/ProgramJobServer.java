/*
 * Stand-in for the BOE job server (see stubs/ in the README): does the host's part of running
 * KPIScript as a program object. It logs on, hands KPIScript.run the session, its InfoStore and the
 * program's arguments, then logs off.
 * Usage: ProgramJobServer -cms <CMS name> -user <user name> -pass <password> <program arguments>
 */
package jobserver;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.framework.CrystalEnterprise;
import com.crystaldecisions.sdk.framework.IEnterpriseSession;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.sap.kpi.KPIScript;

import java.util.Arrays;

public class ProgramJobServer {

	public static void main(String[] args) throws SDKException {
		String cms = "";
		String userName = "";
		String password = "";
		int i = 0;
		for (; i + 1 < args.length && args[i].matches("-cms|-user|-pass"); i += 2) {
			if (args[i].equals("-cms")) {
				cms = args[i + 1];
			} else if (args[i].equals("-user")) {
				userName = args[i + 1];
			} else {
				password = args[i + 1];
			}
		}

		IEnterpriseSession enterpriseSession = CrystalEnterprise.getSessionMgr().logon(userName, password, cms, "secEnterprise");
		try {
			IInfoStore iStore = (IInfoStore) enterpriseSession.getService("", "InfoStore");
			new KPIScript().run(enterpriseSession, iStore, Arrays.copyOfRange(args, i, args.length));
		} finally {
			enterpriseSession.logoff();
		}
	}
}
