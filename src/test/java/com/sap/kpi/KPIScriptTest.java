/*
 * Runs KPIScript end to end against repository XML files that cms.Repository reads, checking input
 * errors, XML and introscope output, SSL options, job statistics, the built-in control files and
 * the program-object entry point. Each test first writes a repository through repository() or
 * twoServers(), which point the cms.repository system property at it, and usually a control file
 * through controlFile(). It then calls run() or output(), which capture everything printed to
 * System.out. Assertions search that text for fragments, so they depend on exact metric names and
 * attribute order. Times in the data are built relative to the current clock in UTC, so the uptime
 * check accepts a range rather than one value.
 */
package com.sap.kpi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.crystaldecisions.sdk.framework.CrystalEnterprise;
import com.crystaldecisions.sdk.framework.IEnterpriseSession;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;

/**
 * Runs KPIScript.main as a user does, on a repository file of the stand-in CMS (stubs/).
 */
public class KPIScriptTest {
	/**
	 * run(String) splits arguments on single spaces, so none of these values may contain a space;
	 * admin with password secret is the user that repository() writes.
	 */
	static final String LOGON = "-cms localhost:6400 -user admin -pass secret";
	/**
	 * The paths with backslashes follow the nesting that server() and metric() write, SI_METRICS,
	 * then the container named ISGeneralAdminMetrics, then the metric's SI_VALUE; Memory's scale
	 * of 100 turns 2.75 into 275 in introscope output, while XML output keeps 2.75.
	 */
	static final String SERVER_KPIS = "<KPIs name=\"SI_SERVER_KIND\">+</KPIs><KPIs name=\"SI_TITLE\">+</KPIs>"
			+ "<Servers>select SI_ID, SI_NAME, SI_SERVER_KIND, SI_METRICS from CI_SYSTEMOBJECTS where SI_KIND='Server' order by SI_ID</Servers>"
			+ "<Name type=\"StringEvent\" name=\":Current Value\" value=\"\">SI_NAME</Name>"
			+ "<StartTime type=\"StringEvent\" name=\":Current Value\" value=\"\">SI_METRICS\\SI_NAME=ISGeneralAdminMetrics\\SI_METRICS\\SI_NAME=ISPROP_GEN_STARTTIME\\SI_VALUE</StartTime>"
			+ "<Memory type=\"IntCounterNone\" name=\":Current Value\" value=\"\" scale=\"100\">SI_METRICS\\SI_NAME=ISGeneralAdminMetrics\\SI_METRICS\\SI_NAME=MEMORY\\SI_VALUE</Memory>"
			+ "<Uptime type=\"IntCounterNone\" name=\":Current Value\" value=\"\">calculate uptime</Uptime>"
			+ "<Users type=\"IntCounterNone\" name=\":Current Value\" value=\"\">select count(SI_ID) from CI_SYSTEMOBJECTS where SI_KIND='User'</Users>"
			+ "<KPIs name=\"SI_TITLE\">-</KPIs><KPIs name=\"SI_SERVER_KIND\">-</KPIs>";

	/**
	 * Gives each test its own directory, deleted afterwards, for repository, control and
	 * certificate files.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void utc() {
		// instance() formats times with the default zone while cms.Repository parses them as UTC;
		// without this the instances' start and end times would shift by the local offset.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
	}

	@After
	public void clearSSL() {
		// System properties outlive a test, so any left by the SSL options would send every later
		// logon in the JVM through the SSL file checks of cms.Repository.logon.
		for (String key : new String[] { "businessobjects.orb.oci.protocol", "certDir", "trustedCert", "sslCert", "sslKey", "passphrase", "fips" }) {
			System.clearProperty(key);
		}
	}

	/**
	 * writes a repository with the users admin (password secret) and guest, and the given objects
	 */
	void repository(int version, String objects) throws IOException {
		// newFile picks a fresh name, so each call gives a new repository, and the last call wins
		// because logon reads cms.repository each time.
		File file = folder.newFile();
		// Exactly two User objects, admin and guest, which is why tests expect a Users count of 2.
		write(file, "<CMS name=\"localhost:6400\" version=\"" + version + "\">" + "<InfoObject table=\"CI_SYSTEMOBJECTS\" password=\"secret\"><SI_ID>1</SI_ID><SI_NAME>admin</SI_NAME><SI_KIND>User</SI_KIND></InfoObject>"
				+ "<InfoObject table=\"CI_SYSTEMOBJECTS\" password=\"\"><SI_ID>2</SI_ID><SI_NAME>guest</SI_NAME><SI_KIND>User</SI_KIND></InfoObject>" + objects + "</CMS>");
		System.setProperty("cms.repository", file.getPath());
	}

	/**
	 * two servers of kind cms and jobserver whose start time lies one hour back; only the first
	 * has the MEMORY metric
	 */
	void twoServers(String title1, String title2, String objects) throws IOException {
		// The start time counts days: 25569 plus the fractional days since the epoch of one hour
		// ago; with a clock of 90000000 ms that is 25569 + 86400000 / 86400000 = 25570.0;
		// testXMLOutput expects an uptime of 3599 to 3660 seconds from it.
		String startTime = metric("ISPROP_GEN_STARTTIME", String.valueOf(25569 + (System.currentTimeMillis() - 3600000L) / 86400000.0));
		// Only server 11 gets MEMORY, so testIntroscopeOutput expects no Memory metric for the
		// second server.
		repository(1400, server(11, "cms", title1, startTime + metric("MEMORY", "2.75")) + server(12, "jobserver", title2, startTime) + objects);
	}

	/**
	 * an instance that ran from startMinutes to endMinutes before now
	 */
	static String instance(int id, String title, String kind, int status, int jobId, int startMinutes, int endMinutes) {
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long now = System.currentTimeMillis();
		// endMinutes * 60000L multiplies in long; SI_UPDATE_TS reuses the end time.
		String end = utc.format(new Date(now - endMinutes * 60000L));
		return "<InfoObject table=\"CI_INFOOBJECTS\"><SI_ID>" + id + "</SI_ID><SI_NAME>" + title + "</SI_NAME><SI_KIND>" + kind + "</SI_KIND><SI_INSTANCE>1</SI_INSTANCE><SI_SCHEDULE_STATUS>" + status
				+ "</SI_SCHEDULE_STATUS><SI_NEW_JOB_ID>" + jobId + "</SI_NEW_JOB_ID><SI_STARTTIME>" + utc.format(new Date(now - startMinutes * 60000L)) + "</SI_STARTTIME><SI_ENDTIME>" + end
				+ "</SI_ENDTIME><SI_UPDATE_TS>" + end + "</SI_UPDATE_TS></InfoObject>";
	}

	static String server(int id, String kind, String title, String metrics) {
		// cms.Repository.read turns an element with child elements into a container, so this
		// yields SI_METRICS, then S1, then SI_METRICS holding the metrics; with an empty metrics
		// string the inner SI_METRICS becomes an empty string, so the server has no start time.
		return "<InfoObject table=\"CI_SYSTEMOBJECTS\"><SI_ID>" + id + "</SI_ID><SI_NAME>" + title + "</SI_NAME><SI_KIND>Server</SI_KIND><SI_SERVER_KIND>" + kind
				+ "</SI_SERVER_KIND><SI_METRICS><S1><SI_NAME>ISGeneralAdminMetrics</SI_NAME><SI_METRICS>" + metrics + "</SI_METRICS></S1></SI_METRICS></InfoObject>";
	}

	static String metric(String name, String value) {
		// The element's tag and its SI_NAME are the same, so a path step SI_NAME=name can find it.
		return "<" + name + "><SI_NAME>" + name + "</SI_NAME><SI_VALUE>" + value + "</SI_VALUE></" + name + ">";
	}

	String controlFile(String name, String outputformat, String kpis) throws IOException {
		File file = new File(folder.getRoot(), name);
		// The root name BOE is the first segment of every expected introscope metric name, as in
		// BOE|Users.
		write(file, "<KPI outputformat=\"" + outputformat + "\" name=\"BOE\"><LastUpdate type=\"StringEvent\" name=\":Current Value\" value=\"\"></LastUpdate>" + kpis + "</KPI>");
		// The name may contain a space, as testConsoleAndDebug uses.
		return file.getPath();
	}

	static void write(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Unlike Runnable, lets the lambdas throw checked exceptions.
	 */
	interface Job {
		void run() throws Exception;
	}

	/**
	 * @return what the job prints, with stdin as standard input
	 */
	static String output(String stdin, Job job) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream systemOut = System.out;
		InputStream systemIn = System.in;
		// Autoflush makes each println reach the buffer before it is read.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		System.setIn(new ByteArrayInputStream(stdin.getBytes(StandardCharsets.UTF_8)));
		// The finally restores both streams even when the job throws, so later tests print to the
		// real console again.
		try {
			job.run();
		} finally {
			System.setOut(systemOut);
			System.setIn(systemIn);
		}
		return out.toString("UTF-8");
	}

	static String run(String stdin, final String... args) throws Exception {
		return output(stdin, () -> KPIScript.main(args));
	}

	static String run(String args) throws Exception {
		// Arguments containing spaces need the varargs form instead.
		return run("", args.split(" "));
	}

	static int number(String output, String regex) {
		Matcher matcher = Pattern.compile(regex).matcher(output);
		// On no match the failure message shows the whole output; group 1 must hold the digits.
		assertTrue(regex + " in " + output, matcher.find());
		return Integer.parseInt(matcher.group(1));
	}

	@Test
	public void testHelpAndInputErrors() throws Exception {
		repository(1400, "");
		String help = run("-help");
		assertTrue(help.contains("java -jar KPIScript.jar -cms <CMS name> -user <user name> -pass <password>"));
		assertFalse(help.contains("<Error>"));
		// No -pass value is given here.
		assertTrue(run("-cms localhost:6400 -user admin").contains("<Error>Invalid Input</Error>"));
		assertTrue(run("-cms localhost:6400 -user admin -pass wrong").contains("<Error>Logon failed: user name or password is not valid</Error>"));
		// Misspelling FROM keeps the query from matching the SELECT pattern of cms.Repository,
		// which throws the error expected below.
		String badQuery = controlFile("bad.xml", "introscope", "<Servers>select SI_NAME form CI_SYSTEMOBJECTS</Servers>");
		assertTrue(run(LOGON + " -controlfile " + badQuery).contains("<Error>query cannot be read: select SI_NAME form CI_SYSTEMOBJECTS</Error>"));
	}

	@Test
	public void testXMLOutput() throws Exception {
		twoServers("host1.CentralManagementServer", "host2.AdaptiveJobServer", "");
		String output = run(LOGON + " -controlfile " + controlFile("kpi.xml", "xml", SERVER_KPIS));
		assertTrue(output, output.contains("<LastUpdate>"));
		// Each server is expected under both its kind and its name.
		assertTrue(output.contains("<InfoObject id=\"11\" kind=\"Server\" name=\"cms\">"));
		assertTrue(output.contains("<InfoObject id=\"11\" kind=\"Server\" name=\"host1.CentralManagementServer\">"));
		assertTrue(output.contains("<Name>host1.CentralManagementServer</Name>"));
		assertTrue(output.contains("<Memory>2.75</Memory>"));
		assertTrue(output.contains("<InfoObject id=\"12\" kind=\"Server\" name=\"jobserver\">"));
		assertTrue(output.contains("<Name>host2.AdaptiveJobServer</Name>"));
		int uptime = number(output, "<Uptime>(\\d+)</Uptime>");
		assertTrue(String.valueOf(uptime), uptime >= 3599 && uptime <= 3660);
		// The Users query is a COUNT over the two User objects.
		assertEquals(2, number(output, "<Users>(\\d+)</Users>"));
	}

	@Test
	public void testIntroscopeOutput() throws Exception {
		// Server 13 has an empty metrics string, so it is expected to get a Name metric but no
		// Uptime.
		twoServers("host1.CentralManagementServer", "host2.AdaptiveJobServer", server(13, "webi", "host3.WebIntelligenceProcessingServer", ""));
		String output = run(LOGON + " -controlfile " + controlFile("kpi.xml", "introscope", SERVER_KPIS));
		assertTrue(output, output.contains("<metric type=\"StringEvent\" name=\"BOE|LastUpdate:Current Value\" value=\""));
		assertTrue(output.contains("<metric type=\"StringEvent\" name=\"BOE|cms|host1.CentralManagementServer|Name:Current Value\" value=\"host1.CentralManagementServer\"/>"));
		assertTrue(output.contains("<metric type=\"IntCounterNone\" name=\"BOE|cms|host1.CentralManagementServer|Memory:Current Value\" value=\"275\"/>"));
		assertTrue(output.contains("name=\"BOE|jobserver|host2.AdaptiveJobServer|Uptime:Current Value\""));
		assertFalse(output.contains("host2.AdaptiveJobServer|Memory"));
		assertTrue(output.contains("name=\"BOE|webi|host3.WebIntelligenceProcessingServer|Name:Current Value\""));
		assertFalse(output.contains("host3.WebIntelligenceProcessingServer|Uptime"));
		assertTrue(output.contains("<metric type=\"IntCounterNone\" name=\"BOE|Users:Current Value\" value=\"2\"/>"));
	}

	@Test
	public void testConsoleAndDebug() throws Exception {
		twoServers("host1.CentralManagementServer", "host2.AdaptiveJobServer", "");
		String controlFile = controlFile("my kpi.xml", "introscope", SERVER_KPIS);
		// The logon options arrive as one argument with quoted values and a control file path
		// containing a space, followed by -console; the expected Users metric shows they were
		// read.
		String output = run("-cms localhost:6400 -user \"admin\" -pass secret -controlfile \"" + controlFile + "\"", "-console");
		assertTrue(output, output.contains("name=\"BOE|Users:Current Value\" value=\"2\""));
		output = run("", ("-console -ignorestdin -debug " + LOGON).split(" "));
		// The debug listing is expected to show the CMS name but mask the password.
		assertTrue(output, output.contains("  cms:         localhost:6400"));
		assertTrue(output.contains("  password:    ******"));
		assertFalse(output.contains("secret"));
	}

	@Test
	public void testSSLLogon() throws Exception {
		twoServers("host1.CentralManagementServer", "host2.AdaptiveJobServer", "");
		String controlFile = controlFile("kpi.xml", "introscope", SERVER_KPIS);
		File certDir = folder.newFolder("ssl");
		// Only readability of these files is checked by cms.Repository.logon, so their contents
		// are just their names.
		String ssl = " -enableSSL true -certDir " + certDir + " -trustedCert ca.der -sslCert client.der -sslKey client.key -passphrase pass.txt -enableFips true";
		for (String name : new String[] { "ca.der", "client.der", "client.key" }) {
			write(new File(certDir, name), name);
		}
		String output = run(LOGON + " -controlfile " + controlFile + ssl);
		// cms.Repository.logon checks trustedCert, sslCert, sslKey and passphrase in that order,
		// so the three written files pass and the missing pass.txt fails first.
		assertTrue(output, output.contains("<Error>SSL logon refused: passphrase file " + new File(certDir, "pass.txt") + " cannot be read</Error>"));
		write(new File(certDir, "pass.txt"), "pass");
		assertTrue(run(LOGON + " -controlfile " + controlFile + ssl).contains("name=\"BOE|Users:Current Value\" value=\"2\""));
	}

	@Test
	public void testConcurrencyAndTopJobs() throws Exception {
		// Instances 300 and 301 share job 77 and ran 90 to 30 and 60 to 40 minutes ago,
		// overlapping from 60 to 40, hence max 2; instance 302, with status 3 and job 78, is
		// expected to be left out of the Success list.
		repository(1400, instance(300, "Sales", "Webi", 1, 77, 90, 30) + instance(301, "Sales", "Webi", 1, 77, 60, 40) + instance(302, "Stock", "CrystalReport", 3, 78, 50, 45));
		String kpis = "<WebiConcurrency type=\"IntCounterNone\" name=\":Current Value\" value=\"\" max=\"\" min=\"\" count=\"\">Concurrency#Webi</WebiConcurrency>"
				+ "<Finished type=\"IntCounterNone\" name=\":Current Value\" value=\"\">Top#5#Success#FinishedCounter</Finished>"
				+ "<Elapsed type=\"IntCounterNone\" name=\":Current Value\" value=\"\" max=\"\" min=\"\" count=\"\">Top#5#Success#AvgElapsedTimeSecs</Elapsed>";
		String output = run(LOGON + " -interval 2 -controlfile " + controlFile("kpi.xml", "introscope", kpis));
		assertTrue(output, output.contains("name=\"BOE|WebiConcurrency:Current Value\" value=\"0\" max=\"2\" min=\"0\" count=\"1442\"/>"));
		assertTrue(output.contains("<metric type=\"IntCounterNone\" name=\"BOE|SuccessfulJobs|Webi|Sales[77]|Finished:Current Value\" value=\"2\"/>"));
		// Elapsed times are 60 minutes (3600 s) and 20 minutes (1200 s), so the average is (3600 +
		// 1200) / 2 = 2400 with max 3600, min 1200 and count 2.
		assertTrue(output.contains("<metric type=\"IntCounterNone\" name=\"BOE|SuccessfulJobs|Webi|Sales[77]|Elapsed:Current Value\" value=\"2400\" max=\"3600\" min=\"1200\" count=\"2\"/>"));
		assertFalse(output.contains("Stock"));
	}

	@Test
	public void testBuiltInControlFiles() throws Exception {
		String logon = "-cms localhost:6400 -user Administrator -pass Password1";
		// Relative paths, so the test must run from the directory holding stubs; no control file
		// is given, so KPIScript picks one by the repository's version.
		System.setProperty("cms.repository", "stubs/cms.xml");
		String output = run(logon);
		assertTrue(output, output.contains("<metric type=\"IntCounterNone\" name=\"BOE4X|cms|localhost.CentralManagementServer|Sessions:Current Value\" value=\"7\"/>"));
		// The expected message is escaped as XML, so >= appears as &gt;=.
		assertTrue(run(logon + " -availability").contains("<Error>-availability option not supported for BOE versions &gt;= 4.0</Error>"));
		System.setProperty("cms.repository", "stubs/cms-3x.xml");
		output = run(logon);
		assertTrue(output, output.contains("<metric type=\"IntCounterNone\" name=\"BOE3X|cms|boe3.CentralManagementServer|Sessions:Current Value\" value=\"3\"/>"));
		output = run(logon + " -availability");
		assertTrue(output, output.contains("<metric type=\"IntCounterNone\" name=\"BOE3XAvailability|jobserver|boe3.JobServer|Running:Current Value\" value=\"0\"/>"));
		assertTrue(output.contains("<metric type=\"IntCounterNone\" name=\"BOE3XAvailability|jobserver|boe3.JobServer|Disabled:Current Value\" value=\"1\"/>"));
	}

	@Test
	public void testIntroscopeContextPaths() throws Exception {
		// Titles with spaces are expected verbatim in the path, followed by the job id in
		// brackets.
		twoServers("cms01.CentralManagementServer", "jobserver01.AdaptiveJobServer", instance(300, "Webi Sales", "Webi", 1, 77, 50, 40) + instance(301, "Webi Stock", "Webi", 1, 78, 30, 20));
		String kpis = SERVER_KPIS + "<Finished type=\"IntCounterNone\" name=\":Current Value\" value=\"\">Top#5#Success#FinishedCounter</Finished>"
				+ "<Instances type=\"IntCounterNone\" name=\":Current Value\" value=\"\">select count(SI_ID) from CI_INFOOBJECTS</Instances>";
		String output = run(LOGON + " -controlfile " + controlFile("kpi.xml", "introscope", kpis));
		assertTrue(output, output.contains("name=\"BOE|cms|cms01.CentralManagementServer|Name:Current Value\""));
		assertTrue(output.contains("name=\"BOE|jobserver|jobserver01.AdaptiveJobServer|Name:Current Value\""));
		assertTrue(output.contains("name=\"BOE|Users:Current Value\""));
		assertTrue(output.contains("name=\"BOE|SuccessfulJobs|Webi|Webi Sales[77]|Finished:Current Value\""));
		assertTrue(output.contains("name=\"BOE|SuccessfulJobs|Webi|Webi Stock[78]|Finished:Current Value\""));
		assertTrue(output.contains("name=\"BOE|Instances:Current Value\" value=\"2\""));
	}

	@Test
	public void testProgramObjectRun() throws Exception {
		twoServers("host1.CentralManagementServer", "host2.AdaptiveJobServer", "");
		// Logs on directly, as ProgramJobServer does, and passes the control file path as the only
		// program argument.
		final IEnterpriseSession session = CrystalEnterprise.getSessionMgr().logon("admin", "secret", "localhost:6400", "secEnterprise");
		final IInfoStore infoStore = (IInfoStore) session.getService("", "InfoStore");
		final String controlFile = controlFile("kpi.xml", "introscope", SERVER_KPIS);
		String output = output("", () -> new KPIScript().run(session, infoStore, new String[] { controlFile }));
		assertTrue(output, output.contains("name=\"BOE|cms|host1.CentralManagementServer|Name:Current Value\""));
		assertTrue(output.contains("name=\"BOE|Users:Current Value\" value=\"2\""));
		// Without any argument no query source is known, and an error is expected instead of
		// output.
		assertTrue(output("", () -> new KPIScript().run(session, infoStore, new String[0])).contains("<Error>query not specified</Error>"));
	}
}
