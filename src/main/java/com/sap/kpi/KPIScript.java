/*
 * Logs on to a CMS with parameters from the command line or from one stdin line, loads an XML
 * control file and treats each child element of its KPI root as a query or command, collecting
 * results as KPIInfo entries in KPIs. A "select" element keeps its result in infoObjects, and the
 * plain element texts that follow are buffered in KPIBufferMap until the next query or the end,
 * when getKPIValuesFromBuffer expands them per InfoObject between opening and closing path
 * entries. The collected list is then printed either as metric lines (outputformat="introscope")
 * or as one XML document. Any failure becomes a KPI document holding a single Error element. The
 * buffer must be flushed before infoObjects is replaced, and cmsStart, outputPathIntroscope and
 * skip are shared state that the steps set and read in a fixed order.
 */
package com.sap.kpi;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.framework.CrystalEnterprise;
import com.crystaldecisions.sdk.framework.IEnterpriseSession;
import com.crystaldecisions.sdk.framework.ISessionMgr;
import com.crystaldecisions.sdk.occa.infostore.CePropertyID;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.properties.IProperties;
import com.crystaldecisions.sdk.properties.IProperty;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One instance holds the parsed settings and all run state. KPIs is only appended to, so an
 * instance is meant to serve a single run.
 */
public class KPIScript {
	/**
	 * The local default zone, captured in validateArgument and used to convert start-time variant
	 * dates. The public run(session, store, args) path does not call validateArgument, so there it
	 * stays null and convertVariantDate takes its GMT branch.
	 */
	TimeZone tz;

	/**
	 * Set while expanding a metric path ending in ISPROP_GEN_STARTTIME and read by "calculate
	 * uptime". While it is null, no uptime entry is emitted.
	 */
	Date cmsStart = null;
	String userName = "";
	String password = "";
	String cms = "";
	String controlfile;
	String authenticationType = "secEnterprise";
	boolean enableSSL = false;
	String certDir = "";
	String trustedCert = "";
	String sslCert = "";
	String sslKey = "";
	String passphrase = "";
	boolean enableFips = false;
	boolean debug = false;
	boolean help = false;
	/**
	 * Written by KPIInfo.getAttributes for each metric line and read by appendIntroscope right
	 * after, so one metric's empty value suppresses only that line.
	 */
	boolean skip;
	/**
	 * Set when startProcess catches an exception. transformerXML then prints the error document
	 * even in metric-line mode.
	 */
	boolean error = false;
	boolean availability = false;
	/**
	 * The ordered output list. Both renderers walk it in insertion order, which pairs each opening
	 * "+" entry with its later closing "-" entry.
	 */
	Collection<KPIInfo> KPIs = new Vector<KPIInfo>();

	Document queryDocument = null;
	/**
	 * The result of the last plain select. Later non-select element texts are buffered only while
	 * it is non-null, and a count query resets it to null.
	 */
	IInfoObjects infoObjects = null;
	/**
	 * Toggled by "+" and "-" elements whose name attribute is SI_TITLE or SI_SERVER_KIND. While
	 * set, every InfoObject in a multi-entry buffer flush is wrapped in its own path level.
	 */
	boolean addInfoObjectTitle = false;
	boolean addInfoObjectKind = false;

	/**
	 * Keys are element texts, the select element's own name, or "UPTIME". A repeated key replaces
	 * the definition but keeps its first position.
	 */
	LinkedHashMap<String, KPIDefinition> KPIBufferMap = new LinkedHashMap<String, KPIDefinition>(); // note: we MUST use LinkedHashMap in order to preserve the order the KPIs have been added to the buffer

	boolean outputFormatIntroscope = false;
	/**
	 * Starts as the root's name attribute. It grows by "|title" for each opening entry and shrinks
	 * by the same length for each closing one.
	 */
	String outputPathIntroscope = "";
	Calendar debug_cal;
	/**
	 * Filled after logon and used only to choose the bundled control file when no -controlfile is
	 * given.
	 */
	int BOE_version;
	Locale locale;
	/**
	 * The number of hours before now that the Concurrency and Top commands look back. It is parsed
	 * with Integer.valueOf, so a non-numeric value throws.
	 */
	int interval = 1;
	/**
	 * 86,400,000 ms, used to turn a fractional day into milliseconds.
	 */
	private static final int MS_PER_DAY = 1000 * 60 * 60 * 24;

	public static void main(String[] args) {
		KPIScript kpiscript = new KPIScript();
		// When validation fails, run prints an "Invalid Input" document (unless -help was given)
		// and does not log on.
		kpiscript.run(kpiscript.validateArgument(args));
	}

	/**
	 * The catch covers failures in logon, getService and getDocument. startProcess handles its own
	 * exceptions and reports them itself.
	 */
	private void run(boolean ok) {
		if (!ok) {
			// -help suppresses the error document, since the help text has already been printed.
			if (!help) {
				Document resultXML = generateKPIErrorXML("Invalid Input");
				transformerXML(resultXML);
			}
			return;
		}

		try {
			debug_print(" --> Create session manager");
			ISessionMgr sessionMgr = CrystalEnterprise.getSessionMgr();

			debug_print(" --> Start logon");
			IEnterpriseSession enterpriseSession = sessionMgr.logon(userName, password, cms, authenticationType);
			debug_print(" --> successfully logged on to CMS");

			IInfoStore iStore = (IInfoStore) enterpriseSession.getService("", "InfoStore");
			// This must be set before getDocument(controlfile), because choosing the bundled file
			// depends on it.
			BOE_version = enterpriseSession.getEnterpriseVersion();
			debug_print(" --> detected BOE_version:", Integer.toString(BOE_version), "  ");

			// The inner finally logs off even when startProcess or control-file parsing throws.
			// The exception still reaches the outer catch afterwards.
			try {
				startProcess(enterpriseSession, iStore, getDocument(controlfile));
			} finally {
				enterpriseSession.logoff();
			}
			debug_print(" --> successfully logged off from CMS");

		} catch (Exception e) {
			Document resultXML = generateKPIErrorXML(e.getMessage());
			transformerXML(resultXML);
		}
	}

	/**
	 * Entry point for callers that already hold a session. args[0] is the control file path. This
	 * method does not log off, so the session stays with the caller.
	 */
	public void run(IEnterpriseSession enterpriseSession, IInfoStore iStore, String[] args) throws SDKException {
		if (args.length != 1) {
			Document resultXML = generateKPIErrorXML("query not specified");
			transformerXML(resultXML);
			return;
		}
		try {
			startProcess(enterpriseSession, iStore, getDocument(args[0]));
		} catch (Exception e) {
			Document resultXML = generateKPIErrorXML(e.getMessage());
			transformerXML(resultXML);
		}
	}

	/**
	 * Returns true only when the counter ok reaches exactly 3. ok counts occurrences of -user,
	 * -pass and -cms, so "-user a -pass b -cms c" gives 3, but so would -user given twice with
	 * -cms missing. Each option value is read with ++i, so an option at the end with no value
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public boolean validateArgument(String[] args) {
		int ok = 0;
		boolean readConsole = false;
		List<String> fileContent = new ArrayList<String>();

		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			if (arg.equals("-user")) {
				userName = args[++i];
				ok++;
			} else if (arg.equals("-pass")) {
				password = args[++i];
				ok++;
			} else if (arg.equals("-cms")) {
				cms = args[++i];
				ok++;
			} else if (arg.equals("-auth")) {
				authenticationType = args[++i];
			} else if (arg.equals("-enableSSL")) {
				enableSSL = Boolean.valueOf(args[++i]);
			} else if (arg.equals("-certDir")) {
				certDir = args[++i];
			} else if (arg.equals("-trustedCert")) {
				trustedCert = args[++i];
			} else if (arg.equals("-sslCert")) {
				sslCert = args[++i];
			} else if (arg.equals("-sslKey")) {
				sslKey = args[++i];
			} else if (arg.equals("-passphrase")) {
				passphrase = args[++i];
			} else if (arg.equals("-enableFips")) {
				enableFips = Boolean.valueOf(args[++i]);
			} else if (arg.equals("-controlfile")) {
				controlfile = args[++i];
			} else if (arg.equals("-availability")) {
				availability = true;
			} else if (arg.equals("-debug")) {
				debug = true;
			} else if (arg.equals("-console")) {
				readConsole = true;
			} else if (arg.equals("-ignorestdin")) {
				readConsole = false;
			} else if (arg.equals("-help")) {
				printHelpText();
				help = true;
			} else if (arg.equals("-interval")) {
				interval = Integer.valueOf(args[++i]);
			}
		}

		// With -console (and no later -ignorestdin), the settings also come from stdin. Values
		// from the command line stay in place unless the stdin line sets them again.
		if (readConsole == true) {
			InputStream inputStream = System.in;
			InputStreamReader streamReader = null;
			try {
				// UTF-8 is a charset every Java runtime must support, so this catch is not
				// expected to run.
				streamReader = new InputStreamReader(inputStream, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}

			BufferedReader bufferReader = new BufferedReader(streamReader);
			String line = null;
			try {
				line = bufferReader.readLine();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}

			// Only the first stdin line is read, and empty stdin gives no parameters. Quoted parts
			// keep their spaces, and the quotes are removed afterwards.
			Scanner s = new Scanner(line == null ? "" : line);
			// Example: the line -controlfile "c:/my dir/q.xml" gives the two tokens -controlfile
			// and c:/my dir/q.xml.
			Pattern pattern = Pattern.compile("\"[^\"]*\"|[^ ]+");
			String token;
			while ((token = s.findInLine(pattern)) != null) {
				token = token.replaceAll("\"", "");
				fileContent.add(token);
			}

			// The count restarts here, so -user, -pass and -cms must all appear on the stdin line.
			// Copies given only on the command line no longer count toward the required three.
			ok = 0;
			for (int i = 0; i < fileContent.size(); i++) {
				String arg = fileContent.get(i);
				if (arg.equals("-user")) {
					userName = fileContent.get(++i);
					ok++;
				} else if (arg.equals("-pass")) {
					password = fileContent.get(++i);
					ok++;
				} else if (arg.equals("-cms")) {
					cms = fileContent.get(++i);
					ok++;
				} else if (arg.equals("-auth")) {
					authenticationType = fileContent.get(++i);
				} else if (arg.equals("-enableSSL")) {
					enableSSL = Boolean.valueOf(fileContent.get(++i));
				} else if (arg.equals("-certDir")) {
					certDir = fileContent.get(++i);
				} else if (arg.equals("-trustedCert")) {
					trustedCert = fileContent.get(++i);
				} else if (arg.equals("-sslCert")) {
					sslCert = fileContent.get(++i);
				} else if (arg.equals("-sslKey")) {
					sslKey = fileContent.get(++i);
				} else if (arg.equals("-passphrase")) {
					passphrase = fileContent.get(++i);
				} else if (arg.equals("-enableFips")) {
					enableFips = Boolean.valueOf(fileContent.get(++i));
				} else if (arg.equals("-controlfile")) {
					controlfile = fileContent.get(++i);
				} else if (arg.equals("-availability")) {
					availability = true;
				} else if (arg.equals("-debug")) {
					debug = true;
				} else if (arg.equals("-console")) {
					// Setting this inside the stdin pass has no effect, because stdin is read only
					// once.
					readConsole = true;
				} else if (arg.equals("-ignorestdin")) {
					readConsole = false;
				} else if (arg.equals("-help")) {
					printHelpText();
					help = true;
				} else if (arg.equals("-interval")) {
					interval = Integer.valueOf(fileContent.get(++i));
				}
			}
		}

		// The SSL settings become JVM system properties before run calls logon, which is where the
		// SDK connection is opened.
		if (enableSSL) {
			System.setProperty("businessobjects.orb.oci.protocol", "ssl");
			System.setProperty("certDir", certDir);
			System.setProperty("trustedCert", trustedCert);
			System.setProperty("sslCert", sslCert);
			System.setProperty("sslKey", sslKey);
			System.setProperty("passphrase", passphrase);
			if (enableFips) {
				System.setProperty("fips", "1");
			}
		}

		// The default calendar's zone is the JVM's local zone.
		Calendar cal = Calendar.getInstance();
		tz = cal.getTimeZone();

		// Debug lines go to stdout together with the results, so in debug mode the output is no
		// longer pure metric lines or XML.
		if (debug) {
			System.out.println("KPIScript:");
			System.out.println("  Title=\"" + KPIScript.class.getPackage().getImplementationTitle() + "\"");
			System.out.println("  Version=\"" + KPIScript.class.getPackage().getImplementationVersion() + "\"");

			File aFile = new File(".");
			try {
				System.out.println("executing in directory: " + aFile.getCanonicalPath());
			} catch (Exception e) {
				System.out.println("Exceptione is =" + e.getMessage());
			}

			System.out.println("TimeZone: " + tz.getDisplayName() + "  ID: " + tz.getID());
			System.out.println("using parameters:");
			System.out.println("  cms:         " + cms);
			System.out.println("  user:        " + userName);
			System.out.println("  password:    ******");
			System.out.println("  auth:        " + authenticationType);
			if (controlfile == null) {
				System.out.println("  controlfile: " + "<implicitly use xml controlfile from jar archive>");
			} else {
				System.out.println("  controlfile: " + controlfile);
			}
			System.out.println("  enableSSL:   " + enableSSL);
			if (enableSSL) {
				System.out.println("    certDir:     " + certDir);
				System.out.println("    trustedCert: " + trustedCert);
				System.out.println("    sslCert:     " + sslCert);
				System.out.println("    sslKey:      " + sslKey);
				System.out.println("    passphrase:  " + passphrase);
				System.out.println("    enableFips:  " + enableFips);
			}
		}

		// For example, a complete stdin line with only -console on the command line gives 3, and a
		// line missing -cms gives 2, which returns false.
		return ok == 3;
	}

	/**
	 * prints the help text
	 */
	private static void printHelpText() {
		// Printing help does not stop a run on its own. run skips logon only when this method
		// returns false, and the help flag only suppresses the Invalid Input document.
		System.out.println("Connects to a Business Objects Enterprise system using the BOE SDK and executes");
		System.out.println("a set of CMS queries defined in a input XML file. The KPIScript.jar ");
		System.out.println("");
		System.out.println("java -jar KPIScript.jar -cms <CMS name> -user <user name> -pass <password>");
		System.out.println("  [-auth <auth type>] [-controlfile <filepath>] [-availability]-help");
		System.out.println("  [-debug] [-console] [-igonrestdin] [-help]");
		System.out.println("  [-enableSSL <boolval>] [-certDir <SSLdir>]");
		System.out.println("  [-trustedCert < file>] [-sslCert < file>]");
		System.out.println("  [-sslKey < file>] [-passphrase < file>] [-enableFips <boolval>]");
		System.out.println("  [-interval <hours>]");
		System.out.println("");
		System.out.println("  -cms <CMS name>    name of Central Management Server (CMS).");
		System.out.println("                     example: -cms cmshost.example:6400");
		System.out.println("  -user <user name>  name of the user to logon to CMS.");
		System.out.println("                     example: -user Support");
		System.out.println("  -pass <password>   password of the user to logon to CMS.");
		System.out.println("                     example: -pass abc123");
		System.out.println("  -auth <auth type>  authentication type to logon to CMS.");
		System.out.println("                     values: secEnterprise|secWindowsNT|secWinAD|secSARR3");
		System.out.println("                     default: secEnterprise");
		System.out.println("                     example: -auth secSAPR3");
		System.out.println("  -controlfile <filepath>  allows to specify an XML controlfile via its");
		System.out.println("                     absolute path. If this option is not given the XML");
		System.out.println("                     control file is taken from the KPIScript.jar and");
		System.out.println("                     depending on the BOE system version (3.x or 4.x)");
		System.out.println("                     KPIQuery_3X.xml or KPIQuery_4X.xml are used.");
		System.out.println("                     example:");
		System.out.println("                       -controlfile \"c:/SAP BusinessObjects/myKPIQuery.xml\"");
		System.out.println("  -availability      triggers to use the XML controlfile");
		System.out.println("                     AvailybilityQuery_3X.xml from within the KPIScript.jar.");
		System.out.println("                     This is supposed to be used to produce BOE server");
		System.out.println("                     availability metrics for BOE versions < 4.0. This");
		System.out.println("                     option is only allowed to be used on BOE systems with");
		System.out.println("                     version 3.X. The option -controlfile overwrites the");
		System.out.println("                     option -availability.");
		System.out.println("  -debug             print additional debug information to stdout.");
		System.out.println("                     note: the resulting output is no valid Introscope");
		System.out.println("                     metric format any longer.");
		System.out.println("  -console           triggers to read parameters from stdin stream.");
		System.out.println("                     Typical command line then looks like:");
		System.out.println("                     java -jar KPIScript.jar -console");
		System.out.println("  -ignorestdin       triggers to ignore a previous given -console parameter.");
		System.out.println("                     Typically used for debugging KPIScript executed via");
		System.out.println("                     SolMan OS command interface if -console was used.");
		System.out.println("  -help              Print this list.");

		System.out.println("  -enableSSL <boolval>  allows to communication SSL encrypted with CMS.");
		System.out.println("                     All other SSL related parameters (listed below) are");
		System.out.println("                     only relevant if this parameter is set to true.");
		System.out.println("                     values: true|false");
		System.out.println("                     default: false");
		System.out.println("  -certDir <SSLdir>  Directory path where all SSL related files (listed");
		System.out.println("                     below) are located.");
		System.out.println("                     example: -certDir \"c:/SSL directory\"");
		System.out.println("                     The user executing the KPIScript needs read permission.");
		System.out.println("  -trustedCert < file>  name of file holding trusted authority description.");
		System.out.println("                     The file must be located within <SSL dir>.");
		System.out.println("                     example: -trustedCert cacert.der");
		System.out.println("  -sslCert < file>    name of file holding the SSL client certificate.");
		System.out.println("                     The file must be located within <SSL dir>.");
		System.out.println("                     example: -sslCert clientcert.der");
		System.out.println("  -sslKey < file>     name of file holding the SSL client key.");
		System.out.println("                     The file must be located within <SSL dir>.");
		System.out.println("                     example: -sslKey client.key");
		System.out.println("  -passphrase < file>  name of file holding the SSL key passphrase.");
		System.out.println("                     The file must be located within <SSL dir>.");
		System.out.println("                     example: -passphrase passphrase.txt");
		System.out.println("  -enableFips <boolval>\t trigger FIPS compliant encoding.");
		System.out.println("                     values: true|false");
		System.out.println("                     default: false");
		System.out.println("  -interval <integer> set the tracing hours before.");
		System.out.println("                      values: int(Hour)");
		System.out.println("                      default: 1");

		System.out.println("");
		System.out.println("The control XML file needs to have the following structure (there");
		System.out.println("is no XML schema because the element names of the XML file are");
		System.out.println("variable.");
		System.out.println("");
		System.out.println("The root element must be named KPI and has the attributes outputformat");
		System.out.println("and name. With outputformat=\"introscope\" you can produce Introscope");
		System.out.println("metric output. Otherwise xml format output will be generated.");
		System.out.println("In case of Introscope format the name attribute defines the prefix");
		System.out.println("string that will be used to preceede all produced metric path strings.");
		System.out.println("Example: <KPI outputformat=\"introscope\" name=\"myPrefix\"> will");
		System.out.println("produce output lines like:");
		System.out.println("<metric type=\"...\" name=\"myPrefix|...\" value=\"...\" count=\"...\"");
		System.out.println("Within the KPI complex element the following type of elements are");
		System.out.println("allowed:");
		System.out.println("  <LastUpdate type=\"StringEvent\" name=\":Current Value\" value=\"\"></LastUpdate>");
		System.out.println("    This will produce one specific metric filled with the current time stamp.");
		System.out.println("    The metric name is taken from the element name \"LastUpdate\".");
		System.out.println("  <ANYNAME type=\"IntCounterNone|StringEvent\" name=\":Current Value\"");
		System.out.println("    value=\"\" count=\"1\">select CMSQUERY</ANYNAME>");
		System.out.println("    where ANYNAME is any valid XML element name (except LastUpdate,CMSQuery,KIPs)");
		System.out.println("    and CMSQUERY extends the element text to a valid CMS query string.");
		System.out.println("    In the output the CMS query result will be the value attribute text.");
		System.out.println("    The CMS query result must be convertable to an integer value if type");
		System.out.println("    IntCounterNone was used and to a string value if type StringEvent");
		System.out.println("    was used.");
		System.out.println("  <CMSQuery>select SI_ID,SI_NAME,SI_SERVER_KIND,SI_FRIENDLY_NAME,SI_DESCRIPTION,");
		System.out.println("    SI_METRICS,SI_UPDATE_TS where si_kind='Server' CMSQUERY</CMSQuery>");
		System.out.println("    where CMSQUERY extends extends the element text to a valid CMS query string.");
		System.out.println("    The result is a loop through all returned servers. The following element");
		System.out.println("    definitions that do not start with select will be used to extract data");
		System.out.println("    from nested CMS query structures. The format of those elements is:");
		System.out.println("  <ANYNAME type=\"IntCounterNone|StringEvent\" name=\":Current Value\"");
		System.out.println("    value=\"\" count=\"1\">SUBQUERY</ANYNAME>");
		System.out.println("    where SUBQUERY is either one of the simple fields in the CMSQuery");
		System.out.println("    (SI_ID,SI_NAME,SI_SERVER_KIND,SI_FRIENDLY_NAME,SI_DESCRIPTION,SI_UPDATE_TS)");
		System.out.println("    or a selection path to one single metric in the returned CMS data within");
		System.out.println("    the nested SI_METRIC structure via the syntax: ");
		System.out.println("    SI_METRICS\\SI_NAME=SECTIONNAME\\SI_METRICS\\SI_METRICS\\SI_NAME=METRICNAME\\SI_VALUE");
		System.out.println("    where SECTIONNAME is the section name within the SI_METRICS structure of the");
		System.out.println("    selected server and METRICNAME is the name of a single metroc within this");
		System.out.println("    section. SI_VALUE then forces the value of that metric to be returned.");
		System.out.println("    The selected value must match to the chosen type (integer or string).");
		System.out.println("    if SUBQUERY equals the string: calculate uptime");
		System.out.println("    and a previous selection definition was extracting the metric value for");
		System.out.println("    ISPROP_GEN_STARTTIME then an additional metric will be produced for the");
		System.out.println("    number of seconds between now and the value of ISPROP_GEN_STARTTIME.");
		System.out.println("    This is the uptime of that specific server.");
		System.out.println("  <KPIs name=\"SI_NAME\">+</KPIs>");
		System.out.println("    This element causes to add the SI_NAME of servers looped through into");
		System.out.println("    the metric path of each server specific metric output. The SI_NAME will");
		System.out.println("    be added as an Introscope path segment right after a potentially defined");
		System.out.println("    prefix. Example of a metric output:");
		System.out.println("    <metric type=\"...\" name=\"myPrefix|SI_NAME|...\" value=\"...\" count=\"...\"");
		System.out.println("    This allows to store server specific metrics separately per server.");
		System.out.println("  <KPIs name=\"SI_NAME\">-</KPIs>");
		System.out.println("    This element causes to remove the SI_NAME of servers looped through in");
		System.out.println("    processing is currently within a server loop.");
		System.out.println("  <KPIs name=\"SI_SERVER_KIND\">+</KPIs>");
		System.out.println("    Similar to <KPIs name=\"SI_NAME\">+<KPIs> but adds the server kind into the");
		System.out.println("    metric path. Both can be combined (typically to produce metric paths");
		System.out.println("    like myPrefix|serverkind|servername|metric...");
		System.out.println("  <KPIs name=\"SI_SERVER_KIND\">-</KPIs>");
		System.out.println("    Similar to <KPIs name=\"SI_NAME\"-<KPIs> but removes the server kind into.");
		System.out.println("Notes:");
		System.out.println("   All integer type metrics that would result in empty value strings will");
		System.out.println("   be completely removed from the output (as they are not Introscope format");
		System.out.println("   compliant.");
		System.out.println("   All elements with texts that do not match any of the above listed syntaxes");
		System.out.println("   will be ignored.");
		System.out.println("   In each KPI query element you can additionally add the attribute");
		System.out.println("   scale=\"<factor>\" where <factor> is a valid double number in US locale format.");
		System.out.println("   This will cause the queried KPI value to be interpreted as double value,");
		System.out.println("   multiplied by <factor> and truncated to an integer in order to make it");
		System.out.println("   Introscope compatible.");
	}

	/**
	 * this class holds information about a KPI within the queryDocument that is collected for the output.
	 */
	public class KPIInfo {
		private KPIDefinition kpiDef = null; // the KPI definition for this info
		private Object nodeValue = null; // the KPI information (as number or as string). It is valid only if the KPIDef is != null
		private NamedNodeMap attributes = null; // the NamedNodeMap of this node
		/**
		 * The empty string marks a value entry, which is the default for the two value
		 * constructors.
		 */
		private String nodeLevel = ""; // determines the level in output with + being next deeper level, - being previous upper level.
		private String infoObjectId = ""; // the id of the actual InfoObject
		private String infoObjectTitle = ""; // the title of the actual InfoObject
		private String infoObjectKind = ""; // the kind of the actual InfoObject
		/**
		 * Max, min and count are printed only when the element declares attributes with those
		 * names. Concurrency and AvgElapsedTimeSecs entries fill them in.
		 */
		private Object maxValue = ""; // the max value of this KPI
		private Object minValue = ""; // the min value of this KPI
		private int count = 1; // the count value of this KPI

		/**
		 * A closing entry has no kpiDef. The title must be the exact string used when the level
		 * was opened, because appendIntroscope trims the path by its length.
		 */
		KPIInfo(String infoObjectTitle) { // constructor for a closing for elements that correspond to an InfoObject context
			setNodeLevel(false);
			this.infoObjectTitle = infoObjectTitle;
		}

		KPIInfo(KPIDefinition kpiDef, Object value) { // constructor for a regular KPI node where a KPI value exists
			this.kpiDef = kpiDef;
			this.nodeValue = value;
		}

		KPIInfo(KPIDefinition kpiDef, Object value, Object maxValue, Object minValue, int count) { // constructor for a regular KPI node where a KPI value exists
			this.kpiDef = kpiDef;
			this.nodeValue = value;
			this.maxValue = maxValue;
			this.minValue = minValue;
			this.count = count;
		}

		/**
		 * The title stays empty here, so in metric-line mode an opening entry made this way would
		 * add only a "|" to the path.
		 */
		KPIInfo(KPIDefinition kpiDef, boolean newLevel) { // constructor for XML output for an element that does not have a value but defines XML structure.
			this.kpiDef = kpiDef;
			setNodeLevel(newLevel);
		}

		/**
		 * The Top commands pass 0 as the id, so their XML elements get id="0".
		 */
		KPIInfo(KPIDefinition kpiDef, boolean newLevel, int infoObjectId, String infoObjectTitle, String infoObjectKind) { // constructor for a node creating a new context
			this.kpiDef = kpiDef;
			setNodeLevel(newLevel);
			this.infoObjectId = String.valueOf(infoObjectId);
			this.infoObjectTitle = infoObjectTitle;
			this.infoObjectKind = infoObjectKind;
		}

		/**
		 * In XML mode the returned element is the parent for the next entry. For example, an
		 * opening InfoObject entry, a value X and a closing entry yield <InfoObject
		 * ...><X>v</X></InfoObject> and return the outer parent again. Openings and closings must
		 * balance, because closing at the root makes getParentNode return the Document, which is
		 * not an Element.
		 */
		Element appendChild(Document doc, Element parent) { // XML output: appends this KPI to the given parent and returns the element to append the next KPI to
			Element subNode = null;
			if (nodeLevel.contentEquals("+")) {
				subNode = doc.createElement(this.kpiDef.getName());
				setAttributes(subNode);
				parent.appendChild(subNode);
				return subNode;
			} else if (nodeLevel.contentEquals("-")) {
				subNode = (Element) parent.getParentNode();
				return subNode;
			} else {
				subNode = doc.createElement(this.kpiDef.getName());
				subNode.appendChild(doc.createTextNode(this.nodeValue.toString()));
				setAttributes(subNode);
			}
			parent.appendChild(subNode);
			return parent;
		}

		/**
		 * An opening entry adds its title to the metric path and a closing entry removes it. Only
		 * value entries print a line, built as "<metric" plus getAttributes plus "/>".
		 */
		void appendIntroscope() { // Introscope output: prints this KPI as a metric line or changes the metric path
			String textIntroscope = "<metric";
			if (nodeLevel.contentEquals("+")) {
				// Every opening entry created in this class passes a KPIDefinition with null
				// attributes, so each one extends the path.
				if (kpiDef.getAttributes() == null) {
					outputPathIntroscope = outputPathIntroscope + '|' + this.infoObjectTitle;
				}
			} else if (nodeLevel.contentEquals("-")) {
				// The closing context is always the path's last segment, so its trailing "|title"
				// is removed.
				outputPathIntroscope = outputPathIntroscope.substring(0, outputPathIntroscope.length() - this.infoObjectTitle.length() - 1);
			} else {
				// skip is reset before getAttributes, which may set it when the value is empty.
				skip = false;
				textIntroscope = textIntroscope + getAttributes(kpiDef.getAttributes());
				if (!skip) {
					System.out.println(textIntroscope + "/>");
				} else {
					debug_print(" --> metric with empty value:", textIntroscope + "/>", "  ");
				}
			}
		}

		Object getValue() {
			return this.nodeValue;
		}

		/**
		 * Only entries with a non-empty id get attributes, that is, entries from the five-argument
		 * constructor. Value entries produce bare elements.
		 */
		private void setAttributes(Element kpiNode) { // setAttributes is used to set the Attributes for the XML output
			if (this.infoObjectId.length() > 0) {
				kpiNode.setAttribute("id", this.infoObjectId);
				kpiNode.setAttribute("kind", this.infoObjectKind);
				kpiNode.setAttribute("name", this.infoObjectTitle);
			}
		}

		/**
		 * The attributes are built in a fixed order (type, name, value, max, min, count), followed
		 * by any other attributes in map order. name joins the current path, the element name and
		 * the name attribute. For example, path "myPrefix|S1", element CPU and name ":Current
		 * Value" give name="myPrefix|S1|CPU:Current Value".
		 */
		private String getAttributes(NamedNodeMap attributes) { // getAttributes is used to create the Attributes string for the introscope output
			String attribute = "";
			Node namedItem;
			if (attributes == null) {
				return attribute;
			}

			namedItem = attributes.getNamedItem("type");
			if (namedItem != null) {
				attribute = attribute + ' ' + namedItem.getNodeName() + "=\"" + namedItem.getNodeValue() + '"';
			}

			namedItem = attributes.getNamedItem("name");
			if (namedItem != null) {
				attribute = attribute + ' ' + namedItem.getNodeName() + "=\"" + outputPathIntroscope + '|' + kpiDef.getName() + namedItem.getNodeValue() + '"';
			}

			namedItem = attributes.getNamedItem("value");
			if (namedItem != null) {
				// With scale, the value is read as a US-locale double after commas become dots,
				// multiplied and truncated by the int cast. For example, "12,5" with scale 10
				// gives 125, and 0.29 with scale 10 gives 2. A parse failure leaves the factor or
				// value at 0.0, so the output becomes 0.
				Node namedItemScale = attributes.getNamedItem("scale");
				if (namedItemScale != null) {
					NumberFormat nf = NumberFormat.getInstance(Locale.US);
					double scale = 0.0;
					try {
						scale = nf.parse(namedItemScale.getNodeValue()).doubleValue();
					} catch (DOMException e) {
						e.printStackTrace();
					} catch (ParseException e) {
						e.printStackTrace();
					}
					double value = 0.0;
					try {
						value = nf.parse(nodeValue.toString().replace(',', '.')).doubleValue();
					} catch (ParseException e) {
						e.printStackTrace();
					}
					// An empty value adds no value attribute and marks the line to be skipped.
					if (nodeValue.toString().isEmpty()) {
						skip = true;
					} else {
						int newValue = (int) (value * scale);
						attribute = attribute + ' ' + namedItem.getNodeName() + "=\"" + String.valueOf(newValue) + '"';
					}
				} else {
					attribute = attribute + ' ' + namedItem.getNodeName() + "=\"" + nodeValue.toString() + '"';
					// Without scale, the raw value text is copied. An empty one is still added,
					// but skip keeps the line from being printed.
					if (nodeValue.toString().isEmpty()) {
						skip = true;
					}
				}
			}

			namedItem = attributes.getNamedItem("max");
			if (namedItem != null) {
				attribute = attribute + ' ' + namedItem.getNodeName() + "=\"" + String.valueOf(maxValue) + '"';
			}

			namedItem = attributes.getNamedItem("min");
			if (namedItem != null) {
				attribute = attribute + ' ' + namedItem.getNodeName() + "=\"" + String.valueOf(minValue) + '"';
			}

			namedItem = attributes.getNamedItem("count");
			if (namedItem != null) {
				attribute = attribute + ' ' + namedItem.getNodeName() + "=\"" + String.valueOf(count) + '"';
			}

			Node a;
			String name;

			// Every remaining attribute, such as a custom unit, is passed through with its
			// original name and value.
			for (int i = 0; i < attributes.getLength(); i++) {
				a = attributes.item(i);
				name = a.getNodeName().toLowerCase(Locale.ENGLISH);
				if (!name.contentEquals("type") && !name.contentEquals("name") && !name.contentEquals("value") && !name.contentEquals("scale") && !name.contentEquals("max") && !name.contentEquals("min")
						&& !name.contentEquals("count")) {
					attribute = attribute + ' ' + a.getNodeName() + "=\"" + a.getNodeValue() + '"';
				}
			}

			return attribute;
		}

		private void setNodeLevel(boolean openNode) {
			if (openNode) {
				this.nodeLevel = "+";
			} else {
				this.nodeLevel = "-";
			}
		}
	}

	/*
	 * this class holds information about a KPI definition within the queryDocument
	 */
	public class KPIDefinition {
		private String nodeName = ""; // the node name of this KPI
		private NamedNodeMap attributes = null; // the NamedNodeMap of this KPI

		KPIDefinition(String nodeName, NamedNodeMap attributes) { // constructor for a regular KPI
			this.nodeName = nodeName;
			this.attributes = attributes;
		}

		String getName() {
			return nodeName;
		}

		NamedNodeMap getAttributes() {
			return attributes;
		}
	}

	/**
	 * Converts a day count since 30 December 1899 with a fractional time of day. With a null zone,
	 * 25569.5 gives 25569 days and 43,200,000 ms, so 12:00 on 1 January 1970 GMT.
	 */
	public static Date convertVariantDate(double variantDate, TimeZone tz) {
		int days = (int) variantDate;

		// this calculates the fractional part of the date as MilliSeconds
		int ms = (int) Math.round((variantDate - Math.floor(variantDate)) * MS_PER_DAY);

		// if the timezone is null assume GMT; 25569 days lie between December 30, 1899 and January 1, 1970
		if (tz == null) {
			return new Date((days - 25569) * (long) MS_PER_DAY + ms);
		}

		// the variant date counts the days since December 30, 1899
		GregorianCalendar cd = new GregorianCalendar();
		// clear removes the current-time fields so that only the date set below counts. Month 11
		// is December because Calendar months start at 0.
		cd.clear();
		cd.setLenient(true);
		cd.setTimeZone(tz);
		cd.set(1899, 11, 30, 0, 0, 0);
		// Whole days and then milliseconds are added in the target zone, so the start stays at
		// local midnight across daylight-saving changes.
		cd.add(Calendar.DATE, days);
		cd.add(Calendar.MILLISECOND, ms);

		return cd.getTime();
	}

	/**
	 * Uses the first KPI element as root and handles only its element children, in document order.
	 * An element with content passes its first child's trimmed text to getKPIValues, and an empty
	 * LastUpdate element records the current time. Every other empty element is ignored. Any
	 * exception, such as a missing KPI root or an element whose first child is not text, becomes
	 * an error document.
	 */
	private void startProcess(IEnterpriseSession enterpriseSession, IInfoStore iStore, Document queryDocument) {
		try {
			Element kpi = (Element) queryDocument.getElementsByTagName("KPI").item(0);

			Node attNode = kpi.getAttributeNode("outputformat");
			if (attNode != null) {
				// The output format must be known before any output, because transformerXML checks
				// it.
				this.outputFormatIntroscope = attNode.getNodeValue().toLowerCase(Locale.ENGLISH).contentEquals("introscope");
			}

			if (this.outputFormatIntroscope) {
				attNode = kpi.getAttributeNode("name");
				if (attNode != null) {
					this.outputPathIntroscope = attNode.getNodeValue();
				}
			}

			NodeList kpiNodes = kpi.getChildNodes();

			for (int i = 0; i < kpiNodes.getLength(); i++) {
				Node node = kpiNodes.item(i);

				switch (node.getNodeType()) {

					case Node.ELEMENT_NODE:
						Element element = (Element) node;
						String nodeName = element.getTagName();
						if (element.hasChildNodes()) { // only process nodes with a child node
							getKPIValues(enterpriseSession, iStore, nodeName, element.getFirstChild().getNodeValue().trim(), element.getAttributes());
						} else {
							if (nodeName.toLowerCase(Locale.ENGLISH).contentEquals("lastupdate")) {
								Calendar lastUpdateTime = Calendar.getInstance();
								// The value is the current time as Date.toString text.
								KPIs.add(new KPIInfo(new KPIDefinition(nodeName, element.getAttributes()), lastUpdateTime.getTime().toString()));
							}
						}
						break;
				}
			}

			debug_print(" --> all CMS queries finished. Start KPI printout");

			// flush the KPIs still waiting in the buffer
			getKPIValuesFromBuffer();

			if (outputFormatIntroscope) {
				generateKPIIntroscope();
			} else {
				Document resultXML = generateKPIXML();
				transformerXML(resultXML);
			}
		} catch (Exception e) {
			Document resultXML = generateKPIErrorXML(e.getMessage());
			error = true;
			if (debug) {
				e.printStackTrace();
			}
			transformerXML(resultXML);
		}

		debug_print(" --> KPI printout finished");
	}

	/**
	 * In metric-line mode only error documents are printed. run's early "Invalid Input" document
	 * always prints, because the format flag is still false at that point.
	 */
	private void transformerXML(Document doc) {
		if (outputFormatIntroscope && (error == false)) {
			return;
		}

		try {
			TransformerFactory transfac = TransformerFactory.newInstance();
			Transformer trans = transfac.newTransformer();
			trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "NO");
			trans.setOutputProperty(OutputKeys.INDENT, "yes");

			// create string from XML tree
			StringWriter sw = new StringWriter();
			StreamResult result = new StreamResult(sw);
			DOMSource source = new DOMSource(doc);
			trans.transform(source, result);
			String xmlString = sw.toString();
			System.out.println(xmlString); // print XML
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * kpi follows the current parent, since each entry returns the element that the next entry
	 * attaches to.
	 */
	private Document generateKPIXML() {
		Document doc = getDocument();
		Element kpi = doc.createElement("KPI");
		doc.appendChild(kpi);

		for (KPIInfo kpiInfo : KPIs) {
			kpi = kpiInfo.appendChild(doc, kpi);
		}

		return doc;
	}

	private void generateKPIIntroscope() {
		for (KPIInfo kpiInfo : KPIs) {
			kpiInfo.appendIntroscope();
		}
	}

	/**
	 * Used for every failure path. The message may be null, for example from a
	 * NullPointerException.
	 */
	private Document generateKPIErrorXML(String errorText) {
		Document doc = getDocument();
		Element kpi = doc.createElement("KPI");
		doc.appendChild(kpi);

		Element error = doc.createElement("Error");
		error.appendChild(doc.createTextNode(errorText));
		kpi.appendChild(error);
		return doc;
	}

	/**
	 * An explicit path is parsed directly. Without one, a bundled resource is chosen: the
	 * availability file only when BOE_version is below 1400 (higher versions throw), otherwise the
	 * 3X file below 1400 and the 4X file from 1400 upward. External general and parameter entities
	 * are switched off for parsing.
	 */
	private Document getDocument(String filename) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// external entities are not resolved in control files
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document doc = null;
		DocumentBuilder db = dbf.newDocumentBuilder();

		if (filename != null) {
			File file = new File(filename);
			if (file != null) {
				doc = db.parse(file);
			}
		} else {
			String controlfileName;
			if (availability) {
				if (BOE_version >= 1400) {
					throw new KPIScriptException("-availability option not supported for BOE versions >= 4.0");
				}
				controlfileName = "AvailabilityQuery_3X.xml";
			} else {
				controlfileName = BOE_version < 1400 ? "KPIQuery_3X.xml" : "KPIQuery_4X.xml";
			}

			// The resource is looked up at the classpath root, so the file must be packaged at the
			// top level of the archive.
			InputStream stream = KPIScript.class.getClassLoader().getResourceAsStream(controlfileName);
			if (stream == null) {
				throw new KPIScriptException("xml controlfile named " + '"' + controlfileName + '"' + " not found in jar archive");
			}

			doc = db.parse(stream);
		}

		return doc;
	}

	/**
	 * Returns null if no builder can be configured, and callers then fail on createElement.
	 */
	private Document getDocument() {
		Document doc = null;
		try {
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			doc = docBuilder.newDocument();
		} catch (ParserConfigurationException pce) {
			pce.printStackTrace();
		}
		return doc;
	}

	/**
	 * @param s
	 *            debug output printed to stdout
	 */
	private void debug_print(String s) {
		if (debug == false) {
			return;
		}

		Calendar cal = Calendar.getInstance();
		System.out.println(cal.getTime().toString() + s);
	}

	/**
	 * @param s1
	 *            debug output printed to stdout. current time is prepended
	 * @param s2
	 *            string to be printed in next line
	 * @param s3
	 *            prefix for s2
	 */
	private void debug_print(String s1, String s2, String s3) {
		if (debug == false) {
			return;
		}

		Calendar cal = Calendar.getInstance();
		System.out.println(cal.getTime().toString() + s1);
		System.out.println(s3 + s2);
	}

	/**
	 * @param kpiName
	 *            the element name is which you want to find a subquery text
	 * @return returns the subquery text in the queryDocument based on an element named kpiName
	 */
	private String getQuery(String kpiName) {
		Element element = (Element) this.queryDocument.getDocumentElement().getElementsByTagName(kpiName).item(0);
		String query = "";
		if (element.hasChildNodes()) { // only process nodes with a child node
			query = element.getFirstChild().getNodeValue();
		}
		return query;
	}

	/**
	 * @param enterpriseSession
	 *            the BOE enterprise session
	 * @param iStore
	 *            the infostore object of the enterpriseSession
	 * @param nodeName
	 *            the name of the element within the queryDocument that needs to be processed
	 * @param nodeValue
	 *            the trimmed text of that element
	 * @param attributes
	 *            the attributes of that element
	 * @throws SDKException
	 */
	private void getKPIValues(IEnterpriseSession enterpriseSession, IInfoStore iStore, String nodeName, String nodeValue, NamedNodeMap attributes) throws SDKException {
		KPIDefinition kpiDef = new KPIDefinition(nodeName, attributes);

		if (nodeValue.toLowerCase(Locale.ENGLISH).contentEquals("+")) { // add the InfoObject ID in front of the KPI name
			String attValue = attributes.getNamedItem("name").getNodeValue();
			if (attValue.equals("SI_TITLE")) {
				this.addInfoObjectTitle = true;
			} else if (attValue.equals("SI_SERVER_KIND")) {
				this.addInfoObjectKind = true;
			}
		} else if (nodeValue.toLowerCase(Locale.ENGLISH).contentEquals("-")) { // do not add the InfoObject ID in front of the KPI name
			String attValue = attributes.getNamedItem("name").getNodeValue();
			if (attValue.equals("SI_TITLE")) {
				this.addInfoObjectTitle = false;
			} else if (attValue.equals("SI_SERVER_KIND")) {
				this.addInfoObjectKind = false;
			}
		} else if (nodeValue.toLowerCase(Locale.ENGLISH).startsWith("select count(")) { // determine KPI value directly without result buffering
			// Buffered entries refer to the current infoObjects, so they must be expanded before
			// the next query replaces it.
			getKPIValuesFromBuffer();
			debug_print(" --> Start query", nodeValue, "  ");
			// substring(6) drops the first six characters, so "SELECT COUNT(SI_ID) FROM X" is sent
			// as "select  COUNT(SI_ID) FROM X".
			this.infoObjects = iStore.query("select " + nodeValue.substring(6));
			debug_print(" <-- Query finished - result:", getKPIValueCount(), "  ");
			KPIs.add(new KPIInfo(kpiDef, getKPIValueCount()));
			// Clearing the result makes later plain texts be ignored and lets "calculate uptime"
			// take its direct branch.
			this.infoObjects = null;
		} else if (nodeValue.toLowerCase(Locale.ENGLISH).startsWith("select ")) { // determine KPI values with result to specific InfoObject buffering
			getKPIValuesFromBuffer();
			debug_print(" --> Start query", nodeValue, "  ");
			this.infoObjects = iStore.query(nodeValue);
			debug_print(" <-- Query finished - result:", getKPIValueFromProperties(this.infoObjects), "  ");
			// The select element's own name is buffered too. If nothing else is buffered before
			// the flush, that one entry emits all property values joined. Otherwise the element
			// name is looked up as a property of each InfoObject.
			KPIBufferMap.put(nodeName, kpiDef);
		} else if (nodeValue.toLowerCase(Locale.ENGLISH).equals("calculate uptime")) {
			if (this.infoObjects == null) { // determine KPI value directly
				if (cmsStart == null) {
					debug_print(" --> uptime not calculated because no CMSStartTime found");
					return;
				}
				getKPIValuesFromBuffer();
				// This is whole seconds between now and the start time, so a start two hours ago
				// gives 7200.
				long delta_t = (new Date().getTime() - cmsStart.getTime()) / 1000;
				debug_print(" --> Uptime calculated - result:", String.valueOf(delta_t), "  ");
				KPIs.add(new KPIInfo(kpiDef, String.valueOf(delta_t)));
			} else { // determine KPI value with result to specific InfoObject buffering
				KPIBufferMap.put("UPTIME", kpiDef);
			}
		} else if (nodeValue.startsWith("Concurrency")) {
			// The expected text is "Concurrency#Webi" or "Concurrency#Crystal". Other names add
			// nothing, and text without "#" throws ArrayIndexOutOfBoundsException, which
			// startProcess reports.
			String[] infoString = nodeValue.split("#");

			if (infoString[1].equals("Webi")) {
				Calendar now_cal = Calendar.getInstance();
				Date now = now_cal.getTime();
				now_cal.add(Calendar.HOUR, -interval);
				Map<Date, Integer> map = calculateConcurrency(iStore, "Webi", now_cal.getTime(), now);
				int max = maxValue(map);
				int min = minValue(map);
				int avg = avgValue(map);
				// The count is the number of 5-second slots. With interval 1 that is 722, as
				// calculateConcurrency seeds slots 0 through 721.
				int count = map.size();

				KPIs.add(new KPIInfo(kpiDef, String.valueOf(avg), String.valueOf(max), String.valueOf(min), count));
			} else if (infoString[1].equals("Crystal")) {
				Calendar now_cal = Calendar.getInstance();
				Date now = now_cal.getTime();
				now_cal.add(Calendar.HOUR, -interval);
				Map<Date, Integer> map = calculateConcurrency(iStore, "CrystalReport", now_cal.getTime(), now);
				int max = maxValue(map);
				int min = minValue(map);
				int avg = avgValue(map);
				int count = map.size();

				KPIs.add(new KPIInfo(kpiDef, String.valueOf(avg), String.valueOf(max), String.valueOf(min), count));
			}
		} else if (nodeValue.startsWith("Top")) {
			// The expected text is "Top#<n>#Success|Failed#FinishedCounter|AvgElapsedTimeSecs",
			// for example "Top#5#Failed#FinishedCounter". Any other status yields empty typeName
			// path levels.
			String[] infoString = nodeValue.split("#");

			int topNumber = Integer.parseInt(infoString[1]);
			String status = infoString[2]; // Values: Success/Failed
			Calendar now_cal = Calendar.getInstance();
			Date now = now_cal.getTime();
			now_cal.add(Calendar.HOUR, -interval);

			ArrayList<Object> topDataList = TopJobs(iStore, topNumber, status, now_cal.getTime(), now);
			// The list is empty only when the query threw an SDKException.
			if (topDataList.isEmpty()) {
				return;
			}
			ArrayList<String> infoObjectTitles = (ArrayList<String>) topDataList.get(0);
			ArrayList<String> infoObjectKinds = (ArrayList<String>) topDataList.get(1);
			HashMap<String, Integer> infoObjectFrequencies = (HashMap<String, Integer>) topDataList.get(2);
			HashMap<String, ArrayList<Long>> infoObjectDurations = (HashMap<String, ArrayList<Long>>) topDataList.get(3);

			String type = infoString[3];
			if (type.equalsIgnoreCase("FinishedCounter")) {

				for (int i = 0; i < infoObjectTitles.size(); i++) {
					String typeName = "";
					if (status.equals("Success")) {
						typeName = "SuccessfulJobs";
					} else if (status.equals("Failed")) {
						typeName = "FailedJobs";
					}

					String kind = infoObjectKinds.get(i);
					String title = infoObjectTitles.get(i);
					// The number of runs of this job name within the window.
					int value = infoObjectFrequencies.get(title);

					// Opens three nested path levels: status, kind and title. The three closing
					// entries below follow in the reverse order, because "-" removes the last
					// segment of the Introscope path.
					KPIs.add(new KPIInfo(new KPIDefinition("InfoObject", null), true, 0, typeName, ""));
					KPIs.add(new KPIInfo(new KPIDefinition("InfoObject", null), true, 0, kind, ""));
					KPIs.add(new KPIInfo(new KPIDefinition("InfoObject", null), true, 0, title, ""));
					// In metric-line mode the value lands under a path such as
					// prefix|FailedJobs|<kind>|<name[id]> followed by this element's name.
					KPIs.add(new KPIInfo(kpiDef, String.valueOf(value)));
					// Closing entries reuse the same strings, so each trims exactly the segment
					// that was added.
					KPIs.add(new KPIInfo(title));
					KPIs.add(new KPIInfo(kind));
					KPIs.add(new KPIInfo(typeName));
				}
			} else if (type.equalsIgnoreCase("AvgElapsedTimeSecs")) {
				for (int i = 0; i < infoObjectTitles.size(); i++) {
					String typeName = "";
					if (status.equals("Success")) {
						typeName = "SuccessfulJobs";
					} else if (status.equals("Failed")) {
						typeName = "FailedJobs";
					}

					String kind = infoObjectKinds.get(i);
					String title = infoObjectTitles.get(i);
					ArrayList<Long> durations = infoObjectDurations.get(title);
					// TopJobs starts each name's list with one duration, so the list is never
					// empty and the division below is safe.
					long max = Long.MIN_VALUE;
					long min = Long.MAX_VALUE;
					long total = 0;
					for (Long time : durations) {
						long value = time;
						if (value > max) {
							max = value;
						}
						if (value < min) {
							min = value;
						}
						total += value;
					}
					// This is integer division. For example, 10, 20 and 35 seconds give 65 / 3 =
					// 21.
					long avg = total / durations.size();

					KPIs.add(new KPIInfo(new KPIDefinition("InfoObject", null), true, 0, typeName, ""));
					KPIs.add(new KPIInfo(new KPIDefinition("InfoObject", null), true, 0, kind, ""));
					KPIs.add(new KPIInfo(new KPIDefinition("InfoObject", null), true, 0, title, ""));
					// count is the number of runs that were averaged.
					KPIs.add(new KPIInfo(kpiDef, String.valueOf(avg), String.valueOf(max), String.valueOf(min), durations.size()));
					KPIs.add(new KPIInfo(title));
					KPIs.add(new KPIInfo(kind));
					KPIs.add(new KPIInfo(typeName));
				}
			}
		} else {
			if (this.infoObjects == null) {
				return;
			}

			// The key is the element text, so two elements with the same text keep only the later
			// definition, in the earlier position.
			this.KPIBufferMap.put(nodeValue, kpiDef);
		}
	}

	/**
	 * @return returns the KPI value of a count() query. the KPI value is taken from the SI_AGGREGATE_COUNT attribute of the returned this.infoObjects.get(0)
	 */
	private String getKPIValueCount() {
		if (this.infoObjects == null) {
			return "";
		}

		IInfoObject infoObject = (IInfoObject) this.infoObjects.get(0);
		IProperties properties = infoObject.properties();

		IProperty property = searchProperty(properties, "SI_AGGREGATE_COUNT");
		if (property != null) {
			if (property.isContainer()) {
				properties = (IProperties) property.getValue();
				property = searchProperty(properties, "SI_ID");
			}
		}
		if (property == null) {
			return "";
		}

		return property.getValue().toString();
	}

	/**
	 * @throws SDKException
	 *             gets the requests KPI values via searching in this.infoObjects
	 */
	private void getKPIValuesFromBuffer() throws SDKException {
		IProperty serverKindProperty = null;
		if (this.KPIBufferMap.size() == 0) {
			return;
		} else if (this.KPIBufferMap.size() == 1) { // query result is single property - simple case
			for (Map.Entry<String, KPIDefinition> entry : this.KPIBufferMap.entrySet()) {
				KPIDefinition kpiDef = entry.getValue();
				KPIs.add(new KPIInfo(kpiDef, getKPIValueFromProperties(this.infoObjects)));
			}
		} else if (this.infoObjects != null) { // query result is multiple properties within loop - complicated case

			// now loop through all data from query
			Iterator<?> iterIObj = this.infoObjects.iterator();
			while (iterIObj.hasNext()) {
				String subParts[];
				IInfoObject infoObject = (IInfoObject) iterIObj.next();

				if (this.addInfoObjectKind == true) {
					IProperties properties = infoObject.properties();
					serverKindProperty = searchProperty(properties, "SI_SERVER_KIND");
					// Every object must carry SI_SERVER_KIND here. Otherwise the null property
					// throws and startProcess reports the exception.
					KPIs.add(new KPIInfo(new KPIDefinition("InfoObject", null), true, infoObject.getID(), serverKindProperty.getValue().toString(), infoObject.getKind()));
				}

				if (this.addInfoObjectTitle == true) {
					KPIs.add(new KPIInfo(new KPIDefinition("InfoObject", null), true, infoObject.getID(), infoObject.getTitle(), infoObject.getKind()));
				}

				for (Map.Entry<String, KPIDefinition> entry : this.KPIBufferMap.entrySet()) {
					String nodeValue = entry.getKey();
					KPIDefinition kpiDef = entry.getValue();

					// search for the correct property according to the queried value in nodeValue
					subParts = nodeValue.split("\\\\");
					if (subParts.length == 1) { // level 1: the element text has a simple value (e.g. SI_ID)
						// Because of the map order, UPTIME runs after the start-time path for the
						// same object only when that path was buffered first. Otherwise it uses
						// the previous object's start time.
						if (subParts[0].equals("UPTIME")) { // special treatment of the "calculate uptime" command
							if (cmsStart == null) {
								debug_print(" --> uptime not calculated because no CMSStartTime found");
								continue;
							}
							long delta_t = (new Date().getTime() - cmsStart.getTime()) / 1000;
							debug_print(" --> Uptime calculated - result:", String.valueOf(delta_t), "  ");
							KPIs.add(new KPIInfo(kpiDef, String.valueOf(delta_t)));
						} else {
							// A missing simple property emits nothing, unlike an unresolved
							// five-part path, which emits an empty value.
							IProperty property = searchProperty(infoObject.properties(), subParts[0]);
							if (property == null) {
								continue;
							}
							KPIs.add(new KPIInfo(kpiDef, property.getValue().toString()));
						}
					} else if (subParts.length == 5) { // level 5: the element text is a selection path into the nested SI_METRICS structure
						// Steps through the path: container property, then the child InfoObject
						// whose field equals the given value, then a property inside it, then
						// another child InfoObject selection, then the leaf property.
						IProperty property = searchProperty(infoObject.properties(), subParts[0]);
						if (property != null) {
							property = searchPropertyValue(property, subParts[1]);
						}
						if (property != null) {
							if (property.isContainer()) {
								property = searchProperty((IProperties) property.getValue(), subParts[2]);
							} else {
								property = null;
							}
						}
						if (property != null) {
							property = searchPropertyValue(property, subParts[3]);
						}
						if (property != null) {
							if (property.isContainer()) {
								property = searchProperty((IProperties) property.getValue(), subParts[4]);
							} else {
								property = null;
							}
						}
						// An unresolved path still emits an empty value. In Introscope output that
						// sets skip, so the metric line is not printed. Without a start time the
						// InfoObject gets no uptime.
						if (property == null) {
							if (subParts[3].equals("SI_NAME=ISPROP_GEN_STARTTIME")) {
								this.cmsStart = null;
							}
							KPIs.add(new KPIInfo(kpiDef, ""));
							continue;
						}

						if (subParts[3].equals("SI_NAME=ISPROP_GEN_STARTTIME")) {
							// The start-time metric is taken as a Double variant date. It is
							// stored for uptime and emitted as Date.toString text in the local
							// zone.
							this.cmsStart = convertVariantDate((Double) property.getValue(), this.tz);
							KPIs.add(new KPIInfo(kpiDef, this.cmsStart.toString()));
						} else {
							KPIs.add(new KPIInfo(kpiDef, property.getValue().toString()));
						}
					}
				}

				// Titles close before kinds, in reverse of the opening order, so path trimming
				// removes the last segment first.
				if (this.addInfoObjectTitle == true) { // terminate context setting for SI_TITLE
					KPIs.add(new KPIInfo(infoObject.getTitle()));
				}

				// serverKindProperty lives outside the object loop, so it holds the value just
				// read for this object.
				if (this.addInfoObjectKind == true && serverKindProperty != null) { // terminate context setting for SI_SERVER_KIND
					KPIs.add(new KPIInfo(serverKindProperty.getValue().toString()));
				}
			}
		}

		KPIBufferMap.clear();
	}

	/**
	 * @param iObjs
	 *            the InfoObjects that hold the data
	 * @return returns all property values of iObjs as a comma separated String
	 */
	private String getKPIValueFromProperties(IInfoObjects iObjs) {
		if (iObjs == null) {
			return "";
		}

		String value = "";
		String sep = "";

		Iterator<?> iterIObj = iObjs.iterator();
		while (iterIObj.hasNext()) {
			IInfoObject infoObject = (IInfoObject) iterIObj.next();
			Iterator<?> iter = infoObject.properties().keySet().iterator();
			while (iter.hasNext()) {
				IProperty property = infoObject.properties().getProperty(iter.next());
				value = value + sep + property.getValue().toString();
				sep = ", ";
			}
		}
		return value;
	}

	/**
	 * @param properties
	 *            the properties to be searched
	 * @param propertyName
	 *            the property name to search for
	 * @return determines the property within 'properties' that is equal to 'propertyName'. returns null it nothing found
	 */
	private IProperty searchProperty(IProperties properties, String propertyName) {
		IProperty property = null;
		Iterator<?> iterIB = properties.keySet().iterator();
		while (iterIB.hasNext()) {
			property = properties.getProperty(iterIB.next());

			if (propertyName.compareToIgnoreCase(CePropertyID.idToName(property.getID())) == 0) {
				return property;
			}
		}

		return null;
	}

	/**
	 * @param property
	 *            the property to be searched
	 * @param subPropertyList
	 *            the sub property selection coded into a string with the format: SI_NAME=<property name>
	 *            example input: SI_NAME=ISPROP_GEN_STARTTIME
	 * @return searches for a property with the specified value and returns the SI_INFOOBJECT. returns null if nothing could be found
	 */
	private IProperty searchPropertyValue(IProperty property, String subPropertyList) {
		if (property.isContainer() == false) {
			return null;
		}

		IProperties properties = (IProperties) property.getValue();

		// "SI_NAME=X" splits into two parts. "A=B=C" gives three and "SI_NAME=" gives one, since
		// trailing empty strings are dropped, so both return null.
		String[] subParts = subPropertyList.split("\\=");
		if (subParts.length != 2) {
			return null;
		}

		IProperty SI_INFOOBJECT;
		Iterator<?> iterProp = properties.keySet().iterator();
		while (iterProp.hasNext()) {
			SI_INFOOBJECT = properties.getProperty(iterProp.next());

			if (SI_INFOOBJECT.isContainer() == true) {
				property = searchProperty((IProperties) SI_INFOOBJECT.getValue(), subParts[0]);
				if (property != null) {
					// The comparison is exact and case-sensitive against the field value's string
					// form.
					if (subParts[1].contentEquals(property.getValue().toString())) { // found a matching search property

						return SI_INFOOBJECT;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Pages through finished instances of one kind in the window and keeps the start and duration
	 * of runs with status 1 or 3, the codes TopJobs uses for Success and Failed. It then counts,
	 * per 5-second slot, how many runs were active. On an SDKException the partial map is
	 * returned, which is empty when the first query fails, because slots are seeded only after
	 * querying.
	 */
	public Map<Date, Integer> calculateConcurrency(IInfoStore iStore, String objtype, Date timeFrom, Date timeTo) {
		Map<Date, Integer> map = new HashMap<Date, Integer>();
		Date[] jobTime = new Date[] {};
		long[] jobDuration = new long[] {};
		int index = 0;
		IInfoObjects objects;

		// SimpleDateFormat formats in the local zone, so the shift below makes the strings show
		// UTC wall-clock time. For example, 12:00 local at UTC+2 without daylight saving becomes
		// "10:00:00".
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		// shift the local times by the zone and DST offset for the CMS query
		Calendar cal = Calendar.getInstance();
		cal.setTime(timeFrom);
		// Subtracts the local zone plus DST offset, so the query strings match the server-side
		// time values. Example: UTC+5:30 gives a shift of 19800000 ms, 5 hours 30 minutes.
		cal.add(Calendar.MILLISECOND, -(cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)));
		String from = df.format(cal.getTime());
		cal.setTime(timeTo);
		cal.add(Calendar.MILLISECOND, -(cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)));
		String to = df.format(cal.getTime());

		try {

			String query = "SELECT TOP 10000 SI_STARTTIME, SI_ENDTIME, SI_SCHEDULE_STATUS, SI_SCHEDULEINFO.SI_MACHINE_USED FROM CI_INFOOBJECTS WHERE SI_UPDATE_TS >= '" + from + "' AND SI_STARTTIME >= '"
					+ from + "' AND SI_ENDTIME <= '" + to + "' AND SI_KIND = '" + objtype + "' AND SI_INSTANCE = 1 ORDER BY SI_ID ASC";

			objects = iStore.query(query);
			// The arrays are sized to the page, but only index entries are filled, because failed
			// status checks or missing times skip a row.
			jobTime = new Date[objects.size()];
			jobDuration = new long[objects.size()];
			for (int i = 0; i < objects.size(); i++) {
				IInfoObject info = (IInfoObject) objects.get(i);
				int status = ((Integer) info.properties().getProperty(CePropertyID.SI_SCHEDULE_STATUS).getValue()).intValue();
				if ((status == 1) || (status == 3)) {
					DateFormat dfGUI = new SimpleDateFormat("EEE MMM d HH:mm:ss z yyyy");

					long duration = 0L;
					Date start = null;
					Date end = null;

					IProperty propertyStart = info.properties().getProperty(CePropertyID.SI_STARTTIME);
					if (propertyStart != null) {

						start = (Date) propertyStart.getValue();
						IProperty propertyEnd = info.properties().getProperty(CePropertyID.SI_ENDTIME);
						if (propertyEnd != null) {
							end = (Date) propertyEnd.getValue();
							duration = (end.getTime() - start.getTime()) / 1000L;

							jobTime[index] = start;
							jobDuration[index] = duration;

							index++;
						}
					}
				}
			}
			int count = index;

			// A full page of 10000 triggers the next page with SI_ID above the last one. The
			// ascending order keeps the largest ID last, and the loop ends once a page comes back
			// short.
			while (objects.size() >= 10000) {
				IInfoObject objInfo = (IInfoObject) objects.get(objects.size() - 1);
				int id = objInfo.getID();

				String nextQuery = "SELECT TOP 10000 SI_STARTTIME, SI_ENDTIME, SI_SCHEDULE_STATUS, SI_SCHEDULEINFO.SI_MACHINE_USED FROM CI_INFOOBJECTS WHERE SI_UPDATE_TS >= '" + from + "' AND SI_STARTTIME >= '"
						+ from + "' AND SI_ENDTIME <= '" + to + "' AND SI_KIND = '" + objtype + "' AND SI_INSTANCE = 1 AND SI_ID > " + id + " ORDER BY SI_ID ASC";
				objects = iStore.query(nextQuery);

				// The arrays grow by the page size while keeping the first count valid entries,
				// and index continues from there.
				Date[] tempTime = new Date[count + objects.size()];
				System.arraycopy(jobTime, 0, tempTime, 0, count);
				jobTime = tempTime;

				long[] tempDuration = new long[count + objects.size()];
				System.arraycopy(jobDuration, 0, tempDuration, 0, count);
				jobDuration = tempDuration;

				for (int i = 0; i < objects.size(); i++) {
					IInfoObject info = (IInfoObject) objects.get(i);
					int status = ((Integer) info.properties().getProperty(CePropertyID.SI_SCHEDULE_STATUS).getValue()).intValue();
					if ((status == 1) || (status == 3)) {
						long duration = 0L;
						Date start = null;
						Date end = null;

						IProperty propertyStart = info.properties().getProperty(CePropertyID.SI_STARTTIME);
						if (propertyStart != null) {

							start = (Date) propertyStart.getValue();
							IProperty propertyEnd = info.properties().getProperty(CePropertyID.SI_ENDTIME);
							if (propertyEnd != null) {
								end = (Date) propertyEnd.getValue();
								duration = (end.getTime() - start.getTime()) / 1000L;
								jobTime[index] = start;
								jobDuration[index] = duration;

								index++;
							}
						}
					}
				}
				count = index;
			}
			// Only the first count entries are read below, so the extra length is unused.
			Date[] newJobTime = new Date[count + objects.size()];
			System.arraycopy(jobTime, 0, newJobTime, 0, count);
			jobTime = newJobTime;

			long[] newJobDuration = new long[count + objects.size()];
			System.arraycopy(jobDuration, 0, newJobDuration, 0, count);
			jobDuration = newJobDuration;

			long minTime = timeFrom.getTime() / 1000L;
			long maxTime = timeTo.getTime() / 1000L;

			int dt = 5;
			// For a one-hour window, num is 3600 / 5 + 1 = 721, and the inclusive loop seeds 722
			// zero slots.
			int num = (int) ((maxTime - minTime) / dt) + 1;
			for (int i = 0; i <= num; i++) {
				map.put(new Date((minTime + dt * i) * 1000L), Integer.valueOf(0));
			}

			for (int i = 0; i < count; i++) {

				// The start slot is the first boundary strictly after the run starts, and the end
				// slot is the last boundary at or before it ends. With minTime 1000, a start at
				// 1012 and 20 s duration, slots 3 to 6 (1015 through 1030) each gain 1. A 3-second
				// run starting at 1011 gives start 3 and end 2 and is not counted.
				int start = (int) ((jobTime[i].getTime() / 1000L - minTime) / dt) + 1;
				int end = (int) ((jobTime[i].getTime() / 1000L + jobDuration[i] - minTime) / dt);

				for (int j = start; j <= end; j++) {
					Date date = new Date((minTime + dt * j) * 1000L);
					// Slots outside the seeded range are created on demand.
					if (map.containsKey(date) == false) {
						map.put(date, Integer.valueOf(0));
					}
					int value = map.get(date);
					value++;
					map.put(date, Integer.valueOf(value));
				}
			}
		} catch (SDKException e) {
			e.printStackTrace();
		}
		return map;
	}

	/**
	 * Starts at 0, so an empty map returns 0. Slot counts are never negative.
	 */
	public int maxValue(Map<Date, Integer> conMap) {
		int max = 0;
		Iterator<Integer> iterator = conMap.values().iterator();
		while (iterator.hasNext()) {
			int value = iterator.next();

			if (value > max) {
				max = value;
			}
		}
		return max;
	}

	public int minValue(Map<Date, Integer> conMap) {
		// Starts at Integer.MAX_VALUE. An empty map, left by a failed query, returns 0.
		int min = Integer.MAX_VALUE;
		Iterator<Integer> iterator = conMap.values().iterator();
		while (iterator.hasNext()) {
			int value = iterator.next();

			if (value < min) {
				min = value;
			}
		}
		return conMap.isEmpty() ? 0 : min;
	}

	public int avgValue(Map<Date, Integer> conMap) {
		int total = 0;
		Iterator<Integer> iterator = conMap.values().iterator();
		while (iterator.hasNext()) {
			int value = iterator.next();

			total += value;
		}
		// Integer average over every slot, including the seeded zero slots. Example: 722 slots
		// with a total of 361 gives 0. An empty map, left by a failed query, returns 0.
		return conMap.isEmpty() ? 0 : total / conMap.values().size();
	}

	/**
	 * Returns four entries in fixed positions: 0 holds the job names, 1 the kinds, 2 the frequency
	 * per name and 3 the list of durations per name. The caller casts by position. If the query
	 * throws, the list is returned empty and the caller reports no top jobs.
	 */
	public ArrayList<Object> TopJobs(IInfoStore iStore, int topNumber, String status, Date timeFrom, Date timeTo) {
		ArrayList<Object> results = new ArrayList<Object>();

		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		// shift the local times by the zone and DST offset for the CMS query
		Calendar cal = Calendar.getInstance();
		cal.setTime(timeFrom);
		cal.add(Calendar.MILLISECOND, -(cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)));
		String from = df.format(cal.getTime());
		cal.setTime(timeTo);
		cal.add(Calendar.MILLISECOND, -(cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)));
		String to = df.format(cal.getTime());

		// Statuses other than Success or Failed query with 0.
		int scheduleStatus = 0;
		if (status.equals("Success")) {
			scheduleStatus = 1;
		} else if (status.equals("Failed")) {
			scheduleStatus = 3;
		}

		try {

			// The descending SI_ID order lists the newest instances first, so the first topNumber
			// distinct names met are the ones chosen. Only one page of up to 10000 rows is read.
			String query = "SELECT TOP 10000 SI_NAME, SI_KIND, SI_STARTTIME, SI_ENDTIME, SI_SCHEDULE_STATUS, SI_NEW_JOB_ID FROM CI_INFOOBJECTS WHERE SI_UPDATE_TS >= '" + from + "' AND SI_STARTTIME >= '" + from
					+ "' AND SI_ENDTIME <= '" + to + "' AND SI_SCHEDULE_STATUS = '" + scheduleStatus + "' AND SI_INSTANCE = 1 ORDER BY SI_ID DESC";

			IInfoObjects objects = iStore.query(query);
			int index = 0;
			ArrayList<String> jobNames = new ArrayList<String>();
			ArrayList<String> jobTypes = new ArrayList<String>();
			HashMap<String, Integer> jobFrequency = new HashMap<String, Integer>();
			HashMap<String, ArrayList<Long>> jobDurations = new HashMap<String, ArrayList<Long>>();

			for (int i = 0; i < objects.size(); i++) {
				IInfoObject info = (IInfoObject) objects.get(i);
				IProperties properties = info.properties();

				// For example, a job titled Sales with SI_NEW_JOB_ID 42 becomes "Sales[42]". A
				// missing SI_NEW_JOB_ID throws a NullPointerException that this catch does not
				// handle, so it reaches startProcess.
				String jobName = info.getTitle() + "[" + properties.getProperty("SI_NEW_JOB_ID").getValue().toString() + "]";

				// New names are accepted only while fewer than topNumber names exist. Runs of
				// names first seen after that are dropped, while runs of names already accepted
				// keep counting.
				if (jobFrequency.containsKey(jobName) == false && index < topNumber) {
					long duration = 0L;
					Date start = null;
					Date end = null;

					IProperty propertyStart = properties.getProperty(CePropertyID.SI_STARTTIME);
					IProperty propertyEnd = properties.getProperty(CePropertyID.SI_ENDTIME);
					// A row missing either time is recorded with duration 0.
					if (propertyStart != null && propertyEnd != null) {
						start = (Date) propertyStart.getValue();
						end = (Date) propertyEnd.getValue();
						duration = (end.getTime() - start.getTime()) / 1000L;
					}

					jobNames.add(jobName);
					jobTypes.add(info.getKind());
					jobFrequency.put(jobName, 1);
					ArrayList<Long> tempList = new ArrayList<Long>();
					tempList.add(duration);
					jobDurations.put(jobName, tempList);
					index++;
				} else if (jobFrequency.containsKey(jobName) == true) {
					jobFrequency.put(jobName, jobFrequency.get(jobName) + 1);

					long duration = 0L;
					Date start = null;
					Date end = null;

					IProperty propertyStart = properties.getProperty(CePropertyID.SI_STARTTIME);
					IProperty propertyEnd = properties.getProperty(CePropertyID.SI_ENDTIME);
					if (propertyStart != null && propertyEnd != null) {
						start = (Date) propertyStart.getValue();
						end = (Date) propertyEnd.getValue();
						duration = (end.getTime() - start.getTime()) / 1000L;
					}

					ArrayList<Long> tempList = jobDurations.get(jobName);
					tempList.add(duration);
					jobDurations.put(jobName, tempList);
				}
			}
			// The insertion order matches the positional casts in getKPIValues.
			results.add(jobNames);
			results.add(jobTypes);
			results.add(jobFrequency);
			results.add(jobDurations);

		} catch (SDKException e) {
			e.printStackTrace();
		}
		return results;
	}
}
