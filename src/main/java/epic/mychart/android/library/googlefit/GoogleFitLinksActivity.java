/*
 * Shows the connection management screen in a GoogleFitLinksFragment. createIntent packs the info,
 * the row name, decimal and weight unit maps, and a sign-in flag into the Intent. onCreate reads
 * them back into fields, and setupViews passes those fields into a new fragment when one is not
 * already in the container. Back presses go to the fragment only when both it and a
 * GoogleFitBackHandler agree. The base class data hooks are all no-ops.
 */
package epic.mychart.android.library.googlefit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;

import java.util.HashMap;

public class GoogleFitLinksActivity extends TitledMyChartActivity {
    private GoogleFitInfo googleFitInfo;
    private GoogleFitLinksFragment fragment;
    private GoogleFitBackHandler backHandler;
    private HashMap<Integer, String> rowNames;
    private HashMap<Integer, Integer> decimals;
    private HashMap<Integer, String> weightUnits;
    private boolean trySignIn;

    /**
     * Fully qualified keys, so these extras do not clash with other extras in the same Intent.
     */
    private static final String KEY_GOOGLE_FIT_INFO = "epic.mychart.android.library.googlefit.GoogleFitLinksActivity#KEY_GOOGLE_FIT_INFO";
    private static final String KEY_GOOGLE_FIT_ROW_NAME = "epic.mychart.android.library.googlefit.GoogleFitLinksActivity#KEY_GOOGLE_FIT_ROW_NAME";
    private static final String KEY_GOOGLE_FIT_DECIMALS = "epic.mychart.android.library.googlefit.GoogleFitLinksActivity#KEY_GOOGLE_FIT_DECIMALS";
    private static final String KEY_GOOGLE_FIT_WEIGHT_UNIT = "epic.mychart.android.library.googlefit.GoogleFitLinksActivity#KEY_GOOGLE_FIT_WEIGHT_UNIT";
    private static final String KEY_GOOGLE_FIT_TRY_SIGN_IN = "epic.mychart.android.library.googlefit.GoogleFitLinksActivity#KEY_GOOGLE_FIT_TRY_SIGN_IN";

    public static Intent createIntent(Context context, GoogleFitInfo googleFitInfo, HashMap<Integer, String> rowNames,
                                      HashMap<Integer, Integer> decimals,HashMap<Integer, String> weightUnit, boolean trySignIn) {
        Intent intent = new Intent(context, GoogleFitLinksActivity.class);

        // When the info is null no extras are added at all, so the activity reads null info and
        // maps and a false sign-in flag.
        if (googleFitInfo != null) {

            intent.putExtra(KEY_GOOGLE_FIT_INFO, googleFitInfo);
            intent.putExtra(KEY_GOOGLE_FIT_ROW_NAME, rowNames);
            intent.putExtra(KEY_GOOGLE_FIT_DECIMALS, decimals);
            intent.putExtra(KEY_GOOGLE_FIT_WEIGHT_UNIT, weightUnit);
            intent.putExtra(KEY_GOOGLE_FIT_TRY_SIGN_IN, trySignIn);
        }

        return intent;
    }

    @Override
    protected void setupViews() {
        setTitle(R.string.wp_manage_connections_title);

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment may already be in the container, so it is reused instead
        // of being built again from the extras.
        fragment = (GoogleFitLinksFragment)fm.findFragmentById(R.id.wp_general_fragment_container);

        if (fragment == null) {
            fragment = GoogleFitLinksFragment.newInstance(this.googleFitInfo, this.rowNames, this.decimals, this.weightUnits, this.trySignIn);
        }

        // Adding only when the fragment is not already added stops a second copy from going into
        // the container.
        if (!fragment.isAdded()) {
            fm.beginTransaction().add(R.id.wp_general_fragment_container, fragment).commit();
        }
    }

    @Override
    protected int getContentLayout() {
        return R.layout.wp_general_fragment_container;
    }

    @Override
    public void onBackPressed() {
        // A new handler is built on each press. The fragment handles the press only when it is
        // added, the handler can handle back, and the fragment asks to intercept; otherwise the
        // default back behavior runs.
        backHandler = new GoogleFitBackHandler(this);
        if (fragment != null && fragment.isAdded() && backHandler.canHandleBack() && fragment.shouldInterceptBack()) {
            fragment.handleBackPressed(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        googleFitInfo = intent.getParcelableExtra(KEY_GOOGLE_FIT_INFO);
        // These casts are unchecked; the maps come back as whatever Serializable types were put in
        // by createIntent.
        rowNames = (HashMap<Integer, String>)intent.getSerializableExtra(KEY_GOOGLE_FIT_ROW_NAME);
        decimals =  (HashMap<Integer, Integer>)intent.getSerializableExtra(KEY_GOOGLE_FIT_DECIMALS);
        weightUnits =  (HashMap<Integer, String  >)intent.getSerializableExtra(KEY_GOOGLE_FIT_WEIGHT_UNIT);
        trySignIn = intent.getBooleanExtra(KEY_GOOGLE_FIT_TRY_SIGN_IN, false);
    }

    /**
     * This screen retains, saves, loads and refreshes nothing, so these hooks return null or
     * false, or do nothing.
     */
    @Override
    protected Object getRetainedData() { return null; }

    @Override
    protected boolean shouldRefresh() { return false; }

    @Override
    protected boolean isDataLoaded() { return false; }

    @Override
    protected void saveInstanceData(Bundle extras) {}

    @Override
    protected void restoreInstanceData(Bundle savedInstanceState) {}

    @Override
    protected void loadData() {}

    @Override
    protected void refreshData() {}

    @Override
    protected boolean restoreRetainedData(Object param) { return false; }
}
