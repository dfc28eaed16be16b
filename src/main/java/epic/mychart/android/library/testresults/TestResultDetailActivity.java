/*
 * Fetches and draws one test result. createIntent stores the result id and an account index as
 * extras. loadData sends both to the testresults/detail service. On success it keeps the answer in
 * result and calls updateDisplay; on error it only swaps the loading view for the error view.
 * updateDisplay rebuilds the component rows with createComponentRow and fills the three text
 * sections through showSection, which hides any section with no text. The ask button, wired in
 * setupViews, hands the loaded result to the compose screen.
 */
package epic.mychart.android.library.testresults;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.messages.ComposeActivity;
import epic.mychart.android.library.utilities.AppConfig;
import epic.mychart.android.library.utilities.DateFormatter;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.ServiceCallTask;
import epic.mychart.android.library.utilities.StringChecks;

/**
 * One test result, loaded from the portal: its name and date, each component with its value,
 * reference range and flag, the comments, narrative and impression, and a button to ask a
 * question about it.
 */
public class TestResultDetailActivity extends TitledMyChartActivity {
    /**
     * The extra keys carry the full class name so they do not clash with other extras in the same
     * intent.
     */
    private static final String EXTRA_RESULT_ID = "epic.mychart.android.library.testresults.TestResultDetailActivity#resultId";
    private static final String EXTRA_ACCOUNT_INDEX = "epic.mychart.android.library.testresults.TestResultDetailActivity#accountIndex";

    /**
     * Null until the service answers; isDataLoaded, updateDisplay and the ask button all read it.
     */
    private TestResultDetail result;

    /**
     * The result with the id, of the patient (null: the current patient).
     */
    public static Intent createIntent(Context context, PatientAccess patient, String resultId) {
        Intent intent = new Intent(context, TestResultDetailActivity.class);
        intent.putExtra(EXTRA_RESULT_ID, resultId);
        // A null patient takes the account that is current now, a self patient is stored as -1
        // (the user's own account), and a proxy patient as its index; e.g. a proxy at index 2
        // gives 2, while a self patient gives -1 whatever its index.
        int accountIndex = patient == null ? AppConfig.getCurrentAccountIndex() : patient.isSelf() ? -1 : patient.getIndex();
        intent.putExtra(EXTRA_ACCOUNT_INDEX, accountIndex);
        return intent;
    }

    @Override
    protected int getContentLayout() {
        return R.layout.wp_test_result_detail;
    }

    @Override
    protected void setupViews() {
        setTitle(R.string.wp_testdetail_title);
        // The lambda reads result when the button is clicked, not when the listener is set, so it
        // passes whatever detail has loaded by then.
        findViewById(R.id.wp_testdetail_ask).setOnClickListener(view ->
                startActivity(ComposeActivity.createTestResultIntent(this, result)));
    }

    @Override
    protected boolean isDataLoaded() {
        return result != null;
    }

    @Override
    protected void loadData() {
        ServiceCallTask<TestResultDetail> task = new ServiceCallTask<>(this, new ResponseCallback<TestResultDetail>() {
            @Override
            public void onResponse(TestResultDetail detail) {
                // Stores the detail before drawing so that updateDisplay and isDataLoaded both see
                // it.
                result = detail;
                updateDisplay();
            }

            @Override
            public void onError(ServiceError error) {
                // On failure result stays null, so only the spinner is hidden and the error view
                // shown; the body view is left hidden.
                findViewById(R.id.wp_testdetail_loading).setVisibility(View.GONE);
                findViewById(R.id.wp_testdetail_error).setVisibility(View.VISIBLE);
            }
        });
        // The layout has its own loading view, so the task's progress display is turned off.
        task.setShowProgress(false);
        task.setServiceVersion(ServiceCallTask.ServiceVersion.MyChart_2015_Service);
        // The result id is the only route parameter and the answer is parsed as TestResultDetail
        // under that name; the account index falls back to the current account when the intent
        // carries none.
        task.getObjectForAccount("testresults/detail", new String[] {getStringExtra(EXTRA_RESULT_ID, "eid")},
                TestResultDetail.class, "TestResultDetail", getIntent().getIntExtra(EXTRA_ACCOUNT_INDEX, AppConfig.getCurrentAccountIndex()));
    }

    @Override
    protected void updateDisplay() {
        findViewById(R.id.wp_testdetail_loading).setVisibility(View.GONE);
        findViewById(R.id.wp_testdetail_body).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.wp_testdetail_name)).setText(result.getName());
        ((TextView) findViewById(R.id.wp_testdetail_date)).setText(DateFormatter.formatDate(this, result.getDate()));

        LinearLayout components = findViewById(R.id.wp_testdetail_components);
        // Clearing first keeps rows from doubling when updateDisplay runs again on the same
        // screen.
        components.removeAllViews();
        for (TestComponent component : result.getComponents().getList()) {
            components.addView(createComponentRow(component));
        }

        StringBuilder comments = new StringBuilder();
        for (TestComment comment : result.getComments().getList()) {
            // Each comment starts with a newline and its provider, e.g. two comments give
            // "\nName1: text1\nName2: text2"; the trim below removes the leading newline.
            comments.append('\n').append(comment.getProviderName()).append(": ").append(comment.getText());
        }
        // No comments trim to an empty string, which showSection treats as no section.
        showSection(R.id.wp_testdetail_comments, R.string.wp_testdetail_comments, comments.toString().trim());
        showSection(R.id.wp_testdetail_narrative, R.string.wp_testdetail_narrative, result.getNarrative());
        showSection(R.id.wp_testdetail_impression, R.string.wp_testdetail_impression, result.getImpression());
    }

    /**
     * "Name: value unit", the range on the next line, and the flag (Abnormal or Panic) in red.
     */
    private TextView createComponentRow(TestComponent component) {
        // Worked example: name Glucose, value 110, unit mg/dL, range 70-99 and flag Abnormal give
        // "Glucose: 110 mg/dL", then the formatted range line, then the abnormal label, all in the
        // abnormal color.
        StringBuilder text = new StringBuilder(component.getName()).append(": ").append(component.getValue());
        // A null or empty unit adds nothing, so no trailing space is left after the value.
        if (!StringChecks.isNullOrEmpty(component.getUnit())) {
            text.append(' ').append(component.getUnit());
        }
        // The component builds its own range text with this context; an empty range keeps the
        // first line alone.
        String range = component.getReferenceRange(this);
        if (!StringChecks.isNullOrEmpty(range)) {
            text.append('\n').append(getString(R.string.wp_testdetail_range, range));
        }
        TextView row = new TextView(this);
        // These padding values are raw pixels, not density-independent units.
        row.setPadding(0, 8, 0, 8);
        ResultFlag flag = component.getInterpretation();
        // Any flag other than Normal takes this branch, a null interpretation included; only Panic
        // gets its own label, and everything else reads as abnormal.
        if (flag != ResultFlag.Normal) {
            text.append('\n').append(getString(flag == ResultFlag.Panic ? R.string.wp_testdetail_flag_panic : R.string.wp_testdetail_flag_abnormal));
            row.setTextColor(ContextCompat.getColor(this, R.color.wp_testdetail_abnormal));
        } else {
            row.setTextColor(Color.BLACK);
        }
        row.setText(text);
        return row;
    }

    private void showSection(int viewId, int titleRes, String text) {
        TextView view = findViewById(viewId);
        // Null and empty text both hide the view, so an empty section takes no space.
        if (StringChecks.isNullOrEmpty(text)) {
            view.setVisibility(View.GONE);
        } else {
            // The title and the text share the one TextView, split by a newline.
            view.setText(getString(titleRes) + "\n" + text);
            view.setVisibility(View.VISIBLE);
        }
    }
}
