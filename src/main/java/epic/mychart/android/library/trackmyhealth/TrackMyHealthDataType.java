/*
 * Maps the server's integer reading-type codes, 0 to 6, to enum constants and back.
 */
package epic.mychart.android.library.trackmyhealth;

/**
 * The kinds of health readings a patient can track. The values are the server's codes.
 */
public enum TrackMyHealthDataType {
    UNKNOWN(0),
    WEIGHT(1),
    PULSE(2),
    STEPS(3),
    GLUCOSE(4),
    SYSTOLIC(5),
    DIASTOLIC(6);

    private final int value;

    TrackMyHealthDataType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The type with the code, or UNKNOWN.
     */
    public static TrackMyHealthDataType toDataType(int value) {
        // Linear search over values(); a code outside 0 to 6, e.g. 9, falls through to UNKNOWN,
        // which is also what 0 gives.
        for (TrackMyHealthDataType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
