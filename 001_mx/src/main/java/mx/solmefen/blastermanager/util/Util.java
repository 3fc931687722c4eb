package mx.solmefen.blastermanager.util;

/**
 * Static helpers that turn status names into numeric codes, filter strings and locate the config
 * file.
 */
public class Util {

    //<editor-fold defaultstate="collapsed" desc="Estados, razones de termino y estados de canal">
    private static final String[] estadosVicidial = {
        "NEW",
        "QUEUE",
        "TIMEOT",
        "RQXFER",
        "QVMAIL",
        "SVYREC",
        "SVYHU",
        "SVYVM",
        "SVYEXT",
        "ERI",
        "XFER",
        "PM",
        "PU",
        "NP",
        "NI",
        "N",
        "SALE",
        "DNCC",
        "DNCL",
        "DNC",
        "DEC",
        "ADC",
        "DC",
        "B",
        "AB",
        "AFAX",
        "AL",
        "AM",
        "AA",
        "A",
        "CBHOLD",
        "CALLBK",
        "NA",
        "XDROP",
        "DROP",
        "INCALL",
        "AFTHRS",
        "NANQUE",
        "PDROP",
        "IVRXFR",
        "SVYCLM",
        "MLINAT",
        "MAXCAL",
        "LRERR",
        "QCFAIL",
        "ADCT",
        "LSMERG"
    };
    /**
     * Codes are array positions, so entries here and in the other two arrays must not be
     * reordered. New entries go at the end.
     */
    private static final String[] razonesTermino = {
        "CALLER",
        "AGENT",
        "QUEUETIMEOUT",
        "ABANDON",
        "AFTERHOURS",
        "NONE"
    };
    private static final String[] estadoCanal = {
        "ANSWER",
        "BUSY",
        "NOANSWER",
        "CANCEL",
        "CONGESTION",
        "CHANUNAVAIL",
        "DONTCALL",
        "TORTURE",
        "INVALIDARGS"
    };
    // </editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Estados">
    /**
     * Devuelve el c&oacute;digo de un estado<br>
     *
     * @param status <br>
     * Estado del que se desea su c&oacute;digo
     * @return int <br>
     * C&oacute;digo de estado en VICIDIAL (10 + posici&oacute;n en la lista).<br>
     * Si no lo encuentra en la lista devuelve 10
     */
    public static int getVicidialCodeFromStatus(String status) {
        // Codes start at 10: "NEW" gives 10 and "QUEUE" gives 11. An unmatched status also gives
        // 10, the same code as "NEW".
        int retorno = 10;
        for (int i = 0; i < estadosVicidial.length; i++) {
            // equalsIgnoreCase is called on the array element, so a null status matches nothing
            // instead of throwing.
            if (estadosVicidial[i].equalsIgnoreCase(status)) {
                retorno += i;
                break;
            }
        }
        return retorno;
    }
    // </editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Razones de termino">
    /**
     * Devuelve el c&oacute;digo de la raz&oacute;n del termino de llamada
     *
     * @param status <br>
     * Estado del que se desea su c&oacute;digo
     * @return int <br>
     * C&oacute;digo de razon de termino en VICIDIAL.<br>
     * Si no lo encuentra en la lista devuelve 0
     */
    public static int getRazonTerminoCodeFromStatus(String status) {
        // An unmatched status gives 0, which is also the code of "CALLER". "ABANDON" gives 3.
        int retorno = 0;
        for (int i = 0; i < razonesTermino.length; i++) {
            if (razonesTermino[i].equalsIgnoreCase(status)) {
                retorno += i;
                break;
            }
        }
        return retorno;
    }
    // </editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Estado de Canal">
    /**
     * Devuelve el c&oacute;digo del estado del canal por el que se envio la
     * llamada
     *
     * @param status <br>
     * Estado del que se desea su c&oacute;digo
     * @return int <br>
     * C&oacute;digo del estado del canal.<br>
     * Si no lo encuentra en la lista devuelve 0
     */
    public static int getChannelStatusCodeFromStatus(String status) {
        // An unmatched status gives 0, which is also the code of "ANSWER". "BUSY" gives 1.
        int retorno = 0;
        for (int i = 0; i < estadoCanal.length; i++) {
            if (estadoCanal[i].equalsIgnoreCase(status)) {
                retorno += i;
                break;
            }
        }
        return retorno;
    }
    // </editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Explicacion">
    /**
     * Solamente deja las letras de la "A" a la "Z" y los n&uacute;meros de "0"
     * a "9" de una cadena dada<br>
     *
     * @param cadenaact <br>
     * Cadena con la que se quiere limpiar solamente "letras y n&uacute;meros"
     * @return String <br>
     * Cadena ya limpia con solamente estos "letras y n&uacute;meros"
     */
    public static String limpiaCadena(String cadenaact) {
        // Null input throws NullPointerException. Only ASCII letters and digits are kept, so
        // accented letters are dropped: "José-5 b" gives "Jos5b".
        int tama = cadenaact.length();
        String resultact = "";

        for (int i = 0; i < tama; i++) {
            if (((cadenaact.charAt(i) >= 'a') && (cadenaact.charAt(i) <= 'z')) || ((cadenaact.charAt(i) >= 'A') && (cadenaact.charAt(i) <= 'Z')) || ((cadenaact.charAt(i) >= '0') && (cadenaact.charAt(i) <= '9'))) {
                resultact += cadenaact.charAt(i);
            }
        }
        return resultact;
    }
    // </editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Obtener el Sistema Operativo">
    /**
     * Obtiene el sistema operativo que esta corriendo. Ej. Windows 10, Mac OS X,
     * Linux, etc.
     *
     * @return String que resulta con el nombre del Sistema Operativo que esta
     * corriendo
     */
    public static String getSO() {
        return System.getProperty("os.name");
    }
    // </editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Obtener el path del archivo de configuracion">
    /**
     * Obtiene el path donde deberia estar guardado el archivo de configuracion.
     * Ej. Windows C:\BlasterManager\configuracionAndreaMonitor.yml, Linux
     * /etc/andreamonitor/configuracionAndreaMonitor.yml, etc.
     *
     * @return String que resulta con el Path del archivo de configuracion
     */
    public static String getConfigPathByOS() {
        String fileName = "configuracionAndreaMonitor.yml";
        String path = "./";
        String osName = getSO().toLowerCase();
        // The checks run in order and a later match overwrites the path. Names matching none of
        // them, such as "Mac OS X", keep "./", which is relative to the working directory.
        if (osName.indexOf("win") >= 0) {
            path = "C:\\BlasterManager\\";
        }
        // "nix", "nux" and "aix" catch Unix, Linux and AIX names.
        if (osName.indexOf("nix") >= 0 || osName.indexOf("nux") >= 0 || osName.indexOf("aix") >= 0) {
            path = "/etc/andreamonitor/";
        }
        if (osName.indexOf("sunos") >= 0) {
            path = "/Users/BlasterManager/";
        }
        // On Linux this gives "/etc/andreamonitor/configuracionAndreaMonitor.yml".
        return path + fileName;
    }
    // </editor-fold>
}
