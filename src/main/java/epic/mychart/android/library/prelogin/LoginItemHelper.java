/*
 * Builds and updates one pager page from a WebServer. setUpView creates a ViewHolder, stores it as
 * the view's tag and binds the server; every later call finds the holder through that tag, so
 * setUpView must run first. A page shows either a JavaScript-enabled web view on the server's
 * login URL, driven by LoginWebViewClient, or the native fields. reset, activate and deactivate
 * switch between the two and clear the password. Sign-in taps go to the LoginHandler, which is the
 * LoginActivity passed in.
 */
package epic.mychart.android.library.prelogin;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;

/**
 * Binds one server page: the web sign-in page when the server has a login URL, otherwise the
 * username and password fields.
 */
class LoginItemHelper {

    /**
     * Tag on a page's web view while it animates away for the native sign-in view.
     */
    enum AnimationState {
        BECOMING_INVISIBLE, DONE
    }

    interface LoginHandler {
        void login(ViewHolder binding, WebServer server);

        void startBiometricLogin(ViewHolder binding, WebServer server);
    }

    /**
     * Holds a page's views, looked up once. bindServer replaces server, so the button always signs
     * in to the server bound last.
     */
    static class ViewHolder {
        final ImageView background;
        final TextView name;
        final WebView webView;
        final View loginView;
        final EditText username;
        final EditText password;
        final Button loginButton;
        final View loadingIndicator;
        private final LoginHandler loginHandler;
        WebServer server;

        ViewHolder(View view, LoginHandler loginHandler) {
            background = view.findViewById(R.id.wp_Loginitem_Background_ImageView);
            name = view.findViewById(R.id.wp_Loginitem_Name);
            webView = view.findViewById(R.id.wp_Loginitem_WebView);
            loginView = view.findViewById(R.id.wp_Loginitem_LoginView);
            username = view.findViewById(R.id.wp_Loginitem_Username);
            password = view.findViewById(R.id.wp_Loginitem_Password);
            loginButton = view.findViewById(R.id.wp_Loginitem_LoginButton);
            loadingIndicator = view.findViewById(R.id.wp_Loginitem_Loading);
            this.loginHandler = loginHandler;
        }

        LoginHandler getLoginHandler() {
            return loginHandler;
        }
    }

    private final LoginActivity activity;

    LoginItemHelper(LoginActivity activity) {
        this.activity = activity;
    }

    private static ViewHolder holder(View view) {
        // A null view gives a null holder. setLoading and setError check for that; the other
        // methods expect a view that setUpView has prepared.
        return view == null ? null : (ViewHolder) view.getTag();
    }

    void setUpView(View view, final WebServer server, int position) {
        final ViewHolder binding = new ViewHolder(view, activity);
        // The tag must be set before bindServer, which reads the holder back from it.
        view.setTag(binding);
        bindServer(view, server);
        binding.loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads binding.server when the button is clicked, not the server captured at
                // setup.
                binding.getLoginHandler().login(binding, binding.server);
            }
        });
        // With a login URL the web page replaces the fields, which start hidden.
        if (server.hasLoginUrl(activity)) {
            binding.webView.getSettings().setJavaScriptEnabled(true);
            binding.webView.setWebViewClient(new LoginWebViewClient(activity, binding, server, position));
            binding.loginView.setVisibility(View.GONE);
            binding.webView.loadUrl(server.getLoginUrl(activity));
        } else {
            binding.webView.setVisibility(View.GONE);
        }
    }

    void bindServer(View view, WebServer server) {
        ViewHolder binding = holder(view);
        binding.server = server;
        binding.name.setText(server.getOrganizationName());
        binding.username.setHint(server.getUsernameLabel(activity));
        binding.password.setHint(server.getLoginPwLabel(activity));
        binding.background.setBackgroundColor(server.getLoginBackgroundColor());
        if (server.isSaveUsernameEnabled()) {
            // Pre-fills only when saving is enabled. Otherwise a rebind leaves whatever text the
            // field already has.
            binding.username.setText(server.getStoredUsername());
        }
    }

    /**
     * Binds the page again; with isRefresh a web page also starts over from its login URL, which
     * carries the current passcode and biometric settings.
     */
    void refresh(View view, WebServer server, boolean isRefresh) {
        bindServer(view, server);
        if (isRefresh && server.hasLoginUrl(activity)) {
            reset(view);
        }
    }

    void setLoading(View view, boolean isLoading) {
        ViewHolder binding = holder(view);
        if (binding != null) {
            binding.loadingIndicator.setVisibility(isLoading ? View.VISIBLE : View.GONE);
            // The disabled button keeps the same page from starting a second sign-in while one is
            // running.
            binding.loginButton.setEnabled(!isLoading);
        }
    }

    void setError(View view, boolean isError) {
        ViewHolder binding = holder(view);
        if (binding != null && isError) {
            // false leaves the fields untouched; true only clears the password.
            binding.password.setText("");
        }
    }

    void setSelected(View view, boolean isSelected) {
        if (view != null) {
            view.setSelected(isSelected);
        }
    }

    boolean isReady(View view, WebServer server) {
        // A page counts as ready whenever its spinner is not visible; the server is not consulted.
        return holder(view).loadingIndicator.getVisibility() != View.VISIBLE;
    }

    /**
     * Back to the page's start: the web sign-in page from its login URL, or empty fields.
     */
    void reset(View view) {
        ViewHolder binding = holder(view);
        binding.password.setText("");
        if (binding.server.hasLoginUrl(activity)) {
            binding.loginView.setVisibility(View.GONE);
            // Drops any AnimationState tag, so the web view no longer counts as animating away.
            binding.webView.setTag(null);
            binding.webView.setVisibility(View.VISIBLE);
            binding.webView.loadUrl(binding.server.getLoginUrl(activity));
        }
    }

    /**
     * Shows the username and password fields in place of the web page.
     */
    void activate(View view) {
        ViewHolder binding = holder(view);
        binding.webView.setVisibility(View.GONE);
        binding.loginView.setVisibility(View.VISIBLE);
        binding.username.requestFocus();
    }

    void deactivate(View view) {
        ViewHolder binding = holder(view);
        // The typed password does not survive leaving the page.
        binding.password.setText("");
        binding.loginView.clearFocus();
    }

    boolean isAvailable(View view, WebServer server) {
        // A server is available when its decoded server URL has text.
        return !StringUtils.isNullOrWhiteSpace(server.getDecodedServerUrl());
    }

    /**
     * Only the server the user entered (the custom server) can be removed.
     */
    boolean isRemovable(View view, WebServer server) {
        return "CUSTOMSERVERORGID".equals(server.getOrganizationId());
    }

    void selectServer(View view, WebServer server) {
        ViewHolder binding = holder(view);
        // Focus moves only when the fields are showing, not the web page.
        if (binding.loginView.getVisibility() == View.VISIBLE) {
            binding.username.requestFocus();
        }
    }

    void destroyView(View view) {
        // Frees the web view; the page must not be used after this.
        holder(view).webView.destroy();
    }
}
