/*
 * Acts as a short-lived loader. On first creation it fetches the fitness info for the current
 * account and builds per-reading lookup maps keyed by TrackMyHealthDataType value. It then starts
 * the links screen with those maps and finishes itself. A failed or unreadable response shows an
 * error alert instead, and no links screen opens.
 */
package epic.mychart.android.library.googlefit;

import android.os.Bundle;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.trackmyhealth.TrackMyHealthDataType;
import epic.mychart.android.library.utilities.AppConfig;
import epic.mychart.android.library.utilities.JsonUtil;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.ServiceCallTask;
import epic.mychart.android.library.utilities.ServiceCallTask.ServiceVersion;

import java.util.HashMap;
import java.util.Locale;

/**
 * The start of the fitness-data connections screen (the springboard's health-tracking feature):
 * loads what the patient may share and has linked from the portal, then opens
 * GoogleFitLinksActivity with the reading names, decimals and the weight unit of the app's
 * language, and closes. Extra EXTRA_TRY_SIGN_IN asks the screen to link at once.
 */
public class GoogleFitLauncherActivity extends MyChartActivity {
    public static final String EXTRA_TRY_SIGN_IN = "epic.mychart.android.library.googlefit.GoogleFitLauncherActivity#TRY_SIGN_IN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads only on first creation, so a recreated activity does not fetch a second time.
        if (savedInstanceState == null && !isFinishing()) {
            load(this, getIntent().getBooleanExtra(EXTRA_TRY_SIGN_IN, false));
        }
    }

    private static void load(final MyChartActivity activity, final boolean trySignIn) {
        ServiceCallTask<String> call = new ServiceCallTask<>(activity, new ResponseCallback<String>() {
            @Override
            public void onResponse(String response) {
                // A response without a readable GoogleFitInfo element is handled like a service
                // failure.
                GoogleFitInfo info = JsonUtil.parseElement(response, "GoogleFitInfo", GoogleFitInfo.class);
                if (info == null) {
                    onError(new ServiceError());
                    return;
                }
                HashMap<Integer, String> rowNames = new HashMap<>();
                HashMap<Integer, Integer> decimals = new HashMap<>();
                HashMap<Integer, String> weightUnits = new HashMap<>();
                for (TrackMyHealthDataType type : TrackMyHealthDataType.values()) {
                    rowNames.put(type.getValue(), activity.getString(nameOf(type)));
                    // Weight is shown with one decimal place, every other type with none.
                    decimals.put(type.getValue(), type == TrackMyHealthDataType.WEIGHT ? 1 : 0);
                }
                // Only weight gets a unit: "lb" when the app locale's country is US, else "kg";
                // e.g. a GB locale, or one with no country, gives "kg".
                weightUnits.put(TrackMyHealthDataType.WEIGHT.getValue(),
                        Locale.US.getCountry().equals(LocaleUtil.getAppLocale().getCountry()) ? "lb" : "kg");
                activity.startActivity(GoogleFitLinksActivity.createIntent(activity, info, rowNames, decimals, weightUnits, trySignIn));
                // Finishing after the launch means back from the links screen does not return to
                // this loader.
                activity.finish();
            }

            @Override
            public void onError(ServiceError serviceError) {
                activity.showErrorAlert(serviceError, true);
            }
        });
        call.setServiceVersion(ServiceVersion.MyChart_2019_Service);
        // The request goes to the account selected in AppConfig at the moment of the call.
        call.getResourceDefault("googlefit/info", AppConfig.getCurrentAccountIndex());
    }

    private static int nameOf(TrackMyHealthDataType type) {
        switch (type) {
            case WEIGHT:
                return R.string.wp_trackmyhealth_weight;
            case PULSE:
                return R.string.wp_trackmyhealth_pulse;
            case STEPS:
                return R.string.wp_trackmyhealth_steps;
            case GLUCOSE:
                return R.string.wp_trackmyhealth_glucose;
            case SYSTOLIC:
                return R.string.wp_trackmyhealth_systolic;
            case DIASTOLIC:
                return R.string.wp_trackmyhealth_diastolic;
            default:
                // Types without their own case fall back to the shared "other" label.
                return R.string.wp_trackmyhealth_other;
        }
    }
}
