package com.selvono.msgsync;

/**
 * Keeps the hosts and the server's encryption version (header X-xSimple-EM) used when talking to
 * the app and message-centre servers. No body encryption scheme is known for any version, so
 * bodies pass through unchanged; isEncoded payloads are decoded later by Base64Of3Des.
 */
public class EncryptCenter {
    private static EncryptCenter instance;

    private String appHost = "";
    private String mchlHost = "";
    private String currentServerVersion = "";

    public static synchronized EncryptCenter getInstance() {
        if (instance == null) {
            instance = new EncryptCenter();
        }
        return instance;
    }

    public void setAppHost(String appHost) {
        this.appHost = appHost == null ? "" : appHost;
    }

    public void setMchlHost(String mchlHost) {
        this.mchlHost = mchlHost == null ? "" : mchlHost;
    }

    /** The message centre's HTTP host. */
    public String getMchlHost() {
        return mchlHost;
    }

    /**
     * The EM value the server reports at /server/info.
     */
    public void setCurrentServerVersionn(String version) {
        this.currentServerVersion = version == null ? "" : version;
    }

    public String getCurrentServerVersion() {
        return currentServerVersion;
    }

    /**
     * The request body for url; null-safe, never throws.
     */
    public String encryptJson(String url, String json) {
        return json;
    }

    /**
     * The plain text of a reply (or logged body) from url; null-safe, never throws.
     */
    public String decryptXsimple(String url, String text) {
        return text;
    }
}
