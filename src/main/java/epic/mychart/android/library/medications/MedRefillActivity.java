/*
 * Collects and sends a prescription refill request for the medication IDs passed in the launching
 * intent. loadData asks the service for preferred pharmacies, and handlePreferredPharmacies builds
 * the pharmacy list and the shared delivery-method list, preselects a pharmacy where it can and
 * refreshes the screen. Choosing a pharmacy or delivery method runs filterPharmacies, which
 * narrows visiblePharmacies. It can also fetch payment information, whose amounts make
 * applyDeliveryType show or hide the pickup-time, amount and payment-method rows. The date and
 * time pickers are chained through dialogState. Submitting validates the input, builds the request
 * body and posts it, then merges the returned refill status into the shared medication list before
 * showing a payment confirmation or going back to the medications screen.
 */
package epic.mychart.android.library.medications;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputFilter;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.CharacterSetInputFilter;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.billing.BillPaymentActivity;
import epic.mychart.android.library.billing.BillingUtil;
import epic.mychart.android.library.billing.BillingWorkflows;
import epic.mychart.android.library.billing.CreditCard;
import epic.mychart.android.library.billing.CreditCardsAndSettings;
import epic.mychart.android.library.billing.PaymentConfirmationActivity;
import epic.mychart.android.library.billing.PaymentResponse;
import epic.mychart.android.library.billing.WebBillPaymentActivity;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.customviews.CustomButton;
import epic.mychart.android.library.general.AccessErrorHelper;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.messages.TextLengthInputFilter;
import epic.mychart.android.library.pickers.DatePickerDialogFragment;
import epic.mychart.android.library.pickers.TimePickerDialogFragment;
import epic.mychart.android.library.utilities.AppConfig;
import epic.mychart.android.library.utilities.ColorUtil;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.DateFormatter;
import epic.mychart.android.library.utilities.JsonUtil;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.ServiceCallTask;
import epic.mychart.android.library.utilities.ServiceCallTask.ServiceVersion;
import epic.mychart.android.library.utilities.SoapRequest;
import epic.mychart.android.library.utilities.SpannableHelper;
import epic.mychart.android.library.utilities.StringChecks;
import epic.mychart.android.library.webapp.WebAppConfig;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * An activity used for requesting medication refills, collecting information such as pharmacy, common pharmacy, "fill at" pharmacy, pick up date/time, and comments
 *
 */
public class MedRefillActivity extends TitledMyChartActivity implements TimePickerDialogFragment.OnTimeSetListener,
		DatePickerDialogFragment.OnDateSetListener {

	/**
	 * The shared medication list from AppConfig. Selected IDs are resolved against it with
	 * MedicationFinder, and mergeMedications updates its entries in place and stores the list
	 * back.
	 */
	private ArrayList<Medication> medications;
	/**
	 * IDs chosen for refill, read from the "MedicationIDsList" extra. refillComments is read with
	 * the same running index in populateMedicationTable and buildRefillRequest, so the two lists
	 * are matched by position.
	 */
	private ArrayList<String> medicationIds;
	private ArrayList<Pharmacy> pharmacies;
	/**
	 * The pharmacies that offer the current delivery method, rebuilt by filterPharmacies. Once it
	 * is non-null, selectedPharmacyIndex points into this list rather than into pharmacies, which
	 * is why several reads fall back to pharmacies only while it is null.
	 */
	private ArrayList<Pharmacy> visiblePharmacies;
	/**
	 * One entry per delivery type found across the loaded pharmacies, sorted by type.
	 * collectDeliveryMethods fills it and only appends to it.
	 */
	private ArrayList<DeliveryMethod> deliveryMethods;
	private PharmacyListAdapter pharmacyAdapter;
	private DeliveryMethodAdapter deliveryMethodAdapter;

	/**
	 * Amounts and per-order prices from the refill payment information call. It stays null until
	 * that call answers, and while it is null isPaymentNeeded returns false and the Mail/Courier
	 * branch of applyDeliveryType shows no payment rows.
	 */
	private MedRefillPaymentInfoResponse paymentInfo;

	/**
	 * -1 means no pharmacy is selected. Every read through visiblePharmacies.get or pharmacies.get
	 * either checks for -1 first or is reached only after a selection exists.
	 */
	private int selectedPharmacyIndex;
	/**
	 * Starts as black and is replaced by the theme's tint in setupViews before bindViews paints
	 * the views with it.
	 */
	private int tintColor = Color.BLACK;
	/**
	 * Formatted date and time strings that buildRefillRequest sends as the Date and Time elements.
	 * They are empty strings until a pickup date is chosen.
	 */
	private String pickupDateText;
    private String pickupTimeText;
    /**
     * The chosen pickup moment. It is kept across recreation as epoch milliseconds under
     * "PickupDateTime".
     */
    private Date pickupDate;
    /**
     * Working calendar shared by the date and time pickers. onDateSet creates it and onTimeSet
     * adds the hour and minute, so the time picker can only follow a date pick.
     */
    private Calendar pickupCalendar;
    /**
     * Both feature flags are read once, when the activity object is constructed.
     */
    private final boolean directRefillEnabled = AppConfig.isFeatureAvailable("MEDSDIRECTREFILL");
    private final boolean medLevelComments = AppConfig.isFeatureEnabled(AuthenticateResponse.PatientAction.MED_LEVEL_COMMENTS);

	/**
	 * Per-medication comments from the "RefillCommentsList" extra, aligned by position with
	 * medicationIds.
	 */
	private ArrayList<String> refillComments;

	private EditText commentsEditText;

    private String headerText;

    /**
     * Set once pharmacies are loaded or restored. isDataLoaded reports it, and saveInstanceData
     * writes the pharmacy state only while it is true.
     */
    private boolean pharmacyDataLoaded;
    /**
     * From the pharmacies response. When true, the page stays usable with zero pharmacies,
     * collectDeliveryMethods adds a Pickup method, and the pharmacy dialog may offer free-text
     * entry.
     */
    private boolean allowFreeTextPharmacy;
    private boolean pickupTimeEnabled;
    private DeliveryMethod selectedDeliveryMethod;
    /**
     * Set by applyDeliveryType. While true, validateRequest skips the delivery-method and payment
     * checks, and isPaymentNeeded returns false.
     */
    private boolean isPickup;
    /**
     * True when the user kept a date but cleared the time. refreshPickupDisplay then shows only
     * the date.
     */
    private boolean pickupDateOnly;
    private TextView medsHeaderView;
    private TextView optionsHeaderView;
    private TextView pharmacyNameView;
    /**
     * The default locale before any picker runs. launchDatePicker and launchTimePicker switch the
     * default to the app locale, and the dismissal handlers put this one back.
     */
    private Locale originalLocale;
    private TextView pickupTimeView;
	private View loadingView;
	private View bodyView;
	private TableLayout medsTable;
	private RelativeLayout paymentMethodLayout;
	private RelativeLayout pickupTimeLayout;
	private RelativeLayout deliveryMethodLayout;
	private RelativeLayout paymentAmountLayout;
	private TextView paymentMethodView;
    private TextView paymentAmountView;
	private TextView deliveryMethodView;
	private CustomButton requestButton;
    /**
     * Built again on every selectPharmacyList call. In contrast, deliveryMethodDialog is built
     * once and reused.
     */
    private AlertDialog pharmacyDialog;
	private AlertDialog deliveryMethodDialog;
	private View deliveryMethodSeparator;

	private MedicationRefillResponse refillResponse;
	/**
	 * The card the refill is paid with. It comes from the card list returned by
	 * BillPaymentActivity or from the web payment result.
	 */
	private CreditCard selectedCard;
	/**
	 * These four fields mirror the extras exchanged with BillPaymentActivity, so reopening it
	 * resumes the same card choice. An index of -1 means no saved card is picked.
	 */
	private CreditCardsAndSettings creditCardsAndSettings;
	private String securityCode;
	private int savedCardCount;
	private int selectedCardIndex = -1;
	/**
	 * Set only when the chosen delivery method offers exactly one payment category. It is cleared
	 * by resetPaymentSelection.
	 */
	private Category selectedPaymentCategory;
	private View paymentAmountSeparator;
	private View paymentMethodSeparator;
	private View pickupTimeSeparator;
	/**
	 * Recomputed in setDeliveryMethod from the total amount. validateRequest asks for a card only
	 * while it is true.
	 */
	private boolean paymentRequired;

	/**
	 * Tells a picker's dismissal handler whether another picker is about to open. CANCEL is the
	 * idle value.
	 */
	private DialogState dialogState = DialogState.CANCEL;

	/**
	 * Reports whether pharmacy data is present, either loaded by the service call or restored from
	 * saved state.
	 */
	@Override
	protected boolean isDataLoaded() { return pharmacyDataLoaded; }

	/**
	 * No object is retained across recreation. State survives only through saveInstanceData and
	 * restoreInstanceData.
	 */
	@Override
	protected Object getRetainedData() {
		return null;
	}

	@Override
	protected boolean restoreRetainedData(Object retained) {
		return false;
	}

	@Override
	protected boolean hasRetainedData() {
		return false;
	}

	/**
	 * Reads the medication list and the intent extras. The extras bundle must carry both the ID
	 * list and the comment list, because later code indexes into both.
	 */
	@Override
	public void initialize(Bundle savedInstanceState) {
		super.initialize(savedInstanceState);

		// -1 and empty strings are the "nothing chosen" values that validateRequest and
		// buildRefillRequest test for or send as they are.
		selectedPharmacyIndex = -1;
		pickupDateText = "";
		pickupTimeText = "";
		medications = AppConfig.getMedications();
		Bundle bundle = getIntent().getExtras();
		medicationIds = bundle.getStringArrayList("MedicationIDsList");
		refillComments = bundle.getStringArrayList("RefillCommentsList");

		// Captured before any picker changes the default locale.
		originalLocale = Locale.getDefault();
	}

	@Override
    protected void restoreInstanceData(Bundle savedInstanceState) {
        // The pharmacy keys are written only after loading, so a present list also means the flags
        // and the visible and delivery lists were saved together. Finding it sets
        // pharmacyDataLoaded.
        ArrayList<Pharmacy> parcelList = savedInstanceState.getParcelableArrayList("ParcelPharmacyList");
		if(parcelList != null) { 
			pharmacies = parcelList;
	        selectedPharmacyIndex = savedInstanceState.getInt("SelectedPharmacyIndex"); 
	        allowFreeTextPharmacy = savedInstanceState.getBoolean("AllowFreeTextPharmacy");
	        pickupTimeEnabled = savedInstanceState.getBoolean("PickupTimeEnabled");
			pharmacyDataLoaded = true;
			visiblePharmacies = savedInstanceState.getParcelableArrayList("ParcelVisiblePharmacyList");
			deliveryMethods = savedInstanceState.getParcelableArrayList("ParcelSupportedDeliveryMethods");
	    }

		// getLong returns 0 when the key is absent, so 0 is read as "no pickup date".
		long pickupDateLong = savedInstanceState.getLong("PickupDateTime");
		if (pickupDateLong != 0){
			pickupDate = new Date(pickupDateLong);
		}

		// The key must match the one used in saveInstanceData.
		Parcelable tempParcel = savedInstanceState.getParcelable(".medications.MedRefillActivity#selectedDeliveryMethod");
		// The value comes back as a plain Parcelable, so it is type-checked before the cast.
		if(tempParcel != null && tempParcel instanceof DeliveryMethod) {
			selectedDeliveryMethod = (DeliveryMethod)tempParcel;
		}
    }
    
    @Override
    protected void saveInstanceData(Bundle outState) {
    	// Pharmacy state is written only once loaded, which matches the null check in
    	// restoreInstanceData.
    	if(pharmacyDataLoaded){
    		outState.putParcelableArrayList("ParcelPharmacyList", pharmacies);
    		outState.putInt("SelectedPharmacyIndex", selectedPharmacyIndex);
    		outState.putBoolean("AllowFreeTextPharmacy", allowFreeTextPharmacy);
    		outState.putBoolean("PickupTimeEnabled", pickupTimeEnabled);
    		outState.putParcelableArrayList("ParcelVisiblePharmacyList", visiblePharmacies);
    		outState.putParcelableArrayList("ParcelSupportedDeliveryMethods", deliveryMethods);
		}

		if (pickupDate != null){
			outState.putLong("PickupDateTime", pickupDate.getTime());
		}

		if (selectedDeliveryMethod != null){
			outState.putParcelable(".medications.MedRefillActivity#selectedDeliveryMethod", selectedDeliveryMethod);
		}
	}

	/**
	 * Sets up the views of this page.
	 */
	@Override
	protected void setupViews() {
    	// The tint color must be read before bindViews, because bindViews applies tintColor to the
    	// header, name, time and payment views.
    	setTitle(AccessErrorHelper.resolveString(this, 
        		AccessErrorHelper.AccessErrorType.RX_REFILL_DETAILS_HEADER));
    	
    	// Obtain color settings from IPETheme.
    	IPETheme theme = ContextProvider.getThemeForCurrentOrganization();
    	if (theme != null) {
    		tintColor = theme.getBrandedColor(this, IPETheme.BrandedColor.TINT_COLOR);
    	}

    	bindViews();

	    // Comments are capped at 500 characters, with a message naming the limit, and are also
	    // passed through the character-set filter.
	    commentsEditText.setFilters(new InputFilter[] {
                new TextLengthInputFilter(
						this, 500, getString(R.string.wp_medicationrefill_refillCommentsMaxlength, String.valueOf(500))),
                new CharacterSetInputFilter(this)
        });

        //Show delivery method selection if direct refill enabled
        if (directRefillEnabled) {
            deliveryMethodLayout.setVisibility(View.VISIBLE);
            deliveryMethodSeparator.setVisibility(View.VISIBLE);
        }

        // With medication-level comments the shared box is hidden and the per-medication comments
        // appear in the table instead. buildRefillRequest still reads this box for the Comments
        // element.
        if (medLevelComments) {
            commentsEditText.setVisibility(View.GONE);
        }
        else {
            commentsEditText.setVisibility(View.VISIBLE);
        }

		// The first table has no prices because paymentInfo is not loaded yet.
		// refreshPickupDisplay hides the pickup row when direct refill is off.
		populateMedicationTable(false);
		refreshPickupDisplay();
    }

	/**
	 * Finds the views of this page and applies the organization's colors to them.
	 */
	private void bindViews() {
		// The optional views are null-checked before styling. medsTable, requestButton,
		// loadingView and bodyView are used without checks, so the layout must contain them.
		IPETheme theme = ContextProvider.getThemeForCurrentOrganization();
		// Without a theme the views are still bound, on a white background.
		int backgroundColor = theme == null ? Color.WHITE : theme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR);
		findViewById(R.id.medicationRefillRoot).setBackgroundColor(backgroundColor);

		medsHeaderView = findViewById(R.id.medicationrefill_medsheader);
		if (medsHeaderView != null) {
			medsHeaderView.setBackgroundColor(backgroundColor);
			medsHeaderView.setTextColor(tintColor);
		}

		optionsHeaderView = findViewById(R.id.medicationrefill_optionsheader);
		if (optionsHeaderView != null) {
			optionsHeaderView.setBackgroundColor(backgroundColor);
			optionsHeaderView.setTextColor(tintColor);
		}

		loadingView = findViewById(R.id.medicationrefill_loading);
		medsTable = findViewById(R.id.medicationrefill_medsTable);

		pharmacyNameView = findViewById(R.id.medicationrefill_pharmacyName);
		if (pharmacyNameView != null) {
			pharmacyNameView.setTextColor(tintColor);
		}

		pickupTimeView = findViewById(R.id.medicationrefill_refillPickupTime);
		if (pickupTimeView != null) {
			pickupTimeView.setTextColor(tintColor);
		}

		commentsEditText = findViewById(R.id.medicationrefill_comments);

		// A tap goes through refillRequest, which validates with alerts before anything is sent.
		requestButton = findViewById(R.id.medicationrefill_requestButton);
		requestButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				refillRequest(view);
			}
		});

		bodyView = findViewById(R.id.medicationrefill_body);

		paymentMethodView = findViewById(R.id.medicationrefill_paymentMethodName);
		if (paymentMethodView != null) {
			paymentMethodView.setTextColor(tintColor);
		}

		paymentAmountView = findViewById(R.id.medicationrefill_paymentAmount);
		deliveryMethodView = findViewById(R.id.medicationrefill_refillDeliveryMethod);
		paymentMethodLayout = findViewById(R.id.medicationrefill_selectPaymentMethod);
		pickupTimeLayout = findViewById(R.id.medicationrefill_selectPickupTime);
		deliveryMethodLayout = findViewById(R.id.medicationrefill_selectDeliveryMethod);
		paymentAmountLayout = findViewById(R.id.medicationrefill_paymentAmountLayout);

		if (paymentAmountView != null) {
			paymentAmountView.setTextColor(tintColor);
		}

		deliveryMethodSeparator = findViewById(R.id.medicationrefill_rowSeparatorDeliveryMethod);
		paymentAmountSeparator = findViewById(R.id.medicationrefill_rowSeparatorPaymentAmount);
		paymentMethodSeparator = findViewById(R.id.medicationrefill_rowSeparatorPaymentMethod);
		pickupTimeSeparator = findViewById(R.id.medicationrefill_rowSeparatorPickupTime);
	}

	/**
	 * Starts the pharmacies request, which swaps the body for the loading view until
	 * handlePreferredPharmacies runs.
	 */
	@Override
	protected void loadData() {
    	// show the spinner while we wait for a latest preferred pharmacies call to return data
    	requestPreferredPharmacies();
    }

	/**
	 * Responsible for updating the display based on the state of this activity.
	 */
	@Override
    protected void updateDisplay() {
        // Before data arrives only the final button validation runs. Once loaded, an empty
        // pharmacy list without free text replaces the request controls with a message, because no
        // refill can be sent.
        if (pharmacyDataLoaded) {
        	if (pharmacies.size() == 0 && !allowFreeTextPharmacy) { // no pharmacies, can't refill
            	TextView pharmaciesEmptyView = findViewById(R.id.medicationrefill_pharmaciesEmpty);
            	pharmaciesEmptyView.setText(AccessErrorHelper.resolveString(this,
            			AccessErrorHelper.AccessErrorType.RX_REFILL_NO_AVAILABLE_PHARMACIES));
            	pharmaciesEmptyView.setVisibility(View.VISIBLE);
            	
            	findViewById(R.id.medicationrefill_requestView).setVisibility(View.GONE);
            	requestButton.setVisibility(View.GONE);
            }
            else {
                // The index points into visiblePharmacies once it exists, and into pharmacies
                // before filterPharmacies has built it.
                if (selectedPharmacyIndex != -1) { // a pharmacy has been selected
                    Pharmacy pharmacyObj = (visiblePharmacies != null)
                            ? visiblePharmacies.get(selectedPharmacyIndex)
                            : pharmacies.get(selectedPharmacyIndex);

	                setStyledText(pharmacyNameView, pharmacyObj.getName());
                    if(pharmacies.size() == 0 && !allowFreeTextPharmacy) {
	                    pharmacyNameView.setTextColor(ColorUtil.getColor(this, R.color.wp_SubtleTextColor));
                    }
                    // Re-applies any stored card choice so the payment label matches the selected
                    // card.
                    if (creditCardsAndSettings != null) {
                        setCreditCardSelection(creditCardsAndSettings, selectedCardIndex, savedCardCount, securityCode);
                    }
                }
                else { // no pharmacy has been selected, disable request button
                	setRequestButtonEnabled(false);
                }

                // A kept delivery method goes through setDeliveryMethod again, which refilters the
                // pharmacies and may fetch payment information. The pickup date is shown again
                // only for Pickup.
                if (selectedDeliveryMethod!= null) {
                    setDeliveryMethod(selectedDeliveryMethod);
					if (selectedDeliveryMethod.getType() == DeliveryMethod.Type.Pickup
							&& pickupDate != null) {
						setPickupDateTime(pickupDate);
					}
                }
            }
        }

        // Runs on every path, so the button state always reflects the current input.
        setRequestButtonEnabled(validateRequest(false));
    }
    
    @Override
    protected int getContentLayout() {
        return R.layout.wp_med_refill;
    }

	/**
	 * Resets the user input pick up date and clears the text next to the button.
	 */
    public void clearPickupDateTime() {
    	// Also drops pickupCalendar, so the next time pick has to start from a new date pick.
    	pickupDate = null;
    	pickupDateText = "";
    	pickupTimeText = "";
    	pickupCalendar = null;
    	setStyledText(pickupTimeView, R.string.wp_medicationrefill_notimeselect);
    }
    
    /**
     * Performs validation, then attempts to submit the med refill request
     */
    public void refillRequest(View view) {
    	// hide the keyboard if it was previously displayed
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        // The keyboard is hidden before validation, so an alert shown by validateRequest(true) is
        // not covered by it.
        imm.hideSoftInputFromWindow(commentsEditText.getWindowToken(), 0);
        
        if (validateRequest(true)) {
        	submitRefill();
        }
    }

	/**
	 * Runs only when there are at least two methods. With one method, setupDeliveryMethods fixes
	 * it and shows it in a subtle color. The dialog is built on first use with the position of the
	 * current method as its selected row (-1 when none), and later picks update that position in
	 * the click handler.
	 */
	public void selectDeliveryMethod(View view) {
		if (deliveryMethods != null
				&& deliveryMethods.size() > 1) {
			if (deliveryMethodDialog==null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				View deliveryMethodListView = getLayoutInflater().inflate(R.layout.wp_simple_list, null);
				builder.setInverseBackgroundForced(true);
				builder.setTitle(R.string.wp_medicationrefill_deliveryMethod);
				deliveryMethodAdapter = new DeliveryMethodAdapter(
						this,
						deliveryMethods,
						(headerText==null)?"":headerText,
						deliveryMethods.indexOf(selectedDeliveryMethod));
				ListView list = deliveryMethodListView.findViewById(R.id.Simple_List);
				list.setAdapter(deliveryMethodAdapter);
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Updates the highlighted row, applies the method, which refilters
						// pharmacies and payment rows, and closes the dialog.
						DeliveryMethod item = (DeliveryMethod) deliveryMethodAdapter.getItem(position);
						deliveryMethodAdapter.setSelectedPosition(position);
						setDeliveryMethod(item);
						deliveryMethodDialog.dismiss();
					}
				});
				builder.setView(deliveryMethodListView);
				deliveryMethodDialog = builder.create();
			}
			// Refreshes the reused dialog's rows before each show, so the selected position set by
			// an earlier pick is drawn.
			deliveryMethodAdapter.notifyDataSetChanged();
			deliveryMethodDialog.show();
		}
	}

	/**
	 * Payment needs a delivery method and a pharmacy first, and each missing one gets its own
	 * alert. A method with no payment categories opens nothing.
	 */
	public void selectPaymentMethod(View view){

		if (selectedDeliveryMethod==null) {
			showErrorAlert(R.string.wp_medicationrefill_deliveryMethodRequired);
			return;
		}

		if (selectedPharmacyIndex == -1) {
			showErrorAlert(R.string.wp_medicationrefill_pharmacyRequired);
			return;
		}

		if (selectedDeliveryMethod.getPaymentCategories() == null) {
			return;
		}

		openPaymentMethod();
	}

    /**
     * Shows a dialog with the list of pharmacies to choose from.
     */
    public void selectPharmacyList(View view) {
    	// The dialog opens only when there is something to choose or free text is allowed.
    	// Portrait is locked while it is open and released in the dismiss listener.
    	if (this.pharmacies.size() > 0
				|| this.allowFreeTextPharmacy) {
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		View medPharmacyListView = getLayoutInflater().inflate(R.layout.wp_med_pharmacy_list, null);
            builder.setInverseBackgroundForced(true);
            
            builder.setTitle(R.string.wp_medicationrefill_pharmacyselect);
			//populate visiblePharmacies array if it is null or empty, and update selectedPharmacyIndex
			if (visiblePharmacies == null || visiblePharmacies.isEmpty()) {
				filterPharmacies(selectedDeliveryMethod);
			}

			boolean allowFreeTextEntry;
			// With direct refill, free-text entry is offered only while Pickup is the applied
			// type, since isPickup is set only by applyDeliveryType(Pickup).
			if (directRefillEnabled) {
				allowFreeTextEntry = allowFreeTextPharmacy && isPickup;
			}
			else {
				allowFreeTextEntry = allowFreeTextPharmacy;
			}

			pharmacyAdapter = new PharmacyListAdapter(
					this, R.layout.wp_med_pharmacy_row, visiblePharmacies, selectedPharmacyIndex, allowFreeTextEntry);
			
			ListView list = medPharmacyListView.findViewById(R.id.medicationpharmacylist_list);
			list.setAdapter(pharmacyAdapter);
			list.setItemsCanFocus(true);
			
        	// Scrolls the list so the current selection starts at the top.
        	list.setSelectionFromTop(selectedPharmacyIndex, 0);
        	
    		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		            // The adapter's highlight is updated first, so getSelection below reads the
		            // tapped row.
		            pharmacyAdapter.setSelection(position);
		            pharmacyAdapter.notifyDataSetChanged();

		            // if a pharmacy is selected
					if (position < visiblePharmacies.size()) {
						// Positions at or past the list size belong to the adapter's extra rows
						// and leave the dialog open. A tapped pharmacy is applied only when it
						// differs from the current one, since setSelectedPharmacy may start a
						// payment information call.
						if (selectedPharmacyIndex != pharmacyAdapter.getSelection()) {
							setSelectedPharmacy(pharmacyAdapter.getSelection(), pharmacyAdapter.getEnteredPharmacy());
							pharmacyAdapter.resetInput();
						}
			        	
						// close the dialog
						pharmacyDialog.dismiss();

						// Runs after dismissing: it shows the pharmacy name and re-applies the
						// delivery type's rows for the selected pharmacy.
						refreshPharmacyAndDelivery();
					}
				}
			});
            // Once a touch scroll starts, a focused text field is unfocused, so a row that scrolls
            // away does not keep input focus.
            list.setOnScrollListener(new AbsListView.OnScrollListener() {
				// clear the focus from rows that scroll out of view
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
						// if a view on the screen has focus, clear it
						View currentFocus = getCurrentFocus();
						if (currentFocus != null && currentFocus instanceof EditText) {
							currentFocus.clearFocus();
						}
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// Do nothing
				}
			});
            
            //Set up the confirm button with listener
			builder.setPositiveButton(R.string.wp_generic_done, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   // finishInput commits any typed pharmacy before the adapter is asked
			        	   // for it. A typed entry is applied even when the selected row did not
			        	   // change.
			        	   pharmacyAdapter.finishInput();
			        	   
			        	   if (pharmacyAdapter.hasEnteredPharmacy() || selectedPharmacyIndex != pharmacyAdapter.getSelection()) {
			        			setSelectedPharmacy(pharmacyAdapter.getSelection(), pharmacyAdapter.getEnteredPharmacy());
				        	   pharmacyAdapter.resetInput();
			        	   }

			        	   pharmacyDialog.dismiss();
			           }
			       })
			       .setNegativeButton(R.string.wp_generic_cancel, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   // Cancel discards any typed pharmacy and keeps the earlier selection.
			        	   pharmacyAdapter.resetInput();
			        	   pharmacyDialog.dismiss();
			           }
			       });
			
			builder.setView(medPharmacyListView);
			
			pharmacyDialog = builder.create();
			// The dismiss listener runs for every way the dialog closes (Done, Cancel, a row tap
			// or back), so orientation is always unlocked.
			pharmacyDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {				
				@Override
				public void onDismiss(DialogInterface dialog) {
					pharmacyAdapter.onDialogDismissed();
					// return the Activity's orientation to sensor-based rotation
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}
			});
			
			pharmacyAdapter.notifyDataSetChanged();
			
			pharmacyDialog.show();
			// Cleared after show so the text field inside the list can take focus and bring up the
			// soft keyboard.
			pharmacyDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    	}
    }

	/**
	 * Opens a date picker dialogfragment which eventually opens a time picker, and sets the selected time and date variables
	 * @param view The view that triggered this. Not used.
	 */
    public void selectPickupDateTime(View view) {
    	// A pharmacy is required because launchDatePicker reads its name and hours from
    	// visiblePharmacies for the picker message.
    	if (selectedPharmacyIndex == -1) {
    		showErrorAlert(R.string.wp_medicationrefill_pharmacyRequired);
    		return;
    	}

    	launchDatePicker(false);
    }

    private void setupPharmacySelection(Pharmacy pharmacy) {
        // Without direct refill the delivery row is hidden and all payment state is reset, which
        // also hides the pickup-time row.
        if (directRefillEnabled) {
            setupDeliveryMethods(pharmacy);
        }
        else {
            deliveryMethodLayout.setVisibility(View.GONE);
            deliveryMethodSeparator.setVisibility(View.GONE);
            selectedDeliveryMethod = null;
			resetPaymentSelection();
        }
    }

    /**
     * This function validates all input fields for submitting a med refill request. If alert param is true then alerts are shown to indicate
     * the problem when the validation fails.
     * @param alert Whether to show an alert when validation fails.
     * @return Whether the request is valid.
     */
    private boolean validateRequest(boolean alert) {
    	// check that at least 1 medication is selected
    	int errorMsg = -1;
    	// The checks run in order: medications present, pharmacy chosen, then (with direct refill)
    	// a delivery method unless Pickup, and a card when the method takes payment and
    	// paymentRequired is set. The first failure decides the message. The card check is reached
    	// only with a non-null method, or with isPickup true where !isPickup stops it, so
    	// getPaymentCategories is never called on null.
    	if (medicationIds.size() == 0) {
    		errorMsg = R.string.wp_medicationrefill_noMedsSelected;
    	} else {
            // check that a pharmacy is selected
            if (selectedPharmacyIndex == -1) {
                errorMsg = R.string.wp_medicationrefill_pharmacyRequired;
            } else {
                if (directRefillEnabled) {
                    if (selectedDeliveryMethod == null && !isPickup) {
                        errorMsg = R.string.wp_medicationrefill_deliveryMethodRequired;
                    } else if (selectedCard == null && !isPickup
							&& selectedDeliveryMethod.getPaymentCategories() != null && paymentRequired) {
                        errorMsg = R.string.wp_medicationrefill_paymentMethodRequired;
                    }
                }
            }
        }
    	
    	// -1 is the "no error" value, because string resource IDs are positive. The button state
    	// is set here as a side effect on both outcomes.
    	if (errorMsg != -1) {
        	if(alert) {
    			showErrorAlert(errorMsg);
    		}
    		setRequestButtonEnabled(false);
    		return false;
        }
    	
		setRequestButtonEnabled(true);
		return true;
    }

    /**
     * Compares the total amount when checkingTotal is true and the authorization amount otherwise.
     * Example: an authorization of 25.00 with a total of 0 gives true for false and false for
     * true.
     */
    private boolean isPaymentNeeded(boolean checkingTotal) {
        if (paymentInfo == null) {
            return false;
        }

        BigDecimal amount = checkingTotal ? paymentInfo.getTotalAmount() : paymentInfo.getAuthorizationAmount();
        // Payment is needed only for non-pickup delivery with a chosen payment category and a
        // positive amount.
        return !isPickup
                && selectedPaymentCategory != null
				&& amount.compareTo(BigDecimal.ZERO) > 0;
    }

    /**
     * Shows exactly one of the loading view and the page body.
     */
    private void setLoadingVisible(boolean visible) {
		if (visible) {
			loadingView.setVisibility(View.VISIBLE);
			bodyView.setVisibility(View.GONE);
		}
		else {
			loadingView.setVisibility(View.GONE);
			bodyView.setVisibility(View.VISIBLE);
		}
	}

    /**
     * Rebuilds the table from scratch. The priced path lists paymentInfo's orders and the plain
     * path lists medicationIds, and both match comments by position, so the i-th row takes the
     * i-th entry of refillComments.
     */
    private void populateMedicationTable(boolean includePrice) {
        LayoutInflater inflater = getLayoutInflater();
        medsTable.removeAllViews();

        if (paymentInfo != null && includePrice) {
            ArrayList<MedRefillOrder> orders = paymentInfo.getOrders();
            if (orders != null) {
                int index = 0;
                // The price column is filled only when at least one order has a price. Then an
                // order without a price shows the "no amount" text, and when no order has a price
                // the price cell is left as inflated.
                boolean pricePresent = false;
                for (MedRefillOrder order : orders) {
                    if (order.getPrice() != null) {
                        pricePresent = true;
                        break;
                    }
                }

                for (MedRefillOrder order : orders) {
                    // Each order is matched back to a local medication by its order ID to get the
                    // display names.
                    Medication med = MedicationFinder.find(order.getOrderId(), medications);

                    TableRow row = (TableRow) inflater.inflate(R.layout.wp_med_name_with_price, medsTable, false);
                    TextView medName = row.findViewById(R.id.medname);
                    TextView commonName = row.findViewById(R.id.medcommonname);
                    TextView medPrice = row.findViewById(R.id.medprice);
					setStyledText(medName, MedicationText.medicationName(med, this));

	                // retrieve and populate comment
                    TextView commentView = row.findViewById(R.id.medcomment);
                    String comment = refillComments.get(index++);
                    if (StringChecks.isNullOrEmpty(comment)) {
                        commentView.setVisibility(View.GONE);
                    } else {
						setStyledText(commentView, getString(R.string.wp_medicationrefill_commentText, comment));
                        commentView.setTypeface(null, Typeface.ITALIC);
                        commentView.setVisibility(View.VISIBLE);
                    }

	                String commonNameText = MedicationText.commonName(med, this);
	                if (!StringUtils.isNullOrWhiteSpace(commonNameText)) {
						commonName.setVisibility(View.VISIBLE);
		                setStyledText(commonName, commonNameText);
	                }
	                else {
						commonName.setVisibility(View.GONE);
	                }

                	if (pricePresent) {
                    	if (order.getPrice() != null) {
                			setStyledText(medPrice, CurrencyFormatter.format(order.getPrice()));
                		} else {
                			setStyledText(medPrice, getString(R.string.wp_billing_accountsummarynoamount));
                		}
                	}

                    medsTable.addView(row);
                }
            }
        } else {
            // Same row layout as the priced path, but without the price cell.
            int index = 0;
            for (String medId : medicationIds) {
                Medication med = MedicationFinder.find(medId, medications);

                TableRow row = (TableRow) inflater.inflate(R.layout.wp_med_name_with_price, medsTable, false);
                TextView medName = row.findViewById(R.id.medname);
                TextView commonName = row.findViewById(R.id.medcommonname);
				setStyledText(medName, MedicationText.medicationName(med, this));

                // retrieve and populate comment
                TextView commentView = row.findViewById(R.id.medcomment);
                String comment = refillComments.get(index++);
                if (StringChecks.isNullOrEmpty(comment)) {
                    commentView.setVisibility(View.GONE);
                } else {
					setStyledText(commentView, getString(R.string.wp_medicationrefill_commentText, comment));
                    commentView.setTypeface(null, Typeface.ITALIC);
                    commentView.setVisibility(View.VISIBLE);
                }

                String commonNameText = MedicationText.commonName(med, this);
                if (!StringUtils.isNullOrWhiteSpace(commonNameText)) {
                    commonName.setVisibility(View.VISIBLE);
                	setStyledText(commonName, commonNameText);
                }
                else {
                    commonName.setVisibility(View.GONE);
                }

                medsTable.addView(row);
            }
        }
    }

    /**
     * Enables and disables the request button.
     *
     * @param enabled A boolean that is true if the button should be enabled and false otherwise.
     */
    private void setRequestButtonEnabled(boolean enabled){
        requestButton.setPseudoEnabled(enabled);
	}
    
    /**
     * Rebuilds visiblePharmacies for the given method and keeps the earlier choice selected if it
     * survives. Example: A offers Pickup and B offers Mail and Pickup, and A is selected.
     * Filtering for Mail gives [B], indexOf(A) is -1, and the single-entry rule then selects B at
     * 0.
     */
    private void filterPharmacies(DeliveryMethod deliveryMethod) {
    	Pharmacy currentPharmacy = null;
    	// On the first build the old selection is read from pharmacies, which is what the index
    	// pointed into until now. An existing but empty list carries no selection.
    	if (visiblePharmacies == null) {
    		visiblePharmacies = new ArrayList<>();
    		if (selectedPharmacyIndex != -1) {
    			currentPharmacy = pharmacies.get(selectedPharmacyIndex);
    		}
    	}
    	else if (!visiblePharmacies.isEmpty()) {
    		if (selectedPharmacyIndex != -1) {
    			currentPharmacy = visiblePharmacies.get(selectedPharmacyIndex);
    		}
    		visiblePharmacies.clear();
		}

		for (Pharmacy pharmacy : pharmacies) {
			// With no method, pharmacies offering Pickup are kept. The inner breaks add each
			// pharmacy at most once.
			for (DeliveryMethod pharmacyDeliveryMethod : pharmacy.getDeliveryMethods()){
				if(deliveryMethod != null){
					if(deliveryMethod.getType() == pharmacyDeliveryMethod.getType()){
						visiblePharmacies.add(pharmacy);
						break;
					}
				}
				else if(DeliveryMethod.Type.Pickup == pharmacyDeliveryMethod.getType()){
					visiblePharmacies.add(pharmacy);
					break;
				}
			}
		}

		// indexOf matches by equals, so the old choice keeps its selection at its new position. It
		// becomes -1 when the old choice was filtered out.
		if (currentPharmacy != null) {
			selectedPharmacyIndex = visiblePharmacies.indexOf(currentPharmacy);
		}

        // if only one pharmacy is available, select it
        if (selectedPharmacyIndex == -1
        		&& visiblePharmacies.size() == 1) {
        	selectedPharmacyIndex = 0;
		}
	}
    
    /**
     * Walks the pharmacy's methods in its own order and returns the matching shared entry from
     * deliveryMethods, not the pharmacy's own entry. Returns null when no type matches.
     */
    private DeliveryMethod matchDeliveryMethod(Pharmacy pharmacy){
    	for (DeliveryMethod pharmacyDeliveryMethods : pharmacy.getDeliveryMethods()){
            for (DeliveryMethod deliveryMethod : deliveryMethods){
                if(pharmacyDeliveryMethods.getType() == deliveryMethod.getType()){
                    return deliveryMethod;
                }
            }
    	}
    	return null;
    }

	/**
	 * While a follow-up picker is being opened, the app locale and locked orientation stay in
	 * place for it. Any other dismissal, including after a final choice, restores the original
	 * locale and sensor rotation.
	 */
	@Override
	public void onTimePickerDismissed(boolean timeSet) {
		switch(dialogState) {
			case LAUNCHANOTHERDIALOG:
				dialogState = DialogState.CANCEL;
				break;
			default:
			    //Reset to system default locale and original orientation
			    Locale.setDefault(originalLocale);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                dialogState = DialogState.CANCEL;
				break;
		}
	}

	/**
	 * Handles the date the user picked: reopens the date picker for a past date, otherwise launches the time picker.
	 *
	 * @param year The values of the year.
	 * @param month The values of the month.
	 * @param day The values of the day.
	 * @return Whether the dialog is closing.
	 */
	@Override
	public boolean onDateSet(DatePickerDialogFragment dialog, int year, int month, int day) {

		// Any negative field means the user cleared the date, handled below.
		boolean dateCleared = year < 0 || month < 0 || day < 0;

		if (!dateCleared) {
			// The new calendar keeps the current time of day. Only year, month and day are
			// replaced.
			pickupCalendar = Calendar.getInstance(LocaleUtil.getAppLocale());
			pickupCalendar.set(Calendar.YEAR, year);
			pickupCalendar.set(Calendar.MONTH, month);
			pickupCalendar.set(Calendar.DAY_OF_MONTH, day);
			// today is moved one millisecond before the time DateFormatter.clearTime leaves it at,
			// so a pick that still falls on today is not counted as past.
			Calendar today = Calendar.getInstance(LocaleUtil.getAppLocale());
			DateFormatter.clearTime(today);
			today.add(Calendar.MILLISECOND, -1);
			if (pickupCalendar.before(today)) {
				// Set after launchDatePicker, which resets the state.
				launchDatePicker(true);
				dialogState = DialogState.LAUNCHANOTHERDIALOG;
			}
			else {
			    // The state is set before opening the time picker so the closing date picker's
			    // dismissal keeps the locale and orientation for it.
			    dialogState = DialogState.LAUNCHANOTHERDIALOG;
				launchTimePicker(false);
			}

		}

		// Negative values clear the pickup date/time.
		if (dateCleared) {
            dialogState = DialogState.FINISHED;
			clearPickupDateTime();
		}

		// True in every case, including the past-date relaunch.
		return true;
	}

	@Override
	public void onDatePickerDismissed() {
		// Same rule as onTimePickerDismissed: locale and orientation are restored unless the next
		// picker is already on its way.
		switch(dialogState) {
			case LAUNCHANOTHERDIALOG:
				dialogState = DialogState.CANCEL;
				break;
			default:
			    //Reset to system default locale and original orientation
			    Locale.setDefault(originalLocale);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                dialogState = DialogState.CANCEL;
				break;
		}
	}

	/**
	 * Handles the time the user picked and sets the pick up date/time to be displayed.
	 *
	 * @param hour The chosen hour.
	 * @param minute The chosen minute.
	 * @return Whether the dialog is closing.
	 */
	@Override
	public boolean onTimeSet(TimePickerDialogFragment dialog, int hour, int minute) {
		// Relies on pickupCalendar from the preceding onDateSet. A time before the current moment
		// relaunches the picker with the error message. Example: today's date at a time five
		// minutes ago.
		boolean timeCleared = hour < 0 || minute < 0;
		if (!timeCleared) {
			// Seconds and milliseconds keep the values they had when the date was picked. Only the
			// hour and minute are replaced.
			pickupCalendar.set(Calendar.HOUR_OF_DAY, hour);
			pickupCalendar.set(Calendar.MINUTE, minute);
			if (pickupCalendar.before(Calendar.getInstance(LocaleUtil.getAppLocale()))) {
			    dialogState = DialogState.LAUNCHANOTHERDIALOG;
				launchTimePicker(true);
			}
			else {
                dialogState = DialogState.FINISHED;
				setPickupDateTime(pickupCalendar.getTime());
			}
		}

		// Negative values keep only the chosen date.
		if (timeCleared) {
            // A cleared time keeps the chosen date with the time of day already in pickupCalendar,
            // shown as a date-only label.
            dialogState = DialogState.FINISHED;
			setPickupDateOnly(pickupCalendar.getTime());
		}

		return true;
	}

	private void refreshPharmacyDisplay() {
        // Called by setDeliveryMethod after filterPharmacies, so the index already points into the
        // new visible list and selectedDeliveryMethod is set. When the pharmacy supports that
        // method, either the payment rows are applied or the payment information is fetched, and
        // its response refreshes the page.
        if (selectedPharmacyIndex != -1) {
            Pharmacy selectedPharmacy = visiblePharmacies.get(selectedPharmacyIndex);
            if (isDeliveryMethodAvailable(selectedPharmacy)){
                if (paymentInfo != null) {
                    applyDeliveryType(selectedDeliveryMethod.getType());
                } else {
                    requestPaymentInfo();
                }
            }

            setStyledText(pharmacyNameView, visiblePharmacies.get(selectedPharmacyIndex).getName());
        }
        else {
			// The bold "select" prompt marks that no pharmacy is chosen.
			setStyledText(pharmacyNameView, R.string.wp_medicationrefill_select);
        }
    }

    private void refreshPharmacyAndDelivery() {
        // Callers reach this only with a selected pharmacy. It runs after the payment information
        // arrives and after a pharmacy row is tapped.
        Pharmacy selectedPharmacy = visiblePharmacies.get(selectedPharmacyIndex);
        setStyledText(pharmacyNameView, selectedPharmacy.getName());

        if (selectedDeliveryMethod != null) {
            applyDeliveryType(selectedDeliveryMethod.getType());
        }
    }

    private void refreshPickupDisplay() {
        // With no pickup date the label is left as it is. The formatted texts set here are the
        // ones buildRefillRequest sends.
        if (directRefillEnabled) {
            if (pickupDate != null) {
                pickupDateText = DateFormatter.formatDate(this, pickupDate);

				if (pickupDateOnly) {
					setStyledText(pickupTimeView, pickupDateText);
				}
				else {
					pickupTimeText = DateFormatter.format(this, pickupDate, DateFormatter.Style.TIME);
					setStyledText(pickupTimeView,
                            getString(R.string.wp_medicationrefill_pickupDateTime, pickupDateText, pickupTimeText));
				}
            }
        }
        else {
        	//If direct refill is disabled, then hide the pickup row
            pickupTimeLayout.setVisibility(View.GONE);
        }
    }

	private void resetPaymentSelection() {
		// Hides every payment and pickup row and clears card, category, delivery and pickup flags,
		// so no earlier payment choice can reach the request.
		pickupTimeLayout.setVisibility(View.GONE);
		paymentMethodLayout.setVisibility(View.GONE);
		paymentAmountLayout.setVisibility(View.GONE);
		paymentMethodSeparator.setVisibility(View.GONE);
		paymentAmountSeparator.setVisibility(View.GONE);
		pickupTimeSeparator.setVisibility(View.GONE);

		creditCardsAndSettings = null;
		savedCardCount = 0;
		selectedCardIndex = -1;
		isPickup = false;
		setStyledText(paymentMethodView, R.string.wp_medicationrefill_select);
		selectedDeliveryMethod = null;
		selectedPaymentCategory = null;
		selectedCard = null;
		paymentRequired = false;
		// Re-runs validation only to update the button state.
		validateRequest(false);
	}

	private void requestPaymentInfo() {
		// Needs at least one medication and a chosen pharmacy, because the request names both.
		// Progress is hidden, so the page stays usable while it runs.
		if (medicationIds.size() != 0 && selectedPharmacyIndex != -1) {
			ServiceCallTask mrPaymentInfoCall = new ServiceCallTask<>(this,
					new ResponseCallback<String>() {
						@Override
						public void onResponse(String response) {
							// The parsed response replaces paymentInfo, and
							// refreshPharmacyAndDelivery then re-applies the delivery type so
							// payment rows and prices reflect the new amounts.
							paymentInfo = JsonUtil.parseElement(
									response,
									"RefillPaymentInformationResponse",
									MedRefillPaymentInfoResponse.class);

							refreshPharmacyAndDelivery();
						}

						@Override
						public void onError(ServiceError serviceError) {
							handleServiceError(serviceError, true);
						}
					}

			);

			mrPaymentInfoCall.setServiceVersion(ServiceVersion.MyChart_2012_Service);
			mrPaymentInfoCall.setShowProgress(false);
			mrPaymentInfoCall.postForAccount(
					"medication/refillpaymentinformation",
					buildPaymentInfoRequest(),
					AppConfig.getCurrentAccountIndex());
		}
	}

	/**
	 * Builds the payment-information request with one MedicationForRefill per selected ID, taking
	 * OrderID from the resolved medication, followed by the selected visible pharmacy's ID.
	 */
	private String buildPaymentInfoRequest() {

		StringBuilder stringBuilder = new StringBuilder();

		//OPEN RefillPaymentInformationRequest
		stringBuilder.append(
				JsonUtil.openTag(
						"RefillPaymentInformationRequest",
						ServiceVersion.MyChart_2012_Service));

		//OPEN MedicationOrders
		stringBuilder.append(JsonUtil.openTag("MedicationOrders"));

	    for(String medicationID : medicationIds) {

	    	//Retrieve current medication
	    	Medication medication = MedicationFinder.find(medicationID, medications);

			//OPEN MedicationForRefill
			stringBuilder.append(JsonUtil.openTag(
					"MedicationForRefill",
					ServiceVersion.MyChart_2011_Service));

			//OrderID
			stringBuilder.append(
					JsonUtil.writeElement("OrderID", medication.getId()));

			//CLOSE MedicationForRefill
			stringBuilder.append(JsonUtil.closeTag("MedicationForRefill"));

		}

		//CLOSE MedicationOrders
		stringBuilder.append(JsonUtil.closeTag("MedicationOrders"));

		//PharmacyID
		stringBuilder.append(
				JsonUtil.writeElement("PharmacyID",
						selectedPharmacyIndex != -1
					? visiblePharmacies.get(selectedPharmacyIndex).getId()
					: ""));

		//CLOSE RefillPaymentInformationRequest
		stringBuilder.append(JsonUtil.closeTag("RefillPaymentInformationRequest"));

	    return stringBuilder.toString();
	}

    /**
     * Compares only types. selectedDeliveryMethod must be set, which setDeliveryMethod ensures
     * before refreshPharmacyDisplay calls this.
     */
    private boolean isDeliveryMethodAvailable(Pharmacy pharmacy) {
        for (DeliveryMethod deliveryMethod : pharmacy.getDeliveryMethods()) {
            if (deliveryMethod.getType() == selectedDeliveryMethod.getType()) {
                return true;
            }
        }
        return false;
    }

    /* Builds the body of the refill request. */
    private String buildRefillRequest()
    {
    	// Any exception while building goes to handleServiceError as a ServiceError, and the
    	// method then returns the empty string.
    	String requestStr = "";

    	try {
	        SoapRequest request = new SoapRequest(ServiceVersion.MyChart_2012_Service);
	
	        request.startDocument();
	        request.openElement("MedicationRefill");
	        request.openElement("MedicationsForRefill", ServiceVersion.MyChart_2011_Service);
	
	        // loop over the meds selected for refill and add each one to the request.
	        int index = 0;
	        // Each medication carries its OrderID, LastUpdateInstant and its own comment, taken
	        // from refillComments by position.
	        for(String medicationID : medicationIds) {
	        	//Retrieve current medication
	        	Medication medication = MedicationFinder.find(medicationID, medications);
	
	        	//Open MedicationForRefill
	        	request.openElement("MedicationForRefill", ServiceVersion.MyChart_2011_Service);

	            request.addElement("OrderID", medication.getId(), ServiceVersion.MyChart_2011_Service);
	            request.addElement("LastUpdateInstant", medication.getLastUpdateInstant(), ServiceVersion.MyChart_2011_Service);
	
	            //add comment
	            String currentComment = refillComments.get(index++);
	            // Blank comments are sent as empty elements, so every medication always has a
	            // Comment element.
	            if (StringUtils.isNullOrWhiteSpace(currentComment)){
	                currentComment = "";
	            }
	            request.addElement("Comment", currentComment, ServiceVersion.MyChart_2011_Service);

	            request.closeElement("MedicationForRefill", ServiceVersion.MyChart_2011_Service);
	        }
	
	        request.closeElement("MedicationsForRefill", ServiceVersion.MyChart_2011_Service);
	
         	String selectedPharmacyId = "";
         	String selectedPharmacyName = "";
         	// Without a selection both pharmacy elements are sent empty.
         	if( selectedPharmacyIndex != -1 ) {

         		// Find the selected pharmacy
         		Pharmacy selectedPharmacy = (visiblePharmacies != null)
										? visiblePharmacies.get(selectedPharmacyIndex)
										: pharmacies.get(selectedPharmacyIndex);

     			// use the common pharmacy ID by default
         		selectedPharmacyId = selectedPharmacy.getId();
				// free-text pharmacies are sent without an ID
				if (selectedPharmacy.isFreeText()) {
					selectedPharmacyId = "";
				}

				selectedPharmacyName = selectedPharmacy.getName();
         	}
         	
         	//Add Pharmacy ID and name
         	request.addElement("PharmacyID", selectedPharmacyId, ServiceVersion.MyChart_2011_Service);
         	request.addElement("PharmacyName", selectedPharmacyName, ServiceVersion.MyChart_2011_Service);

            //Add pickup date/time
        	request.addElement("Date", pickupDateText, ServiceVersion.MyChart_2011_Service);
            request.addElement("Time", pickupTimeText, ServiceVersion.MyChart_2011_Service);
			// The shared comment box is read even when medication-level comments hide it.
			request.addElement("Comments",
					commentsEditText.getText().toString(),
					ServiceVersion.MyChart_2011_Service);

            if (directRefillEnabled) {
                // Sends the numeric ID of the chosen type, or the literal "1" when no method is
                // set.
                request.addElement("DeliveryMethod",
						(selectedDeliveryMethod != null)
								? Integer.toString(selectedDeliveryMethod.getType().getID())
								: "1",
						ServiceVersion.MyChart_2011_Service);

                // Payment elements follow the total amount. The confirmation step in submitRefill
                // follows the authorization amount.
                if (isPaymentNeeded(true)) {
                    request.addElement("PaymentMethod", selectedPaymentCategory.getValue(), ServiceVersion.MyChart_2011_Service);
                    request.addElement("Amount", paymentInfo.getTotalAmount().toString());

                    // an ID of -1 marks a card that has not been saved yet
                    if (selectedCard.getId() == -1) {
                        selectedCard.appendTo(request);
                        request.addElement("StoreCard", Boolean.toString(selectedCard.shouldStore()));
                    }
                    else {
                        request.addElement("CardID", Integer.toString(selectedCard.getId()));
                        request.addElement("StoreCard", Boolean.toString(false));
                    }

                    request.addElement("Cvv", securityCode);
                    // Enum ordinals are sent, so reordering RefillWorkflow changes the Workflow
                    // value on the wire.
                    request.addElement("Workflow", Integer.toString(BillingWorkflows.RefillWorkflow.MedRefill.ordinal()));
                    request.addElement("TransactionType", "1");
                }
                else {
                    // Without payment an explicit zero amount is still sent whenever direct refill
                    // is on.
                    request.addElement("Amount", "0");
                }
            }

	
	    	//Close MedicationRefill
	        request.closeElement("MedicationRefill");

			request.endDocument();

	        requestStr = request.toString();
    	} catch (Exception e) {
    		ServiceError serviceError = new ServiceError();

    	    serviceError.setException(e);

    	    handleServiceError(serviceError, false);
    	}

    	return requestStr;
    }

    /**
     * Sends Latest Preferred Pharmacies API request
     */
    private void requestPreferredPharmacies() {
        // The body is hidden until handlePreferredPharmacies or the error handler runs.
        setLoadingVisible(true);
        ServiceCallTask preferredPharmaciesCall = new ServiceCallTask<>( this,
                new ResponseCallback<String>() {
                    @Override
                    public void onResponse(String response) {
                        // call succeeded

                        //Parse response
                        PreferredPharmaciesResponse pharmaciesResponse = JsonUtil.parseElement(
                                response, "PreferredPharmaciesResponse", PreferredPharmaciesResponse.class);

                        //do handling
                        handlePreferredPharmacies(pharmaciesResponse);
                    }

                    @Override
                    public void onError(ServiceError serviceError) {
                        // call failed
                        handleServiceError(serviceError, true);
                    }
                }
        );
		preferredPharmaciesCall.setShowProgress(false);
		PreferredPharmaciesRequest request = new PreferredPharmaciesRequest(medicationIds);
		preferredPharmaciesCall.setServiceVersion(request.getServiceVersion());

		// The request object picks the service version. For one version the medication IDs go in a
		// posted payload, and for the others a plain GET to the request URL is used.
		if (request.getServiceVersion().equals(ServiceVersion.MyChart_2018_Service)) {
			preferredPharmaciesCall.postForAccount(
					request.getUrl(),
					request.getPayload(),
					AppConfig.getCurrentAccountIndex());
		} else {
			preferredPharmaciesCall.getResourceDefault(
					request.getUrl(),
					AppConfig.getCurrentAccountIndex());
		}
    }

	/**
	 * Determines which widgets should be shown on the med refill page after the pharmacy is known,
	 * and sets the layouts/separators for cases where they are not needed.
	 *
	 * @param pharmacy The pharmacy object.
	 */
	private void setupDeliveryMethods(Pharmacy pharmacy) {
		// Three cases: a single method is fixed and shown in a subtle color, several methods with
		// a known pharmacy take the first one that pharmacy offers, and several without a pharmacy
		// take the first sorted method. With no methods the delivery row is hidden and the Pickup
		// layout is applied with a null method.
		if (deliveryMethods != null
				&& !deliveryMethods.isEmpty()) {
			deliveryMethodLayout.setVisibility(View.VISIBLE);
			deliveryMethodSeparator.setVisibility(View.VISIBLE);
			deliveryMethodView.setVisibility(View.VISIBLE);

			if (deliveryMethods.size() == 1) {
				setStyledText(deliveryMethodView,
						MedicationText.deliveryMethodName(this, deliveryMethods.get(0).getType()));
				deliveryMethodView.setTextColor(ColorUtil.getColor(this, R.color.wp_SubtleTextColor));
				selectedDeliveryMethod = deliveryMethods.get(0);
				applyDeliveryType(deliveryMethods.get(0).getType());
			}
			else if (pharmacy != null) {
				selectedDeliveryMethod = matchDeliveryMethod(pharmacy);
				setStyledText(deliveryMethodView,
                        MedicationText.deliveryMethodName(this, selectedDeliveryMethod.getType()));
				deliveryMethodView.setTextColor(ColorUtil.getColor(this, R.color.wp_SubtleTextColor));
				// The later tint color call is the one that takes effect.
				deliveryMethodView.setTextColor(tintColor);
				applyDeliveryType(selectedDeliveryMethod.getType());
			}
			else {
				selectedDeliveryMethod = deliveryMethods.get(0);
				setStyledText(deliveryMethodView,
						MedicationText.deliveryMethodName(this, selectedDeliveryMethod.getType()));
				deliveryMethodView.setTextColor(tintColor);
				applyDeliveryType(selectedDeliveryMethod.getType());
			}
		}
		else {
			deliveryMethodLayout.setVisibility(View.GONE);
			deliveryMethodSeparator.setVisibility(View.GONE);
			selectedDeliveryMethod = null;
			applyDeliveryType(DeliveryMethod.Type.Pickup);
		}
    }

	/**
	 * Sets up the delivery methods to display on the UI.
	 * Removes any possible duplicates of delivery methods.
	 *
	 * @param pharmacies The list of pharmacies that is used to retrieve delivery methods.
	 */
	private void collectDeliveryMethods(List<Pharmacy> pharmacies) {
        // methods holds the types not yet collected, and each type is taken from the first
        // pharmacy offering it. Example: free text on, A offers Mail, B offers Mail and Courier,
        // and payments are disabled. The result is [Pickup] alone, because Mail and Courier are
        // dropped but still struck off, so later pharmacies cannot add them.
        if (deliveryMethods == null) {
            deliveryMethods = new ArrayList<>();
        }

		List<DeliveryMethod.Type> methods = new ArrayList<>(Arrays.asList(DeliveryMethod.Type.values()));
		if (allowFreeTextPharmacy) {
			// Free-text pharmacies are handled as pickup, so a bare Pickup method is added ahead
			// of any pharmacy's own.
			deliveryMethods.add(new DeliveryMethod(DeliveryMethod.Type.Pickup));
			methods.remove(DeliveryMethod.Type.Pickup);
		}

		for (Pharmacy pharmacy : pharmacies) {
            for (DeliveryMethod deliveryMethod : pharmacy.getDeliveryMethods()) {
                if (methods.contains(deliveryMethod.getType())) {
					if (deliveryMethod.getType() == DeliveryMethod.Type.Pickup
                            || !BillingUtil.isPaymentDisabled()) {
						deliveryMethods.add(deliveryMethod);
					}
					methods.remove(deliveryMethod.getType());
                }
                // Stops scanning once every type has been found.
                if (methods.size() == 0) {
                    sortDeliveryMethods();
                    return;
                }
            }

		}

		sortDeliveryMethods();
	}

	private void sortDeliveryMethods() {
		if (deliveryMethods == null) {
			return;
		}

		// Enum compareTo orders by declaration order, so methods appear in the order the Type
		// constants are declared.
		Collections.sort(deliveryMethods, new Comparator<DeliveryMethod>() {
            @Override
            public int compare(DeliveryMethod lhs, DeliveryMethod rhs) {
                return lhs.getType().compareTo(rhs.getType());
            }
        });
	}

	/**
	 * Determines which widgets should be displayed for the given delivery type.
	 *
	 * @param selectedMethod The selected delivery type.
	 */
	private void applyDeliveryType(DeliveryMethod.Type selectedMethod) {
		// Pickup hides the payment rows and shows the pickup-time row only when pickup times are
		// enabled and the selected pharmacy supports them. Mail and Courier hide the pickup row
		// and show payment rows only when the pharmacy's own method has payment categories and the
		// authorization amount is positive.
		switch (selectedMethod) {
			case Pickup:
				paymentMethodLayout.setVisibility(View.GONE);
				paymentMethodSeparator.setVisibility(View.GONE);
				paymentAmountLayout.setVisibility(View.GONE);
				paymentAmountSeparator.setVisibility(View.GONE);

                Pharmacy selectedPharmacy = null;
                if (selectedPharmacyIndex != -1) {
                    // Before filterPharmacies has run, the index points into pharmacies, which is
                    // read only when it is non-empty.
                    selectedPharmacy = (visiblePharmacies != null)
							? visiblePharmacies.get(selectedPharmacyIndex)
							: pharmacies.size() > 0 ? pharmacies.get(selectedPharmacyIndex) : null;
                }

				if (selectedPharmacyIndex != -1
						&& pickupTimeEnabled
						&& selectedPharmacy != null
						&& selectedPharmacy.isPickupTimeAvailable()) {
                    pickupTimeLayout.setVisibility(View.VISIBLE);
                    pickupTimeSeparator.setVisibility(View.VISIBLE);
                }
				else {
                    pickupTimeLayout.setVisibility(View.GONE);
                    pickupTimeSeparator.setVisibility(View.GONE);
				}

                populateMedicationTable(false);
                refreshPickupDisplay();
				// isPickup is set before validating, so the Pickup checks in validateRequest
				// apply.
				isPickup = true;
			    setRequestButtonEnabled(validateRequest(false));
				break;
			case Mail:
			case Courier:
				pickupTimeLayout.setVisibility(View.GONE);
				pickupTimeSeparator.setVisibility(View.GONE);
				isPickup = false;

				// Without a method, payment information or pharmacy, only the plain table is
				// drawn. This is the first-load case, when paymentInfo has not arrived.
				if (selectedDeliveryMethod == null
						|| paymentInfo == null
						|| selectedPharmacyIndex == -1) {
			    	populateMedicationTable(false);
					break;
				}

				// The pharmacy's own entry for the type is used because payment categories are
				// read from it, not from the shared deliveryMethods entry.
				DeliveryMethod deliveryMethod = findDeliveryMethod(
						selectedDeliveryMethod.getType(),
						visiblePharmacies.get(selectedPharmacyIndex));
				List<Category> paymentCategories = deliveryMethod.getPaymentCategories();
                if (paymentCategories == null
						|| paymentCategories.size() <= 0
						|| paymentInfo.getAuthorizationAmount() == null
						|| paymentInfo.getAuthorizationAmount().compareTo(BigDecimal.ZERO) <= 0) {
                    paymentAmountLayout.setVisibility(View.GONE);
                    paymentAmountSeparator.setVisibility(View.GONE);
					paymentMethodLayout.setVisibility(View.GONE);
					paymentMethodSeparator.setVisibility(View.GONE);
		            populateMedicationTable(false);

					setRequestButtonEnabled(true); //No payment required and no pharmacy/pickup time required
				}
				else {
					paymentAmountLayout.setVisibility(View.VISIBLE);
					paymentAmountSeparator.setVisibility(View.VISIBLE);
					setStyledText(paymentAmountView, CurrencyFormatter.format(paymentInfo.getAuthorizationAmount()));

					paymentMethodLayout.setVisibility(View.VISIBLE);
					paymentMethodSeparator.setVisibility(View.VISIBLE);

					// With exactly one category it is chosen automatically, prices are shown and a
					// card becomes required. With several, the earlier category and table stay
					// until the user picks.
					if (paymentCategories.size() == 1) {
						//Only one payment category for this delivery type, so set it
						selectedPaymentCategory = paymentCategories.get(0);
						populateMedicationTable(true);
						paymentRequired = true;
					}
				}

				break;
			default:
				break;
		}
	}

	/**
	 * Switches the default locale to the app locale and locks portrait for the whole picker
	 * sequence, since the dismissal handlers undo both. Resetting dialogState here is why
	 * onDateSet sets LAUNCHANOTHERDIALOG only after calling this. The picker opens on the current
	 * pickupDate, or on today, and only allows future dates.
	 */
	public void launchDatePicker(boolean showError) {
        //Set locale to match the app
        Locale.setDefault(LocaleUtil.getAppLocale());
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        dialogState=DialogState.CANCEL;
        pickupDateOnly = false;

        Pharmacy selectedPharmacy = visiblePharmacies.get(selectedPharmacyIndex);

        // grab the current selection of date information if there is any
        Calendar calendar = Calendar.getInstance(LocaleUtil.getAppLocale());
        if (pickupDate != null) {
           calendar.setTime(pickupDate);
        }
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        CharSequence label = buildPharmacyLabel(selectedPharmacy, showError);

        //The pharmacy name and hours are passed to the date picker as its message.
        DatePickerDialogFragment dialogFragment =
                new DatePickerDialogFragment(year, month, day, DatePickerDialogFragment.DateRange.Future, null);
        dialogFragment.setMessage(label);
        dialogFragment.setPositiveButtonText(getString(R.string.wp_medicationrefill_alert_date_positive));
		dialogFragment.show(getSupportFragmentManager(), "MedRefillActivity#launchDatePicker");
	}

	/**
	 * Responsible for launching the time picker.
	 *
	 * @param showError Whether an error message will appear or not.
	 */
	public void launchTimePicker(boolean showError) {
        //Set locale to match the app
        Locale.setDefault(LocaleUtil.getAppLocale());
        // Needs pickupCalendar from onDateSet. Orientation is left as the date picker locked it.
        // Only future times are allowed when the chosen date is today, and any time on later days.
        Pharmacy selectedPharmacy = visiblePharmacies.get(selectedPharmacyIndex);
        TimePickerDialogFragment.TimeRange boundary = TimePickerDialogFragment.TimeRange.All;
        if (DateFormatter.isToday(pickupCalendar.getTime())) {
            boundary = TimePickerDialogFragment.TimeRange.Future;
        }

        // Opens on the earlier pickup time if there is one, otherwise on the current time.
        Calendar calendar = Calendar.getInstance(LocaleUtil.getAppLocale());
        if (pickupDate != null) {
            calendar.setTime(pickupDate);
        }
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);

		CharSequence label = buildPharmacyLabel(selectedPharmacy, showError);

		//The pharmacy name and hours are passed to the time picker as its message.
		TimePickerDialogFragment dialogFragment =
                TimePickerDialogFragment.newInstance(hour, minute, boundary, null);
		dialogFragment.setMessage(label);
		// The chosen date is shown in relative style as the picker's subtitle.
		String dateText = DateFormatter.format(this, pickupCalendar.getTime(), DateFormatter.Style.RELATIVE);
		dialogFragment.setSubtitle(dateText);
		dialogFragment.show(getSupportFragmentManager(), "MedRefillActivity#launchTimePicker");
	}

	/**
	 * Returns the pharmacy's own entry of the given type, or null when it does not offer it.
	 */
	private DeliveryMethod findDeliveryMethod(DeliveryMethod.Type method, Pharmacy pharmacy) {
		for (DeliveryMethod deliveryMethod : pharmacy.getDeliveryMethods()) {
			if(deliveryMethod.getType() == method) {
				return deliveryMethod;
			}
		}

		return null;
	}

	/**
	 * Creates a CharSequence to be used as a dialog title for the date/time pickers
	 *
	 * @param selectedPharmacy The selected pharmacy object.
	 * @param showError Whether an error was shown or not to decide which message to display.
	 *
	 * @return A charsequence with the desired message to be displayed as title.
	 */
	public CharSequence buildPharmacyLabel(Pharmacy selectedPharmacy, boolean showError) {
        // Builds "name, newline, hours", using the no-hours text when hours are blank.
        final String newlineHack = "\n";

		CharSequence baseLabel = selectedPharmacy.getName() + newlineHack;

        if (!StringUtils.isNullOrWhiteSpace(selectedPharmacy.getHours())) {
            baseLabel = baseLabel + selectedPharmacy.getHours();
        } else {
            baseLabel = baseLabel + getString(R.string.wp_medicationrefill_noPharmacyHour);
        }

        if (StringUtils.isNullOrWhiteSpace(baseLabel)) {
            baseLabel = getString(R.string.wp_medicationrefill_noPharmacyHour);
        }
		CharSequence label = baseLabel;

		// With showError, the label and a bold "pick a future time" message are combined through
		// the past-date format string.
		if (showError) {
			label = SpannableHelper.buildStyledString(this,
                    new String[]{baseLabel.toString(),
                            getString(R.string.wp_datetimepicker_errorPickFuture)},
                    R.string.wp_medicationrefill_datepicker_pastdateselected,
                    new CharacterStyle[][]{null, {new StyleSpan(Typeface.BOLD)}});
		}
		return label;
	}

	@Override
	protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes 1 and 2 match the two startActivityForResult calls in openPaymentMethod.
		// Validation runs afterwards for every result, including cancels.
		switch (requestCode) {
			case 1: // Bill Payment Request
			    if (resultCode == RESULT_OK) {
				    Bundle bundle = data.getExtras();
			    	setCreditCardSelection(
							bundle.getParcelable("CreditCardsAndSettings"),
							bundle.getInt("SelectedCardIndex"),
							bundle.getInt("SavedCardCount"),
							bundle.getString("SecurityCode"));
                }
				break;
			// The web page reports success and the chosen card. The label shows the card type and
			// expiry, with the month parsed and reformatted through the locale's number format, so
			// for example "07" is shown as 7.
			case 2: // Web Bill Payment Request
				if (resultCode == RESULT_OK) {
					Bundle extras = data.getExtras();
					if (extras.getBoolean("success")) {
						selectedCard = extras.getParcelable("SelectedCard");
						NumberFormat numberFormat = LocaleUtil.getNumberFormat();
						CharSequence cardExpirationDate = getString(R.string.wp_billing_creditcardexpirationdate,
								numberFormat.format(Integer.parseInt(selectedCard.getExpirationMonth())),
								selectedCard.getExpirationYear());
						setStyledText(paymentMethodView,
								getString(BillingUtil.getCardTypeNameResId(selectedCard.getCardType().getValue()))
										+ " " + cardExpirationDate);
					}
				}
				break;
			default:
				break;
		}

		setRequestButtonEnabled(validateRequest(false));
	}

    private void setCreditCardSelection(
            CreditCardsAndSettings ccs, int selectedCardIndex, int savedCardCount, String securityCode) {
        // Stores every value so reopening BillPaymentActivity can be given the same state.
        creditCardsAndSettings = ccs;
        this.selectedCardIndex = selectedCardIndex;
        this.savedCardCount = savedCardCount;
        this.securityCode = securityCode;

        // A negative index leaves the earlier selectedCard in place.
        if (selectedCardIndex > -1) {
            selectedCard = ccs.getCreditCards().get(selectedCardIndex);
        }

        if (selectedCard != null) {
			setStyledText(paymentMethodView, getString(R.string.wp_medicationrefill_paymentMethodSelected,
					getString(BillingUtil.getCardTypeNameResId(selectedCard.getCardType().getValue())),
                    selectedCard.getLastFourDigits()));
        }
    }

	private void openPaymentMethod() {
		// The external billing page is used when that feature is on and the web app is available,
		// and it is passed the pharmacy's billing ID and the current card ID, or an empty one.
		// Otherwise the native screen opens only with a positive total and a selected category
		// whose ID is "2".
		Pharmacy pharmacy = visiblePharmacies.get(selectedPharmacyIndex);

		if (AppConfig.isFeatureEnabled(AuthenticateResponse.PatientAction.EXTERNALBILLINGPAGE)
				&& WebAppConfig.isAvailable()) {
			String selectedCardId;
			if (selectedCard != null) {
				selectedCardId = String.valueOf(selectedCard.getId());
			}
			else {
				selectedCardId = "";
			}
			Intent webIntent = WebBillPaymentActivity.createIntent(this, pharmacy.getBillingId(), selectedCardId);
			startActivityForResult(webIntent, 2);
		}
		else if (selectedDeliveryMethod == null
				|| selectedDeliveryMethod.getPaymentCategories() == null
				|| paymentInfo.getTotalAmount().compareTo(BigDecimal.ZERO) <= 0
				|| selectedPaymentCategory == null
				|| !"2".equals(selectedPaymentCategory.getId())) {
			return;
		} else {
				Intent intent = new Intent(this, BillPaymentActivity.class);
				// The context travels as an enum ordinal, so the receiving screen must use the
				// same enum order.
				intent.putExtra("PaymentContext", BillingUtil.PaymentContext.RX_REFILL.ordinal());

				if (paymentInfo.getAuthorizationAmount() != null
						&& paymentInfo.getAuthorizationAmount().compareTo(BigDecimal.ZERO) > 0) {
					intent.putExtra("RefillPaymentInformation", paymentInfo.getAuthorizationAmount());
				}

				if (medicationIds != null && medicationIds.size() > 0) {
					intent.putExtra("RefillMedicationInformation", medicationIds);
				}
				intent.putExtra("SelectedPharmacy", pharmacy);

				// Earlier card state is passed back so the native screen resumes the same choice.
				if (creditCardsAndSettings != null) {
					intent.putExtra("CreditCardsAndSettings", creditCardsAndSettings);
					intent.putExtra("SelectedCardIndex", selectedCardIndex);
					intent.putExtra("SavedCardCount", savedCardCount);
					intent.putExtra("SecurityCode", securityCode);
				}

				startActivityForResult(intent, 1);
			}
	}

	private void setPickupDateTime(Date pickupDate) {
		// The date and time texts formatted here are the exact strings buildRefillRequest sends.
		pickupDateOnly = false;
		this.pickupDate = pickupDate;
		pickupDateText = DateFormatter.formatDate(this, pickupDate);
		pickupTimeText = DateFormatter.format(this, pickupDate, DateFormatter.Style.TIME);
		setStyledText(pickupTimeView,
				getString(R.string.wp_medicationrefill_pickupDateTime, pickupDateText, pickupTimeText));
	}

	private void setPickupDateOnly(Date pickupTime) {
		// Only the date is formatted and shown.
		pickupDateOnly = true;
		pickupDate = pickupTime;
		pickupDateText = DateFormatter.formatDate(this, pickupDate);
		setStyledText(pickupTimeView, pickupDateText);
	}

	private void setDeliveryMethod(DeliveryMethod method) {
		// The method is stored before filtering and refreshing, because refreshPharmacyDisplay and
		// applyDeliveryType read selectedDeliveryMethod. Example: a total of 12.50 makes a card
		// required, and a total of 0 does not. For Pickup or a method without payment categories,
		// paymentRequired keeps its earlier value.
		selectedDeliveryMethod = method;
	    setStyledText(deliveryMethodView, MedicationText.deliveryMethodName(this, method.getType()));
        filterPharmacies(method);
        refreshPharmacyDisplay();

		if ((method.getType() != DeliveryMethod.Type.Pickup)
				&& (method.getPaymentCategories() != null)) {
			paymentRequired = paymentInfo != null
					&& paymentInfo.getTotalAmount() != null
					&& paymentInfo.getTotalAmount().compareTo(BigDecimal.ZERO) > 0;
		}

        applyDeliveryType(method.getType());
		setRequestButtonEnabled(validateRequest(false));
	}

	private void setSelectedPharmacy(int pharmacyIndex, Pharmacy enteredPharmacy) {
		// Handles three cases: no choice clears to the prompt, a free-text pharmacy is shown and
		// enabled at once, and a listed pharmacy either fetches payment information with direct
		// refill or refreshes right away.
		selectedPharmacyIndex = pharmacyIndex;

		if (pharmacyIndex == -1 && enteredPharmacy == null) {
			setStyledText(pharmacyNameView, R.string.wp_medicationrefill_select);
			setRequestButtonEnabled(false);
		}
		else if (enteredPharmacy != null || visiblePharmacies.get(pharmacyIndex).isFreeText()) {
			if (enteredPharmacy != null) {
				// A newly typed pharmacy is appended to both lists and selected as the last
				// visible entry, so it stays in the list for later dialogs.
				pharmacies.add(enteredPharmacy);
				visiblePharmacies.add(enteredPharmacy);
				selectedPharmacyIndex=visiblePharmacies.size()-1;
				pharmacyAdapter.setSelection(selectedPharmacyIndex);
				setStyledText(pharmacyNameView, enteredPharmacy.getName());
			}
			else {
				setStyledText(pharmacyNameView, visiblePharmacies.get(pharmacyIndex).getName());
			}
			setRequestButtonEnabled(true);
		}
		else {
            if (directRefillEnabled) {
                requestPaymentInfo();
            }
            else {
                refreshPharmacyAndDelivery();
                setRequestButtonEnabled(true);
            }
        }
	}

	/**
	 * Plain-text labels always use normal weight, which undoes the bold "select" prompt.
	 */
	private void setStyledText(TextView textView, String content) {
		textView.setTypeface(null, Typeface.NORMAL);
		textView.setText(content);
	}

	/**
	 * Resource labels are bold only for the "select" prompt, so an empty choice stands out.
	 */
	private void setStyledText(TextView textView, int contentResId) {
		if (contentResId == R.string.wp_medicationrefill_select) {
			textView.setTypeface(null, Typeface.BOLD);
		}
		else {
			textView.setTypeface(null, Typeface.NORMAL);
		}
		textView.setText(contentResId);
	}

	private void handlePreferredPharmacies(
			PreferredPharmaciesResponse preferredPharmaciesResponse) {

		// A missing list is treated as empty, so the later size checks work.
		ArrayList<Pharmacy> preferredPharmacies = preferredPharmaciesResponse.getPharmacies();
		if (preferredPharmacies == null) {
			preferredPharmacies = new ArrayList<>(0);
		}

		allowFreeTextPharmacy = preferredPharmaciesResponse.isAllowFreeText();
		pickupTimeEnabled = preferredPharmaciesResponse.isPickupEnabled();

		// When the response asks for it, fill pharmacies from the intent's "FillPharmacies" extra
		// are added in front unless already present by equals. When the response is pickup-only,
		// only those with pickup time available are added. Each one goes to position 0, so fill
		// [F1, F2] before preferred [P] gives [F2, F1, P].
		if (preferredPharmaciesResponse.isIncludeFillPharmacies()) {
			Bundle bundle = getIntent().getExtras();
			pharmacies = bundle.getParcelableArrayList("FillPharmacies");
			for (Pharmacy fillPharmacy : pharmacies) {
				if (!preferredPharmaciesResponse.isPickupOnly()
						|| fillPharmacy.isPickupTimeAvailable()) {
					if (!preferredPharmacies.contains(fillPharmacy)) {
						preferredPharmacies.add(0, fillPharmacy);
					}
				}
			}
		}

		// visiblePharmacies is still null here, so the index chosen below points into pharmacies.
		// The Pickup branch of applyDeliveryType falls back to pharmacies, and the Mail/Courier
		// branch stops early because paymentInfo is not loaded.
		pharmacies = preferredPharmacies;
		if (pharmacies.size() > 0 || allowFreeTextPharmacy) {
		    collectDeliveryMethods(pharmacies);

			String commonPharmacyId = getIntent().getExtras().getString("CommonPharmacyID");
			Pharmacy preCheckPharmacy = null;

			// The pharmacy whose ID matches the intent's "CommonPharmacyID" is preselected,
			// otherwise a lone pharmacy is, and delivery methods are then set up for it.
			if (!StringUtils.isNullOrWhiteSpace(commonPharmacyId)) {
				int i=0;
				for (Pharmacy pharmacy : pharmacies) {
					if (pharmacy.getId().equals(commonPharmacyId)) {
						selectedPharmacyIndex = i;
						preCheckPharmacy = pharmacy;
						break;
					} else {
						++i;
					}
				}
			}

			if (pharmacies.size() == 1
					&& selectedPharmacyIndex == -1) {
				selectedPharmacyIndex = 0;
				preCheckPharmacy = pharmacies.get(0);
			}
			if (preCheckPharmacy != null) {
				setupPharmacySelection(preCheckPharmacy);
				setRequestButtonEnabled(validateRequest(false));
			}
			else {
			    setupPharmacySelection(null);
            }
		}

        // headerText is later handed to the delivery method dialog's adapter.
        headerText = preferredPharmaciesResponse.getHeaderText();
		pharmacyDataLoaded=true;

		// The loaded flag is set before updateDisplay so it takes the loaded branch.
		setLoadingVisible(false);
		updateDisplay();
	}

	private void submitRefill() {
        // Progress is shown with a "sending" message while the request runs.
        ServiceCallTask<String> serviceCall = new ServiceCallTask<>(
                this,
                getString(R.string.wp_medicationrefill_sendingRequest),
                new ResponseCallback<String>() {
                    @Override
                    public void onResponse(String response) {
                        refillResponse = JsonUtil.parseElement(
                                response, "MedicationRefillResponse", MedicationRefillResponse.class);
                        int error = -1;

						// An unparseable response counts as a network error.
						if (refillResponse == null) {
							error = R.string.wp_medications_refill_network_error;
						}

	                	if (error < 0) {
		                	PaymentResponse paymentResponse = refillResponse.getPaymentResponse();
		                	// When a payment was needed for the total, the payment status decides:
		                	// declined and undefined are errors and any other status passes.
		                	// Otherwise the refill status string decides, and anything other than
		                	// Success, including null, becomes an error, with two pickup-time
		                	// statuses getting their own messages.
		                	if (directRefillEnabled && paymentResponse != null && isPaymentNeeded(true)) {
			                	if (paymentResponse.getStatus() == PaymentResponse.Status.Declined) {
	                                error = R.string.wp_billing_paymentdeclined;
	                            } else if (paymentResponse.getStatus() == PaymentResponse.Status.Undefined) {
	                                error = R.string.wp_medications_refill_error;
	                            }
		                	} else {
		                		String status = refillResponse.getStatus();
		                		if (status != null) {
		                			if (status.equalsIgnoreCase("PickupTimeTooSoon")) {
		                                error = R.string.wp_medications_pickup_time_too_soon_error;
		                            } else if (status.equalsIgnoreCase("PickupTimeOutsideWorkingHours")) {
		                                error = R.string.wp_medications_pickup_time_outside_hours_error;
		                            } else if (!status.equalsIgnoreCase("Success")) {
		                                error = R.string.wp_medications_refill_error;
		                            }
		                		}
		                		else {
                                    error = R.string.wp_medications_refill_error;
                                }
		                	}
	                	}

                        // Refill status is merged back whenever the response parsed, even when an
                        // error is shown below.
                        if (refillResponse != null) {
                            mergeMedications(refillResponse.getMedications(), refillResponse.getOtherMedications());
                        }

	                    // Resource IDs are positive, so -1 means no error. On error the button is
	                    // re-enabled so the user can retry.
	                    if (error > 0) {
	                        showErrorAlert(error);
	                        setRequestButtonEnabled(true);
	                    } else {
	                        // Payment confirmation follows the authorization amount. Without it, a
	                        // success toast is shown and the user goes back to the medications
	                        // list.
	                        if (directRefillEnabled && isPaymentNeeded(false)) {
	                            openPaymentConfirmation(refillResponse.getPaymentResponse());
	                        }
	                        else {
                                setRequestButtonEnabled(false);
	                            CharSequence message = AccessErrorHelper
	                    				.resolveString(MedRefillActivity.this, AccessErrorHelper.AccessErrorType.RX_REFILL_REQUEST_SUCCESS);
	            				Toast.makeText(MedRefillActivity.this, message, Toast.LENGTH_LONG).show();
	            				returnToMedications();
	                        }
	                	}
                    }

                    @Override
                    public void onError(ServiceError serviceError) {
					    handleServiceError(serviceError, true);
                    }
                }
        );

		// The body is built when submitting, so it reflects the inputs at that moment.
		String requestString = buildRefillRequest();
        serviceCall.setShowProgress(true);
        serviceCall.setServiceVersion(ServiceVersion.MyChart_2012_Service);
		serviceCall.postForAccount("medication/refillRequest", requestString, AppConfig.getCurrentAccountIndex());
	}

	private void returnToMedications() {
		// CLEAR_TOP closes the activities above an existing MedicationsActivity in the task,
		// including this one.
		Intent intent = new Intent(MedRefillActivity.this, MedicationsActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

    private void mergeMedications(
            ArrayList<Medication> returnedMedications,
            ArrayList<Medication> extraMedications) {

        Medication sourceMed;

        // For each selected medication, a match is looked up by equals in the returned list first
        // and then in the other list, and its refill fields are copied. A pending refill turns off
        // further refills for it.
        for (String medicationID : medicationIds) {
            Medication destMed = MedicationFinder
                    .find(medicationID, medications);

            sourceMed = null;

            if (returnedMedications != null) {
                int index = returnedMedications.indexOf(destMed);
                if (index != -1) {
                    sourceMed = returnedMedications.get(index);
                }
            }

            if (sourceMed == null && extraMedications != null) {
                int index = extraMedications.indexOf(destMed);
                if (index != -1) {
                    sourceMed = extraMedications.get(index);
                }
            }

            if (sourceMed != null) {
                if (destMed != null) {
                    destMed.setLastUpdateInstant(sourceMed.getLastUpdateInstant());
                    destMed.setRefillStatus(sourceMed.getRefillStatus());
                    destMed.setHasPendingRefill(sourceMed.hasPendingRefill());
                    destMed.setRefillsRemaining(sourceMed.getRefillsRemaining());

	                if (destMed.hasPendingRefill()) {
	                	destMed.setCanRefill(false);
	                }
                }
            }
        }

		// The updated list is written back so other screens read the new refill state.
		AppConfig.setMedications(medications);
    }

	/**
	 * Opens the payment confirmation screen with the refill details and finishes this activity.
	 *
	 * @param paymentResponse - The response returned from the payment request.
	 */
	private void openPaymentConfirmation(PaymentResponse paymentResponse) {
	    // Passes the card, both responses, the selected IDs and the authorization amount as a
	    // string. It then finishes with RESULT_OK and "Success" = 1. It is reached only when
	    // isPaymentNeeded(false) held, so paymentInfo and a positive authorization amount exist.
	    Intent intent = new Intent(this, PaymentConfirmationActivity.class);
        intent.putExtra("CreditCard", selectedCard);
	    intent.putExtra("ConfirmationDetails", paymentResponse);
	    intent.putExtra("PaymentContext", BillingUtil.PaymentContext.RX_REFILL.ordinal());
		intent.putExtra("RefillPaymentResponse", refillResponse);
		intent.putStringArrayListExtra("SelectedMeds", medicationIds);
		intent.putExtra("RefillAuthAmount", paymentInfo.getAuthorizationAmount().toString());
	    startActivity(intent);

	    Intent finishIntent = new Intent();
	    finishIntent.putExtra("Success", 1);
	    finishIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    setResult(RESULT_OK, finishIntent);
	    finish();
	}

	// Container passed between date and time picker
	// Used to determine the next dialog to launch
	private enum DialogState {
		/**
		 * FINISHED marks a final date or time choice, and LAUNCHANOTHERDIALOG is set whenever a
		 * picker callback opens a follow-up picker. Each constant stores its own int value.
		 */
		CANCEL(0),
		FINISHED(1),
		LAUNCHANOTHERDIALOG(2),
        OTHER(3);

		private int value;
		DialogState(int value){
			this.value = value;
		}

		private int getValue(){
			return value;
		}
	}
}
