import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;

import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class JAPI
{
	/**
	 * PrintWriter for debug messages
	 */
	private static PrintWriter pwDebug;
	/*
	 * Debug level from the command line
	 */
	private static int debuglevel;

	/**
	 * Conditionally output debug messages.
	 * <ul>
	 * <li> Writes "JAPI.java: " as prefix to given formatting string
	 * <li> If debuglevel>0, calls System.out.format(...) followed by System.out.println() and System.out.flush()
	 * <li> If pwDebug is set, calls pwDebug.format(...) followed by pwDebug.println() and pwDebug.flush()
	 * </ul>
	 * @param format The same as format for System.format().
	 * @param varargs The same as args for System.format().
	 */
	private static void debug(String format, Object... varargs)
	{
		format = "JAPI.java: " + format;
		if (debuglevel>0)
		{
			System.out.format(format, varargs);
			System.out.println();
			System.out.flush();
		}
		if (pwDebug!=null)
		{
			pwDebug.format(format, varargs);
			pwDebug.println();
			pwDebug.flush();
		}
	}
	
	/**
	 * Output stack trace of t to pwDebug. 
	 * @param t the throwable for which to show the stack trace
	 */
	private static void debugException(Throwable t)
	{
		// Stack traces go only to the debug file, never to standard output.
		if (pwDebug!=null)
		{
			t.printStackTrace(pwDebug);
			pwDebug.flush();
		}
	}

	public static void main(String[] args) throws InterruptedException, MalformedURLException
	{
		ServerSocket listensock = null;
		Socket clientsock = null;
		Socket actionsock = null;
		// Command line parameters
		// - debug level
		// - directory where to put the debug file
		// - look and feel for the GUIs
		// - optional: port number on which to listen (default 5089)
		try
		{
			// The debug level is read first because it decides whether messages about opening the
			// debug file are printed.
			JAPI.debuglevel = new Integer(args[0]);
			if (JAPI.debuglevel>0)
			{
				System.out.format("JAPI.java: debuglevel = %d.", JAPI.debuglevel); System.out.println(); System.out.flush();
			}

			// Open a stream for the debug messages
				File fileDebug = new File(args[1], "oxjapi_j.txt");
				if (JAPI.debuglevel>0)
				{
					System.out.format("JAPI.java: Opening debug file \"%s\".", fileDebug.getAbsolutePath());
					System.out.println();
					System.out.flush();
				}
				JAPI.pwDebug = new PrintWriter(fileDebug);
		}
		catch (FileNotFoundException e)
		{
			JAPI.pwDebug = null;
			if (JAPI.debuglevel>0)
			{
				System.out.println("JAPI.java: Failed to open debug file."); System.out.flush();
				e.printStackTrace(); System.out.flush();
			}
		}
		// Logged after the debug file is opened, so the start time reaches the file too.
		JAPI.debug("Started at %s.", new Date().toString());
		try
		{
			int lookAndFeel = new Integer(args[2]);
			// Any other value keeps the default look and feel, and a look and feel that fails to
			// load is ignored.
			switch(lookAndFeel)
			{
				case 1:
					UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
					break;
				case 2:
					UIManager.setLookAndFeel("com.sun.java.swing.plaf.gtk.GTKLookAndFeel");
					break;
				case 3:
				case 4:
					// Case 4 is Metal with the steel theme; the property is set before the look
					// and feel is installed.
					if (lookAndFeel==4)
						System.setProperty("swing.metalTheme", "steel");
					UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
					break;
				case 5:
					UIManager.setLookAndFeel("com.sun.java.swing.plaf.motif.MotifLookAndFeel");
					break;
				case 6:
					UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
					break;
				case 7:
				case 8:
					// Case 8 is the Windows look with swing.noxp set to true; the property is set
					// before installing it.
					if (lookAndFeel==8)
						System.setProperty("swing.noxp", "true");
					UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
					break;
			}
		}
		catch (UnsupportedLookAndFeelException e) {}
		catch (ClassNotFoundException e) {}
		catch (InstantiationException e) {}
		catch (IllegalAccessException e) {}

		int listenport;
		// Exactly three arguments select port 5089; otherwise the fourth argument is the port.
		if (args.length==3)
		{
			listenport = 5089;
		}
		else
		{
			listenport = new Integer(args[3]);
		}
		JAPI.debug("listenport = %d.", listenport);
		try
		{
			listensock = new ServerSocket(listenport);
		}
		catch (IOException e)
		{
			JAPI.debug("IOException creating new ServerSocket(%d).", listenport);
			JAPI.debugException(e);
			JOptionPane.showMessageDialog(null, 
				"JAPI.java: failed to create ServerSocket(" + listenport + ")\n" +
				"Maybe there is another application using this port\n" +
				"or you have a personal firewall running", "JAPI ERROR", JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}
		JAPI.debug("Successfully created new ServerSocket(%d).", listenport);
		// Each client connects twice: first the client socket, then the action socket
		while(true)
		{
			clientsock = null;
			try
			{
				clientsock = listensock.accept();
				// The order of accepts fixes the roles: a client's first connection becomes the
				// client socket and its second the action socket.
				actionsock = listensock.accept();
				JAPI.debug("clientsock: getPort() = %d, getLocalPort() = %d.", clientsock.getPort(), clientsock.getLocalPort());
				JAPI.debug("actionsock: getPort() = %d, getLocalPort() = %d.", actionsock.getPort(), actionsock.getLocalPort());
			}
			catch (IOException e)
			{
				// A failed accept starts no thread.
				JAPI.debug("IOException in accept().");
				JAPI.debugException(e);
				try
				{
					if (clientsock!=null)
						clientsock.close();
				}
				catch (IOException e2) {}
				continue;
			}
			// Stop writing debug output to the file
			if (JAPI.pwDebug!=null)
			{
				// From the first accepted pair on, debug() writes only to standard output, and
				// debugException() writes nothing.
				JAPI.pwDebug.close();
				JAPI.pwDebug = null;
			}
			new JAPI_Thread(clientsock, actionsock);
		}
	}
}
