/*
 * Base row for the COVID history lists. It inflates a row layout holding a status icon, primary
 * text, subtext and an external-data icon, and bindStatus fills them. Subclasses derive text, icon
 * and color from their own model and then call bindStatus. getLayoutId lets a subclass swap the
 * layout as long as the same view ids exist. setOrg wires the external-data icon to a dialog
 * naming the source organization.
 */
package com.brivitra.patientengagement.infectioncontrol.views;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.ui.H2GDataSourceFragment;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.util.InfectionControlUtils;

import java.util.ArrayList;
import java.util.List;

public class CovidStatusRowView extends LinearLayout {

    private ImageView iconView;
    private TextView primaryTextView;
    private TextView subtextView;
    private ImageView externalDataIcon;
    /**
     * Package-visible copy of InfectionControlUtils.alertColor, read by the screening and
     * test-result subclasses.
     */
    static final int alertColor = InfectionControlUtils.alertColor;

    public CovidStatusRowView(Context context) {
        super(context);
        initViews(context);

    }

    /**
     * getLayoutId is called from the constructor, so a subclass override runs before that
     * subclass's own fields are initialized.
     */
    private void initViews(Context context) {
        View root = LinearLayout.inflate(context, getLayoutId(), this);
        iconView = root.findViewById(R.id.wp_covid_status_hx_status_icon);
        primaryTextView = root.findViewById(R.id.wp_covid_status_hx_status_primary_text);
        subtextView = root.findViewById(R.id.wp_covid_status_hx_status_subtext);
        externalDataIcon = root.findViewById(R.id.wp_external_data_icon);
    }
    int getLayoutId() {
        return R.layout.covid_status_hx_status_row;
    }

    /**
     * A blank subText hides the subtext view, and a null icon makes the icon invisible while
     * keeping its space. Neither view is made visible again here, so a reused row stays hidden
     * where it was hidden.
     */
    public void bindStatus(String primaryText, String subText, Integer icon, Integer color) {
        primaryTextView.setText(primaryText);
        subtextView.setText(subText);
        if (StringUtils.isNullOrWhiteSpace(subText)) {
            subtextView.setVisibility(View.GONE);
        }
        if (icon != null) {
            iconView.setImageResource(icon);
        } else {
            iconView.setVisibility(View.INVISIBLE);
        }

        // A color tints both the primary text and the icon. With null, the layout's default colors
        // remain.
        if (color != null) {
            primaryTextView.setTextColor(color);
            iconView.setColorFilter(color);
        }
    }

    /**
     * The info icon appears only for an organization marked external, and clicking it opens the
     * source dialog for that organization. A null or internal organization hides the icon.
     */
    public void setOrg(PEOrganizationInfo actualOrg) {
       if (actualOrg != null && actualOrg.isExternal()) {
           externalDataIcon.setVisibility(View.VISIBLE);
           externalDataIcon.setOnClickListener(v -> onExternalDataClick(actualOrg, v));
       } else {
           externalDataIcon.setVisibility(GONE);
       }
    }
    private void onExternalDataClick(PEOrganizationInfo actualOrg, View v) {
        showOrganizationInfoDialog(this.getContext(), actualOrg);
    }

    /**
     * Builds the same dialog as InfectionControlUtils.showOrganizationInfoDialog, with the title
     * taken from this view's resources and no null check on context. Nothing is shown unless the
     * context is a FragmentActivity.
     */
    public void showOrganizationInfoDialog(Context context, PEOrganizationInfo organizationInfo) {
        List<PEOrganizationInfo> orgList = new ArrayList<>();
        orgList.add(organizationInfo);
        DialogFragment h2gPopup = H2GDataSourceFragment.newInstance(orgList, getResources().getString(R.string.wp_infection_control_information_from), true, false);
        FragmentManager fm = null;
        if (context instanceof FragmentActivity) {
            FragmentActivity fragmentActivity = (FragmentActivity) context;
            fm = fragmentActivity.getSupportFragmentManager();
        }
        if (fm != null) {
            h2gPopup.show(fm, "h2g_pop_up");
        }
    }
}
