/*
 * Builds 7z command lines for extracting and creating archives and passes them to the native p7zip
 * library through executeCommand, returning its integer result. Arguments are wrapped in single
 * quotes, and escape keeps any embedded quotes intact.
 */
package talmevex.study.sevenzip;

public class ZipUtils 
{
	static 
	{
		System.loadLibrary("p7zip");
	}

	public native static int executeCommand(String command);
	
	/**
	 * The value as it stands between single quotes in a command: each quote in it written '\''.
	 */
	public static String escape(String value)
	{
		// For it's the result is it'\''s: the quote is closed, an escaped quote is added, and the
		// quote reopens.
		return value.replace("'", "'\\''");
	}
	
	public static int extractWithPassword(String from, String to, String password)
	{
		StringBuilder extractCmdBuilder = new StringBuilder();
		extractCmdBuilder.append("7z x ");
		extractCmdBuilder.append("'" + escape(from) + "' ");
		extractCmdBuilder.append("'-o" + escape(to) + "' ");
		// No -p switch is added for a null or empty password; -aoa tells 7z to overwrite existing
		// files without asking.
		if(password!=null && password.length() > 0)
			extractCmdBuilder.append("'-p" + escape(password) + "' ");
		extractCmdBuilder.append("-aoa ");	
		
		String extractCommand = extractCmdBuilder.toString();
		
		return executeCommand(extractCommand);
	}
	
	/**
	 * source is one path, or several joined by ' ' with each one escaped.
	 */
	public static int compressArchive(String source, String dest, String type, String password)
	{
		StringBuilder compressCmdBuilder = new StringBuilder();
		compressCmdBuilder.append("7z a ");
		if(type!=null && type.length() > 0)
			compressCmdBuilder.append("-t" + type + " ");
		compressCmdBuilder.append("'" + escape(dest) + "' ");
		// source is added without escape, so callers must escape each path themselves as described
		// above.
		compressCmdBuilder.append("'" + source + "' ");
		if(password!=null && password.length() > 0)
			compressCmdBuilder.append("'-p" + escape(password) + "' ");

		String compressCommand = compressCmdBuilder.toString();
		
		return executeCommand(compressCommand);
	}
}
