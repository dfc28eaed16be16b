/*
 * Shows one patient's infection-control status card. It observes the status in an activity-scoped
 * view model, and on each change it rebuilds the card: vaccine banner, lab detail row, screening
 * result and link, history link and external resource links, each gated by the patient's security
 * points and by what the status contains. The loading, error and content views are switched by
 * visibility, and a null status is used to mean "reload". Two bottom buttons open a history screen
 * or a share dialog. The share dialog either downloads a vaccine PDF, polling a document service
 * until the document is generated, or opens a wallet export screen. onCreate reads the patient
 * context, lab-detail flag and title only from the arguments that newInstance stores.
 */
package com.brivitra.patientengagement.infectioncontrol.covidstatus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.ui.BottomButton;
import com.brivitra.patientengagement.core.ui.PersonImageView;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.IntentUtil;
import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.webservice.WebServiceProvider;
import com.brivitra.patientengagement.infectioncontrol.listeners.InfectionControlListener;
import com.brivitra.patientengagement.infectioncontrol.status.HealthCardBanner;
import com.brivitra.patientengagement.infectioncontrol.status.DocumentResult;
import com.brivitra.patientengagement.infectioncontrol.status.InfectionControlViewModel;
import com.brivitra.patientengagement.infectioncontrol.status.LoadResponse;
import com.brivitra.patientengagement.infectioncontrol.status.PatientInfectionControlStatus;
import com.brivitra.patientengagement.infectioncontrol.status.ResourceLink;
import com.brivitra.patientengagement.infectioncontrol.status.SupportingTestResult;
import com.brivitra.patientengagement.infectioncontrol.util.InfectionControlUtils;
import com.brivitra.patientengagement.infectioncontrol.views.CovidVaccineStatusView;
import com.brivitra.patientengagement.infectioncontrol.views.DetailRowView;
import com.brivitra.patientengagement.infectioncontrol.views.ResultRowView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Acts as the observer of the view model's status LiveData through onChanged. It is also passed as
 * the listener to the vaccine banner, which calls back into onStatusChanged and onRefresh.
 */
public class CovidStatusFragment extends Fragment implements Observer<PatientInfectionControlStatus>, InfectionControlListener {

    /**
     * Holds the views of one resource-link row inflated from covid_resource_link.
     */
    public static class ResourceViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout container;
        private TextView linkText;
        private ImageView icon;

        public ResourceViewHolder(LinearLayout container) {
            super(container);

            // The row root is kept so the click listener can go on the whole row rather than only
            // on the text.
            this.container = container;
            linkText = container.findViewById(R.id.wp_covid_resource_link_textview);
            icon = container.findViewById(R.id.wp_covid_resource_link_icon);
        }
    }

    /**
     * A share dialog item's position is mapped back to one of these options through a list built
     * in parallel with the item titles.
     */
    public enum ShareOption {
        DOWNLOAD_PDF,
        HEALTH_WALLET_EXPORT
    }

    /**
     * Request code for every deep-link activity started from here; onActivityResult matches it to
     * trigger a reload when that activity returns.
     */
    private static int deepLinkRequestCode = 767;

    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String KEY_PATIENT_CONTEXT = ".infectioncontrol.CovidStatusFragment.KEY_PATIENT_CONTEXT";
    private static final String KEY_HAS_LABDETAIL_SECURITY = ".infectioncontrol.CovidStatusFragment.KEY_HAS_LABDETAIL_SECURITY";
    private static final String KEY_TITLE = ".infectioncontrol.CovidStatusFragment.KEY_TITLE";

    /**
     * Security point the patient must hold before the screening result and screening link can be
     * shown.
     */
    private static String generalQuestionnaireSecurityPoint = "GENERALQUESTIONNAIRE";

    /**
     * isFirstLoad, wasFlagged and newlyFlagged carry the pending-patient-update flag from one
     * onChanged call to the next. The two permission flags are set in onViewCreated.
     * healthWalletExportEnabled is recomputed on each updateViews.
     */
    private boolean
        isFirstLoad = true,
        wasFlagged = false,
        newlyFlagged = false,
        hasLabDetailSecurity,
        canViewScreening,
        canViewImmunizations,
        healthWalletExportEnabled;

    private View
            rootView,
            loadingView,
            errorText;

    private FrameLayout
            loadingFrame;

    private ScrollView
            contentScrollView;

    private PersonImageView
            patientPhoto;

    private TextView
            patientNameText,
            patientDobText,
            viewHistoryLinkText,
            screeningLinkText,
            resourcesListHeader;

    private LinearLayout
            detailRows,
            viewHistoryLink,
            screeningLink;

    private View
            screeningDivider;

    private ImageView
            viewHistoryLinkImage,
            screeningLinkImage;

    private CovidVaccineStatusView
            bannerView;

    private BottomButton
            scanQrCodesButton,
            exportButton;

    private IComponentHost componentHost;

    /**
     * Latest status delivered by the view model. It is null before the first delivery, after a
     * failed load, and while showLoadingState waits for a refresh.
     */
    private PatientInfectionControlStatus status;

    private InfectionControlViewModel viewModel;

    private PatientContext patientContext;

    private IPETheme theme;

    private String title;

    /**
     * Replaced from the status on each updateViews call, which then calls notifyDataSetChanged so
     * the adapter reads the new list.
     */
    private List<ResourceLink> resourceLinks;

    private RecyclerView resourcesList;

    /**
     * Counts document-service retries while a PDF is still being generated. It is set to zero in
     * onCreate and raised by one in each retryDocument.
     */
    private int pollCount;

    /**
     * Kept as a single instance so observeLayout can remove it before re-adding it, leaving at
     * most one registration however many times updateViews runs.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener bottomPaddingListener = this::updateBottomPadding;

    /**
     * Binds resourceLinks to rows. Each row shows the title and an external-link icon and opens
     * its URL when tapped.
     */
    private RecyclerView.Adapter resourcesAdapter = new RecyclerView.Adapter<ResourceViewHolder>() {
        @NonNull
        @Override
        public ResourceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getContext());

            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.covid_resource_link, parent, false);
            return new ResourceViewHolder(layout);
        }

        @Override
        public void onBindViewHolder(@NonNull ResourceViewHolder holder, int position) {
            final ResourceLink resourceLink = resourceLinks.get(position);
            holder.linkText.setText(resourceLink.getTitle());
            // In right-to-left locales the icon is mirrored horizontally so it points in the
            // reading direction.
            if (LocaleUtil.isRightToLeft(getContext())) {
                holder.icon.setScaleX(-1.0f);
            }
            holder.icon.setContentDescription(getString(R.string.wp_infection_control_covid_link_external_ax_notice));
            holder.icon.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.wp_Grey69, null));

            // Opens the link's URL in a browser. If starting the activity throws, for example when
            // no app can handle the intent, an error toast is shown instead of letting the
            // exception escape.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Context context = getContext();
                    Intent browserIntent = IntentUtil.getBrowserIntent(resourceLink.getUrl());
                    try {
                        context.startActivity(browserIntent);
                    } catch (Exception e) {
                        ToastUtil.makeErrorText(context, getString(R.string.wp_infection_control_covid_link_failed), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return resourceLinks.size();
        }
    };

    /**
     * Stores the patient context, lab-detail flag and title in the fragment arguments so they
     * survive the fragment being recreated.
     */
    public static CovidStatusFragment newInstance(PatientContext patientContext, boolean hasLabDetailSecurity, String title) {
        CovidStatusFragment fragment = new CovidStatusFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        bundle.putBoolean(KEY_HAS_LABDETAIL_SECURITY, hasLabDetailSecurity);
        bundle.putString(KEY_TITLE, title);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fields are filled only when the arguments hold a patient context; otherwise
        // patientContext stays null and the flags keep their defaults.
        if (getArguments() != null && getArguments().containsKey(KEY_PATIENT_CONTEXT)) {
            patientContext = getArguments().getParcelable(KEY_PATIENT_CONTEXT);
            hasLabDetailSecurity = getArguments().getBoolean(KEY_HAS_LABDETAIL_SECURITY, false);
            title = getArguments().getString(KEY_TITLE);
            pollCount = 0;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Replaces the activity title only when a non-blank title was passed in.
        if (getActivity() != null && !StringUtils.isNullOrWhiteSpace(title)) {
            getActivity().setTitle(title);
        }

        loadingView = view.findViewById(R.id.wp_covid_status_loadingview);
        loadingFrame = view.findViewById(R.id.wp_covid_status_loading_frame);

        errorText = view.findViewById(R.id.wp_covid_status_errortext);

        contentScrollView = view.findViewById(R.id.wp_covid_status_content_root);

        patientPhoto = view.findViewById(R.id.wp_covid_status_card_patient_photo);
        patientNameText = view.findViewById(R.id.wp_covid_status_card_patient_name);
        patientDobText = view.findViewById(R.id.wp_covid_status_card_patient_dob);

        detailRows = view.findViewById(R.id.wp_covid_status_detail_rows);
        viewHistoryLink = view.findViewById(R.id.wp_covid_status_view_history_link);
        viewHistoryLinkImage = view.findViewById(R.id.wp_covid_status_view_history_link_image);
        viewHistoryLinkText = view.findViewById(R.id.wp_covid_status_view_history_link_text);
        screeningDivider = view.findViewById(R.id.wp_covid_status_screening_link_divider);
        screeningLink = view.findViewById(R.id.wp_covid_status_screening_link);
        screeningLinkText = view.findViewById(R.id.wp_covid_status_screening_link_text);
        screeningLinkImage = view.findViewById(R.id.wp_covid_status_screening_link_image);

        resourcesListHeader = view.findViewById(R.id.wp_covid_status_resources_list_header);
        resourcesList = view.findViewById(R.id.wp_covid_status_resources_list);

        // Both permission flags stay false without a patient, which keeps the vaccine banner and
        // the screening sections hidden in updateViews.
        if(patientContext != null && patientContext.getPatient() != null) {
            patientPhoto.setPerson(patientContext.getPatient(), 64);
            patientNameText.setTextColor(patientContext.getPatient().getTextColor(getContext()));
            canViewScreening = patientContext.getPatient().hasSecurityPoint(generalQuestionnaireSecurityPoint);
            canViewImmunizations = patientContext.getPatient().hasSecurityPoint("IMMUNIZATIONS");
        }

        // The adapter is attached before any status arrives; its rows appear once updateViews sets
        // resourceLinks.
        resourcesList.setAdapter(resourcesAdapter);
        resourcesList.setLayoutManager(new LinearLayoutManager(getContext()));

        scanQrCodesButton = view.findViewById(R.id.wp_covid_status_scan_qr_codes);
        exportButton = view.findViewById(R.id.wp_covid_status_export);

        // Starts in the loading state, with the content hidden, until the observer delivers the
        // first status.
        if(loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }

        if(contentScrollView != null) {
            contentScrollView.setVisibility(View.GONE);
        }


        // The view model is scoped to the activity, so other screens of the same activity see the
        // same status. Observing with the view lifecycle owner ties delivery to this view's
        // lifetime.
        viewModel = ViewModelProviders.of(getActivity()).get(InfectionControlViewModel.class);
        viewModel.getStatus(patientContext).observe(getViewLifecycleOwner(), this);

        // Runs after every view lookup because it colors those views, and it sets the theme that
        // the row views receive when they bind.
        applyTheme();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field so applyTheme can set the page background on it.
        rootView = inflater.inflate(R.layout.covid_status_fragment, container, false);
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // componentHost is used to launch the history, wallet export and alert fragments; it stays
        // null if the host context does not implement the interface.
        if(context instanceof IComponentHost) {
            componentHost = (IComponentHost) context;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Redraws from the cached status when the fragment starts again, for example on returning
        // from a drill-down screen.
        if(status != null) {
            updateViews();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(getContext() instanceof AppCompatActivity && getContext() != null) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) getContext();
            if(appCompatActivity.getSupportActionBar() != null) {
                appCompatActivity.getSupportActionBar().show();
            }
        }
    }

    @Override
    public void onStatusChanged(PatientInfectionControlStatus status) {
        // Called by the vaccine banner. A non-null status is pushed into the shared view model;
        // null starts a full reload through showLoadingState.
        if(status != null) {
            viewModel.setStatus(status);
        } else {
            showLoadingState();
        }
    }

    @Override
    public void onRefresh() {
        IDeepLinkComponentAPI deepLinkComponent = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
        // Opens the vaccine questionnaire deep link, if the status has one. When that activity
        // returns, onActivityResult reloads the status.
        if(deepLinkComponent != null && !StringUtils.isNullOrWhiteSpace(status.getVaccineQuestionnaireLink())){
            Intent intent = deepLinkComponent.makeIntentForActivity(status.getVaccineQuestionnaireLink(), getContext());
            if (intent != null) {
                startActivityForResult(intent, deepLinkRequestCode);
            }
        }
    }

    @Override
    public void onChanged(PatientInfectionControlStatus status) {
        // newlyFlagged is cleared first so a null status never leaves it set from an earlier call.
        this.status = status;
        newlyFlagged = false;

        if(status != null) {
            // Flags only a change from not pending to pending after the first load. Example: load
            // one pending=false gives wasFlagged=false; load two pending=true gives
            // newlyFlagged=true and wasFlagged=true; load three pending=true gives
            // newlyFlagged=false again.
            if(!isFirstLoad && !wasFlagged && status.isPendingPatientUpdate()) {
                newlyFlagged = true;
            } else {
                newlyFlagged = false;
            }
            wasFlagged = this.status.isPendingPatientUpdate();
        }

        updateViews();

        // After each status change the home page feed is told it is stale, so it can reflect the
        // new status.
        IHomePageComponentAPI homePageComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
        Context context = getContext();
        if (null != context && null != homePageComponentAPI) {
            homePageComponentAPI.notifyFeedInvalidated(context);
        }

        isFirstLoad = false;
    }

    /**
     * Rebuilds the whole card from the current status. A null status shows only the error text.
     * Otherwise rows are rebuilt in the order banner, lab detail, screening result, and then the
     * links, buttons and accessibility order are set up.
     */
    private void updateViews() {
        if(loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }

        // A null status here means the load produced nothing, so the error replaces the content.
        if(status == null) {

            if(errorText != null) {
                errorText.setVisibility(View.VISIBLE);
            }

            if(contentScrollView != null) {
                contentScrollView.setVisibility(View.GONE);
            }

            return;
        }

        if(errorText != null) {
            errorText.setVisibility(View.GONE);
        }

        if(contentScrollView != null) {
            contentScrollView.setVisibility(View.VISIBLE);
        }

        // Update the Patient name
        patientNameText.setText(status.getPatientDisplayName());

        // Update the PatientDob Values
        if(status.getPatientDob() != null) {
            // The date is formatted once and reused in both the visible label and the spoken
            // accessibility label.
            String patientDobString = DateUtil.getDateString(status.getPatientDob(), DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR);
            patientDobText.setText(getString(R.string.wp_infection_control_dateofbirth_label, patientDobString));
            patientDobText.setContentDescription(getString(R.string.wp_infection_control_dateofbirth_accessibility_label, patientDobString));
        } else {
            patientDobText.setVisibility(View.GONE);
        }

        // Rows are rebuilt on every call, so old ones must be removed first or each update would
        // append duplicates.
        detailRows.removeAllViews();

        boolean hasLabDetail = hasLabDetailSecurity;
        // A section needs both the patient's permission and data in the status; lab detail depends
        // only on the flag passed to newInstance.
        boolean hasScreening = canViewScreening && status.hasScreeningDescription();
        boolean hasVaccine = canViewImmunizations && status.hasVaccineStatus();

        if(hasVaccine) {
            // The second argument tells the banner whether a lab detail or screening row follows
            // it below.
            addBannerView(status, hasLabDetail || hasScreening);
        }

        if(hasLabDetail) {
            // The second argument tells the detail row whether a screening row follows it.
            addDetailRow(status, hasScreening);
        }

        if(hasScreening) {
            addResultRow(status);
            addScreeningLink(status);
        } else {
            screeningLink.setVisibility(View.GONE);
            screeningDivider.setVisibility(View.GONE);
        }

        // The history link appears when lab detail is allowed and a definitive test result exists,
        // or when screening is shown and there are earlier screening submissions.
        boolean showHistory = hasLabDetailSecurity && status.hasDefinitiveTestResult();
        boolean showScreeningsHistory = hasScreening && status.getPreviousScreeningSubmissions() != null &&
                !status.getPreviousScreeningSubmissions().isEmpty();

        if(showHistory || showScreeningsHistory) {
            viewHistoryLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The status is read when the link is tapped, so the history screen gets
                    // whatever status is current at that moment.
                    ViewHistoryFragment fragment = ViewHistoryFragment.newInstance(patientContext, status);

                    componentHost.launchComponentFragment(fragment, NavigationType.DRILLDOWN);
                }
            });
            viewHistoryLink.setVisibility(View.VISIBLE);
        } else {
            viewHistoryLink.setVisibility(View.GONE);
        }

        resourceLinks = status.getResourceLinks();
        resourcesAdapter.notifyDataSetChanged();
        // The header is hidden when the status has no resource links.
        if(resourceLinks.isEmpty()) {
            resourcesListHeader.setVisibility(View.GONE);
        }

        // Gates both the scan button and the wallet export option in the share dialog.
        healthWalletExportEnabled = InfectionControlUtils.canViewStatusDetails(status, patientContext);

        setupScanButton();
        setupExportButton();

        // Sets the TalkBack order so the scan button is read before the export button and the
        // export button before the content; setAccessibilityTraversalBefore needs API level 22.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            scanQrCodesButton.setAccessibilityTraversalBefore(R.id.wp_covid_status_export);
            exportButton.setAccessibilityTraversalBefore(R.id.wp_covid_status_content_root);
        }

        // Registers the layout listener that keeps the list's bottom padding in step with the
        // visible buttons.
        observeLayout();
    }

    /**
     * Shows the progress view, clears the cached status and asks the view model to refresh. The
     * new status then arrives through onChanged.
     */
    public void showLoadingState() {
        if(loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }

        if(contentScrollView != null) {
            contentScrollView.setVisibility(View.GONE);
        }

        // Clearing the status stops onStart from redrawing stale data while the refresh is in
        // flight.
        status = null;

        viewModel.refreshStatus(patientContext);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any deep-link activity started with this request code may have changed the patient's
        // data, so the status is reloaded whatever the result code is.
        if(requestCode == deepLinkRequestCode) {
            showLoadingState();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Adds the lab detail row to the card's row container, themed with the current theme.
     */
    private void addDetailRow(PatientInfectionControlStatus status, boolean hasScreening) {
        DetailRowView detailRowView = new DetailRowView(getContext());
        detailRowView.bind(status, hasScreening, theme);
        detailRows.addView(detailRowView);
    }

    private void addResultRow(PatientInfectionControlStatus status) {
        ResultRowView resultRowView = new ResultRowView(getContext());
        resultRowView.bind(status, theme);
        detailRows.addView(resultRowView);
    }

    /**
     * Shows the screening link and its divider. Tapping it opens the screening deep link from the
     * status bound here, and its result triggers a reload through onActivityResult.
     */
    private void addScreeningLink(PatientInfectionControlStatus status) {
        screeningLink.setVisibility(View.VISIBLE);
        screeningDivider.setVisibility(View.VISIBLE);
        // The deep-link component is looked up once at bind time and captured by the click
        // listener.
        final IDeepLinkComponentAPI deepLinkComponent = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
        screeningLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(deepLinkComponent != null && !StringUtils.isNullOrWhiteSpace(status.getScreeningEpicLink())) {
                    Intent intent = deepLinkComponent.makeIntentForActivity(status.getScreeningEpicLink(), getContext());
                    if (intent != null) {
                        startActivityForResult(intent, deepLinkRequestCode);
                    }
                }
            }
        });
    }

    /**
     * Creates a new banner on each rebuild, with this fragment as its listener. It passes
     * newlyFlagged so the banner can react to a status that has just become pending.
     */
    private void addBannerView(PatientInfectionControlStatus status, boolean hasDetail) {
        bannerView = new CovidVaccineStatusView(getContext(), patientContext, this);
        bannerView.bind(status, hasDetail, theme, newlyFlagged);

        detailRows.addView(bannerView);

        // Asks the banner to load more only when a vaccination banner applies and the patient may
        // view the status details.
        if(status.getVaccinationBanner() != HealthCardBanner.NoBanner && InfectionControlUtils.canViewStatusDetails(status, patientContext)) {
            bannerView.loadStatus(false);
        }
    }

    /**
     * Looks up the current organization's theme; if there is none, layout colors stay as they are
     * and a null theme is passed to the row views.
     */
    private void applyTheme() {
        theme = ContextProvider.getThemeForCurrentOrganization();
        if(theme != null) {
            rootView.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));

            int tintColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR);
            viewHistoryLinkText.setTextColor(tintColor);
            viewHistoryLinkImage.setColorFilter(tintColor);

            screeningLinkText.setTextColor(tintColor);
            screeningLinkImage.setColorFilter(tintColor);

            int headerTextColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR);
            resourcesListHeader.setTextColor(headerTextColor);
        }
    }

    /**
     * The scan button opens the history screen and is shown only when wallet export is enabled.
     */
    private void setupScanButton() {
        scanQrCodesButton.setVisibility(healthWalletExportEnabled ? View.VISIBLE : View.GONE);

        // Passing the scroll view lets the button follow the content's scroll position.
        scanQrCodesButton.setScrollView(contentScrollView);
        scanQrCodesButton.setOnClickListener(this::onHistoryClick);
    }

    private void setupExportButton() {
        // Shown when at least one share option exists, using the same two conditions
        // showShareDialog uses to build its items.
        exportButton.setVisibility(isPdfAvailable() || healthWalletExportEnabled ? View.VISIBLE : View.GONE);

        exportButton.setScrollView(contentScrollView);
        exportButton.setOnClickListener(this::onShareClick);
    }

    /**
     * A PDF is offered only when the status allows it and the patient's organization supports the
     * COVID PDF feature.
     */
    private boolean isPdfAvailable() {
        return status.canDownloadPdf() &&
                patientContext.getOrganization() != null &&
                patientContext.getOrganization().isFeatureAvailable(SupportedFeature.COVID_PDF);
    }

    /**
     * Reuses a document ID already stored on the status, which handleDocumentResult sets after a
     * successful generation, so a second download skips the document service.
     */
    private void exportPdf() {
        if(status.getVaccinePdfInfo() != null && !StringUtils.isNullOrWhiteSpace(status.getVaccinePdfInfo().getDocumentId())) {
            openDocument(status.getVaccinePdfInfo().getDocumentId());
        } else {
            requestDocument();
        }
    }

    /**
     * Opens wallet export with the categories the patient may see and the organizations from
     * getStatusOrganization and getSourceOrganization.
     */
    private void openWalletExport() {
        WalletExportFragment fragment = WalletExportFragment.newInstance(patientContext, getEnabledCategories(), getStatusOrganization(), getSourceOrganization(), status);
        componentHost.launchComponentFragment(fragment, NavigationType.DRILLDOWN);
    }

    private void observeLayout() {
        exportButton.getViewTreeObserver().removeOnGlobalLayoutListener(bottomPaddingListener);
        exportButton.getViewTreeObserver().addOnGlobalLayoutListener(bottomPaddingListener);
    }

    /**
     * Also covers the screen with the loading frame while a PDF request runs, and announces the
     * download through TalkBack.
     */
    private void showLoading() {
        if(loadingView != null && loadingFrame != null) {
            loadingView.setVisibility(View.VISIBLE);
            loadingFrame.setVisibility(View.VISIBLE);
        }

        if(getContext() != null) {
            AccessibilityUtil.announceWithTalkBack(getContext(), R.string.wp_infection_control_download_record_in_progress);
        }
    }

    private void hideLoading() {
        if(loadingView != null && loadingFrame != null) {
            loadingView.setVisibility(View.GONE);
            loadingFrame.setVisibility(View.GONE);
        }
    }

    /**
     * VACCINE and TEST_RESULT are added independently, so the set can hold zero, one or both
     * categories.
     */
    private HashSet<InfectionControlUtils.InfectionControlCategory> getEnabledCategories() {
        HashSet<InfectionControlUtils.InfectionControlCategory> enabledCategories = new HashSet<>();

        if(InfectionControlUtils.canViewImmunizations(status, patientContext)) {
            enabledCategories.add(InfectionControlUtils.InfectionControlCategory.VACCINE);
        }

        if(InfectionControlUtils.canViewLabDetails(status, patientContext)) {
            enabledCategories.add(InfectionControlUtils.InfectionControlCategory.TEST_RESULT);
        }

        return enabledCategories;
    }

    /**
     * Vaccine status organization, or null when the status lists no administered vaccines.
     */
    private PEOrganizationInfo getStatusOrganization() {
        return status.getAdministeredVaccines().isEmpty() ? null : status.getVaccineStatusOrganizationInfo();
    }

    /**
     * Uses the organization of the first supporting test result, or the status organization when
     * that result has none; null when there are no supporting results.
     */
    private PEOrganizationInfo getSourceOrganization() {
        SupportingTestResult supportingTestResult = status.getSupportingTestResults().isEmpty() ? null : status.getSupportingTestResults().get(0);
        if (supportingTestResult == null) {
            return null;
        }
        return supportingTestResult.getOrganization() != null ? supportingTestResult.getOrganization() : status.getOrganizationInfo();
    }

    /**
     * Pads the bottom of the resource list so the button bar does not cover its last rows.
     * Example: both buttons 120 px tall and a double padding of 32 px gives 272 px; with the scan
     * button hidden it gives 152 px.
     */
    private void updateBottomPadding() {
        int padding = 0;

        int buttonBarHeight = 0;

        if(scanQrCodesButton.getVisibility() == View.VISIBLE) {
            buttonBarHeight += scanQrCodesButton.getHeight();
        }
        if(exportButton.getVisibility() == View.VISIBLE) {
            buttonBarHeight += exportButton.getHeight();
        }

        padding += buttonBarHeight;
        // getDimension returns a float, and the compound assignment truncates the sum back to an
        // int.
        padding += getResources().getDimension(R.dimen.wp_general_padding_double);

        resourcesList.setPadding(0, 0, 0, padding);
    }

    /**
     * Asks the document service for the vaccine PDF in the vaccine status organization; without
     * that organization it fails at once with the download error.
     */
    private void requestDocument() {
        PEOrganizationInfo organizationInfo = status.getVaccineStatusOrganizationInfo();
        if (organizationInfo == null) {
            onErrorMessage(getString(R.string.wp_infection_control_download_failed));
            return;
        }

        WebService<DocumentResult> docService = WebServiceProvider.getInstance().getDocumentService(patientContext, organizationInfo.isExternal(), organizationInfo.getOrganizationID());
        // Completion and error callbacks both end in handleDocumentResult or onErrorMessage, and
        // each of those paths hides the loading view.
        docService.setCompleteListener(this::handleDocumentResult);
        docService.setErrorListener(this::onDownloadError);
        showLoading();
        docService.run();
    }

    /**
     * Shows the response's message as an alert; a null response or blank message shows nothing.
     */
    private void handleLoadResult(LoadResponse loadResponse) {
        if (loadResponse != null) {
            showAlert(loadResponse.getMessage());
        }
    }

    private void onHistoryClick(View view) {
        launchHistory();
    }

    private void onDownloadError(WebServiceFailedException error) {
        onErrorMessage(getString(R.string.wp_infection_control_download_failed));
    }

    private void onErrorMessage(String errorMessage) {
        hideLoading();
        showAlert(errorMessage);
    }

    /**
     * Maps the document service reply to an outcome: open the PDF, poll again, or show an error.
     * Loading is hidden on every path except a scheduled retry.
     */
    private void handleDocumentResult(DocumentResult documentResult) {
        int errorMessage;
        if (documentResult == null) {
            onErrorMessage(getString(R.string.wp_infection_control_download_failed));
            return;
        }
        // Because default ends in break, GeneratingDocument is reached only by its own label;
        // DocumentGenerated without an ID falls into default.
        switch (documentResult.getStatus()) {
            case DocumentGenerated: {
                if (!StringUtils.isNullOrWhiteSpace(documentResult.getDocumentId())) {
                    // Caches the generated document on the status so exportPdf can open it
                    // directly next time.
                    status.setVaccinePdfInfo(documentResult);
                    openDocument(documentResult.getDocumentId());
                    hideLoading();
                    return;
                }
                // no break as we want the default behavior to occur here
            }
            default: {
                errorMessage = R.string.wp_infection_control_download_failed;
                break;
            }
            case GeneratingDocument: {
                // Retries one second later while fewer than ten retries have run. With pollCount
                // going 0 through 9 that allows ten retries; the next GeneratingDocument reply
                // shows the "taking long" message.
                if (pollCount < 10) {
                    new Handler().postDelayed(this::retryDocument, 1000);
                    return;
                }
                errorMessage = R.string.wp_infection_control_download_taking_long;
            }
        }
        // Shared error exit: hides loading and shows the chosen message as an alert.
        onErrorMessage(getString(errorMessage));
    }

    /**
     * Counts the attempt before requesting again, so the limit in handleDocumentResult is
     * eventually reached.
     */
    private void retryDocument() {
        pollCount += 1;
        requestDocument();
    }

    /**
     * Builds an attachment deep link carrying the document ID and a PDF extension, adds the
     * organization ID when the vaccine organization is external, and launches it for the patient.
     */
    private void openDocument(String documentId) {
        if (getContext() == null) {
            return;
        }
        IDeepLinkComponentAPI deepLinkApi = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
        if (deepLinkApi != null) {
            HashMap<String, String> parameters = new HashMap<>();
            parameters.put("dcsId", documentId);
            parameters.put("dcsExt", "PDF");
            if (status.getVaccineStatusOrganizationInfo() != null && status.getVaccineStatusOrganizationInfo().isExternal()) {
                parameters.put("org", status.getVaccineStatusOrganizationInfo().getOrganizationID());
            }
            String url = deepLinkApi.constructEpicHttpDeepLinkUrl("attachment", parameters);
            deepLinkApi.launchActivity(getContext(), patientContext.getPatient(), url, null);
        }
    }

    private void onShareClick(View view) {
        showShareDialog();
    }

    /**
     * which is the tapped item's index, and optionList was built in the same order as the dialog
     * titles, so the index selects the matching option.
     */
    private void performShareAction(int which, List<ShareOption> optionList) {
        switch (optionList.get(which)){
            case DOWNLOAD_PDF: {
                exportPdf();
                break;
            }
            case HEALTH_WALLET_EXPORT: {
                openWalletExport();
                break;
            }
        }
    }

    /**
     * Builds the title and option lists side by side so the two stay aligned by index; cancel
     * closes the dialog with no action.
     */
    private void showShareDialog() {
        List<String> optionTitles = new ArrayList<>();
        List<ShareOption> optionList = new ArrayList<>();

        if(isPdfAvailable()) {
            optionTitles.add(getString(R.string.wp_infection_control_download_record_button_text));
            optionList.add(ShareOption.DOWNLOAD_PDF);
        }

        if(healthWalletExportEnabled) {
            optionTitles.add(getString(R.string.wp_infection_control_wallet_export_button));
            optionList.add(ShareOption.HEALTH_WALLET_EXPORT);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder
                .setTitle(getString(R.string.wp_infection_control_status_share_title))
                .setNegativeButton(getString(R.string.wp_infection_control_status_share_cancel), null)
                .setItems(optionTitles.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        performShareAction(which, optionList);
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Opens the history screen as a drill-down with the same inputs that wallet export receives.
     */
    private void launchHistory() {
        HistoryFragment fragment = HistoryFragment.newInstance(
                patientContext, getEnabledCategories(),
                getStatusOrganization(), getSourceOrganization(), status);

        componentHost.launchComponentFragment(fragment, NavigationType.DRILLDOWN);
    }

    /**
     * Blank messages are dropped. The alert is launched only while a host and context exist, so a
     * reply arriving after detach shows nothing.
     */
    private void showAlert(String message) {
        if (StringUtils.isNullOrWhiteSpace(message)) {
            return;
        }
        Context context = getContext();
        if (componentHost != null && context != null) {
            AlertUtil.AlertDialogFragment alertDialogFragment = AlertUtil.makeAlertFragment(context,
                    theme, "", message,
                    true);
            alertDialogFragment.addOKButton(context, null);
            componentHost.launchComponentFragment(alertDialogFragment, NavigationType.ALERT);
        }
    }
}
