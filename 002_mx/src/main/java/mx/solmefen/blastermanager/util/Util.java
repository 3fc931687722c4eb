/*
 * Provides static helpers: one keeps only the ASCII letters and digits of a string, and the others
 * read the JVM's OS name to choose where the configuration YAML file is looked up.
 */
package mx.solmefen.blastermanager.util;

public class Util {

    public static String limpiaCadena(String cadenaact) {
        int tama = cadenaact.length();
        String resultact = "";
        for (int i = 0; i < tama; i++) {
            // Only a-z, A-Z and 0-9 pass, so spaces, punctuation and accented letters are dropped;
            // "Año 2-B" becomes "Ao2B".
            if ((cadenaact.charAt(i) >= 'a' && cadenaact.charAt(i) <= 'z')
                    || (cadenaact.charAt(i) >= 'A' && cadenaact.charAt(i) <= 'Z')
                    || (cadenaact.charAt(i) >= '0' && cadenaact.charAt(i) <= '9')) {
                resultact = resultact + cadenaact.charAt(i);
            }
        }
        return resultact;
    }
    
    public static String getSO(){
        return System.getProperty("os.name");
    }
    
    public static String getConfigPathByOS(){
        String fileName = "configuracionAndreaServer.yml";
        String path = "./";
        String osName =  getSO().toLowerCase() ;
        if( osName.indexOf("win") >= 0 ){
            path = "C:\\BlasterManager\\";
        }

        // The checks run in sequence, so a later match replaces an earlier path; if no check
        // matches, the file is looked up in the working directory.
        if( ( osName.indexOf("nix") >= 0) || ( osName.indexOf("nux") >= 0) || ( osName.indexOf("aix") >= 0) ){
            path = "/etc/andreaserver/";
        }

        if( osName.indexOf("mac") >= 0 ){
             path = "/Users/BlasterManager/";
        }
        return path + fileName;
    
    }
}
