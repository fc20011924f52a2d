/*
 * Runs an HTTP service that serves, stores and versions settings files for registered nodes, and
 * is driven from a command-line front end. main resolves the lib folder, then hands control to the
 * CLI, which is expected to call initServer and stopServer. initServer reads server.properties
 * under lib, starts Javalin on the configured connectors, adds a shutdown hook, registers routes
 * behind a registration and key filter, and then sends every node a ccsup call. The static fields
 * app, lib and status are shared by all methods, so setLib must run before startServer, and
 * startServer before anything that uses app.
 */
package coldfusion.centralconfig.server;

import coldfusion.centralconfig.server.cli.CCSCli;
import coldfusion.util.RB;

import com.restfb.json.JsonArray;
import com.restfb.json.JsonObject;

import io.javalin.Javalin;
import io.javalin.http.Context;
import io.javalin.http.ForbiddenResponse;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.fusesource.jansi.AnsiConsole;

public class CentralConfigServer {
	
	/**
	 * Null until startServer assigns it; getCCSPort and stopServer dereference it, so they are
	 * only valid after a start.
	 */
	private static Javalin app;
	/**
	 * Empty until setLib runs; startServer builds the config file path from it.
	 */
	private static String lib = "";
	
	/**
	 * Holds "stopped" or "started" and is returned by getStatus.
	 */
	private static String status = "stopped";

	/**
	 * This method will initialize the server.In interactive mode, if any argument
	 * is passed it'll work in non interactive mode
	 *
	 * @param _args
	 */
	public static void main(String _args[]) throws Exception
	{
		AnsiConsole.systemInstall();
		setLib();
		// Any non-empty argument array selects non-interactive mode; a null or empty array falls
		// through to the interactive prompt.
		if(_args != null && _args.length > 0)
		{
			CCSCli.nonInteractiveMode(_args);
		}
		else
		{
			CCSCli.interactiveMode();
		}
		AnsiConsole.systemUninstall();
	}
	
	/**
	 * Method to return the port number
	 * @return
	 */
	public static int getCCSPort()
	{
		return app.port();
	}

	/**
	 * Method to start javalin server
	 */
	public static void initServer() throws Exception
	{
		// Order matters: startServer assigns app, which the route registration needs. If
		// startServer throws, for example on failed validation or a missing properties file, no
		// hook is added and no broadcast is sent.
		startServer();
		addShutDownHook();
		subscribeToEndpoints();
		broadcastUpDownMessage(true);
	}
	
	/**
	 * Sends each registered node a GET on its refresh context, with action=ccsup or action=ccsdown
	 * and that node's own secretkey in the query string. A node that fails is logged and skipped.
	 */
	private static void broadcastUpDownMessage(boolean up) {
		try {
			String action = "ccsup";
			if(!up) {
				action = "ccsdown";
			}
			JsonArray jsonNodes = CentralConfigServerUtil.getNodes();
			String url;
			// The inner try/catch logs a node whose GET fails and moves on. An exception raised
			// outside makeGet, such as one from getNodes, reaches the outer catch and ends the
			// whole broadcast.
			for(int i=0;i<jsonNodes.length();i++) {
				JsonObject jsonNode = jsonNodes.getJsonObject(i);
				String secretKey = jsonNode.getString("ccssecretkey");
				String server = jsonNode.getString("server");
                String port = jsonNode.getString("port");
                String jeeContext = jsonNode.getString("jeecontext");
                String address = CentralConfigServerUtil.getAddress(server,jeeContext,port);
                String protocol = CentralConfigServerUtil.getProtocol(jsonNode);
                // The query string carries the action chosen above and that node's own
                // ccssecretkey, so each node receives only its own key.
                url = protocol + address + "/" + CentralConfigServerConstants.REFRESH_CONTEXT + "?action=" + action + "&secretkey=" + secretKey;
                try {
                	CentralConfigServerUtil.makeGet(url);
                } catch(Exception e) {
                	CentralConfigServerUtil.logError(e);
                }
			}
		}catch(Exception e) {
			CentralConfigServerUtil.logError(e);
		}
	}

	/**
	 * Method to validate the secretkey
	 *
	 * @param ctx
	 * @return
	 */
	private static boolean validateSecretKey(Context ctx)
	{
		String key = ctx.queryParam("secretkey");
		String hostname = ctx.queryParam("hostname");
		CCSClientNode cnode = new CCSClientNode();
		cnode.setServer(hostname);
		String portStr = ctx.queryParam("hostport");
		// Port stays 0 when hostport is absent or empty; a non-numeric value makes parseInt throw
		// NumberFormatException.
		int port = 0;
		if(null != portStr && portStr.length() > 0) {
			port = Integer.parseInt(portStr);
		}
		// A hostname that already contains ":" is taken to carry its own port, so hostport is
		// ignored for it.
		if(!hostname.contains(":")) {
			cnode.setPort(port);
		}
		CCSClientNode nodes[] = CentralConfigServerManager.getNodes(false);
		for(CCSClientNode node : nodes)
		{
			// A request passes only if some node matches on both the server-with-port string and
			// the exact secret key.
			if(node.getServerWithPort().equals(cnode.getServerWithPort()) && key.equals(node.getSecretKey()))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Method to validate whether the node is registered or not
	 *
	 * @param ctx
	 * @return
	 */
	private static boolean isNodeRegistered(Context ctx)
	{
		String hostname = ctx.queryParam("hostname");
		String portStr = ctx.queryParam("hostport");
		String context = ctx.queryParam("context");
		CCSClientNode cnode = new CCSClientNode();
		cnode.setJeeContext(context);
		cnode.setServer(hostname);
		int port = 0;
		if(null != portStr && portStr.length() > 0) {
			port = Integer.parseInt(portStr);
		}
		if(!hostname.contains(":")) {
			cnode.setPort(port);
		}
		CCSClientNode nodes[] = CentralConfigServerManager.getNodes(false);
		for(CCSClientNode node : nodes)
		{
			// Matching here uses the server-with-port string alone; the key is checked separately
			// by validateSecretKey.
			if(node.getServerWithPort().equals(cnode.getServerWithPort()))
			{
				return true;
			}
		}
		return false;
	}

	

	/**
	 * This method will set the lib folder from CFUSION_HOME
	 */
	private static void setLib() {
		// The environment variable wins over the system property. If neither is set, home is null
		// and string concatenation yields a path beginning with "null".
		String home = System.getenv().get("CFUSION_HOME");
		if(null == home)
		{
			home = System.getProperty("CFUSION_HOME");
		}
		String lib = home + File.separator + "lib";
		// The manager's libFolder receives the same path, so both classes read from one folder.
		CentralConfigServerManager.libFolder = lib;
		CentralConfigServer.lib = lib;
	}

	/**
	 * This method will have all the subscribers to webhooks
	 */
	private static void subscribeToEndpoints()
	{
		// The filter runs before every route, including /health/, so each caller must send
		// hostname, hostport and secretkey. The registration check comes first, so an unknown node
		// gets a 403 with "notregistered" rather than "invalidkey".
		app.before(ctx -> {
			if(!isNodeRegistered(ctx)) {
				throw new ForbiddenResponse("notregistered");
			}
			if(!validateSecretKey(ctx)) {
				throw new ForbiddenResponse("invalidkey");
			}
		});
		app.get("/neo/{" + CentralConfigServerConstants.SERVER + "}/{" + CentralConfigServerConstants.PROFILE + "}/{" + CentralConfigServerConstants.VERSION + "}/{filename}", ctx -> {
				 ctx.result(CentralConfigServerUtil.fetchCFSettingFile(ctx.pathParam(CentralConfigServerConstants.SERVER),ctx.pathParam(CentralConfigServerConstants.PROFILE),ctx.pathParam(CentralConfigServerConstants.VERSION),ctx.pathParam("filename")));
		});
		app.get("/versions/{" + CentralConfigServerConstants.SERVER + "}/{" + CentralConfigServerConstants.PROFILE + "}", ctx -> {
			ctx.result(CentralConfigServerUtil.getVersionChanges(ctx.pathParam(CentralConfigServerConstants.SERVER),ctx.pathParam(CentralConfigServerConstants.PROFILE)).toString());
		});
		app.delete("/versions/{" + CentralConfigServerConstants.SERVER + "}/{" + CentralConfigServerConstants.PROFILE + "}/{" + CentralConfigServerConstants.VERSION + "}", ctx -> {
			CentralConfigServerUtil.deleteVersion(ctx.pathParam(CentralConfigServerConstants.SERVER),ctx.pathParam(CentralConfigServerConstants.PROFILE),ctx.pathParam(CentralConfigServerConstants.VERSION));
			ctx.result("OK");
		});
		app.post("/action/{" + CentralConfigServerConstants.SERVER + "}/{" + CentralConfigServerConstants.PROFILE + "}", ctx -> {
			// serverid must be an integer; if it is missing or non-numeric, parseInt throws before
			// doAction is reached.
			ctx.result(CentralConfigServerUtil.doAction(ctx.pathParam(CentralConfigServerConstants.SERVER),ctx.pathParam(CentralConfigServerConstants.PROFILE),Integer.parseInt(ctx.queryParam("serverid")),ctx.queryParam("action"),ctx.formParam("data")));
		});
		app.get("/health/",ctx -> { 
			ctx.result("OK");
		});
		app.get("/health/nodes",ctx -> { 
			ctx.result(CentralConfigServerUtil.getDownNodes());
		});
		app.post("/latestversion/{" + CentralConfigServerConstants.SERVER + "}/{" + CentralConfigServerConstants.PROFILE + "}", ctx -> {
			ctx.result(CentralConfigServerUtil.getLatestVersion(ctx.pathParam(CentralConfigServerConstants.SERVER),ctx.pathParam(CentralConfigServerConstants.PROFILE)));
		});
		app.get("/env/versions/{" + CentralConfigServerConstants.SERVER + "}", ctx -> {
			ctx.result(CentralConfigServerUtil.getEnvVersions(ctx.pathParam(CentralConfigServerConstants.SERVER)));
		});
		app.post("/neo/{" + CentralConfigServerConstants.SERVER + "}/{" + CentralConfigServerConstants.PROFILE + "}/{" + CentralConfigServerConstants.LOADPROFILE + "}/{" + CentralConfigServerConstants.VERSION + "}/{filename}", ctx -> {
			// The path supplies the location and version, the form supplies data, value and
			// oldvalue, and the query supplies serverid, username, key and carmigrationstarted.
			// The version string returned by storeCFSettingFile is sent back as the body.
			String version = CentralConfigServerUtil.storeCFSettingFile(ctx.pathParam(CentralConfigServerConstants.SERVER), 
					ctx.pathParam(CentralConfigServerConstants.PROFILE), 
					ctx.pathParam(CentralConfigServerConstants.LOADPROFILE), 
					ctx.pathParam(CentralConfigServerConstants.VERSION), 
					ctx.pathParam("filename"), 
					ctx.formParam("data"), 
					Integer.parseInt(ctx.queryParam("serverid")), 
					ctx.queryParam("username"), 
					ctx.queryParam("key"), 
					ctx.formParam("value"), 
					ctx.formParam("oldvalue"), 
					ctx.queryParam("carmigrationstarted"));
			ctx.result(version);
		});
	}
	
	private static void addShutDownHook() 
	{
		// At JVM exit the hook calls stopServer, which also broadcasts ccsdown to every node.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> stopServer()));
	}
	
	public static void stopServer()
	{
		if(app == null)
		{
			throw new IllegalStateException(RB.getString(CCSCli.class,"CCSCli.server.notrunning"));
		}
		// The status flags are cleared before stopping, and the broadcast is sent only after
		// app.stop returns.
		CentralConfigServerUtil.setServerStatus(false);
		app.stop();
		status = "stopped";
		broadcastUpDownMessage(false);
	}

	/**
	 * Validation collects every message first and then throws a single Exception. For example,
	 * with both protocols enabled and port=8080, httpsport=8080, only the bothportsame message is
	 * added. Both port keys are parsed even when their protocol is disabled, so each must hold an
	 * integer. A missing enable flag parses as false.
	 */
	public static void validateProps(Properties _props) throws Exception
	{
		StringBuilder errorMsg = new StringBuilder("");
		boolean enablehttpport = Boolean.parseBoolean((String) _props.get("enablehttpport"));
		int insecurePort = Integer.parseInt((String) _props.get("port"));
		boolean enablehttpsport = Boolean.parseBoolean((String) _props.get("enablehttpsport"));
		int securePort = Integer.parseInt((String) _props.get("httpsport"));
		String keystorePath = (String) _props.get("sslkeystorepath");
		String keystorePass = (String) _props.get("sslkeystorepass");
		if(enablehttpport && insecurePort == 0)
		{
			errorMsg.append(RB.getString(CCSCli.class,"CCSCli.props.error.httpportinvalid"));
		}
		// HTTPS also needs a non-zero port, a syntactically valid keystore path and a non-empty
		// password. The password is only read when the earlier conditions pass.
		if(enablehttpsport && (securePort == 0 || !isValidPath(keystorePath) || keystorePass.isEmpty()))
		{
			errorMsg.append(RB.getString(CCSCli.class,"CCSCli.props.error.httpsparamsinvalid"));
		}
		if (!(enablehttpport || enablehttpsport)) {
			errorMsg.append(RB.getString(CCSCli.class,"CCSCli.props.error.atleastoneprotocol"));
		}
		if (enablehttpport && enablehttpsport) {
			if (insecurePort == securePort) {
				errorMsg.append(RB.getString(CCSCli.class,"CCSCli.props.error.bothportsame"));
			}
		}
		if(errorMsg.length()>0)
		{
			throw new Exception(errorMsg.toString());
		}
	}

	/**
	 * Checks only that the path parses on this file system, not that the file exists. A null path
	 * returns false through the caught NullPointerException.
	 */
	private static boolean isValidPath(String path)
	{
		try
		{
			Paths.get(path);
		} catch (InvalidPathException | NullPointerException ex) {
			return false;
		}
		return true;
	}
	
	public static String getStatus()
	{
		return status;
	}
	
	private static void startServer() throws Exception
	{
		String configFile = lib + File.separator + CentralConfigServerConstants.CONFIG_FOLDER + File.separator + "server.properties";
		// A missing file makes FileInputStream throw, and the exception propagates out of
		// initServer.
		DataInputStream ds = new DataInputStream(new FileInputStream(configFile));
		Properties _props = new Properties();
		try {
			_props.load(ds);
		} catch (IOException e) {
			// A load failure is only printed, so validateProps then runs on whatever properties
			// were read.
			e.printStackTrace();
		} finally {
			ds.close();
		}
		validateProps(_props);
		// The Jetty server gets one plain connector, one SSL connector, or both, according to the
		// enable flags. validateProps has already guaranteed that at least one flag is true.
		app = Javalin.create(c->{
			c.server(() -> {
				Server server = new Server();
				if(Boolean.parseBoolean((String)_props.get("enablehttpport"))) {
					ServerConnector connector = new ServerConnector(server);
					connector.setPort(Integer.parseInt((String)_props.get("port")));
					server.addConnector(connector);
				}
				
				if(Boolean.parseBoolean((String)_props.get("enablehttpsport"))) {
					SslContextFactory sslContextFactory = new SslContextFactory();
					sslContextFactory.setKeyStorePath((String) _props.get("sslkeystorepath"));
					sslContextFactory.setKeyStorePassword((String) _props.get("sslkeystorepass"));
					ServerConnector sslConnector = new ServerConnector(server, sslContextFactory);
					sslConnector.setPort(Integer.parseInt((String) _props.get("httpsport")));
					server.addConnector(sslConnector);
				}
				return server;
			});
		}).start();
		// The status values are set only after start returns without throwing.
		CentralConfigServerUtil.setServerStatus(true);
		status = "started";
	}
}
