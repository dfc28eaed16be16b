// Part of the patient-portal stand-in server (see PortalServer.java beside it).
package stubs.portal;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Messages and test results of the portal stand-in. Messages: who a medical advice message may go
 * to (recipients, subjects, attachment rules), reply settings, customer service topics, message
 * viewers, each patient's messages, and sending (with or without attachments; a sent message is
 * checked and stored with the patient's messages, and a reply to a message that may not be
 * replied to is refused with Success false). Test results: the detail of a patient's result.
 * Data: messages_results.json (messages and results keyed by the patient's account id).
 */
public final class MessagesAndResultsFeature implements PortalFeature {
    static final class Recipient {
        String id;
        String name;
        boolean pcp;
        String template;
    }

    static final class Subject {
        String id;
        String name;
    }

    static final class AttachmentRules {
        int maxAttachments;
        long maxImageSize;
        long maxVideoSize;
        List<String> imageExtensions = new ArrayList<>();
        List<String> videoExtensions = new ArrayList<>();
    }

    /** A message of a patient: from the data file, or sent through the stand-in. */
    public static final class Message {
        public String id;
        public String from;
        public String to;
        public String subject;
        public String date;
        public String body;
        public boolean canBeReplied;
        public boolean allowAttachmentsForReply;
        public String type;
        public String parentId;
        public String subjectId;
        public String topicId;
        public String viewers;
        public String encMsgInfo;
        public List<Attachment> attachments = new ArrayList<>();
    }

    public static final class Attachment {
        public String label;
        public String fileType;
        public byte[] data;
    }

    static final class Component {
        String name;
        String value;
        String unit;
        String low;
        String high;
        String refRange;
        String flag;
    }

    static final class Comment {
        String provider;
        String text;
    }

    static final class Result {
        String id;
        String name;
        String date;
        String orderedBy;
        List<Component> components = new ArrayList<>();
        List<Comment> comments = new ArrayList<>();
        String narrative;
        String impression;
        List<String> recipients = new ArrayList<>();
    }

    static final class Data {
        List<Recipient> recipients = new ArrayList<>();
        List<Recipient> additionalRecipients = new ArrayList<>();
        List<Subject> subjects = new ArrayList<>();
        AttachmentRules attachments;
        List<Subject> topics = new ArrayList<>();
        String viewerInfo;
        List<String> defaultViewers = new ArrayList<>();
        Map<String, List<Message>> messages = new HashMap<>();
        Map<String, List<Result>> results = new HashMap<>();
    }

    private static final Pattern ATTACHMENT = Pattern.compile("<(?:\\w+:)?Attachment>(.*?)</(?:\\w+:)?Attachment>", Pattern.DOTALL);
    private static MessagesAndResultsFeature sCurrent;

    private Data data;
    private int nextMessageId = 1;

    /**
     * The messages of the patient (account id) as stored now, sent ones last; for tests.
     */
    public static synchronized List<Message> messages(String accountId) {
        return new ArrayList<>(sCurrent.messagesOf(accountId));
    }

    @Override
    public void reset(PortalStore store) {
        synchronized (MessagesAndResultsFeature.class) {
            data = PortalStore.loadJson(MessagesAndResultsFeature.class, "messages_results.json", Data.class);
            nextMessageId = 1;
            sCurrent = this;
        }
    }

    @Override
    public void register(PortalServer server) {
        server.route("medicalAdviceRecipients", true, r -> PortalResponse.xml(medicalAdviceSettings()));
        server.route("_2019/getMedicalAdviceRecipients", true, this::medicalAdviceRecipients);
        server.route("_2011/message/replySettings", true, r -> PortalResponse.xml(attachmentSettings()));
        server.route("_2019/getMessageReplySettings", true, this::replySettings);
        server.route("_2019/GetCustomerServiceSettings", true, this::customerServiceSettings);
        server.route("_2019/getMessageViewers", true, this::viewers);
        server.route("messages", true, this::listMessages);
        server.route("SendMessage", true, r -> send(r, "SendMessage"));
        server.route("_2011/sendMessageWithAttachments", true, r -> send(r, "SendMessageWithAttachments"));
        server.route("_2015/testresults/detail", true, this::resultDetail);
    }

    private List<Message> messagesOf(String accountId) {
        List<Message> list = data.messages.get(accountId);
        if (list == null) {
            list = new ArrayList<>();
            data.messages.put(accountId, list);
        }
        return list;
    }

    private static String accountId(PortalRequest request) {
        PortalStore.Patient patient = request.patient();
        return patient == null ? request.account().accountId : patient.accountId;
    }

    private static String recipientXml(String tag, Recipient recipient) {
        return "<" + tag + ">" + PortalXml.element("ObjectID", recipient.id) + PortalXml.element("Name", recipient.name)
                + PortalXml.element("IsPCP", recipient.pcp)
                + (recipient.template == null ? "" : PortalXml.element("RecipTemplate", recipient.template)) + "</" + tag + ">";
    }

    private Recipient recipient(String id) {
        for (Recipient recipient : data.recipients) {
            if (recipient.id.equals(id)) {
                return recipient;
            }
        }
        for (Recipient recipient : data.additionalRecipients) {
            if (recipient.id.equals(id)) {
                return recipient;
            }
        }
        return null;
    }

    private synchronized String medicalAdviceSettings() {
        StringBuilder xml = new StringBuilder("<MedicalAdviceSettings><Recipients>");
        for (Recipient recipient : data.recipients) {
            xml.append(recipientXml("WPMessageRecipient", recipient));
        }
        xml.append("</Recipients><AdditionalRecipients>");
        for (Recipient recipient : data.additionalRecipients) {
            xml.append(recipientXml("WPMessageRecipient", recipient));
        }
        xml.append("</AdditionalRecipients><Subjects>");
        for (Subject subject : data.subjects) {
            xml.append("<Category>").append(PortalXml.element("ID", subject.id)).append(PortalXml.element("Name", subject.name)).append("</Category>");
        }
        return xml.append("</Subjects>").append(attachmentSettings()).append("</MedicalAdviceSettings>").toString();
    }

    private synchronized String attachmentSettings() {
        AttachmentRules rules = data.attachments;
        StringBuilder xml = new StringBuilder("<AttachmentSettings>")
                .append(PortalXml.element("MaxAttachments", rules.maxAttachments))
                .append(PortalXml.element("MaxImageSize", rules.maxImageSize))
                .append(PortalXml.element("MaxVideoSize", rules.maxVideoSize)).append("<ImageExtensions>");
        for (String extension : rules.imageExtensions) {
            xml.append(PortalXml.element("string", extension));
        }
        xml.append("</ImageExtensions><VideoExtensions>");
        for (String extension : rules.videoExtensions) {
            xml.append(PortalXml.element("string", extension));
        }
        return xml.append("</VideoExtensions></AttachmentSettings>").toString();
    }

    private PortalResponse medicalAdviceRecipients(PortalRequest request) {
        if (request.field("GetMedicalAdviceRecipientsRequest") == null) {
            return PortalResponse.status(400, "Expected GetMedicalAdviceRecipientsRequest");
        }
        return PortalResponse.xml("<GetMedicalAdviceRecipientsResponse>" + medicalAdviceSettings()
                + PortalXml.element("MessageHeader", "") + "</GetMedicalAdviceRecipientsResponse>");
    }

    private synchronized PortalResponse replySettings(PortalRequest request) {
        if (find(messagesOf(accountId(request)), request.field("OriginalMessageID")) == null) {
            return PortalResponse.status(404, "No such message");
        }
        return PortalResponse.xml("<GetMessageReplySettingsResponse>" + attachmentSettings() + "</GetMessageReplySettingsResponse>");
    }

    private synchronized PortalResponse customerServiceSettings(PortalRequest request) {
        if (request.field("GetCustomerServiceSettingsRequest") == null) {
            return PortalResponse.status(400, "Expected GetCustomerServiceSettingsRequest");
        }
        StringBuilder xml = new StringBuilder("<GetCustomerServiceSettingsResponse><CustomerServiceSettings><Topics>");
        for (Subject topic : data.topics) {
            xml.append("<CustomerServiceTopic>").append(PortalXml.element("ID", topic.id)).append(PortalXml.element("Name", topic.name)).append("</CustomerServiceTopic>");
        }
        return PortalResponse.xml(xml.append("</Topics></CustomerServiceSettings></GetCustomerServiceSettingsResponse>").toString());
    }

    /**
     * The viewers are the other patients and the user of the account; each may be chosen, and
     * those the data file names (defaultViewers) are chosen by default.
     */
    private synchronized PortalResponse viewers(PortalRequest request) {
        PortalStore.Account account = request.account();
        String patientId = accountId(request);
        StringBuilder xml = new StringBuilder("<GetMessageViewersResponse><Viewers>");
        for (PortalStore.Patient patient : account.accesses()) {
            if (!patient.accountId.equals(patientId)) {
                xml.append("<MessageViewer>").append(PortalXml.element("WPR", patient.accountId))
                        .append(PortalXml.element("Name", patient.name)).append(PortalXml.element("IsDefault", data.defaultViewers.contains(patient.accountId))).append("</MessageViewer>");
            }
        }
        return PortalResponse.xml(xml.append("</Viewers>").append(PortalXml.element("CanChooseViewers", true))
                .append(PortalXml.element("ViewerInfo", data.viewerInfo)).append(PortalXml.element("UserWpr", account.accountId))
                .append(PortalXml.element("PatientWpr", patientId)).append("</GetMessageViewersResponse>").toString());
    }

    private synchronized PortalResponse listMessages(PortalRequest request) {
        StringBuilder xml = new StringBuilder("<Messages>");
        for (Message message : messagesOf(accountId(request))) {
            Recipient from = recipient(message.from);
            xml.append("<Message>").append(PortalXml.element("ObjectID", message.id))
                    .append(PortalXml.element("Subject", message.subject)).append(PortalXml.element("Date", message.date))
                    .append(from == null ? "" : recipientXml("From", from))
                    .append("<To>").append(PortalXml.element("Name", request.account().name)).append("</To>")
                    .append(PortalXml.element("Body", message.body)).append(PortalXml.element("MessageType", message.type))
                    .append(PortalXml.element("CanBeReplied", message.canBeReplied))
                    .append(PortalXml.element("AllowAttachmentsForReply", message.allowAttachmentsForReply))
                    .append(PortalXml.element("UserWpr", request.account().accountId))
                    .append(PortalXml.element("PatientWpr", accountId(request))).append("</Message>");
        }
        return PortalResponse.xml(xml.append("</Messages>").toString());
    }

    private static Message find(List<Message> messages, String id) {
        for (Message message : messages) {
            if (message.id.equals(id)) {
                return message;
            }
        }
        return null;
    }

    private static PortalResponse sendResult(boolean success, String id) {
        return PortalResponse.xml("<SendMessageResponse>" + PortalXml.element("Success", success)
                + (id == null ? "" : PortalXml.element("MessageID", id)) + "</SendMessageResponse>");
    }

    /**
     * Checks and stores a message: type 11 (medical advice) needs a known recipient and a subject,
     * 14 (customer service) a known topic, -1 (reply) a parent message that may be replied to
     * (else Success false); every message needs a body. Attachments must be allowed images within
     * the size and count limits.
     */
    private synchronized PortalResponse send(PortalRequest request, String root) {
        if (request.field(root) == null) {
            return PortalResponse.status(400, "Expected " + root);
        }
        List<Message> messages = messagesOf(accountId(request));
        Message message = new Message();
        message.type = request.field("MessageType");
        message.to = request.field("To");
        message.subject = request.field("Subject");
        message.body = request.field("Body");
        message.parentId = request.field("ParentMessageID");
        message.subjectId = request.field("SubjectID");
        message.topicId = request.field("TopicID");
        message.viewers = request.field("Viewers");
        message.encMsgInfo = request.field("EncMsgInfo");
        if (message.body == null || message.body.trim().isEmpty() || message.subject == null) {
            return PortalResponse.status(400, "Subject and Body are required");
        }
        if ("-1".equals(message.type)) {
            Message parent = find(messages, message.parentId);
            if (parent == null || !parent.canBeReplied) {
                return sendResult(false, null);
            }
            message.to = parent.from;
        } else if ("14".equals(message.type)) {
            if (!data.topics.isEmpty() && !hasTopic(message.topicId)) {
                return PortalResponse.status(400, "Unknown topic");
            }
        } else if ("11".equals(message.type)) {
            if (recipient(message.to) == null || message.subject.trim().isEmpty()) {
                return PortalResponse.status(400, "Unknown recipient or no subject");
            }
        } else {
            return PortalResponse.status(400, "Unknown message type");
        }
        Matcher matcher = ATTACHMENT.matcher(request.body());
        while (matcher.find()) {
            Attachment attachment = new Attachment();
            attachment.label = PortalXml.text(matcher.group(1), "Label");
            attachment.fileType = PortalXml.text(matcher.group(1), "FileType");
            attachment.data = Base64.getDecoder().decode(PortalXml.text(matcher.group(1), "Base64Data").replaceAll("\\s", ""));
            if (attachment.fileType == null || !data.attachments.imageExtensions.contains(attachment.fileType.toLowerCase(Locale.US))
                    || attachment.data.length == 0 || attachment.data.length > data.attachments.maxImageSize) {
                return PortalResponse.status(400, "Attachment not allowed");
            }
            message.attachments.add(attachment);
        }
        if (message.attachments.size() > data.attachments.maxAttachments) {
            return PortalResponse.status(400, "Too many attachments");
        }
        message.id = "S" + nextMessageId++;
        message.canBeReplied = false;
        messages.add(message);
        return sendResult(true, message.id);
    }

    private boolean hasTopic(String id) {
        for (Subject topic : data.topics) {
            if (topic.id.equals(id)) {
                return true;
            }
        }
        return false;
    }

    private synchronized PortalResponse resultDetail(PortalRequest request) {
        String id = request.segments().isEmpty() ? null : request.segments().get(0);
        List<Result> results = data.results.get(accountId(request));
        Result result = null;
        for (Result candidate : results == null ? new ArrayList<Result>() : results) {
            if (candidate.id.equals(id)) {
                result = candidate;
            }
        }
        if (result == null) {
            return PortalResponse.status(404, "No such result");
        }
        StringBuilder xml = new StringBuilder("<TestResultDetail>").append(PortalXml.element("ObjectID", result.id))
                .append(PortalXml.element("Name", result.name)).append(PortalXml.element("ResultDate", result.date))
                .append(PortalXml.element("OrderedBy", result.orderedBy)).append("<Components>");
        for (Component component : result.components) {
            xml.append("<Component>").append(PortalXml.element("Name", component.name)).append(PortalXml.element("Value", component.value))
                    .append(PortalXml.element("Unit", component.unit)).append(PortalXml.element("Low", component.low))
                    .append(PortalXml.element("High", component.high)).append(PortalXml.element("RefRange", component.refRange))
                    .append(PortalXml.element("Flag", component.flag)).append("</Component>");
        }
        xml.append("</Components><Comments>");
        for (Comment comment : result.comments) {
            xml.append("<Comment>").append(PortalXml.element("ProviderName", comment.provider))
                    .append(comment.text == null ? "" : PortalXml.element("Text", comment.text)).append("</Comment>");
        }
        xml.append("</Comments>").append(PortalXml.element("Narrative", result.narrative))
                .append(PortalXml.element("Impression", result.impression)).append("<Recipients>");
        for (String recipientId : result.recipients) {
            Recipient recipient = recipient(recipientId);
            if (recipient != null) {
                xml.append(recipientXml("WPMessageRecipient", recipient));
            }
        }
        return PortalResponse.xml(xml.append("</Recipients></TestResultDetail>").toString());
    }
}
