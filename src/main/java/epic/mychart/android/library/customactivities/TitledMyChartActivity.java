/*
 * Turns the activity callbacks into hooks that are empty or return defaults, so a subclass
 * overrides only the steps it needs. It also adds short alert methods built from string resource
 * ids.
 */
package epic.mychart.android.library.customactivities;

import android.content.Intent;
import android.os.Bundle;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.ServiceError;

/**
 * Base of the library's titled screens. It runs one life cycle and calls the subclass's hooks at
 * each step:
 * <ol>
 * <li>onCreate: initialize(savedState), then the content layout (getContentLayout);</li>
 * <li>onPostCreate (after the subclass's own onCreate has read its extras): the saved bundle
 * (restoreInstanceData), the retained object (restoreRetainedData), the views (setupViews), then
 * either the display of data already at hand (updateDisplay) or loading it (loadData);</li>
 * <li>onResume: refreshData when shouldRefresh;</li>
 * <li>saving: saveInstanceData, and the retained object when hasRetainedData
 * (getRetainedData);</li>
 * <li>activity results: handleActivityResult.</li>
 * </ol>
 */
public abstract class TitledMyChartActivity extends MyChartActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialize(savedInstanceState);
        // Zero means no layout, and the subclass sets its own content.
        int layout = getContentLayout();
        if (layout != 0) {
            setContentView(layout);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The saved bundle is restored before the retained object and the views, so setupViews
        // already sees the restored fields.
        if (savedInstanceState != null) {
            restoreInstanceData(savedInstanceState);
        }
        Object retained = getLastCustomNonConfigurationInstance();
        // restoreRetainedData is never called with null. When it returns true, the data counts as
        // present even if isDataLoaded says false.
        boolean restored = retained != null && restoreRetainedData(retained);
        setupViews();
        // Example: after a rotation with retained data, restored is true, so updateDisplay runs
        // and nothing is reloaded. On a fresh start with the default hooks, both values are false
        // and loadData runs.
        if (restored || isDataLoaded()) {
            updateDisplay();
        } else {
            loadData();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // shouldRefresh is also asked on the first resume, which comes right after onPostCreate
        // may already have started a load.
        if (shouldRefresh()) {
            refreshData();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveInstanceData(outState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // With the default hooks, hasRetainedData is true and getRetainedData returns null, so
        // nothing is retained unless a subclass overrides getRetainedData.
        return hasRetainedData() ? getRetainedData() : null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The hook runs after the framework's own handling for every request code, so subclasses
        // tell requests apart by requestCode.
        handleActivityResult(requestCode, resultCode, data);
    }

    // Step hooks.

    public void initialize(Bundle savedInstanceState) {
    }

    protected int getContentLayout() {
        return 0;
    }

    protected void restoreInstanceData(Bundle savedInstanceState) {
    }

    /**
     * Return true only when the object was taken over. That makes onPostCreate skip loadData.
     */
    protected boolean restoreRetainedData(Object retained) {
        return false;
    }

    protected void setupViews() {
    }

    protected boolean isDataLoaded() {
        return false;
    }

    protected void updateDisplay() {
    }

    protected void loadData() {
    }

    protected boolean shouldRefresh() {
        return false;
    }

    protected void refreshData() {
        // By default a refresh is a full load.
        loadData();
    }

    protected void saveInstanceData(Bundle outState) {
    }

    protected boolean hasRetainedData() {
        return true;
    }

    protected Object getRetainedData() {
        return null;
    }

    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }

    // Alerts shared by the subclasses (MyChartActivity.showAlert under the names they call).

    public void showAlert(int messageRes) {
        // Shows an alert with no title. The screen stays open when it is dismissed.
        showAlert(getString(messageRes), null, false);
    }

    public void showErrorAlert(int messageRes) {
        showAlert(getString(messageRes), getString(R.string.wp_generic_failure_title), false);
    }

    public void showError(int messageRes, int titleRes) {
        showAlert(getString(messageRes), getString(titleRes), false);
    }

    /**
     * Shows the error; with closeActivity the screen closes once the alert is dismissed.
     */
    public void handleServiceError(ServiceError error, boolean closeActivity) {
        // Goes through showErrorAlert, which marks the error handled and shows the generic
        // server-error text.
        showErrorAlert(error, closeActivity);
    }
}
