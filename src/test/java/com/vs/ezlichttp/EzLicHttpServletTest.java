/*
 * Starts the web application in embedded Jetty and posts form requests to the ezlichttp path,
 * checking plain answers, HTML pages, the per-ISV XML data file and the debug trace. Plain
 * requests get the key, OK or error lines as text; adding isformpost gives an HTML page instead.
 * The data and temp directories sit one level above the working directory, so the tests read the
 * files the servlet writes there.
 */
package com.vs.ezlichttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vs.ezlicgen.EzLicenseFullInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

//The servlet as web.xml registers it, with its pages, in embedded Jetty; the working directory is target/test-run/bin
public class EzLicHttpServletTest
{
	private static Server server;
	private static String baseUrl;
	/**
	 * Parent of the working directory; data, temp and jsp directories are made under it.
	 */
	private static File runDir = new File(System.getProperty("user.dir")).getParentFile();

	@BeforeClass
	public static void startServer() throws Exception
	{
		new File(runDir, "data").mkdirs();
		new File(runDir, "temp").mkdirs();
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		// Puts annotation scanning before the jetty-web.xml step, so annotations and servlet
		// container initializers in the web app are processed.
		Configuration.ClassList.setServerDefault(server).addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration", "org.eclipse.jetty.annotations.AnnotationConfiguration");
		WebAppContext context = new WebAppContext(System.getProperty("basedir") + "/src/main/webapp", "/");
		// Parent-first loading makes the web app take classes from the test classpath, the same
		// ones the tests call directly.
		context.setParentLoaderPriority(true);
		context.setTempDirectory(new File(runDir, "jsp"));
		server.setHandler(context);
		server.start();
		baseUrl = "http://127.0.0.1:" + connector.getLocalPort() + "/";
	}

	@AfterClass
	public static void stopServer() throws Exception
	{
		server.stop();
	}

	private static String post(String... params) throws Exception
	{
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < params.length; i += 2) {
			// Params come as name, value pairs; only values are URL-encoded, so names must already
			// be form-safe, and an odd count throws ArrayIndexOutOfBoundsException.
			body.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "ezlichttp").openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		// The \A delimiter makes next return the whole body, or "" when it is empty;
		// getInputStream throws on an HTTP error status, so error answers are read here only
		// because they come with a success status.
		try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
			return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
		}
	}

	private static String generate(String isv, String... extra) throws Exception
	{
		// Defaults for a user-model key; extra pairs go after them, so a repeated name would be
		// sent twice.
		String[] params = {"Operation", "generate", "ISVUserName", isv, "ProductName", "Widget", "CustomerName", "Acme Corp",
			"LicenseModel", "user", "LicenseType", "license to user"};
		String[] all = new String[params.length + extra.length];
		System.arraycopy(params, 0, all, 0, params.length);
		System.arraycopy(extra, 0, all, params.length, extra.length);
		return post(all);
	}

	@Test
	public void generateAnswersTheKeyOnOneLine() throws Exception
	{
		String body = generate("gen");
		String key = body.trim();
		// The body must be the key followed by exactly one line separator, so it is printed on a
		// single line.
		assertEquals(key + System.lineSeparator(), body);
		assertFalse(key.contains("\n"));
		assertEquals("Widget", EzLicenseFullInfo.rechargeEzlmKey(key, "gen").getProductName());
	}

	@Test
	public void everyGeneratedKeyIsRecordedInTheIsvDataFile() throws Exception
	{
		// The file name carries the ISV name, here export; deleting it first leaves this test's
		// two keys as the only entries, in order.
		new File(runDir, "data/export_key.xml").delete();
		String userKey = generate("export").trim();
		String serverKey = post("Operation", "generate", "ISVUserName", "export", "LicenseModel", "server", "LicenseType", "cpu count limit",
			"FloatingUserRoleCPUMHZ", "4", "UsageLimited", "true", "LicenseUses", "10", "OptionString", "pro").trim();
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(runDir, "data/export_key.xml"));
		assertEquals(2, document.getElementsByTagName("key").getLength());
		Element user = (Element) document.getElementsByTagName("key").item(0);
		assertEquals(userKey, user.getTextContent().trim());
		// The type attribute joins model and type, so user with license to user becomes user_user;
		// a user key gets no quota attribute.
		assertEquals("user_user", user.getAttribute("license-type"));
		assertFalse(user.hasAttribute("quota"));
		Element server = (Element) document.getElementsByTagName("key").item(1);
		assertEquals(serverKey, server.getTextContent().trim());
		assertEquals("server_cpu_count", server.getAttribute("license-type"));
		// FloatingUserRoleCPUMHZ shows up as usage-limit and LicenseUses as quota.
		assertEquals("4", server.getAttribute("usage-limit"));
		assertEquals("10", server.getAttribute("quota"));
		assertEquals("pro", server.getAttribute("options"));
	}

	@Test
	public void formGenerateShowsTheKeyAndWritesTheKeyFile() throws Exception
	{
		String page = generate("form", "isformpost", "true");
		String key = page.substring(page.indexOf("<pre>") + 5, page.indexOf("</pre>"));
		// The path is read between "Key file: " and the next </p>, and must lie under temp with a
		// name starting with the ISV name.
		String path = page.substring(page.indexOf("Key file: ") + 10, page.indexOf("</p>", page.indexOf("Key file: ")));
		assertTrue(path.startsWith(new File(runDir, "temp").getPath() + File.separator + "form"));
		assertEquals(key, new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void rechargeAnswersOk() throws Exception
	{
		String key = generate("recharge").trim();
		assertEquals("OK", post("Operation", "recharge", "ISVUserName", "recharge", "NewLicenseKey", key).trim());
	}

	@Test
	public void formRechargeShowsTheSuccess() throws Exception
	{
		String key = generate("recharge").trim();
		String page = post("Operation", "recharge", "ISVUserName", "recharge", "NewLicenseKey", key, "isformpost", "true");
		assertTrue(page.contains("recharged successfully"));
	}

	@Test
	public void errorsAnswerTheErrorLines() throws Exception
	{
		// An unknown operation gives status 9 with the exception class and message; the separator
		// is normalized so the expected text holds on any platform.
		assertEquals("error=\n9|msg=Internal error.  Exception: java.lang.Exception, Message: Not a valid operation",
			post("Operation", "foo").trim().replace(System.lineSeparator(), "\n"));
		assertTrue(generate("errors", "TimeLimited", "true", "LicenseDays", "abc").contains("9|msg=Internal error.  Exception: java.lang.NumberFormatException"));
		String key = generate("errors").trim();
		// One encoded field is swapped for another, so the check value no longer matches and
		// recharge answers status 4.
		String changed = key.replaceFirst("\\.V2lkZ2V0\\.", ".T3RoZXI.");
		assertTrue(post("Operation", "recharge", "ISVUserName", "errors", "NewLicenseKey", changed).startsWith("error=" + System.lineSeparator() + "4|msg="));
		assertTrue(post("Operation", "recharge", "ISVUserName", "other", "NewLicenseKey", key).contains("5|msg="));
	}

	@Test
	public void formErrorsShowTheErrorText() throws Exception
	{
		String page = post("Operation", "recharge", "ISVUserName", "nobody", "NewLicenseKey", "garbled", "isformpost", "true");
		assertTrue(page.contains("Recharge a license key"));
		// Form errors show the status code and message on the page of the operation that failed.
		assertTrue(page.contains("error status code: 4<br>Message: Invalid license key"));
		page = generate("errors", "TimeLimited", "true", "LicenseDays", "abc", "isformpost", "true");
		assertTrue(page.contains("Generate a license key"));
		assertTrue(page.contains("error status code: 9"));
	}

	@Test
	public void debugPrintsTheParametersButNotThePassword() throws Exception
	{
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The server runs in this JVM, so setting the property turns on its debug output for this
		// one request; finally restores the property and System.out even when the request fails.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		System.setProperty("debug", "5");
		try {
			generate("debug", "ProductApplicationPassword", "secret");
		} finally {
			System.clearProperty("debug");
			System.setOut(console);
		}
		String trace = printed.toString("UTF-8");
		assertTrue(trace.contains("ISVUserName=debug"));
		// The password is printed masked as ****, and its value must appear nowhere in the trace.
		assertTrue(trace.contains("ProductApplicationPassword=****"));
		assertFalse(trace.contains("secret"));
	}
}
