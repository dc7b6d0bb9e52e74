package de.zenlara.local400.model;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Class for AES encryption and decryption.
 */
public abstract class AES {
    public static final String TYPE_AES = "AES/CBC/PKCS5PADDING";
    public static final String KEY = "KEY_PLACEHOLDER_";
    public static final String INIT_VECTOR = "RandomInitVector";


    private static String encrypt(String key, String initVector, String value, boolean urlSave) throws UnsupportedEncodingException,
            NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException,
            IllegalBlockSizeException {
        IvParameterSpec iv = new IvParameterSpec(initVector.getBytes(StandardCharsets.UTF_8));
        SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");

        Cipher cipher = Cipher.getInstance(TYPE_AES);
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);

        byte[] encrypted = cipher.doFinal(value.getBytes());

        return (urlSave) ? Base64.getUrlEncoder().encodeToString(encrypted) : Base64.getEncoder().encodeToString(encrypted);
    }

    private static String decrypt(String key, String initVector, String encrypted, boolean urlSave) throws UnsupportedEncodingException,
            NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException,
            IllegalBlockSizeException {
        IvParameterSpec iv = new IvParameterSpec(initVector.getBytes(StandardCharsets.UTF_8));
        SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");

        Cipher cipher = Cipher.getInstance(TYPE_AES);
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);

        byte[] original = (urlSave) ? cipher.doFinal(Base64.getUrlDecoder().decode(encrypted)) : cipher.doFinal(Base64.getDecoder().decode(encrypted));

        return new String(original);
    }

    /**
     * The encrypt method encrypts a string with AES method.
     *
     * @param key        key to encrypt th string with AES
     * @param initVector initialization vector for AES
     * @param value      Value to AES encrypt
     * @return AES encrypted value
     * @throws NoSuchPaddingException             usually shouldn't be thrown
     * @throws InvalidKeyException                usually shouldn't be thrown
     * @throws UnsupportedEncodingException       usually shouldn't be thrown
     * @throws IllegalBlockSizeException          usually shouldn't be thrown
     * @throws BadPaddingException                usually shouldn't be thrown
     * @throws NoSuchAlgorithmException           usually shouldn't be thrown
     * @throws InvalidAlgorithmParameterException usually shouldn't be thrown
     */
    public static String encrypt(String key, String initVector, String value) throws NoSuchPaddingException,
            InvalidKeyException, UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException{
        return encrypt(key, initVector, value, false);
    }

    /**
     * The encrypt method encrypts a string with AES method which URL saves.
     *
     * @param key        key to encrypt th string with AES
     * @param initVector initialization vector for AES
     * @param value      Value to AES encrypt
     * @return AES encrypted value (URL option)
     * @throws NoSuchPaddingException             usually shouldn't be thrown
     * @throws InvalidKeyException                usually shouldn't be thrown
     * @throws UnsupportedEncodingException       usually shouldn't be thrown
     * @throws IllegalBlockSizeException          usually shouldn't be thrown
     * @throws BadPaddingException                usually shouldn't be thrown
     * @throws NoSuchAlgorithmException           usually shouldn't be thrown
     * @throws InvalidAlgorithmParameterException usually shouldn't be thrown
     */

    public static String encryptUrlSave(String key, String initVector, String value) throws NoSuchPaddingException,
            InvalidKeyException, UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException{
        return encrypt(key, initVector, value, true);
    }

    /**
     * The decrypt method decrypts a string with AES method.
     *
     * @param key        key to decrypt th string with AES
     * @param initVector initialization vector for AES
     * @param value      Value to AES encrypted
     * @return AES decrypted value
     * @throws NoSuchPaddingException             usually shouldn't be thrown
     * @throws InvalidKeyException                usually shouldn't be thrown
     * @throws UnsupportedEncodingException       usually shouldn't be thrown
     * @throws IllegalBlockSizeException          usually shouldn't be thrown
     * @throws BadPaddingException                usually shouldn't be thrown
     * @throws NoSuchAlgorithmException           usually shouldn't be thrown
     * @throws InvalidAlgorithmParameterException usually shouldn't be thrown
     */
    public static String decrypt(String key, String initVector, String value) throws NoSuchPaddingException,
            InvalidKeyException, UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException{
        return decrypt(key, initVector, value, false);
    }

    /**
     * The decrypt method decrypts a string with AES method which URL saved.
     *
     * @param key        key to decrypt th string with AES
     * @param initVector initialization vector for AES
     * @param value      Value to AES encrypted (URL saved)
     * @return AES decrypted value
     * @throws NoSuchPaddingException             usually shouldn't be thrown
     * @throws InvalidKeyException                usually shouldn't be thrown
     * @throws UnsupportedEncodingException       usually shouldn't be thrown
     * @throws IllegalBlockSizeException          usually shouldn't be thrown
     * @throws BadPaddingException                usually shouldn't be thrown
     * @throws NoSuchAlgorithmException           usually shouldn't be thrown
     * @throws InvalidAlgorithmParameterException usually shouldn't be thrown
     */
    public static String decryptUrlSave(String key, String initVector, String value) throws NoSuchPaddingException,
            InvalidKeyException, UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException{
        return decrypt(key, initVector, value, true);
    }
}
