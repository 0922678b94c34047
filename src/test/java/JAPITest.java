/*
 * Starts the server inside this JVM on a free port, connects twice as a client, and checks each
 * command's answer, the ids sent when a button, a text field and a close box are used, the
 * shutdown on quit and the debug file. A second test runs the server in its own JVM so that its
 * exit status and printed messages can be checked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Scanner;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Runs JAPI as a user starts it and talks to it as a client does.
 */
public class JAPITest
{
	/**
	 * A client builds a window, reads and sets its texts, and learns what the user did.
	 */
	@Test(timeout = 60000)
	public void servesAClient() throws Exception
	{
		// Binding port 0 and closing the socket again finds a port that is free for the server.
		ServerSocket free = new ServerSocket(0);
		final int port = free.getLocalPort();
		free.close();
		final String dir = Files.createTempDirectory("japi").toString();
		Thread server = new Thread()
		{
			/**
			 * Runs the server.
			 */
			public void run()
			{
				try
				{
					JAPI.main(new String[] {"1", dir, "0", "" + port});
				}
				catch (Exception e)
				{
				}
			}
		};
		// As a daemon, the server thread does not keep the JVM alive after the test.
		server.setDaemon(true);
		server.start();
		Socket client = null;
		// Connections are retried every 100 ms until the server is listening.
		while (client==null)
		{
			try
			{
				client = new Socket("localhost", port);
			}
			catch (Exception e)
			{
				Thread.sleep(100);
			}
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
		// This second connection is the one that receives the action ids.
		BufferedReader actions = new BufferedReader(new InputStreamReader(new Socket("localhost", port).getInputStream(), "UTF-8"));
		PrintWriter out = new PrintWriter(client.getOutputStream(), true);
		String[][] talk = {{"frame My window", "ok 0"}, {"label 0 Name:", "ok 1"}, {"textfield 0 Ann", "ok 2"},
			{"button 0 Press me", "ok 3"}, {"show 0", "ok 0"}, {"settext 2 Bob Smith", "ok 2"},
			{"gettext 2", "ok Bob Smith"}, {"gettext 0", "error no JComponent with id 0"}};
		for (String[] line : talk)
		{
			out.println(line[0]);
			assertEquals(line[1], in.readLine());
		}
		// The content pane holds the label, text field and button in the order they were added, so
		// indexes 1 and 2 are the text field and the button.
		final JFrame frame = (JFrame) Frame.getFrames()[0];
		SwingUtilities.invokeAndWait(new Runnable()
		{
			/**
			 * Acts as the user does.
			 */
			public void run()
			{
				((JButton) frame.getContentPane().getComponent(2)).doClick();
				((JTextField) frame.getContentPane().getComponent(1)).postActionEvent();
				frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
			}
		});
		// The ids arrive in the order of the actions: button 3, text field 2, frame 0.
		assertEquals("3", actions.readLine());
		assertEquals("2", actions.readLine());
		assertEquals("0", actions.readLine());
		out.println("quit");
		// A null line shows that the server closed the command socket after quit.
		assertEquals(null, in.readLine());
		assertFalse(frame.isDisplayable());
		// The delimiter "\A" makes next return the whole file.
		String debug = new Scanner(new File(dir, "oxjapi_j.txt"), "UTF-8").useDelimiter("\\A").next();
		assertTrue(debug.contains("ServerSocket(" + port + ")"));
	}

	/**
	 * A port that is taken ends the server with status 1, and a debug file that can't be opened
	 * is told and passed over.
	 */
	@Test(timeout = 60000)
	public void failsOnATakenPort() throws Exception
	{
		ServerSocket taken = new ServerSocket(0);
		// Headless mode lets the server run without a display, since it exits before any window is
		// made.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
			"-cp", System.getProperty("java.class.path"), "JAPI", "1", "no/such/folder", "0", "" + taken.getLocalPort())
			.redirectErrorStream(true).start();
		String output = new Scanner(p.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		assertEquals(1, p.waitFor());
		assertTrue(output.contains("Failed to open debug file."));
		assertTrue(output.contains("IOException creating new ServerSocket(" + taken.getLocalPort() + ")"));
		taken.close();
	}
}
