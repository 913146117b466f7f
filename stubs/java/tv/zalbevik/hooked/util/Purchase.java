// Stand-in for the in-app billing v3 purchase (see IabHelper); none is ever made here.
package tv.zalbevik.hooked.util;

public class Purchase {
    private String sku;
    private String token;
    private String developerPayload;

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
