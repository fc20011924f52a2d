/*
 * Checks the command line and CentralConfigServer.validateProps without starting a server, reading
 * every expected message from the same resource bundle that CCSCli uses.
 */
package coldfusion.centralconfig.server.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import coldfusion.centralconfig.server.CentralConfigServer;
import coldfusion.util.RB;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;

import org.junit.Test;

public class CCSCliTest {

	@Test
	public void interactiveModeRunsCommandsUntilExit()
	{
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// status prints "stopped", foo prints the help, stop with no server running prints the
		// not-running message, and exit ends the loop, so the final status is never read.
		System.setIn(new ByteArrayInputStream("status\nfoo\nstop\nexit\nstatus\n".getBytes()));
		System.setOut(new PrintStream(printed, true));
		try {
			CCSCli.interactiveMode();
		} finally {
			System.setOut(out);
		}
		String text = printed.toString();
		assertTrue(text, text.contains("stopped"));
		assertTrue(text, text.contains(message("CCSCli.help")));
		assertTrue(text, text.contains(message("CCSCli.server.notrunning")));
		// The prompt is printed once before each line read: four times, for status, foo, stop and
		// exit.
		assertEquals(text, 4, text.split("ccs>").length - 1);
	}

	@Test
	public void validatePropsNamesEachFault()
	{
		// A valid set makes fault return null.
		assertEquals(null, fault("true", "8500", "false", "8443", ""));
		assertEquals(error("httpportinvalid"), fault("true", "0", "false", "8443", ""));
		assertEquals(error("httpsparamsinvalid"), fault("false", "8500", "true", "8443", ""));
		assertEquals(error("atleastoneprotocol"), fault("false", "8500", "FALSE", "8443", "pass"));
		// "True" counts as enabled, so both protocols share 8500.
		assertEquals(error("bothportsame"), fault("true", "8500", "True", "8500", "pass"));
		// All three faults are reported together, joined in the order http, https, same port.
		assertEquals(error("httpportinvalid") + error("httpsparamsinvalid") + error("bothportsame"), fault("true", "0", "true", "0", "pass"));
	}

	private static String message(String key)
	{
		return RB.getString(CCSCli.class, key);
	}

	private static String error(String key)
	{
		return message("CCSCli.props.error." + key);
	}

	/**
	 * Returns the exception's message, or null when validateProps accepts the properties.
	 */
	private static String fault(String http, String port, String https, String httpsport, String pass)
	{
		Properties props = new Properties();
		props.put("enablehttpport", http);
		props.put("port", port);
		props.put("enablehttpsport", https);
		props.put("httpsport", httpsport);
		props.put("sslkeystorepath", "server.jks");
		props.put("sslkeystorepass", pass);
		try {
			CentralConfigServer.validateProps(props);
			return null;
		} catch (Exception e) {
			return e.getMessage();
		}
	}
}
