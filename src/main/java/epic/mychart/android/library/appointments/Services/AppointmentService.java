/*
 * Decides which appointment actions to offer and calls the appointment web services. The decision
 * helpers combine account feature flags from AppConfig, WebAppConfig availability and
 * per-appointment flags, and getChangeOption is built from getScheduleMethod and
 * canRescheduleAppointment. Each service method creates a ServiceCallTask with an anonymous
 * ResponseCallback and sets a service version. For POST calls it builds an XML body with
 * SoapRequest, then sends the request for an account index. The response is parsed and forwarded
 * to one of the callback interfaces declared below, so results reach callers only through those
 * callbacks, never through return values.
 */
package epic.mychart.android.library.appointments.Services;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.Offer;
import epic.mychart.android.library.appointments.Models.PastAppointment;
import epic.mychart.android.library.appointments.Models.SchedulingMode;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.customobjects.PagedResult;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.sharedmodel.CommunityLinkResult;
import epic.mychart.android.library.sharedmodel.IncrementalLoadingTracker;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.AppConfig;
import epic.mychart.android.library.utilities.JsonUtil;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.ServiceCallTask;
import epic.mychart.android.library.utilities.SoapRequest;
import epic.mychart.android.library.utilities.StringChecks;
import epic.mychart.android.library.webapp.WebAppConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Interface for various appointment-related web services.
 */
public final class AppointmentService {
	// begin ChangeOption methods
	/**
	 * Returns an option (reschedule, cancel, none) for changing an appointment
	 */
	public static CancelRescheduleOption getChangeOption(Appointment appt){
		// The two flags are combined into one of four options. The second flag is true whenever
		// getScheduleMethod yields anything but NONE, so an appointment whose only method is CALL
		// still counts. Example: reschedulable true with method CALL gives CANCEL_RESCHEDULE,
		// reschedulable false with method DIRECT gives CANCEL, and both false gives NONE.
		boolean reschedulable = canRescheduleAppointment(appt);
		boolean cancelable = hasScheduleOption(appt);

		if(reschedulable && cancelable){
			return CancelRescheduleOption.CANCEL_RESCHEDULE;
		}else if(reschedulable){
			return CancelRescheduleOption.RESCHEDULE;
		}else if(cancelable){
			return CancelRescheduleOption.CANCEL;
		}
		return CancelRescheduleOption.NONE;
	}
	// end ChangeOption methods

	// begin ScheduleMethod methods
	public static ScheduleMethod getScheduleMethod(Appointment appt){
		boolean canCall = appt.canCallToSchedule();
		// Scheduling is allowed only when the account can schedule and either the appointment has
		// no org info flag or cross-organization telehealth is enabled. Example: with
		// hasOrgInfoFlag true and XORG_TELEHEALTH off, DIRECT and REQUEST are ruled out, though
		// CALL is still possible.
		boolean schedulingAllowed =
				AppConfig.canScheduleAppointments() && (AppConfig.isFeatureEnabled(AuthenticateResponse.AccountFeature.XORG_TELEHEALTH) || !appt.hasOrgInfoFlag());

		// When scheduling is blocked, calling is the only method that can still be returned.
		if (appt.isSchedulingDisabled() || !schedulingAllowed){
			if (canCall) {
				return ScheduleMethod.CALL;
			}
			else{
				return ScheduleMethod.NONE;
			}
		}

		// Preference order is direct, then request, then call. The first capability that holds
		// wins, even if later ones also hold.
		if (appt.canDirectSchedule()) {
			return ScheduleMethod.DIRECT;
		}
		else if (appt.canRequestSchedule()){
			return ScheduleMethod.REQUEST;
		}
		else if (canCall) {
			return ScheduleMethod.CALL;
		}

		return ScheduleMethod.NONE;
	}

	/**
	 * getChangeOption uses this as its cancel test.
	 */
	public static boolean hasScheduleOption(Appointment appt){
		return getScheduleMethod(appt) != ScheduleMethod.NONE;
	}
	// end ScheduleMethod methods

	public static SchedulingMode getSchedulingMode(){
		// Native scheduling takes precedence, so with MOBSCHED and a web scheduling feature both
		// on, the mode is NATIVE.
		if(isMobileSchedulingEnabled()){
			return SchedulingMode.NATIVE;
		}else if(isWebSchedulingEnabled()){
			return SchedulingMode.WEB;
		}

		return SchedulingMode.UNALLOWED;
	}

	private static boolean isMobileSchedulingEnabled(){
		return AppConfig.isFeatureAvailable("MOBSCHED");
	}

	public static boolean isSchedulingAvailable(){
		return isWebSchedulingEnabled() || isMobileSchedulingEnabled();
	}

	/**
	 * Indicates if the users account and system should allow scheduling
	 * @return {@code true} if the account is configured to allow scheduling; {@code false} otherwise
	 */
	public static boolean isWebSchedulingEnabled(){
		// Any one of the three feature codes is enough, but the web app must also be available.
		// With APPTSCHEDULE on and the web app unavailable, the result is false.
		return (AppConfig.isFeatureAvailable("APPTSCHEDULE")
				|| AppConfig.isFeatureAvailable("MAKEAPPT")
				|| AppConfig.isFeatureAvailable("TKTSCHED"))
				&& WebAppConfig.isAvailable();
	}

	/**
	 * Returns a moment seven days ahead, at the last hour and minute of that day. getActualMaximum
	 * gives 23 for HOUR_OF_DAY and 59 for MINUTE, so a call at 10:15:30 on the 3rd yields 23:59:30
	 * on the 10th. Seconds and milliseconds keep their current values. Adding to DAY_OF_MONTH
	 * rolls into the next month or year as needed.
	 */
	public static Date getLatestScheduleDate() {
		Calendar calendar = Calendar.getInstance();

		calendar.add(Calendar.DAY_OF_MONTH, 7);
		calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
		calendar.set(Calendar.MINUTE, calendar.getActualMaximum(Calendar.MINUTE));

		return calendar.getTime();
	}
	/**
	 * Gets the bodytext for a Confirm Appointment request
	 */
	private static String buildConfirmAppointmentRequest(Appointment appt) throws IOException {
		// Builds the body posted to confirmAppointment. Csn and Dat are written only when they are
		// non-blank. The related-appointments, IsExternal and OrgID elements are always written,
		// in this order.
		SoapRequest request = new SoapRequest(ServiceCallTask.ServiceVersion.MyChart_2019_Service);

		request.startDocument();
		request.startElement("ConfirmAppointmentRequest");
		if (!StringUtils.isNullOrWhiteSpace(appt.getContactSerialNumber())) {
			request.addElement("Csn", appt.getContactSerialNumber());
		}
		// True when the appointment has component appointments, asking for the related
		// appointments to be confirmed as well.
		request.addElement("ShouldConfirmRelatedAppointments", Boolean.toString(appt.hasComponentAppointments()));
		request.addElement("IsExternal", Boolean.toString(appt.hasOrgInfoFlag()));
		request.addElement("OrgID", appt.getPrimaryOrganizationInfo().getOrganizationId());
		if (!StringUtils.isNullOrWhiteSpace(appt.getAppointmentKey())) {
			request.addElement("Dat", appt.getAppointmentKey());
		}
		request.endElement("ConfirmAppointmentRequest");
		request.endDocument();
		return request.toString();
	}
	/**
	 * Gets the bodytext for a Mark Offers As Viewed request
	 */
	private static String buildMarkOffersViewedRequest(List<Offer> offers) {
		SoapRequest request;

		// Any exception while writing the XML makes this return an empty string, which
		// markOffersAsViewed takes as a signal not to post.
		try {
			request = new SoapRequest(ServiceCallTask.ServiceVersion.MyChart_2014_Service);
			request.startDocument();
			request.startElement("MarkOffersAsViewedRequest");
			request.startElement("Offers");

			// Each offer becomes one OfferKey holding its id and the CSN of its wait list entry.
			// An empty list still yields an Offers element with no children.
			for (Offer offer : offers) {
				request.startElement("OfferKey");
				request.addElement("ID", offer.getId());
				request.addElement("WaitListCSN", offer.getWaitListEntry().getCsn());
				request.endElement("OfferKey");
			}

			request.endElement("Offers");
			request.endElement("MarkOffersAsViewedRequest");
			request.endDocument();
		} catch (Exception e) {
			return "";
		}

		return request.toString();
	}

	public enum ChangeOption{
		RESCHEDULE, CANCEL, NONE
	}
	/**
	 * Returned by getChangeOption.
	 */
	public enum CancelRescheduleOption{
		CANCEL, RESCHEDULE, CANCEL_RESCHEDULE, NONE
	}

	// begin private methods
	private static boolean canRescheduleAppointment(Appointment appt){
		// Each failing guard returns false at once. Only an appointment that passes all five
		// guards falls through to its own canReschedule flag.
		if (appt.isSchedulingDisabled()){
			return false;
		}
		// Don't link if rescheduling appointment is not allowed
		if(!AppConfig.isFeatureAvailable("RESCHEDULEAPPT")){
			return false;
		}
		// Don't link if web app is not available
		if(!WebAppConfig.isAvailable()) {
			return false;
		}
		// Don't link if the appt has a related appt
		if (appt.hasComponentAppointments()){
			return false;
		}
		// Don't link to external appt unless allowed
		if (appt.hasOrgInfoFlag() && !AppConfig.canRescheduleExternalAppointments()){
			return false;
		}
		// Don't link unless the appointment can be rescheduled
		return appt.canReschedule();
	}
	// end private methods

	public static String getTimeZoneDisplayName(TimeZone timeZone, Date date) {
		// A null zone falls back to the device default.
		if (timeZone == null) {
			timeZone = TimeZone.getDefault();
		}

		// The short daylight name is used only if the zone observes daylight time and the given
		// date falls inside it. For example, a US Eastern zone gives EDT for a July date and EST
		// for a January one. The display language comes from LocaleUtil's locale tag, not the
		// device default.
		return timeZone.getDisplayName(
						timeZone.useDaylightTime() && timeZone.inDaylightTime(date),
						TimeZone.SHORT,
						Locale.forLanguageTag(LocaleUtil.getLocale())
		);
	}

	public static void getFutureAppointments(final FutureAppointmentsCallback callback) {
		// With community links enabled, the request is a POST whose result also carries linked
		// organizations. Otherwise an older GET endpoint is used and the linked list is empty.
		boolean isCommunityLinksEnabled = AppConfig.isFeatureEnabled(AuthenticateResponse.PatientAction.H2G_ENABLED);
		String relUrl = "Visits/FutureAppointments";

		ServiceCallTask call;
		if (isCommunityLinksEnabled) {
			call = new ServiceCallTask<>(new ResponseCallback<CommunityLinkResult>() {
				@Override
				public void onResponse(CommunityLinkResult result) {
					AppointmentListResponse response = new AppointmentListResponse();
					try {
						// The CommunityLinkResult wraps the raw XML, which is parsed here. A parse
						// failure is reported as onError with a null error, not as an exception.
						response.parse(JsonUtil.parseXml(result.getResponse()), "GetFutureAppointmentsResponse");
						callback.onSuccess(response, result.getLinkedOrganizations());
					} catch (IOException | XmlPullParserException e) {
						callback.onError(null);
					}
				}

				@Override
				public void onError(ServiceError error) {
					callback.onError(error);
				}
			});
			call.setServiceVersion(ServiceCallTask.ServiceVersion.MyChart_2017_Service);
			// ED visits are hidden unless UPCOMING_ED_VISITS is on. This flag decides whether
			// category 9 is included by buildFutureAppointmentsRequest.
			boolean hideEdVisits = !AppConfig.isFeatureEnabled(AuthenticateResponse.HomeFeature.UPCOMING_ED_VISITS);
			try {
				call.setResultType(CommunityLinkResult.class);
				// showExternal is TRUE and isHelloPatient is FALSE here, unlike
				// loadFutureAppointments.
				call.postForAccount(relUrl, buildFutureAppointmentsRequest(Boolean.TRUE, hideEdVisits, Boolean.FALSE), AppConfig.getCurrentAccountIndex());
			} catch (IOException e) {
				callback.onError(new ServiceError(e));
			}
		} else {
			call = new ServiceCallTask<>(new ResponseCallback<AppointmentListResponse>() {
				@Override
				public void onResponse(AppointmentListResponse response) {
					// The older response has no linked organizations, so an empty list is passed
					// rather than null.
					callback.onSuccess(response, new ArrayList<OrganizationInfo>());
				}

				@Override
				public void onError(ServiceError error) {
					callback.onError(error);
				}
			});
			ServiceCallTask.ServiceVersion serviceVersion;
			String rootElementName;
			// The endpoint, service version and expected root element change together.
			// AutoWaitList keeps Visits/FutureAppointments on the 2014 service with
			// GetFutureAppointmentsResponse. Otherwise the 2012 service uses futureAppointments
			// with AppointmentListResult. Changing one without the others would leave the root
			// name out of step with the endpoint.
			if (AppConfig.isFeatureEnabled(AuthenticateResponse.FlowsheetFeature.AutoWaitList)) {
				serviceVersion = ServiceCallTask.ServiceVersion.MyChart_2014_Service;
				rootElementName = "GetFutureAppointmentsResponse";
			} else {
				serviceVersion = ServiceCallTask.ServiceVersion.MyChart_2012_Service;
				rootElementName = "AppointmentListResult";
				relUrl = "futureAppointments";
			}

			call.setServiceVersion(serviceVersion);
			// No path tokens are passed. The class and root element chosen above tell the task how
			// to read the response.
			call.getObjectForAccount(relUrl, null, AppointmentListResponse.class, rootElementName, AppConfig.getCurrentAccountIndex());
		}
	}

	private static String buildPastAppointmentsRequest(List<IncrementalLoadingTracker> loadingTrackers) throws IOException {
		// Builds the paged past-appointments body. nextAppointmentMap is always written: it is
		// empty when trackers are null or empty. Otherwise it holds one IncrementalLoadingTracker
		// per tracker, with its organization, primary and secondary next item ids, and done flags.
		SoapRequest request = new SoapRequest(ServiceCallTask.ServiceVersion.MyChart_2017_Service);

		request.startDocument();
		request.startElement("GetPastAppointmentsRequest");
		request.addElement("showExternal", Boolean.toString(true));
		// Admissions are hidden unless PAST_ADMISSIONS is enabled, so the flag is written
		// inverted.
		boolean allowAdmissions = AppConfig.isFeatureEnabled(AuthenticateResponse.HomeFeature.PAST_ADMISSIONS);
		request.addElement("hideAdmissions", Boolean.toString(!allowAdmissions));

		request.startElement("nextAppointmentMap");
		if (loadingTrackers != null) {
			for (IncrementalLoadingTracker loadingTracker : loadingTrackers) {
				request.startElement("IncrementalLoadingTracker");

				request.startElement("Organization");
				request.addElement("OrganizationID", loadingTracker.getOrganization().getOrganizationId());
				request.addElement("OrganizationName", loadingTracker.getOrganization().getOrganizationName());
				request.addElement("IsExternal", Boolean.toString(loadingTracker.getOrganization().isExternal()));
				request.endElement("Organization");
				request.addElement("NextItemID", loadingTracker.getNextItemId());
				request.addElement("Done", Boolean.toString(loadingTracker.isDone()));
				request.addElement("SecondaryNextItemID", loadingTracker.getSecondaryNextItemId());
				request.addElement("SecondaryDone", Boolean.toString(loadingTracker.isSecondaryDone()));

				request.endElement("IncrementalLoadingTracker");
			}
		}
		request.endElement("nextAppointmentMap");

		// Like showExternal, loadCachedH2GData is always true for this request.
		request.addElement("loadCachedH2GData", Boolean.toString(true));

		request.endElement("GetPastAppointmentsRequest");
		request.endDocument();

		return request.toString();
	}

	/**
	 * Determines whether or not recent appointments display is allowed.
	 * */
	public static boolean isRecentAppointmentsEnabled(){
		// Any one of the three features enables recent appointments.
		return AppConfig.isFeatureAvailable("RECENTAPPTS")
						|| AppConfig.isFeatureAvailable("RECENTVISITS")
						|| AppConfig.isFeatureAvailable("ADMISSIONS");
	}

	private static void confirmAppointmentByCsn(final Appointment appt, final ConfirmCallback callback){
		// Without a non-blank CSN, nothing is built or sent.
		if (StringUtils.isNullOrWhiteSpace(appt.getContactSerialNumber())){
			// No CSN, do not proceed
			return;
		}
		ServiceCallTask confirmTask = new ServiceCallTask<>(new ResponseCallback<String>() {
			@Override
			public void onResponse(String response) {
				ConfirmAppointmentResponse responseObj =
						JsonUtil.parseElement(response, "ConfirmAppointmentResponse", ConfirmAppointmentResponse.class);

				// Success needs both a parsed ConfirmAppointmentResponse and its success flag. A
				// missing element and a false flag both become onError(null).
				if (responseObj != null && responseObj.isSuccess()) {
					callback.onSuccess();
				} else {
					callback.onError(null);
				}
			}

			@Override
			public void onError(ServiceError e) {
				callback.onError(e);
			}
		});
		confirmTask.setServiceVersion(ServiceCallTask.ServiceVersion.MyChart_2019_Service);

		try {
			// An IOException while building the body is reported as onError with a null error, not
			// wrapped in a ServiceError as other methods here do.
			String body = buildConfirmAppointmentRequest(appt);
			if(!StringChecks.isNullOrEmpty(body)) {
				confirmTask.postForAccount("confirmAppointment", body, AppConfig.getCurrentAccountIndex());
			}
		} catch (IOException e) {
			callback.onError(null);
		}
	}

	public static void loadFutureAppointments(final int accountIndex, final StringResponseCallback callback) {
		// Hands back the raw future appointments XML string for the chosen account, without
		// parsing it.
		ServiceCallTask call = new ServiceCallTask<>(new ResponseCallback<String>() {
			@Override
			public void onResponse(String response) {
				if (callback != null) {
					callback.onSuccess(response);
				}
			}

			@Override
			public void onError(ServiceError error) {
				// Silent errors are not forwarded, and a null callback is skipped on each path.
				if (callback != null && !error.isSilent()) {
					callback.onError(error);
				}
			}
		});
		call.setServiceVersion(ServiceCallTask.ServiceVersion.MyChart_2017_Service);
		// The task is marked to execute in offline mode as well.
		call.setExecuteWithOffline(true);

		try {
			// Any negative account index means the current account. Zero and positive values are
			// passed through unchanged.
			int usedAccountIndex = accountIndex < 0 ? AppConfig.getCurrentAccountIndex() : accountIndex;
			// The arguments are showExternal FALSE, hideEdVisits TRUE and isHelloPatient TRUE, so
			// visitCategoryList is 1,2,7,8.
			call.postForAccount("Visits/FutureAppointments", buildFutureAppointmentsRequest(Boolean.FALSE, Boolean.TRUE, Boolean.TRUE), usedAccountIndex);
		} catch (IOException e) {
			if (callback != null) {
				callback.onError(new ServiceError(e));
			}
		}
	}

	public static void markWaitListOffersViewed(List<WaitListEntry> waitListEntries) {
		// Only entries that carry an offer are collected. The collected list is sent even if it
		// ends up empty.
		List<Offer> offers = new ArrayList<>();
		for (WaitListEntry entry : waitListEntries) {
			Offer offer = entry.getOffer();
			if (offer == null) {
				continue;
			}
			offers.add(offer);
		}

		markOffersAsViewed(offers);
	}

	public static boolean isAutoWaitListEnabled() {
		// Either feature code turns on the automatic wait list.
		return AppConfig.isFeatureAvailable("AUTOWAITLIST")
			|| AppConfig.isFeatureAvailable("APPTREVIEW");
	}

	// Data Objects
	public enum WaitListAction{
		/**
		 * These numbers are written as AddRemove by updateWaitList, so ADD sends 1 and REMOVE
		 * sends 2.
		 */
		ADD(1),
		REMOVE(2)
		;
		private final int _value;
		WaitListAction(int value){
			_value = value;
		}
		public int getValue(){
			return _value;
		}
	}

	/**
	 * Returned by getScheduleMethod, listed in its order of preference with NONE as the fallback.
	 */
	public enum ScheduleMethod{
		DIRECT, REQUEST, CALL, NONE
	}

	public static void getAppointmentDetails(String apptId, boolean isApptIdEncrypted, OrganizationInfo organizationInfo, final AppointmentCallback callback) {
		// -1 selects the current account through the negative-value rule below.
		getAppointmentDetails(apptId, isApptIdEncrypted, -1, organizationInfo, callback);
	}

	public static void getAppointmentDetails(
					String apptId,
					boolean isApptIdEncrypted,
					int accountIndex,
					final OrganizationInfo organizationInfo,
					final AppointmentCallback callback) {
		// The result is a CommunityLinkResult whose raw XML is parsed under the Appointment root.
		// A parse failure becomes onError(null).
		ServiceCallTask call = new ServiceCallTask<>(new ResponseCallback<CommunityLinkResult>() {
			@Override
			public void onResponse(CommunityLinkResult result) {
				Appointment appointment = new Appointment();
				try {
					appointment.parse(JsonUtil.parseXml(result.getResponse()), "Appointment");
					callback.onSuccess(appointment);
				} catch (XmlPullParserException | IOException e) {
					callback.onError(null);
				}
			}

			@Override
			public void onError(ServiceError error) {
				callback.onError(error);
			}
		});

		// Either community feature selects the 2017 service, otherwise the 2014 one. The body is
		// built the same way in both cases.
		if (AppConfig.isFeatureEnabled(AuthenticateResponse.PatientAction.APPOINTMENT_FDI_LINKS) || AppConfig.isFeatureEnabled(AuthenticateResponse.PatientAction.H2G_ENABLED)) {
			call.setServiceVersion(ServiceCallTask.ServiceVersion.MyChart_2017_Service);
		} else {
			call.setServiceVersion(ServiceCallTask.ServiceVersion.MyChart_2014_Service);
		}
		// A negative index means the current account, the same rule loadFutureAppointments
		// applies.
		int usedAccountIndex = accountIndex < 0 ? AppConfig.getCurrentAccountIndex() : accountIndex;

		try {
			call.setResultType(CommunityLinkResult.class);
			call.postForAccount("Visits/FutureAppointmentDetails", buildFutureAppointmentDetailsRequest(
							apptId,
							isApptIdEncrypted,
							organizationInfo
			), usedAccountIndex);
		} catch (IOException e) {
			callback.onError(new ServiceError(e));
		}
	}

	public static void getPastAppointmentDetails(
			String dat,
			String csn,
			OrganizationInfo organizationInfo,
			final String orgId,
			final PastAppointmentCallback callback
	) {
		// With H2G, the details are posted and wrapped in a CommunityLinkResult. Without it, a GET
		// to encounter sends only dat, and csn, organizationInfo and orgId are not used.
		if (AppConfig.isFeatureEnabled(AuthenticateResponse.PatientAction.H2G_ENABLED)) {
			ServiceCallTask task = new ServiceCallTask<>(new ResponseCallback<CommunityLinkResult>() {
				@Override
				public void onResponse(CommunityLinkResult result) throws Throwable {
					PastAppointment appt = new PastAppointment();
					// Parse exceptions are not caught here. onResponse declares Throwable, so they
					// leave this callback and go to ServiceCallTask.
					appt.parse(JsonUtil.parseXml(result.getResponse()), "GetPastAppointmentDetailsResponse");
					// A non-empty orgId replaces the organization id parsed from the response, but
					// only when the response includes an organization.
					if (!StringChecks.isNullOrEmpty(orgId) && appt.getOrganization() != null) {
						appt.getOrganization().setOrganizationId(orgId);
					}
					callback.onSuccess(appt);
				}

				@Override
				public void onError(ServiceError error) {
					callback.onError(error);
				}
			});
			task.setServiceVersion(ServiceCallTask.ServiceVersion.MyChart_2017_Service);
			try {
				String body = buildPastAppointmentDetailsRequest(dat, csn, organizationInfo, orgId);
				task.setResultType(CommunityLinkResult.class);
				task.postForAccount("Visits/PastAppointmentDetails", body, AppConfig.getCurrentAccountIndex());
			} catch (IOException e) {
				callback.onError(new ServiceError(e));
			}
		} else {
			ServiceCallTask task = new ServiceCallTask<>(new ResponseCallback<PastAppointment>() {
				@Override
				public void onResponse(PastAppointment appt) {
					callback.onSuccess(appt);
				}

				@Override
				public void onError(ServiceError error) {
					callback.onError(error);
				}
			});
			task.getObjectForCurrentAccount("encounter", new String[]{dat},
					PastAppointment.class, "Encounter");
		}
	}

	/**
	 * Fetches the visit guide for the pre-visit planner and passes the parsed
	 * {@link GetVisitGuideResponse} to the callback.
	 */
	public static void getVisitGuide(final VisitGuideCallback callback) {
		ServiceCallTask task = new ServiceCallTask<>(new ResponseCallback<String>() {
			@Override
			public void onResponse(String response) {
				// The response is read for its GetPatientVisitGuideResponse element, and the
				// parsed object is passed on as it is.
				GetVisitGuideResponse result = JsonUtil.parseElement(response, "GetPatientVisitGuideResponse", GetVisitGuideResponse.class);
				callback.onSuccess(result);
			}

			@Override
			public void onError(ServiceError error) {
				callback.onError(error);
			}
		});
		task.setServiceVersion(ServiceCallTask.ServiceVersion.MyChart_2017_Service);
		// A GET of visits/guide for the current account on the 2017 service; no body is built.
		task.getResourceDefault("visits/guide", AppConfig.getCurrentAccountIndex());
	}

	public static void getPastAppointments(List<IncrementalLoadingTracker> loadingTrackers, final PastAppointmentsLoadedCallback callback) {
		ServiceCallTask task = new ServiceCallTask<>(new ResponseCallback<CommunityLinkResult>() {
			@Override
			public void onResponse(CommunityLinkResult result) {
				AppointmentListResponse appointmentListResponse = new AppointmentListResponse();
				try {
					// The appointments come back together with updated loading trackers, linked
					// organizations and the more-available flag, so the caller has the
					// per-organization positions for the next page. Any parse exception is wrapped
					// in a ServiceError.
					appointmentListResponse.parse(JsonUtil.parseXml(result.getResponse()), "GetPastAppointmentsResponse");
					callback.onSuccess(appointmentListResponse.getAppointments(), appointmentListResponse.getLoadingTrackers(),
							result.getLinkedOrganizations(), result.hasMoreAvailable());
				} catch (Exception e) {
					callback.onError(new ServiceError(e));
				}
			}

			@Override
			public void onError(ServiceError error) {
				callback.onError(error);
			}
		});
		task.setServiceVersion(ServiceCallTask.ServiceVersion.MyChart_2017_Service);
		try {
			// No progress indicator is shown. Exceptions while building the body are also wrapped
			// and sent to onError.
			task.setShowProgress(false);
			task.setResultType(CommunityLinkResult.class);
			task.postForAccount("Visits/PastAppointments", buildPastAppointmentsRequest(loadingTrackers), AppConfig.getCurrentAccountIndex());
		} catch (Exception e) {
			callback.onError(new ServiceError(e));
		}
	}

	public static void loadPastAppointments(String dat, final PastAppointmentsPageCallback callback) {
		ServiceCallTask task = new ServiceCallTask<>(new ResponseCallback<PagedResult<Appointment>>() {
			@Override
			public void onResponse(PagedResult<Appointment> pagedResults) {
				// The next page token is the LoadMoreDAT custom value. With no custom values or no
				// such key it is null.
				final String NEXT_DAT_KEY = "LoadMoreDAT";
				String nextDat = null;
				HashMap<String, String> customValues = pagedResults.getCustomValues();
				if (customValues != null) {
					nextDat = customValues.get(NEXT_DAT_KEY);
				}
				callback.onSuccess(pagedResults.getItems(), nextDat);
			}

			@Override
			public void onError(ServiceError error) {
				callback.onError(error);
			}
		});
		task.setShowProgress(false);
		// past and dat are the path tokens, with dat acting as the page position, and each
		// Appointment element becomes one item in the paged result.
		task.getListForCurrentAccount("appointments",
						new String[]{"past", dat}, Appointment.class, "Appointment");
	}

	public static void respondToOffer(WaitListEntry entry, boolean isAcceptOffer, final RespondToOfferCallback callback) {
		final Offer offer = entry.getOffer();
		if (offer == null) {
			// Offer is required
			return;
		}
		ServiceCallTask task = new ServiceCallTask<>(new ResponseCallback<String>() {
			@Override
			public void onResponse(String response) {
				RespondToOfferResponse responseObj = JsonUtil.parseElement(response, "RespondToOfferResponse", RespondToOfferResponse.class);
				// A response with no RespondToOfferResponse element is reported as onError(null).
				if (responseObj == null) {
					callback.onError(null);
				} else {
					callback.onSuccess(responseObj);
				}
			}

			@Override
			public void onError(ServiceError error) {
				callback.onError(error);
			}
		});
		// Unlike the other wait list calls, this one shows progress.
		task.setShowProgress(true);
		task.setServiceVersion(ServiceCallTask.ServiceVersion.MyChart_2014_Service);
		String body = buildRespondToOfferRequest(isAcceptOffer, offer);

		// An empty body means buildRespondToOfferRequest failed. The error is reported without
		// posting anything.
		if (!StringChecks.isNullOrEmpty(body)) {
			task.postForAccount("Visits/RespondToOffer", body, AppConfig.getCurrentAccountIndex());
		} else {
			callback.onError(null);
		}
	}

	/**
	 * Update Wait List entry from an appointment
	 * @param appt The appointment to add
	 * @param addRemove Add or remove action
	 * @param callback Callback when complete
	 */
	public static void updateWaitList(final Appointment appt, final WaitListAction addRemove, final WaitListUpdateCallback callback){
		ServiceCallTask task = new ServiceCallTask<>(new ResponseCallback<String>() {
			@Override
			public void onResponse(String response) {
				AutoWaitListResponse rsp = new AutoWaitListResponse();
				try {
					rsp.parse(JsonUtil.parseXml(response), "AddAppointmentToWaitListResponse");
				}catch (XmlPullParserException | IOException ex){
					// A response that fails to parse goes to the error method matching the action,
					// with a null error, and nothing after it runs.
					switch (addRemove){
						case ADD:
							callback.onAddError(null);
							break;
						case REMOVE:
							callback.onRemoveError(null);
							break;
					}
					return;
				}
				// A parsed response still counts as failure unless its success flag is set.
				boolean succeeded = rsp.isSuccess();
				switch (addRemove){
					case ADD:
						if (succeeded){
							callback.onAdded();
						}else {
							callback.onAddError(null);
						}
						break;
					case REMOVE:
						if (succeeded){
							callback.onRemoved();
						}else {
							callback.onRemoveError(null);
						}
						break;
				}
			}

			@Override
			public void onError(ServiceError error) {
				// Transport errors are routed by action as well, so an ADD call only ever hears
				// from onAdded or onAddError.
				switch (addRemove){
					case ADD:
						callback.onAddError(error);
						break;
					case REMOVE:
						callback.onRemoveError(error);
						break;
				}
			}
		});
		task.setShowProgress(false);
		task.setServiceVersion(ServiceCallTask.ServiceVersion.MyChart_2014_Service);

		try{
			SoapRequest request = new SoapRequest(ServiceCallTask.ServiceVersion.MyChart_2014_Service);
			request.startDocument();
			request.startElement("AddAppointmentToWaitListRequest");
			// One request element serves both add and remove; AddRemove carries 1 or 2 from
			// WaitListAction.
			request.addElement("CSN", appt.getContactSerialNumber());
			request.addElement("AddRemove", String.valueOf(addRemove.getValue()));
			request.addElement("IsExternal", Boolean.toString(appt.hasOrgInfoFlag()));
			request.addElement("OrgID", appt.getPrimaryOrganizationInfo().getOrganizationId());
			request.endElement("AddAppointmentToWaitListRequest");
			request.endDocument();
			String body = request.toString();
			task.postForAccount("Visits/AddAppointmentToWaitList", body, AppConfig.getCurrentAccountIndex());
		}catch (Exception ex){
			// Any exception while building or posting is wrapped and sent to the error method for
			// the action.
			switch (addRemove){
				case ADD:
					callback.onAddError(new ServiceError(ex));
					break;
				case REMOVE:
					callback.onRemoveError(new ServiceError(ex));
					break;
			}
		}
	}

	public static void confirmAppointment(Appointment appt, final ConfirmCallback callback) {
		// PANEL_APPOINTMENTS selects the CSN-based POST. Otherwise the DAT-based call runs only if
		// the appointment key is non-blank, and when neither holds nothing is sent.
		if (AppConfig.isFeatureEnabled(AuthenticateResponse.HomeFeature.PANEL_APPOINTMENTS)){
			confirmAppointmentByCsn(appt, callback);
		}else if (!StringUtils.isNullOrWhiteSpace(appt.getAppointmentKey())){
			confirmAppointmentByDat(appt.getAppointmentKey(), callback);
		}
	}

	private static void confirmAppointmentByDat(String dat, final ConfirmCallback callback) {
		String[] datTokens = {
				dat
		};
		ServiceCallTask call = new ServiceCallTask<>(new ResponseCallback<String>() {
			@Override
			public void onResponse(String response) {
				// Any successful response counts as confirmed; its content is not read.
				callback.onSuccess();
			}

			@Override
			public void onError(ServiceError error) {
				callback.onError(error);
			}
		});
		// The DAT is the only token of this confirmAppointment request, which uses the task's
		// default service version.
		call.getCustomStrings("confirmAppointment", datTokens);
	}

	// begin building requests

	/**
	 * Gets the bodytext for a Respond To Offer request, where the user accepts or declines the offer.
	 */
	private static String buildRespondToOfferRequest(boolean isAcceptOffer, Offer offer) {
		SoapRequest request;

		try {
			request = new SoapRequest(ServiceCallTask.ServiceVersion.MyChart_2014_Service);
			request.startDocument();
			request.startElement("RespondToOfferRequest");
			request.addElement("IsAccept", Boolean.toString(isAcceptOffer));

			// The same offer key is written under both Offer and ViewedOffers, so this request
			// also lists the offer as viewed.
			request.startElement("Offer");
			request.addElement("ID", offer.getId());
			request.addElement("WaitListCSN", offer.getWaitListEntry().getCsn());
			request.endElement("Offer");

			request.startElement("ViewedOffers");
			request.startElement("OfferKey");
			request.addElement("ID", offer.getId());
			request.addElement("WaitListCSN", offer.getWaitListEntry().getCsn());
			request.endElement("OfferKey");
			request.endElement("ViewedOffers");

			request.endElement("RespondToOfferRequest");
			request.endDocument();
		} catch (Exception e) {
			// Any exception while writing yields an empty string, which respondToOffer reports as
			// onError(null).
			return "";
		}

		return request.toString();
	}

	/**
	 * Gets the bodytext for a Get Future Appointments request
	 */
	private static String buildFutureAppointmentsRequest(Boolean showExternal, Boolean hideEdVisits, Boolean isHelloPatient)
			throws IOException {
		SoapRequest request = new SoapRequest(ServiceCallTask.ServiceVersion.MyChart_2017_Service);

		request.startDocument();
		request.startElement("GetFutureAppointmentsRequest");
		request.addElement("showExternal", showExternal.toString());
		// hideEdVisits drops category 9: true gives 1,2,7,8 and false gives 1,2,7,8,9.
		String visitCategoryList = hideEdVisits ? "1,2,7,8" : "1,2,7,8,9";
		request.addElement("visitCategoryList", visitCategoryList);
		request.addElement("groupPanels", "1");
		request.addElement("isHelloPatient", isHelloPatient.toString());
		request.endElement("GetFutureAppointmentsRequest");
		request.endDocument();

		return request.toString();
	}

	/**
	 * Gets the bodytext for a Get Future Appointment Details request
	 */
	private static String buildFutureAppointmentDetailsRequest(
					String apptId,
					boolean isApptIdEncrypted,
					OrganizationInfo organizationInfo) throws IOException {
		// A null organization is replaced by a new default OrganizationInfo, so its external flag
		// and id can still be written.
		if (organizationInfo == null) {
			organizationInfo = new OrganizationInfo();
		}
		SoapRequest request = new SoapRequest(ServiceCallTask.ServiceVersion.MyChart_2014_Service);

		request.startDocument();
		request.startElement("GetFutureAppointmentDetailsRequest");
		// A null appointment id is sent as an empty string.
		request.addElement("CSN", apptId != null ? apptId : "");
		request.addElement("IsCSNEncrypted", Boolean.toString(isApptIdEncrypted));
		request.addElement("IsExternal", Boolean.toString(organizationInfo.isExternal()));
		request.addElement("OrgID", organizationInfo.getOrganizationId());
		request.addElement("GroupPanels", "1");
		request.endElement("GetFutureAppointmentDetailsRequest");
		request.endDocument();

		return request.toString();
	}

	private static String buildPastAppointmentDetailsRequest(String dat, String csn, OrganizationInfo organizationInfo, String organizationId)
			throws IOException {

		SoapRequest request = new SoapRequest(ServiceCallTask.ServiceVersion.MyChart_2017_Service);
		request.startDocument();
		request.startElement("GetPastAppointmentDetailsRequest");
		request.addElement("DAT", dat);

		// The organization is chosen by priority. An OrganizationInfo wins; otherwise a non-blank
		// organizationId is sent as external; otherwise IsExternal is false and OrgID is null.
		// Example: null info with organizationId X gives IsExternal true and OrgID X.
		if (organizationInfo != null) {
			request.addElement("IsExternal", Boolean.toString(organizationInfo.isExternal()));
			request.addElement("OrgID", organizationInfo.getOrganizationId());
		} else if (!StringUtils.isNullOrWhiteSpace(organizationId)) {
			request.addElement("IsExternal", Boolean.toString(true));
			request.addElement("OrgID", organizationId);
		} else {
			request.addElement("IsExternal", Boolean.toString(false));
			request.addElement("OrgID", null);
		}

		request.addElement("CSN", csn);

		request.endElement("GetPastAppointmentDetailsRequest");
		request.endDocument();

		return request.toString();
	}

	/**
	 * Mark offers as Viewed
	 */
	public static void markOffersAsViewed(List<Offer> offers) {
		ServiceCallTask task = new ServiceCallTask<>(new ResponseCallback<String>() {
			@Override
			public void onResponse(String response) {
			}

			@Override
			public void onError(ServiceError error) {
			}
		});
		task.setShowProgress(false);
		task.setServiceVersion(ServiceCallTask.ServiceVersion.MyChart_2014_Service);
		String body = buildMarkOffersViewedRequest(offers);

		// An empty body, from a build failure, means nothing is posted.
		if (!StringChecks.isNullOrEmpty(body)) {
			task.postForAccount("Visits/MarkOffersAsViewed", body, AppConfig.getCurrentAccountIndex());
		}
	}

	// end building requests

	// begin callbacks

	/**
	 * Interface for receiving the result from a callback to add or remove an appointment from wait list
	 */
	public interface WaitListUpdateCallback {
		/**
		 * Callback for when wait list add is done
		 */
		void onAdded();

		/**
		 * Callback for when wait list add errors
		 */
		void onAddError(ServiceError error);

		/**
		 * Callback for when wait list remove is done
		 */
		void onRemoved();

		/**
		 * Callback for when wait list remove errors
		 */
		void onRemoveError(ServiceError error);
	}

	/**
	 * Interface for receiving the result from a callback to respond to an offer.
	 */
	public interface RespondToOfferCallback {

		/**
		 * What to do when web service returns successfully
		 */
		void onSuccess(RespondToOfferResponse response);

		/**
		 * What to do when web service returns with an error
		 */
		void onError(ServiceError error);
	}

	/**
	 * Receives the visit guide parsed by getVisitGuide, or the service error.
	 */
	public interface VisitGuideCallback {
		/**
		 * What to do when {@link GetVisitGuideResponse} is returned.
		 */
		void onSuccess(GetVisitGuideResponse response);

		/**
		 * What to do when an error occurs.
		 */
		void onError(ServiceError error);
	}

	/**
	 * Interface for receiving the result from a callback to load past appointments.
	 */
	public interface PastAppointmentsLoadedCallback {

		/**
		 * What to do when appointment load is done
		 *
		 * @param appointments Object containing loaded past appointments.
		 */
		void onSuccess(List<Appointment> appointments, List<IncrementalLoadingTracker> loadingTrackers, List<OrganizationInfo> linkedOrganizations, boolean hasMoreAppointmentsAvailable);

		/**
		 * What to do when an error occurs.
		 *
		 * @param error Object containing error info.
		 */
		void onError(ServiceError error);
	}

	/**
	 * Interface for receiving the result from a callback to load past appointments.
	 */
	public interface PastAppointmentsPageCallback {

		/**
		 * What to do when appointment load is done
		 *
		 * @param appointments  Object containing loaded past appointments.
		 * @param loadMoreToken Token for next page of appointments
		 */
		void onSuccess(List<Appointment> appointments, String loadMoreToken);

		/**
		 * What to do when an error occurs.
		 *
		 * @param error Object containing error info.
		 */
		void onError(ServiceError error);
	}

	/**
	 * Interface for receiving the result from a callback to get future appointments.
	 */
	public interface FutureAppointmentsCallback {

		/**
		 * What to do when appointment load is done
		 *
		 * @param response Object containing loaded future appointments.
		 */
		void onSuccess(AppointmentListResponse response, List<OrganizationInfo> linkedOrganizations);

		/**
		 * What to do when an error occurs.
		 *
		 * @param error Object containing error info.
		 */
		void onError(ServiceError error);
	}

	/**
	 * Interface for receiving callback to load appointment details.
	 */
	public interface AppointmentCallback {
		/**
		 * What to do when appointment load is done
		 *
		 * @param appointment Object containing loaded details.
		 */
		void onSuccess(Appointment appointment);

		/**
		 * What to do when an error occurs.
		 *
		 * @param error Object containing error info.
		 */
		void onError(ServiceError error);
	}

	/**
	 * Interface for receiving callback to load past appointment details.
	 */
	public interface PastAppointmentCallback {
		/**
		 * What to do when appointment load is done
		 *
		 * @param appointment Object containing loaded details.
		 */
		void onSuccess(PastAppointment appointment);

		/**
		 * What to do when an error occurs.
		 *
		 * @param error Object containing error info.
		 */
		void onError(ServiceError error);
	}

	/**
	 * Receives the raw response text from loadFutureAppointments; errors marked silent are never
	 * passed to onError there.
	 */
	public interface StringResponseCallback {
		void onSuccess(String response);
		void onError(ServiceError error);
	}

	/**
	 * Interface for receiving callback to confirm an appointment.
	 */
	public interface ConfirmCallback {
		/**
		 * What to do when the web service call completes and the appointment was confirmed.
		 */
		void onSuccess();

		/**
		 * What to do when the web service call returns with an error.
		 *
		 * @param error {@link ServiceError} containing info on the error.
		 */
		void onError(ServiceError error);
	}
	// end callbacks
}
