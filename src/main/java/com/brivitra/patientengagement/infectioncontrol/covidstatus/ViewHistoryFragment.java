/*
 * Builds one row per test result, then one per previous screening submission, in the order the
 * status lists them, with no section headers. A null list is skipped. The status comes from the
 * arguments set by newInstance and must be present.
 */
package com.brivitra.patientengagement.infectioncontrol.covidstatus;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.status.PatientInfectionControlStatus;
import com.brivitra.patientengagement.infectioncontrol.status.PreviousScreeningSubmission;
import com.brivitra.patientengagement.infectioncontrol.status.SupportingTestResult;
import com.brivitra.patientengagement.infectioncontrol.views.CovidScreeningStatusView;
import com.brivitra.patientengagement.infectioncontrol.views.CovidTestResultRowView;

/**
 * The patient's past test results and screenings, one row each. Rows are bound before they are
 * added, so a row that hides itself hides only itself.
 */
public class ViewHistoryFragment extends Fragment {
    private static final String KEY_PATIENT_CONTEXT = ".infectioncontrol.ViewHistoryFragment.KEY_PATIENT_CONTEXT";
    private static final String KEY_STATUS = ".infectioncontrol.ViewHistoryFragment.KEY_STATUS";

    public static ViewHistoryFragment newInstance(PatientContext patientContext, PatientInfectionControlStatus status) {
        ViewHistoryFragment fragment = new ViewHistoryFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        // The status goes in as Serializable, so onCreateView can read it back after the fragment
        // is recreated.
        bundle.putSerializable(KEY_STATUS, status);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.covid_history_fragment, container, false);
        LinearLayout rows = root.findViewById(R.id.wp_covid_history_rows);
        PatientInfectionControlStatus status = (PatientInfectionControlStatus) requireArguments().getSerializable(KEY_STATUS);
        if (status.getSupportingTestResults() != null) {
            for (SupportingTestResult result : status.getSupportingTestResults()) {
                CovidTestResultRowView row = new CovidTestResultRowView(getContext());
                row.bindTestResult(result);
                // Each row is given the organization carried by its own result, not a shared one
                // as in HistoryFragment.
                row.setOrg(result.getOrganization());
                rows.addView(row);
            }
        }
        // Screenings come after all test results. A status with two results and no screening list
        // gives two rows.
        if (status.getPreviousScreeningSubmissions() != null) {
            for (PreviousScreeningSubmission submission : status.getPreviousScreeningSubmissions()) {
                // Screening rows are given no organization.
                CovidScreeningStatusView row = new CovidScreeningStatusView(getContext());
                row.bindScreeningStatus(submission);
                rows.addView(row);
            }
        }
        // Set in onCreateView, so it is applied again whenever the view is rebuilt.
        requireActivity().setTitle(R.string.wp_infection_control_view_history_title);
        return root;
    }
}
