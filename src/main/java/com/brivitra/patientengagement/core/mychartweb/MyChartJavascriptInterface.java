/*
 * Bridges a MyChart WebView page and native code in both directions. Methods marked
 * @JavascriptInterface are called by page script; they show toasts or forward to a Listener. The
 * package-private methods go the other way: each runs one fixed script snippet through
 * runJavascript, which hops to the UI thread and wraps the snippet in a function. The check
 * methods turn the script's string result into a Boolean with javascriptStringToBoolean. The do
 * methods pass a null callback and ignore the result.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import com.brivitra.patientengagement.core.utilities.StringUtils;

class MyChartJavascriptInterface {

    /**
     * Each snippet is a function body, not an expression. runJavascript wraps it in an immediately
     * invoked function, which is why bare return statements are legal here.
     */
    private final String _jsGetLogoutPath =
            "try { return makeLink('Home/Logout'); } catch(err) { return ''; }";
    private final String _jsCheckIfMobileBackImplemented =
            "if(window.EpicPx && window.EpicPx.MobileIntegration && window.EpicPx.MobileIntegration.onMobileBack) { return true } return false";
    private final String _jsTriggerMobileBack =
            "window.EpicPx.MobileIntegration.onMobileBack()";

    private final String _jsCheckIfLegacyMobileBackImplemented =
            "if($._data(window, \"events\") && $._data(window, \"events\")['mobile_back']) {return true;}return false;";
    private final String _jsTriggerLegacyMobileBack =
            "$afe.jq(window).trigger(\"mobile_back\");";

    /**
     * Yields 1 when some visible previous-step button is not display:none and 0 otherwise,
     * including when the script throws.
     */
    private final String _jsExistPreviousStep =
            "try {var n=0;$('.button.previousstep').filter(':visible').each( function() {if($(this).css('display')!=='none') {n=1;return;}});return n;} catch(err) {return 0;}";
    private final String _jsGoPreviousStep =
            "try {$('.button.previousstep').filter(':visible').each( function() {if($(this).css('display')==='none') {return;}$(this).click();return false;});} catch(err) {return false;}return true;";
    /**
     * Returns a count, which javascriptStringToBoolean maps to a Boolean. For example, "2" becomes
     * true and "0" becomes false.
     */
    private final String _jsExistPopup =
            "return document.getElementsByClassName('Popup').length;";
    private final String _jsClosePopup =
            "try {$('.lightbox_overlay:visible').each(function(index) {$(this).click();});} catch(err) { return false;}return true;";
    private final String _jsExistCancelWorkflow =
            "try {var n=0;$('.button.cancelworkflow').filter(':visible').each( function() {if($(this).css('display')!=='none') {n=1;return;}});return n;} catch(err) {return 0;}";
    private final String _jsDoCancelWorkflow =
            "try {document.getElementsByClassName('button cancelworkflow')[0].click();} catch(err) {return false;}return true;";
    private final String _jsExistContinueLater =
            "return document.getElementsByClassName('button continuelater').length;";
    private final String _jsDoContinueLater =
            "try {document.getElementsByClassName('button continuelater')[0].click();} catch(err) {return false;}return true;";
    private final String _jsSetActivity =
            "try {$$WPUtil.setActivity();} catch(err) {return false;}return true;";

    /**
     * Used both to show toasts and to move onto the UI thread before touching the WebView.
     */
    private final Activity _activity;
    private final WebView _webView;
    private final Listener _listener;

    MyChartJavascriptInterface(Activity activity, WebView webView, Listener listener) {
        _activity = activity;
        _webView = webView;
        _listener = listener;
    }

    /**
     * Passes null to the one-argument overload, so no toast is shown and the listener is still
     * asked to close.
     */
    @SuppressWarnings("unused")//Called from Javascript
    @JavascriptInterface
    public void closeWindow() {
        closeWindow(null);
    }

    @SuppressWarnings("unused")//Called from Javascript
    @JavascriptInterface
    public void webViewIsActive() {
        _listener.resetIdleTimer();
    }

    /**
     * A null, empty or whitespace-only message skips the toast. The close request reaches the
     * listener either way.
     */
    @SuppressWarnings("unused")//Called from Javascript
    @JavascriptInterface
    public void closeWindow(String message) {
        // Display the message sent by Web if appropriate.
        if (!StringUtils.isNullOrWhiteSpace(message)) {
            Toast.makeText(_activity, message, Toast.LENGTH_SHORT).show();
        }

        // Ask the listener to close.
        _listener.onJavascriptRequestsClose();
    }

    @JavascriptInterface
    public void setWebViewTitle(String title) {
        _listener.setWebViewTitle(title);
    }

    @SuppressWarnings("unused")//Called from Javascript
    @JavascriptInterface
    public void displayToast(String message) {
        if (!StringUtils.isNullOrWhiteSpace(message)) {
            Toast.makeText(_activity, message, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Answers true to the page every time; no native state is consulted.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public boolean webViewDownloadEnabled(){
        return true;
    }
    /**
     * Both close-button methods only forward to the listener, so pairing a disable with a later
     * reenable is left to the page.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void disableCloseButton() { _listener.disableCloseButton(); }
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void reenableCloseButton() { _listener.reenableCloseButton(); }

    /**
     * evaluateJavascript delivers the result JSON-encoded, so a path reaches the callback as a
     * quoted string.
     */
    void getLogoutPath(ValueCallback<String> callback) {
        runJavascript(_jsGetLogoutPath, callback);
    }

    /**
     * The callback receives the Boolean produced by javascriptStringToBoolean, not the raw script
     * text.
     */
    void checkIfMobileBackImplemented(final ValueCallback<Boolean> resultCallback) {
        runJavascript(_jsCheckIfMobileBackImplemented, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                resultCallback.onReceiveValue(javascriptStringToBoolean(value));
            }
        });
    }
    /**
     * Passes a null callback, so nothing is observed. The snippet calls onMobileBack with no guard
     * or try/catch, so pair this with checkIfMobileBackImplemented first.
     */
    void tryCallMobileBack() {
        runJavascript(_jsTriggerMobileBack, null);
    }

    /**
     * Checks the jQuery event data on window for a registered mobile_back handler.
     */
    @Deprecated
    void checkIfLegacyMobileBackImplemented(final ValueCallback<Boolean> resultCallback) {
        runJavascript(_jsCheckIfLegacyMobileBackImplemented, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                resultCallback.onReceiveValue(javascriptStringToBoolean(value));
            }
        });
    }
    /**
     * Fires the mobile_back event through the page's $afe.jq wrapper and ignores the result.
     */
    @Deprecated
    void tryCallLegacyMobileBack() {
        runJavascript(_jsTriggerLegacyMobileBack, null);
    }

    void checkIfPreviousStepExists(final ValueCallback<Boolean> resultCallback) {
        runJavascript(_jsExistPreviousStep, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                resultCallback.onReceiveValue(javascriptStringToBoolean(value));
            }
        });
    }

    /**
     * Clicks only the first visible, displayed previous-step button; returning false from the each
     * callback ends the iteration.
     */
    void goToPreviousStep() {
        runJavascript(_jsGoPreviousStep, null);
    }

    void checkIfPopupExists(final ValueCallback<Boolean> resultCallback) {
        runJavascript(_jsExistPopup, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                resultCallback.onReceiveValue(javascriptStringToBoolean(value));
            }
        });
    }

    /**
     * Clicks every visible lightbox overlay, not only the first.
     */
    void closePopup() {
        runJavascript(_jsClosePopup, null);
    }

    void checkIfCancelExists(final ValueCallback<Boolean> resultCallback) {
        runJavascript(_jsExistCancelWorkflow, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                resultCallback.onReceiveValue(javascriptStringToBoolean(value));
            }
        });
    }

    /**
     * Clicks the first element carrying both button and cancelworkflow classes. If none exists,
     * the error is caught and the false result is discarded.
     */
    void cancelWorkflow() {
        runJavascript(_jsDoCancelWorkflow, null);
    }

    /**
     * Counts continue-later buttons with no visibility filter, unlike the previous-step and cancel
     * checks.
     */
    void checkIfContinueLaterExists(final ValueCallback<Boolean> resultCallback) {
        runJavascript(_jsExistContinueLater, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                resultCallback.onReceiveValue(javascriptStringToBoolean(value));
            }
        });
    }

    void continueLater() {
        runJavascript(_jsDoContinueLater, null);
    }


    /**
     * Calls the page's $$WPUtil.setActivity and swallows any error it throws.
     */
    void setActivity() {
        runJavascript(_jsSetActivity, null);
    }

    /**
     * Posts to the UI thread because WebView calls belong there. Wrapping the snippet in an
     * invoked function makes its return value the evaluation result; for example, "return 3;"
     * yields "3".
     */
    private void runJavascript(final String javascript, final ValueCallback<String> resultCallback) {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String javascriptToEvaluate = "(function(){" + javascript + "})();";
                _webView.evaluateJavascript(javascriptToEvaluate, resultCallback);
            }
        });
    }

    /**
     * Treats null, "false", "0", "null" and "" as false and any other text as true. For example,
     * "1", "2" or "true" give true, and so does any quoted JSON string.
     */
    private boolean javascriptStringToBoolean(String javascriptString) {
        // false return values are encoded as "false"
        // null return values are encoded as "null"
        return !(javascriptString == null || javascriptString.equals("false") || javascriptString.equals("0") || javascriptString.equals("null") || javascriptString.equals(""));
    }

    interface Listener {
        void resetIdleTimer();
        void onJavascriptRequestsClose();
        void setWebViewTitle(String titleHtml);
        void disableCloseButton();
        void reenableCloseButton();
    }

}
