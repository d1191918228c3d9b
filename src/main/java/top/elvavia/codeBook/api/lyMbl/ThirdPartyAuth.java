/*
 * Immutable holder of the four strings that identify one third-party authorization.
 * LyMblApi.thirdPartyAuth fills it from the server's JSON reply, and checkThirdPartyAuth sends the
 * same four values back as form fields for verification.
 */
package top.elvavia.codeBook.api.lyMbl;

public class ThirdPartyAuth {

    private final String systemUserID;
    private final String serviceProviderName;
    private final String thirdPartyUserID;
    private final String thirdPartyKey;

    public ThirdPartyAuth(String systemUserID, String serviceProviderName, String thirdPartyUserID, String thirdPartyKey) {
        this.systemUserID = systemUserID;
        this.serviceProviderName = serviceProviderName;
        this.thirdPartyUserID = thirdPartyUserID;
        this.thirdPartyKey = thirdPartyKey;
    }

    public String getSystemUserID() {
        return systemUserID;
    }

    public String getServiceProviderName() {
        return serviceProviderName;
    }

    public String getThirdPartyUserID() {
        return thirdPartyUserID;
    }

    public String getThirdPartyKey() {
        return thirdPartyKey;
    }
}
