/*
 * Static helpers for cleaning strings and for choosing the configuration file path by operating
 * system.
 */
package mx.solmefen.blastermanager.util;

public class Util {
    /**
     * Keeps only ASCII letters and digits, so a-b_C 9! becomes abC9. Accented letters are dropped,
     * and null input throws NullPointerException.
     */
    public static String limpiaCadena(String cadenaact) {
        int tama = cadenaact.length();
        String resultact = "";
        for (int i = 0; i < tama; i++) {
            if (((cadenaact.charAt(i) >= 'a') && (cadenaact.charAt(i) <= 'z')) || ((cadenaact.charAt(i) >= 'A') && (cadenaact.charAt(i) <= 'Z')) || ((cadenaact.charAt(i) >= '0') && (cadenaact.charAt(i) <= '9'))) {
                resultact += cadenaact.charAt(i);
            }
        }
        return resultact;
    }

    public static String getSO() {
        return System.getProperty("os.name");
    }

    /**
     * Tests the lower-cased os.name in order, and a later match overrides an earlier one. linux
     * contains nux and yields /etc/andreapreview/configuracionAndreaPreview.yml, while an
     * unmatched name stays relative to the working directory.
     */
    public static String getConfigPathByOS() {

        String fileName = "configuracionAndreaPreview.yml";
        String path = "./";
        String osName = getSO().toLowerCase();

        if (osName.indexOf("win") >= 0) {
            path = "C:\\BlasterManager\\";
        }

        if (osName.indexOf("nix") >= 0 || osName.indexOf("nux") >= 0 || osName.indexOf("aix") >= 0) {
            path = "/etc/andreapreview/";
        }

        if (osName.indexOf("mac") >= 0) {
            path = "/Users/BlasterManager/";
        }

        return path + fileName;

    }
}
