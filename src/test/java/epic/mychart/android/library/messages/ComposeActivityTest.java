/*
 * Composes and sends patient messages through ComposeActivity, then reads what PortalServer stored
 * for the sending account. setUp resets the server, stores two feature values on the account and
 * signs in through PreLoginFlow, with AsyncTask work inlined so each main-looper idle completes
 * the server calls. Screens are opened from springboard rows or from ComposeActivity's intent
 * factories. Recipients, subjects and topics are picked in selector dialogs, and sending goes
 * through the Send menu item, whose outcome is read from the newest dialog. Each stored list
 * starts with two messages, so a sent one is found at index 2.
 */
package epic.mychart.android.library.messages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.PagedResult;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.prelogin.PreLoginFlow;
import epic.mychart.android.library.prelogin.PreLoginFlowTest;
import epic.mychart.android.library.springboard.SpringboardActivity;
import epic.mychart.android.library.utilities.AppConfig;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.ServiceCallTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.portal.MessagesAndResultsFeature;
import stubs.portal.PortalServer;
import stubs.portal.PortalStore;

/**
 * Writing messages against the portal stand-in, signed in as a patient whose organization offers
 * the 2019 services, message viewers and image upload.
 */
@RunWith(RobolectricTestRunner.class)
public class ComposeActivityTest {
    /**
     * Fixed image bytes, decoded once; they are written to the attached file and expected back
     * byte for byte in the stored attachment.
     */
    private static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
    /**
     * Application context used for the intent factories and the cache directory.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Starts the stand-in afresh and signs in morgan.lee (messages and results in its data file).
     */
    public static void signIn() throws Exception {
        PortalServer server = PortalServer.start();
        server.reset();
        // Feature values go on the account before login so the login reads them.
        PortalStore.Account account = server.store().account("morgan.lee");
        account.features.put("2019", 1L);
        account.features.put("2017", 2L);
        signIn("morgan.lee", "Autumn#2024");
    }

    private static void signIn(String user, String password) {
        // Set on every call, since the public signIn can be used outside this class's setUp.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PreLoginFlowTest.Host host = Robolectric.buildActivity(PreLoginFlowTest.Host.class).setup().get();
        PreLoginFlow.libraryLoginFromContext(host, user, password, false, 7);
        idle();
        // A failed login fails the test here, at sign-in.
        assertTrue(AppConfig.isLoggedIn());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() throws Exception {
        signIn();
    }

    private static ComposeActivity open(Intent intent) {
        ComposeActivity activity = Robolectric.buildActivity(ComposeActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Opens the compose screen from the springboard row with the title. */
    private static ComposeActivity fromSpringboard(String title) {
        SpringboardActivity springboard = Robolectric.buildActivity(SpringboardActivity.class).setup().get();
        // Here the content view itself is the row list.
        ListView rows = (ListView) shadowOf(springboard).getContentView();
        for (int i = 0; i < rows.getCount(); i++) {
            if (title.equals(rows.getItemAtPosition(i))) {
                // The click goes to the ListView with a null view. There is no break, so every
                // matching row is clicked, and the first launch is the one opened.
                rows.performItemClick(null, i, i);
            }
        }
        return open(shadowOf(springboard).getNextStartedActivity());
    }

    /** Taps the selector and picks the item. */
    private static void choose(ComposeActivity activity, int selectorId, int index) {
        // The selector's choice list is in the newest AlertDialog, and its item is clicked with a
        // null view.
        activity.findViewById(selectorId).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
        idle();
    }

    /**
     * Inserts at position 0, ahead of any existing text; for a reply, this puts the typed words
     * before the quoted original.
     */
    private static void type(ComposeActivity activity, int boxId, String text) {
        ((EditText) activity.findViewById(boxId)).getText().insert(0, text);
    }

    private static String send(ComposeActivity activity) {
        // Returns the newest dialog's message, which is still the previous dialog's if sending
        // showed none.
        shadowOf(activity).clickMenuItem(R.id.ComposeMenu_Send);
        idle();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static List<MessagesAndResultsFeature.Message> stored() {
        // Messages stored under WPR2001, the account the sent messages are checked against.
        return MessagesAndResultsFeature.messages("WPR2001");
    }

    private List<Message> inbox() {
        List<Message> messages = new ArrayList<>();
        // Errors are ignored and leave the list empty; with AsyncTasks inlined, the idle below has
        // filled the list before it is returned.
        new ServiceCallTask<PagedResult<Message>>(new ResponseCallback<PagedResult<Message>>() {
            @Override
            public void onResponse(PagedResult<Message> list) {
                messages.addAll(list.getItems());
            }

            @Override
            public void onError(ServiceError error) {
            }
        }).getListForAccount("messages", null, Message.class, "Message", -1);
        idle();
        return messages;
    }

    @Test
    public void recipientsFetchedWithARequestBodySendIt() {
        List<MedicalAdviceRecipientsResponse> replies = new ArrayList<>();
        ServiceCallTask<MedicalAdviceRecipientsResponse> task = new ServiceCallTask<>(new ResponseCallback<MedicalAdviceRecipientsResponse>() {
            @Override
            public void onResponse(MedicalAdviceRecipientsResponse reply) {
                replies.add(reply);
            }

            @Override
            public void onError(ServiceError error) {
            }
        });
        // Sent with the 2019 service version and an XML request body with IsExternal set to false.
        task.setServiceVersion(ServiceCallTask.ServiceVersion.MyChart_2019_Service);
        task.getObjectWithPayload("getMedicalAdviceRecipients", null, MedicalAdviceRecipientsResponse.class, "GetMedicalAdviceRecipientsResponse",
                "<GetMedicalAdviceRecipientsRequest><IsExternal>false</IsExternal></GetMedicalAdviceRecipientsRequest>");
        idle();
        // Index 1 of the returned recipient list carries the expected name.
        assertEquals("Ben Ortiz, NP", replies.get(0).getRecipients().getRecipients().get(1).getName());
    }

    @Test
    public void newMessageGoesToTheChosenRecipientAndAnEmptyBodyIsRefused() {
        ComposeActivity activity = fromSpringboard("Ask a Medical Question");
        choose(activity, R.id.Compose_ToButton, 1);
        // Recipient 1 and subject 0 show up below as To S 102 and subject id 1.
        choose(activity, R.id.Compose_SubjectButton, 0);

        // An empty body is refused and nothing new is stored, so the count stays at two.
        assertEquals("Please enter a message.", send(activity));
        assertEquals(2, stored().size());

        type(activity, R.id.Compose_Message, "Can I take it with food?");
        assertEquals("Your message has been sent.", send(activity));
        MessagesAndResultsFeature.Message sent = stored().get(2);
        assertEquals("S 102", sent.to);
        assertEquals("Medication question", sent.subject);
        assertEquals("1", sent.subjectId);
        assertEquals("Can I take it with food?", sent.body);
        // A new medical question is stored with type 11.
        assertEquals("11", sent.type);
    }

    @Test
    public void replyQuotesTheOriginalAndARefusedReplyBlocksSending() {
        List<Message> inbox = inbox();
        // The reply screen starts with the first inbox message quoted in its body.
        ComposeActivity reply = open(ComposeActivity.createReplyIntent(context, inbox.get(0)));
        EditText body = reply.findViewById(R.id.Compose_Message);
        assertTrue(body.getText().toString().contains("Please keep taking the new medicine twice a day."));
        type(reply, R.id.Compose_Message, "Thank you.");
        assertEquals("Your message has been sent.", send(reply));
        MessagesAndResultsFeature.Message sent = stored().get(2);
        // Replies are stored with type -1, the original's id as parent and an RE: subject.
        assertEquals("-1", sent.type);
        assertEquals("M100", sent.parentId);
        assertEquals("RE: Your visit on Monday", sent.subject);
        assertTrue(sent.body.startsWith("Thank you.\n\n") && sent.body.contains("Subject: Your visit on Monday"));

        // The second inbox message refuses replies. Once the refusal dialog is dismissed, the
        // result carries the extra that disables reply on the message screen, and a further send
        // is refused again, so only one reply is stored.
        ComposeActivity refused = open(ComposeActivity.createReplyIntent(context, inbox.get(1)));
        type(refused, R.id.Compose_Message, "Will do.");
        assertEquals("This message can no longer be replied to.", send(refused));
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        assertTrue(shadowOf(refused).getResultIntent().getBooleanExtra("epic.mychart.android.library.messages.MessageFragment#ExtraShouldDisableReply", false));
        assertEquals("This message can no longer be replied to.", send(refused));
        assertEquals(3, stored().size());
    }

    @Test
    public void attachedImageGoesOutWithTheMessage() throws Exception {
        // External storage is reported as mounted before the screen opens, and the attachment
        // group is then expected to be visible.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ComposeActivity activity = open(ComposeActivity.createIntent(context));
        LinearLayout thumbnails = activity.findViewById(R.id.Compose_AttachmentList);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.Compose_AttachmentGroup).getVisibility());
        // The first thumbnail starts a GET_CONTENT chooser for result; the file is written before
        // the result arrives, so the screen can read it.
        thumbnails.getChildAt(0).performClick();

        File image = new File(context.getCacheDir(), "rash.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(PNG);
        }
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the dialog shown after the pick adds the image, which leaves two thumbnails.
        assertEquals(2, thumbnails.getChildCount());

        choose(activity, R.id.Compose_ToButton, 0);
        choose(activity, R.id.Compose_SubjectButton, 2);
        type(activity, R.id.Compose_Message, "Here is a picture of the rash.");
        assertEquals("Your message has been sent.", send(activity));
        MessagesAndResultsFeature.Message sent = stored().get(2);
        assertEquals(1, sent.attachments.size());
        // The image goes out as one attachment with type png, label Image 1 and the exact bytes
        // written.
        assertEquals("png", sent.attachments.get(0).fileType);
        assertEquals("Image 1", sent.attachments.get(0).label);
        assertArrayEquals(PNG, sent.attachments.get(0).data);
    }

    @Test
    public void customerServiceSendsTheTopicAsType14() {
        ComposeActivity activity = fromSpringboard("Customer Service");
        // Topic row 1 is sent as topicId 11, the subject comes from the free-text subject box, and
        // the message type is 14.
        choose(activity, R.id.Compose_TopicText, 1);
        type(activity, R.id.Compose_SubjectNone, "New address");
        type(activity, R.id.Compose_Message, "I moved to 12 Oak Street.");
        assertEquals("Your message has been sent.", send(activity));
        MessagesAndResultsFeature.Message sent = stored().get(2);
        assertEquals("14", sent.type);
        assertEquals("11", sent.topicId);
        assertEquals("New address", sent.subject);
    }

    @Test
    public void theDefaultViewerShowsAndTheChosenViewersAreSent() throws Exception {
        // The terms version is stored before a second account signs in on top of setUp's session,
        // because this helper has no step for accepting terms and asserts the login is complete.
        PortalServer.start().store().account("pat.jones").acceptedTermsVersion = 2;
        signIn("pat.jones", "Spring#2024");
        ComposeActivity activity = fromSpringboard("Ask a Medical Question");
        TextView viewers = activity.findViewById(R.id.Compose_ViewerListLabel);
        // Two default viewers are listed before any choice is made.
        assertEquals("Sam Jones, Alex Jones", viewers.getText().toString());
        viewers.performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Row 1 is toggled in the viewer dialog and confirmed; the message stored for WPR1001 then
        // carries WPR1002 as its viewers.
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        choose(activity, R.id.Compose_ToButton, 0);
        choose(activity, R.id.Compose_SubjectButton, 0);
        type(activity, R.id.Compose_Message, "Can Sam read this?");
        assertEquals("Your message has been sent.", send(activity));
        assertEquals("WPR1002", MessagesAndResultsFeature.messages("WPR1001").get(0).viewers);
    }
}
