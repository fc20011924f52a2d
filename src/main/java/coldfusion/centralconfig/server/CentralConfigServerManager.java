package coldfusion.centralconfig.server;

import com.restfb.json.JsonArray;
import com.restfb.json.JsonObject;

/**
 * Holds the lib folder and the registered nodes.
 */
public class CentralConfigServerManager {

	/**
	 * Every file that the server reads or writes lies under libFolder/CONFIG_FOLDER.
	 */
	public static String libFolder;

	private static CCSClientNode[] nodes;

	/**
	 * The nodes of nodes.json, read once and then kept; reload reads the file again.
	 */
	public static synchronized CCSClientNode[] getNodes(boolean reload)
	{
		if(nodes == null || reload)
		{
			JsonArray nodesstr = CentralConfigServerUtil.getNodes();
			CCSClientNode[] read = new CCSClientNode[nodesstr.length()];
			for(int i=0;i<nodesstr.length();i++) {
				JsonObject jobj = nodesstr.getJsonObject(i);
				CCSClientNode node = new CCSClientNode();
				String server = jobj.getString("server");
				String port = jobj.getString("port");
				node.setServer(server);
				// As for a request, a server that holds ":" carries its own port.
				if(!server.contains(":") && port.length() > 0) {
					node.setPort(Integer.parseInt(port));
				}
				node.setJeeContext(jobj.getString("jeecontext"));
				node.setSecretKey(jobj.getString("ccssecretkey"));
				read[i] = node;
			}
			nodes = read;
		}
		return nodes;
	}
}
