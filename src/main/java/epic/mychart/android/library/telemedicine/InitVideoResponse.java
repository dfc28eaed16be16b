/*
 * Turns an appointment's integer cannot-join code into an enum that has only UNDEFINED (code 0),
 * so every code, known or not, decodes to UNDEFINED and getValue on it gives 0.
 */
package epic.mychart.android.library.telemedicine;

/**
 * Video visits are not part of this project; only the reason code an appointment carries is kept.
 */
public class InitVideoResponse {
    public enum CannotJoinReason {
        UNDEFINED(0);

        private final int value;

        CannotJoinReason(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unknown codes give UNDEFINED.
         */
        public static CannotJoinReason getEnum(int value) {
            for (CannotJoinReason reason : values()) {
                if (reason.value == value) {
                    return reason;
                }
            }
            return UNDEFINED;
        }
    }
}
