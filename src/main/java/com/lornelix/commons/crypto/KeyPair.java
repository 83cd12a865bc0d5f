/*
 * Holds a public and a private key as text in either hex or Base64. The encoding field decides how
 * the byte-array setters encode and how the byte getters decode, so it must be set before byte
 * keys are stored. Changing it later does not re-encode strings already held.
 */
package com.lornelix.commons.crypto;

import com.lornelix.commons.util.Base64;
import com.lornelix.commons.util.HexDump;

import java.io.Serializable;

/**
 * For example, RSA(Rivest, Shamir, Adleman) Key Pair.
 */
public class KeyPair implements Serializable {
    protected static final long serialVersionUID = 8319477227615838946L;
    
    /**
     * These are the only two values setEncoding accepts.
     */
    public static final String ENCODING_HEX = "HEX";
    public static final String ENCODING_BASE64 = "BASE64";
    
    protected String encoding = ENCODING_HEX;
    protected String privateKey;
    protected String publicKey;
    
    public KeyPair() {
        
    }
    
    /**
     * Sets the encoding first so a bad value fails before any key is stored. The string setters
     * store keys as given, so they must already be in that encoding.
     */
    public KeyPair(String publicKey, String privateKey, String encoding) {
        setEncoding(encoding);
        setPrivateKey(privateKey);
        setPublicKey(publicKey);
    }
    
    public KeyPair(String publicKey, String privateKey) {
        this(publicKey, privateKey, ENCODING_HEX);
    }
    
    public String getEncoding() {
        return this.encoding;
    }
    
    public void setEncoding(String encoding) {
        // Rejects null and any string other than the two constants.
        if (!ENCODING_HEX.equals(encoding) && !ENCODING_BASE64.equals(encoding)) {
            throw new IllegalArgumentException(encoding);
        }
        this.encoding = encoding;
    }
    
    public String getPrivateKey() {
        return this.privateKey;
    }
    
    public byte[] getPrivateKeyBytes() {
        // Decodes with the current encoding; a string stored under a different encoding will not
        // decode correctly.
        if (ENCODING_HEX.equals(getEncoding())) {
            return HexDump.toByteArray(getPrivateKey());
        } else {
            return Base64.decode(getPrivateKey());
        }
    }
    
    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }
    
    /**
     * Encodes with the current encoding, so call setEncoding before this to store Base64.
     */
    public void setPrivateKey(byte[] privateKey) {
        if (ENCODING_HEX.equals(getEncoding())) {
            this.privateKey = HexDump.toHexString(privateKey);
        } else {
            this.privateKey = Base64.encode(privateKey);
        }
    }
    
    public String getPublicKey() {
        return this.publicKey;
    }
    
    public byte[] getPublicKeyBytes() {
        if (ENCODING_HEX.equals(getEncoding())) {
            return HexDump.toByteArray(getPublicKey());
        } else {
            return Base64.decode(getPublicKey());
        }
    }
    
    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }
    
    public void setPublicKey(byte[] publicKey) {
        if (ENCODING_HEX.equals(getEncoding())) {
            this.publicKey = HexDump.toHexString(publicKey);
        } else {
            this.publicKey = Base64.encode(publicKey);
        }
    }
}
