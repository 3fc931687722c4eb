package org.RenriTra.Cifrados.DES;

/**
 * Clase Des. IVR solo crea una instancia; los textos de tbl_audio llegan sin cifrar, asi que aqui
 * no se llama nada de ella.
 */
public class Des {
}
