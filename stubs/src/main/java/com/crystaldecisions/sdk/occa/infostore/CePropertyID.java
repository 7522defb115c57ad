/*
 * Stand-in for the BOE Java SDK (see stubs/ in the README): property ids. The stand-in gives each
 * property name it meets the next id.
 */
package com.crystaldecisions.sdk.occa.infostore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class CePropertyID {
	public static final int SI_SCHEDULE_STATUS = 0;
	public static final int SI_STARTTIME = 1;
	public static final int SI_ENDTIME = 2;

	private static final List<String> names = new ArrayList<String>(Arrays.asList("SI_SCHEDULE_STATUS", "SI_STARTTIME", "SI_ENDTIME"));

	public static synchronized String idToName(int id) {
		return names.get(id);
	}

	/**
	 * the stand-in's own: the id of a property name, case ignored
	 */
	public static synchronized int nameToID(String name) {
		String upperName = name.toUpperCase(Locale.ENGLISH);
		if (!names.contains(upperName)) {
			names.add(upperName);
		}
		return names.indexOf(upperName);
	}
}
