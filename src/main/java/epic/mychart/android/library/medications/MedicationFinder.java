/*
 * Does a linear search over a medication list for an order id.
 */
package epic.mychart.android.library.medications;

import java.util.List;

/**
 * Looks up a medication by its order ID.
 */
public class MedicationFinder {

    private MedicationFinder() {
    }

    /**
     * Returns the medication with the ID, or null when the list has none.
     */
    public static Medication find(String id, List<Medication> medications) {
        if (medications == null || id == null) {
            return null;
        }
        for (Medication medication : medications) {
            // id.equals is called on the search id, so medications whose id is null are skipped
            // rather than matched. When ids repeat, the first match wins.
            if (id.equals(medication.getId())) {
                return medication;
            }
        }
        return null;
    }
}
