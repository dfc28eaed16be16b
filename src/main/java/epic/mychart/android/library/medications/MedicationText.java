/*
 * Picks the display strings for a medication and for a delivery method type, returning "" rather
 * than null for missing medication data. The Context parameter is used only by deliveryMethodName,
 * to read string resources.
 */
package epic.mychart.android.library.medications;

import android.content.Context;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;

/**
 * The texts shown for a medication and for a delivery method.
 */
public class MedicationText {

    private MedicationText() {
    }

    /**
     * The medication's name, or its product name when it has none.
     */
    public static String medicationName(Medication medication, Context context) {
        if (medication == null) {
            return "";
        }
        // When StringUtils.isNullOrWhiteSpace rejects the name, the product name is used instead.
        // For example, a name of "  " shows the product name.
        if (!StringUtils.isNullOrWhiteSpace(medication.getName())) {
            return medication.getName();
        }
        return medication.getProductName() != null ? medication.getProductName() : "";
    }

    /**
     * The brand name the medication is commonly known by, or "".
     */
    public static String commonName(Medication medication, Context context) {
        if (medication == null || medication.getCommonBrandName() == null) {
            return "";
        }
        return medication.getCommonBrandName();
    }

    public static String deliveryMethodName(Context context, DeliveryMethod.Type type) {
        // Pickup and any other value share the pickup string. A null type throws
        // NullPointerException at the switch.
        switch (type) {
            case Mail:
                return context.getString(R.string.wp_medicationrefill_deliveryMethodMail);
            case Courier:
                return context.getString(R.string.wp_medicationrefill_deliveryMethodCourier);
            default:
                return context.getString(R.string.wp_medicationrefill_deliveryMethodPickup);
        }
    }
}
