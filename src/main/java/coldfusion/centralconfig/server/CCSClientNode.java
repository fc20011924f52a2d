package coldfusion.centralconfig.server;

/**
 * A registered node, or the node that a request names.
 */
public class CCSClientNode {

	private String server;
	private int port;
	private String jeeContext;
	private String secretKey;

	public void setServer(String server)
	{
		this.server = server;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public void setJeeContext(String jeeContext)
	{
		this.jeeContext = jeeContext;
	}

	public String getSecretKey()
	{
		return secretKey;
	}

	public void setSecretKey(String secretKey)
	{
		this.secretKey = secretKey;
	}

	/**
	 * The server alone when port is 0, else server:port.
	 */
	public String getServerWithPort()
	{
		return port == 0 ? server : server + ":" + port;
	}
}
