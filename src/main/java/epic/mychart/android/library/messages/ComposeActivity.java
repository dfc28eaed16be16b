package epic.mychart.android.library.messages;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.IMessagingComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.core.utilities.CharacterSetInputFilter;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.utilities.file.FileChooserType;
import com.brivitra.patientengagement.core.utilities.file.FileUtil;
import com.google.android.material.snackbar.Snackbar;

import epic.mychart.android.library.R;
import epic.mychart.android.library.attachments.AttachmentOptions;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.custominterfaces.DataStreamSource;
import epic.mychart.android.library.custominterfaces.FileLoadCallback;
import epic.mychart.android.library.customobjects.AttachmentFile;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.customobjects.ExternalFile;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.customviews.CustomHorizontalScrollView;
import epic.mychart.android.library.customviews.ItemSelector;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.dialogs.AlertDialogs;
import epic.mychart.android.library.general.AccessErrorHelper;
import epic.mychart.android.library.general.AnalyticsEvent;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.PatientNameFormatter;
import epic.mychart.android.library.images.ImageFeatures;
import epic.mychart.android.library.session.SessionEventLogger;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.utilities.AppConfig;
import epic.mychart.android.library.utilities.ColorUtil;
import epic.mychart.android.library.utilities.CommonUtil;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.DateFormatter;
import epic.mychart.android.library.utilities.FileIntents;
import epic.mychart.android.library.utilities.JsonUtil;
import epic.mychart.android.library.utilities.KeyValueStore;
import epic.mychart.android.library.utilities.LoadStatus;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.MediaValidator;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.ServiceCallTask;
import epic.mychart.android.library.utilities.SoapRequest;
import epic.mychart.android.library.utilities.StorageUtil;
import epic.mychart.android.library.utilities.StringChecks;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Activity for composing a new message or a reply to an existing message.
 */
public class ComposeActivity extends TitledMyChartActivity
        implements DataStreamSource, ViewerFragment.Listener, FileUtil.FileChooserTypeSelectionListener {
    /**
     * Enumerates areas of the form that have focus.
     */
    private static enum FocusTarget {
        /**
         * The provider selection box has focus, launch the dialog.
         */
        ProviderSelection,

        /**
         * The subject selection box has focus, launch the dialog.
         */
        SubjectSelection,

        /**
         * The regarding box has focus, launch the dialog.
         */
        RegardingBox,

        /**
         * The subject text box has focus.
         */
        SubjectBox,

        /**
         * The viewer box has focus, launch the viewer fragment.
         */
        ViewerBox,

        /**
         * The message body box has focus.
         */
        MessageBox,

        /**
         * No focus.
         */
        Nothing
    }

    /**
     * Set from saved state and applied once by handleFocus in updateDisplay.
     */
    private FocusTarget initialFocus = FocusTarget.Nothing;


    /**
     * All available viewers; selectedViewers holds the defaults chosen from them, and
     * displayedViewers the list shown and sent.
     */
    private ArrayList<MessageViewer> viewers = new ArrayList<>(0);
    private ArrayList<MessageViewer> selectedViewers = new ArrayList<>(0);
    private ArrayList<MessageViewer> displayedViewers = new ArrayList<>(0);
    private GetMessageViewersResponse.ViewerSettings viewersSettings;
    private GetMessageViewersResponse.ViewerInfo viewerInfo;
    private String userWpr;
    private String patientWpr;

    private String originalMessageId = "";
    private Message.MessageType originalMessageType = Message.MessageType.kMessageTypeReply;
    private boolean originalAllowsAttachments = false;
    private String originalMessage = "";
    private boolean customSubject = false;
    /**
     * True when exactly one recipient is available; index 0 is used and no selector is shown.
     */
    private boolean singleRecipient = false;
    private boolean allowAttachments = false;
    private String addedBlurb = "";
    private String quotedText = "";
    private String subject = "";
    /**
     * -1 means nothing chosen. These hold indexes restored from saved state until updateDisplay
     * applies them to the selectors.
     */
    private int selectedProviderIndex = -1;
    private int selectedSubjectIndex = -1;
    private int selectedTopicIndex = -1;
    private String messageText = "";
    private boolean dataLoaded = false;
    private boolean initialized = false;
    private boolean isReply = false;
    private boolean isTestResultQuestion = false;
    private boolean isMedAdviceRequest = false;
    /**
     * Cleared after a failed reply, so the send action only shows the error.
     */
    private boolean canSend = true;
    /**
     * True for transport or request-building errors and false when the server refused the message;
     * showSendError picks its text from it.
     */
    private boolean sendFailed = false;
    private boolean shouldRefreshWebview;
    /**
     * Length of the quoted original including its two leading newlines; 0 when not replying.
     */
    private int quotedTextLength;
    /**
     * Length of the test result blurb; 0 otherwise.
     */
    private int blurbLength;
    private String encMsgInfo;
    private boolean preselectRecipient;
    private MessageRecipient preselectedRecipient;
    // message type pre-assigned to this message
    private Message.MessageType messageType = Message.MessageType.kMessageTypeMedicalAdvice;
    private ArrayList<Category> subjects;
    // list of recipients the user can choose from
    private ArrayList<MessageRecipient> recipients;
    // list of customer service topics the user can choose from
    private ArrayList<CustomerServiceTopic> topics;
    private ArrayList<Attachment> attachments = new ArrayList<>();
    /**
     * The attachment that the option and label dialogs act on.
     */
    private int currentAttachmentIndex;
    private AttachmentSettings attachmentSettings;
    // selector holding the list returned for recipients
    private ItemSelector providerSelector;
    // selector holding the list returned for subjects
    private ItemSelector subjectSelector;
    //selector for topic (customer service)
    private ItemSelector<CustomerServiceTopic> topicSelector;
    // edit box holding the subject
    private EditText subjectText;

    private boolean allowPhotos = false;
    private boolean allowVideos = false;
    private boolean allowCapture = false;

    // TextView holding the body of the message
    private EditText messageEdit;
    private TextView toButton; // Button that opens the To selector
    private RelativeLayout parentLayout; // Parent layout shown once the settings have loaded
    private TextView viewerListLabel;
    private LinearLayout composeLayout; // Child layout whose accessibility events are intercepted
    private TextView messageHeader;
    private View toParent; // Parent layout for hiding and showing the To selector
    private View topicParent;  // Parent layout for hiding and showing the topic selector
    private TextView topicText;  // Text that shows topic on click
    private View viewerParent;
    private LinearLayout externalOrgLayout;
    private ImageView externalDataIcon;
    private TextView externalOrgText;
    /**
     * Holds attachments thumbnails
     */
    private LinearLayout attachmentList;
    /**
     * Label at the end of horizontal scroll view, for adding new attachments.
     */
    private TextView attachmentScrollLabel;
    /**
     * Horizontal scroll view, holding attachment thumbnails.
     */
    private CustomHorizontalScrollView attachmentScrollView;
    /**
     * Image view with left scroll arrow
     */
    private ImageView leftArrow;
    /**
     * Image view with right scroll arrow
     */
    private ImageView rightArrow;
    /**
     * Select attachment options dialog
     */
    private AlertDialog attachmentOptionsDialog;
    /**
     * Change label edit box dialog
     */
    private EditText labelEdit;
    /**
     * Attachment label dialog
     */
    private AlertDialog labelDialog;
    private View settingLoading;
    private View attachmentLoading;
    private View attachmentGroup;

    private TextView toText;
    private ProviderImageView providerImage;

    private AttachmentOptions attachmentOptions;

    /**
     * Capture targets keyed by URI string, kept until the camera result arrives.
     */
    private final Map<String, ExternalFile> tempImages = new HashMap<>(); /*!< Holds information for temporary images. */

    private OrganizationInfo organizationInfo = new OrganizationInfo();

    public static Intent createIntent(Context context) {
        return new Intent(context, ComposeActivity.class);
    }

    public static Intent createIntent(Context context, Message.MessageType msgType) {
        Intent intent = createIntent(context);
        // The type travels as its enum name and is read back with valueOf.
        intent.putExtra("extras_messagetype", msgType.toString());
        return intent;
    }

    /**
     * Constructs a default intent for starting ComposeActivity. Allows organization data to be set.
     *
     * @param context          The mandatory context for starting the ComposeActivity.
     * @param msgType          The message type for the message being sent.
     * @param organizationInfo Organization info of the org we're sending message to.
     * @return An intent for starting ComposeActivity.
     */
    public static Intent createIntent(Context context, Message.MessageType msgType, OrganizationInfo organizationInfo) {
        Intent intent = createIntent(context);
        intent.putExtra("extras_msgOrganization", organizationInfo);
        intent.putExtra("extras_messagetype", msgType.toString());
        return intent;
    }

    /**
     * Create an intent for compose based on a test result
     *
     * @param context
     * @param result  test result information
     * @return the intent based on the test result
     */
    public static Intent createTestResultIntent(Context context, TestResultDetail result) {
        // fromActivity 2 makes loadData treat the body as a prepared blurb.
        Intent intent = createIntent(context, Message.MessageType.kMessageTypeMedicalAdvice);

        ArrayList<MessageRecipient> recipients = null;

        if (result.getRecipients().hasItems()) {
            recipients = new ArrayList<>(result.getRecipients().getList());
        }

        String name = result.getName();
        String date = DateFormatter.formatDate(context, result.getDate());

        // subject is the same for date only and date/time
        String subject = String.format(context.getString(R.string.wp_testdetail_composesubject), name);

        String body;

        // An empty formatted date selects the body text without a date.
        if (date.length() == 0) {
            // no date, use generic
            body = context.getString(R.string.wp_testdetail_composebodynodate, name);
        } else {
            if (result.isDateOnly()) {
                // date only, don't display time
                body = context.getString(R.string.wp_testdetail_composebodydateonly, name, date);
            } else {
                // filled in date and time, include both
                String time = DateFormatter.format(context, result.getDate(),
                        DateFormatter.Style.TIME);
                body = context.getString(R.string.wp_testdetail_composebody, result.getName(), date, time);
            }
        }

        // If we found any recipients, add them to the intent
        if (recipients != null) {
            intent.putParcelableArrayListExtra("extras_providers", recipients);
        }

        intent.putExtra("fromActivity", 2);
        intent.putExtra("extras_body", body);
        intent.putExtra("extras_subject", subject);

        // The organization is passed only to 2019 and later servers.
        if (AppConfig.isServer2019OrLater()) {
            intent.putExtra("extras_msgOrganization", result.getOrganization());
        }

        return intent;
    }


    /**
     * Creates an intent for replying to a message: the sender becomes the recipient, and the
     * original is quoted.
     *
     * @param context
     * @param message the message being replied to
     * @return the intent for the reply
     */
    public static Intent createReplyIntent(Context context, Message message) {
        Intent intent = createIntent(context, Message.MessageType.kMessageTypeReply);
        ArrayList<MessageRecipient> providers = new ArrayList<>(1);
        providers.add(message.getFrom());
        intent.putParcelableArrayListExtra("extras_providers", providers);
        intent.putExtra("fromActivity", 1);
        intent.putExtra("extras_subject", message.getSubject());
        intent.putExtra("extras_original", message.getObjectId());
        intent.putExtra("extras_datesent", DateFormatter.formatDate(context, message.getDate()) + " "
                + DateFormatter.format(context, message.getDate(), DateFormatter.Style.TIME));
        intent.putExtra("extras_to_name", message.getTo() != null ? message.getTo().getName() : "");
        intent.putExtra("extras_body", message.getBody());
        intent.putExtra("extras_original_message_type", message.getMessageType() != null ? message.getMessageType().getValue() : 0);
        intent.putExtra("extras_allow_attachments", message.isAllowAttachmentsForReply());
        intent.putParcelableArrayListExtra("extras_viewers", new ArrayList<>(message.getViewers()));
        intent.putExtra("extras_viewers_userwpr", message.getUserWpr());
        intent.putExtra("extras_viewers_patientwpr", message.getPatientWpr());
        intent.putExtra("extras_msgOrganization", message.getOrganizationInfo());
        return intent;
    }

    /**
     * Add the extras to an existing intent for compose based on a med advice request. The subject
     * is set along with the from activity.
     *
     * @param intent
     * @param medName  med to build for
     * @param fromCode code signifying the source of the request
     * @return the intent based on the med
     */
    public static Intent addMedAdviceExtras(Intent intent, String medName, int fromCode) {
        // The subject is the medication name; the caller's fromCode selects the flow in
        // loadData.
        intent.putExtra("extras_messagetype", Message.MessageType.kMessageTypeMedicalAdvice.toString());
        intent.putExtra("extras_subject", medName);
        intent.putExtra("fromActivity", fromCode);

        return intent;
    }

    /**
     * Creates an intent for a medical advice request to the given provider.
     *
     * @param context
     * @param provider provider to send the message to
     * @return the intent based on the provider
     */
    public static Intent createProviderIntent(Context context, IMessagingComponentAPI.IMessageProvider provider) {
        Intent intent = createIntent(context, Message.MessageType.kMessageTypeMedicalAdvice);
        addProviderExtras(intent, provider);
        return intent;
    }

    /**
     * Add the extras to an existing intent for compose based on a provider+medical advice request.
     *
     * @param intent
     * @param provider provider to send the message to
     * @return the intent based on the provider
     */
    public static Intent addProviderExtras(Intent intent, IMessagingComponentAPI.IMessageProvider provider) {
        // A null provider leaves the intent unchanged.
        if (provider != null) {
            MessageRecipient recipient = new MessageRecipient(provider);
            ArrayList<MessageRecipient> providers = new ArrayList<>(1);
            providers.add(recipient);

            intent.putParcelableArrayListExtra("extras_providers", providers);
            intent.putExtra("extras_messagetype", Message.MessageType.kMessageTypeMedicalAdvice.toString());
            intent.putExtra("fromActivity", 3);

            OrganizationInfo organizationInfo = new OrganizationInfo(provider.getPEOrganizationForMessage());
            intent.putExtra("extras_msgOrganization", organizationInfo);
        }

        return intent;
    }

    /**
     * Constructs a default intent for starting the ComposeActivity for customer service messages with the given
     * encrypted message info.
     *
     * @param context The mandatory context for starting the ComposeActivity.
     * @return An intent for starting ComposeActivity.
     */
    public static Intent createIntent(Context context, String encMsgInfo) {
        // Customer service intent carrying the encrypted message info, which
        // loadCustomerServiceSettings uses and the message sends along.
        Intent intent = ComposeActivity.createIntent(context, Message.MessageType.kMessageTypeCustomerService);
        intent.putExtra("extras_encmsginfo", encMsgInfo);

        return intent;
    }

    /**
     * Whether the medical advice feature is enabled.
     */
    public static boolean isMedicalAdviceEnabled() {
        return AppConfig.isFeatureEnabled("MEDICALADVICE");
    }

    /**
     * Scrolls to the end of the horizontal scroll view, holding attachments.
     */
    private void scrollToEnd() {
        attachmentScrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
    }

    /**
     * Updates the label in attachment label edit dialog box.
     */
    private void updateAttachmentLabel() {
        String label = attachments.get(currentAttachmentIndex).getLabel();
        if (StringUtils.isNullOrWhiteSpace(label)) {
            labelEdit.setText("");
        } else {
            labelEdit.setText(label);
        }
        labelEdit.setHint(getAttachmentLabel(currentAttachmentIndex));
    }

    /**
     * Sets the MessageBox as focus target when it gains accessibility focus.
     */
    private void setupAccessibilityDelegate() {
        // The delegate is installed only for TalkBack users; otherwise the box is focused by touch
        // as usual.
        if (!AccessibilityUtil.isTalkBackEnabled(this)) {
            return;
        }

        ViewCompat.setAccessibilityDelegate(composeLayout, new AccessibilityDelegateCompat() {
            @Override
            public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
                // Only the message box is handled; accessibility events from other children pass
                // through unchanged.
                if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED && child.getId() == messageEdit.getId()) {
                    messageEdit.requestFocus();
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.showSoftInput(messageEdit, InputMethodManager.SHOW_IMPLICIT);
                    // Posted so the cursor is placed after focus and the keyboard have been
                    // applied. It lands just before the quoted original: a 50-character box with a
                    // 20-character quote puts it at 30. Without a quote it goes at the end.
                    messageEdit.post(new Runnable() {
                        @Override
                        public void run() {
                            messageEdit.setSelection(messageEdit.getText().length() - quotedTextLength);
                        }
                    });
                }
                return super.onRequestSendAccessibilityEvent(host, child, event);
            }
        });
    }

    /**
     * Shows external organization, if info is valid.
     */
    private void showExternalOrganization() {
        if (organizationInfo.isExternal()) {
            LoadStatus.loadOrganizationIcon(this, organizationInfo, externalDataIcon);
            externalOrgText.setText(organizationInfo.getOrganizationName());
            externalOrgLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Appends quoted text spannable to the message edit box.
     */
    private void appendQuotedText() {
        // The two newlines separate the typed text from the quote and count toward
        // quotedTextLength. Example: a 40-character original gives a length of 42.
        quotedText = "\n\n" + originalMessage;
        quotedTextLength = quotedText.length();
        this.messageEdit.setText(this.messageEdit.getText() + quotedText);

        // Print the original message in a diff color so the user knows what's
        // been added to the message.  Starting 2 past the quote's start skips the
        // two newlines at the beginning of the quoted text.
        Spannable spText = this.messageEdit.getText();
        spText.setSpan(new ForegroundColorSpan(ColorUtil.getColor(this, R.color.wp_OriginalMessageText)), spText.length() - quotedTextLength + 2, spText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

    }

    /**
     * Populate the to selector and show the parent view.
     */
    private void showToSelector() {
        toParent.setVisibility(View.VISIBLE);

        providerSelector = new RecipientSelector(toButton, R.string.wp_compose_tospinnerprompt, providerImage);
    }

    /**
     * Populate the topic selector and show the parent view
     */
    private void showTopicSelector() {
        topicParent.setVisibility(View.VISIBLE);
        topicSelector = new ItemSelector<>(topicText, R.string.wp_message_topics);
    }

    /**
     * Show the viewers in a selector dialog
     */
    private void showViewers() {
        if (displayedViewers.size() == 0) {
            viewerParent.setVisibility(View.GONE);
        } else {
            viewerParent.setVisibility(View.VISIBLE);
            findViewById(R.id.wp_separator_for_viewers).setVisibility(View.VISIBLE);
            viewerListLabel.setText(RecipientFormatter.formatViewers(this, displayedViewers));
            viewerListLabel.setOnClickListener(view -> showViewerDialog(view));
        }
    }

    /**
     * Launch the appropriate Intent from the types of files allowed.
     */
    private void launchFileChooser() {
        // Capture is offered only together with the matching chooser.
        Set<FileChooserType> fileTypes = new HashSet<>();
        if (allowPhotos) {
            fileTypes.add(FileChooserType.ImageChooser);
            if (allowCapture) {
                fileTypes.add(FileChooserType.ImageTaker); // only worry about this if the chooser is allowed
            }
        }
        if (allowVideos) {
            fileTypes.add(FileChooserType.VideoChooser);
            if (allowCapture) {
                fileTypes.add(FileChooserType.VideoTaker);
            }
        }
        FileUtil.getFileChooserTypeSelectionForActivity(this, fileTypes);
    }

    /**
     * Show an appropriate send error message
     */
    private void showSendError() {
        int errorMsg;
        AlertDialogs.Callback listener = null;
        // A reply refused by the server (sendFailed false) gets the no-reply message, and on
        // dismiss the result tells the caller to disable replying. Transport and request-building
        // failures get the generic error.
        if (isReply && !sendFailed) {
            errorMsg = R.string.wp_compose_sendingnoreply;
            listener = new AlertDialogs.Callback() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    Intent returnIntent = new Intent();

                    returnIntent.putExtra("epic.mychart.android.library.messages.MessageFragment#ExtraShouldDisableReply", true);
                    setResult(RESULT_CANCELED, returnIntent);
                }

                @Override
                public void onButtonClick(DialogInterface dialog, int nonCanceledIndex) {
                }
            };
        } else {
            errorMsg = R.string.wp_compose_sendingerror;
        }
        AlertDialogs.show(this, 0, errorMsg, 0, listener);
    }

    /**
     * Updates attachment count label and scroll arrows.
     */
    private void updateAttachmentCount() {
        // The add label disappears once the count reaches the maximum. Example: a maximum of 5
        // with 2 attached shows 3 remaining.
        if (attachments.size() < attachmentSettings.getMaxAttachments()) {
            attachmentScrollLabel.setVisibility(View.VISIBLE);
        } else {
            attachmentScrollLabel.setVisibility(View.GONE);
        }

        String currentCount = Integer.toString(attachmentSettings.getMaxAttachments() - attachments.size());
        String attachmentsRemainingText = String.format(getString(R.string.wp_attach_hintend), currentCount);

        if (attachments.size() == 0) {
            // Color "Attach file" to set it apart from the remaining count.
            String startText = getString(R.string.wp_attach_hintstart);
            attachmentScrollLabel.setText(String.format("%1$s %2$s", startText, attachmentsRemainingText), TextView.BufferType.SPANNABLE);
            Spannable spText = (Spannable) attachmentScrollLabel.getText();
            spText.setSpan(new ForegroundColorSpan(UiUtil.getColorFromAttribute(this, android.R.attr.textColorPrimary)), 0, startText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            attachmentScrollLabel.setText(spText);
        } else {
            attachmentScrollLabel.setText(attachmentsRemainingText);
        }

        // We cannot update scroll arrows in the same event loop because scroll view
        // needs to update its size, so post an event to update scroll arrows after
        // size has been updated.
        attachmentScrollView.post(new Runnable() {
            @Override
            public void run() {
                updateScrollArrows();
            }
        });
    }

    /**
     * Reads the message type from the intent extras. It is needed for the header text.
     */
    private void readMessageTypeExtra() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String type = extras.getString("extras_messagetype");
            if (!StringChecks.isNullOrEmpty(type)) {
                // The extra holds the enum name as written by createIntent; an unknown name makes
                // valueOf throw.
                messageType = Message.MessageType.valueOf(type);
            }
        }
    }

    /**
     * Loads bundle data, needed for header text.
     */
    private void readOrganizationExtra() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing organization extra becomes a non-external organization. With no extras at
            // all, the default object stays.
            organizationInfo = extras.getParcelable("extras_msgOrganization");
            if (organizationInfo == null) {
                organizationInfo = new OrganizationInfo(false);
            }
        }
    }

    /**
     * Update the state of scroll indicator arrows
     */
    private void updateScrollArrows() {
        HorizontalScrollView scrollView = attachmentScrollView; // Just to make the next line shorter

        // Right arrow
        int width = scrollView.getChildAt(scrollView.getChildCount() - 1).getRight();

        // The right arrow shows while content extends past the visible right edge. Example:
        // content ending at 600 px in a 400 px view scrolled to 200 hides it.
        if (width <= attachmentScrollView.getWidth() + attachmentScrollView.getScrollX()) {
            rightArrow.setVisibility(View.INVISIBLE);
        } else {
            rightArrow.setVisibility(View.VISIBLE);
        }

        // Left arrow
        if (attachmentScrollView.getChildAt(0).getLeft() == attachmentScrollView.getScrollX()) {
            // Hidden only when scrolled fully left, where the first child's left edge equals
            // scrollX.
            leftArrow.setVisibility(View.INVISIBLE);
        } else {
            leftArrow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates the title from the subject.
     */
    private void updateTitle() {
        // Retrieve the current title
        String title = null;
        if (customSubject) {
            title = subjectText.getText().toString();
        } else {
            int subjectPosition = subjectSelector.getSelectedIndex();
            // A negative index means no subject has been chosen yet.
            if (subjectPosition > -1) {
                title = subjects.get(subjectPosition).getName();
            }
        }

        // Set the title
        if (StringUtils.isNullOrWhiteSpace(title)) {
            // A blank subject falls back to the title for the message type.
            setTitle(getTitleText(messageType));
        } else {
            setTitle(title);
        }
    }

    /**
     * Adds new thumbnail to the attachment list. Depending on settings, thumbnail may be blank,
     * with the plus sign.
     */
    private void addAttachmentThumbnail() {
        // The child count before adding equals the new slot's index.
        final int index = attachmentList.getChildCount();

        final ImageView image = new ImageView(this);
        // The tag is the slot position and is never updated. This holds because slots are only
        // appended, redrawn or trimmed from the end. onAttachmentThumbnailClick compares the tag
        // with the attachment count.
        image.setTag(index);
        // Scale thumbnail
        int side = Math.round(getResources().getDimension(R.dimen.wp_compose_attachmentside));
        int leftRightMargin = Math.round(getResources().getDimension(R.dimen.wp_compose_attachmentleftrightmargin));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(side, side);
        params.setMargins(leftRightMargin, 0, leftRightMargin, 0);
        image.setLayoutParams(params);
        // Add listeners
        image.setOnClickListener(view -> onAttachmentThumbnailClick(image, view));
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);

        attachmentList.addView(image);
        updateAttachmentThumbnail(index);
    }

    private void createAttachmentDialogs() {
        // Initialize message options dialog.
        if (attachmentOptions == null) {
            attachmentOptions = AttachmentOptions.create(allowCapture, allowPhotos, allowVideos, false);
        }

        // The order must match the switch in onAttachmentOptionSelected.
        CharSequence[] options = new CharSequence[] {
                getString(R.string.wp_attach_preview),
                getString(R.string.wp_attach_changelabel),
                getString(R.string.wp_attach_delete)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Description will be updated when the dialog is shown. But we have to set some title now.
        builder.setTitle("temp");
        builder.setItems(options, (dialog, which) -> onAttachmentOptionSelected(dialog, which));
        attachmentOptionsDialog = builder.create();

        // Initialize label dialog.
        AlertDialog.Builder labelBuilder = new AlertDialog.Builder(this);
        labelEdit = new EditText(this);
        // Labels are capped at 30 characters.
        String maxLength = Integer.toString(30);
        labelEdit.setFilters(new InputFilter[] {
                new TextLengthInputFilter(this, 30, getString(R.string.wp_attach_maxlabellength, maxLength)),
                new CharacterSetInputFilter(this)
        });

        labelBuilder.setView(labelEdit);
        labelBuilder.setPositiveButton(R.string.wp_generic_ok, (dialog, which) -> saveAttachmentLabel(dialog, which));
        labelBuilder.setNegativeButton(R.string.wp_generic_cancel, (dialog, which) -> dismissDialog(dialog, which));
        labelDialog = labelBuilder.create();
    }

    /**
     * Removes the selected attachment. Updates all thumbnails and remove the last blank thumbnail
     */
    private void removeAttachment() {
        attachments.remove(currentAttachmentIndex);
        // Thumbnails are never reordered, only redrawn, so every slot from the removed index
        // onward is refreshed. The loop runs one past the new size so that the slot which held the
        // last attachment becomes the add slot. Example with a maximum of 3, two attachments and
        // an add slot: removing index 0 leaves one attachment, slots 0 and 1 are redrawn (slot 1
        // now shows the add image), and the old add slot at 2 is removed below.
        for (int i = currentAttachmentIndex; i <= attachments.size(); i++) {
            updateAttachmentThumbnail(i);
        }
        // If last blank thumbnail exists, delete it, since we are back in
        // the situation where amount of thumbnails always matches amount of attachments
        if (attachments.size() + 1 < attachmentSettings.getMaxAttachments()) {
            // There is one view too many only when an add slot already followed the attachments.
            // With a maximum of 3 and three attachments there was no add slot: after removal the
            // size is 2, 2 + 1 < 3 is false, and the redrawn slot 2 becomes the add slot instead.
            attachmentList.removeViewAt(attachments.size() + 1);
        }
        updateAttachmentCount();
    }

    /**
     * Populates the form once the settings have loaded, including the "Add Attachment" section.
     */
    private void populateComposeForm() {
        final boolean isCustomerService = (messageType == Message.MessageType.kMessageTypeCustomerService);

        // Filter body
        String maxLength = Integer.toString(5000);
        // The body cap leaves out the quoted original, so the user still gets 5000 characters of
        // their own. Example: a 120-character quote gives a limit of 5120.
        int quotedlength = this.quotedTextLength;
        if (quotedlength > 0) {
            messageEdit.setFilters(new InputFilter[] {
                    new TextLengthInputFilter(this, 5000 + quotedlength, getString(R.string.wp_compose_maxmessagelength, maxLength)),
                    new QuotedTextFilter(quotedTextLength - 1),
                    new CharacterSetInputFilter(this)
            });
        } else {
            // Without a quote the blurb length plays the same role, so a test result question
            // keeps 5000 characters beyond its prepared text. For ordinary messages it is 0.
            quotedlength = this.blurbLength;
            messageEdit.setFilters(new InputFilter[] {
                    new TextLengthInputFilter(this, 5000 + quotedlength, getString(R.string.wp_compose_maxmessagelength, maxLength)),
                    new CharacterSetInputFilter(this)
            });
        }
        settingLoading.setVisibility(View.GONE);
        parentLayout.setVisibility(View.VISIBLE);
        attachTextWatcher(messageEdit, false);

        if (subjects != null && !subjects.isEmpty() && !isCustomerService) {
            // Show the subject selector if we have subjects and it isn't Customer Service
            setupSubjectSelector(subjectSelector, CommonUtil.getCategoryNames(subjects), true);
        } else {
            // Show EditText with hint
            customSubject = true;
            // Without server subjects, or for customer service, the subject is free text capped at
            // 100 characters and tracked through customSubject.
            subjectSelector.getView().setVisibility(View.GONE);

            // Filter subject
            maxLength = Integer.toString(100);
            subjectText.setFilters(new InputFilter[] {
                    new TextLengthInputFilter(this, 100, getString(R.string.wp_compose_maxsubjectlength, maxLength)),
                    new CharacterSetInputFilter(this)
            });
            // Pre-filled with the subject from the intent or the saved state, such as the reply
            // subject.
            subjectText.setText(subject);
            subjectText.setVisibility(View.VISIBLE);
            attachTextWatcher(subjectText, true);
        }

        if (isCustomerService) {
            // Several topics get a selector. Exactly one topic is shown as plain text and
            // preselected as index 0, so validateForm and populateMessageRequest need no selector.
            // With no topics the section stays hidden.
            if (topics.size() > 1) {
                setupTopicSelector(topicSelector, topics);
                findViewById(R.id.wp_separator_for_topic).setVisibility(View.VISIBLE);
            } else if (topics.size() == 1) {
                topicText.setText(topics.get(0).getName());
                selectedTopicIndex = 0;
                findViewById(R.id.wp_separator_for_topic).setVisibility(View.VISIBLE);
            }
        } else {
            // Display names are loaded for every recipient before the selector lists them.
            if (recipients.size() > 1) { // If there is more than one provider, use the array
                for (MessageRecipient recipient : recipients) {
                    recipient.resolveDisplayName(this);
                }

                setupRecipientSelector((RecipientSelector) providerSelector, recipients);
            } else if (recipients.size() == 1) { // If there is exactly one provider, use the name
                MessageRecipient recipient = recipients.get(0);
                toText.setVisibility(View.VISIBLE);
                toText.setText(recipient.formatDisplayName(this));

                if (ImageFeatures.areProviderImagesEnabled()) {
                    providerImage.setVisibility(View.VISIBLE);
                    providerImage.setProvider(recipient, recipient.formatDisplayName(this));
                } else {
                    providerImage.setVisibility(View.GONE);
                }

                // A single recipient needs no choice; validateForm and populateMessageRequest use
                // index 0.
                singleRecipient = true;
            } else {
                // If there are 0 providers, show error message.
                showError(R.string.wp_compose_alert_noselectableprovider_message, R.string.wp_compose_alert_noselectableprovider_title);
            }
        }

        // Otherwise, the pertinent views should already be hidden.
        if (allowAttachments) {
            // The attachment dialogs are created only when attachments are allowed; the code that
            // later shows them relies on this.
            createAttachmentDialogs();

            // Cleared first so repeated refreshes don't stack thumbnails.
            attachmentList.removeAllViews();
            // One thumbnail per attachment plus a trailing add slot, capped at the maximum. With a
            // maximum of 3: no attachments gives 1 slot, two attachments give 3 slots, and three
            // attachments give 3 slots with no add slot.
            int numAttachments = Math.min(attachmentSettings.getMaxAttachments(), attachments.size() + 1);
            for (int i = 0; i < numAttachments; i++) {
                addAttachmentThumbnail();
            }
            attachmentScrollView.setOnScrollChangedListener((x, y, oldX, oldY) -> onScrollChanged(x, y, oldX, oldY));
            updateAttachmentCount(); // Will show correct text on attachment section at the end
            attachmentGroup.setVisibility(View.VISIBLE);
            findViewById(R.id.wp_separator_for_attachement).setVisibility(View.VISIBLE);
        }
    }

    private void sendMessage() {
        // Validation shows its own alert, so a rejected form just returns.
        if (!validateForm(true)) {
            return;
        }

        ServiceCallTask<String> task = new ServiceCallTask<>(this, getString(R.string.wp_compose_sending), new ResponseCallback<String>() {
            @Override
            public void onResponse(String data) {
                String trimmed = StringChecks.normalize(data);
                // Success is read from the raw reply text: it counts only if, after normalizing,
                // some element holds the value true. Anything else is treated as a refusal by the
                // server.
                if (trimmed.contains(">true</")) {
                    // Show message sent dialog
                    AlertDialogs.show(ComposeActivity.this,
                            R.string.wp_compose_title_messagesent,
                            R.string.wp_compose_alert_messagesent,
                            R.string.wp_compose_alert_messagesent_ok,
                            new AlertDialogs.Callback() {

                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    LocalBroadcastManager.getInstance(ComposeActivity.this).sendBroadcast(new Intent("epic.mychart.android.library.messages.ComposeActivity#MESSAGE_SENT"));
                                    finish();
                                }

                                @Override
                                public void onButtonClick(DialogInterface dialog, int nonCanceledIndex) {
                                }
                            });
                } else {
                    // Track failed sending event
                    if (messageType == Message.MessageType.kMessageTypeCustomerService) {
                        CommonUtil.logEvent(new AnalyticsEvent(AnalyticsEvent.EventType.CustomerServiceRequest, AnalyticsEvent.Method.Put, "failed sending a message"));
                    } else {
                        CommonUtil.logEvent(new AnalyticsEvent(AnalyticsEvent.EventType.MedicalAdviceRequest, AnalyticsEvent.Method.Put, "failed sending a message"));
                    }

                    // Disable the reply button
                    if (isReply) {
                        // A failed reply blocks further sends; after this, onOptionsItemSelected
                        // only shows the error.
                        canSend = false;
                    }

                    // Show error
                    sendFailed = false;
                    // sendFailed was cleared just above, so a refused reply gets the message that
                    // replying is no longer possible. A transport error in onError gets the
                    // generic message instead.
                    showSendError();
                }
            }

            @Override
            public void onError(ServiceError error) {
                // Track failed sending event
                if (messageType == Message.MessageType.kMessageTypeCustomerService) {
                    CommonUtil.logEvent(new AnalyticsEvent(AnalyticsEvent.EventType.CustomerServiceRequest, AnalyticsEvent.Method.Put, "failed sending a message"));
                } else {
                    CommonUtil.logEvent(new AnalyticsEvent(AnalyticsEvent.EventType.MedicalAdviceRequest, AnalyticsEvent.Method.Put, "failed sending a message"));
                }

                // Disable the reply button
                if (isReply) {
                    canSend = false;
                }

                // Show error
                sendFailed = true;
                showSendError();
            }
        });

        // If there are attachments, call sendMessageWithAttachments
        if (attachments.size() > 0) {
            // With attachments, the request is produced by writeTo, with this activity acting as
            // the DataStreamSource, against the 2011 service. Without attachments, a SendMessage
            // request is built in memory for the 2010 service.
            task.setServiceVersion(ServiceCallTask.ServiceVersion.MyChart_2011_Service);
            task.postDataStream("sendMessageWithAttachments", ComposeActivity.this, AppConfig.getCurrentAccountIndex());
        } else { // Otherwise, call SendMessage
            // Anything thrown while building, including the missing-topic IllegalArgumentException
            // from populateMessageRequest, ends in the catch below. It is then shown the same way
            // as a transport error.
            try {
                SoapRequest request = new SoapRequest(ServiceCallTask.ServiceVersion.MyChart_2010_Service);
                request.startDocument();
                request.startElement("SendMessage");
                populateMessageRequest(request);
                // populate organization info
                request.addElement("IsExternal", Boolean.toString(organizationInfo.isExternal()));
                request.addElement("OrgID", organizationInfo.getOrganizationId());
                request.endElement("SendMessage");
                request.endDocument();

                task.postForAccount("SendMessage", request.toString(), AppConfig.getCurrentAccountIndex());
            } catch (Exception e) {
                // Disable the reply button
                if (isReply) {
                    canSend = false;
                }

                // Show error
                sendFailed = true;
                showSendError();
            }
        }
    }

    /**
     * Validates the form before sending.
     *
     * @param showAlerts whether to tell the user what is missing
     * @return true if the message can be sent
     */
    private boolean validateForm(boolean showAlerts) {
        // Checks run in a fixed order and stop at the first failure: recipient first, then topic,
        // subject and body. The user therefore sees one alert at a time.
        int length = messageEdit.getText().length();

        // A recipient choice is needed only when the form shows a selector. That excludes customer
        // service and the case where a single recipient is fixed.
        if (messageType != Message.MessageType.kMessageTypeCustomerService && !singleRecipient && providerSelector.getSelectedIndex() < 0) {
            if (showAlerts) {
                showAlert(R.string.wp_compose_alert_recipient);
            }
            return false;
        }

        // Pulls the current choice into selectedTopicIndex. With one topic there is no selector,
        // and the stored 0 stands.
        if (topicSelector != null) {
            selectedTopicIndex = topicSelector.getSelectedIndex();
        }

        // A topic is required only when the server offered at least one.
        if (messageType == Message.MessageType.kMessageTypeCustomerService && topics.size() > 0 && selectedTopicIndex < 0) {
            if (showAlerts) {
                showAlert(R.string.wp_compose_alert_choosetopic);
            }
            return false;
        }

        if (!customSubject && subjectSelector.getSelectedIndex() < 0) {
            if (showAlerts) {
                showAlert(R.string.wp_compose_alert_choosesubject);
            }
            return false;
        }

        if (customSubject && subjectText.getText().length() == 0) {
            if (showAlerts) {
                showAlert(R.string.wp_compose_alert_entersubject);
            }
            return false;
        }

        // Catches subjects made of whitespace only, which pass the empty check above.
        if (customSubject && StringUtils.isNullOrWhiteSpace(subjectText.getText())) {
            if (showAlerts) {
                showAlert(R.string.wp_compose_alert_entersubject);
            }
            return false;
        }

        // Only the quoted text is in the body
        if (length == quotedTextLength & !isReply) {
            if (showAlerts) {
                showAlert(R.string.wp_compose_alert_nomessage);
            }
            return false;
        }

        if (StringUtils.isNullOrWhiteSpace(messageEdit.getText())) {
            if (showAlerts) {
                showAlert(R.string.wp_compose_alert_messagewhitespace);
            }
            return false;
        }

        if (isReply && length < quotedTextLength) {
            if (showAlerts) {
                showAlert(R.string.wp_compose_alert_nomessage);
            }
            return false;
        }

        // Looks only at the part before the quote, plus the first of the quote's two leading
        // newlines. Example: a 30-character box with a 20-character quote checks the first 11
        // characters.
        if (isReply && StringUtils.isNullOrWhiteSpace(messageEdit.getText().toString().substring(0, length - quotedTextLength + 1))) {
            if (showAlerts) {
                showAlert(R.string.wp_compose_alert_messagewhitespace);
            }
            return false;
        }

        // The body has not changed from the added blurb
        if (length == blurbLength + quotedTextLength && messageEdit.getText().toString().equals(addedBlurb + quotedText)) {
            if (showAlerts) {
                showAlert(R.string.wp_compose_alert_nomessage);
            }
            return false;
        }

        return true;
    }

    /**
     * Select the preselected recipient.
     */
    private void selectPreselectedRecipient() {
        // First check for an exact match
        for (MessageRecipient r : recipients) {
            // An exact match on the recipient ID wins. The list is cut down to that one entry,
            // which later makes the form treat it as the only recipient. The preselected
            // recipient's organization is copied in only when the server left it empty.
            if (preselectedRecipient.getId().equals(r.getId())) {
                if (r.getOrganizationInfo() == null) {
                    r.setOrganizationInfo(preselectedRecipient.getOrganizationInfo());
                }

                recipients.clear();
                recipients.add(r);
                return;
            }
        }

        // If there is no exact match, use the first recipient that matches the preselected one
        for (MessageRecipient r : recipients) {
            // Falls back to the first loose match. With no match at all, the list stays as the
            // server returned it and the user chooses.
            if (preselectedRecipient.isInRecipientList(r)) {
                recipients.clear();
                recipients.add(r);
                break;
            }
        }
    }

    /**
     * Customer service loads topics instead of recipients, and attachments are always off here.
     */
    private void loadCustomerServiceSettings() {
        ServiceCallTask<String> task = new ServiceCallTask<>(new ResponseCallback<String>() {
            @Override
            public void onResponse(String data) {
                CustomerServiceSettings settings = JsonUtil.parseElement(data, "CustomerServiceSettings", CustomerServiceSettings.class);

                if (settings == null) {
                    handleServiceError(new ServiceError(new Exception("Failed to get customer service settings")), true);
                    return;
                }

                // Called with null, so applyAttachmentSettings turns attachments off.
                applyAttachmentSettings(null);
                topics = settings.getTopics();

                // One topic shows the section without a selector; populateComposeForm fills in its
                // text.
                if (topics.size() == 1) {
                    topicParent.setVisibility(View.VISIBLE);
                } else if (topics.size() > 1) {
                    showTopicSelector();
                }

                dataLoaded = true;
                updateDisplay();
            }

            @Override
            public void onError(ServiceError error) {
                handleServiceError(error, true);
            }
        });

        try {
            SoapRequest request = new SoapRequest(ServiceCallTask.ServiceVersion.MyChart_2019_Service);
            request.startDocument();
            request.startElement("GetCustomerServiceSettingsRequest");
            request.addElement("EncMsgInfo", this.encMsgInfo);

            // populate organization info
            if (organizationInfo.isExternal()) {
                // Organization elements are sent only for an external organization, unlike in the
                // other settings requests.
                request.addElement("IsExternal", String.valueOf(organizationInfo.isExternal()));
                request.addElement("OrgID", organizationInfo.getOrganizationId());
            }

            request.endElement("GetCustomerServiceSettingsRequest");
            request.endDocument();

            String xmlRequest = request.toString();

            task.setServiceVersion(ServiceCallTask.ServiceVersion.MyChart_2019_Service);
            task.postForAccount("GetCustomerServiceSettings", xmlRequest, AppConfig.getCurrentAccountIndex());
        } catch (Exception e) {
            handleServiceError(new ServiceError(e), true);
        }
    }

    /**
     * Get full English context in order to load English string
     * resources independent of the user's locale.
     *
     * @return A Context whose resources are configured to be in English
     */
    private Context getEnglishContext() {
        // Copy the Configuration of the current Resources
        Configuration config = new Configuration(getResources().getConfiguration());
        // Set the locale to English
        config.setLocale(Locale.ENGLISH);
        // Create a context with that configuration
        return createConfigurationContext(config);
    }

    private String[] getImageExtensions() {
        return attachmentSettings.getImageExtensions().toArray(new String[0]);
    }

    /**
     * Loads recipients only and leaves subjects null, so the form falls back to a free-text
     * subject. Used when fromActivity is 4.
     */
    private void loadMedicalAdviceRecipients() {
        // Newer servers use a SOAP call whose XML reply is parsed here; older servers use a web
        // service that returns the object directly.
        if (AppConfig.isServer2019OrLater()) {
            ServiceCallTask<String> task = new ServiceCallTask<>(this, new ResponseCallback<String>() {
                @Override
                public void onResponse(String data) {
                    MedicalAdviceRecipientsResponse reply = JsonUtil.parseElement(data, "GetMedicalAdviceRecipientsResponse", MedicalAdviceRecipientsResponse.class);
                    MedicalAdviceRecipients medicalAdviceRecipients = reply.getRecipients();
                    applyAttachmentSettings(medicalAdviceRecipients.getAttachmentSettings());

                    // Additional recipients are appended after the main ones, so selector indexes
                    // follow that order.
                    recipients = medicalAdviceRecipients.getRecipients();
                    recipients.addAll(medicalAdviceRecipients.getAdditionalRecipients());

                    // Recipients loaded for an external organization are stamped with that
                    // organization.
                    if (organizationInfo != null && organizationInfo.isExternal()) {
                        // populate org data
                        for (MessageRecipient recipient : recipients) {
                            recipient.setOrganizationInfo(organizationInfo);
                        }
                    }

                    if (organizationInfo != null && organizationInfo.isExternal()) {
                        if (!StringChecks.isNullOrEmpty(reply.getMessageHeader())) {
                            // Set header that's specific to the message's recipients
                            messageHeader.setText(reply.getMessageHeader());
                        }
                    }

                    // Update possible recipients
                    showToSelector();

                    // Set status and refresh
                    dataLoaded = true;
                    updateDisplay();
                }

                @Override
                public void onError(ServiceError error) {
                    handleServiceError(error, true);
                }
            });

            try {
                task.setServiceVersion(ServiceCallTask.ServiceVersion.MyChart_2019_Service);
                task.postForAccount("getMedicalAdviceRecipients", buildRecipientsRequest(organizationInfo), AppConfig.getCurrentAccountIndex());
            } catch (IOException ex) {
                handleServiceError(new ServiceError(ex), true);
            }
        } else {
            ServiceCallTask<MedicalAdviceRecipients> task = new ServiceCallTask<>(new ResponseCallback<MedicalAdviceRecipients>() {
                @Override
                public void onResponse(MedicalAdviceRecipients data) {
                    applyAttachmentSettings(data.getAttachmentSettings());

                    recipients = data.getRecipients();
                    recipients.addAll(data.getAdditionalRecipients());

                    // Update possible recipients
                    showToSelector();

                    // Set status and refresh
                    dataLoaded = true;
                    updateDisplay();
                }

                @Override
                public void onError(ServiceError error) {
                    handleServiceError(error, true);
                }
            });
            task.getObjectForAccount("medicalAdviceRecipients", null, MedicalAdviceRecipients.class, "MedicalAdviceSettings", AppConfig.getCurrentAccountIndex());
        }
    }

    /**
     * Loads recipients and subjects. Both server paths end by setting dataLoaded and calling
     * updateDisplay, and errors go to handleServiceError.
     */
    private void loadRecipientsAndSubjects() {
        if (AppConfig.isServer2019OrLater()) {
            ServiceCallTask<String> task = new ServiceCallTask<>(this, new ResponseCallback<String>() {
                @Override
                public void onResponse(String data) {
                    MedicalAdviceRecipientsResponse reply = JsonUtil.parseElement(data, "GetMedicalAdviceRecipientsResponse", MedicalAdviceRecipientsResponse.class);
                    MedicalAdviceRecipients medicalAdviceRecipients = reply.getRecipients();
                    applyAttachmentSettings(medicalAdviceRecipients.getAttachmentSettings());

                    recipients = medicalAdviceRecipients.getRecipients();
                    recipients.addAll(medicalAdviceRecipients.getAdditionalRecipients());

                    // Populate org data if we're loading from an externally linked account
                    if (organizationInfo != null && organizationInfo.isExternal()) {
                        for (MessageRecipient recipient : recipients) {
                            recipient.setOrganizationInfo(organizationInfo);
                        }
                    }

                    // Update possible recipients
                    showToSelector();

                    // Update possible subjects
                    subjects = medicalAdviceRecipients.getSubjects();
                    if (organizationInfo != null && organizationInfo.isExternal()) {
                        if (!StringChecks.isNullOrEmpty(reply.getMessageHeader())) {
                            // Set header that's specific to the message's recipients
                            messageHeader.setText(reply.getMessageHeader());
                        }
                    }

                    // Set status and refresh
                    dataLoaded = true;
                    updateDisplay();
                }

                @Override
                public void onError(ServiceError error) {
                    handleServiceError(error, true);
                }
            });

            try {
                task.setServiceVersion(ServiceCallTask.ServiceVersion.MyChart_2019_Service);
                task.postForAccount("getMedicalAdviceRecipients", buildRecipientsRequest(organizationInfo), AppConfig.getCurrentAccountIndex());
            } catch (IOException ex) {
                handleServiceError(new ServiceError(ex), true);
            }
        } else {
            ServiceCallTask<MedicalAdviceRecipients> task = new ServiceCallTask<>(new ResponseCallback<MedicalAdviceRecipients>() {
                @Override
                public void onResponse(MedicalAdviceRecipients data) {
                    applyAttachmentSettings(data.getAttachmentSettings());

                    recipients = data.getRecipients();
                    recipients.addAll(data.getAdditionalRecipients());

                    // Update possible recipients
                    showToSelector();

                    // Update possible subjects
                    subjects = data.getSubjects();

                    // Set status and refresh
                    dataLoaded = true;
                    updateDisplay();
                }

                @Override
                public void onError(ServiceError error) {
                    handleServiceError(error, true);
                }
            });
            task.getObjectForAccount("medicalAdviceRecipients", null, MedicalAdviceRecipients.class, "MedicalAdviceSettings", AppConfig.getCurrentAccountIndex());
        }
    }

    /**
     * Loads message viewers.
     */
    private void loadMessageViewers() {
        final ComposeActivity activity = this;
        MessageViewersLoader.loadViewers(
                getTypeCode(this.messageType),
                new MessageViewersLoader.Callback() {
                    @Override
                    public void onViewersLoaded(GetMessageViewersResponse response) {
                        // Update lists of lists and settings
                        if (viewers.isEmpty()) {
                            // Viewers already taken from a reply intent are kept; only a fresh
                            // compose uses the server's list.
                            viewers = response.getViewers();
                        }

                        viewersSettings = response.getViewerSettings();
                        viewerInfo = response.getViewerInfo();
                        userWpr = response.getUserWpr();
                        patientWpr = response.getPatientWpr();

                        // Defaults are rebuilt on every load, and the displayed list starts as a
                        // copy, so edits in the dialog don't touch selectedViewers.
                        selectedViewers = new ArrayList<>(ViewerListBuilder.buildDefaultViewers(activity, viewers, viewersSettings, viewerInfo, userWpr, patientWpr));
                        displayedViewers = new ArrayList<>(selectedViewers);
                        showViewers();
                    }

                    @Override
                    public void onError(ServiceError error) {
                        // Hide viewers section
                        if (viewerParent != null) {
                            viewerParent.setVisibility(View.GONE);
                        }
                    }
                },
                organizationInfo
        );
    }

    /**
     * Reply settings supply only the attachment rules and, for an external organization, the
     * header; recipients come from the intent.
     */
    private void loadReplySettings() {
        if (AppConfig.isServer2019OrLater()) {
            ServiceCallTask<String> task = new ServiceCallTask<>(this, new ResponseCallback<String>() {
                @Override
                public void onResponse(String data) {
                    MessageReplySettingsResponse result = JsonUtil.parseElement(data, "GetMessageReplySettingsResponse", MessageReplySettingsResponse.class);

                    applyAttachmentSettings(result.getAttachmentSettings());

                    if (organizationInfo != null && organizationInfo.isExternal()) {
                        if (!StringChecks.isNullOrEmpty(result.getMessageHeader())) {
                            // Set header that's specific to the message's recipients
                            messageHeader.setText(result.getMessageHeader());
                        }
                    }

                    dataLoaded = true;
                    updateDisplay();
                }

                @Override
                public void onError(ServiceError error) {
                    handleServiceError(error, true);
                }
            });

            try {
                task.setServiceVersion(ServiceCallTask.ServiceVersion.MyChart_2019_Service);
                task.postForAccount("getMessageReplySettings", buildReplySettingsRequest(organizationInfo, originalMessageId), AppConfig.getCurrentAccountIndex());
            } catch (IOException ex) {
                handleServiceError(new ServiceError(ex), true);
            }
        } else {
            ServiceCallTask<AttachmentSettings> task = new ServiceCallTask<>(this, new ResponseCallback<AttachmentSettings>() {
                @Override
                public void onResponse(AttachmentSettings data) {
                    applyAttachmentSettings(data);
                    dataLoaded = true;
                    updateDisplay();
                }

                @Override
                public void onError(ServiceError error) {
                    handleServiceError(error, true);
                }
            });
            // The older path loads without a progress indicator.
            task.setShowProgress(false);
            task.setServiceVersion(ServiceCallTask.ServiceVersion.MyChart_2011_Service);
            task.getObjectForAccount("message/replySettings", null, AttachmentSettings.class, "AttachmentSettings", AppConfig.getCurrentAccountIndex());
        }
    }

    /**
     * Returns only what the user typed, without the quoted original, for saving across recreation.
     * It is empty when the box holds nothing beyond the quote.
     */
    private String getTypedMessageText() {
        // we would like to save only the user typed in text, so compute the index
        // into the message for the portion of text that is not typed by the user
        String bodyText = "";

        if (messageEdit != null) {
            String ms = messageEdit.getText().toString();
            // body text length is the length of the messageText - quotedTextLength
            int bodyTextLen = ms.length() - quotedTextLength;

            // check to make sure body text is valid
            if (bodyTextLen > 0 && bodyTextLen <= ms.length()) {
                if (isReply) {
                    if (bodyTextLen + 2 > ms.length()) {
                        return "";
                    }
                    bodyText = ms.substring(0, bodyTextLen + 2);

                    // For reply messages, the original message begins with "\n\n", but the user
                    // may not have hit enter twice since their last entry. So only keep what
                    // we typed.
                    if (!bodyText.endsWith("\n\n")) {
                        bodyText = bodyText.substring(0, bodyTextLen + 1); // + 1 because that's the 2nd "\n" in "\n\n" which was at the end of the string
                    } else {
                        bodyText = ms.substring(0, bodyTextLen);
                    }
                } else {
                    // quotedTextLength is set only by appendQuotedText, which runs for replies, so
                    // for other messages this is the whole box.
                    bodyText = ms.substring(0, bodyTextLen);
                }
            }
        }

        return bodyText;
    }

    private String[] getVideoExtensions() {
        return attachmentSettings.getVideoExtensions().toArray(new String[0]);
    }

    private void handleFocus() {
        switch (initialFocus) {
            case RegardingBox:
                // Customer service messages have a hidden subject
                if (messageType == Message.MessageType.kMessageTypeCustomerService) {
                    topicSelector.showSelectionDialog(this, topicSelector.getView());
                }
                break;
            case SubjectBox:
                subjectText.requestFocus();
                break;
            case MessageBox:
                messageEdit.requestFocus();
                break;
            case SubjectSelection:
                subjectSelector.showSelectionDialog(this, subjectSelector.getView());
                break;
            case ViewerBox:
                viewerListLabel.callOnClick();
                break;
            case ProviderSelection:
                providerSelector.showSelectionDialog(this, providerSelector.getView());
                break;
        }
    }

    /**
     * Bind all views and initialize corresponding fields.
     */
    private void bindViews() {
        subjectText = findViewById(R.id.Compose_SubjectNone);
        messageEdit = findViewById(R.id.Compose_Message);

        // Main parent layout
        composeLayout = findViewById(R.id.Compose_LinearLayout);

        viewerListLabel = findViewById(R.id.Compose_ViewerListLabel);
        viewerParent = findViewById(R.id.Compose_ViewerParent);
        viewerParent.setVisibility(View.GONE);

        topicText = findViewById(R.id.Compose_TopicText);
        topicParent = findViewById(R.id.Compose_TopicParent);
        topicParent.setVisibility(View.GONE);

        // Initialize Views and hide them so that we can display them later if needed
        toButton = findViewById(R.id.Compose_ToButton);
        toButton.setVisibility(View.GONE);

        toParent = findViewById(R.id.wp_Compose_ToParent);
        toParent.setVisibility(View.GONE);

        toText = findViewById(R.id.Compose_ToText);
        providerImage = findViewById(R.id.wp_provider_image);

        attachmentGroup = findViewById(R.id.Compose_AttachmentGroup);
        attachmentGroup.setVisibility(View.GONE);
        attachmentList = findViewById(R.id.Compose_AttachmentList);
        attachmentScrollLabel = findViewById(R.id.Compose_AttachmentScrollLabel);
        attachmentScrollView = findViewById(R.id.Compose_AttachmentScrollView);
        leftArrow = findViewById(R.id.Compose_AttachmentLeftArrow);
        rightArrow = findViewById(R.id.Compose_AttachmentRightArrow);
        attachmentLoading = findViewById(R.id.wp_compose_attachmentloading);

        // external org info
        externalOrgLayout = findViewById(R.id.Compose_h2g_view);
        externalOrgText = findViewById(R.id.Compose_external_org);
        externalDataIcon = findViewById(R.id.Compose_external_data_icon);

        ((TextView) findViewById(R.id.Compose_RegardingText)).setText(AppConfig.getRegardingText());

        // The message type and organization are needed for the header text.
        readMessageTypeExtra();
        // Both extras must be read before getHeaderText below, which depends on the message type
        // and the organization.
        readOrganizationExtra();

        messageHeader = findViewById(R.id.Compose_MessageHeader);
        messageHeader.setText(getHeaderText(messageType));
        IPETheme theme = ContextProvider.getThemeForCurrentOrganization();
        if (theme != null) {
            int color = theme.getBrandedColor(this,
                    IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR);
            messageHeader.setBackgroundColor(color);
        }

        TextView subjectButton = findViewById(R.id.Compose_SubjectButton);

        // Create the subject selector
        subjectSelector = new ItemSelector(subjectButton, R.string.wp_compose_subjectspinnerprompt);
        // The label shows only once attachments are allowed, which may be after binding; the
        // add-slot thumbnail also launches the chooser.
        attachmentScrollLabel.setOnClickListener(view -> onAddAttachmentClick(view));
    }

    @Override
    protected int getContentLayout() {
        return R.layout.wp_msg_compose;
    }

    @Override
    public void finish() {
        // Ask the web view to reload itself when the activity was started from it.
        if (shouldRefreshWebview) {
            // Broadcast only when the caller asked for a web view refresh.
            Intent refreshIntent = new Intent("MyChartWebViewFragmentManager.ACTION_REFRESH");
            LocalBroadcastManager.getInstance(this).sendBroadcast(refreshIntent);
        }
        super.finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // On orientation change, we cannot disable arrows in the same event loop because scroll view
        // needs to update its size
        final ComposeActivity activity = this;
        // The delay lets the scroll view resize before the arrows are recomputed.
        attachmentScrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.updateScrollArrows();
            }
        }, 100);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // Main menu item
        if (menu.findItem(R.id.ComposeMenu_Send) == null) {
            inflater.inflate(R.menu.wp_compose, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        if (labelDialog != null) {
            labelDialog.dismiss();
        }

        if (attachmentOptionsDialog != null) {
            attachmentOptionsDialog.dismiss();
        }

        // Temporary files are deleted only when the activity is really finishing, not when it is
        // recreated for a configuration change. Attachments and a pending capture still refer to
        // those files.
        if (isFinishing()) {
            StorageUtil.clearTemporaryFiles(this);
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only logs the cancellation; the superclass still handles the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (messageType == Message.MessageType.kMessageTypeReply) {
                CommonUtil.logEvent(new AnalyticsEvent(AnalyticsEvent.EventType.Messaging, AnalyticsEvent.Method.Get, "reply-cancel"));
            } else if (messageType == Message.MessageType.kMessageTypeMedicalAdvice) {
                CommonUtil.logEvent(new AnalyticsEvent(AnalyticsEvent.EventType.MedicalAdviceRequest, AnalyticsEvent.Method.Get, "Cancel med advice request"));
            } else if (messageType == Message.MessageType.kMessageTypeCustomerService) {
                CommonUtil.logEvent(new AnalyticsEvent(AnalyticsEvent.EventType.CustomerServiceRequest, AnalyticsEvent.Method.Get, "Cancel customer service request"));
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.ComposeMenu_Send) {
            // Sending is allowed only after the settings have loaded and while a failed reply
            // hasn't blocked it; otherwise the error is shown instead.
            if (dataLoaded && canSend) {
                sendMessage();
            } else {
                showSendError();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Delegate to the FileUtil class so that it can notify the appropriate method
        // waiting for FileUtil to finish its task.
        UserContext context = ContextProvider.get().getContext(AppConfig.getWebServer(), AppConfig.getAuthenticateResponse());
        // Without a user context the permission result is dropped.
        if (context != null) {
            FileUtil.onRequestPermissionsResultForActivity(requestCode, permissions, grantResults, this, context);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        restoreInstanceData(state);
    }

    @Override
    public void onUserCanceledTypeSelection() {
        // Do nothing.
    }

    @Override
    public void onUserChoseType(FileChooserType fileChooserType) {
        if (fileChooserType == null) {
            return;
        }

        Intent intent = null;
        switch (fileChooserType) {
            case VideoTaker:
                intent = FileUtil.getVideoTakerIntent();
                break;
            case VideoChooser:
                intent = FileUtil.getVideoChooserIntent(getVideoExtensions());
                break;
            case ImageTaker:
                // The ExternalFile object is by reference, so creating one here and adding it to the hash will ensure it exists
                // when it's time to look for it.
                final ExternalFile fileTaken = new ExternalFile(this, ExternalFile.StorageLocation.TEMPORARY, "jpg");

                // The capture target is created up front; if it cannot be created, the camera is
                // not started.
                if (!fileTaken.exists()) {
                    Toast.makeText(this, R.string.wp_generic_toast_extstoragenotavailable, Toast.LENGTH_SHORT).show();
                    return;
                }

                final Uri uri = fileTaken.getUri(this);
                String uriStr = uri.toString();
                // The target is kept both in tempImages and under the imageUri key, so the result
                // can be matched even after the activity is recreated.
                tempImages.put(uriStr, fileTaken);

                KeyValueStore.put("imageUri", uriStr);
                intent = FileUtil.getImageTakerIntent(this, uri);
                break;
            case ImageChooser:
                intent = FileUtil.getImageChooserIntent(getImageExtensions());
                break;
        }


        if (intent != null) {
            try {
                // The chooser type value doubles as the request code, which handleActivityResult
                // maps back with fromValue.
                startActivityForResult(intent, fileChooserType.getValue());
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public void onViewersChanged(ArrayList<MessageViewer> newViewers) {
        // Only the displayed list changes; selectedViewers keeps the defaults that are passed to
        // the next ViewerFragment.
        this.displayedViewers = newViewers;
        this.viewerListLabel.setText(RecipientFormatter.formatViewers(this, newViewers));
    }

    @Override
    protected void saveInstanceData(Bundle bundle) {
        // -1 is saved when a selector doesn't exist yet, matching the defaults used on restore.
        bundle.putInt("PARCEL_SELECTEDPROVIDER", this.providerSelector != null ? this.providerSelector.getSelectedIndex() : -1);
        // topicSelector may not be initialized yet, so fall back to the stored index
        bundle.putInt("PARCEL_SELECTEDTOPIC", this.topicSelector != null ? this.topicSelector.getSelectedIndex() : selectedTopicIndex);
        bundle.putBoolean("PARCEL_CUSTOMSUBJECT", this.customSubject);
        bundle.putBoolean("PARCEL_ALLOW_ATTACHMENTS", this.allowAttachments);
        bundle.putInt("PARCEL_SELECTEDSUBJECT", this.subjectSelector != null ? this.subjectSelector.getSelectedIndex() : -1);
        bundle.putString("PARCEL_ORIGINALMESSAGE", this.originalMessage);
        // Only the text the user typed is saved. updateDisplay rebuilds the quote from
        // PARCEL_ORIGINALMESSAGE through appendQuotedText, so saving the whole box would quote the
        // original twice.
        bundle.putString("PARCEL_MESSAGE", this.getTypedMessageText());
        bundle.putString("PARCEL_SUBJECT", subjectText != null ? subjectText.getText().toString() : "");
        bundle.putString("PARCEL_ORIGINALID", this.originalMessageId);
        bundle.putInt("PARCEL_ORIGINALMESSAGETYPE", (this.originalMessageType != null ? this.originalMessageType : Message.MessageType.kMessageTypeReply).getValue());
        bundle.putBoolean("PARCEL_ORIGINALMESSAGEALLOWSREPLYATTACHMENTS", this.originalAllowsAttachments);
        bundle.putInt("PARCEL_MESSAGETYPE", this.messageType.getValue());
        bundle.putString("PARCEL_MESSAGEINFO", this.encMsgInfo);
        bundle.putBoolean("PARCEL_ISMSGREPLY", this.isReply);
        bundle.putBoolean("PARCEL_ISRESULTQUESTION", this.isTestResultQuestion);
        bundle.putBoolean("PARCEL_ISMEDADVICEREQUEST", this.isMedAdviceRequest);
        bundle.putString("PARCEL_ADDEDBLURB", this.addedBlurb);
        bundle.putInt("PARCEL_BLURBLENGTH", this.blurbLength);
        bundle.putInt("PARCEL_CURRENTATTACHMENT", this.currentAttachmentIndex);
        bundle.putParcelableArrayList(".messages.ComposeActivity#providers", this.recipients);
        bundle.putParcelableArrayList(".messages.ComposeActivity#subjects", this.subjects);
        bundle.putParcelableArrayList(".messages.ComposeActivity#topics", this.topics);
        bundle.putParcelableArrayList(".messages.ComposeActivity#attachments", this.attachments);
        bundle.putBoolean(".messages.ComposeActivity#allowCapture", allowCapture);
        bundle.putBoolean(".messages.ComposeActivity#allowPhotos", allowPhotos);
        bundle.putBoolean(".messages.ComposeActivity#allowVideos", allowVideos);
        bundle.putParcelable(".messages.ComposeActivity#attachmentSettings", attachmentSettings);

        // Save the most recently interacted part of the form so it can be refocused
        FocusTarget focus;
        // The order matters when more than one condition is true: an open selection dialog wins
        // over a focused text field. restoreInstanceData reads this back into initialFocus.
        if (subjectSelector.isDialogShowing()) {
            focus = FocusTarget.SubjectSelection;
        } else if (providerSelector != null && providerSelector.isDialogShowing()) {
            focus = FocusTarget.ProviderSelection;
        } else if (subjectText.hasFocus()) {
            focus = FocusTarget.SubjectBox;
        } else if (messageEdit.hasFocus()) {
            focus = FocusTarget.MessageBox;
        } else if (viewerListLabel.hasFocus()) {
            focus = FocusTarget.ViewerBox;
        } else if (topicSelector != null && topicSelector.isDialogShowing()) {
            focus = FocusTarget.RegardingBox;
        } else {
            focus = FocusTarget.Nothing;
        }
        bundle.putString(".messages.ComposeActivity#initialFocus", focus.name());

        // Save any temp camera files in case they have to be put back later.
        String uriStr = KeyValueStore.getString("imageUri", "");
        // A camera capture may still be pending. Its target file must survive recreation, because
        // handleActivityResult looks it up by the same key.
        if (!StringUtils.isNullOrWhiteSpace(uriStr)) {
            ExternalFile file = tempImages.get(uriStr);
            if (file != null) {
                bundle.putString(".messages.ComposeActivity#tempImageKey", uriStr);
                bundle.putParcelable(".messages.ComposeActivity#tempImageFilePath", file);
            }
        }
    }

    @Override
    protected void handleActivityResult(int requestCode, int resultCode, Intent intent) {
        // The request code is the FileChooserType value used in onUserChoseType. Results from
        // other requests map to null and are ignored.
        FileChooserType fileType = FileChooserType.fromValue(requestCode);

        if (fileType != null && resultCode == RESULT_OK) {
            ExternalFile selectedFile = null;
            if (fileType == FileChooserType.ImageTaker) {
                // grab the file from the temp images dictionary
                String uriStr = KeyValueStore.getString("imageUri", "");
                // The key is removed once it has been read, so a stale capture target is not
                // picked up by a later result.
                if (!StringChecks.isNullOrEmpty(uriStr)) {
                    selectedFile = tempImages.get(uriStr);
                    KeyValueStore.remove("imageUri");
                }
            } else if (intent != null) {
                // if this file isn't a camera picture, then it must be in one of
                // our preset roots taken care of by ExternalFile
                Uri uri = intent.getData();
                selectedFile = ExternalFile.fromUri(this, ExternalFile.StorageLocation.TEMPORARY, uri);
            }

            // Check that the file exists
            if (selectedFile != null && selectedFile.exists()) {
                AttachmentFile file = new AttachmentFile(this, selectedFile);

                boolean valid;
                Attachment.AttachmentType type;
                // Only image and video choosers are ever offered, so anything that is not an image
                // is validated as a video.
                if (fileType == FileChooserType.ImageTaker || fileType == FileChooserType.ImageChooser) {
                    type = Attachment.AttachmentType.IMAGE;
                    valid = validateImage(file);
                } else { // Assuming that only two options are available: VIDEO and IMAGE
                    type = Attachment.AttachmentType.VIDEO;
                    valid = validateVideo(file);
                }

                file.setType(type);

                // If valid, attach file
                if (valid) {
                    // This is checked only after validation has passed, so a failing file never
                    // shows the loading state.
                    if (!StorageUtil.isExternalStorageAvailable()) {
                        Snackbar.make(attachmentScrollView, R.string.wp_generic_toast_extstoragenotavailable, Snackbar.LENGTH_SHORT).show();
                        return;
                    }
                    // Hides the attachment section until addAttachment clears the flag, which it
                    // does on success and on failure.
                    setAttachmentLoading(true);
                    // Files without a local path are loaded first through StorageUtil. Files
                    // already on disk have their attachment built off the main thread.
                    if (StringChecks.isNullOrEmpty(file.getLocalPath())) {
                        loadAttachment(file);
                    } else {
                        // otherwise create the attachment on a background thread
                        AsyncTask<AttachmentFile, Integer, Attachment> task = new AsyncTask<AttachmentFile, Integer, Attachment>() {
                            @Override
                            protected Attachment doInBackground(AttachmentFile... files) {
                                return createAttachment(files[0]);
                            }

                            @Override
                            protected void onPostExecute(Attachment attachment) {
                                addAttachment(attachment);
                            }
                        };
                        task.execute(file);
                    }
                }
            } else {
                Snackbar.make(attachmentScrollView, R.string.wp_attach_filenotfounderror, Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Numbering counts only earlier attachments of the same type, so labels depend on position:
     * for image, video, image, the third is image number 2. Deleting an earlier attachment
     * renumbers later unlabeled ones.
     */
    private String getAttachmentLabel(int index) {
        Attachment.AttachmentType currentType = attachments.get(index).getType();
        int typeCount = 1;
        for (int i = 0; i < index; i++) {
            if (attachments.get(i).getType() == currentType) {
                typeCount++;
            }
        }

        switch (currentType) {
            case IMAGE:
                return getString(R.string.wp_attach_image, typeCount);
            case VIDEO:
                return getString(R.string.wp_attach_video, typeCount);
            case PDF:
                return getString(R.string.wp_attach_pdf, typeCount);
            default:
                return "";
        }
    }

    private String getAttachmentDescription(int index) {
        // Get, label, if not return hint
        String label = attachments.get(index).getLabel();
        if (StringUtils.isNullOrWhiteSpace(label)) {
            label = getAttachmentLabel(index);
        }
        return label;
    }

    private void updateAttachmentThumbnail(int index) {
        ImageView view = (ImageView) attachmentList.getChildAt(index);
        // Slots past the last attachment show the add image.
        if (index < attachments.size()) {
            Attachment attachment = attachments.get(index);
            Bitmap thumbnail = attachment.getThumbnail(this);
            if (thumbnail != null) {
                view.setImageBitmap(thumbnail);
            } else {
                if (attachment.getType() == Attachment.AttachmentType.VIDEO) {
                    view.setImageResource(R.drawable.wp_no_thumbnail_video);
                } else {
                    view.setImageResource(R.drawable.wp_no_thumbnail_image);
                }
            }
            view.setContentDescription(getAttachmentDescription(index));
        } else {
            view.setImageResource(R.drawable.wp_add_attachment);
            view.setBackgroundResource(R.color.wp_message_compose_thumbnail_background);
            view.setContentDescription(getString(R.string.wp_attach_hintstart));
        }
    }

    private Attachment createAttachment(AttachmentFile file) {
        return new Attachment(this, file);
    }

    /**
     * Loads the file and adds the resulting attachment.
     */
    private void loadAttachment(final AttachmentFile file) {
        StorageUtil.loadFile(this, file, true, new FileLoadCallback() {
            private Attachment attachment = null;

            @Override
            public void onLoadInBackground(AttachmentFile loadedFile) {
                attachment = createAttachment(file);
            }

            @Override
            public void onLoaded(AttachmentFile loadedFile) {
                addAttachment(attachment);
            }

            @Override
            public void onFailure(IOException e) {
                addAttachment(null);
            }
        });
    }

    /**
     * Adds the attachment to the list and asks the user for a label.
     */
    private void addAttachment(Attachment attachment) {
        // A null attachment means loading failed; only the error is shown.
        if (attachment == null) {
            Snackbar.make(attachmentScrollView, R.string.wp_attach_filenotfounderror, Snackbar.LENGTH_SHORT).show();
        } else {
            attachments.add(attachment);
            updateAttachmentThumbnail(attachments.size() - 1);
            // A new add slot is appended only while there is room for another attachment.
            if (attachmentSettings.getMaxAttachments() > attachments.size()) {
                addAttachmentThumbnail();
            }
            // The new attachment becomes current, so the label dialog edits it.
            currentAttachmentIndex = attachments.size() - 1;
            updateAttachmentCount();
            // Posted so the scroll happens after the new thumbnail has been laid out.
            attachmentScrollView.post(() -> scrollToEnd());
            updateAttachmentLabel();
            labelDialog.setTitle(R.string.wp_attach_addlabeltitle);
            labelDialog.show();
        }
        setAttachmentLoading(false);
    }

    /**
     * Validates the selected image.
     *
     * @param file Image file
     */
    private boolean validateImage(AttachmentFile file) {
        long size = file.getSize();
        String filePath = file.getFileName();
        String errorMessage;
        // Checks run in the order extension, size, signature, and only the first failure is
        // reported. A file passes the signature test if its content has a known signature or
        // matches one of the allowed image extensions.
        if (!attachmentSettings.isImageExtensionAllowed(filePath)) { // Check if extension is not acceptable
            errorMessage = getString(R.string.wp_attach_wrongimageextension, filePath, joinList(attachmentSettings.getImageExtensions()));
        } else if (size > attachmentSettings.getMaxImageSize()) { // Check if size is not acceptable
            String fileSize = Long.toString(size);
            String maxFileSize = Long.toString(attachmentSettings.getMaxImageSize());
            errorMessage = getString(R.string.wp_attach_imagetoolarge, fileSize, maxFileSize);
        } else if (!(MediaValidator.hasKnownSignature(file) || MediaValidator.matchesSignature(file, attachmentSettings.getImageExtensions()))) {
            // Check if we know absolutely nothing about this image, return an error
            errorMessage = getString(R.string.wp_attach_wrongimagesignature, filePath, joinList(attachmentSettings.getImageExtensions()));
        } else {
            return true;
        }

        if (!StringChecks.isNullOrEmpty(errorMessage)) {
            showAlert(errorMessage, "", false);
        }
        return false;
    }

    /**
     * Validates the selected video.
     *
     * @param file Video file
     */
    private boolean validateVideo(AttachmentFile file) {
        long size = file.getSize();
        String filePath = file.getFileName();
        String errorMessage;
        // Same order and rules as validateImage, applied with the video settings.
        if (!attachmentSettings.isVideoExtensionAllowed(filePath)) { // Check if extension is not acceptable
            errorMessage = getString(R.string.wp_attach_wrongvideoextension, filePath, joinList(attachmentSettings.getVideoExtensions()));
        } else if (size > attachmentSettings.getMaxVideoSize()) { // Check if size is not acceptable
            String fileSize = Long.toString(size);
            String maxFileSize = Long.toString(attachmentSettings.getMaxVideoSize());
            errorMessage = getString(R.string.wp_attach_videotoolarge, fileSize, maxFileSize);
        } else if (!(MediaValidator.hasKnownSignature(file) || MediaValidator.matchesSignature(file, attachmentSettings.getVideoExtensions()))) {
            // Check if we know absolutely nothing about this video, return an error
            errorMessage = getString(R.string.wp_attach_wrongvideosignature, filePath, joinList(attachmentSettings.getVideoExtensions()));
        } else {
            return true;
        }

        if (!StringChecks.isNullOrEmpty(errorMessage)) {
            showAlert(errorMessage, "", false);
        }
        return false;
    }

    /**
     * Disables attachments while new attachment is loading
     */
    private void setAttachmentLoading(boolean loading) {
        attachmentGroup.setVisibility(loading ? View.GONE : View.VISIBLE);
        attachmentLoading.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /**
     * Restores the state of the Compose Activity from the specified bundle.
     *
     * @param savedInstanceState The bundle to restore from.
     */
    @Override
    protected void restoreInstanceData(Bundle savedInstanceState) {

        // Keys must match saveInstanceData exactly. Missing indexes default to -1, which means
        // nothing chosen.
        this.selectedProviderIndex = savedInstanceState.getInt("PARCEL_SELECTEDPROVIDER", -1);
        this.selectedTopicIndex = savedInstanceState.getInt("PARCEL_SELECTEDTOPIC", -1);
        this.customSubject = savedInstanceState.getBoolean("PARCEL_CUSTOMSUBJECT", false);
        this.allowAttachments = savedInstanceState.getBoolean("PARCEL_ALLOW_ATTACHMENTS", false);
        this.selectedSubjectIndex = savedInstanceState.getInt("PARCEL_SELECTEDSUBJECT", -1);
        this.originalMessage = savedInstanceState.getString("PARCEL_ORIGINALMESSAGE");
        this.messageText = savedInstanceState.getString("PARCEL_MESSAGE");
        // Enum values travel through the bundle as ints via getValue and getEnum, whereas the
        // intent extra uses the name.
        this.messageType = Message.MessageType.getEnum(savedInstanceState.getInt("PARCEL_MESSAGETYPE"));
        this.encMsgInfo = savedInstanceState.getString("PARCEL_MESSAGEINFO");
        this.subject = savedInstanceState.getString("PARCEL_SUBJECT");
        this.originalMessageId = savedInstanceState.getString("PARCEL_ORIGINALID");
        this.originalMessageType = Message.MessageType.getEnum(savedInstanceState.getInt("PARCEL_ORIGINALMESSAGETYPE"));
        this.originalAllowsAttachments = savedInstanceState.getBoolean("PARCEL_ORIGINALMESSAGEALLOWSREPLYATTACHMENTS");

        this.isReply = savedInstanceState.getBoolean("PARCEL_ISMSGREPLY", false);
        this.isTestResultQuestion = savedInstanceState.getBoolean("PARCEL_ISRESULTQUESTION", false);
        this.isMedAdviceRequest = savedInstanceState.getBoolean("PARCEL_ISMEDADVICEREQUEST", false);

        this.addedBlurb = savedInstanceState.getString("PARCEL_ADDEDBLURB");
        this.blurbLength = savedInstanceState.getInt("PARCEL_BLURBLENGTH", 0);

        this.currentAttachmentIndex = savedInstanceState.getInt("PARCEL_CURRENTATTACHMENT");

        this.recipients = savedInstanceState.getParcelableArrayList(".messages.ComposeActivity#providers");
        this.subjects = savedInstanceState.getParcelableArrayList(".messages.ComposeActivity#subjects");
        this.topics = savedInstanceState.getParcelableArrayList(".messages.ComposeActivity#topics");
        this.attachments = savedInstanceState.getParcelableArrayList(".messages.ComposeActivity#attachments");

        this.allowCapture = savedInstanceState.getBoolean(".messages.ComposeActivity#allowCapture");
        this.allowPhotos = savedInstanceState.getBoolean(".messages.ComposeActivity#allowPhotos");
        this.allowVideos = savedInstanceState.getBoolean(".messages.ComposeActivity#allowVideos");
        this.attachmentSettings = savedInstanceState.getParcelable(".messages.ComposeActivity#attachmentSettings");

        // Load the last state the form was in before the rotation
        this.initialFocus = FocusTarget.valueOf(savedInstanceState.getString(".messages.ComposeActivity#initialFocus"));
        // Puts back the pending camera target saved by saveInstanceData, so handleActivityResult
        // can still find it after recreation.
        tempImages.put(savedInstanceState.getString(".messages.ComposeActivity#tempImageKey", null),
                savedInstanceState.getParcelable(".messages.ComposeActivity#tempImageFilePath"));
    }

    private String buildOriginalMessage(Bundle extras) {
        // When English is forced, the whole quote header uses English strings. The sender comes
        // from the first entry in recipients.
        if (LocaleUtil.shouldUseEnglish()) {
            // Use English for all reply headers.
            Context context = getEnglishContext();
            return context.getString(
                    R.string.wp_compose_origmsgtemplate,
                    extras.getString("extras_datesent"),
                    RecipientFormatter.formatRecipient(recipients.get(0)),
                    extras.getString("extras_to_name"),
                    extras.getString("extras_subject"),
                    extras.getString("extras_body"));
        }

        return getString(
                R.string.wp_compose_origmsgtemplate,
                extras.getString("extras_datesent"),
                RecipientFormatter.formatRecipient(recipients.get(0)),
                extras.getString("extras_to_name"),
                extras.getString("extras_subject"),
                extras.getString("extras_body"));
    }

    private String joinList(List<String> list) {
        // return the list, separated by SEPARATOR
        String separator = AccessErrorHelper.resolveString(this, AccessErrorHelper.AccessErrorType.LIST_SEPARATOR_PRIMARY);
        StringBuilder builder = new StringBuilder();
        // The separator goes between items only, so [jpg, png] becomes jpg, separator, png. An
        // empty list gives an empty string.
        int size = list.size();

        for (int i = 0; i < size; i++) {
            builder.append(list.get(i));
            if (i != size - 1) {
                builder.append(separator);
            }
        }

        return builder.toString();
    }

    /**
     * Returns the header text shown above the message.
     *
     * @param msgType the type of message being composed
     */
    private String getHeaderText(Message.MessageType msgType) {
        // Customer Service
        if (msgType == Message.MessageType.kMessageTypeCustomerService) {
            return AccessErrorHelper.resolveString(this, AccessErrorHelper.AccessErrorType.CUSTOMER_SERVICE_HEADER);
        }

        // Customer service wins over the external organization header.
        if (organizationInfo != null && organizationInfo.isExternal()) {
            // External organization
            return getString(R.string.wp_compose_h2g_header, organizationInfo.getOrganizationName());
        }

        // Medical Advice
        return AccessErrorHelper.resolveString(this, AccessErrorHelper.AccessErrorType.MEDICAL_ADVICE_HEADER);
    }

    /**
     * Launches a ViewerFragment that lets the user select one or more message viewers.
     */
    private void showViewerDialog(View v) {
        DialogFragment fragment = ViewerFragment.newInstance(selectedViewers, displayedViewers, viewerInfo);
        // Retained so the dialog fragment survives recreation.
        fragment.setRetainInstance(true);
        fragment.show(getSupportFragmentManager(), "messages.ViewerFragment");
    }

    /**
     * Saves attachment label.
     */
    private void saveAttachmentLabel(DialogInterface dialog, int which) {
        // Applies to the attachment picked last, as set by addAttachment or a thumbnail click.
        attachments.get(currentAttachmentIndex).setLabel(labelEdit.getText().toString());
        dialog.dismiss();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Returns the type code used to load message viewers: "24" for Customer Service,
     * empty otherwise.
     *
     * @param messageType
     * @return Pre-defined string
     */
    private String getTypeCode(Message.MessageType messageType) {
        String typeValue;

        if (messageType == Message.MessageType.kMessageTypeCustomerService) {
            typeValue = "24";
        }
        else {
            typeValue = "";
        }

        return typeValue;
    }

    /**
     * Returns the MessageType code to be added to the request.
     *
     * @param messageType
     * @param isReply
     * @return "-1" for replies, "14" for Customer Service, "11" otherwise
     */
    private String getMessageTypeCode(Message.MessageType messageType, boolean isReply) {
        String messageTypeValue;

        if (isReply) {
            messageTypeValue = "-1";
        } else if (messageType == Message.MessageType.kMessageTypeCustomerService) {
            messageTypeValue = "14";
        } else {
            messageTypeValue = "11";
        }

        return messageTypeValue;
    }

    private String getTitleText(Message.MessageType msgType) {
        // Customer Service
        if (msgType == Message.MessageType.kMessageTypeCustomerService) {
            return AccessErrorHelper.resolveString(this, AccessErrorHelper.AccessErrorType.CUST_SVC_TITLE);
        }

        // Medical Advice
        return AccessErrorHelper.resolveString(this, AccessErrorHelper.AccessErrorType.MED_ADVICE_TITLE);
    }


    private void onScrollChanged(int x, int y, int oldX, int oldY) {
        updateScrollArrows();
    }

    private boolean onEditorKey(View v, int keyCode, KeyEvent event) {
        updateTitle();
        // Always return false, since we do not intercept key presses
        return false;
    }

    /**
     * Attaches TextChangedListener to EditText box.
     *
     * @param editText   box at which watcher is attached
     * @param tracksTitle whether the title is updated as the text changes
     */
    private void attachTextWatcher(EditText editText, final boolean tracksTitle) {
        // Key presses update the title as well.
        if (tracksTitle) {
            editText.setOnKeyListener((v, keyCode, event) -> onEditorKey(v, keyCode, event));
        }

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (tracksTitle) {
                    updateTitle();
                }
                // Every edit counts as user activity for the session.
                SessionEventLogger.logSessionEvent();
            }
        });
    }

    /**
     * Helper method to set up the Topic selector.
     * This method fills in the label and sets the on-click listener.
     *
     * @param spinner
     * @param topics  the list of customer service topics to choose from
     */
    private void setupTopicSelector(ItemSelector<CustomerServiceTopic> spinner, List<CustomerServiceTopic> topics) {
        spinner.getView().setVisibility(View.VISIBLE);

        SelectorClickListener listener = new SelectorClickListener(this, spinner);
        spinner.getView().setOnClickListener(listener);

        spinner.setItems(topics);
    }

    private void setupRecipientSelector(RecipientSelector spinner, List<MessageRecipient> recipients) {
        spinner.getView().setVisibility(View.VISIBLE);

        SelectorClickListener listener = new SelectorClickListener(this, spinner);
        spinner.getView().setOnClickListener(listener);
        findViewById(R.id.wp_separator_for_recipient).setVisibility(View.VISIBLE);

        if (ImageFeatures.areProviderImagesEnabled()) {
            spinner.getImageView().setVisibility(View.VISIBLE);
            spinner.getImageView().setOnClickListener(listener);
        }

        spinner.setItems(recipients);
    }

    private void setupSubjectSelector(ItemSelector spinner, List<String> subjects, boolean tracksTitle) {
        spinner.getView().setVisibility(View.VISIBLE);
        spinner.getView().setOnClickListener(new SelectorClickListener(this, spinner));

        // Add focus change & selection listeners if requested.
        if (tracksTitle) {
            spinner.getView().setOnFocusChangeListener((v, hasFocus) -> onFocusChanged(v, hasFocus));

            spinner.setOnItemSelectedListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateTitle();
                }
            });
        }

        spinner.setItems(subjects);
    }

    private void onFocusChanged(View v, boolean hasFocus) {
        updateTitle();
    }

    private void onAddAttachmentClick(View view) {
        launchFileChooser();
    }

    /**
     * Populates MessageRequest with the values of its fields.
     *
     * @param request SoapRequest to be populated. Needs to be initialized.
     * @throws IllegalArgumentException Will be thrown if topics.size() > 0 && selectedTopicIndex < 0.
     * @throws IllegalStateException
     * @throws IOException
     */
    private void populateMessageRequest(SoapRequest request) throws IllegalArgumentException, IllegalStateException, IOException {
        String typeCode = getMessageTypeCode(messageType, isReply);
        // The whole box is sent: the typed text plus any quoted original or blurb.
        String body = messageEdit.getText().toString();

        // Prepend proxy info to message body for messages being sent under a proxy account
        if (AppConfig.isProxyMode() && !AppConfig.isSelfSubject()) {
            // Under a proxy account, a notice naming the sender and the patient is placed before
            // the whole body, quote included, separated by a blank line.
            String who = AppConfig.getAuthenticateResponse().getName(); // Display user's name (who is sending this message?)
            String onBehalfOf = PatientNameFormatter.getName(AppConfig.getCurrentPatient()); // For whom is the message being sent?

            body = getString(R.string.wp_compose_messagesentbyproxynotice, who, onBehalfOf) + "\n\n" + body;
        }

        String subject;
        String subjectId;

        if (customSubject) {
            subject = subjectText.getText().toString();
            subjectId = "";
        } else {
            subject = subjects.get(subjectSelector.getSelectedIndex()).getName();
            subjectId = subjects.get(subjectSelector.getSelectedIndex()).getId();
        }

        // Customer service messages (type code "14") carry no recipient. Otherwise the recipient
        // is the only one when singleRecipient is set, or else the one chosen in the selector;
        // validateForm has already rejected a missing choice.
        request.addElement("To", !typeCode.equals("14") ? (singleRecipient ? recipients.get(0) : recipients.get(providerSelector.getSelectedIndex())).getId() : "");
        request.addElement("ReplyTo", "");
        request.addElement("Subject", subject);
        request.addElement("Body", body);
        request.addElement("MessageType", typeCode);
        request.addElement("ParentMessageID", originalMessageId);
        request.addElement("Confidential", "");
        request.addElement("Viewers", ViewerListBuilder.toRequestValue(displayedViewers, viewers, userWpr, patientWpr));
        request.addElement("SubjectID", subjectId);

        // Add optional parameters
        if (typeCode.equals("14")) {

            // The selector's index wins when a selector exists. With a single topic there is no
            // selector, and selectedTopicIndex keeps the 0 set in populateComposeForm.
            selectedTopicIndex = topicSelector != null ? topicSelector.getSelectedIndex() : selectedTopicIndex; // Update

            // Set topic
            if (topics.size() > 0) {
                // Reaching this point with topics but no choice throws, and sendMessage reports
                // that as a send error.
                if (selectedTopicIndex < 0) {
                    throw new IllegalArgumentException("No selected topic.");
                }
                request.addElement("TopicID", topics.get(selectedTopicIndex).getId());
            }

            // Set message information (if applicable)
            if (!StringUtils.isNullOrWhiteSpace(encMsgInfo)) {
                request.addElement("EncMsgInfo", encMsgInfo);
            }
        }
    }

    @Override
    public void writeTo(OutputStream stream) throws IOException, OutOfMemoryError {
        // The request is written straight to the stream in UTF-8; populateMessageRequest can throw
        // here just as it can in sendMessage.
        SoapRequest request = new SoapRequest(ServiceCallTask.ServiceVersion.MyChart_2011_Service);
        request.setWriter(new OutputStreamWriter(stream, "UTF-8"));
        request.startDocument();
        request.startElement("SendMessageWithAttachments");
        // Same fields as SendMessage, followed by the attachments and the organization data.
        populateMessageRequest(request);
        request.startElement("Attachments");
        byte[] buffer = new byte[1023];
        for (int i = 0; i < attachments.size(); i++) {
            Attachment attachment = attachments.get(i);
            request.startElement("Attachment");
            request.startElement("Base64Data");
            request.writeBase64(getContentResolver(), 1023, buffer, attachment);
            request.endElement("Base64Data");
            request.addElement("FileType", attachment.getExtension());
            // An unlabeled attachment is sent with its generated label, the same one shown as the
            // hint.
            request.addElement("Label", StringUtils.isNullOrWhiteSpace(attachment.getLabel()) ? getAttachmentLabel(i) : attachment.getLabel());
            request.endElement("Attachment");
        }
        request.endElement("Attachments");
        request.addElement("IsExternal", Boolean.toString(organizationInfo.isExternal().booleanValue()));
        request.addElement("OrgID", organizationInfo.getOrganizationId());
        request.endElement("SendMessageWithAttachments");
        request.endDocument();
        request.flush();
    }

    /**
     * Determine if attachments are allowed.
     *
     * @param settings The settings from the server.
     */
    private void applyAttachmentSettings(AttachmentSettings settings) {
        // Attachments start out allowed, and each rule below can only switch them off. The first
        // rule that applies ends the method.
        allowAttachments = true;

        // Customer service never takes attachments, whatever settings arrive.
        if (messageType != null && messageType == Message.MessageType.kMessageTypeCustomerService) {
            allowAttachments = false;
            return;
        }

        // A reply can carry attachments only if the original message allowed reply attachments.
        if (isReply && !originalAllowsAttachments) {
            allowAttachments = false;
            return;
        }

        // Feature flags gate attachments only for a non-external organization. Replies to e-visits
        // use their own flag.
        if (!organizationInfo.isExternal()) {
            boolean isReplyToEvisit = originalMessageType == Message.MessageType.kMessageTypeEvisit;
            boolean evisitImagesEnabled = AppConfig.isFeatureEnabled("IMAGEUPLOADEVISIT");
            boolean msgImgsEnabled = AppConfig.isFeatureEnabled("IMAGEUPLOAD");

            if (isReplyToEvisit ? !evisitImagesEnabled : !msgImgsEnabled) {
                allowAttachments = false;
                return;
            }
        }

        // Null settings, as passed during customer service loading, leave attachments off.
        if (settings != null) {
            attachmentSettings = settings;

            allowPhotos = settings.allowsImages();
            allowVideos = attachmentSettings.allowsVideos();

            // Capture also needs a camera and capture support. launchFileChooser offers it only
            // alongside the matching chooser.
            allowCapture = StorageUtil.hasCamera(getApplicationContext()) && StorageUtil.isCaptureSupported();

            // Final rule: external storage must be available, the maximum must be positive, and at
            // least one media type must be allowed. A maximum of 0 disables the section.
            allowAttachments = (!StorageUtil.isExternalStorageAvailable() || attachmentSettings.getMaxAttachments() <= 0) ? false : (allowPhotos || allowVideos);
        } else {
            allowAttachments = false;
        }
    }

    /**
     * Callback method to be invoked when a list item of AlertDialog is clicked.
     *
     * @param dialog Dialog used
     * @param which  The index of the item that was clicked
     */
    private void onAttachmentOptionSelected(DialogInterface dialog, int which) {
        Attachment attachment = attachments.get(currentAttachmentIndex);
        // Indexes follow the options array in createAttachmentDialogs: 0 is preview, 1 change
        // label, 2 delete.
        switch (which) {
            case 0:
                // Preview
                String extension = StringChecks.normalize(attachment.getExtension());
                // The MIME type comes from the normalized extension and is null for an unknown
                // extension.
                String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                Intent targetIntent = FileIntents.getViewIntent(attachment.getUri(), type);

                CurrencyFormatter.launchIntent(this, targetIntent, null, false, 0, CustomFeature.FeatureType.APP);
                break;
            case 1:
                // Change label
                updateAttachmentLabel();
                labelDialog.setTitle(R.string.wp_attach_changelabeltitle);
                labelDialog.show();
                break;
            case 2:
                // Delete
                removeAttachment();
                break;
        }
    }

    /**
     * Callback method to be invoked when particular attachment thumbnail is clicked.
     * Launches attachment options dialog, for attachment, whose thumbnail was pressed, or
     * if there are not enough attachments, launches file selection
     *
     * @param image     Image view, that generated onClick
     * @param view      The clicked view
     */
    private void onAttachmentThumbnailClick(ImageView image, View view) {
        // Slots below the attachment count hold attachments; the add slot starts the chooser
        // instead.
        if ((int) image.getTag() < attachments.size()) { // If there are enough attachments, for this thumbnail -> show message options
            currentAttachmentIndex = (int) image.getTag(); // Save index, so that all dialog item listeners know which attachment they act on
            String label = getAttachmentDescription(currentAttachmentIndex); // Get, label, if not return hint
            attachmentOptionsDialog.setTitle(label); // Update the title
            attachmentOptionsDialog.show();
        } else {
            launchFileChooser(); // Launch file chooser dialog from the last thumbnail, representing
        } // adding new attachment
    }

    /**
     * Shared by both recipient loaders; organization elements are always sent here.
     */
    private static String buildRecipientsRequest(OrganizationInfo organizationInfo) throws IOException {
        SoapRequest request = new SoapRequest(ServiceCallTask.ServiceVersion.MyChart_2019_Service);
        request.startDocument();
        request.startElement("GetMedicalAdviceRecipientsRequest");
        request.addElement("IsExternal", String.valueOf(organizationInfo.isExternal()));
        request.addElement("OrgID", organizationInfo.getOrganizationId());
        request.endElement("GetMedicalAdviceRecipientsRequest");
        request.endDocument();

        return request.toString();
    }

    private static String buildReplySettingsRequest(OrganizationInfo organizationInfo, String originalMessageId) throws IOException {
        SoapRequest request = new SoapRequest(ServiceCallTask.ServiceVersion.MyChart_2019_Service);
        request.startDocument();
        request.startElement("GetMessageReplySettingsRequest");
        request.addElement("IsExternal", String.valueOf(organizationInfo.isExternal()));
        request.addElement("OrgID", organizationInfo.getOrganizationId());
        request.addElement("OriginalMessageID", originalMessageId);
        request.endElement("GetMessageReplySettingsRequest");
        request.endDocument();

        return request.toString();
    }

    @Override
    protected Object getRetainedData() {
        // Nothing else to hold
        return null;
    }

    @Override
    protected boolean hasRetainedData() {
        return initialized;
    }

    @Override
    protected boolean isDataLoaded() {
        // We should not display empty form
        return dataLoaded;
    }

    @Override
    protected boolean restoreRetainedData(Object retained) {
        // Nothing to check
        return false;
    }

    @Override
    protected void setupViews() {
        parentLayout = findViewById(R.id.Compose_Parent);
        settingLoading = findViewById(R.id.wp_setting_loading);
        setTitle(R.string.wp_compose_title);
        bindViews();

    }

    @Override
    protected void updateDisplay() {
        // Narrowing must happen before populateComposeForm, which treats a one-item recipient list
        // as a single fixed recipient. The flag is cleared so a later refresh keeps the list as
        // narrowed.
        if (preselectRecipient) {
            selectPreselectedRecipient();
            preselectRecipient = false;
        }

        // Restored typed text goes in first. For replies, appendQuotedText then keeps the quote at
        // the end of the box, where quotedTextLength expects it.
        messageEdit.setText(messageEdit.getText() + messageText);
        final boolean isCustomerService = (messageType == Message.MessageType.kMessageTypeCustomerService);

        if (isReply) {
            appendQuotedText();
            populateComposeForm();
            CommonUtil.logEvent(new AnalyticsEvent(AnalyticsEvent.EventType.Messaging, AnalyticsEvent.Method.Get, "new reply to message"));
        } else if (isTestResultQuestion) {
            populateComposeForm();
            // The blurb is prepended after populateComposeForm has set the length cap. That cap
            // already includes blurbLength, so the full blurb fits.
            if (dataLoaded) {
                messageEdit.setText(addedBlurb + messageEdit.getText());
            }
            CommonUtil.logEvent(new AnalyticsEvent(AnalyticsEvent.EventType.MedicalAdviceRequest, AnalyticsEvent.Method.Get, "new test result message"));
        } else if (isCustomerService) {
            populateComposeForm();
            CommonUtil.logEvent(new AnalyticsEvent(AnalyticsEvent.EventType.CustomerServiceRequest, AnalyticsEvent.Method.Get, "custsvc-form"));
        } else {
            populateComposeForm();
            CommonUtil.logEvent(new AnalyticsEvent(AnalyticsEvent.EventType.MedicalAdviceRequest, AnalyticsEvent.Method.Get, "medAdvice-form"));
        }

        // Restore the previous selections
        if (!customSubject) {
            // Selections are applied only now because populateComposeForm is what gives the
            // selectors their items. The indexes are -1 unless they were restored from saved
            // state.
            subjectSelector.setSelectedIndex(selectedSubjectIndex);
        }
        if (!singleRecipient && !isCustomerService) {
            providerSelector.setSelectedIndex(selectedProviderIndex);
        }
        if (isCustomerService) {
            if (topicSelector != null) {
                topicSelector.setSelectedIndex(selectedTopicIndex);
            }
        }

        // Reopens whichever dialog or field held focus before the activity was recreated. On a
        // fresh start the target is Nothing.
        handleFocus();
        updateTitle();
        setupAccessibilityDelegate();
        // Set last, so hasRetainedData stays false until the form is fully built.
        initialized = true;
    }

    @Override
    protected void loadData() {
        // Set default organization bundle for the message
        Bundle extras = getIntent().getExtras();
        // On 2019 and later servers the organization extra is read again, defaulting to a
        // non-external organization when it is absent.
        if (AppConfig.isServer2019OrLater()) {
            if (extras != null) {
                organizationInfo = extras.getParcelable("extras_msgOrganization");
            }
            if (organizationInfo == null) {
                organizationInfo = new OrganizationInfo(false);
            }
        }

        // fromActivity selects the flow: 1 is a reply, 2 a test result question, 3 a message to a
        // preselected provider, and 4 a medical advice message with a given subject. Without it,
        // the message type decides.
        if (extras != null && extras.getInt("fromActivity") == 1) {
            isReply = true;
            this.recipients = extras.getParcelableArrayList("extras_providers");
            String origSub = extras.getString("extras_subject");
            origSub = StringChecks.isNullOrEmpty(origSub) ? getString(R.string.wp_messages_no_subject) : origSub;

            String subjectString;

            if (LocaleUtil.shouldUseEnglish()) {
                subjectString = getEnglishContext().getString(R.string.wp_compose_replysubject);
            } else {
                subjectString = getString(R.string.wp_compose_replysubject);
            }

            // The reply prefix is added only once, so replying to a reply doesn't repeat it. When
            // LocaleUtil.shouldUseEnglish is true, the English prefix is used, matching the
            // English quote header.
            if (!origSub.startsWith(subjectString)) {
                this.subject = subjectString + " " + origSub;
            } else {
                this.subject = origSub;
            }

            this.originalMessageId = extras.getString("extras_original");
            // buildOriginalMessage reads recipients.get(0), so the reply intent's provider list
            // must be set first and must not be empty.
            this.originalMessage = buildOriginalMessage(extras);
            this.originalMessageType = Message.MessageType.getEnum(extras.getInt("extras_original_message_type"));
            this.originalAllowsAttachments = extras.getBoolean("extras_allow_attachments");

            String userWpr = extras.getString("extras_viewers_userwpr");
            String patientWpr = extras.getString("extras_viewers_patientwpr");
            this.viewers = extras.getParcelableArrayList("extras_viewers");
            this.viewers = GetMessageViewersResponse.populateViewers(this.viewers, userWpr, patientWpr);

            loadReplySettings();
        } else if (extras != null && extras.getInt("fromActivity") == 2) {
            isTestResultQuestion = true;

            this.recipients = extras.getParcelableArrayList("extras_providers");
            this.subject = extras.getString("extras_subject");
            this.addedBlurb = extras.getString("extras_body");
            // A missing blurb becomes empty, so blurbLength and the unchanged-body check in
            // validateForm work with 0.
            if (addedBlurb == null) {
                addedBlurb = "";
            }

            // save the blurb length
            blurbLength = (addedBlurb != null) ? addedBlurb.length() : 0;

            // Load recipients and subjects lists as ArrayList object
            loadRecipientsAndSubjects();
        } else if (extras != null && extras.getInt("fromActivity") == 3) {
            isMedAdviceRequest = true;
            //Set preselected recipients.
            preselectRecipient = true;
            recipients = extras.getParcelableArrayList("extras_providers");
            // The first provider in the extra is the one to preselect; selectPreselectedRecipient
            // matches it against the loaded list.
            if (recipients != null && !recipients.isEmpty()) {
                preselectedRecipient = recipients.get(0);
                if (preselectedRecipient != null) {
                    preselectedRecipient.setOrganizationInfo(organizationInfo);
                }
            }
            // Load recipients and subject lists as ArrayList object
            loadRecipientsAndSubjects();
        } else if (extras != null && extras.getInt("fromActivity") == 4) {
            this.subject = extras.getString("extras_subject");
            loadMedicalAdviceRecipients();
        } else if (messageType == Message.MessageType.kMessageTypeCustomerService) {
            if (extras != null) {
                encMsgInfo = extras.getString("extras_encmsginfo", "");
            }
            loadCustomerServiceSettings();
        } else {
            // Load recipients and subjects lists as ArrayList object
            loadRecipientsAndSubjects();
        }

        // Viewers load alongside the settings, and only when the patient is allowed to set them.
        if (AppConfig.isFeatureEnabled(AuthenticateResponse.PatientAction.MESSAGE_VIEWERS)) {
            loadMessageViewers();
        }

        // When true, finish broadcasts a refresh to the web view.
        shouldRefreshWebview = extras != null && extras.getBoolean("extras_msgShouldRefreshWebview");

        // Needs the organizationInfo read from the extras above.
        showExternalOrganization();
    }

}
