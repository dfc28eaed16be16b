package com.elvera.wellspanmobileapp.Helpers;

import android.app.FragmentManager;

import com.elvera.wellspanmobileapp.LoadingFragment;

public class LoadingHelper {

    LoadingFragment mLoadingFrag;

    /**
     * Show the loading spinner with the message provided
     *
     * @param message The message to be displayed in the spinner dialog
     */
    public void showSpinner(String TAG, String message, FragmentManager manager) {
        // Dismisses any current spinner first, so at most one LoadingFragment is tracked at a
        // time.
        hideSpinner();
        this.mLoadingFrag = LoadingFragment.getInstance(message);
        // Back press and outside taps cannot close it; only hideSpinner does.
        this.mLoadingFrag.setCancelable(false);
        this.mLoadingFrag.show(manager, TAG);
    }

    /**
     * Hide the loading spinner from view
     */
    public void hideSpinner() {
        if (this.mLoadingFrag != null) {
            this.mLoadingFrag.dismiss();
            // Cleared so that repeated hideSpinner calls do nothing.
            this.mLoadingFrag = null;
        }
    }
}
