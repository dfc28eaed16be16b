/*
 * Robolectric tests of TestResultDetailActivity, each built from createIntent with a result id
 * after a shared sign-in. Idling lets the result fetch finish before text views are read. Each
 * component line reads as name, value and unit, then a range line, then a flag line only when the
 * value is out of range. The ask button starts ComposeActivity with subject and body extras, and
 * the sent message is checked in the server's stored messages.
 */
package epic.mychart.android.library.testresults;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import epic.mychart.android.library.R;
import epic.mychart.android.library.messages.ComposeActivity;
import epic.mychart.android.library.messages.ComposeActivityTest;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.portal.MessagesAndResultsFeature;

/**
 * A test result opened by its intent against the portal stand-in, and a question about it.
 */
@RunWith(RobolectricTestRunner.class)
public class TestResultDetailActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Reuses the compose tests' sign-in so the account's results and messages exist on the
        // server.
        ComposeActivityTest.signIn();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TestResultDetailActivity open(String id) {
        TestResultDetailActivity activity = Robolectric.buildActivity(TestResultDetailActivity.class,
                TestResultDetailActivity.createIntent(context, null, id)).setup().get();
        // The detail is fetched in the background, so views are filled only after idling.
        idle();
        return activity;
    }

    private static String text(TestResultDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void resultShowsItsComponentsWithFlagsAndAQuestionAboutItIsSent() {
        TestResultDetailActivity activity = open("R500");
        assertEquals("Complete Blood Count", text(activity, R.id.wp_testdetail_name));
        LinearLayout components = activity.findViewById(R.id.wp_testdetail_components);
        assertEquals(3, components.getChildCount());
        // Component format example: "Hemoglobin: 10.9 g/dL", then "Range: 12.0 - 16.0 g/dL", then
        // the flag "Abnormal".
        assertEquals("Hemoglobin: 10.9 g/dL\nRange: 12.0 - 16.0 g/dL\nAbnormal", ((TextView) components.getChildAt(0)).getText().toString());
        assertTrue(((TextView) components.getChildAt(1)).getText().toString().endsWith("\nPanic"));
        // A value inside its range gets no flag line, so the text ends with the range.
        assertEquals("White Blood Cells: 6.1 K/uL\nRange: 4.0 - 11.0 K/uL", ((TextView) components.getChildAt(2)).getText().toString());
        assertTrue(text(activity, R.id.wp_testdetail_comments).contains("Ann Smith, MD: Your hemoglobin is a little low"));
        assertTrue(text(activity, R.id.wp_testdetail_narrative).endsWith("Blood drawn in the morning after fasting."));
        assertTrue(text(activity, R.id.wp_testdetail_impression).endsWith("Mild anemia; high potassium needs a repeat test."));

        activity.findViewById(R.id.wp_testdetail_ask).performClick();
        Intent question = shadowOf(activity).getNextStartedActivity();
        // The subject is "Question about " followed by the result's name.
        assertEquals("Question about Complete Blood Count", question.getStringExtra("extras_subject"));
        ComposeActivity compose = Robolectric.buildActivity(ComposeActivity.class, question).setup().get();
        idle();
        EditText body = compose.findViewById(R.id.Compose_Message);
        String blurb = question.getStringExtra("extras_body");
        assertTrue(blurb.startsWith("About my Complete Blood Count result from "));
        // The compose body starts prefilled with the blurb passed as an extra.
        assertEquals(blurb, body.getText().toString());

        // Picks the first recipient from the list dialog; the subject button below picks the
        // second subject.
        compose.findViewById(R.id.Compose_ToButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        compose.findViewById(R.id.Compose_SubjectButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        body.getText().append("Should I repeat the potassium test?");
        shadowOf(compose).clickMenuItem(R.id.ComposeMenu_Send);
        idle();
        List<MessagesAndResultsFeature.Message> stored = MessagesAndResultsFeature.messages("WPR2001");
        // The stored body is the blurb with the typed text appended with no separator, and two
        // messages were stored before it.
        assertEquals(blurb + "Should I repeat the potassium test?", stored.get(2).body);
        assertEquals("Test result question", stored.get(2).subject);
    }

    @Test
    public void rangeWithANegativeLowAndACommentWithoutTextShow() {
        TestResultDetailActivity activity = open("R501");
        LinearLayout components = activity.findViewById(R.id.wp_testdetail_components);
        // A negative low limit keeps its minus sign, and a range with no unit ends right after the
        // high value.
        assertEquals("Base Excess: 0.8 mmol/L\nRange: -2.0 - 2.0", ((TextView) components.getChildAt(0)).getText().toString());
        // A comment with no text still shows its author line, ending at the colon.
        assertTrue(text(activity, R.id.wp_testdetail_comments).endsWith("Ben Ortiz, NP:"));
    }

    @Test
    public void unknownResultShowsTheError() {
        TestResultDetailActivity activity = open("R999");
        // An unknown id shows the error view and hides the result body.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wp_testdetail_error).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.wp_testdetail_body).getVisibility());
    }
}
