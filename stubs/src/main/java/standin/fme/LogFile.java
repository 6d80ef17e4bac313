// Stands in for FME, which can't be had here: the log file, printed to standard error.
package standin.fme;

import COM.safe.fmeobjects.IFMELogFile;

public class LogFile implements IFMELogFile
{
	private static final String[] SEVERITIES = { "inform", "warn", "error" };

	/** Prints "[severity] message": 0 inform, 1 warn, 2 error. */
	public void logMessageString(String message, int severity)
	{
		System.err.println("[" + SEVERITIES[severity] + "] " + message);
	}
}
