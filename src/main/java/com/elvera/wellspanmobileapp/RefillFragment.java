/*
 * Shows refill history for one patient chosen from a spinner. onCreateView loads the patient list,
 * adds a trailing other entry, takes the chosen account id from saved state, the patient_id
 * argument or the current patient, and selects the matching row. View creation, each selection
 * change and pull-to-refresh each start a RefillHistory task for _selectedPatientId against the
 * recycler view. The id is kept across recreation through onSaveInstanceState, and the floating
 * button passes it as patient_id to the request form.
 */
package com.elvera.wellspanmobileapp;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.gson.JsonSyntaxException;
import com.elvera.wellspanmobileapp.Adapters.PatientSpinnerAdapter;
import com.elvera.wellspanmobileapp.Data.RefillHistory;
import com.elvera.wellspanmobileapp.Models.Patient;
import com.elvera.wellspanmobileapp.Views.EmptyRecyclerView;

import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.api.patient.WPAPIPatientManager;

import java.util.ArrayList;
import java.util.List;

public class RefillFragment extends Fragment {
    Context _context;
    View _view;
    private View fab;
    private ArrayList<Patient> _patients;
    EmptyRecyclerView mRecyclerView;
    private com.elvera.wellspanmobileapp.Data.Patient patientTask;

    private SwipeRefreshLayout swipeContainer;
    /**
     * Posts the delayed refresh; onDestroyView clears it so that a pending reload does not run
     * against a destroyed view.
     */
    private final Handler handler = new Handler();
    /**
     * Account id of the chosen patient, with "0" for the other entry; it stays null when no source
     * supplies an id.
     */
    private String _selectedPatientId;
    private ExtendedFloatingActionButton newRequest;

    public static RefillFragment newInstance() {
        return new RefillFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null) {
            // Restores the id written by onSaveInstanceState; onCreateView overwrites it when an
            // argument or a current patient exists.
            _selectedPatientId = savedInstanceState.getString("SELECTED_PATIENT");
        }
    }

    /**
     * Builds the spinner items: one Patient per result, keyed by account id and name, followed by
     * the other entry with id "0". If result is null, the loop throws before the other entry is
     * added, and the catch leaves an empty list.
     */
    private void ParseResults(List<IWPPatient> result){
        try
        {
            _patients =  new ArrayList<>();
            for (IWPPatient patient: result) {
                _patients.add(new Patient(patient.getAccountId(),patient.getName()));
            }
            _patients.add(new Patient("0", _context.getString(R.string.patient_other)));
        }
        catch (JsonSyntaxException ex)
        {
            ex.printStackTrace();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        _view = inflater.inflate(R.layout.fragment_refill, container, false);


        com.elvera.wellspanmobileapp.Data.Patient patientData = new com.elvera.wellspanmobileapp.Data.Patient ();
        List<IWPPatient> patientList = null;
        try {
            // A failure here is only logged and leaves patientList null for ParseResults.
            patientList = patientData.getPatients();
        } catch (Exception e) {
            e.printStackTrace();
        }

        ParseResults(patientList);
        // _context comes from onAttach, which runs before onCreateView.
        final PatientSpinnerAdapter psa = new PatientSpinnerAdapter(_context, android.R.layout.simple_spinner_item, _patients);
        Spinner patientSpinner = _view.findViewById(R.id.patients);
        patientSpinner.setDropDownHorizontalOffset(_context.getResources().getInteger(R.integer.spinner_horizontal_offset));
        patientSpinner.setDropDownVerticalOffset(_context.getResources().getInteger(R.integer.spinner_vertical_offset));
        patientSpinner.setAdapter(psa);
        // Spinner reports its initial selection after layout, so this listener also runs once
        // without user input, for the patient selected below.
        patientSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing the other row sets the id to "0" and loads history for that id.
                Patient patient = psa.getItem(position);
                _selectedPatientId = patient.AccountId;
                getHistory();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        Bundle bundle = getArguments();
        // An explicit patient_id argument wins; otherwise the current patient is used. Either one
        // replaces an id restored in onCreate: for example, a saved "12" with current patient "34"
        // and no argument selects "34".
        if (bundle != null && bundle.getString("patient_id") != null) {
            _selectedPatientId = bundle.getString("patient_id");
        } else {
            IWPPatient patient = WPAPIPatientManager.getCurrentPatient();
            if (patient != null) {
                _selectedPatientId = patient.getAccountId();
            }
        }

        newRequest = _view.findViewById(R.id.newRequest);
        newRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                showRequestForm();
            }
        });

        swipeContainer = _view.findViewById(R.id.refill_history_swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The reload starts after 2500 ms, unless the view is destroyed first. The indicator
                // is cleared as soon as the task is started, not when it finishes.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getHistory();
                        swipeContainer.setRefreshing(false);
                    }
                }, 2500);
            }
        });

        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        getActivity().setTitle(R.string.refill_title);
        ((AppCompatActivity)getActivity()).getSupportActionBar().show();
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        mRecyclerView = _view.findViewById(R.id.refill_recycler_view);
        setUpRecyclerView();
        // Selects the row whose AccountId equals the chosen id; with duplicates the last match
        // wins. With no match the spinner stays on its first row, and its initial callback then
        // replaces _selectedPatientId with that row's id.
        for (int i = 0; i < _patients.size(); i++) {
            if (_patients.get(i).AccountId.equals(_selectedPatientId)) {
                patientSpinner.setSelection(i);
            }
        }

        // Runs in addition to the spinner's initial callback, so creating the view can start two
        // history loads.
        getHistory();
        return _view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back under the same key in onCreate.
        outState.putString("SELECTED_PATIENT", _selectedPatientId);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        _context = context;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    @Override
    public void onPause()
    {
        // stopTask runs on pause and again on destroy; it acts only while patientTask is running.
        stopTask();
        super.onPause();
    }

    @Override
    public void onDestroyView()
    {
        // A null token removes every callback and message posted to this handler, including a
        // pending refresh.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        stopTask();
        super.onDestroy();
    }

    private void getHistory()
    {
        // A new task is built per call, since an AsyncTask instance can execute only once; it
        // captures the id current at this moment.
        RefillHistory task = new RefillHistory(_context, mRecyclerView, _selectedPatientId);
        task.execute();
    }

    private void setUpRecyclerView()
    {
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        View emptyView = _view.findViewById(R.id.refill_empty_view);
        mRecyclerView.setEmptyView(emptyView);

        // Collapse the request button while scrolling down, expand it otherwise
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0)
                    newRequest.shrink();
                else
                    newRequest.extend();
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
    }

    private void stopTask()
    {
        if(patientTask != null)
        {
            // Only a RUNNING task is cancelled, and cancel(true) also interrupts its thread;
            // pending or finished tasks are left alone.
            if(patientTask.getStatus() == AsyncTask.Status.RUNNING)
            {
                patientTask.cancel(true);
            }
        }
    }

    private void showRequestForm() {
        Fragment fragment = null;
        try
        {
            Bundle bundle = new Bundle();
            // The form receives the selected id under patient_id, the same key onCreateView reads
            // for preselection.
            bundle.putString("patient_id", _selectedPatientId);
            fragment = RefillRequestFragment.class.newInstance();
            fragment.setArguments(bundle);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Casts the attached context to FragmentActivity and replaces R.id.refill_container, so
        // the host layout must contain that id; the back-stack entry lets back return here.
        FragmentManager fm = ((FragmentActivity) _context).getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.refill_container, fragment).addToBackStack(null).commit();
    }
}
