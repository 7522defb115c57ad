/*
 * Stand-in for the BOE CMS (see stubs/ in the README): an info object of the repository file, or
 * one of a query's results, with its properties.
 */
package cms;

import com.crystaldecisions.sdk.occa.infostore.CePropertyID;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.properties.IProperties;
import com.crystaldecisions.sdk.properties.IProperty;

import java.util.LinkedHashMap;

class InfoObject implements IInfoObject {
	final String table;
	final String password;
	final Properties all; // every property of the object
	private final Properties shown; // what properties() gives: all, or a query's selection

	InfoObject(String table, String password, Properties all, Properties shown) {
		this.table = table;
		this.password = password;
		this.all = all;
		this.shown = shown;
	}

	public IProperties properties() {
		return shown;
	}

	public int getID() {
		Object id = value("SI_ID");
		return id instanceof Integer ? (Integer) id : 0;
	}

	public String getTitle() {
		return String.valueOf(value("SI_NAME"));
	}

	public String getKind() {
		return String.valueOf(value("SI_KIND"));
	}

	Object value(String name) {
		IProperty property = all.getProperty(name);
		return property == null ? null : property.getValue();
	}

	/**
	 * properties by id, in the order they were added
	 */
	static class Properties extends LinkedHashMap<Integer, IProperty> implements IProperties {

		public IProperty getProperty(Object id) {
			return get(id instanceof String ? CePropertyID.nameToID((String) id) : id);
		}

		void add(String name, final Object value) {
			final int id = CePropertyID.nameToID(name);
			put(id, new IProperty() {
				public int getID() {
					return id;
				}

				public Object getValue() {
					return value;
				}

				public boolean isContainer() {
					return value instanceof IProperties;
				}

				public String toString() {
					return String.valueOf(value);
				}
			});
		}
	}
}
