/*
 * Stand-in for the BOE CMS (see stubs/ in the README): a repository file, named by the system
 * property cms.repository (default stubs/cms.xml), that answers logons and CMS queries. Its root
 * <CMS name="host:port" version="1400"> holds one <InfoObject table="…"> element per info object,
 * with a password attribute on User objects. Child elements are properties, one with child
 * elements a container; text is an Integer, a Double, a Date (yyyy-MM-dd HH:mm:ss, UTC) or a String.
 */
package cms;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.framework.IEnterpriseSession;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.properties.IProperties;
import com.crystaldecisions.sdk.properties.IProperty;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Repository implements IEnterpriseSession, IInfoStore {
	private static final Pattern SELECT = Pattern.compile("\\s*SELECT\\s+(?:TOP\\s+(\\d+)\\s+)?(.+?)\\s+FROM\\s+(\\w+)(?:\\s+WHERE\\s+(.+?))?(?:\\s+ORDER\\s+BY\\s+(\\w+)(?:\\s+(ASC|DESC))?)?\\s*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern COUNT = Pattern.compile("COUNT\\s*\\(\\s*(\\w+)\\s*\\)", Pattern.CASE_INSENSITIVE);
	private static final Pattern PROPERTY = Pattern.compile("(\\w+)(?:\\.\\w+)*");
	/**
	 * Only a single-table SELECT with optional TOP, AND-joined comparisons against a quoted string
	 * or a number, and one ORDER BY property are accepted here; unlike the CMS query language, OR,
	 * IN, LIKE or parentheses make query() throw "query cannot be read".
	 */
	private static final Pattern CONDITION = Pattern.compile("(\\w+)\\s*(!=|<=|>=|=|<|>)\\s*(?:'([^']*)'|(-?\\d+(?:\\.\\d+)?))\\s*(?:AND\\s+|$)", Pattern.CASE_INSENSITIVE);

	private final int version;
	private final List<InfoObject> objects = new ArrayList<InfoObject>();

	private Repository(Element root) throws ParseException {
		version = Integer.parseInt(root.getAttribute("version"));
		for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				Element element = (Element) node;
				InfoObject.Properties properties = read(element);
				objects.add(new InfoObject(element.getAttribute("table"), element.getAttribute("password"), properties, properties));
			}
		}
	}

	/**
	 * This logon never contacts a server: it reads the local file, matches cmsName against its
	 * name attribute ignoring case, and ignores authType, whereas the SDK picks the authentication
	 * plug-in, such as secEnterprise or secLDAP, from it.
	 */
	public static IEnterpriseSession logon(String userName, String password, String cmsName, String authType) throws SDKException {
		File file = new File(System.getProperty("cms.repository", "stubs/cms.xml"));
		Repository repository;
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
			if (!root.getAttribute("name").equalsIgnoreCase(cmsName)) {
				throw new SDKException("CMS " + cmsName + " not found");
			}
			repository = new Repository(root);
		} catch (SDKException e) {
			throw e;
		} catch (Exception e) {
			throw new SDKException("CMS repository " + file + " cannot be read: " + e.getMessage());
		}

		// -enableSSL sets these system properties before the logon
		if ("ssl".equals(System.getProperty("businessobjects.orb.oci.protocol"))) {
			for (String key : new String[] { "trustedCert", "sslCert", "sslKey", "passphrase" }) {
				File sslFile = new File(System.getProperty("certDir", ""), System.getProperty(key, ""));
				if (!sslFile.isFile() || !sslFile.canRead()) {
					throw new SDKException("SSL logon refused: " + key + " file " + sslFile + " cannot be read");
				}
			}
		}

		for (InfoObject user : repository.objects) {
			if ("User".equalsIgnoreCase(user.getKind()) && user.getTitle().equalsIgnoreCase(userName) && user.password.equals(password)) {
				return repository;
			}
		}
		throw new SDKException("Logon failed: user name or password is not valid");
	}

	public Object getService(String serverName, String serviceName) throws SDKException {
		if (!"InfoStore".equalsIgnoreCase(serviceName)) {
			throw new SDKException("service " + serviceName + " not found");
		}
		return this;
	}

	public int getEnterpriseVersion() {
		return version;
	}

	public void logoff() {
		// nothing to release: the repository was read at logon
	}

	public IInfoObjects query(String query) throws SDKException {
		Matcher select = SELECT.matcher(query);
		if (!select.matches()) {
			throw new SDKException("query cannot be read: " + query);
		}
		List<MatchResult> conditions = new ArrayList<MatchResult>();
		if (select.group(4) != null) {
			String where = select.group(4).trim();
			Matcher condition = CONDITION.matcher(where);
			for (int at = 0; at < where.length(); at = condition.end()) {
				if (!condition.region(at, where.length()).lookingAt()) {
					throw new SDKException("query cannot be read: " + query);
				}
				conditions.add(condition.toMatchResult());
			}
		}

		List<InfoObject> found = new ArrayList<InfoObject>();
		for (InfoObject object : objects) {
			if (object.table.equalsIgnoreCase(select.group(3)) && matches(object, conditions)) {
				found.add(object);
			}
		}
		if (select.group(5) != null) {
			final String orderBy = select.group(5);
			Comparator<InfoObject> order = new Comparator<InfoObject>() {
				public int compare(InfoObject a, InfoObject b) {
					Object valueA = a.value(orderBy);
					Object valueB = b.value(orderBy);
					if (valueA == null || valueB == null) {
						return valueA == null ? (valueB == null ? 0 : 1) : -1;
					}
					Integer result = Repository.compare(valueA, valueB);
					return result == null ? 0 : result;
				}
			};
			Collections.sort(found, "DESC".equalsIgnoreCase(select.group(6)) ? Collections.reverseOrder(order) : order);
		}
		if (select.group(1) != null && found.size() > Integer.parseInt(select.group(1))) {
			found = found.subList(0, Integer.parseInt(select.group(1)));
		}

		Result result = new Result();
		Matcher count = COUNT.matcher(select.group(2).trim());
		if (count.matches()) {
			InfoObject.Properties aggregate = new InfoObject.Properties();
			aggregate.add(count.group(1), found.size());
			InfoObject.Properties properties = new InfoObject.Properties();
			properties.add("SI_AGGREGATE_COUNT", aggregate);
			result.add(new InfoObject(null, null, properties, properties));
			return result;
		}
		String[] names = select.group(2).split(",");
		for (InfoObject object : found) {
			InfoObject.Properties shown = new InfoObject.Properties();
			for (String name : names) {
				Matcher property = PROPERTY.matcher(name.trim());
				if (!property.matches()) {
					throw new SDKException("query cannot be read: " + query);
				}
				IProperty selected = object.all.getProperty(property.group(1));
				if (selected != null) {
					shown.put(selected.getID(), selected);
				}
			}
			result.add(new InfoObject(object.table, null, object.all, shown));
		}
		return result;
	}

	private static boolean matches(InfoObject object, List<MatchResult> conditions) {
		for (MatchResult condition : conditions) {
			Object value = object.value(condition.group(1));
			Integer result = value == null ? null : compare(value, condition.group(3) != null ? condition.group(3) : condition.group(4));
			if (result == null) {
				return false;
			}
			String op = condition.group(2);
			boolean match = op.equals("=") ? result == 0 : op.equals("!=") ? result != 0 : op.equals("<") ? result < 0 : op.equals("<=") ? result <= 0 : op.equals(">") ? result > 0 : result >= 0;
			if (!match) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return compares a value with another value or a literal: numbers as numbers, dates as dates
	 *         (a literal read as UTC), anything else as strings ignoring case. null if they do not
	 *         compare
	 */
	private static Integer compare(Object value, Object other) {
		try {
			if (value instanceof Number) {
				return Double.compare(((Number) value).doubleValue(), other instanceof Number ? ((Number) other).doubleValue() : Double.parseDouble(other.toString()));
			}
			if (value instanceof Date) {
				return ((Date) value).compareTo(other instanceof Date ? (Date) other : utcFormat().parse(other.toString()));
			}
		} catch (NumberFormatException e) {
			return null;
		} catch (ParseException e) {
			return null;
		}
		return value instanceof IProperties ? null : value.toString().compareToIgnoreCase(other.toString());
	}

	private static InfoObject.Properties read(Element element) throws ParseException {
		InfoObject.Properties properties = new InfoObject.Properties();
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				Element child = (Element) node;
				String text = child.getTextContent().trim();
				Object value;
				if (child.getElementsByTagName("*").getLength() > 0) {
					value = read(child);
				} else if (text.matches("-?\\d+")) {
					value = Integer.valueOf(text);
				} else if (text.matches("-?\\d+\\.\\d+")) {
					value = Double.valueOf(text);
				} else if (text.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")) {
					value = utcFormat().parse(text);
				} else {
					value = text;
				}
				properties.add(child.getTagName(), value);
			}
		}
		return properties;
	}

	private static DateFormat utcFormat() {
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	private static class Result extends ArrayList<IInfoObject> implements IInfoObjects {
	}
}
