package coldfusion.centralconfig.server;

/**
 * Names shared by the server, its routes and its store.
 */
public class CentralConfigServerConstants {

	public static final String CONFIG_FOLDER = "ccsconfig";
	public static final String REFRESH_CONTEXT = "ccsrefresh";

	public static final String SERVER = "server";
	public static final String PROFILE = "profile";
	public static final String VERSION = "version";
	public static final String LOADPROFILE = "loadprofile";
}
