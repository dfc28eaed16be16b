package epic.mychart.android.library.utilities;

/**
 * Load and consent states of linked (community) organizations.
 */
public final class LoadStatus {
    private LoadStatus() {
    }

    public enum LoadState {
        Unknown,
        Success,
        Failed,
        Pending
    }

    public enum ConsentStatus {
        NoStatus(0),
        Pending(1),
        Accepted(2),
        Declined(3);

        private final int value;

        ConsentStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unknown numbers give NoStatus.
         */
        public static ConsentStatus getEnum(int value) {
            for (ConsentStatus status : values()) {
                if (status.value == value) {
                    return status;
                }
            }
            return NoStatus;
        }
    }
}
