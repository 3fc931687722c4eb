package org.RenriTra.Funciones;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Clase Funciones
 *
 */
public class Funciones {

    /**
     * M&eacute;todo "addSlashes"
     *
     * @param String texto que se quiere cambiar
     * @return <br>
     * Texto con '\\' antepuesto a cada comilla simple y diagonal invertida
     */
    public static String addSlashes(String texto) {
        // Null input throws. Each quote or backslash gets a backslash before it: it's gives it\'s,
        // and a\b gives a\\b.
        int i;
        int j = texto.length();
        for (i = 0; i < j; i++) {
            if (texto.charAt(i) == '\'') {
                texto = texto.substring(0, i) + '\\' + texto.substring(i, j);
                // Steps past the inserted backslash. Without this, the loop would meet the same
                // quote again and keep inserting.
                i++;
                j++;
            } else if (texto.charAt(i) == '\\') {
                texto = texto.substring(0, i) + '\\' + texto.substring(i, j);
                i++;
                j++;
            }
        }
        return texto;
    }

    /**
     * M&eacute;todo "quitHTML" <br>
     *
     * @param String texto que se quiere cambiar
     * @return String <br>
     * Usa org.apache.commons.lang3.StringEscapeUtils para cambiar etiquetas
     * HTML
     */
    public static String quitHTML(String texto) {
        return StringEscapeUtils.escapeHtml4(texto);
    }

    /**
     * M&eacute;todo "ponHTML" <br>
     *
     * @param String texto que se quiere cambiar
     * @return String <br>
     * Usa org.apache.commons.lang3.StringEscapeUtils para cambiar etiquetas
     * HTML
     */
    public static String ponHTML(String texto) {
        return StringEscapeUtils.unescapeHtml4(texto);
    }

    /**
     * M&eacute;todo "convHex" regresa el hexadecimal del texto, 4 digitos por
     * caracter
     *
     * @param String texto que se quiere convertir a texto hexadecimal
     * @return String <br>
     * Texto convertido a hexadecimal
     */
    public static String convHex(String texto) {
        // Each char becomes four uppercase hex digits, since 48 is '0' and 55 + 10 is 'A'. For
        // example, 'A' (65) gives "0041" and 'ñ' (241) gives "00F1".
        String hexNum, resultado = "";
        int i, j = texto.length(), k;
        char ch;
        for (i = 0; i < j; ++i) {
            ch = texto.charAt(i);
            hexNum = "";
            k = ch;
            while (k != 0) {
                if ((k % 16) <= 9) {
                    hexNum = (char) (48 + (k % 16)) + hexNum;
                } else {
                    hexNum = (char) (55 + (k % 16)) + hexNum;
                }
                k = k / 16;
            }
            // A char of 0 skips the digit loop and is padded to "0000".
            while (hexNum.length() != 4) {
                hexNum = "0" + hexNum;
            }
            resultado = resultado + hexNum;
        }
        return resultado;
    }

    /**
     * M&eacute;todo "convText"
     *
     * @param String texto hexadecimal
     * @return String <br>
     * Regresa el texto de un hexadecimal
     */
    public static String convText(String hex) {
        String resultado = "";
        char ch;
        int k;
        char inc1, inc2;
        int i, j = hex.length();
        // Solo se leen los dos ultimos digitos de cada grupo de 4
        for (i = 2; i < j; i = i + 4) {
            if (hex.charAt(i) <= '9') {
                inc1 = 48;
            } else {
                inc1 = 55;
            }
            if (hex.charAt(i + 1) <= '9') {
                inc2 = 48;
            } else {
                inc2 = 55;
            }
            k = ((hex.charAt(i) - inc1) * 16) + (hex.charAt(i + 1) - inc2);
            ch = (char) k;
            resultado = resultado + ch;
        }
        return resultado;
    }
}
