/*
 * Keeps the settings store on disk and calls the registered nodes over HTTP. Every path starts at
 * CentralConfigServerManager.libFolder/ccsconfig, so libFolder must be set before any method here
 * runs. Each server/profile folder holds one numbered subfolder per stored version plus
 * versions.json, a log of change records. The latest version is the highest "version" in that log,
 * not a count of folders. Stores, actions and deletes rewrite the log under the class lock, and
 * fetchCFSettingFile walks back through the version folders, so a file stored once is still
 * returned for later versions that don't hold it.
 */
package coldfusion.centralconfig.server;

import com.restfb.json.JsonArray;
import com.restfb.json.JsonObject;

import io.javalin.http.NotFoundResponse;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

/**
 * Reads and calls the nodes, and keeps the settings store: server/profile/version/filename
 * and server/profile/versions.json, under lib/CONFIG_FOLDER.
 */
public class CentralConfigServerUtil {

	/**
	 * One client is shared by every makeGet call.
	 */
	private static final HttpClient client = HttpClient.newHttpClient();

	private static File getConfigFolder()
	{
		return new File(CentralConfigServerManager.libFolder, CentralConfigServerConstants.CONFIG_FOLDER);
	}

	private static File getProfileFolder(String server, String profile)
	{
		return new File(new File(getConfigFolder(), server), profile);
	}

	/**
	 * The IOException is rethrown unchecked, so getNodes and the fetch path need no throws clause;
	 * a missing nodes.json or version file surfaces this way.
	 */
	private static String read(File file)
	{
		try
		{
			return Files.readString(file.toPath());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static JsonArray getNodes()
	{
		return new JsonArray(read(new File(getConfigFolder(), "nodes.json")));
	}

	/**
	 * server:port, or the server alone when it holds a ':', then /jeecontext when that is not empty.
	 */
	public static String getAddress(String server, String jeecontext, String port)
	{
		// Example: ("localhost", "cf", "8500") gives "localhost:8500/cf", while ("localhost:9000",
		// "", "") gives "localhost:9000" with the port argument ignored.
		String address = server.contains(":") ? server : server + ":" + port;
		return jeecontext.isEmpty() ? address : address + "/" + jeecontext;
	}

	public static String getProtocol(JsonObject node)
	{
		// A node record without a "protocol" key is called over plain http.
		return node.optString("protocol", "http") + "://";
	}

	/**
	 * Throws when the node can't be reached or answers with an error.
	 */
	public static String makeGet(String url) throws Exception
	{
		HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
		// HttpClient.send does not throw on an error status, so statuses of 400 and above are
		// turned into an IOException here and callers treat them like a node that can't be
		// reached.
		if(response.statusCode() >= 400)
		{
			throw new IOException(url + " answered " + response.statusCode());
		}
		return response.body();
	}

	public static void logError(Exception e)
	{
		e.printStackTrace();
	}

	/**
	 * The addresses of the nodes that do not answer, as a JSON array.
	 */
	public static String getDownNodes()
	{
		JsonArray nodes = getNodes();
		JsonArray down = new JsonArray();
		// nodes.json is read again on each call rather than taken from
		// CentralConfigServerManager's kept array.
		for(int i=0;i<nodes.length();i++) {
			JsonObject node = nodes.getJsonObject(i);
			String address = getAddress(node.getString("server"), node.getString("jeecontext"), node.getString("port"));
			try {
				// The body is ignored; any exception, from a refused connection to an error
				// status, puts the node's address in the result.
				makeGet(getProtocol(node) + address + "/" + CentralConfigServerConstants.REFRESH_CONTEXT + "?secretkey=" + node.getString("ccssecretkey"));
			} catch(Exception e) {
				down.put(address);
			}
		}
		return down.toString();
	}

	public static JsonArray getVersionChanges(String server, String profile)
	{
		File file = new File(getProfileFolder(server, profile), "versions.json");
		// No log yet means no versions, and the empty array makes getLatest return 0.
		return file.exists() ? new JsonArray(read(file)) : new JsonArray();
	}

	private static int getLatest(JsonArray changes)
	{
		// Starting at 0 makes an empty log give 0, so the first store gets version 1; records with
		// versions 1, 3, 2 give 3.
		int latest = 0;
		for(int i=0;i<changes.length();i++) {
			latest = Math.max(latest, changes.getJsonObject(i).getInt("version"));
		}
		return latest;
	}

	public static String getLatestVersion(String server, String profile)
	{
		return String.valueOf(getLatest(getVersionChanges(server, profile)));
	}

	private static void writeVersionChanges(String server, String profile, JsonArray changes) throws IOException
	{
		File folder = getProfileFolder(server, profile);
		// mkdirs creates the server and profile folders on the first write for a new pair.
		folder.mkdirs();
		Files.writeString(new File(folder, "versions.json").toPath(), changes.toString());
	}

	/**
	 * Stores a file in the next version, or, during a migration, in the version given. Returns the version.
	 */
	public static synchronized String storeCFSettingFile(String server, String profile, String loadprofile, String version, String filename, String data,
			int serverid, String username, String key, String value, String oldvalue, String carmigrationstarted) throws IOException
	{
		JsonArray changes = getVersionChanges(server, profile);
		// In a migration the caller's version is used as is, so several files can share it:
		// storing a.xml and b.xml with 5 keeps both in 5, and the next normal store gives 6. A
		// version that is not a number throws NumberFormatException only in this branch.
		int v = Boolean.parseBoolean(carmigrationstarted) ? Integer.parseInt(version) : getLatest(changes) + 1;
		File folder = new File(getProfileFolder(server, profile), String.valueOf(v));
		folder.mkdirs();
		// Storing the same filename again in the same version replaces the earlier file.
		Files.writeString(new File(folder, filename).toPath(), data);
		// One record is appended per call, so during a migration the log can hold several records
		// with the same version.
		changes.put(new JsonObject().put("version", v).put("serverid", serverid).put("username", username).put("filename", filename)
				.put("key", key).put("value", value).put("oldvalue", oldvalue).put("loadprofile", loadprofile).put("time", System.currentTimeMillis()));
		writeVersionChanges(server, profile, changes);
		return String.valueOf(v);
	}

	/**
	 * The file as it stands at version: from the highest version not above it that holds the file.
	 */
	public static String fetchCFSettingFile(String server, String profile, String version, String filename)
	{
		// The walk starts at the lower of the version asked and the latest, then goes down to 1.
		// Example: a.xml in 1 and 2, b.xml in 3; asking a.xml at 9 starts at 3, misses, and
		// returns version 2's copy, while b.xml at 2 checks 2 and 1 and ends in the 404.
		for(int v = Math.min(Integer.parseInt(version), getLatest(getVersionChanges(server, profile))); v > 0; v--) {
			File file = new File(new File(getProfileFolder(server, profile), String.valueOf(v)), filename);
			if(file.exists()) {
				return read(file);
			}
		}
		// Javalin's NotFoundResponse makes the request answer 404.
		throw new NotFoundResponse();
	}

	public static synchronized void deleteVersion(String server, String profile, String version) throws IOException
	{
		File folder = new File(getProfileFolder(server, profile), version);
		// listFiles returns null when the version folder is absent, so only the log records are
		// removed then.
		File[] files = folder.listFiles();
		if(files != null) {
			for(File file : files) {
				file.delete();
			}
		}
		folder.delete();
		JsonArray changes = getVersionChanges(server, profile);
		// The index runs backward so that removing record i does not shift records still to be
		// checked; every record with that version goes.
		for(int i=changes.length()-1;i>=0;i--) {
			if(changes.getJsonObject(i).getInt("version") == Integer.parseInt(version)) {
				changes.remove(i);
			}
		}
		writeVersionChanges(server, profile, changes);
	}

	/**
	 * Records an action as the next version, so that nodes polling the latest version see it.
	 */
	public static synchronized String doAction(String server, String profile, int serverid, String action, String data) throws IOException
	{
		JsonArray changes = getVersionChanges(server, profile);
		// An action takes the next version number like a file store but writes no version folder,
		// so a fetch at that version falls back to an earlier folder.
		int v = getLatest(changes) + 1;
		changes.put(new JsonObject().put("version", v).put("serverid", serverid).put("action", action).put("data", data).put("time", System.currentTimeMillis()));
		writeVersionChanges(server, profile, changes);
		return String.valueOf(v);
	}

	public static String getEnvVersions(String server)
	{
		JsonObject versions = new JsonObject();
		// Only directories count as profiles; for an unknown server listFiles gives null and the
		// result is "{}".
		File[] profiles = new File(getConfigFolder(), server).listFiles(File::isDirectory);
		if(profiles != null) {
			for(File profile : profiles) {
				versions.put(profile.getName(), getLatest(getVersionChanges(server, profile.getName())));
			}
		}
		return versions.toString();
	}

	public static void setServerStatus(boolean up)
	{
		try
		{
			// A failed write is only logged, so the caller carries on.
			Files.writeString(new File(getConfigFolder(), "status").toPath(), up ? "started" : "stopped");
		} catch (IOException e) {
			logError(e);
		}
	}
}
