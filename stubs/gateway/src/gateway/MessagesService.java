// Part of the stand-in for the school's gateway (stubs/gateway): notification messages of the class
// "responsible" (services/gateway.php) and the upload addresses of "uploadService" (services/uploadService.php).
package gateway;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BinaryNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * State (data/messages.json): "notificationContacts" are the conversations each responsible sees
 * (a student's teachers, or a channel; idStudent and idNotificationChannel name it),
 * "notificationStaff" the school's senders, "notifications" the messages. A message names its
 * conversation, its sender (fromID, isFromResponsible), the responsible it is kept for when the
 * channel is private (idResponsible), its media (an upload hash or a file of the media folder) and
 * the responsibles that read it (readBy).
 */
public class MessagesService {

    static final String UPLOAD_CLASS_NAME = "uploadService";
    static final String CONTACTS = "notificationContacts";
    static final String STAFF = "notificationStaff";
    static final String MESSAGES = "notifications";
    static final String EMPTY_MESSAGE = "ER1101";
    static final String NO_CONVERSATION = "ER1102";
    static final String SEND_DISABLED = "ER1103";
    static final String NO_MEDIA = "ER1104";

    private static final int PAGE_SIZE = 20;

    void register(ServiceDispatcher dispatcher) {
        dispatcher.register(ResponsibleService.CLASS_NAME, "getNotificationContactsV2", this::getNotificationContactsV2);
        dispatcher.register(ResponsibleService.CLASS_NAME, "getNotificationsV2", this::getNotificationsV2);
        dispatcher.register(ResponsibleService.CLASS_NAME, "confirmReadNotificationsV2", this::confirmReadNotificationsV2);
        dispatcher.register(ResponsibleService.CLASS_NAME, "sendNotificationV2", this::sendNotificationV2);
        dispatcher.register(ResponsibleService.CLASS_NAME, "getNotificationContentsRawData", this::getNotificationContentsRawData);
        dispatcher.register(UPLOAD_CLASS_NAME, "getUploadURLs", this::getUploadURLs);
    }

    /**
     * The responsible's conversations, each with the count of messages others sent that the
     * responsible has not read.
     */
    JsonNode getNotificationContactsV2(ServiceCall call) throws ServiceException {
        long me = call.responsible().path("idResponsible").asLong();
        ArrayNode data = call.state().mapper().createArrayNode();
        for (JsonNode row : call.state().list(CONTACTS)) {
            if (row.path("idResponsible").asLong() != me)
                continue;
            ObjectNode contact = ((ObjectNode) row).deepCopy();
            contact.remove("idResponsible");
            contact.put("unreadNotificationCount", unread(call, me, row));
            data.add(contact);
        }
        return data;
    }

    /**
     * The main menu's messages badge: the unread messages of all the responsible's conversations.
     */
    static int unread(ServiceCall call, long me) {
        int unread = 0;
        for (JsonNode row : call.state().list(CONTACTS)) {
            if (row.path("idResponsible").asLong() == me)
                unread += unread(call, me, row);
        }
        return unread;
    }

    private static int unread(ServiceCall call, long me, JsonNode row) {
        int unread = 0;
        for (ObjectNode message : conversation(call, me, row.path("idStudent").asLong(), row.path("idNotificationChannel").asLong())) {
            if (!isFromMe(message, me) && !isReadBy(message, me))
                unread++;
        }
        return unread;
    }

    /**
     * A page of one conversation (the newest PAGE_SIZE, or those older than messagesBefore; all
     * newer than messagesAfter; both bounds give the messages between them) and the contacts
     * that wrote them, the responsible first as "isMe".
     */
    JsonNode getNotificationsV2(ServiceCall call) throws ServiceException {
        ObjectNode responsible = call.responsible();
        long me = responsible.path("idResponsible").asLong();
        ObjectNode row = contactRow(call, me, call.getParameters().path("forStudentId").asLong(),
                call.getParameters().path("forChannelId").asLong());
        long before = call.getParameters().path("messagesBefore").asLong(0);
        long after = call.getParameters().path("messagesAfter").asLong(0);
        String search = GatewayState.normalize(call.text("search"));

        List<ObjectNode> page = new ArrayList<>();
        for (ObjectNode message : conversation(call, me, row.path("idStudent").asLong(), row.path("idNotificationChannel").asLong())) {
            long id = message.path("idNotification").asLong();
            if ((before > 0 && id >= before) || (after > 0 && id <= after))
                continue;
            if (!search.isEmpty() && !GatewayState.normalize(message.path("contents").asText("")).contains(search))
                continue;
            page.add(message);
        }
        if (after == 0 && page.size() > PAGE_SIZE)
            page = page.subList(page.size() - PAGE_SIZE, page.size());

        ObjectNode data = call.state().mapper().createObjectNode();
        ArrayNode contacts = data.putArray("contacts");
        contacts.add(responsibleContact(call, responsible, row, true));
        Set<String> senders = new LinkedHashSet<>();
        ArrayNode messages = data.putArray("messages");
        for (ObjectNode message : page) {
            messages.add(messageJson(call, message, me));
            if (!isFromMe(message, me))
                senders.add(message.path("isFromResponsible").asBoolean() + ":" + message.path("fromID").asLong());
        }
        for (String sender : senders) {
            boolean isResponsible = sender.startsWith("true");
            long id = Long.parseLong(sender.substring(sender.indexOf(':') + 1));
            ObjectNode contact = isResponsible ? call.state().find("responsibles", "idResponsible", id) : call.state().find(STAFF, "id", id);
            if (contact != null)
                contacts.add(isResponsible ? responsibleContact(call, contact, row, false) : staffContact(call, contact, row));
        }
        return data;
    }

    /**
     * Marks the conversation's messages up to idLastNotification as read by the responsible.
     */
    JsonNode confirmReadNotificationsV2(ServiceCall call) throws ServiceException {
        long me = call.responsible().path("idResponsible").asLong();
        ObjectNode row = contactRow(call, me, call.getParameters().path("forStudentId").asLong(),
                call.getParameters().path("forChannelId").asLong());
        long last = call.getParameters().path("idLastNotification").asLong(0);
        for (ObjectNode message : conversation(call, me, row.path("idStudent").asLong(), row.path("idNotificationChannel").asLong())) {
            if (message.path("idNotification").asLong() <= last && !isReadBy(message, me)) {
                JsonNode readBy = message.get("readBy");
                (readBy != null && readBy.isArray() ? (ArrayNode) readBy : message.putArray("readBy")).add(me);
            }
        }
        return call.state().mapper().createObjectNode();
    }

    /**
     * A message from the responsible: text in "bytes", a picture (or a video, whose thumbnail
     * comes along) by its "uploadHash", or an uploaded file by its "filePath", whatever its type.
     */
    JsonNode sendNotificationV2(ServiceCall call) throws ServiceException {
        long me = call.responsible().path("idResponsible").asLong();
        JsonNode data = call.getParameters().path("data");
        ObjectNode row = contactRow(call, me, data.path("idStudent").asLong(), data.path("idNotificationChannel").asLong());
        if (!row.path("isSendEnabled").asBoolean(true))
            throw new ServiceException(SEND_DISABLED, "Este canal não recebe mensagens.");
        List<ObjectNode> conversation = conversation(call, me, row.path("idStudent").asLong(), row.path("idNotificationChannel").asLong());

        ObjectNode message = call.state().mapper().createObjectNode();
        String mimeType = data.path("mimeType").asText("");
        String contents = "";
        String media = "";
        if (mimeType.equals("text/plain") && !data.hasNonNull("filePath")) {
            contents = data.path("bytes").asText("").trim();
            if (contents.isEmpty())
                throw new ServiceException(EMPTY_MESSAGE, "A mensagem está vazia.");
        } else if (data.hasNonNull("uploadHash")) {
            media = uploadedName(call, data.path("uploadHash").asText(""));
            if (data.hasNonNull("thumbnail")) {
                mimeType = "video/mp4";
                byte[] thumbnail = Base64.getDecoder().decode(data.path("thumbnail").asText(""));
                message.put("thumbnail", call.media().store(thumbnail, "image/jpeg", null));
            }
        } else if (data.hasNonNull("filePath")) {
            media = uploadedName(call, data.path("filePath").asText(""));
            message.put("originalFileName", data.path("originalFileName").asText(media));
        } else {
            throw new ServiceException(NO_MEDIA, "Nenhum arquivo foi recebido.");
        }

        long answered = data.path("idNotificationMessageAnswered").asLong(0);
        if (answered > 0 && find(conversation, answered) == null)
            throw new ServiceException(NO_CONVERSATION, "A mensagem respondida não está nesta conversa.");

        long id = call.state().nextId(MESSAGES, "idNotification");
        LocalDateTime now = LocalDateTime.now();
        message.put("idNotification", id);
        message.put("idStudent", row.path("idStudent").asLong());
        message.put("idNotificationChannel", row.path("idNotificationChannel").asLong());
        if (isPrivate(row))
            message.put("idResponsible", me);
        message.put("fromID", me);
        message.put("isFromResponsible", true);
        message.put("mimeType", mimeType);
        message.put("contents", contents);
        message.put("date", now.format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        message.put("time", now.format(DateTimeFormatter.ofPattern("HH:mm")));
        if (!media.isEmpty())
            message.put("media", media);
        if (answered > 0)
            message.put("idNotificationMessageAnswered", answered);
        message.putArray("readBy").add(me);
        call.state().list(MESSAGES).add(message);

        ObjectNode reply = call.state().mapper().createObjectNode();
        reply.put("idNotification", id);
        reply.put("idMedia", media.isEmpty() ? 0 : id);
        reply.put("mediaURL", media.isEmpty() ? "" : MediaStore.url(call.baseAddress(), media));
        return reply;
    }

    /**
     * The full-size picture of a message the responsible may see, sent as the raw reply.
     */
    JsonNode getNotificationContentsRawData(ServiceCall call) throws ServiceException {
        long me = call.responsible().path("idResponsible").asLong();
        long id = call.getParameters().path("data").path("idNotification").asLong();
        ObjectNode message = call.state().find(MESSAGES, "idNotification", id);
        if (message == null || !message.hasNonNull("media") || !isVisibleTo(call, message, me))
            throw new ServiceException(NO_MEDIA, "Imagem não encontrada.");
        try {
            byte[] bytes = call.media().read(message.path("media").asText());
            if (bytes == null)
                throw new ServiceException(NO_MEDIA, "Imagem não encontrada.");
            return BinaryNode.valueOf(bytes);
        } catch (IOException e) {
            throw new ServiceException(NO_MEDIA, "Imagem não encontrada.");
        }
    }

    /**
     * One upload address per MIME type asked for, with the path the file will have and the
     * address it will be served at.
     */
    JsonNode getUploadURLs(ServiceCall call) throws ServiceException {
        long me = call.responsible().path("idResponsible").asLong();
        ObjectNode data = call.state().mapper().createObjectNode();
        ArrayNode urls = data.putArray("uploadURLs");
        int index = 0;
        for (JsonNode mimeType : call.getParameters().path("uploadMimeTypes")) {
            String filePath = "upload-" + me + "-" + System.currentTimeMillis() + "-" + (index++) + extension(mimeType.asText(""));
            ObjectNode url = urls.addObject();
            url.put("uploadUrl", call.baseAddress() + MediaStore.UPLOAD_PATH + "?name=" + filePath);
            url.put("filePath", filePath);
            url.put("downloadUrl", MediaStore.url(call.baseAddress(), filePath));
        }
        return data;
    }

    private static String extension(String mimeType) {
        switch (mimeType.toLowerCase(Locale.ROOT)) {
            case "application/pdf": return ".pdf";
            case "image/jpeg": return ".jpg";
            case "image/png": return ".png";
            case "video/mp4": return ".mp4";
            case "audio/x-m4a": case "audio/mp4": return ".m4a";
            default: return "";
        }
    }

    private static String uploadedName(ServiceCall call, String name) throws ServiceException {
        if (call.media().uploaded(name) == null)
            throw new ServiceException(NO_MEDIA, "O arquivo não foi recebido.");
        return name;
    }

    private static ObjectNode contactRow(ServiceCall call, long me, long idStudent, long idChannel) throws ServiceException {
        for (JsonNode row : call.state().list(CONTACTS)) {
            if (row.path("idResponsible").asLong() == me && row.path("idStudent").asLong() == idStudent
                    && row.path("idNotificationChannel").asLong() == idChannel)
                return (ObjectNode) row;
        }
        throw new ServiceException(NO_CONVERSATION, "Conversa não encontrada.");
    }

    private static boolean isPrivate(JsonNode row) {
        return row.path("channelType").asText("").equals("EXTERNAL_RESPONSIBLE");
    }

    /**
     * The messages of one conversation in id order; a private channel's are only the responsible's.
     */
    private static List<ObjectNode> conversation(ServiceCall call, long me, long idStudent, long idChannel) {
        List<ObjectNode> result = new ArrayList<>();
        for (JsonNode message : call.state().list(MESSAGES)) {
            if (message.path("idStudent").asLong() == idStudent && message.path("idNotificationChannel").asLong() == idChannel
                    && (!message.has("idResponsible") || message.path("idResponsible").asLong() == me))
                result.add((ObjectNode) message);
        }
        result.sort((a, b) -> Long.compare(a.path("idNotification").asLong(), b.path("idNotification").asLong()));
        return result;
    }

    private static boolean isVisibleTo(ServiceCall call, ObjectNode message, long me) {
        for (JsonNode row : call.state().list(CONTACTS)) {
            if (row.path("idResponsible").asLong() == me && row.path("idStudent").asLong() == message.path("idStudent").asLong()
                    && row.path("idNotificationChannel").asLong() == message.path("idNotificationChannel").asLong())
                return !message.has("idResponsible") || message.path("idResponsible").asLong() == me;
        }
        return false;
    }

    private static ObjectNode find(List<ObjectNode> messages, long id) {
        for (ObjectNode message : messages) {
            if (message.path("idNotification").asLong() == id)
                return message;
        }
        return null;
    }

    private static boolean isFromMe(JsonNode message, long me) {
        return message.path("isFromResponsible").asBoolean() && message.path("fromID").asLong() == me;
    }

    private static boolean isReadBy(JsonNode message, long me) {
        for (JsonNode reader : message.path("readBy")) {
            if (reader.asLong() == me)
                return true;
        }
        return false;
    }

    private static ObjectNode messageJson(ServiceCall call, ObjectNode message, long me) {
        ObjectNode json = call.state().mapper().createObjectNode();
        long id = message.path("idNotification").asLong();
        json.put("idNotification", id);
        json.put("mimeType", message.path("mimeType").asText("text/plain"));
        json.put("idMedia", message.hasNonNull("media") ? id : 0);
        json.put("date", message.path("date").asText(""));
        json.put("time", message.path("time").asText(""));
        json.put("isRead", isFromMe(message, me) || isReadBy(message, me));
        json.put("contents", message.path("contents").asText(""));
        json.put("isFromResponsible", message.path("isFromResponsible").asBoolean());
        json.put("fromID", message.path("fromID").asLong());
        json.put("isFromMe", isFromMe(message, me));
        putMediaURLs(call, message, json, "");
        if (message.hasNonNull("originalFileName"))
            json.put("originalFileName", message.path("originalFileName").asText());

        ObjectNode answered = message.hasNonNull("idNotificationMessageAnswered")
                ? call.state().find(MESSAGES, "idNotification", message.path("idNotificationMessageAnswered").asLong()) : null;
        if (answered == null) {
            json.putNull("idNotificationMessageAnswered");
            return json;
        }
        json.put("idNotificationMessageAnswered", answered.path("idNotification").asLong());
        json.put("fromIDAnswered", answered.path("fromID").asLong());
        json.put("idMediaAnswered", answered.hasNonNull("media") ? answered.path("idNotification").asLong() : 0);
        json.put("contentsAnswered", answered.path("contents").asText(""));
        json.put("mimeTypeAnswered", answered.path("mimeType").asText("text/plain"));
        json.put("thumbnailFileNameAnswered", answered.path("thumbnail").asText(answered.path("media").asText("")));
        json.put("schoolFileNameAnswered", answered.path("originalFileName").asText(""));
        putMediaURLs(call, answered, json, "Answered");
        json.put("dateAnswered", answered.path("date").asText(""));
        json.put("timeAnswered", answered.path("time").asText(""));
        json.put("isFromResponsibleAnswered", answered.path("isFromResponsible").asBoolean());
        json.put("isNotificationMessageAnsweredActive", !answered.path("isDeleted").asBoolean(false));
        json.put("isFromMeAnswered", isFromMe(answered, me));
        return json;
    }

    /**
     * A picture is its own thumbnail; a video has one of its own; other files have none.
     */
    private static void putMediaURLs(ServiceCall call, ObjectNode message, ObjectNode json, String suffix) {
        String media = message.path("media").asText("");
        String thumbnail = message.path("thumbnail").asText(message.path("mimeType").asText("").startsWith("image/") ? media : "");
        json.put("mediaURL" + suffix, media.isEmpty() ? "" : MediaStore.url(call.baseAddress(), media));
        json.put("thumbnailURL" + suffix, thumbnail.isEmpty() ? "" : MediaStore.url(call.baseAddress(), thumbnail));
    }

    private static ObjectNode responsibleContact(ServiceCall call, ObjectNode responsible, JsonNode row, boolean isMe) {
        ObjectNode contact = conversationContact(call, row);
        contact.put("id", responsible.path("idResponsible").asLong());
        contact.put("isResponsible", true);
        contact.put("name", responsible.path("name").asText(""));
        contact.put("role", "Responsável");
        contact.put("isMe", isMe);
        contact.put("gender", responsible.path("gender").asText("F"));
        contact.put("isClassTeacher", false);
        contact.put("isPrincipal", false);
        return contact;
    }

    private static ObjectNode staffContact(ServiceCall call, ObjectNode staff, JsonNode row) {
        ObjectNode contact = conversationContact(call, row);
        contact.put("id", staff.path("id").asLong());
        contact.put("isResponsible", false);
        contact.put("name", staff.path("name").asText(""));
        contact.put("role", staff.path("role").asText(""));
        contact.put("isMe", false);
        contact.put("gender", staff.path("gender").asText("F"));
        contact.put("isClassTeacher", staff.path("isClassTeacher").asBoolean(false));
        contact.put("isPrincipal", staff.path("isPrincipal").asBoolean(false));
        return contact;
    }

    private static ObjectNode conversationContact(ServiceCall call, JsonNode row) {
        ObjectNode contact = call.state().mapper().createObjectNode();
        contact.put("unreadNotificationCount", 0);
        contact.put("idNotificationChannel", row.path("idNotificationChannel").asLong());
        contact.put("name2", row.path("name2").asText(""));
        contact.put("name3", row.path("name3").asText(""));
        contact.put("channelType", row.path("channelType").asText(""));
        contact.put("classCount", row.path("classCount").asInt(0));
        contact.put("subjectCount", row.path("subjectCount").asInt(0));
        contact.put("isSendEnabled", row.path("isSendEnabled").asBoolean(true));
        contact.put("isEnableSendAudio", row.path("isEnableSendAudio").asBoolean(true));
        contact.put("idMedia", 0);
        return contact;
    }
}
