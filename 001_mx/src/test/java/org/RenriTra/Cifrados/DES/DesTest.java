package org.RenriTra.Cifrados.DES;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DesTest {

    // DES-ECB de "5512345678" con relleno de ceros y la llave SMSALERT, hecho con openssl
    private static final String CIFRADO = "1D1CF6B1633CBD111B0FFCEC5584513E";

    @Test
    void cifraYDescifraComoDesEcbConRellenoDeCeros() {
        Des des = new Des();
        assertEquals("5512345678", des.F_Cifrar(CIFRADO, "SMSALERT", 1, 0, 0, 0));
        assertEquals(CIFRADO, des.F_Cifrar("5512345678", "SMSALERT", 0, 0, 0, 0));
    }
}
