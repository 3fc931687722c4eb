package org.RenriTra.Cifrados.DES;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Clase Des: cifra y descifra los textos de tbl_Mensaje (telefono y contenido) con DES
 *
 */
public class Des {

    /**
     * M&eacute;todo "F_Cifrar"
     *
     * @param texto texto hexadecimal a descifrar (accion 1) o texto plano a cifrar (accion 0)
     * @param clave los 8 bytes de la llave
     * @param accion 1 descifra, 0 cifra
     * @param modo 0 es ECB, el unico que se usa
     * @param vector 0 es sin vector, el unico que se usa
     * @param relleno 0 es relleno con ceros, el unico que se usa
     * @return String <br>
     * El texto plano en UTF-8 sin su relleno, o el cifrado en hexadecimal, dos digitos por
     * byte. Si falla regresa ""
     */
    public String F_Cifrar(String texto, String clave, int accion, int modo, int vector, int relleno) {
        String resultado = "";
        try {
            Cipher cifrador = Cipher.getInstance("DES/ECB/NoPadding");
            SecretKeySpec llave = new SecretKeySpec(clave.getBytes(StandardCharsets.UTF_8), 0, 8, "DES");
            if (accion == 1) {
                cifrador.init(Cipher.DECRYPT_MODE, llave);
                byte[] plano = cifrador.doFinal(HexFormat.of().parseHex(texto));
                int largo = plano.length;
                while (largo > 0 && plano[largo - 1] == 0) {
                    largo--;
                }
                resultado = new String(plano, 0, largo, StandardCharsets.UTF_8);
            } else {
                cifrador.init(Cipher.ENCRYPT_MODE, llave);
                byte[] plano = texto.getBytes(StandardCharsets.UTF_8);
                // Relleno con ceros hasta un multiplo de 8 bytes
                plano = Arrays.copyOf(plano, (plano.length + 7) / 8 * 8);
                resultado = HexFormat.of().withUpperCase().formatHex(cifrador.doFinal(plano));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultado;
    }
}
