package rxc.internal.operators;

/**
 * Stand-in, not the real thing: the decryptor of UriResolver's hidden strings is not part of this
 * source, and by the project's rule it is not written. decrypt gives its argument back unchanged,
 * so UriResolver runs, but its strings stay hidden.
 */
public class CryptoBox {
    public static String decrypt(String encrypted) {
        return encrypted;
    }
}
