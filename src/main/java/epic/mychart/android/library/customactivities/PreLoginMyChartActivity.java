/*
 * Base for screens reached before sign-in. It turns off the sign-in check and sends saving,
 * restoring and the retained object to abstract hooks that every subclass must implement.
 */
package epic.mychart.android.library.customactivities;

import android.os.Bundle;

/**
 * Base of the screens of the sign-in flow. After onCreate has set the content, the screen's views
 * are set up, a retained object from a configuration change is offered back, and the content is
 * shown when it is already there or loaded otherwise.
 */
public abstract class PreLoginMyChartActivity extends MyChartActivity {
    @Override
    protected boolean isLoginRequired() {
        // Without this, the base class would finish the screen at once, because no user is signed
        // in yet.
        return false;
    }

    protected abstract void setupViews();

    protected abstract void onSaveState(Bundle outState);

    protected abstract void onRestoreState(Bundle savedInstanceState);

    protected abstract Object getRetainedObject();

    /**
     * @return true when the retained object was taken over
     */
    protected abstract boolean restoreRetainedObject(Object retained);

    protected abstract boolean isContentLoaded();

    protected abstract void loadContent();

    protected abstract void showContent();

    @Override
    @SuppressWarnings("deprecation")
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A screen that finished during onCreate skips all setup and loading.
        if (isFinishing()) {
            return;
        }
        if (savedInstanceState != null) {
            onRestoreState(savedInstanceState);
        }
        // On a fresh start this passes null, so implementations must accept null. Whatever they
        // restore counts through isContentLoaded below.
        restoreRetainedObject(getLastCustomNonConfigurationInstance());
        setupViews();
        if (isContentLoaded()) {
            showContent();
        } else {
            loadContent();
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public Object onRetainCustomNonConfigurationInstance() {
        // The object returned here is what getLastCustomNonConfigurationInstance hands the new
        // instance after a configuration change.
        return getRetainedObject();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        onSaveState(outState);
    }
}
