/*
 * Reuses HistoryFragment's arguments and row building unchanged. In onViewCreated it then swaps
 * the title and wires the shared layout's action button to the status's health wallet link.
 */
package com.brivitra.patientengagement.infectioncontrol.covidstatus;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.IntentUtil;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.status.PatientInfectionControlStatus;
import com.brivitra.patientengagement.infectioncontrol.status.ResourceLink;
import com.brivitra.patientengagement.infectioncontrol.util.InfectionControlUtils.InfectionControlCategory;

import java.util.HashSet;

/**
 * The health-card records, with a button that opens the status's health wallet link.
 */
public class WalletExportFragment extends HistoryFragment {
    public static WalletExportFragment newInstance(PatientContext patientContext, HashSet<InfectionControlCategory> categories,
                                                   PEOrganizationInfo statusOrg, PEOrganizationInfo sourceOrg, PatientInfectionControlStatus status) {
        WalletExportFragment fragment = new WalletExportFragment();
        // Same bundle as HistoryFragment.newInstance, so the parent's onCreateView builds the same
        // rows.
        fragment.setArguments(arguments(patientContext, categories, statusOrg, sourceOrg, status));
        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the parent's onCreateView has set the health-cards title, so this title wins.
        requireActivity().setTitle(R.string.wp_infection_control_wallet_export_button);
        ResourceLink link = getStatus().getHealthWalletLink();
        View button = view.findViewById(R.id.wp_covid_history_action);
        // With no link, the button keeps the visibility the layout gives it and gets no click
        // handler.
        if (link != null) {
            button.setVisibility(View.VISIBLE);
            // The link is captured when the view is created. A click starts the intent that
            // IntentUtil.getBrowserIntent builds from its URL.
            button.setOnClickListener(v -> startActivity(IntentUtil.getBrowserIntent(link.getUrl())));
        }
    }
}
