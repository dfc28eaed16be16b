/*
 * Runs the sign-in screen as a pager of server pages. loadContent builds the server list: the
 * branded server, then directory entries not already present. showContent wraps that list in a
 * LoginPagerAdapter, and a page change selects the matching adapter item. Sign-in requests from a
 * page go to PreLoginFlow through loginHost, and every outcome ends in onLoginResult. That method
 * clears the current page's loading state, then either finishes with RESULT_OK or shows the error.
 * A fully loaded list is kept across recreation so the directory is not fetched again, and Back
 * first walks back through the current page's web history.
 */
package epic.mychart.android.library.prelogin;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.WebUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.PreLoginMyChartActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.utilities.KeyValueStore;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.ServiceCallTask;

import java.util.ArrayList;

/**
 * The library's sign-in screen: one page per server (the branded server first, then the
 * organization directory), each signing in with its fields or its web sign-in page.
 */
public class LoginActivity extends PreLoginMyChartActivity implements LoginItemHelper.LoginHandler {

    /**
     * How the user signs in: with user name and password, or with a passcode or biometrics set
     * up on this device.
     */
    public enum LoginMode {
        PASSWORD,
        PASSCODE,
        BIOMETRIC
    }

    /**
     * REQUEST_LOGIN is the code handed to PreLoginFlow. REQUEST_WORKFLOW is the code loginHost
     * always uses when it opens a screen, so onActivityResult can tell flow screens apart.
     */
    private static final int REQUEST_LOGIN = 1;
    private static final int REQUEST_WORKFLOW = 2;
    /**
     * Key of the stored flag that keeps the swipe hint from showing again once it has been shown.
     */
    private static final String KEY_ONBOARDING_SHOWN = "wp_switch_organization_onboarding_shown";

    /**
     * List order is page order. It is filled by loadContent or restoreRetainedObject and read by
     * the adapter and by onPageInstantiated.
     */
    private final ArrayList<WebServer> servers = new ArrayList<>();
    private ViewPager pager;
    private LoginPagerAdapter adapter;
    /**
     * Set by updateBackNavigation; null means Back leaves the screen the normal way.
     */
    private WebView backWebView;
    /**
     * The URL the browser dialog opens; showBrowserDialog's url parameter only feeds the dialog's
     * message text.
     */
    private String pendingUrl;
    /**
     * True only after the directory call succeeded or a retained list was restored; a failed call
     * leaves it false.
     */
    private boolean contentLoaded;

    /**
     * The flow's host. Screens the flow opens (two-factor, password change, terms) come back
     * under their own request code: on success the flow goes on by itself.
     */
    private final PreLoginFlow.LoginHost loginHost = new PreLoginFlow.LoginHost() {
        @Override
        public void startActivityForResult(Intent intent, int requestCode) {
            // The requestCode passed in is not used, so every flow screen comes back as
            // REQUEST_WORKFLOW.
            LoginActivity.this.startActivityForResult(intent, REQUEST_WORKFLOW);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Results the flow reports directly go straight to the shared handler, with no
            // request-code check.
            onLoginResult(resultCode, data);
        }

        @Override
        public FragmentActivity getFragmentActivity() {
            return LoginActivity.this;
        }

        @Override
        public Fragment getFragment() {
            // No fragment hosts the flow; it runs on the activity itself.
            return null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_login);
    }

    @Override
    protected void setupViews() {
        pager = findViewById(R.id.wp_login_pager);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the adapter's selected item in step with the page the user swiped to.
                adapter.selectItem(position);
            }
        });
    }

    @Override
    protected void onSaveState(Bundle outState) {
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
    }

    @Override
    protected Object getRetainedObject() {
        // The list is kept only when fully loaded, so a recreation after a failed directory call
        // loads again.
        return contentLoaded ? servers : null;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected boolean restoreRetainedObject(Object retained) {
        if (retained == null) {
            return false;
        }
        // The object comes from getRetainedObject, so it is the servers list and the cast holds.
        servers.addAll((ArrayList<WebServer>) retained);
        contentLoaded = true;
        return true;
    }

    @Override
    protected boolean isContentLoaded() {
        return contentLoaded;
    }

    /**
     * The branded server first, then the organizations of the directory (orginfo.xml). Without a
     * phonebook setting the directory's address comes from wp_phonebook_url.
     */
    @Override
    protected void loadContent() {
        // A blank or missing phonebook setting gets the built-in address before the directory call
        // runs.
        if (StringUtils.isNullOrWhiteSpace(KeyValueStore.getString(MyChartManager.sPrefKeyPhoneBook))) {
            KeyValueStore.put(MyChartManager.sPrefKeyPhoneBook, getString(R.string.wp_phonebook_url));
        }
        if (MyChartManager.isBrandedApp()) {
            servers.add(WebServer.createBrandedServer(this));
        }
        new ServiceCallTask<ServiceResult>(new ResponseCallback<ServiceResult>() {
            @Override
            public void onResponse(ServiceResult directory) {
                // Entries already in the list by equals are skipped, so a directory entry equal to
                // the branded server is not shown twice.
                for (Object item : directory.getItems()) {
                    if (!servers.contains(item)) {
                        servers.add((WebServer) item);
                    }
                }
                contentLoaded = true;
                showContent();
            }

            @Override
            public void onError(ServiceError error) {
                // On error the pager still shows whatever the list holds (the branded server
                // alone, or nothing), and contentLoaded stays false.
                showContent();
            }
        }).updatePhonebook();
    }

    @Override
    protected void showContent() {
        // A new adapter each time, over the same list object.
        adapter = new LoginPagerAdapter(this, servers);
        pager.setAdapter(adapter);
    }

    int getCurrentItemIndex() {
        return pager.getCurrentItem();
    }

    @Override
    public void login(LoginItemHelper.ViewHolder binding, WebServer server) {
        // The username is trimmed but the password is taken as typed. When both are empty, only
        // the username field gets the error.
        String username = binding.username.getText().toString().trim();
        String password = binding.password.getText().toString();
        if (username.isEmpty() || password.isEmpty()) {
            (username.isEmpty() ? binding.username : binding.password).setError(getString(R.string.wp_login_field_required));
            return;
        }
        // The spinner set here is cleared in onLoginResult, whatever the outcome.
        adapter.setItemLoading(getCurrentItemIndex(), true);
        PreLoginFlow.libraryLoginWithFlag(loginHost, username, password, server, REQUEST_LOGIN, true);
    }

    @Override
    public void startBiometricLogin(LoginItemHelper.ViewHolder binding, WebServer server) {
        // Biometric sign-in reads neither the fields nor the server; its result comes back through
        // loginHost like the others.
        PreLoginFlow.libraryBiometricLogin(loginHost, REQUEST_LOGIN);
    }

    /**
     * Signs in with the token the SAML sign-in page handed over (the token sign-in route). The
     * return from the external browser passes true; the sign-in is the same.
     */
    void loginWithSamlToken(WebServer server, String username, String token, boolean fromExternalBrowser) {
        // The token goes where a password would, through the plain libraryLogin call.
        adapter.setItemLoading(getCurrentItemIndex(), true);
        PreLoginFlow.libraryLogin(loginHost, username, token, server, REQUEST_LOGIN);
    }

    /**
     * A flow screen that ends cancelled (terms declined, two-factor or password change given up)
     * ends the sign-in.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only cancelled flow screens end the sign-in here. A successful one lets the flow go on,
        // and other results are left to the base class.
        if (requestCode == REQUEST_WORKFLOW && resultCode == RESULT_CANCELED) {
            onLoginResult(resultCode, data);
        }
    }

    private void onLoginResult(int resultCode, Intent data) {
        // Clears the spinner on whichever page is current when the result arrives.
        adapter.setItemLoading(getCurrentItemIndex(), false);
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        // With a blank message the page only leaves its loading state; no alert shows and no error
        // is set.
        String message = PreLoginFlow.getLoginResult(data).getErrorMessage(this);
        if (!StringUtils.isNullOrWhiteSpace(message)) {
            // Marks the page in error before the alert shows.
            adapter.setItemError(getCurrentItemIndex(), true);
            showAlert(message, "", false);
        }
    }

    /**
     * Called by the pager for each new page (not in branded apps): with more than one
     * organization, the swipe hint shows once.
     */
    void onPageInstantiated() {
        // The flag is stored before the hint shows, so later pages and later launches skip it. A
        // list with a single server never shows the hint.
        if (servers.size() > 1 && !KeyValueStore.getBoolean(KEY_ONBOARDING_SHOWN, false)) {
            KeyValueStore.putBoolean(KEY_ONBOARDING_SHOWN, true);
            SwitchOrganizationOnboardingView.show((ViewGroup) findViewById(R.id.wp_login_root));
        }
    }

    void switchOrganizations() {
        // Wraps around to the first page: with 3 pages, index 2 goes to (2 + 1) % 3 = 0.
        pager.setCurrentItem((pager.getCurrentItem() + 1) % adapter.getCount());
    }

    /**
     * The web view whose page Back returns from, or none when its page is a start page.
     */
    void updateBackNavigation(WebView view, boolean canGoBack) {
        // Passing canGoBack false clears the reference, so Back falls through to the default
        // handling.
        backWebView = canGoBack ? view : null;
    }

    @Override
    public void onBackPressed() {
        if (backWebView == null) {
            super.onBackPressed();
        } else if (backWebView.getVisibility() != WebView.VISIBLE) {
            // the fields were opened from the web page (epicmychart://openlogin)
            adapter.resetItem(getCurrentItemIndex());
            backWebView = null;
        } else {
            // Steps back through the web page's own history.
            backWebView.goBack();
        }
    }

    void setPendingUrl(String url) {
        pendingUrl = url;
    }

    /**
     * Asks whether to open the pending URL in the browser; with no message id the URL is shown.
     */
    void showBrowserDialog(int titleId, int messageId, int positiveId, int negativeId, String url, String appName) {
        // The title string is formatted with appName.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(getString(titleId, appName))
                .setMessage(messageId != 0 ? getString(messageId) : url)
                .setPositiveButton(positiveId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens pendingUrl, not the url parameter. Both buttons clear it, so each
                        // dialog needs a fresh setPendingUrl.
                        WebUtil.launchBrowser(LoginActivity.this, pendingUrl);
                        pendingUrl = null;
                    }
                })
                .setNegativeButton(negativeId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pendingUrl = null;
                    }
                });
        builder.show();
    }
}
