package coldfusion.centralconfig.server.cli;

import coldfusion.centralconfig.server.CentralConfigServer;
import coldfusion.util.RB;

import java.util.Scanner;

import org.fusesource.jansi.Ansi;

/**
 * The command line of the server: start, stop, status and exit.
 */
public class CCSCli {

	/**
	 * Reads commands from standard input until exit or the end of input.
	 */
	public static void interactiveMode()
	{
		Scanner in = new Scanner(System.in);
		do
		{
			System.out.print(RB.getString(CCSCli.class, "CCSCli.prompt") + " ");
		} while(in.hasNextLine() && runCommand(in.nextLine().trim()));
	}

	/**
	 * Runs each argument as one command, in order.
	 */
	public static void nonInteractiveMode(String[] args)
	{
		for(String arg : args)
		{
			if(!runCommand(arg))
			{
				return;
			}
		}
	}

	/**
	 * Runs one command and prints a failure in red. Returns false on exit.
	 */
	private static boolean runCommand(String command)
	{
		try
		{
			switch(command)
			{
				case "start":
					CentralConfigServer.initServer();
					System.out.println(RB.getString(CCSCli.class, "CCSCli.server.started") + " " + CentralConfigServer.getCCSPort());
					break;
				case "stop":
					CentralConfigServer.stopServer();
					break;
				case "status":
					System.out.println(CentralConfigServer.getStatus());
					break;
				case "exit":
					if("started".equals(CentralConfigServer.getStatus()))
					{
						CentralConfigServer.stopServer();
					}
					return false;
				default:
					System.out.println(RB.getString(CCSCli.class, "CCSCli.help"));
			}
		}
		catch(Exception e)
		{
			System.out.println(Ansi.ansi().fgRed().a(e.getMessage()).reset());
		}
		return true;
	}
}
