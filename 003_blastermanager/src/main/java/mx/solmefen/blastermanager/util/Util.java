/*
 * Static helpers that filter a string down to ASCII letters and digits and build a YAML config
 * file path from the os.name property.
 */
package mx.solmefen.blastermanager.util;

public class Util {

	// Keeps only ASCII letters and digits
	public static String limpiaCadena(String cadenaact) {
		
		// Null input throws NullPointerException; empty input returns an empty string.
		int tama = cadenaact.length();
		String resultact = "";
		for (int i=0;i<tama;i++)
			if(cadenaact.charAt(i) >= 'a' && cadenaact.charAt(i) <= 'z' || cadenaact.charAt(i) >= 'A' && cadenaact.charAt(i) <= 'Z' || cadenaact.charAt(i) >= '0' && cadenaact.charAt(i) <= '9')
				resultact += cadenaact.charAt(i);
		
		return resultact;
	}
	
	public static String getSO(){
		return System.getProperty("os.name");
	}

	// Config file location depends on the operating system; defaults to the working directory
	public static String getConfigPathByOS(){
		String fileName = "configuracionJacquelineIVR.yml";
		String path = "./";
		String osName = getSO().toLowerCase();
		
		// These are separate ifs, so a name matching several substrings takes the last matching
		// path.
		if (osName.indexOf("win") >= 0) 
			path = "C:\\BlasterManager\\";
		
        if (osName.indexOf("nix") >= 0 || osName.indexOf("nux") >= 0 || osName.indexOf("aix") >= 0 ) 
        	path = "/etc/jacquelineivr/";
        
        if (osName.indexOf("mac") >= 0 ) 
        	path = "/Users/BlasterManager/";
        		
        // Each directory ends with a separator, so Linux yields
        // /etc/jacquelineivr/configuracionJacquelineIVR.yml.
        return path+fileName;
		
	}
}
