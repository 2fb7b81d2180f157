/*
 * Signs the user in through the ADAL library with a broker app, then stores the access token and
 * hands it to a listener. startSSOLogin keeps the context and listener, sends ADAL log entries to
 * logcat and to a file in the app's files directory, and fetches the sign-in parameters as JSON
 * from the server named by the "Link" preference on a background task. When the parameters arrive
 * on the main thread, it builds the token callback, sets the broker settings, creates the
 * authentication context and posts a message to a main-looper handler that starts an interactive
 * token request. Success stores the token and calls onSSOToken; each failure branch shown goes
 * through signInFailed, which shows a toast and calls onSSOFailure.
 */
package com.galmelia;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.microsoft.aad.adal.ADALError;
import com.microsoft.aad.adal.AuthenticationCallback;
import com.microsoft.aad.adal.AuthenticationContext;
import com.microsoft.aad.adal.AuthenticationResult;
import com.microsoft.aad.adal.AuthenticationSettings;
import com.microsoft.aad.adal.Logger;
import com.microsoft.aad.adal.PromptBehavior;
import com.galmelia.interfaces.SSOListener;
import com.galmelia.interfaces.SSOParamsListener;
import com.galmelia.utils.PhnPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance holds the latest context, listener, handler, callback and token, so each
 * startSSOLogin call replaces what an earlier call set.
 */
public class SSOManager {

    /* Application broker signature. */
    final private static String BROKER_SIGNATURE = "O77o91hPfkbg9HSXHyvL%2FWl0Kkg%3D";

    /* Application broker package name. */
    final private static String BROKER_PACKAGE_NAME = "com.galmelia.phenomapp";

    /* Redirect URI built from the broker package name and signature hash. */
    private final static String BROKER_REDIRECT_URI = "msauth://" + BROKER_PACKAGE_NAME + "/" + BROKER_SIGNATURE;

    /* Azure AD resource the token is requested for. */
    private static final String AZURE_RESOURCE = "https://graph.windows.net/";

    /* Message identifiers */
    private static final int MSG_INTERACTIVE_SIGN_IN_PROMPT_ALWAYS = 2;
    /**
     * Handler message codes: AUTO lets ADAL finish without a prompt when it can, and ALWAYS forces
     * the account picker; only ALWAYS is sent below.
     */
    private static final int MSG_INTERACTIVE_SIGN_IN_PROMPT_AUTO = 1;

    // Authentication request

    /* Used for interactive retry */
    private Handler acquireTokenHandler;

    /* Callback for Authentication. */
    private AuthenticationCallback<AuthenticationResult> authenticationCallback;

    /**
     * Assigned only once a parameter response containing clientId arrives, so
     * getSsoAuthenticationContext returns null before that.
     */
    private AuthenticationContext ssoAuthenticationContext;
    private SSOListener listener;
    /**
     * Latest access token, written by the success callback through setSsoToken and read through
     * getSsoToken.
     */
    private String ssoToken;

    /**
     * Used for toasts and strings, and cast to Activity for interactive sign-in, so it must be an
     * Activity whenever the parameters include a clientId.
     */
    private Context context;


    public AuthenticationContext getSsoAuthenticationContext(){
        return ssoAuthenticationContext;
    }

    private static final SSOManager ourInstance = new SSOManager();

    public static SSOManager getInstance() {
        return ourInstance;
    }

    private SSOManager() {
    }

    public String getSsoToken() {
        return ssoToken;
    }

    public void setSsoToken(String ssoToken) {
        this.ssoToken = ssoToken;
    }

    /**
     * Returns at once; the outcome arrives later on the main thread through listener.onSSOToken or
     * listener.onSSOFailure.
     */
    public void startSSOLogin(final Context context, final SSOListener listener) {
        this.listener = listener;
        this.context = context;

        // code to log to file: get storage path
        Logger.getInstance().setExternalLogger(new Logger.ILogger() {
            @Override
            public void Log(String tag, String message, String additionalMessage, Logger.LogLevel logLevel,
                            ADALError errorCode) {
                // Entries that carry no error code are logged with a null error.
                final String logData = "tag = " + tag + ", message = " + message + ", additionalMessage = "
                        + additionalMessage + ", error = " + (errorCode == null ? null : errorCode.getDescription()) + "\n";

                // log to debug
                Log.d("SSO Login", logData);

                // append to file
                File file = new File(context.getFilesDir(), "phenome_sso.txt");
                FileOutputStream outputStream = null;
                try {
                    // Opened in append mode, so each entry is added after the ones already in the
                    // file.
                    outputStream = new FileOutputStream(file, true);
                    PrintWriter writer = new PrintWriter(outputStream);
                    writer.println(logData);
                    writer.flush();
                    writer.close();
                    outputStream.close();
                } catch(Exception e) {
                    // A write failure is only printed; the logcat line above was already written.
                    e.printStackTrace();
                }
            }
        });

        // Logs that contain Personal Identifiable Information stay off, since they go to the file above.
        Logger.getInstance().setLogLevel(Logger.LogLevel.Verbose);
        Logger.getInstance().setEnablePII(false);

        // onParams runs on the main thread, either from onPostExecute or directly from
        // getSSOParams, which the toasts shown in signInFailed rely on.
        getSSOParams(new SSOParamsListener() {
            @Override
            public void onParams(String params) {
                try {
                    // A null or empty body (no answer or an error status), a body with no
                    // clientId or one that is not JSON is a failed sign-in, shown and told to the
                    // listener. Once clientId is present, tenant, instance and
                    // postLogoutRedirectUri must also be present, or getString throws and the
                    // sign-in fails the same way.
                    if(params != null && !TextUtils.isEmpty(params)) {
                        // A body that is not a JSON object throws JSONException here and ends in
                        // the catch below.
                        JSONObject ssoParams = new JSONObject(params);
                        if(ssoParams.has("clientId")) {
                            final String clientId = ssoParams.getString("clientId");
                            final String tenant = ssoParams.getString("tenant");
                            final String instance = ssoParams.getString("instance");
                            // required in the response, though not used further
                            ssoParams.getString("postLogoutRedirectUri");
                            // Bound to the main looper so acquireToken, which can open sign-in UI,
                            // runs on the UI thread; it reads ssoAuthenticationContext and
                            // authenticationCallback only when the message is handled, so both are
                            // assigned below before the message is sent.
                            acquireTokenHandler = new Handler(Looper.getMainLooper()) {
                                @Override
                                public void handleMessage(Message msg) {
                                    // authenticate the user
                                    if (msg.what == MSG_INTERACTIVE_SIGN_IN_PROMPT_AUTO) {
                                        ssoAuthenticationContext.acquireToken((Activity) context,AZURE_RESOURCE,clientId, BROKER_REDIRECT_URI,
                                                PromptBehavior.Auto, authenticationCallback);
                                    } else if (msg.what == MSG_INTERACTIVE_SIGN_IN_PROMPT_ALWAYS) {
                                        // Show the picker for the user so that they can enter credentials or
                                        // pick an account
                                        ssoAuthenticationContext.acquireToken( (Activity) context, AZURE_RESOURCE, clientId, BROKER_REDIRECT_URI,
                                                "", PromptBehavior.Always, "", authenticationCallback);
                                    }
                                }
                            };

                            authenticationCallback = new AuthenticationCallback<AuthenticationResult>() {
                                @Override
                                public void onSuccess(AuthenticationResult result) {

                                    // A result with a null or empty access token counts as a
                                    // failed sign-in.
                                    if (result != null && result.getAccessToken() != null
                                            && !result.getAccessToken().isEmpty()) {

                                        Toast.makeText(context, R.string.sso_login_success, Toast.LENGTH_LONG).show();
                                        // Received token
                                        Log.d("SSOManager", "Status:" + result.getStatus() + " Expired:" + result.getExpiresOn().toString());


                                        ssoToken = result.getAccessToken();

                                        // The singleton is this object, so the setter writes the
                                        // same field that getSsoToken returns.
                                        SSOManager.getInstance().setSsoToken(ssoToken);

                                        if(listener != null){
                                            listener.onSSOToken(ssoToken);
                                        }

                                    } else {
                                        signInFailed(context.getString(R.string.sso_login_failure));
                                    }
                                }

                                @Override
                                public void onError(Exception exc) {
                                    // The exception's message becomes the toast text shown to the
                                    // user.
                                    signInFailed(exc.getMessage());
                                }
                            };

                            // These ADAL settings are global and are set before the authentication
                            // context is created, so its requests go through the broker with this
                            // package name and signature.
                            AuthenticationSettings.INSTANCE.setBrokerSignature(BROKER_SIGNATURE);
                            AuthenticationSettings.INSTANCE.setBrokerPackageName(BROKER_PACKAGE_NAME);
                            AuthenticationSettings.INSTANCE.setUseBroker(true);

                            // Plain concatenation with no separator added, so the instance must
                            // end with a slash: instance "X/" and tenant "T" give the authority
                            // "X/T". The true argument turns on authority validation.
                            final String authority = String.format("%s%s", instance, tenant);
                            ssoAuthenticationContext = new AuthenticationContext(context, authority, true);


                            // use the Handler to start the interactive authentication flow
                            acquireTokenHandler.sendEmptyMessage(MSG_INTERACTIVE_SIGN_IN_PROMPT_ALWAYS);
                        } else {
                            signInFailed(context.getString(R.string.sso_login_failure));
                        }
                    } else {
                        signInFailed(context.getString(R.string.sso_login_failure));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    signInFailed(context.getString(R.string.sso_login_failure));
                }
            }
        });
    }

    /**
     * Gives the listener null at once when the "Link" preference is null or empty.
     */
    private void getSSOParams(final SSOParamsListener listener) {
        // The preference is read again in each check and inside the task, and an empty value skips
        // the request.
        final PhnPreferences phnPrefs = PhnPreferences.getPreferences();
        if (phnPrefs.getPreference("Link") != null &&
                !phnPrefs.getPreference("Link").equals(""))
        {

            // The request runs in doInBackground off the main thread; onPostExecute then passes
            // the body, or null after any exception, to the listener on the main thread.
            new AsyncTask<Void, Void, String>() {

                public int responseCode;
                @Override
                protected String doInBackground(Void... params) {
                    HttpURLConnection connection = null;
                    try {

                        String url = phnPrefs.getPreference("Link");
                        // Adds a slash only when it is missing, so "X" and "X/" both become "X/"
                        // before the path is appended; the value is non-empty here because of the
                        // check above.
                        String finalUrl = url.substring(url.length()-1).equals("/")? url:url + "/";
                        finalUrl += "api/v2/observationsapp/android/field/get_sso_parameters";
                        connection = (HttpURLConnection)new URL(finalUrl).openConnection();
                        connection.setRequestMethod("GET");
                        connection.connect();
                        responseCode = connection.getResponseCode();
                        // For an error status getInputStream throws, so the catch below returns
                        // null and the caller treats it as a failed sign-in.
                        BufferedReader in = new BufferedReader(
                                new InputStreamReader(connection.getInputStream()));
                        String inputLine;
                        String body = "";

                        while ((inputLine = in.readLine()) != null) {
                            // Each line gets a newline appended, so the body ends with one;
                            // JSONObject parsing ignores that trailing whitespace.
                            body += inputLine + "\n";
                        }
                        in.close();

                        return body;
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }

                    return null;
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                }

                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);
                    if(listener != null) {
                        listener.onParams(s);
                    }
                }
            }.execute();
        } else {
            // Called synchronously, so onParams runs before getSSOParams returns, on the caller's
            // thread.
            listener.onParams(null);
        }
    }

    /** Shows why the sign-in failed and tells the listener, so a screen waiting for the token is usable again. */
    private void signInFailed(String message) {
        // Uses the context saved by the latest startSSOLogin call.
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        if (listener != null) {
            listener.onSSOFailure();
        }
    }
}
