/*
 * Checks Util's three lookups from dialer status strings to numeric codes, including
 * case-insensitive matching and the fallback for unknown or null input.
 */
package mx.solmefen.blastermanager.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class UtilTest {

    /**
     * NEW gives 10 and lower-case xfer gives 20. LSMERG gives 56. Unknown values and null both
     * fall back to 10, the same code as NEW.
     */
    @Test
    void estadoVicidialEsDiezMasSuPosicion() {
        assertEquals(10, Util.getVicidialCodeFromStatus("NEW"));
        assertEquals(20, Util.getVicidialCodeFromStatus("xfer"));
        assertEquals(56, Util.getVicidialCodeFromStatus("LSMERG"));
        assertEquals(10, Util.getVicidialCodeFromStatus("OTRO"));
        assertEquals(10, Util.getVicidialCodeFromStatus(null));
    }

    @Test
    void razonDeTerminoYEstadoDeCanalSonSuPosicion() {
        assertEquals(3, Util.getRazonTerminoCodeFromStatus("ABANDON"));
        assertEquals(5, Util.getRazonTerminoCodeFromStatus("none"));
        assertEquals(0, Util.getRazonTerminoCodeFromStatus("OTRA"));
        assertEquals(1, Util.getChannelStatusCodeFromStatus("BUSY"));
        assertEquals(8, Util.getChannelStatusCodeFromStatus("INVALIDARGS"));
        assertEquals(0, Util.getChannelStatusCodeFromStatus("OTRO"));
    }
}
