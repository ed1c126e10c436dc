import com.webobjects.appserver.WOApplication;

public class RshThread extends Thread implements Runnable {
	protected String _hostID;		// name or IP address of host
	protected String _username;		// username @host
	protected String _commandLine;	// what we are running @host
	
	private Process _shellProcess;

public RshThread(String hostID, String username) {
	_hostID = hostID;
	_username = username;
}
//----------------------------------------------------------------------
private String addParameter(String command, String newParam) {
	return command.concat(" " + newParam);
}
/**
 * rshCommand()<P>
 * 
 * rshCommand() builds what is going to be launched in 'run()'.<P>
 * No sanity check is done here.
 * @return the command line as a string
 *     rshCommand = rsh + Host + possible option + Command line
 */
public String rshCommand () {
	String rshCommand = null;
	// Chooses the rsh executable name from the OS; a name starting with "win" selects rsh.exe.
	if (System.getProperties().getProperty("os.name").toLowerCase().startsWith("win")) {
		rshCommand = "rsh.exe";
	} else rshCommand = "rsh";
	rshCommand = addParameter(rshCommand, _hostID);
	if (_username != null) rshCommand = addParameter(rshCommand, "-l " + _username);
	rshCommand = addParameter(rshCommand, _commandLine);
	return rshCommand;
}

/**
 * Builds the same command as rshCommand but as separate arguments, so exec gets no shell splitting
 * and a null command line is left out.
 */
private String[] rshCommandArguments () {
	java.util.List arguments = new java.util.ArrayList();
	if (System.getProperties().getProperty("os.name").toLowerCase().startsWith("win")) {
		arguments.add("rsh.exe");
	} else arguments.add("rsh");
	arguments.add(String.valueOf(_hostID));
	if (_username != null) { arguments.add("-l"); arguments.add(_username); }
	if (_commandLine != null) arguments.add(_commandLine);
	return (String[])arguments.toArray(new String[arguments.size()]);
}

/**
 * run()<P>
 * Launches the rsh command without waiting for it.
 */
public void run() {
	try {
		String shellCommand = rshCommand();
		// rshCommand is built only for the debug message; the process runs from
		// rshCommandArguments.
		if (((Application)WOApplication.application()).PBMDebugEnabled)	System.out.println("Executing : [" + shellCommand + "]");
		_shellProcess = Runtime.getRuntime().exec(rshCommandArguments());
	} catch (Exception e)	{
		System.err.println ("Got an exception: " + e.getMessage());
	}

}

public Process shellProcess() {
	return _shellProcess;
}


}
