/*
 * Serves the host app's arrival monitoring. accessResultForAppointmentMonitoring runs its checks
 * in a fixed order and returns the first that fails as a WPAccessResult.
 * requestUpdateForMonitoredAppointment loads the patient's future appointments, parses the XML
 * reply and passes the one chosen by findMonitoredAppointment to the callback. A failure of either
 * the call or the parse reaches the callback as null rather than as an error.
 */
package epic.mychart.android.library.api.geolocation;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Services.AppointmentListResponse;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.AppConfig;
import epic.mychart.android.library.utilities.JsonUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Arrival monitoring: whether the signed-in patient's appointments may be monitored, and which
 * upcoming appointment allows the patient to arrive from the app.
 */
public final class WPAPIAppointmentLocationManager {
    private WPAPIAppointmentLocationManager() {
    }

    public interface IWPMonitoredAppointmentUpdateCallback {
        void didFinishUpdate(@Nullable IWPAppointment appointment);
    }

    public static WPAccessResult accessResultForAppointmentMonitoring(Context context) {
        // Order matters. A signed-in patient whose device has no GPS provider and no location
        // permission gets DEVICE_VERSION_NOT_SUPPORTED, because the provider check comes before
        // the permission check.
        if (!AppConfig.isLoggedIn()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }
        if (!AppConfig.isFeatureEnabled(AuthenticateResponse.PatientAction.GEOLOCATION_SIGNIN)) {
            return WPAccessResult.MISSING_SECURITY;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A missing location service counts the same as a device without a GPS provider.
        if (locationManager == null || !locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            return WPAccessResult.DEVICE_VERSION_NOT_SUPPORTED;
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return WPAccessResult.MISSING_APP_PERMISSION;
        }
        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Loads the future appointments and hands the callback the earliest one from today on that
     * allows arrival from the app, or null.
     */
    public static void requestUpdateForMonitoredAppointment(Context context, final IWPMonitoredAppointmentUpdateCallback callback) {
        AppointmentService.loadFutureAppointments(-1, new AppointmentService.StringResponseCallback() {
            @Override
            public void onSuccess(String response) {
                AppointmentListResponse list = new AppointmentListResponse();
                // A reply that fails to parse, with any exception, is treated like a failed call.
                try {
                    list.parse(JsonUtil.parseXml(response), "GetFutureAppointmentsResponse");
                } catch (Exception e) {
                    callback.didFinishUpdate(null);
                    return;
                }
                callback.didFinishUpdate(findMonitoredAppointment(list.getAppointments()));
            }

            @Override
            public void onError(ServiceError error) {
                callback.didFinishUpdate(null);
            }
        });
    }

    private static Appointment findMonitoredAppointment(List<Appointment> appointments) {
        // Midnight of today in the device's time zone, so an appointment earlier today still
        // counts. At 14:00, one at 08:00 today is a candidate, while one yesterday at 23:00 is
        // not.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        Appointment next = null;
        for (Appointment appointment : appointments) {
            Date date = appointment.getDateWithTime();
            // Keeps the earliest qualifying appointment and skips entries without a date, so
            // next's date is never null. The comparison is strict, so of two at the same time the
            // first in the list wins.
            if (appointment.isUserInitiatedArrivalAllowed() && date != null && !date.before(today.getTime())
                    && (next == null || date.before(next.getDateWithTime()))) {
                next = appointment;
            }
        }
        // Null when nothing qualifies, including for an empty list.
        return next;
    }
}
