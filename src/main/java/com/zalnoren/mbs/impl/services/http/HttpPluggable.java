/*
 * Console command group "http" with one command, list (alias ls), which prints every alias
 * registered with the HTTP service's shared factory. executeCommand sends the command to
 * printAliases, which picks one of three orderings from the options. Each ordering method copies
 * the factory's aliases Hashtable into a Vector, keeps it sorted by inserting each entry in place,
 * and hands it to printAliasRegistrations for a fixed-width table. All three read
 * HttpActivator.defHttpServiceFactory.aliases, so that factory must exist before a command runs.
 */
package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PCommandsUtils;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Vector;

class HttpPluggable implements PluggableCommands {
	public CommandInfo[] getCommandsInfo() {
		CommandInfo[] commands = new CommandInfo[1];

		commands[0] = new CommandInfo(new String[]{"list", "ls"},
									"Prints all aliases, registered in the Http Service",
									new String[]{
										"[-a], [-A]",
										"Shows the list of alias registrations sorted by alias",
										"[-r], [-R]",
										"Shows the list of alias registrations sorted by resource path",
										"[-b], [-B]",
										"Shows the list of alias registrations sorted by id of bundle owner"
	       							  });
		return commands;
	}

	public String getGroupName() {
		return "http";
	}

	/**
	 * Only "list" and "ls" are matched, and the match is case-sensitive; any other command name
	 * prints an error line.
	 */
	public void executeCommand(String command, String[] params, PrintStream writer) {
		if(command.equals("list") || command.equals("ls"))
			printAliases(writer, params);
		else
			writer.println("No such command!");
	}

	public String getGroupHelpMessage() {
		return "Holds the commands of the Http Bundle";
	}

	/**
	 * With null or empty options the table is sorted by alias. Otherwise options are read left to
	 * right and compared case-insensitively. The first of -a, -r or -b decides the order and ends
	 * the method, and each unknown option before it prints a warning. Example: {"-x", "-R"} warns
	 * about -x and then sorts by resource path. If every option is unknown, only warnings are
	 * printed and no table appears.
	 */
	private void printAliases(PrintStream writer, String[] options) {

		if((options == null) || (options.length <= 0)){
			printSortedByAlias(writer);
			return;
		}

		for(int i = 0; i < options.length; i++){
			if(options[i].toLowerCase().equals("-a")){
				printSortedByAlias(writer);
				return;
			} else if(options[i].toLowerCase().equals("-r")){
				printSortedByRegistration(writer);
				return;
			}else if(options[i].toLowerCase().equals("-b")){
				printSortedByBundleId(writer);
				return;
			}else{
				writer.print("Unsupported parameter:");
				writer.println(options[i]);
			}
		}
	}

	private void printSortedByAlias(PrintStream writer){
		Vector aliases = new Vector(HttpActivator.defHttpServiceFactory.aliases.size());
		Enumeration e = HttpActivator.defHttpServiceFactory.aliases.elements();
		while(e.hasMoreElements()){
			AliasPropertiesImpl ap = (AliasPropertiesImpl)e.nextElement();
			if(aliases.isEmpty()){
				aliases.addElement(ap);
				continue;
			}

			// Insertion sort: the new entry goes before the first entry whose alias is greater or
			// equal, so an equal key lands ahead of earlier ones. If the last index is reached
			// with no match, the entry is appended. Example: in [/a, /c], /b matches at i=1 and is
			// inserted there; /d finds no match and is appended at i=1. l is read before the loop,
			// and an insert is always followed by break.
			int l = aliases.size();
			for(int i = 0; i < l; i++){
				if(((AliasPropertiesImpl)aliases.elementAt(i)).alias.compareTo(ap.alias) >= 0){
					aliases.insertElementAt(ap, i);
					break;
				}
				if(i == (aliases.size() - 1))
					aliases.addElement(ap);
			}
		}
		printAliasRegistrations(writer, aliases);
	}

	private void printSortedByBundleId(PrintStream writer){
		Vector aliases = new Vector(HttpActivator.defHttpServiceFactory.aliases.size());
		Enumeration e = HttpActivator.defHttpServiceFactory.aliases.elements();
		while(e.hasMoreElements()){
			Object next = e.nextElement();
			long bId = ((AliasPropertiesImpl)next).bId;
			if(aliases.isEmpty()){
				aliases.addElement(next);
				continue;
			}

			int l = aliases.size();
			for(int i = 0; i < l; i++){
				// Same insertion as the alias ordering, but bundle ids are compared numerically,
				// so one bundle's registrations end up together in ascending id order.
				if(((AliasPropertiesImpl)aliases.elementAt(i)).bId >= bId){
					aliases.insertElementAt(next, i);
					break;
				}
				if(i == (aliases.size() - 1))
					aliases.addElement(next);
			}
		}
		printAliasRegistrations(writer, aliases);
	}

	private void printSortedByRegistration(PrintStream writer){
		Vector aliases = new Vector(HttpActivator.defHttpServiceFactory.aliases.size());
		Enumeration e = HttpActivator.defHttpServiceFactory.aliases.elements();
		while(e.hasMoreElements()){
			AliasPropertiesImpl ap = (AliasPropertiesImpl)e.nextElement();
			if(aliases.isEmpty()){
				aliases.addElement(ap);
				continue;
			}

			int l = aliases.size();
			// Servlet registrations have no resource path, so they are sorted under the text
			// "Servlet Registration" and compared with real paths by that string.
			String resPath = (ap.resourcePath == null) ? "Servlet Registration" : ap.resourcePath;
			String tempPath;
			for(int i = 0; i < l; i++){
				if(((AliasPropertiesImpl)aliases.elementAt(i)).resourcePath == null)
					tempPath = "Servlet Registration";
				else
					tempPath = ((AliasPropertiesImpl)aliases.elementAt(i)).resourcePath;

				if(tempPath.compareTo(resPath) >= 0){
					aliases.insertElementAt(ap, i);
					break;
				}
				if(i == (aliases.size() - 1))
					aliases.addElement(ap);
			}
		}
		printAliasRegistrations(writer, aliases);
	}

	private void printAliasRegistrations(PrintStream writer, Vector aliases){
		Enumeration e = aliases.elements();

		writer.println("\nAlias                   Resource Path                                 Bundle Id\n-------------------------------------------------------------------------------\n");
		while(e.hasMoreElements()){
			AliasPropertiesImpl ap = (AliasPropertiesImpl)e.nextElement();
			writer.print(ap.alias);
			// printSpaces gets the column width, 24 for the alias and 46 for the resource path,
			// together with the printed length, so the columns line up with the header. For
			// servlet registrations a fixed-width literal fills the resource column.
			PCommandsUtils.printSpaces(writer, 24, ap.alias.length());
			if(ap.resourcePath != null){
				writer.print(ap.resourcePath);
				PCommandsUtils.printSpaces(writer, 46, ap.resourcePath.length());
			} else{
				writer.print("Servlet Registration                          ");
			}
			writer.print(ap.bId);
			writer.println();
		}
		writer.println();
	}
}
