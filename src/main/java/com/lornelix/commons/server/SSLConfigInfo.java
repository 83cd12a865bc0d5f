/*
 * Mutable bean of SSL settings: the protocol type, the key store side (file, type, store password,
 * key password, key manager algorithm), the trust store side (file, type, password, trust manager
 * algorithm), and whether client certificates are demanded. It only stores values; nothing here
 * loads a store or checks that the values match.
 */
package com.lornelix.commons.server;

/**
 * SSL 配置信息。keyStoreFile/trustStoreFile 以 "classpath:" 开头时从类路径装载，否则为文件路径。
 */
public class SSLConfigInfo {

    private String sslType;

    private String keyManagerAlgorithm;

    private String keyStoreType;

    private String keyStoreFile;

    /**
     * Password that opens the key store file, distinct from keyPassword.
     */
    private String keyStorePassword;

    /**
     * Password that unlocks the private key entry inside the key store, which may differ from the
     * store's own password.
     */
    private String keyPassword;

    /**
     * Holds the certificates used to verify peers, separate from the key store that holds this
     * side's own key.
     */
    private String trustStoreFile;

    private String trustManagerAlgorithm;

    private String trustStoreType;

    private String trustStorePassword;

    /**
     * A plain boolean field, so it is false until setNeedClientAuth(true) is called.
     */
    private boolean needClientAuth;

    public String getSslType() {
        return sslType;
    }

    public void setSslType(String sslType) {
        this.sslType = sslType;
    }

    public String getKeyManagerAlgorithm() {
        return keyManagerAlgorithm;
    }

    public void setKeyManagerAlgorithm(String keyManagerAlgorithm) {
        this.keyManagerAlgorithm = keyManagerAlgorithm;
    }

    public String getKeyStoreType() {
        return keyStoreType;
    }

    public void setKeyStoreType(String keyStoreType) {
        this.keyStoreType = keyStoreType;
    }

    public String getKeyStoreFile() {
        return keyStoreFile;
    }

    public void setKeyStoreFile(String keyStoreFile) {
        this.keyStoreFile = keyStoreFile;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    public void setKeyStorePassword(String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }

    public String getKeyPassword() {
        return keyPassword;
    }

    public void setKeyPassword(String keyPassword) {
        this.keyPassword = keyPassword;
    }

    public String getTrustStoreFile() {
        return trustStoreFile;
    }

    public void setTrustStoreFile(String trustStoreFile) {
        this.trustStoreFile = trustStoreFile;
    }

    public String getTrustManagerAlgorithm() {
        return trustManagerAlgorithm;
    }

    public void setTrustManagerAlgorithm(String trustManagerAlgorithm) {
        this.trustManagerAlgorithm = trustManagerAlgorithm;
    }

    public String getTrustStoreType() {
        return trustStoreType;
    }

    public void setTrustStoreType(String trustStoreType) {
        this.trustStoreType = trustStoreType;
    }

    public String getTrustStorePassword() {
        return trustStorePassword;
    }

    public void setTrustStorePassword(String trustStorePassword) {
        this.trustStorePassword = trustStorePassword;
    }

    public boolean isNeedClientAuth() {
        return needClientAuth;
    }

    public void setNeedClientAuth(boolean needClientAuth) {
        this.needClientAuth = needClientAuth;
    }

}
