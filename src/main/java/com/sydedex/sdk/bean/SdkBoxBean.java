package com.sydedex.sdk.bean;

/**
 * One sdkbox entry of assets/SdkBoxZTConfig.xml.
 */
public class SdkBoxBean {

    private String id;

    /** the platform server's address **/
    private String sdk;

    /** the box app's package **/
    private String box;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSdk() {
        return sdk;
    }

    public void setSdk(String sdk) {
        this.sdk = sdk;
    }

    public String getBox() {
        return box;
    }

    public void setBox(String box) {
        this.box = box;
    }
}
