package com.galmelia;

public class Const {
    public static final String SSO_TENANT = "tenant.example";

    /**
     * Token endpoint; the tenant segment must be filled in before sign-in can work.
     */
    public static final String SSO_INSTANCE = "https://login.microsoftonline.com/YOUR_TENANT_ID/oauth2/token";

    public static final String SSO_REDIRECT_URL = "msauth://com.galmelia.phenomapp/YOUR_SIGNATURE_HASH";

    // Azure client ID
    public static final String SSO_CLIENT_ID = "YOUR_CLIENT_ID";

    // resource ID for the "Microsoft Graph API"
    public static final String SSO_RESOURCE_ID = "https://graph.windows.net/";

    // Number of images sent per upload request.
    public static final int UPLOAD_IMAGES_BATCH_NUM = 10;
    // Maximum length of edit text data.
    public static final int EDIT_TEXT_MAX_LENGTH = 256;

    public static String NOTIFICATION_CHANNEL_ID = "com.galmelia.phenomapp.notification_channel";
}
