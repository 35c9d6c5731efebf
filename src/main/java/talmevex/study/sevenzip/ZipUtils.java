package talmevex.study.sevenzip;

public class ZipUtils 
{
	static 
	{
		System.loadLibrary("p7zip");
	}

	public native static int executeCommand(String command);
	
	public static int extractWithPassword(String from, String to, String password)
	{
		StringBuilder extractCmdBuilder = new StringBuilder();
		extractCmdBuilder.append("7z x ");
		extractCmdBuilder.append("'" + from + "' ");
		extractCmdBuilder.append("'-o" + to + "' ");
		if(password!=null && password.length() > 0)
			extractCmdBuilder.append("'-p" + password + "' ");
		extractCmdBuilder.append("-aoa ");	
		
		String extractCommand = extractCmdBuilder.toString();
		
		return executeCommand(extractCommand);
	}
	
	public static int compressArchive(String source, String dest, String type, String password)
	{
		StringBuilder compressCmdBuilder = new StringBuilder();
		compressCmdBuilder.append("7z a ");
		if(type!=null && type.length() > 0)
			compressCmdBuilder.append("-t" + type + " ");
		compressCmdBuilder.append("'" + dest + "' ");
		compressCmdBuilder.append("'" + source + "' ");
		if(password!=null && password.length() > 0)
			compressCmdBuilder.append("'-p" + password + "' ");

		String compressCommand = compressCmdBuilder.toString();
		
		return executeCommand(compressCommand);
	}
}
