package epic.mychart.android.library.utilities;

import android.os.AsyncTask;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.custominterfaces.DataStreamSource;
import epic.mychart.android.library.custominterfaces.ResponseObject;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.sharedmodel.CommunityLinkResult;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * ServiceCallTask makes an asynchronous service call
 */
public class ServiceCallTask<T> extends AsyncTask<Object, Integer, T>
{
    /**
     * Shared by every task. When true, tasks with setExecuteWithOffline(true) finish without a
     * network call (see doInBackground).
     */
    public static boolean offlineMode = false;

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void getObjectForCurrentAccount(String resource, String[] primaryKeyNames
            , Class<? extends ResponseObject> resultClass, String packageName)
    {
        getObjectForAccount(resource, primaryKeyNames, resultClass, packageName
            , AppConfig.getCurrentAccountIndex());
    }

    /**
     * Like the other call starters, this stores what doInBackground needs and then starts the
     * task. Each instance therefore serves a single call, because AsyncTask rejects a second
     * execute on the same instance.
     */
    public void updatePhonebook(){
        _method = ServiceMethod.GET_PHONEBOOK;
        executeTask(this, false);
    }

    public void getPatientAccesses()
    {
        _method = ServiceMethod.GET_PATIENT_ACCESSES;
        executeTask(this, false);
    }
    
    public void getObjectForAccount(String resource, String[] primaryKeyNames
            , Class<? extends ResponseObject> resultClass, String packageName, int accountIndex)
    {
        getObjectForAccountWithPayload(resource, primaryKeyNames, resultClass, packageName, accountIndex, null);
    }

    //region POST, GET, Login
    @SuppressWarnings("unchecked")
    public void getObjectWithPayload(String resource, String[] primaryKeyNames,
                                     Class<? extends ResponseObject> resultClass,
                                     String packageName, String payload)
    {
        getObjectForAccountWithPayload(resource, primaryKeyNames, resultClass, packageName,
            AppConfig.getCurrentAccountIndex(), payload);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void getObjectForAccountWithPayload(String resource, String[] primaryKeyNames,
                                               Class<? extends ResponseObject> resultClass, String packageName,
                                               int accountIndex, String payload)
    {
        // These fields must be set before execute(), because doInBackground reads them on the
        // worker thread once the task starts.
        _resource = resource;
        _fields = primaryKeyNames;
        _extraParameter = payload;
        _resultClass = resultClass;
        _packageName = packageName;
        _accountIndex = accountIndex;

        _method = ServiceMethod.GET_OBJECT;

        // Runs through plain execute(), not the shared pool built by getExecutor.
        execute();
    }

    /**
     * Retrieves a list of objects from the servers for the current account.
     */
    public void getListForCurrentAccount(String objectTypeKey, String[] results,
                                          Class<? extends ResponseObject> existingObjectType, String packageName)
    {
        getListForAccount(objectTypeKey, results, existingObjectType, packageName, AppConfig.getCurrentAccountIndex());
    }

    /**
     * Retrieves a list of objects from the servers without using the shared thread pool.
     */
    public void getListForAccount(String objectTypeKey, String[] results,
                                   Class<? extends ResponseObject> existingObjectType, String packageName, int accountIndex)
    {
        // useMaster is false here, so the task starts with plain execute().
        getList(objectTypeKey, results, existingObjectType, packageName, accountIndex, false);
    }

    /**
     * Retrieves a list of objects from the servers.
     *
     * @param useMaster Set this to true to run the call on the shared thread pool.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void getList(String objectTypeKey, String[] results, Class<? extends ResponseObject> existingObjectType, String packageName, int accountIndex, boolean useMaster)
    {
        _resource = objectTypeKey;
        _fields = results;
        _resultClass = existingObjectType;
        _packageName = packageName;
        _method = ServiceMethod.GET_LIST;
        _accountIndex = accountIndex;

        executeTask(this, useMaster);
    }


    /**
     * Login call with the responding actions
     */
    public void login(String user, String password, String payload, String appId)
    {
        // login always passes true as the full-login flag. libraryLogin lets the caller choose it
        // through keepSession.
        startLogin(user, password, appId, true, payload, ServiceMethod.LOGIN);
    }

    /**
     * Login call with the responding actions
     */
    public void libraryLogin(String user, String password, boolean keepSession, String payload, String appId)
    {
        startLogin(user, password, appId, keepSession, payload, ServiceMethod.LIBRARY_LOGIN);
    }

    public void tokenLogin(String user, String password, String payload, String appId, boolean isSecondaryTokenLogin)
    {
        // Token logins always pass false as the full-login flag. isSecondaryTokenLogin reaches
        // loginInternal only for TOKEN_LOGIN.
        startLogin(user, password, appId, false, payload, ServiceMethod.TOKEN_LOGIN, isSecondaryTokenLogin);
    }

    private void startLogin(String user, String password, String appId, boolean isFullLogin, String payload, ServiceMethod method)
    {
        startLogin(user, password, appId, isFullLogin, payload, method, false);
    }

    private void startLogin(String user, String password, String appId, boolean isFullLogin, String payload,
                            ServiceMethod method, boolean isSecondaryTokenLogin)
    {
        _username = user;
        _password = password;
        _isFullLogin = isFullLogin;
        _appId = appId;
        _isSecondaryTokenLogin = isSecondaryTokenLogin;
        _payload = payload;
        _method = method;

        execute();
    }

    public void loginWithSecondaryToken(String user, String password, String payload, String appId)
    {
        // doInBackground passes fixed flags to loginInternal for SECONDARY_TOKEN_LOGIN, so
        // _isSecondaryTokenLogin has no effect here.
        startLogin(user, password, appId, false, payload, ServiceMethod.SECONDARY_TOKEN_LOGIN);
    }

    /**
     * Makes a post call directly on the calling thread.
     */
    public void postDirect(String resourcePath, String payload, int accountIndex)
    {
        _resource = resourcePath;
        _payload = payload;
        _method = ServiceMethod.POST;
        _accountIndex = accountIndex;

        // Runs synchronously, outside AsyncTask. onPreExecute and onPostExecute never run, so no
        // loading dialog is shown and the callback is not invoked.
        WebServiceClient client = _connection = new WebServiceClient(_method.getMethodString());
        client.sendRequest(_resource, payload, null, accountIndex, _serviceVersion);
    }

    /**
     * Calls the servers with an external web address, with the POST method
     *
     * @param url
     * @param payload
     */
    public void postUrl(String url, String payload)
    {
        _url = url;
        _payload = payload;

        _method = ServiceMethod.POST_URL;
        execute();
    }

    /**
     * Calls the servers and retrieves the result in the form of
     * a string.
     *
     * @param resourcePath
     */
    public void getResourceDefault(String resourcePath, int accountIndex)
    {
        getResource(resourcePath, accountIndex, null);
    }

    /**
     * Calls the servers for the current account and retrieves the result in the form of
     * a string.
     *
     * @param resourcePath
     */
    public void getCustomStrings(String resourcePath, String[] languages)
    {
        // Still runs as ServiceMethod.GET; the languages travel in _fields to fetchFromServers.
        getResource(resourcePath, AppConfig.getCurrentAccountIndex(), languages);
    }

    /**
     * Calls the servers and retrieves the result in the form of
     * a string.
     *
     * @param resourcePath
     * @param accountIndex
     * @param languages The list of languages if calling for custom strings.
     */
    public void getResource(String resourcePath, int accountIndex, String[] languages)
    {
        _resource = resourcePath;
        _accountIndex = accountIndex;
        _fields = languages;

        _method = ServiceMethod.GET;
        execute();
    }

    /**
     * Retrieves a string from the servers.
     *
     * @param url
     * @param timeout
     */
    public void getUrlWithTimeout(String url, int timeout)
    {
        _url = url;
        // URL calls keep their own timeout in _urlTimeout, separate from the account index used by
        // resource calls.
        _urlTimeout = timeout;

        _method = ServiceMethod.GET_URL_WITH_TIMEOUT;
        execute();
    }

    /**
     * Get an image from an external web server.
     * @param url
     * @param width
     * @param height
     */
    public void getImage(String url, int width, int height)
    {
        // useExecutor is false, so this runs with plain execute().
        getImageFromUrl(url, width, height, false);
    }

    /**
     * Get an image from an external web server.
     * @param url
     * @param width
     * @param height
     */
    public void getImageFromUrl(String url, int width, int height, boolean useExecutor)
    {
        _url = url;
        _imageWidth = width;
        _imageHeight = height;

        _method = ServiceMethod.GET_IMAGE_FROM_URL;
        executeTask(this, useExecutor);
    }

    /**
     * Sends the String in payload to the server on the shared thread pool, for the user's own account.
     * @param resource
     * @param payload The string to be sent as a POST.
     */
    public void postDefault(String resource, String payload)
    {
        // -1 is the user's own account (no patient index in the URL); the call runs on the shared pool.
        postOnExecutor(resource, payload, -1);
    }

    /**
     * Sends the String in payload to the server on the shared thread pool, for one account.
     *
     * @param resource
     * @param payload The string to be sent as a POST.
     * @param accountIndex
     */
    public void postOnExecutor(String resource, String payload, int accountIndex)
    {
        _resource = resource;
        _payload = payload;
        _accountIndex = accountIndex;
        _method = ServiceMethod.POST;
        executeTask(this, true);
    }

    /**
     * Sends the String in payload to the server, for the user's own account.
     *
     * @param resource
     * @param payload The string to be sent as a POST.
     */
    public void post(String resource, String payload)
    {
        postForAccount(resource, payload, -1);
    }

    /**
     * Sends the String in payload to the server, for one account.
     *
     * @param resource
     * @param payload The string to be sent as a POST.
     * @param accountIndex
     */
    public void postForAccount(String resource, String payload, int accountIndex)
    {
        postFull(resource, payload, accountIndex, false, null);
    }



    /**
     * @see ServiceCallTask#postForAccount(String, String, int)
     */
    public void postWithPayload(String resource, String payload, int accountIndex, String name)
    {
        postFull(resource, payload, accountIndex, false, name);
    }

    /**
     * @see ServiceCallTask#postForAccount(String, String, int)
     */
    public void postWithOptions(String resource, String payload, int accountIndex, boolean useExecutor)
    {
        postFull(resource, payload, accountIndex, useExecutor, null);
    }

    /**
     * @see ServiceCallTask#postForAccount(String, String, int)
     */
    public void postFull(String resource, String payload, int accountIndex, boolean useExecutor, String name)
    {
        _resource = resource;
        // The name is carried in _extraParameter and handed to sendRequest with the payload.
        _extraParameter = name;
        _payload = payload;
        _accountIndex = accountIndex;

        _method = ServiceMethod.POST;
        executeTask(this, useExecutor);
    }

    public void postBackground(String deviceToken, String recipientQueryString, String endpoint, String payload)
    {
        _resource = endpoint;
        _payload = payload;
        _method = ServiceMethod.POST_BACKGROUND;
        _extraParameter = deviceToken;
        _recipientQueryString = recipientQueryString;
        // Always runs on the shared pool. No account index is stored or passed to sendDeviceRequest.
        executeTask(this, true);
    }

    /**
     * Posts a data stream to the servers.
     * @param resourcePath
     * @param dataStream
     * @param accountIndex
     */
    public void postDataStream(String resourcePath, DataStreamSource dataStream, int accountIndex)
    {
        _resource = resourcePath;
        _dataStream = dataStream;
        _accountIndex = accountIndex;

        _method = ServiceMethod.POST_DATA_STREAM;
        execute();
    }
    //endregion

    //region Other Methods

    /**
     * Specifies whether to show or hide the loading dialog.
     * @param showDialog
     */
    public void setShowProgress(boolean showDialog)
    {
        // Set this before the task starts. onPreExecute and onPostExecute each check it, so
        // changing it in between can leave a dialog showing.
        _showProgress = showDialog;
    }

    /**
     * The activity is used only for the loading dialog and error alerts. Without a message,
     * onPreExecute falls back to the general loading string.
     */
    public ServiceCallTask(MyChartActivity activity, ResponseCallback<T> callback)
    {
        _activity = activity;
        _callback = callback;
    }

    public ServiceCallTask(MyChartActivity activity, String loadingMessage, ResponseCallback<T> callback)
    {
        _activity = activity;
        _callback = callback;
        _loadingMessage = loadingMessage;
    }

    /**
     * This is only compared against CommunityLinkResult in onPostExecute; any other type leaves
     * the result untouched.
     */
    public void setResultType(Class<T> resultType)
    {
        _resultType = resultType;
    }

    private final ResponseCallback<T> _callback;

    /**
     * Used when setServiceVersion is never called.
     */
    private ServiceVersion _serviceVersion = ServiceVersion.MyChart_2010_Service;

    public void setExecuteWithOffline(boolean executeWithOffline)
    {
        _skipNetwork = executeWithOffline;
    }

    public void setServiceVersion(ServiceVersion version)
    {
        _serviceVersion = version;
    }

    /**
     * The reference to the activity enables showing the loading and alert
     * dialog to the user.
     */
    private MyChartActivity _activity;
    private String _resource;
    private String[] _fields;
    private ServiceMethod _method;
    private String _username;
    private String _password;
    private boolean _isFullLogin;
    private String _appId;
    private String _payload;
    private Class<T> _resultType;
    private Class<? extends ResponseObject> _resultClass;
    private String _packageName;
    private boolean _showProgress = true;
    private String _loadingMessage = "";

    private String _url;
    private DataStreamSource _dataStream;
    private HashMap<String,String> _params;
    /**
     * The patient account the call acts for, handed to WebServiceClient as its account index: -1
     * is the user's own account, 0 and up index the patient accesses (AppConfig.getCurrentAccountIndex).
     * The "...ForAccount" starters take this index; connection time-outs are WebServiceClient's.
     */
    private int _accountIndex;
    private WebServiceClient _connection;
    /**
     * The request name for posts, the device token for background posts, or the request body of
     * an object fetch with a payload.
     */
    private String _extraParameter;
    private String _recipientQueryString;
    private int _urlTimeout;
    private int _imageWidth;

    private int _imageHeight;

    private static ThreadPoolExecutor _threadPoolExecutor;

    private boolean _isSecondaryTokenLogin;

    private List<OrganizationInfo> _organizations = new ArrayList<>();

    /**
     * When set to true, the call is skipped if there is no session or the app is offline.
     */
    private boolean _skipNetwork = false;
    //endregion

    private enum ServiceMethod
    {
        /**
         * Each constant's string is handed to the WebServiceClient constructor in doInBackground
         * and postDirect.
         */
        GET_OBJECT
        {
            @Override
            String getMethodString()
            {
                return "getObject";
            }
        },
        GET_LIST
        {
            @Override
            String getMethodString()
            {
                return "getList";
            }
        },
        LOGIN
        {
            @Override
            String getMethodString()
            {
                return "login";
            }
        },
        LIBRARY_LOGIN
        {
            @Override
            String getMethodString()
            {
                return "libraryLogin";
            }
        },
        TOKEN_LOGIN
        {
            @Override
            String getMethodString()
            {
                return "tokenLogin";
            }
        },
        SECONDARY_TOKEN_LOGIN
        {
            @Override
            String getMethodString()
            {
                return "secondaryTokenLogin";
            }
        },
        GET
        {
            @Override
            String getMethodString()
            {
                return "get";
            }
        },
        GET_PATIENT_ACCESSES
        {
            @Override
            String getMethodString()
            {
                return "getPatientAccesses";
            }
        },
        POST
        {
            @Override
            String getMethodString()
            {
                return "post";
            }
        },
        POST_BACKGROUND
        {
            @Override
            String getMethodString()
            {
                return "postBackground";
            }
        },
        GET_IMAGE_FROM_URL
        {
            @Override
            String getMethodString()
            {
                return "getImageFromUrl";
            }
        },
        GET_PHONEBOOK
        {
            @Override
            String getMethodString()
            {
                return "getPhoneBook";
            }
        },
        GET_CUSTOM_STRINGS
        {
            @Override
            String getMethodString()
            {
                return "getCustomStrings";
            }
        },
        POST_DATA_STREAM
        {
            @Override
            String getMethodString()
            {
                return "postDataStream";
            }
        },
        POST_URL
        {
            @Override
            String getMethodString()
            {
                return "postUrl";
            }
        },
        GET_URL_WITH_TIMEOUT
        {
            @Override
            String getMethodString()
            {
                return "getUrlWithTimeout";
            }
        },
        DOWNLOAD_FILE
        {
            @Override
            String getMethodString()
            {
                return "downloadFile";
            }
        };

        abstract String getMethodString();
    }

    /**
     * The value is passed to WebServiceClient with each request. MyChart_2010_Service is the
     * default (see _serviceVersion).
     */
    public enum ServiceVersion
    {
        MyChart_2010_Service(""),

        MyChart_2011_Service("_2011"),

        MyChart_2012_Service("_2012"),

        MyChart_2013_Service("_2013"),

        MyChart_2014_Service("_2014"),

        MyChart_2015_Service("_2015"),

        MyChart_2016_Service("_2016"),

        MyChart_2017_Service("_2017"),

        MyChart_2018_Service("_2018"),

        MyChart_2019_Service("_2019");

        private String _value;

        ServiceVersion(String value)
        {
            this._value = value;
        }

        public String get()
        {
            return _value;
        }
    }

    //region Threading

    private static Executor getExecutor()
    {
        // Built lazily and shared by all tasks. It copies the pool sizes and keep-alive from
        // AsyncTask.THREAD_POOL_EXECUTOR, but uses an unbounded LinkedBlockingQueue. Submissions
        // are therefore queued, never rejected, and the pool never grows past corePoolSize, since
        // extra threads start only when the queue refuses a task.
        if (_threadPoolExecutor == null)
        {
            // The cast assumes AsyncTask's pool is a ThreadPoolExecutor.
            ThreadPoolExecutor defaultExecutor = (ThreadPoolExecutor) THREAD_POOL_EXECUTOR;
            int corePoolSize = defaultExecutor.getCorePoolSize();
            int maximumPoolSize = defaultExecutor.getMaximumPoolSize();
            long keepAliveTime = defaultExecutor.getKeepAliveTime(TimeUnit.MILLISECONDS);
            LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();

            _threadPoolExecutor =
                    new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.MILLISECONDS, workQueue);
        }
        return _threadPoolExecutor;
    }

    /**
     * Without an activity, no loading dialog or error alert is shown, and failures reach only the
     * callback.
     */
    public ServiceCallTask(ResponseCallback<T> callback)
    {
        _callback = callback;
    }

    @Override
    protected T doInBackground(Object... objects)
    {
        // Created before the offline check so that onPostExecute always finds a result holder,
        // even when the call is skipped.
        _connection = new WebServiceClient(_method.getMethodString());

        // The skip applies only to tasks with setExecuteWithOffline(true), and only when there is
        // no session id or offlineMode is set.
        if (_skipNetwork && (AppConfig.getSessionId() == null || offlineMode))
        {
            _connection.setResultFlag(true);
            return null;
        }

        // Each branch leaves its outcome in the connection's result holder, which onPostExecute
        // reads.
        switch (_method)
        {
            case GET_OBJECT:
                _connection.fetchAndStore(_resource, _fields,
                        _resultClass, _packageName, _accountIndex, _serviceVersion, _extraParameter);
                break;
            case GET_LIST:
                _connection.fetchAndStoreTyped(_resource, _fields, _resultClass, _packageName, _serviceVersion, _accountIndex);
                break;
            case GET:
                _connection.fetchFromServers(_resource, _accountIndex, _fields, _serviceVersion);
                break;
            case GET_IMAGE_FROM_URL:
                _connection.fetchImage(_url, _imageWidth, _imageHeight);
                break;
            case LOGIN:
                _connection.login(_username, _password, _appId, true, _payload, false);
                break;
            case LIBRARY_LOGIN:
                _connection.login(_username, _password, _appId, _isFullLogin, _payload, false);
                break;
            case SECONDARY_TOKEN_LOGIN:
                _connection.loginInternal(_username, _password, _appId, _isFullLogin, _payload, false, true, false);
                break;
            case TOKEN_LOGIN:
                _connection.loginInternal(_username, _password, _appId, _isFullLogin, _payload, false, false,
                        _isSecondaryTokenLogin);
                break;
            case POST:
                _connection.sendRequest(_resource, _payload, _extraParameter, _accountIndex, _serviceVersion);
                break;
            case POST_BACKGROUND:
                _connection.sendDeviceRequest(_extraParameter, _recipientQueryString, _resource, _payload,
                        _serviceVersion);
                break;
            case POST_DATA_STREAM:
                _connection.postStream(_resource, _dataStream, _accountIndex, _serviceVersion);
                break;
            case GET_PHONEBOOK:
                _connection.updatePhonebook();
                break;
            case GET_CUSTOM_STRINGS:
                _connection.fetchDictionary(_resource, _payload, _serviceVersion, _fields);
                break;
            case POST_URL:
                _connection.postWithHeaders(_url, _payload, _params);
                break;
            case GET_URL_WITH_TIMEOUT:
                _connection.fetchUrlString(_url, _urlTimeout);
                break;
            case GET_PATIENT_ACCESSES:
                _connection.loadPatientAccesses();
                break;
            // Methods without a case here, such as DOWNLOAD_FILE, make no request and go straight
            // to onPostExecute.
            default:
                break;
        }

        // The callback's value comes from the result holder, so the AsyncTask result is always
        // null.
        return null;
    }

    @Override
    protected void onPostExecute(T t)
    {
        ServiceError result = _connection.getResultHolder();
        String communityLinkHeader = result.getCommunityLinkHeader();

        // Attach organization links to the results.
        if (CommunityLinkResult.class.equals(_resultType))
        {
            // Organizations are parsed from the linked-organizations header, while the wrapper
            // takes the raw result, which must be a String here. After wrapping, getResult() is
            // never null, so the success check below depends only on isSuccess().
            parseOrganizations(communityLinkHeader);

            CommunityLinkResult clr = new CommunityLinkResult();
            clr.setResponse((String) result.getResult());
            clr.setOrganizations(getOrganizations());
            clr.setStatusCode(result.getStatusCode());

            result.setResult(clr);
        }

        if (result.isSuccess() && result.getResult() != null)
        {
            try
            {
                // A result of the wrong type surfaces as a ClassCastException inside this try, so
                // it is routed to onError.
                _callback.onResponse((T) result.getResult());
            }
            catch (Throwable e)
            {
                // The success callback failed; report the failure through the error callback.
                result.setException(e);
                try
                {
                    _callback.onError(result);
                }
                catch (Throwable e1)
                {
                    // Last resort when both callbacks threw: show an alert on the activity, if
                    // there is one.
                    if (_activity != null)
                    {
                        _activity.showErrorAlert(result, true);
                    }
                }
            }
        }
        else
        {
            try
            {
                _callback.onError(result);
            }
            catch (Throwable e)
            {
                // If the result is already handled, the callback's exception is not recorded. The
                // alert is shown either way.
                if (!result.isHandled())
                    result.setException(e);

                if (_activity != null)
                    _activity.showErrorAlert(result, true);
            }
        }

        // Mirrors the check in onPreExecute, so the dialog is hidden only if it was shown. This
        // runs after the callbacks.
        if (_activity != null && _showProgress)
            _activity.hideLoadingDialog();
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();

        if (_activity != null && _showProgress)
        {
            // Constructors without a message leave it empty, so the general loading string is
            // used.
            if (_loadingMessage.length() == 0)
                _loadingMessage = _activity.getResources().getString(R.string.wp_loadingdialog_general);
            _activity.showLoadingDialog(_loadingMessage);
        }
    }

    /**
     * Uses the shared pool when useExecutor is true; otherwise it uses AsyncTask's default
     * executor through execute().
     */
    private static void executeTask(ServiceCallTask task, boolean useExecutor)
    {
        if (useExecutor)
            task.executeOnExecutor(getExecutor());
        else
            task.execute();
    }

    //endregion

    //region Communities Integration
    private void parseOrganizations(String header)
    {
        //Parse the linked-organizations header
        if (StringChecks.isNullOrEmpty(header))
            _organizations.clear();
        else
        {
            // Expected format is the header name, a tilde, then tilde-separated organizations. For
            // example, "X-Epic-H2G-CommunityLinkHeader~a~b" gives "a" and "b". The limit of 2
            // splits only at the first tilde.
            String[] splitHeader = header.split("~", 2);
            if (splitHeader.length < 2)
                _organizations.clear();
            else if (ServiceError.COMMUNITY_LINK_HEADER.equals(splitHeader[0]))
            {
                // Entries are appended without clearing; the list starts empty and each task
                // parses once. split drops trailing empty strings, so "...~a~" yields only "a".
                String[] rawOrgs = splitHeader[1].split("~");

                for (String s : rawOrgs)
                    _organizations.add(new OrganizationInfo(s));
            }
            else
                _organizations.clear();
        }
    }

    /**
     * Returns a new list holding only organizations whose load state is not Success.
     */
    public List<OrganizationInfo> getOrganizations()
    {
        List<OrganizationInfo> orgs = new ArrayList<>();
        if (_organizations == null)
            return orgs;
        for (OrganizationInfo org : _organizations)
            if ((org.getLoadState() != LoadStatus.LoadState.Success))
                orgs.add(org);
        return orgs;
    }
    //endregion
}
