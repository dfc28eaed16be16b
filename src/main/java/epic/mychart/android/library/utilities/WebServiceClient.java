/*
 * Sends HTTP requests to web services, organization-list servers and branding servers, and records
 * every outcome in one shared ServiceError, callResult, which callers read afterwards through
 * getResultHolder. Entry points such as login, loadPatientAccesses, fetchAndStore and
 * updatePhonebook build a URL with buildUrl and open it through openConnectionWithTimeout, which
 * installs the SSL factory, timeouts and headers. They then GET through fetchUrl or POST through
 * postXmlRequest and pass the connection to applyResponse. Every step writes into the same holder,
 * so methods that chain requests call callResult.clear() between them, and the last write wins.
 * Login side effects are persisted to AppConfig and KeyValueStore.
 */
package epic.mychart.android.library.utilities;

import android.text.format.DateUtils;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.UrlProvider;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.customobjects.SslSocketFactoryProvider;
import epic.mychart.android.library.custominterfaces.DataStreamSource;
import epic.mychart.android.library.custominterfaces.ResponseObject;
import epic.mychart.android.library.general.AccessErrorHelper;
import epic.mychart.android.library.general.AuditLog;
import epic.mychart.android.library.general.AuthenticateDeviceRequest;
import epic.mychart.android.library.general.AuthenticateRequest;
import epic.mychart.android.library.general.AuthenticateRequestImpl;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.general.ServerSettingsStore;
import epic.mychart.android.library.general.TermsDisclaimerState;
import epic.mychart.android.library.general.TokenAuthenticateRequest;
import epic.mychart.android.library.session.SessionEventLogger;
import epic.mychart.android.library.session.SessionResetter;
import epic.mychart.android.library.personalize.PersonalizationSettings;
import epic.mychart.android.library.prelogin.PreLoginFlow.LoginResult;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.springboard.SpringboardHelper;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * {@code WebServiceClient} provides methods for sending requests to MyChart web services and servers.
 */
public final class WebServiceClient {
    /**
     * The one mutable result holder for every call made on this instance. Each request writes its
     * response, error, request URL or status here, so a new request replaces what the previous one
     * left unless the caller reads it first.
     */
    private final ServiceError callResult = new ServiceError();

    /**
     * Creates a {@code WebServiceClient} object.
     */
    public WebServiceClient(String baseUrl) {
        // The base URL is only stored on the holder; buildUrl takes its base from its own
        // parameter or from MyChartManager, not from here.
        callResult.setBaseUrl(baseUrl);
    }

    /**
     * Maps a failed call to a login outcome. The security check comes first, so a security
     * exception wins whatever the status code; then 429 gives ServerOverload; anything else, such
     * as a 500 or a timeout, gives LoginServerError.
     */
    private LoginResult resolveErrorStatus() {
        if (callResult.isSecurityException()) {
            return LoginResult.SecurityException;
        }
        if (callResult.getStatusCode() == 429) { // Special handling for Too Many Requests status code
            return LoginResult.ServerOverload;
        }
        return LoginResult.LoginServerError;
    }

    /**
     * Every call also removes the "Preference_Phonebook_URL" entry. With no stored expiry the
     * default 0 is the epoch, so a missing entry always counts as expired.
     */
    private boolean isPhonebookExpired() {
        KeyValueStore.remove("Preference_Phonebook_URL");
        long instant = KeyValueStore.getLong("Preference_Phonebook_Inst", 0L);
        return new Date().after(new Date(instant));
    }

    /**
     * Requires the holder's result to be a ServiceResult, as set by the XML parse in
     * updatePhonebook; any other result type makes the cast throw ClassCastException.
     */
    private void cacheConfigSettings() {
        HashMap<String, String> results = ((ServiceResult) callResult.getResult()).getSettings();
        String reportAddr = "";
        if (results.containsKey("ReportAddress")) {
            reportAddr = results.get("ReportAddress");
        }
        // A missing key and a blank value both fall back to the built-in report address.
        if (StringUtils.isNullOrWhiteSpace(reportAddr)) {
            reportAddr = "https://ichart2.vendor.example/mychart/web/Report";
        }

        KeyValueStore.put("Preference_Report_Address", reportAddr);

        // -1 marks "no usable value". For example, "abc" fails to parse and stays -1, so 500 is
        // stored, while "2000" is stored as 2000. A stored value of "-1" also ends up as 500.
        int val = -1;
        if (results.containsKey("ConnectionTestTimeout")) {
            String s = results.get("ConnectionTestTimeout");
            try {
                val = Integer.parseInt(s);
            } catch (Exception ignored) {
            }
        }

        if (val == -1) {
            val = 500;
        }
        KeyValueStore.put("ConnectionTestTimeout", val);
    }

    /**
     * Makes a request to a MyChart web service.
     *
     * @param relativeUrl A relative URL to a MyChart web service.
     * @param accountIndex The patient account index to use for proxy access.
     *                     Set to -1 for a direct (aka self) access.
     * @param pathParams A collection of parameters to be used in the web service call.
     */
    final void fetchFromServers(String relativeUrl,
                                int accountIndex,
                                String[] pathParams,
                                ServiceCallTask.ServiceVersion apiVersion) {
        // If buildUrl fails it returns null, and fetchUrl then returns without a request, leaving
        // the MalformedURLException in the holder. authenticate is true, so the Authorization
        // header is added whenever a username is stored.
        URL url = buildServiceUrl(relativeUrl, accountIndex, pathParams, apiVersion);
        fetchUrlWithDefaultTimeout(url, true);
    }

    /**
     * Posts a request body to a MyChart web service at the default web service URL.
     *
     * @param relativeUrl Relative URL to the service route
     * @param urlParams   The request body to post
     * @param accountIndex The patient account index to use for proxy access.
     *                     Set to -1 for a direct (aka self) access.
     */
    final void requestWithParams(String relativeUrl,
                                 String urlParams,
                                 int accountIndex,
                                 ServiceCallTask.ServiceVersion apiVersion)
    {
        // A null base URL makes buildUrl pick the web-service URL for the account index. The body
        // is posted with authentication and the 30-second timeout.
        sendRequest(relativeUrl, urlParams, null, accountIndex, apiVersion);
    }

    /**
     * Asks the server for the brand-related strings and saves them.
     *
     * @param rootUrl The root URL of the branding resources
     */
    void loadBrandingPaths(String rootUrl) {
        // With the lookup feature on, a catalog is requested first and the branding is fetched
        // from the paths it lists. With it off, default-locale paths are fetched, with an en-US
        // retry. Every branch ends in saveBranding, with nulls when nothing usable came back, so
        // stored branding is replaced on each call.
        if (AppConfig.isFeatureEnabled(AuthenticateResponse.MessageFeature.BRANDING_PATHS_LOOKUP)) {
            String defaultLang = LocaleUtil.getLocale();
            // first, get the catalog of paths
            postWithHeaders(ServerSettingsStore.BrandingPaths.buildUrl(rootUrl, defaultLang), "", null);
            // Read now because fetchFromPath clears the holder before its own request, which would
            // discard the catalog text.
            String catalog = callResult.getResponseString();
            // now, get the actual branding info
            if (callResult.isSuccess() && !StringUtils.isNullOrWhiteSpace(catalog)) {
                Gson gson = GsonUtil.getGson();
                try {
                    // Malformed catalog JSON throws JsonSyntaxException, which is caught below and
                    // saved as empty branding.
                    ServerSettingsStore.BrandingPaths catalogInfo = gson.fromJson(catalog, ServerSettingsStore.BrandingPaths.class);
                    // After this call the holder describes the branding fetch, not the catalog
                    // request.
                    String branding = fetchFromPath(rootUrl, catalogInfo.getPaths());
                    ServerSettingsStore.saveBranding(rootUrl, defaultLang, catalogInfo, branding);
                    // The license flag is persisted only on the catalog path; the fallback branch
                    // never writes it.
                    AppConfig.put("keep_acordexlicense", catalogInfo.isAcordexLicensed());
                }
                catch (JsonSyntaxException | JsonIOException ex) {
                    // save with no data
                    ServerSettingsStore.saveBranding(rootUrl, defaultLang, null, null);
                }
            }
            else {
                // save with no data
                ServerSettingsStore.saveBranding(rootUrl, defaultLang, null, null);
            }
        }
        else {
            String defaultLang = LocaleUtil.getLocale();
            ServerSettingsStore.BrandingPaths catalogInfo = new ServerSettingsStore.BrandingPaths(defaultLang);
            //If the branding string is empty try again with en-US
            String branding = fetchFromPath(rootUrl, catalogInfo.getPaths());
            // For example, locale "fr-FR" with an empty result triggers a second fetch with en-US
            // paths, and the branding is then saved under en-US. When the locale is already en-US
            // there is no second try.
            if (StringUtils.isNullOrWhiteSpace(branding) && !StringUtils.isEqual("en-US", defaultLang)) {
                defaultLang = "en-US";
                catalogInfo = new ServerSettingsStore.BrandingPaths("en-US");
                branding = fetchFromPath(rootUrl, catalogInfo.getPaths());
            }
            // save what we found
            ServerSettingsStore.saveBranding(rootUrl, defaultLang, catalogInfo, branding);
        }
    }

    /**
     * Replaces the stored phonebook address list with fresh data from the MyChart webserver.
     */
    final void updatePhonebook() {
        // A custom-phonebook server type reads the custom server key; otherwise the phonebook key
        // is used. An empty value means the default organization-list servers are queried.
        String customAccessSite;
        if (WebServer.getServerType() == WebServer.ServerType.CUSTOM_SERVER_PHONEBOOK) {
            customAccessSite = KeyValueStore.getString(MyChartManager.sPrefKeyCustomServer);
        }
        else {
            customAccessSite = KeyValueStore.getString(MyChartManager.sPrefKeyPhoneBook);
        }

        boolean saveAfter = true;
        long now;
        String phonebookXml;

        // The cached XML is used only with no custom site and an unexpired cache. It is loaded
        // into the holder as if it were a response, so the network branch below is skipped.
        if (StringUtils.isNullOrWhiteSpace(customAccessSite)) {
            //Check to see if the phonebook was saved recently
            if (!isPhonebookExpired()) {
                phonebookXml = KeyValueStore.getString("Preference_Phonebook_XML", "");
                //Set up the callResult
                callResult.setResult(phonebookXml, true);
                callResult.setRequestUrl("epicmychart://utilies/DataConnector/getPhonebook");
            }
        }

        // Relies on the holder having no response string left from an earlier call. An empty
        // response here means no cache was used, or the cached XML was empty, so the list is
        // fetched over the network.
        if (StringUtils.isNullOrWhiteSpace(callResult.getResponseString())) {
            loadOrgInfo(customAccessSite);

            phonebookXml = callResult.getResponseString();

            // Only a fresh, successful, non-empty network response continues and stamps now for
            // the expiry. A failure or a cached reply returns here, with the holder keeping its
            // error or state for the caller.
            if (callResult.isSuccess() && !callResult.isCached() && !StringChecks.isEmpty(phonebookXml)) {
                now = new Date().getTime();
            }
            else {
                return;
            }
        }
        else {
            // In the cache branch, saveAfter is false so the stored timestamp is not refreshed;
            // the cache keeps its original expiry.
            now = 0;
            saveAfter = false;
        }

        if (StringUtils.isNullOrWhiteSpace(callResult.getResponseString())) {
            return;
        }

        // convert the raw (but serialized) responses to the actual object
        try {
            // Parses the XML into WebServer items under the ArrayOfWebServer root and stores that
            // object as the holder's result, which cacheConfigSettings then reads.
            XmlPullParser parser = JsonUtil.parseXml(callResult.getResponseString());
            callResult.setResult(JsonUtil.parseDocument(parser, "WebServer", "ArrayOfWebServer", WebServer.class));
        }
        catch (XmlPullParserException ex) {
            // A parse error is recorded and the method stops, so neither the config settings nor
            // the cache are updated.
            callResult.setError(ex);
            return;
        }

        cacheConfigSettings();

        // Only fresh fetches from the default servers are cached, with an expiry of now plus one
        // hour. For example, a fetch at time T stays valid until T + 3,600,000 ms.
        if (saveAfter && StringUtils.isNullOrWhiteSpace(customAccessSite)) {
            KeyValueStore.put("Preference_Phonebook_XML", callResult.getResponseString());
            KeyValueStore.put("Preference_Phonebook_Inst", now + DateUtils.HOUR_IN_MILLIS);
        }
    }

    /**
     * Tries the servers in order, clearing the holder before each attempt and stopping at the
     * first success. The holder ends with the last attempt: if the first fails and the second
     * succeeds, the second result stays; if both fail, the second error stays. The do-while needs
     * at least one entry; a null array sends nothing.
     */
    private void tryEachServer(String[] servers) {
        if (servers == null)
            return;

        int i = 0;

        do {
            callResult.clear();
            fetchString(servers[i]);
            i++;
        }
        while (!callResult.isSuccess() && i < servers.length);
    }

    private void fetchService(String urlPart, int accountIndex, ServiceCallTask.ServiceVersion apiVersion)
    {
        fetchFromServers(urlPart, accountIndex, null, apiVersion);
    }

    /**
     * A null URL means building it already failed and recorded an error. A negative timeout, such
     * as the -1 from fetchString, becomes 30000 ms. doOutput is false, so this is the connection's
     * default GET. Every throwable is stored in the holder, and the connection is always
     * disconnected.
     */
    private void fetchUrl(URL url, boolean authenticate, int timeoutMs) {
        if (url == null)
            return;

        // A null connection means openConnectionWithTimeout already recorded the failure.
        HttpURLConnection connection = openConnectionWithTimeout(url, authenticate, timeoutMs < 0 ? 30000 : timeoutMs);

        if (connection != null) {
            try {
                connection.setDoInput(true);
                connection.setDoOutput(false);

                applyResponse(connection);
            } catch (Throwable t) {
                callResult.setError(t);
            } finally {
                connection.disconnect();
            }
        }
    }

    /**
     * A custom site is tried alone; otherwise the two default organization-list servers are tried
     * in order.
     */
    private void loadOrgInfo(String customAccessSite) {
        boolean customSet = !StringUtils.isNullOrWhiteSpace(customAccessSite);
        tryEachServer(customSet
                ? new String[]{customAccessSite}
                : new String[]{"https://ichart2.vendor.example/mychart/orginfo.xml", "https://ichart1.vendor.example/mychart/orginfo.xml"});
    }

    /**
     * Only HTTPS connections get the provider's socket factory, and only when getInstance returns
     * one; plain HTTP connections are left as opened.
     */
    private void applySslFactory(HttpURLConnection connection) {
        if (connection instanceof HttpsURLConnection) {
            SslSocketFactoryProvider customSslSocketFactory = SslSocketFactoryProvider.getInstance();
            if (customSslSocketFactory != null) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(customSslSocketFactory);
            }
        }
    }

    private HttpURLConnection openConnection(URL url, boolean authenticate) {
        return openConnectionWithTimeout(url, authenticate, 30000);
    }

    /**
     * Connect and read timeouts share one value. If url.openConnection or the cast throws, the
     * result is null; a failure after that still returns the connection object, with the error in
     * the holder.
     */
    private HttpURLConnection openConnectionWithTimeout(URL url, boolean authenticate, int timeoutMs) {
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) url.openConnection();
            applySslFactory(connection);

            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);

            // addHeaders adds the Authorization header before the default headers; the other
            // branch sends only the defaults.
            if (authenticate) {
                addHeaders(connection);
            } else {
                addDefaultHeaders(connection);
            }
        } catch (Throwable t) {
            callResult.setError(t);
        }

        return connection;
    }

    /**
     * Passes an explicit 30-second timeout rather than relying on the negative-value fallback in
     * fetchUrl.
     */
    private void fetchUrlWithDefaultTimeout(URL url, boolean authenticate) {
        fetchUrl(url, authenticate, 30000);
    }

    /**
     * Unauthenticated GET of an absolute URL string. A malformed string is recorded in the holder
     * and nothing is sent.
     */
    void fetchUrlString(String urlString, int timeoutMs) {
        try {
            URL url = new URL(urlString);
            fetchUrl(url, false, timeoutMs);
        }
        catch (MalformedURLException ex) {
            callResult.setError(ex);
        }
    }

    /**
     * -1 selects the 30-second default inside fetchUrl.
     */
    private void fetchString(String urlString) {
        fetchUrlString(urlString, -1);
    }

    /**
     * An empty baseUrl falls back in buildUrl to the web-service URL for the account index. This
     * is an authenticated XML POST with the 30-second timeout.
     */
    final void sendRequest(String relativeUrl, String requestXml, String baseUrl, int accountIndex, ServiceCallTask.ServiceVersion apiVersion) {
        URL url = buildUrl(baseUrl,
                relativeUrl,
                accountIndex,
                null,
                apiVersion);

        postXml(url, requestXml, true, null);
    }

    private URL buildServiceUrl(String relativeUrl, int accountIndex, String[] pathParams, ServiceCallTask.ServiceVersion apiVersion) {
        return buildUrl(null, relativeUrl, accountIndex, pathParams, apiVersion);
    }

    /**
     * The header is added only when a username is stored. Its value is a fixed scheme word
     * followed by the colon-joined string from getAuthorizationHeader.
     */
    private void addAuthorizationHeader(HttpURLConnection connection) {
        String username = AppConfig.getUsername();
        if (username != null) {
            String authString = "MyChart " + getAuthorizationHeader();
            connection.setRequestProperty("Authorization", authString);
        }
    }

    /**
     * serverOrgName is passed to buildUrl as the base URL, which falls back to the default
     * web-service URL when it is empty. This POST is unauthenticated, carries the device ID in a
     * request header, and uses a 300000 ms (five-minute) timeout instead of the usual 30 seconds.
     */
    public final void sendDeviceRequest(String serverOrgName, String deviceId, String relativeUrl, String requestXml, ServiceCallTask.ServiceVersion apiVersion) {
        URL url = buildUrl(
                serverOrgName,
                relativeUrl,
                -1,
                null,
                apiVersion);

        Map<String, String> headers = new HashMap<>();
        headers.put("X-Epic-DeviceID", deviceId);
        postXmlRequest(url, requestXml, false, headers, 300000);
    }

    /**
     * Fixes the 30-second timeout shared by all XML posts except device requests.
     */
    private void postXml(URL url, String xml, boolean authenticate, Map<String, String> additionalHeaders) {
        postXmlRequest(url, xml, authenticate, additionalHeaders, 30000);
    }

    /**
     * @return The service error that is this WebServiceClient's result holder.
     */
    public ServiceError getResultHolder() {
        // Returns the live field, not a copy, so a caller holding it sees every later write made
        // by this client.
        return callResult;
    }

    /**
     * Request properties must be set before getOutputStream, which starts the request;
     * HttpURLConnection rejects new properties once connected. The extra headers are applied after
     * Content-Type, so an extra "Content-Type" entry replaces text/xml. Chunked mode with 0 uses
     * the default chunk size, so the body is streamed rather than buffered to compute a length.
     * The output stream is closed in finally, after the response has been read.
     */
    private void postXmlRequest(URL url, String xml, boolean authenticate, Map<String, String> additionalHeaders, int timeoutMs) {
        HttpURLConnection connection = openConnectionWithTimeout(url, authenticate, timeoutMs);
        if (connection != null) {
            DataOutputStream outputStream = null;
            try {
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setChunkedStreamingMode(0);
                connection.setRequestProperty("Content-Type", "text/xml");

                if (additionalHeaders != null) {
                    for (Map.Entry<String, String> entry : additionalHeaders.entrySet()) {
                        connection.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                }

                connection.setRequestMethod("POST");
                outputStream = new DataOutputStream(connection.getOutputStream());
                outputStream.write(StringChecks.toBytes(xml));
                applyResponse(connection);
            } catch (Throwable t) {
                callResult.setError(t);
            } finally {
                CurrencyFormatter.closeQuietly(outputStream);
                connection.disconnect();
            }
        }
    }

    /**
     * Hands the connection to the holder, which reads the status and body and keeps them for the
     * caller.
     */
    private void applyResponse(HttpURLConnection connection) {
        callResult.readResponse(connection, true);
    }

    /**
     * Unauthenticated POST of an absolute URL with optional extra headers; the branding catalog
     * call uses it with an empty body and no extra headers.
     */
    final void postWithHeaders(String urlString, String xml, HashMap<String, String> additionalHeaders) {
        try {
            URL url = new URL(urlString);
            postXml(url, xml, false, additionalHeaders);
        } catch (MalformedURLException ex) {
            callResult.setError(ex);
        }
    }

    /**
     * Builds the patient list from two sources: the user themself when the stored authentication
     * response marks them as a patient, plus proxy accesses fetched from the service when
     * PROXYACCESS is enabled. Every early exit leaves a LoginResult as the holder's final result,
     * and most first set a marker string.
     */
    public final void loadPatientAccesses() {
        ArrayList<PatientAccess> accesses = new ArrayList<>();
        AuthenticateResponse response = AppConfig.getAuthenticateResponse();
        if (response != null) {
            if (response.isPatient()) {
                accesses.add(new PatientAccess(response));
            }

            // A failed proxy fetch aborts the whole load with the status from resolveErrorStatus,
            // and an empty body aborts it with LoginServerError, so no partial list is saved.
            if (response.getEnabledFeatures().contains("PROXYACCESS")) {
                callResult.clear();
                fetchService("patientAccesses", -1, ServiceCallTask.ServiceVersion.MyChart_2010_Service);
                if (callResult.isSuccess()) {
                    String responseText = callResult.getResponseString();
                    if (!StringUtils.isNullOrWhiteSpace(responseText)) {
                        accesses.addAll(JsonUtil.parseElements(responseText, "PatientAccess", PatientAccess.class).getItems());
                    }
                    else {
                        callResult.setResult(LoginResult.LoginServerError);
                        return;
                    }
                }
                else {
                    callResult.setResult(resolveErrorStatus());
                    return;
                }
            }
        }
        else {
            // With no stored authentication response, a marker string is recorded and then
            // LoginServerError.
            callResult.setResult("NULLACCESS", true);
            callResult.setResult(LoginResult.LoginServerError);
            return;
        }

        // For example, a user who is not a patient and lacks the proxy feature ends here with
        // NoPatientAccess.
        if (accesses.size() == 0) {
            callResult.setResult("NOACCESS", true);
            callResult.setResult(LoginResult.NoPatientAccess);
            return;
        }

        ArrayList<String> urls = new ArrayList<>();
        for (int i = 0; i < accesses.size(); i++) {
            PatientAccess access = accesses.get(i);
            // Entries with an empty account ID get one by calling patientInformation with index i;
            // iLocalUserIndex is set to i before that request. getAccountId must not be null here.
            if (access.getAccountId().length() == 0) {
                AppConfig.put("iLocalUserIndex", i);
                callResult.clear();
                fetchService("patientInformation", i, ServiceCallTask.ServiceVersion.MyChart_2010_Service);
                String responseText = callResult.getResponseString();

                // A failed lookup does not stop the loop: the entry gets a placeholder such as
                // "tempWPR2" for index 2, so each entry still has a distinct ID.
                if (!callResult.isSuccess() || StringUtils.isNullOrWhiteSpace(responseText)) {
                    String wpr = "tempWPR" + i;
                    access.setAccountId(wpr);
                    callResult.setResult(wpr, true);
                } else {
                    String account = JsonUtil.getElementValue(responseText, "AccountID");
                    access.setAccountId(account);
                }
            }

            urls.add(access.getHomeUrl());
            // The index is the position in the list, matching the index used for the
            // patientInformation call above.
            access.setIndex(i);

            if (!PersonalizationSettings.isPersonalizationOff()) {
                access.setFormattedAccountId(SpannableHelper.formatAccountId(access.getAccountId()));
            }
        }

        MyChartManager.setHomeUrls(urls);
        // After the loop the user index is reset to -1 when logged in, or to 0 otherwise.
        AppConfig.put("iLocalUserIndex", AppConfig.isLoggedIn() ? -1 : 0);
        AppConfig.put("keep_sPatientAccess", accesses);

        // We need to update interconnect with the latest organization, user, and patients
        ContextProvider.get().updateOrganization(AppConfig.getWebServer());
        List<IPEUser> listUsers = new ArrayList<>();
        listUsers.add(AppConfig.getAuthenticateResponse());
        ContextProvider.get().updateUser(AppConfig.getWebServer(), listUsers);
        List listPatients = new ArrayList<>();
        listPatients.addAll(accesses);
        ContextProvider.get().updatePatients(AppConfig.getWebServer(), AppConfig.getAuthenticateResponse(), listPatients);

        // Update UrlProvider with URL for web services
        UrlProvider.getInstance().setUrl(UrlType.Interconnect, MyChartManager.getUrlForWebServices());

        // A marker string is set first, then the LoginResult, so Success is what the holder ends
        // with.
        callResult.setResult("SUCCESS", true);
        callResult.setResult(LoginResult.Success);
    }

    /**
     * Streams a request body from a DataStreamSource in an authenticated chunked POST. A failure
     * while writing is recorded, but the response is still read afterwards, and the connection is
     * always disconnected.
     */
    void postStream(String relativeUrl, DataStreamSource streamSource, int accountIndex, ServiceCallTask.ServiceVersion apiVersion) {
        HttpURLConnection connection;
        try {
            // buildServiceUrl returns null instead of throwing for a bad URL. openConnection then
            // fails on the null URL, which is caught in openConnectionWithTimeout and gives a null
            // connection, so nothing is sent.
            URL url = buildServiceUrl(relativeUrl, accountIndex, null, apiVersion);
            connection = openConnection(url, true);
        } catch (Exception ex) {
            callResult.setError(ex);
            return;
        }

        if (connection != null) {
            try {
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setChunkedStreamingMode(0);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "text/xml");

                DataOutputStream outputStream = null;

                try {
                    outputStream = new DataOutputStream(connection.getOutputStream());
                    streamSource.writeTo(outputStream);
                } catch (Throwable t) {
                    callResult.setError(t);
                } finally {
                    CurrencyFormatter.closeQuietly(outputStream);
                }

                applyResponse(connection);
            } catch (Throwable t) {
                callResult.setError(t);
            } finally {
                connection.disconnect();
            }
        }
    }

    /**
     * Unauthenticated image fetch decoded to fit the given maximum size, starting with no earlier
     * sample.
     */
    final void fetchImage(String urlString,
                          int desiredMaxWidth,
                          int desiredMaxHeight) {
        fetchImageWithListener(urlString, desiredMaxWidth, desiredMaxHeight, null);
    }

    private void fetchImageWithListener(String urlString,
                                        int desiredMaxWidth,
                                        int desiredMaxHeight,
                                        BitmapSampler.SampledBitmap sampledBitmap) {
        fetchImageInternal(urlString, desiredMaxWidth, desiredMaxHeight, sampledBitmap, false);
    }

    /**
     * Makes at most two attempts. If the decoder returns a sample with a valid sample size but no
     * bitmap, the image is fetched again with that sample passed back to decodeSampled. For
     * example, finalTry false with no bitmap recurses once with finalTry true; if there is still
     * no bitmap, an error is recorded.
     */
    private void fetchImageInternal(String urlString,
                                    int desiredMaxWidth,
                                    int desiredMaxHeight,
                                    BitmapSampler.SampledBitmap sampledBitmap,
                                    boolean finalTry) {
        callResult.setRequestUrl(urlString);
        URL url;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException ex) {
            callResult.setError(ex);
            return;
        }

        HttpURLConnection connection = null;
        BufferedInputStream inputStream = null;

        try {
            connection = (HttpURLConnection) url.openConnection();
            applySslFactory(connection);
            connection.setDoInput(true);
            // Only the connect timeout is set here; the read timeout keeps the connection's own
            // setting.
            connection.setConnectTimeout(30000);

            addDefaultHeaders(connection);

            connection.connect();

            // The stream is wrapped in a 16384-byte (16 KB) buffer for the decoder.
            inputStream = new BufferedInputStream(connection.getInputStream(), 16384);
            BitmapSampler.SampledBitmap current = BitmapSampler.decodeSampled(inputStream,
                                                                              desiredMaxWidth,
                                                                              desiredMaxHeight,
                                                                              sampledBitmap);
            sampledBitmap = current;
            // A null decode result becomes an error. Because sampledBitmap is then null, the retry
            // check below does not fire.
            if (current == null)
                throw new Exception("Image could not be decoded");

            if (current.hasBitmap()) {
                callResult.setResult(current.getBitmap());
                // Both the bitmap and a success marker string are written to the holder.
                callResult.setResult("goodResult", true);
            }
        } catch (Exception ex) {
            callResult.setError(ex);
        } finally {
            CurrencyFormatter.closeQuietly(inputStream);
            if (connection != null)
                connection.disconnect();
        }

        if (sampledBitmap != null && sampledBitmap.isValidSampleSize() && !sampledBitmap.hasBitmap()) {
            if (finalTry)
                callResult.setError(new Exception("Image could not be decoded"));
            else
                fetchImageInternal(urlString, desiredMaxWidth, desiredMaxHeight, sampledBitmap, true);
        }
    }

    /**
     * Every request, authenticated or not, carries these four headers: user agent, a fixed notice
     * text, the current locale and the stored website name.
     */
    private void addDefaultHeaders(HttpURLConnection connection) {
        connection.setRequestProperty("User-Agent", CurrencyFormatter.getUserAgent());
        connection.setRequestProperty("X-Epic-Copyright",
                                      "The contents of this message are copyrighted and confidential. Any use or reproduction of this message other than with Example Vendor's MyChart is strictly prohibited.");
        connection.setRequestProperty("X-Epic-Locale", LocaleUtil.getLocale());
        connection.setRequestProperty("X-Epic-WebsiteName", AppConfig.getWebsiteName());
    }

    /**
     * Standard login entry point: it never takes the device-based path and never prefers the SAML
     * name.
     */
    public final void login(String username,
                          String password,
                          String websiteName,
                          boolean is2011,
                          String ssoToken,
                          boolean retry) {
        loginInternal(username, password, websiteName, is2011, ssoToken, retry, false, false);
    }
    
    /**
     * Chooses a request type, builds the body and URL, and posts them without the Authorization
     * header, because the credentials travel in the body. It then turns the parsed
     * AuthenticateResponse status into the holder's LoginResult and, on success, sets up the
     * session.
     */
    public final void loginInternal(String username, String password, String websiteName, boolean is2011, String ssoToken, boolean retry, boolean isDeviceBased, boolean shouldUseSamlName) {
        URL url;
        String xml;

        try { 
            AuthenticateRequest authenticateRequest;
            ServiceCallTask.ServiceVersion serviceVersion;
            String method;

            // is2011 wins over isDeviceBased. is2011 uses "authenticate" on the 2010 service,
            // device login uses "auth/device/authenticate" on the 2015 service, and anything else
            // uses "token/authenticate" on the 2016 service.
            if (is2011) {
                authenticateRequest = new AuthenticateRequestImpl(username, password, websiteName);
                serviceVersion = ServiceCallTask.ServiceVersion.MyChart_2010_Service;
                method = "authenticate";
            } else if (isDeviceBased) {
                authenticateRequest = new AuthenticateDeviceRequest(username, password, websiteName);
                serviceVersion = ServiceCallTask.ServiceVersion.MyChart_2015_Service;
                method = "auth/device/authenticate";
            } else {
                authenticateRequest = new TokenAuthenticateRequest(username, password, websiteName, shouldUseSamlName);
                serviceVersion = ServiceCallTask.ServiceVersion.MyChart_2016_Service;
                method = "token/authenticate";
            }

            xml = authenticateRequest.buildBody(serviceVersion);
            url = buildServiceUrl(method, -1, null, serviceVersion);
        } catch (Exception ex) {
            callResult.setResult(LoginResult.LoginServerError);
            callResult.setError(ex);
            return;
        }

        // The website name is stored before the request so that addDefaultHeaders, which reads
        // AppConfig.getWebsiteName, can send it with this call.
        AppConfig.put("keep_websitename", websiteName);
        postXml(url, xml, false, null);

        if (callResult.isSuccess()) {

            String responseText = callResult.getResponseString();

            if (StringUtils.isNullOrWhiteSpace(responseText)) {
                callResult.setResult(LoginResult.LoginServerError);
                return;
            }

            AuthenticateResponse authenticateResponse;
            authenticateResponse = JsonUtil.parseElement(responseText, "AuthenticateResponse", AuthenticateResponse.class);

            if (authenticateResponse == null) {
                callResult.setResult(LoginResult.LoginServerError);
                return;
            }

            // A redirect is followed once: the new home URL is stored and the login repeats with
            // retry true. A second redirect on the retry reaches the final else and is returned as
            // its status.
            if (authenticateResponse.getStatus() == LoginResult.RedirectToHome && !retry) {
                //redirect to home by setting this new home Url on MyChartManager
                MyChartManager.setRedirectToHomeUrl(authenticateResponse.getHomeUrl());
                loginInternal(username, password, websiteName, is2011, ssoToken, true, isDeviceBased, shouldUseSamlName);
                return;
            }

            // Success and PasswordExpired both continue into session setup. The exception is
            // PasswordExpired without the PASSWORD_SERVICES bit in features2017; the masked value
            // must equal the bit, so a mask that lacks it returns PasswordExpired here.
            if (authenticateResponse.getStatus() == LoginResult.Success ||
                authenticateResponse.getStatus() == LoginResult.PasswordExpired) {

                // if the password is expired, see if we at least have password services for changing it
                if (authenticateResponse.getStatus() == LoginResult.PasswordExpired &&
                    (authenticateResponse.getFeatures2017() & AuthenticateResponse.PatientAction.PASSWORD_SERVICES.getValue()) !=
                    AuthenticateResponse.PatientAction.PASSWORD_SERVICES.getValue()) {

                    // we do NOT have password services, so just tag the response with the "expired" code and get out of here
                    callResult.setResult(authenticateResponse.getStatus());
                    return;
                }

                // Read-only servers do not allow logging in
                if (authenticateResponse.isReadOnlyServer()){
                    callResult.setResult(LoginResult.ReadOnlyServer);
                    return;
                }

                // On a retry the home URL was already set from the redirect response, so it is not
                // overwritten.
                if (!retry){
                    MyChartManager.setRedirectToHomeUrl(authenticateResponse.getHomeUrl());
                }

                // The ticket is encrypted before the response is stored. clearSession runs before
                // the keep_ values below are written.
                authenticateResponse.encryptTicket();

                AppConfig.clearSession();

                ServiceCallTask.offlineMode = false;

                // save up the locally-important tidbits
                AppConfig.put("keep_user", authenticateResponse);
                AppConfig.put("keep_auditLog", new AuditLog());

                // use the SAML name from the response when one was returned
                if (shouldUseSamlName && !StringUtils.isNullOrWhiteSpace(authenticateResponse.getAuthUsernameValue())){
                    AppConfig.put("keep_sPatientUsername", authenticateResponse.getAuthUsernameValue());
                } else {
                    AppConfig.put("keep_sPatientUsername", username);
                }

                // True only for the token-authentication path, that is, neither 2011 nor device
                // login.
                AppConfig.put("keep_userloggedinwithsaml", !is2011 && !isDeviceBased);
                if (AppConfig.isSamlEnabled()) {
                    WebServer.setSamlLogin(ssoToken);
                }

                // save this for later
                AppConfig.put("keep_communityconsentstatus", authenticateResponse.getCommunityConsentStatus());
                AppConfig.put("keep_websitename", websiteName);

                // use all the juicy info
                saveLoginResponse(authenticateResponse, ssoToken);
            } else if(authenticateResponse.getStatus() == LoginResult.Failed) {
                // A failed login is refined: after too many tries, the result depends on whether
                // the organization has a password-recovery URL. Otherwise
                // IncorrectPasswordCannotResetPassword is used when a reset redirect is not
                // allowed, and plain Failed in all other cases.
                WebServer organization = MyChartManager.getOrganization();

                if (authenticateResponse.isMaxPasswordResetTriesReached()) {
                    if (!StringUtils.isNullOrWhiteSpace(organization.getPasswordRecoveryUrl())) {
                        callResult.setResult(LoginResult.MaxAttemptsExceededCanResetPassword);
                    } else {
                        callResult.setResult(LoginResult.MaxAttemptsExceededCannotResetPassword);
                    }
                } else if (!authenticateResponse.canRedirectToPasswordReset()) {
                    callResult.setResult(LoginResult.IncorrectPasswordCannotResetPassword);
                } else {
                    callResult.setResult(authenticateResponse.getStatus());
                }
            } else {
                // Any other status is passed through unchanged.
                callResult.setResult(authenticateResponse.getStatus());
            }

        } else {
            // A transport or HTTP failure never reaches parsing and is mapped through
            // resolveErrorStatus.
            callResult.setResult(resolveErrorStatus());
        }
    }

    /**
     * A null payload means an authenticated GET. Otherwise the payload is posted with
     * authentication to the same URL, built with the same arguments. In both cases storeParsed
     * then replaces the result with the parsed object.
     */
    public final <T extends ResponseObject> void fetchAndStore(String route,
                                                               String[] args,
                                                               Class<T> classType,
                                                               String jsonElementKey,
                                                               int proxyAccountIndex,
                                                               ServiceCallTask.ServiceVersion apiVersion,
                                                               String payload)
    {
        // A payload is posted as the request body; without one the object is fetched.
        if (payload == null) {
            fetchFromServers(route, proxyAccountIndex, args, apiVersion);
        } else {
            postXml(buildUrl(null, route, proxyAccountIndex, args, apiVersion), payload, true, null);
        }
        storeParsed(classType, jsonElementKey);
    }

    /**
     * The result is replaced only on success with a non-blank body; otherwise the holder keeps its
     * raw response or error.
     */
    private <T extends ResponseObject> void storeParsed(Class<T> classType, String key) {
        String responseText = callResult.getResponseString();
        if (callResult.isSuccess() && !StringUtils.isNullOrWhiteSpace(responseText)) {
            T item = JsonUtil.parseElement(responseText, key, classType);
            callResult.setResult(item);
        }
    }

    /**
     * List version of fetchAndStore that parses every documentTag element. Note the parameter
     * order differs: apiVersion comes before accountIndex here.
     */
    public final <T extends ResponseObject> void fetchAndStoreTyped(String route, String[] args, Class<T> classType, String documentTag, ServiceCallTask.ServiceVersion apiVersion, int accountIndex)
    {
        fetchFromServers(route, accountIndex, args, apiVersion);
        String responseText = callResult.getResponseString();
        if (!StringUtils.isNullOrWhiteSpace(responseText) && callResult.isSuccess()) {
            callResult.setResult(JsonUtil.parseElements(responseText, documentTag, classType));
        }
    }

    /**
     * The locale argument only selects the destination dictionary through AccessErrorHelper and is
     * not sent. Any locale in the request comes through the path segments.
     */
    void fetchDictionary(String dictionaryTag, String locale, ServiceCallTask.ServiceVersion versionService, String[] segments) {
        fetchFromServers(dictionaryTag, -1, segments, versionService);
        String responseText = callResult.getResponseString();
        if (callResult.isSuccess() && !StringUtils.isNullOrWhiteSpace(responseText)) {
            // Entries are read from "dict" elements, each with a "key" and a "string" child, and
            // saved into the chosen dictionary.
            JsonUtil.saveDictionary("dict", "key", "string", responseText, AccessErrorHelper.getDictionary(locale));
        }
    }
    
    /**
     * Clears the holder, joins rootUrl and relativeUrl as given with no separator (so one of them
     * must supply the slash), and makes an authenticated GET. It returns the body only on success
     * with non-blank text, else null. A malformed URL is printed, not recorded, and also gives
     * null.
     */
    private String fetchFromPath(String rootUrl, String relativeUrl) {
        callResult.clear();

        URL url = null;
        try {
            url = new URL(rootUrl + relativeUrl);
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        }

        if (url != null) {
            fetchUrlWithDefaultTimeout(url, true);
        }

        String responseText = callResult.getResponseString();
        if (callResult.isSuccess() && !StringUtils.isNullOrWhiteSpace(responseText)) {
            return responseText;
        } else {
            return null;
        }
    }

    /**
     * Runs only after loginInternal has stored the response under keep_user; it reads that stored
     * object back and marks it not authorized. getShowTerms is upper-cased in Locale.US and must
     * match a TermsDisclaimerState constant, or valueOf throws IllegalArgumentException.
     */
    private void saveLoginResponse(AuthenticateResponse ar, String ssoToken) {
        AppConfig.put("login_status", ar.getStatus());
        AuthenticateResponse storedAuthenticateResponse = AppConfig.getAuthenticateResponse();
        storedAuthenticateResponse.setAuthorized(false);
        AppConfig.put("keep_sTicket", ar.getTicket());
        AppConfig.put("keep_login_termsconditions", TermsDisclaimerState.valueOf(ar.getShowTerms().toUpperCase(Locale.US)));
        AppConfig.put("Keep_allowRxRefill", ar.isAllowRxRefill());
        AppConfig.put("keep_features2011", ar.getFeatures2011());
        AppConfig.put("keep_features2012", ar.getFeatures2012());
        AppConfig.put("keep_features2013", ar.getFeatures2013());
        AppConfig.put("keep_features2014", ar.getFeatures2014());
        AppConfig.put("keep_features2015", ar.getFeatures2015());
        AppConfig.put("keep_features2016", ar.getFeatures2016());
        AppConfig.put("keep_features2017", ar.getFeatures2017());
        AppConfig.put("keep_features2018", ar.getFeatures2018());
        AppConfig.put("keep_features2019", ar.getFeatures2019());
        AppConfig.put("keep_features2020", ar.getFeatures2020());
        AppConfig.put("keep_features2021", ar.getFeatures2021());
        AppConfig.put("keep_showNonProductionWarning", ar.isShowNonProductionWarning());
        AppConfig.put("keep_finlandEnv", ar.isFinlandEnv());
        AppConfig.put("keep_isUsingBluetoothBeacons", ar.isUsingBluetoothBeacons());
        // The two-factor settings are written only when the response carries a two-factor status.
        if (ar.getTwoFactorStatus() != null) {
            AppConfig.put("keep_status", ar.getTwoFactorStatus());
            AppConfig.put("keep_allowed", ar.getTwoFactorAllowedDestinations());
            AppConfig.put("keep_trusted", ar.isTrustedDevicesAllowed());
        }

        // The encryption method is stored as the string form of its numeric value, falling back to
        // NoEncryption's value when the response has none.
        if (ar.getEncryptionType() != null) {
            AppConfig.put("keep_selectedMethod", String.valueOf(ar.getEncryptionType().getValue()));
        }
        else {
            AppConfig.put("keep_selectedMethod", String.valueOf(EncryptionHelper.EncryptionType.NoEncryption.getValue()));
        }

        // delivered up in the session response
        SessionEventLogger.record(ar.getDeviceTimeout());
        SessionResetter.resetSession(ar.getTicketTimeout());

        SpringboardHelper.reset();

        AlertManager.getInstance().refreshAlerts();

        // load the custom strings dictionary
        String[] localeSegments = null;
        // The dictionary request uses the 2010 service with no segments, or the 2011 service with
        // the current locale appended as a path segment when the locale service is needed.
        ServiceCallTask.ServiceVersion version = ServiceCallTask.ServiceVersion.MyChart_2010_Service;
        if (LocaleUtil.needsLocaleService()) {
            version = ServiceCallTask.ServiceVersion.MyChart_2011_Service;
            localeSegments = new String[]{LocaleUtil.getLocale()};
        }

        // Branding is loaded only when the response names a configuration URL; the holder is
        // cleared first so the login result does not mix with it.
        if (!StringUtils.isNullOrWhiteSpace(ar.getBrandingConfigurationUrl())) {
            callResult.clear();
            loadBrandingPaths(ar.getBrandingConfigurationUrl());
        }

        callResult.clear();
        fetchDictionary("customStrings", ssoToken, version, localeSegments);

        // The final result is Success, whatever the branding and dictionary fetches left in the
        // holder.
        callResult.setResult(LoginResult.Success);
    }

    /**
     * Falls back to the per-account or default web-service base when none is given, formats the
     * service path and records it as the request URL, then appends the path segments. A malformed
     * result records the error and returns null.
     */
    private URL buildUrl(String baseUrl, String relativeUrl, int accountIndex, String[] pathParams, ServiceCallTask.ServiceVersion apiVersion) {
        String rawUrl;

        if (StringChecks.isEmpty(baseUrl)) {
            if (accountIndex > -1) {
                baseUrl = MyChartManager.getUrlForWebServices(accountIndex);
            } else {
                baseUrl = MyChartManager.getUrlForWebServices();
            }
        }

        rawUrl = formatServiceUrl(baseUrl, relativeUrl, accountIndex, apiVersion);
        // Recorded before the segments are appended, so the holder's request URL never includes
        // the path parameters.
        callResult.setRequestUrl(rawUrl);
        rawUrl += joinPathSegments(pathParams);

        URL url;
        try {
            url = new URL(rawUrl);
        } catch (MalformedURLException ex) {
            callResult.setError(ex);
            url = null;
        }

        return url;
    }

    /**
     * The version string is inserted directly after the base with no separator. For example, base
     * "B", version "V", index 2 and route "r" give "BV/2/r"; index -1 gives "BV/r". Locale.US
     * keeps %d in ASCII digits.
     */
    private String formatServiceUrl(String baseUrl, String relativeUrl, int accountIndex, ServiceCallTask.ServiceVersion apiVersion) {
        if (accountIndex > -1) {
            return String.format(Locale.US, "%s%s/%d/%s", baseUrl, apiVersion.get(), accountIndex, relativeUrl);
        }

        return String.format(Locale.US, "%s%s/%s", baseUrl, apiVersion.get(), relativeUrl);
    }

    /**
     * Each non-empty segment is prefixed with "/" and empty ones are skipped. For example, {"a",
     * "", "b"} gives "/a/b", and a null array gives "".
     */
    private String joinPathSegments(String[] pathParams) {
        if (pathParams != null) {
            StringBuilder result = new StringBuilder();
            for (String pathParam : pathParams) {
                if (pathParam.length() > 0) {
                    result.append("/").append(pathParam);
                }
            }

            return result.toString();
        }

        return "";
    }

    /**
     * Authorization is set before the default headers; unauthenticated calls skip only the first
     * step.
     */
    private void addHeaders(HttpURLConnection connection) {
        addAuthorizationHeader(connection);
        addDefaultHeaders(connection);
    }

    /**
     * Returns null when no username is stored; otherwise organization, username and password
     * joined by colons. String.format writes a null password as the text "null".
     */
    public static String getAuthorizationHeader() {
        String header = null;
        String userName = AppConfig.getUsername();
        String pwd = AppConfig.getPassword();
        if (userName != null) {
            header = String.format("%s:%s:%s", AppConfig.getOrganizationName(), userName, pwd);
        }

        return header;
    }

    /**
     * Changes only the holder's success flag and leaves its response, result and error as they
     * are.
     */
    public void setResultFlag(boolean success) {
        callResult.setSuccessFlag(success);
    }
}
