/*
 * Only groups the RefillWorkflow enum; the private constructor keeps the class from being
 * instantiated.
 */
package epic.mychart.android.library.billing;

/**
 * The billing workflows a card payment can belong to; the ordinal is sent with the payment.
 */
public class BillingWorkflows {

    private BillingWorkflows() {
    }

    public enum RefillWorkflow {
        MedRefill
    }
}
