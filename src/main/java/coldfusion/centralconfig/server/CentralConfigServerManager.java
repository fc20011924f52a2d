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
			JsonArray jsonNodes = CentralConfigServerUtil.getNodes();
			CCSClientNode[] read = new CCSClientNode[jsonNodes.length()];
			for(int i=0;i<jsonNodes.length();i++) {
				JsonObject jsonNode = jsonNodes.getJsonObject(i);
				CCSClientNode node = new CCSClientNode();
				String server = jsonNode.getString("server");
				String port = jsonNode.getString("port");
				node.setServer(server);
				// As for a request, a server that holds ":" carries its own port.
				if(!server.contains(":") && port.length() > 0) {
					node.setPort(Integer.parseInt(port));
				}
				node.setJeeContext(jsonNode.getString("jeecontext"));
				node.setSecretKey(jsonNode.getString("ccssecretkey"));
				read[i] = node;
			}
			nodes = read;
		}
		return nodes;
	}
}
