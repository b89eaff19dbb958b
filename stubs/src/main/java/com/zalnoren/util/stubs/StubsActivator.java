/*
 * Stand-in for the framework services around the HTTP bundle: registers the Timer and
 * ThreadPoolManager services and runs a console for the PluggableCommands services.
 */
package com.zalnoren.util.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.StringTokenizer;
import java.util.Vector;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PCommandsUtils;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;

/**
 * The console reads lines from System.in, such as "http ls -b": the first word names the
 * command group, the second the command, the rest are its parameters. The group is matched
 * against the "group" property of the PluggableCommands services, or their getGroupName() when
 * the property is missing. "help" lists the groups, "help GROUP" or "GROUP" alone lists the
 * commands of a group. The console ends at the end of the input, or with the next line read
 * after the bundle has stopped.
 */
public class StubsActivator implements BundleActivator, Runnable {

	private static final String PCOMMANDS_CLASS = PluggableCommands.class.getName();

	private static BundleContext context;
	private static TimerImpl timer;

	private ThreadPoolImpl thpool;
	private ServiceRegistration timerReg;
	private ServiceRegistration thpoolReg;
	private volatile boolean running;

	/**
	 * The timer of the started stubs bundle, or null.
	 */
	public static Timer getTimer() {
		return timer;
	}

	/**
	 * The context of the started stubs bundle, or null.
	 */
	public static BundleContext getContext() {
		return context;
	}

	public void start(BundleContext bc) throws Exception {
		context = bc;
		timer = new TimerImpl();
		thpool = new ThreadPoolImpl();
		timerReg = bc.registerService(Timer.class.getName(), timer, null);
		thpoolReg = bc.registerService(ThreadPoolManager.class.getName(), thpool, null);
		running = true;
		Thread console = new Thread(this, "Console");
		console.setDaemon(true);
		console.start();
	}

	public void stop(BundleContext bc) throws Exception {
		running = false;
		try {
			timerReg.unregister();
			thpoolReg.unregister();
		} finally {
			timer.close();
			thpool.close();
			timer = null;
			context = null;
		}
	}

	public void run() {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		try {
			while (running && (line = in.readLine()) != null) {
				if (!running) break;
				try {
					execute(line, System.out);
				} catch (Throwable t) {
					System.out.println("Error while executing \"" + line.trim() + "\": " + t);
				}
				System.out.flush();
			}
		} catch (IOException ioe) {
			// input closed
		}
	}

	private void execute(String line, PrintStream out) {
		StringTokenizer st = new StringTokenizer(line);
		int count = st.countTokens();
		if (count == 0) return;
		String group = st.nextToken();
		String command = (count > 1) ? st.nextToken() : null;
		String[] params = new String[(count > 2) ? count - 2 : 0];
		for (int i = 0; i < params.length; i++) {
			params[i] = st.nextToken();
		}

		if (group.equals("help") && command == null) {
			printGroups(out);
			return;
		}
		if (group.equals("help")) {
			group = command;
			command = null;
		}
		BundleContext bc = context;
		ServiceReference ref = (bc == null) ? null : findGroup(bc, group);
		if (ref == null) {
			out.println("No such command group: " + group + " (type \"help\" for the list)");
			return;
		}
		PluggableCommands pc = (PluggableCommands) bc.getService(ref);
		if (pc == null) {
			out.println("Command group " + group + " is not available");
			return;
		}
		try {
			if (command == null) {
				printCommands(out, group, pc);
			} else {
				pc.executeCommand(command, params, out);
			}
		} finally {
			bc.ungetService(ref);
		}
	}

	private ServiceReference[] getGroups(BundleContext bc) {
		try {
			return bc.getServiceReferences(PCOMMANDS_CLASS, null);
		} catch (Exception e) {
			return null;
		}
	}

	private ServiceReference findGroup(BundleContext bc, String group) {
		ServiceReference[] refs = getGroups(bc);
		if (refs == null) return null;
		for (int i = 0; i < refs.length; i++) {
			if (group.equals(getGroupName(bc, refs[i]))) return refs[i];
		}
		return null;
	}

	private String getGroupName(BundleContext bc, ServiceReference ref) {
		Object name = ref.getProperty("group");
		if (name != null) return name.toString();
		PluggableCommands pc = (PluggableCommands) bc.getService(ref);
		if (pc == null) return null;
		try {
			return pc.getGroupName();
		} finally {
			bc.ungetService(ref);
		}
	}

	private void printGroups(PrintStream out) {
		BundleContext bc = context;
		ServiceReference[] refs = (bc == null) ? null : getGroups(bc);
		Vector lines = new Vector();
		if (refs != null) {
			for (int i = 0; i < refs.length; i++) {
				String name = getGroupName(bc, refs[i]);
				if (name == null) continue;
				PluggableCommands pc = (PluggableCommands) bc.getService(refs[i]);
				if (pc == null) continue;
				try {
					lines.addElement(name);
					lines.addElement(pc.getGroupHelpMessage());
				} finally {
					bc.ungetService(refs[i]);
				}
			}
		}
		out.println("Command groups (type \"help GROUP\" for the commands of a group):");
		for (int i = 0; i < lines.size(); i += 2) {
			String name = (String) lines.elementAt(i);
			out.print("  " + name);
			PCommandsUtils.printSpaces(out, 16, name.length());
			out.println(lines.elementAt(i + 1));
		}
	}

	private void printCommands(PrintStream out, String group, PluggableCommands pc) {
		out.println(group + ": " + pc.getGroupHelpMessage());
		CommandInfo[] infos = pc.getCommandsInfo();
		for (int i = 0; infos != null && i < infos.length; i++) {
			String[] names = infos[i].getNames();
			StringBuffer sb = new StringBuffer("  ").append(group).append(' ');
			for (int j = 0; names != null && j < names.length; j++) {
				if (j > 0) sb.append(" | ");
				sb.append(names[j]);
			}
			out.print(sb);
			PCommandsUtils.printSpaces(out, 28, sb.length());
			out.println(infos[i].getHelp());
			String[] params = infos[i].getParams();
			for (int j = 0; params != null && j + 1 < params.length; j += 2) {
				out.print("      " + params[j]);
				PCommandsUtils.printSpaces(out, 28, params[j].length() + 6);
				out.println(params[j + 1]);
			}
		}
	}
}
