/*
 * Checks the string helpers in Funciones: escaping of quotes and backslashes, HTML entity encoding
 * and its inverse, and hex encoding in both directions.
 */
package org.RenriTra.Funciones;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FuncionesTest {

    @Test
    void addSlashesEscapaComillasYDiagonales() {
        assertEquals("it\\'s a\\\\b \\'\\'", Funciones.addSlashes("it's a\\b ''"));
    }

    @Test
    void quitHTMLYPonHTMLSonInversos() {
        String html = Funciones.quitHTML("<b>Año & \"x\"</b>");
        assertEquals("&lt;b&gt;A&ntilde;o &amp; &quot;x&quot;&lt;/b&gt;", html);
        assertEquals("<b>Año & \"x\"</b>", Funciones.ponHTML(html));
    }

    @Test
    void convHexUsaCuatroDigitosYConvTextLeeLosDosUltimos() {
        // Each char becomes four hex digits, so "Añ\0" gives 0041, 00F1 and 0000. The decoding
        // keeps only the last two digits of each group.
        assertEquals("004100F10000", Funciones.convHex("Añ\0"));
        assertEquals("Añ\0", Funciones.convText("004100F10000"));
    }
}
