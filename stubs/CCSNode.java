// Stand-in for a registered node, the program that the server calls on its refresh context.
// Run: java stubs/CCSNode.java <port>. It listens on localhost, answers 200 "OK" to every GET
// and prints each request's path and query.

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

public class CCSNode {

	public static void main(String[] args) throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			System.out.println(exchange.getRequestURI());
			byte[] ok = "OK".getBytes();
			exchange.sendResponseHeaders(200, ok.length);
			exchange.getResponseBody().write(ok);
			exchange.close();
		});
		server.start();
	}
}
