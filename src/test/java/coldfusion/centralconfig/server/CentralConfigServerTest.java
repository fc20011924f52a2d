/*
 * Starts CentralConfigServer through main on a temporary home whose lib/ccsconfig holds
 * server.properties and nodes.json, then checks its routes over HTTP. The first node entry points
 * at an in-process HttpServer that records each request URI in nodeQueries; the second points at a
 * port freed before use, so it normally does not answer. Each call appends the query in key, which
 * names the listening node and its secret. All tests share one running server and one store, so
 * each test stores under its own server name (s1, s2, s3) to keep its version numbers apart.
 */
package coldfusion.centralconfig.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.restfb.json.JsonArray;
import com.restfb.json.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the server from main on a temporary CFUSION_HOME, with one listening node and one that is not.
 */
public class CentralConfigServerTest {

	/**
	 * The node's handler runs on HttpServer threads while tests read this list, hence a
	 * copy-on-write list.
	 */
	private static final List<String> nodeQueries = new CopyOnWriteArrayList<>();
	private static HttpServer node;
	private static int port, downPort;
	private static String key;
	private static File config;

	@BeforeClass
	public static void start() throws Exception
	{
		// Port 0 lets the system choose a free port.
		node = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		node.createContext("/", exchange -> {
			nodeQueries.add(exchange.getRequestURI().toString());
			// A length of -1 sends an empty body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		node.start();
		// hostport is the node's real port, so it matches the first nodes.json entry and k1 is
		// that entry's key.
		key = "hostname=localhost&hostport=" + node.getAddress().getPort() + "&secretkey=k1&serverid=7";
		// Both sockets are open at once so the two ports differ; closing them frees port for the
		// server and leaves downPort unused.
		try(ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0)) {
			port = a.getLocalPort();
			downPort = b.getLocalPort();
		}
		File home = Files.createTempDirectory("ccs").toFile();
		config = new File(home, "lib/" + CentralConfigServerConstants.CONFIG_FOLDER);
		config.mkdirs();
		Files.writeString(new File(config, "server.properties").toPath(), "enablehttpport=true\nport=" + port + "\nenablehttpsport=false\nhttpsport=0\n");
		// The second entry keeps its port inside server with an empty port and jeecontext, taking
		// getAddress's ':' branch.
		Files.writeString(new File(config, "nodes.json").toPath(), "[{\"server\":\"localhost\",\"port\":\"" + node.getAddress().getPort()
				+ "\",\"jeecontext\":\"cf\",\"ccssecretkey\":\"k1\"},{\"server\":\"localhost:" + downPort + "\",\"port\":\"\",\"jeecontext\":\"\",\"ccssecretkey\":\"k2\"}]");
		// The store files exist before main starts the server under this home.
		System.setProperty("CFUSION_HOME", home.getPath());
		CentralConfigServer.main(new String[]{"start"});
	}

	@AfterClass
	public static void stop() throws Exception
	{
		CentralConfigServer.main(new String[]{"stop"});
		node.stop(0);
	}

	/**
	 * Sends path's query, then the listening node's (the first value of a parameter counts), and
	 * returns the status and body, as "200 OK".
	 */
	private static String call(String method, String path, String... form) throws Exception
	{
		// Example: "/health/?secretkey=k2" puts secretkey=k2 ahead of key's k1, so k2 is the value
		// checked.
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path + (path.contains("?") ? "&" : "?") + key))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.method(method, HttpRequest.BodyPublishers.ofString(form.length == 0 ? "" : form[0])).build();
		HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
		return response.statusCode() + " " + response.body();
	}

	@Test
	public void everyRequestNeedsARegisteredNodeAndItsKey() throws Exception
	{
		// hostport=1 matches no registered node, and k2 is the wrong key for the listening node.
		assertEquals("403 notregistered", call("GET", "/health/?hostport=1"));
		assertEquals("403 invalidkey", call("GET", "/health/?secretkey=k2"));
		assertEquals("200 OK", call("GET", "/health/"));
		// Naming the down node with its embedded port and its key k2 passes, so the check does not
		// need the node to answer.
		assertEquals("200 OK", call("GET", "/health/?hostname=localhost:" + downPort + "&secretkey=k2"));
	}

	@Test
	public void nodesAreToldOfStartAndStop() throws Exception
	{
		// The up message comes from the start in start(); "/cf" is the node's jeecontext.
		assertTrue(nodeQueries.toString(), nodeQueries.contains("/cf/ccsrefresh?action=ccsup&secretkey=k1"));
		CentralConfigServer.main(new String[]{"stop"});
		assertTrue(nodeQueries.toString(), nodeQueries.contains("/cf/ccsrefresh?action=ccsdown&secretkey=k1"));
		assertEquals("stopped", Files.readString(new File(config, "status").toPath()));
		// The server is started again because JUnit does not fix test order and later tests need
		// it running.
		CentralConfigServer.main(new String[]{"start"});
		assertEquals("started", Files.readString(new File(config, "status").toPath()));
	}

	@Test
	public void healthNodesNamesTheNodesThatDoNotAnswer() throws Exception
	{
		// Only the second entry is listed, under the address written in its server field.
		assertEquals("200 [\"localhost:" + downPort + "\"]", call("GET", "/health/nodes"));
	}

	@Test
	public void fetchFallsBackToTheLastVersionHoldingTheFile() throws Exception
	{
		// Without carmigrationstarted the 0 in the path is ignored, and the new s1/p1 log gives 1.
		assertEquals("200 1", call("POST", "/neo/s1/p1/lp/0/a.xml?username=admin", "data=one&value=v"));
		assertEquals("200 2", call("POST", "/neo/s1/p1/lp/0/a.xml", "data=two"));
		assertEquals("200 3", call("POST", "/neo/s1/p1/lp/0/b.xml", "data=bee"));
		assertEquals("200 one", call("GET", "/neo/s1/p1/1/a.xml"));
		assertEquals("200 two", call("GET", "/neo/s1/p1/9/a.xml"));
		assertTrue(call("GET", "/neo/s1/p1/2/b.xml").startsWith("404"));
		// substring(4) strips the "200 " that call puts in front of the body.
		JsonArray changes = new JsonArray(call("GET", "/versions/s1/p1").substring(4));
		assertEquals(3, changes.length());
		assertEquals("admin v", changes.getJsonObject(0).getString("username") + " " + changes.getJsonObject(0).getString("value"));
	}

	@Test
	public void migrationStoresAllFilesInTheVersionGiven() throws Exception
	{
		// The migration keeps 5 for both files; the plain store after them gives 6.
		assertEquals("200 5", call("POST", "/neo/s2/p1/lp/5/a.xml?carmigrationstarted=true", "data=a"));
		assertEquals("200 5", call("POST", "/neo/s2/p1/lp/5/b.xml?carmigrationstarted=true", "data=b"));
		assertEquals("200 6", call("POST", "/neo/s2/p1/lp/5/a.xml", "data=c"));
	}

	@Test
	public void actionsAndDeletesMoveTheVersions() throws Exception
	{
		// No store for s3/p1 yet, so the latest is 0.
		assertEquals("200 0", call("POST", "/latestversion/s3/p1"));
		call("POST", "/neo/s3/p1/lp/0/a.xml", "data=one");
		call("POST", "/neo/s3/p1/lp/0/a.xml", "data=two");
		call("POST", "/neo/s3/p2/lp/0/a.xml", "data=one");
		// Two stores gave 1 and 2, so the action becomes 3; p2 keeps its own log and stays at 1.
		assertEquals("200 3", call("POST", "/action/s3/p1?action=restart", "data=now"));
		assertEquals("200 3", call("POST", "/latestversion/s3/p1"));
		JsonObject env = new JsonObject(call("GET", "/env/versions/s3").substring(4));
		assertEquals(3, env.getInt("p1"));
		assertEquals(1, env.getInt("p2"));
		// Version 2 loses its folder and record; at 3 the action has no folder, 2 is gone, so
		// version 1's "one" is returned and the log holds two records.
		call("DELETE", "/versions/s3/p1/2");
		assertEquals("200 one", call("GET", "/neo/s3/p1/3/a.xml"));
		assertEquals(2, new JsonArray(call("GET", "/versions/s3/p1").substring(4)).length());
	}
}
