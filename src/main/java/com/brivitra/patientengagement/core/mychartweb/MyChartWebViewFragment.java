package com.brivitra.patientengagement.core.mychartweb;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

import java.net.URI;
import java.util.HashMap;

/**
 * Shows a portal web page for the signed-in user and lets the page talk to the app through
 * MyChartJavascriptInterface.
 */
public class MyChartWebViewFragment extends Fragment implements MyChartJavascriptInterface.Listener {

    /**
     * Chooses whether the screen shows a menu; only FINISH_LATER adds one.
     */
    public enum ButtonStyle {
        FINISH_LATER
    }

    /**
     * Name under which the bridge is exposed to the page's JavaScript; the page must call it by
     * this name.
     */
    static final String JAVASCRIPT_INTERFACE_NAME = "AppBridge";
    /**
     * Local broadcast action that makes each instance with a live view reload its page.
     */
    private static final String ACTION_REFRESH = "MyChartWebViewFragmentManager.ACTION_REFRESH";
    private static final String KEY_ARGS = ".mychartweb.MyChartWebViewFragment.KEY_ARGS";
    private static final String KEY_LISTENER = ".mychartweb.MyChartWebViewFragment.KEY_LISTENER";
    private static final String KEY_TITLE = ".mychartweb.MyChartWebViewFragment.KEY_TITLE";
    private static final String KEY_BUTTON_STYLE = ".mychartweb.MyChartWebViewFragment.KEY_BUTTON_STYLE";

    private MyChartWebArgs webArgs;
    private IMyChartWebViewListener listener;
    private String title;
    private ButtonStyle buttonStyle;
    private WebView webView;
    private MyChartJavascriptInterface javascriptInterface;
    /**
     * Starts enabled. The page can switch it through the bridge, and onPrepareOptionsMenu applies
     * it to the finish-later item.
     */
    private boolean closeButtonEnabled = true;
    /**
     * Null until onPageFinished reads it from the page; until then, logout links are not
     * intercepted.
     */
    private String logoutPath;

    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Uses webView directly; this is possible because the receiver is registered only
            // between onViewCreated and onDestroyView, while the view exists.
            webView.reload();
        }
    };

    /**
     * All state goes through the arguments Bundle, so the system can recreate the fragment with
     * the same page and listener; that is why the listener must be parcelable.
     */
    public static MyChartWebViewFragment newInstance(MyChartWebArgs args, IMyChartWebViewListener listener, String title, ButtonStyle buttonStyle) {
        MyChartWebViewFragment fragment = new MyChartWebViewFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable(KEY_ARGS, args);
        arguments.putParcelable(KEY_LISTENER, listener);
        arguments.putString(KEY_TITLE, title);
        arguments.putSerializable(KEY_BUTTON_STYLE, buttonStyle);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = requireArguments();
        webArgs = arguments.getParcelable(KEY_ARGS);
        listener = arguments.getParcelable(KEY_LISTENER);
        title = arguments.getString(KEY_TITLE);
        buttonStyle = (ButtonStyle) arguments.getSerializable(KEY_BUTTON_STYLE);
        // The options menu exists only for FINISH_LATER; a null or other style leaves the fragment
        // without menu items.
        setHasOptionsMenu(buttonStyle == ButtonStyle.FINISH_LATER);
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        webView = new WebView(requireContext());
        // Needed because the bridge works by running script in the page and receiving calls from
        // it.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new PageClient());
        // The bridge gets the WebView to run script in and this fragment as its listener. goBack,
        // the menu and onPageFinished all use it, so it must be created here before the page
        // loads.
        javascriptInterface = new MyChartJavascriptInterface(requireActivity(), webView, this);
        webView.addJavascriptInterface(javascriptInterface, JAVASCRIPT_INTERFACE_NAME);
        return webView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!StringUtils.isNullOrWhiteSpace(title)) {
            requireActivity().setTitle(title);
        }
        // Tied to the view lifecycle, so the callback is removed when the view is destroyed and
        // this instance stops taking back presses.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                goBack();
            }
        });
        // Paired with unregisterReceiver in onDestroyView, so refresh broadcasts reach only an
        // instance with a live WebView.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(refreshReceiver, new IntentFilter(ACTION_REFRESH));
        // Each view creation builds a new WebView and loads the page afresh, so returning from the
        // back stack starts with no page history.
        loadPage();
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(refreshReceiver);
        super.onDestroyView();
    }

    /**
     * Loads the page on the portal's web base, authorized as the web services are, with the user's
     * session token. The web-service base is one path segment under the web base, so the page
     * resolves against it to the web base.
     */
    private void loadPage() {
        IPEUser user = webArgs.getPatientContext().getUser();
        // For example, a service base of .../portal/ws with page Visits resolves to
        // .../portal/Visits. If the base ends with a slash, ws stays in the path, and a page
        // starting with / replaces the whole path.
        URI page = URI.create(user.getWebServiceUrl(UrlType.Interconnect)).resolve(webArgs.getWebPage());
        Uri.Builder builder = Uri.parse(page.toString()).buildUpon();
        for (Parameter parameter : webArgs.getParameters()) {
            // appendQueryParameter encodes each name and value, so they need no escaping
            // beforehand. A name already in the page's query is added again, not replaced.
            builder.appendQueryParameter(parameter.getName(), parameter.getValue());
        }
        HashMap<String, String> headers = new HashMap<>();
        // The header goes only with this first request; navigations the page makes afterwards are
        // loaded by the WebView without it.
        headers.put("Authorization", "MyChart " + user.getToken(TokenType.MyChart));
        webView.loadUrl(builder.build().toString(), headers);
    }

    /**
     * Back goes to the page first: its own back handler, then an open popup, then its history.
     * Only a page with none of these closes the screen.
     */
    private void goBack() {
        // Each check answers through a callback, so the decisions are nested and happen after
        // handleOnBackPressed has returned.
        javascriptInterface.checkIfMobileBackImplemented(hasMobileBack -> {
            if (hasMobileBack) {
                javascriptInterface.tryCallMobileBack();
                return;
            }
            javascriptInterface.checkIfPopupExists(hasPopup -> {
                if (hasPopup) {
                    javascriptInterface.closePopup();
                } else if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    close();
                }
            });
        });
    }

    private void close() {
        FragmentManager fragmentManager = getParentFragmentManager();
        // Pops this fragment when it was pushed onto the back stack; when it is the first screen,
        // the whole activity finishes.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        } else {
            requireActivity().finish();
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        menu.add(Menu.NONE, R.id.wp_mychartweb_finish_later, Menu.NONE, R.string.wp_mychartweb_finish_later)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        MenuItem item = menu.findItem(R.id.wp_mychartweb_finish_later);
        // findItem answers null when the menu was built without this item, which leaves nothing to
        // enable.
        if (item != null) {
            item.setEnabled(closeButtonEnabled);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() != R.id.wp_mychartweb_finish_later) {
            return super.onOptionsItemSelected(item);
        }
        // The page saves its progress through its own continue-later button when it has one.
        javascriptInterface.checkIfContinueLaterExists(hasContinueLater -> {
            if (hasContinueLater) {
                javascriptInterface.continueLater();
            } else {
                close();
            }
        });
        // The press is consumed at once; continue-later or close happens later, when the page
        // answers.
        return true;
    }

    // region MyChartJavascriptInterface.Listener (called on the page's thread)

    @Override
    public void resetIdleTimer() {
        // The page reports that it is in use; this project keeps no idle timer to reset.
    }

    @Override
    public void onJavascriptRequestsClose() {
        // Posted to the UI thread because the bridge calls on the page's thread and fragment
        // transactions belong on the main thread.
        runOnUiThread(this::close);
    }

    @Override
    public void setWebViewTitle(String titleHtml) {
        // The page sends the title as HTML, so tags are stripped and entities rendered; for
        // example, "A &amp; B" shows as A & B.
        runOnUiThread(() -> requireActivity().setTitle(HtmlCompat.fromHtml(titleHtml, HtmlCompat.FROM_HTML_MODE_LEGACY)));
    }

    @Override
    public void disableCloseButton() {
        setCloseButtonEnabled(false);
    }

    @Override
    public void reenableCloseButton() {
        setCloseButtonEnabled(true);
    }

    // endregion

    private void setCloseButtonEnabled(boolean enabled) {
        runOnUiThread(() -> {
            // Set on the UI thread, then the menu is invalidated so onPrepareOptionsMenu runs
            // again and applies the new state.
            closeButtonEnabled = enabled;
            requireActivity().invalidateOptionsMenu();
        });
    }

    private void runOnUiThread(Runnable runnable) {
        // getActivity is null once the fragment is detached, so late calls from the page are
        // dropped instead of throwing as requireActivity would.
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }

    /**
     * Decides which navigations the WebView performs itself and which go to the listener.
     */
    private class PageClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            // The page's own logout would end only the web session, so it ends the app's session.
            if (!StringUtils.isNullOrWhiteSpace(logoutPath) && url.contains(logoutPath)) {
                url = "epichttp://logout";
            }
            // The scheme is matched case-insensitively. Such links are never loaded, and returning
            // true tells the WebView the navigation was handled; any other URL loads normally.
            if (url.toLowerCase().startsWith("epichttp://")) {
                listener.onEpicHttpLink(requireContext(), url);
                return true;
            }
            return false;
        }

        /**
         * Runs after every page load, so the logout path is refreshed per page; a null answer
         * clears it and stops the interception above.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            // The path arrives as JSON text, e.g. "\"/Home/Logout\"".
            javascriptInterface.getLogoutPath(value -> logoutPath = value == null ? null : value.replace("\"", ""));
        }
    }
}
