/*
 * Shows the fitness-data connections and lets the user link or unlink an account, then save that
 * choice to the portal. The info object is the shared state. Clicks on the link button and the
 * Google permission result change its link information, mark the change as pending and redraw
 * through showLinkState. saveLink posts the change and clears the pending flag on success. The
 * info and the pending flag go into the saved state, so an unsaved change survives recreation. The
 * host asks shouldInterceptBack before calling handleBackPressed, so one back press can warn about
 * an unsaved change.
 */
package epic.mychart.android.library.googlefit;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.FitnessOptions;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.utilities.AppConfig;
import epic.mychart.android.library.utilities.JsonUtil;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.ServiceCallTask;
import epic.mychart.android.library.utilities.ServiceCallTask.ServiceVersion;
import epic.mychart.android.library.utilities.StringChecks;

import java.util.HashMap;

/**
 * The fitness-data connections: the readings that may be shared (name, unit and decimals from the
 * caller), the linked devices, and whether the record is linked to a fitness account. Linking
 * goes through Google sign-in; a link or unlink is a pending change until saved to the portal.
 */
public class GoogleFitLinksFragment extends Fragment {
    private static final String ARG_INFO = "info";
    private static final String ARG_ROW_NAMES = "rowNames";
    private static final String ARG_DECIMALS = "decimals";
    private static final String ARG_WEIGHT_UNITS = "weightUnits";
    private static final String ARG_TRY_SIGN_IN = "trySignIn";
    private static final String STATE_PENDING = "pendingChange";
    /**
     * Matched in onActivityResult to pick out the answer to the permission request.
     */
    private static final int REQUEST_FIT_PERMISSIONS = 1;

    private GoogleFitInfo info;
    private HashMap<Integer, String> rowNames;
    private HashMap<Integer, Integer> decimals;
    private HashMap<Integer, String> weightUnits;
    /**
     * True from a link or unlink until the portal confirms the save; it controls whether the save
     * button shows.
     */
    private boolean pendingChange;
    /**
     * Set once a back press has been taken over; a new link change clears it, so each unsaved
     * change is warned about once.
     */
    private boolean backIntercepted;
    private final FitnessOptions fitnessOptions = FitnessOptions.builder().build();

    private TextView linkStateView;
    private Button linkButton;
    private Button saveButton;

    public static GoogleFitLinksFragment newInstance(GoogleFitInfo info, HashMap<Integer, String> rowNames,
                                                     HashMap<Integer, Integer> decimals,
                                                     HashMap<Integer, String> weightUnits, boolean trySignIn) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_INFO, info);
        // The maps travel as Serializable, so they must be HashMaps for the casts in onCreate.
        args.putSerializable(ARG_ROW_NAMES, rowNames);
        args.putSerializable(ARG_DECIMALS, decimals);
        args.putSerializable(ARG_WEIGHT_UNITS, weightUnits);
        args.putBoolean(ARG_TRY_SIGN_IN, trySignIn);
        GoogleFitLinksFragment fragment = new GoogleFitLinksFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        info = args.getParcelable(ARG_INFO);
        // Missing arguments fall back to an empty GoogleFitInfo, so the views below still have an
        // object to read.
        if (info == null) {
            info = new GoogleFitInfo();
        }
        rowNames = (HashMap<Integer, String>) args.getSerializable(ARG_ROW_NAMES);
        decimals = (HashMap<Integer, Integer>) args.getSerializable(ARG_DECIMALS);
        weightUnits = (HashMap<Integer, String>) args.getSerializable(ARG_WEIGHT_UNITS);
        // After recreation the saved info and pending flag replace those from the arguments,
        // keeping an unsaved link change; backIntercepted is not saved and starts false again.
        if (savedInstanceState != null) {
            info = savedInstanceState.getParcelable(ARG_INFO);
            pendingChange = savedInstanceState.getBoolean(STATE_PENDING);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_googlefit_links, container, false);
        linkStateView = view.findViewById(R.id.wp_googlefit_link_state);
        linkButton = view.findViewById(R.id.wp_googlefit_link_button);
        saveButton = view.findViewById(R.id.wp_googlefit_save);

        LinearLayout rows = view.findViewById(R.id.wp_googlefit_rows);
        // One text row for each reading the patient may share, worded by describeRow.
        for (AllowedRowInformation row : info.getAllowedRows()) {
            TextView rowView = (TextView) inflater.inflate(R.layout.wp_googlefit_item, rows, false);
            rowView.setText(describeRow(row));
            rows.addView(rowView);
        }

        LinearLayout devices = view.findViewById(R.id.wp_googlefit_devices);
        for (LinkedDevice device : info.getDevices()) {
            TextView deviceView = (TextView) inflater.inflate(R.layout.wp_googlefit_item, devices, false);
            deviceView.setText(getString(R.string.wp_googlefit_device, device.getName(), device.getLastSync()));
            devices.addView(deviceView);
        }
        // The placeholder shows only when no device is linked.
        view.findViewById(R.id.wp_googlefit_no_devices).setVisibility(info.getDevices().isEmpty() ? View.VISIBLE : View.GONE);

        linkButton.setVisibility(info.isAllowExternalAccountLinking() ? View.VISIBLE : View.GONE);
        linkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button toggles: when linked it signs out and unlinks at once; when not
                // linked it starts linking, which may wait for the permission screen.
                if (info.getLinkInformation().isLinked()) {
                    GoogleSignIn.signOut();
                    setLink(false, "");
                } else {
                    trySignIn();
                }
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveLink();
            }
        });
        showLinkState();
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The automatic link attempt runs only on first creation, when the caller asked for it,
        // linking is allowed and no account is linked yet.
        if (savedInstanceState == null && getArguments().getBoolean(ARG_TRY_SIGN_IN)
                && info.isAllowExternalAccountLinking() && !info.getLinkInformation().isLinked()) {
            trySignIn();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the edited info, not the arguments, so an unsaved link choice is restored.
        outState.putParcelable(ARG_INFO, info);
        outState.putBoolean(STATE_PENDING, pendingChange);
    }

    private String describeRow(AllowedRowInformation row) {
        int type = row.getDataType().getValue();
        // Each value falls back when its map or entry is missing: the enum name, the row's own
        // unit and 0 decimals. Example: weight with the launcher's maps gives its label, "kg" or
        // "lb", and 1.
        String name = rowNames != null && rowNames.get(type) != null ? rowNames.get(type) : row.getDataType().name();
        String unit = weightUnits != null && weightUnits.get(type) != null ? weightUnits.get(type) : row.getUnit();
        int places = decimals != null && decimals.get(type) != null ? decimals.get(type) : 0;
        return getString(R.string.wp_googlefit_row, name, unit, places);
    }

    private void trySignIn() {
        GoogleSignInAccount account = GoogleSignIn.getAccountForExtension(requireContext(), fitnessOptions);
        // With the permission already granted, the link is set right away with the account's
        // email; otherwise the request screen opens and its answer arrives in onActivityResult.
        if (GoogleSignIn.hasPermissions(account, fitnessOptions)) {
            setLink(true, account.getEmail());
        } else {
            GoogleSignIn.requestPermissions(this, REQUEST_FIT_PERMISSIONS, account, fitnessOptions);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for this request links; a cancel leaves the link state unchanged.
        if (requestCode == REQUEST_FIT_PERMISSIONS && resultCode == Activity.RESULT_OK) {
            setLink(true, GoogleSignIn.getAccountForExtension(requireContext(), fitnessOptions).getEmail());
        }
    }

    private void setLink(boolean linked, String accountName) {
        // Changes only the local info; nothing reaches the portal until saveLink succeeds.
        info.getLinkInformation().setLinked(linked, accountName);
        pendingChange = true;
        // Reset so the next back press warns again about this newer change.
        backIntercepted = false;
        showLinkState();
    }

    /**
     * Reads the view fields, so it can run only after onCreateView has found them.
     */
    private void showLinkState() {
        LinkInformation link = info.getLinkInformation();
        linkStateView.setText(link.isLinked()
                ? getString(R.string.wp_googlefit_linked, link.getAccountName())
                : getString(R.string.wp_googlefit_not_linked));
        linkButton.setText(link.isLinked() ? R.string.wp_googlefit_disconnect : R.string.wp_googlefit_connect);
        // The save button is visible exactly while a change is pending.
        saveButton.setVisibility(pendingChange ? View.VISIBLE : View.GONE);
    }

    private void saveLink() {
        LinkInformation link = info.getLinkInformation();
        ServiceCallTask<String> call = new ServiceCallTask<>((MyChartActivity) requireActivity(),
                new ResponseCallback<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Success depends on the normalized response text containing ">true</";
                        // any other answer keeps the change pending and shows the error, so the
                        // user can save again.
                        if (StringChecks.normalize(response).contains(">true</")) {
                            pendingChange = false;
                            showLinkState();
                        } else {
                            showSaveError();
                        }
                    }

                    @Override
                    public void onError(ServiceError serviceError) {
                        showSaveError();
                    }
                });
        call.setServiceVersion(ServiceVersion.MyChart_2019_Service);
        // The body carries the current linked flag and account name and is sent for the current
        // account.
        call.postForAccount("googlefit/savelink",
                JsonUtil.openTag("SaveGoogleFitLinkRequest", ServiceVersion.MyChart_2019_Service)
                        + JsonUtil.writeElement("IsLinked", Boolean.toString(link.isLinked()))
                        + JsonUtil.writeElement("AccountName", link.getAccountName())
                        + JsonUtil.closeTag("SaveGoogleFitLinkRequest"),
                AppConfig.getCurrentAccountIndex());
    }

    private void showSaveError() {
        // The answer can arrive after the fragment is detached, so the dialog is shown only while
        // the fragment is still added.
        if (isAdded()) {
            new AlertDialog.Builder(requireContext())
                    .setMessage(R.string.wp_googlefit_save_error)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    /**
     * Back is taken over once while a link change is not saved.
     */
    public boolean shouldInterceptBack() {
        return pendingChange && !backIntercepted;
    }

    /**
     * @param confirm whether to ask before leaving the unsaved change
     */
    public void handleBackPressed(boolean confirm) {
        // Set before anything else so that, if the user cancels the dialog, the next back press is
        // not taken over and leaves the screen.
        backIntercepted = true;
        if (!confirm) {
            // Without confirmation the activity closes at once and the unsaved change is dropped.
            requireActivity().finish();
            return;
        }
        new AlertDialog.Builder(requireContext())
                .setMessage(R.string.wp_googlefit_discard_message)
                .setPositiveButton(R.string.wp_googlefit_discard, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requireActivity().finish();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
