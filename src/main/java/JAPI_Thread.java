/*
 * Lets a client build and drive Swing windows over two sockets: run reads command lines from the
 * command socket, passes each to the event dispatch thread through onEDT, and writes command's
 * one-line answer back. All components sit in one list, and a component's index in it is the id
 * used in commands and answers. Listeners on buttons, text fields and window close boxes write the
 * id of the component used to the action socket, so answers and user actions reach the client on
 * separate streams.
 */
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.Expression;
import java.beans.Statement;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Serves one client: carries out the commands from its client socket and writes the id of what
 * the user acts on to its action socket.
 */
public class JAPI_Thread extends Thread implements ActionListener
{
	/**
	 * The socket that carries the commands and their answers
	 */
	private Socket clientsock;
	/**
	 * The socket that carries the user's actions
	 */
	private Socket actionsock;
	/**
	 * Writer for the user's actions
	 */
	private PrintWriter actions;
	/**
	 * The client's components; the index of each is its id
	 */
	private ArrayList<Component> components = new ArrayList<Component>();

	/**
	 * Keeps both sockets of one client and starts serving it.
	 * @param clientsock the client's first connection, for commands
	 * @param actionsock the client's second connection, for actions
	 */
	public JAPI_Thread(Socket clientsock, Socket actionsock)
	{
		this.clientsock = clientsock;
		this.actionsock = actionsock;
		// The thread starts only after both sockets are stored, so run always sees them set.
		start();
	}

	/**
	 * Answers each command until "quit" or the end of the connection, then disposes of the
	 * windows and closes the sockets.
	 */
	public void run()
	{
		try
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(clientsock.getInputStream(), "UTF-8"));
			PrintWriter out = new PrintWriter(new OutputStreamWriter(clientsock.getOutputStream(), "UTF-8"), true);
			// The action writer exists before any command is read, and components are only made by
			// commands, so no listener can fire before it is set.
			actions = new PrintWriter(new OutputStreamWriter(actionsock.getOutputStream(), "UTF-8"), true);
			String line;
			// A "quit" line ends the loop without being sent to command, so its null answer is
			// never printed.
			while ((line = in.readLine())!=null && !line.equals("quit"))
			{
				out.println(onEDT(line));
			}
		}
		catch (Exception e)
		{
		}
		try
		{
			// This runs whether the loop ended on quit, end of stream or an exception, so the
			// client's windows are always disposed before the sockets close.
			onEDT("quit");
			clientsock.close();
			actionsock.close();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Carries out one command on the event dispatch thread.
	 * @param line the command line
	 * @return its answer
	 */
	private String onEDT(final String line) throws Exception
	{
		// An array is used because the anonymous Runnable cannot assign a local variable;
		// invokeAndWait blocks until the answer is stored, so answers keep the order of the
		// commands.
		final String[] answer = new String[1];
		SwingUtilities.invokeAndWait(new Runnable()
		{
			/**
			 * Carries out the command.
			 */
			public void run()
			{
				answer[0] = command(line);
			}
		});
		return answer[0];
	}

	/**
	 * Carries out one command.
	 * @param line the command word, then an id and the rest of the line as a text
	 * @return "ok VALUE", "error WHY" when it cannot be carried out, or null for quit
	 */
	private String command(String line)
	{
		// A limit of 2 keeps spaces in the text: "settext 2 Bob Smith" gives rest "2 Bob Smith",
		// then args[0] "2" and text "Bob Smith".
		String[] words = line.split(" ", 2);
		String rest = words.length>1 ? words[1] : "";
		String[] args = rest.split(" ", 2);
		String text = args.length>1 ? args[1] : "";
		try
		{
			// An empty line gives words[0] "" and the answer "error unknown command ".
			switch (words[0])
			{
				case "frame":
					JFrame frame = new JFrame(rest);
					frame.setLayout(new GridLayout(0, 1));
					frame.addWindowListener(new WindowAdapter()
					{
						/**
						 * Tells the client that the close box of the window was clicked.
						 */
						public void windowClosing(WindowEvent e)
						{
							actions.println(components.indexOf(e.getSource()));
						}
					});
					// A frame takes its title from the whole rest of the line and is not added to
					// any window.
					return add(null, frame);
				case "label":
					return add(args[0], new JLabel(text));
				case "button":
					JButton button = new JButton(text);
					button.addActionListener(this);
					return add(args[0], button);
				case "textfield":
					JTextField field = new JTextField(text);
					field.addActionListener(this);
					return add(args[0], field);
				case "show":
					frame = get(args[0], JFrame.class);
					frame.pack();
					frame.setVisible(true);
					return "ok " + components.indexOf(frame);
				case "settext":
					text(args[0], text);
					// The answer repeats the id, so "settext 2 Bob Smith" answers "ok 2".
					return "ok " + Integer.parseInt(args[0]);
				case "gettext":
					return "ok " + text(args[0], null);
				case "quit":
					for (Component c : components)
					{
						if (c instanceof JFrame)
							((JFrame) c).dispose();
					}
					return null;
			}
			return "error unknown command " + words[0];
		}
		catch (Exception e)
		{
			// Any failure becomes an error answer, so the connection keeps serving later commands.
			return "error " + e.getMessage();
		}
	}

	/**
	 * Gives a component the next id, after adding it to a window.
	 * @param window the window's id, or null for a new window
	 * @param c the new component
	 * @return "ok " and its id
	 */
	private String add(String window, Component c)
	{
		if (window!=null)
			get(window, JFrame.class).add(c);
		// No command removes a component, so an id stays valid for the whole connection.
		components.add(c);
		return "ok " + (components.size() - 1);
	}

	/**
	 * Finds a component of the given kind by its id.
	 * @param id the id as the client wrote it
	 * @param kind the class that the component must have
	 * @return the component
	 * @throws IllegalArgumentException if the id names no such component
	 */
	private <T> T get(String id, Class<T> kind)
	{
		try
		{
			// A non-numeric id, an id out of range and a component of another class all throw
			// RuntimeExceptions; a frame's id asked for as a JComponent gives "no JComponent with
			// id 0".
			return kind.cast(components.get(Integer.parseInt(id)));
		}
		catch (RuntimeException e)
		{
			throw new IllegalArgumentException("no " + kind.getSimpleName() + " with id " + id);
		}
	}

	/**
	 * Sets the text of a label, button or text field, unless the text is null, and answers it.
	 * @param id the component's id
	 * @param text the new text, or null to leave it
	 * @return the component's text
	 */
	private String text(String id, String text) throws Exception
	{
		// The client's JComponents all have the bean property text.
		JComponent c = get(id, JComponent.class);
		if (text!=null)
			new Statement(c, "setText", new Object[] {text}).execute();
		return (String) new Expression(c, "getText", null).getValue();
	}

	/**
	 * Tells the client that the user acted on a component.
	 * @param e the event, whose source is the component
	 */
	public void actionPerformed(ActionEvent e)
	{
		// A button click and Enter in a text field both arrive here; clicking the button with id 3
		// writes "3".
		actions.println(components.indexOf(e.getSource()));
	}
}
