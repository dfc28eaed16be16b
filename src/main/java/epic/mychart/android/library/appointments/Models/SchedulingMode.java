/*
 * Names the three scheduling modes and holds no data beyond the constants.
 */
package epic.mychart.android.library.appointments.Models;

/**
 * How the patient may schedule appointments: in the app, on the web pages, or not at all.
 */
public enum SchedulingMode {
    NATIVE, WEB, UNALLOWED
}
