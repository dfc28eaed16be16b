/*
 * All inputs travel in the fragment arguments, so the view can be rebuilt from them after
 * recreation. onCreateView adds a vaccine section, then a test-result section, each only when its
 * category is in the set and its list is non-null. It then sets the health-cards title.
 * WalletExportFragment reuses arguments and getStatus to build the same rows.
 */
package com.brivitra.patientengagement.infectioncontrol.covidstatus;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.status.PatientInfectionControlStatus;
import com.brivitra.patientengagement.infectioncontrol.status.SupportingTestResult;
import com.brivitra.patientengagement.infectioncontrol.status.VaccineDose;
import com.brivitra.patientengagement.infectioncontrol.util.InfectionControlUtils.InfectionControlCategory;
import com.brivitra.patientengagement.infectioncontrol.views.CovidTestResultRowView;
import com.brivitra.patientengagement.infectioncontrol.views.VaccineItemView;

import java.util.HashSet;

/**
 * The records behind the patient's health cards, for each category the patient may view:
 * vaccine doses from the status organization, test results from the source organization.
 */
public class HistoryFragment extends Fragment {
    /**
     * These keys differ from ViewHistoryFragment's, which carry that class's name in the prefix.
     */
    private static final String KEY_PATIENT_CONTEXT = ".infectioncontrol.HistoryFragment.KEY_PATIENT_CONTEXT";
    private static final String KEY_CATEGORIES = ".infectioncontrol.HistoryFragment.KEY_CATEGORIES";
    private static final String KEY_STATUS_ORG = ".infectioncontrol.HistoryFragment.KEY_STATUS_ORG";
    private static final String KEY_SOURCE_ORG = ".infectioncontrol.HistoryFragment.KEY_SOURCE_ORG";
    private static final String KEY_STATUS = ".infectioncontrol.HistoryFragment.KEY_STATUS";

    public static HistoryFragment newInstance(PatientContext patientContext, HashSet<InfectionControlCategory> categories,
                                              PEOrganizationInfo statusOrg, PEOrganizationInfo sourceOrg, PatientInfectionControlStatus status) {
        HistoryFragment fragment = new HistoryFragment();
        fragment.setArguments(arguments(patientContext, categories, statusOrg, sourceOrg, status));
        return fragment;
    }

    /**
     * Shared with WalletExportFragment, so both fragments fill the same keys the same way. The
     * category set, organizations and status go in as Serializable, and the patient context as a
     * Parcelable.
     */
    static Bundle arguments(PatientContext patientContext, HashSet<InfectionControlCategory> categories,
                            PEOrganizationInfo statusOrg, PEOrganizationInfo sourceOrg, PatientInfectionControlStatus status) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        bundle.putSerializable(KEY_CATEGORIES, categories);
        bundle.putSerializable(KEY_STATUS_ORG, statusOrg);
        bundle.putSerializable(KEY_SOURCE_ORG, sourceOrg);
        bundle.putSerializable(KEY_STATUS, status);
        return bundle;
    }

    /**
     * Package-private so the subclass reads the same status the rows were built from.
     */
    PatientInfectionControlStatus getStatus() {
        return (PatientInfectionControlStatus) requireArguments().getSerializable(KEY_STATUS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.covid_history_fragment, container, false);
        LinearLayout rows = root.findViewById(R.id.wp_covid_history_rows);
        Bundle args = requireArguments();
        PatientContext patientContext = args.getParcelable(KEY_PATIENT_CONTEXT);
        // Categories and status must be present, since both are dereferenced without a null check.
        HashSet<?> categories = (HashSet<?>) args.getSerializable(KEY_CATEGORIES);
        PatientInfectionControlStatus status = getStatus();
        // A non-null but empty vaccine list still adds the header, with no rows under it. Example:
        // categories holding only TEST_RESULT, with a status of two doses and three results, gives
        // just the tests header and three rows.
        if (categories.contains(InfectionControlCategory.VACCINE) && status.getAdministeredVaccines() != null) {
            addHeader(rows, R.string.wp_infection_control_history_vaccines_header);
            for (VaccineDose dose : status.getAdministeredVaccines()) {
                // Every dose row gets the same status organization, read from the arguments on
                // each pass.
                VaccineItemView row = new VaccineItemView(getContext(), patientContext, status, null);
                row.setDose(dose, true, ContextProvider.getThemeForCurrentOrganization());
                row.setOrg((PEOrganizationInfo) args.getSerializable(KEY_STATUS_ORG));
                rows.addView(row);
            }
        }
        if (categories.contains(InfectionControlCategory.TEST_RESULT) && status.getSupportingTestResults() != null) {
            addHeader(rows, R.string.wp_infection_control_history_tests_header);
            for (SupportingTestResult result : status.getSupportingTestResults()) {
                // Every result row gets the same source organization, unlike ViewHistoryFragment,
                // which takes each result's own.
                CovidTestResultRowView row = new CovidTestResultRowView(getContext());
                row.bindTestResult(result);
                row.setOrg((PEOrganizationInfo) args.getSerializable(KEY_SOURCE_ORG));
                rows.addView(row);
            }
        }
        // Set here in onCreateView; WalletExportFragment replaces it in onViewCreated, which runs
        // afterwards.
        requireActivity().setTitle(R.string.wp_infection_control_health_cards_title);
        return root;
    }

    private void addHeader(LinearLayout rows, int text) {
        // Inflated against rows without attaching, so it gets LinearLayout layout parameters. The
        // explicit addView then places it after any rows already added.
        TextView header = (TextView) getLayoutInflater().inflate(R.layout.covid_history_header, rows, false);
        header.setText(text);
        rows.addView(header);
    }
}
