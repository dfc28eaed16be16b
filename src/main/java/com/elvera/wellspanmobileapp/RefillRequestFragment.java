/*
 * Builds the request form, starts a Pharmacy task that fills the pharmacy spinner, and adds
 * prescription rows through RxControlHelper. submit checks the prescription numbers, the pharmacy
 * and, for another person, the name and birth date. It then picks one of two SubmitOrder
 * constructors. Optional SMS, e-mail and comments are sent as null when blank. The inflated view
 * is kept in _view so the field helpers can find inputs after onCreateView.
 */
package com.elvera.wellspanmobileapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.elvera.wellspanmobileapp.Data.Pharmacy;
import com.elvera.wellspanmobileapp.Data.SubmitOrder;
import com.elvera.wellspanmobileapp.Helpers.RxControlHelper;
import com.elvera.wellspanmobileapp.Models.Refill;

import epic.mychart.android.library.api.user.WPAPIUserManager;

import java.util.ArrayList;

/**
 * New refill request for the patient in argument "patient_id"; "0" is another person, who gives
 * a name and birth date. The order goes to the data service through Data.SubmitOrder.
 */
public class RefillRequestFragment extends Fragment
{
    private View _view;
    /**
     * Read again at submit time for the chosen pharmacy, so it must outlive onCreateView.
     */
    private Pharmacy _pharmacyTask;
    private boolean _isOther;
    private String _patientId;

    public RefillRequestFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        _view = inflater.inflate(R.layout.fragment_refill_request, container, false);
        _patientId = getArguments() == null ? null : getArguments().getString("patient_id");
        // Comparing as "0".equals avoids a null check. No arguments, or no patient_id, means the
        // request is not for another person.
        _isOther = "0".equals(_patientId);
        _view.findViewById(R.id.llOtherPerson).setVisibility(_isOther ? View.VISIBLE : View.GONE);

        _pharmacyTask = new Pharmacy(getActivity(), (Spinner) _view.findViewById(R.id.request_pharmacy), null);
        _pharmacyTask.execute();

        final LinearLayout rxRows = _view.findViewById(R.id.llPrescriptionRefills);
        // The form starts with one empty prescription row, and each tap on the add button appends
        // another.
        rxRows.addView(RxControlHelper.CreateRxLayout(_view, getActivity(), ""));
        _view.findViewById(R.id.request_add_rx).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                rxRows.addView(RxControlHelper.CreateRxLayout(_view, getActivity(), ""));
            }
        });
        _view.findViewById(R.id.request_submit).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                submit();
            }
        });

        getActivity().setTitle(R.string.refill_request_title);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return _view;
    }

    private void submit()
    {
        // The checks run one after another without returning early, so every problem is flagged on
        // a single tap.
        boolean valid = RxControlHelper.validateRxNumbers(_view);
        ArrayList<Refill> refills = RxControlHelper.GetRefills((ViewGroup) _view.findViewById(R.id.llPrescriptionRefills));
        // An empty refill list counts as an error, with its toast, only when the row check passed.
        if (valid && refills.isEmpty())
        {
            Toast.makeText(getActivity(), R.string.validation_rxnumber_required, Toast.LENGTH_SHORT).show();
            valid = false;
        }
        com.elvera.wellspanmobileapp.Models.Pharmacy pharmacy = _pharmacyTask.getSelectedPharmacy();
        // A null selection, or a FacilityID of "-1", counts as no pharmacy chosen.
        if (pharmacy == null || "-1".equals(pharmacy.FacilityID))
        {
            Toast.makeText(getActivity(), R.string.validation_pharmacy_required, Toast.LENGTH_SHORT).show();
            valid = false;
        }
        // All three fields are read on every submit. A blank one marks an error and fails
        // validation only for another person.
        String first = required(R.id.request_first_name);
        String last = required(R.id.request_last_name);
        String dob = required(R.id.request_dob);
        if (_isOther && (first == null || last == null || dob == null))
        {
            valid = false;
        }
        // Past this point pharmacy is non-null, because a null one set valid to false.
        if (!valid)
        {
            return;
        }

        // Optional fields, each null when blank.
        String sms = text(R.id.request_sms);
        String email = text(R.id.request_email);
        String comments = text(R.id.request_comments);
        if (_isOther)
        {
            // Another person's orders are kept under the signed-in user's account, as RefillHistory
            // reads them.
            String userId = WPAPIUserManager.getUser().getAccountId();
            new SubmitOrder(getActivity(), first, last, dob, comments, sms, email, pharmacy.FacilityID, userId, refills).execute();
        }
        else
        {
            // A request for the patient's own prescriptions sends the patient id from the
            // arguments and no name or birth date.
            new SubmitOrder(getActivity(), comments, sms, email, pharmacy.FacilityID, _patientId, refills).execute();
        }
    }

    /**
     * The field's trimmed text, or null when it is blank.
     */
    private String text(int id)
    {
        // For example, "  " gives null and " abc " gives "abc".
        String value = ((EditText) _view.findViewById(id)).getText().toString().trim();
        return value.isEmpty() ? null : value;
    }

    /**
     * Like text(), and marks a blank field of the other person's details as required.
     */
    private String required(int id)
    {
        String value = text(id);
        if (_isOther && value == null)
        {
            ((EditText) _view.findViewById(id)).setError(getString(R.string.validation_field_required));
        }
        return value;
    }
}
