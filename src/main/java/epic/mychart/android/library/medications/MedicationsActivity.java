/*
 * Shows the patient's medications as a column of check boxes and sends the ticked ones to
 * MedRefillActivity. loadData fetches the "medications" resource and parses it with
 * MedicationsResponse. It then stores the list in AppConfig and sets dataLoaded, and only after
 * that does updateDisplay rebuild the rows from AppConfig. updateDisplay fills rows and
 * commentFields together, one entry each per medication, so index i in both lists refers to the
 * same medication; requestRefill depends on this. When MedRefillActivity returns RESULT_OK,
 * loadData runs again so the list shows the result of the refill.
 */
package epic.mychart.android.library.medications;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import epic.mychart.android.library.R;
import epic.mychart.android.library.custominterfaces.ResponseObject;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.AppConfig;
import epic.mychart.android.library.utilities.JsonUtil;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.ServiceCallTask;
import epic.mychart.android.library.utilities.ServiceCallTask.ServiceVersion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The patient's medications, loaded from the portal and kept in AppConfig. Those that can be
 * refilled can be ticked and sent on to MedRefillActivity, with a comment typed under each one when
 * the organization takes medication-level comments.
 */
public class MedicationsActivity extends TitledMyChartActivity {
    /**
     * A LinearLayout, not an adapter-backed list, so every row and comment field is built at once
     * and is a direct child.
     */
    private LinearLayout listView;
    /**
     * Kept parallel to commentFields by index, and cleared and refilled on every updateDisplay.
     */
    private final List<CheckBox> rows = new ArrayList<>();
    /**
     * Holds null wherever a medication gets no comment field, so indexes stay in step with rows.
     */
    private final List<EditText> commentFields = new ArrayList<>();
    /**
     * Stays false until the first answer arrives. While it is false, updateDisplay shows the
     * loading view and builds no rows.
     */
    private boolean dataLoaded;

    /**
     * The medications answer: a list of Medication elements.
     */
    public static class MedicationsResponse implements ResponseObject {
        private final ArrayList<Medication> medications = new ArrayList<>();

        @Override
        public void parse(XmlPullParser xpp, String elementName) throws XmlPullParserException, IOException {
            int event = xpp.next();
            while (JsonUtil.continueParsing(xpp, event, elementName)) {
                // Only a Medications child is read, with its name compared ignoring case. Each
                // such element adds its items, so two Medications elements would be merged into
                // one list.
                if (event == XmlPullParser.START_TAG && "Medications".equalsIgnoreCase(xpp.getName())) {
                    medications.addAll(JsonUtil.parseList(xpp, "Medication", "Medications", Medication.class).getItems());
                }
                event = xpp.next();
            }
        }
    }

    @Override
    protected int getContentLayout() {
        return R.layout.wp_medications;
    }

    @Override
    protected void setupViews() {
        setTitle(R.string.wp_medications_title);
        listView = findViewById(R.id.wp_medications_list);
        findViewById(R.id.wp_medications_request).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestRefill();
            }
        });
    }

    @Override
    protected boolean isDataLoaded() {
        return dataLoaded;
    }

    @Override
    protected void loadData() {
        ServiceCallTask<String> call = new ServiceCallTask<>(this, new ResponseCallback<String>() {
            @Override
            public void onResponse(String response) {
                MedicationsResponse parsed = JsonUtil.parseElement(response, "MedicationsResponse", MedicationsResponse.class);
                // A null parse result stores an empty list, so updateDisplay shows the empty
                // message instead of failing.
                AppConfig.setMedications(parsed != null ? parsed.medications : new ArrayList<Medication>());
                dataLoaded = true;
                updateDisplay();
            }

            @Override
            public void onError(ServiceError serviceError) {
                // Handled by the base activity; dataLoaded stays false, so the loading view
                // remains.
                handleServiceError(serviceError, true);
            }
        });
        // The wp_medications_loading view that updateDisplay toggles already shows that a load is
        // in progress.
        call.setShowProgress(false);
        call.setServiceVersion(ServiceVersion.MyChart_2012_Service);
        call.getResourceDefault("medications", AppConfig.getCurrentAccountIndex());
    }

    @Override
    protected void updateDisplay() {
        findViewById(R.id.wp_medications_loading).setVisibility(dataLoaded ? View.GONE : View.VISIBLE);
        if (!dataLoaded) {
            return;
        }
        ArrayList<Medication> medications = AppConfig.getMedications();
        boolean medLevelComments = AppConfig.isFeatureEnabled(AuthenticateResponse.PatientAction.MED_LEVEL_COMMENTS);
        // Views and both lists are cleared together before the loop, so they stay aligned with the
        // children added below.
        listView.removeAllViews();
        rows.clear();
        commentFields.clear();
        for (Medication medication : medications) {
            CheckBox row = (CheckBox) getLayoutInflater().inflate(R.layout.wp_medications_row, listView, false);
            String name = MedicationText.medicationName(medication, this);
            // A pending refill takes precedence over the remaining count. With neither, the row
            // shows only the name.
            if (medication.hasPendingRefill()) {
                row.setText(getString(R.string.wp_medications_refill_pending, name));
            } else if (medication.getRefillsRemaining() != null) {
                row.setText(getString(R.string.wp_medications_refills_remaining, name, medication.getRefillsRemaining()));
            } else {
                row.setText(name);
            }
            // Medications that cannot be refilled still get a row but it is disabled, so it cannot
            // be ticked by touch.
            row.setEnabled(medication.canRefill());
            // The tag carries the Medication to requestRefill, which reads it back from each
            // checked row.
            row.setTag(medication);
            listView.addView(row);
            rows.add(row);
            EditText comment = null;
            // A comment field is added only when the MED_LEVEL_COMMENTS feature is on and the
            // medication can be refilled. Otherwise null is stored in its slot.
            if (medLevelComments && medication.canRefill()) {
                comment = new EditText(this);
                comment.setHint(R.string.wp_medicationrefill_commentsHint);
                listView.addView(comment);
            }
            commentFields.add(comment);
        }
        findViewById(R.id.wp_medications_empty).setVisibility(medications.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Opens the refill screen for the ticked medications, with their fill pharmacies and, when
     * they all share one, that pharmacy preselected.
     */
    private void requestRefill() {
        ArrayList<String> ids = new ArrayList<>();
        ArrayList<String> comments = new ArrayList<>();
        ArrayList<Pharmacy> fillPharmacies = new ArrayList<>();
        String commonPharmacyId = null;
        // commonPharmacyId takes the first ticked medication's pharmacy id, and samePharmacy turns
        // false as soon as a later one differs. For example, pharmacies A, A, B set common to A,
        // and the third turns samePharmacy false, so "" is sent.
        boolean samePharmacy = true;
        for (int i = 0; i < rows.size(); i++) {
            CheckBox row = rows.get(i);
            if (!row.isChecked()) {
                continue;
            }
            Medication medication = (Medication) row.getTag();
            ids.add(medication.getId());
            // Uses the same index as the row, relying on updateDisplay's parallel lists.
            EditText comment = commentFields.get(i);
            comments.add(comment != null ? comment.getText().toString() : "");
            Pharmacy pharmacy = medication.getPharmacy();
            // A medication with no pharmacy counts as id "", which still takes part in the
            // same-pharmacy test. So one medication with pharmacy A and one with none do not share
            // a pharmacy.
            String pharmacyId = pharmacy != null ? pharmacy.getId() : "";
            // Pharmacies with an empty id are not offered. Repeats are dropped by contains, which
            // uses Pharmacy's equals.
            if (!pharmacyId.isEmpty() && !fillPharmacies.contains(pharmacy)) {
                fillPharmacies.add(pharmacy);
            }
            if (ids.size() == 1) {
                commonPharmacyId = pharmacyId;
            } else if (!pharmacyId.equals(commonPharmacyId)) {
                samePharmacy = false;
            }
        }
        if (ids.isEmpty()) {
            // With nothing ticked, an error is shown and the refill screen is not opened.
            showErrorAlert(R.string.wp_medicationrefill_noMedsSelected);
            return;
        }
        Intent intent = new Intent(this, MedRefillActivity.class);
        intent.putStringArrayListExtra("MedicationIDsList", ids);
        intent.putStringArrayListExtra("RefillCommentsList", comments);
        intent.putParcelableArrayListExtra("FillPharmacies", fillPharmacies);
        // An empty value means there is no single pharmacy to preselect. It is also empty when
        // none of the ticked medications has a pharmacy.
        intent.putExtra("CommonPharmacyID", samePharmacy ? commonPharmacyId : "");
        // handleActivityResult reloads on RESULT_OK whatever the request code is, so 1 is not
        // checked there.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            loadData();
        }
    }
}
