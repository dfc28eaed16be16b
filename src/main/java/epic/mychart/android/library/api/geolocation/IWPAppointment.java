package epic.mychart.android.library.api.geolocation;

/**
 * An appointment handed to the app for arrival monitoring.
 */
public interface IWPAppointment {
}
