/*
 * The three levels a result component's value can be flagged at when shown.
 */
package epic.mychart.android.library.testresults;

/**
 * How a result component's value reads against its range.
 */
public enum ResultFlag {
    Normal, Abnormal, Panic
}
