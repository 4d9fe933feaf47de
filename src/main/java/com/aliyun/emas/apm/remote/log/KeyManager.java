package com.aliyun.emas.apm.remote.log;

import android.util.Base64;

import com.aliyun.emas.apm.util.HmacUtils;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * The app's RSA public key (ApmOptions' app RSA secret, Base64 X.509): it encrypts the log
 * engine's security key, and its MD5 names the key pair that can read the files.
 */
public class KeyManager {
    private static final KeyManager INSTANCE = new KeyManager();

    private volatile String publicKey;

    private KeyManager() {
    }

    public static KeyManager getInstance() {
        return INSTANCE;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    /**
     * RSA (PKCS#1) of the text with the public key, in Base64. Throws when there is no valid key.
     */
    public String encrypt(String text) throws Exception {
        byte[] der = Base64.decode(publicKey, Base64.DEFAULT);
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    /**
     * Null without a key.
     */
    public String getPublicKeyMd5() {
        String key = publicKey;
        return key == null ? null : HmacUtils.getMD5String(key.getBytes(StandardCharsets.UTF_8));
    }
}
