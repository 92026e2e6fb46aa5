// Part of the stand-in for the school's gateway (stubs/gateway): the school's documents, report card
// and cameras (responsible getDocuments, setDocumentAsRead, getReportCard; cameraDataService getCameras).
package gateway;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class DocumentsService {

    static final String CAMERAS_CLASS_NAME = "cameraDataService";
    static final String DOCUMENT_NOT_FOUND = "ER20";

    void register(ServiceDispatcher dispatcher) {
        dispatcher.register(ResponsibleService.CLASS_NAME, "getDocuments", this::getDocuments);
        dispatcher.register(ResponsibleService.CLASS_NAME, "setDocumentAsRead", this::setDocumentAsRead);
        dispatcher.register(ResponsibleService.CLASS_NAME, "getReportCard", this::getReportCard);
        dispatcher.register(CAMERAS_CLASS_NAME, "getCameras", this::getCameras);
    }

    /**
     * The documents of the responsible's school in data.data; isRead is this responsible's own.
     */
    JsonNode getDocuments(ServiceCall call) throws ServiceException {
        ObjectNode responsible = call.responsible();
        ObjectNode data = call.state().mapper().createObjectNode();
        ArrayNode documents = data.putArray("data");
        for (JsonNode document : ofSchool(call, "documents", responsible))
            documents.add(document(call, document, responsible));
        return data;
    }

    /**
     * Records that the responsible opened the document idSchoolDocument of its school, a
     * report-card document too.
     */
    JsonNode setDocumentAsRead(ServiceCall call) throws ServiceException {
        ObjectNode responsible = call.responsible();
        long idDocument = call.getParameters().path("idSchoolDocument").asLong(0);
        ObjectNode document = call.state().find("documents", "idSchoolDocument", idDocument);
        if (document == null)
            document = call.state().find("reportCardTypes", "idSchoolDocument", idDocument);
        if (document == null || document.path("idSchema").asLong() != responsible.path("idSchema").asLong())
            throw new ServiceException(DOCUMENT_NOT_FOUND, "Documento não encontrado.");
        if (!isReadBy(document, responsible)) {
            JsonNode readBy = document.get("readBy");
            ArrayNode list = readBy != null && readBy.isArray() ? (ArrayNode) readBy : document.putArray("readBy");
            list.add(responsible.path("idResponsible").asLong());
        }
        return call.state().mapper().createObjectNode();
    }

    /**
     * The main menu's unreadDocuments: the school's documents the responsible has not opened.
     */
    static int unread(ServiceCall call, ObjectNode responsible) {
        int unread = 0;
        for (JsonNode document : ofSchool(call, "documents", responsible))
            unread += isReadBy(document, responsible) ? 0 : 1;
        return unread;
    }

    /**
     * data.data: the school's time frames, each with the responsible's students and their groups,
     * the report-card documents (reportCardTypes) and the link of the school's reportCardVideo.
     */
    JsonNode getReportCard(ServiceCall call) throws ServiceException {
        ObjectNode responsible = call.responsible();
        GatewayState state = call.state();
        ObjectNode data = state.mapper().createObjectNode();
        ObjectNode reportCard = data.putObject("data");
        ArrayNode timeFrames = reportCard.putArray("timeFrames");
        for (JsonNode frame : ofSchool(call, "reportCardTimeFrames", responsible)) {
            ObjectNode timeFrame = timeFrames.addObject();
            timeFrame.put("name", frame.path("name").asText(""));
            timeFrame.put("isActive", frame.path("isActive").asBoolean(false));
            ArrayNode students = timeFrame.putArray("students");
            for (JsonNode card : frame.path("students")) {
                long idStudent = card.path("idStudent").asLong();
                ObjectNode student = state.find("students", "idStudent", idStudent);
                if (student == null || !has(responsible.path("students"), idStudent))
                    continue;
                ObjectNode item = students.addObject();
                item.put("name", student.path("name").asText(""));
                item.put("gender", student.path("gender").asText(""));
                item.put("idReference", idStudent);
                String photo = student.path("photo").asText("");
                item.put("thumbnailURL", photo.isEmpty() ? "" : MediaStore.url(call.baseAddress(), photo));
                item.set("groups", card.path("groups").deepCopy());
            }
        }
        ArrayNode types = reportCard.putArray("reportCardTypes");
        for (JsonNode document : ofSchool(call, "reportCardTypes", responsible))
            types.add(document(call, document, responsible));
        reportCard.put("reportCardVideo", link(call, LoginEmailService.school(state, responsible).path("reportCardVideo").asText("")));
        return data;
    }

    /**
     * data.cameras of the responsible's school whose name, description or subsidiary holds
     * searchTerm, grouped by subsidiary as the list shows them.
     */
    JsonNode getCameras(ServiceCall call) throws ServiceException {
        ObjectNode responsible = call.responsible();
        String term = GatewayState.normalize(call.text("searchTerm"));
        List<JsonNode> found = new ArrayList<>();
        for (JsonNode camera : ofSchool(call, "cameras", responsible)) {
            String text = GatewayState.normalize(camera.path("name").asText("") + " " + camera.path("description").asText("")
                    + " " + camera.path("subsidiaryName").asText(""));
            if (text.contains(term))
                found.add(camera);
        }
        found.sort(Comparator.comparing((JsonNode camera) -> camera.path("subsidiaryName").asText(""))
                .thenComparing(camera -> camera.path("name").asText("")));
        ObjectNode data = call.state().mapper().createObjectNode();
        ArrayNode cameras = data.putArray("cameras");
        for (JsonNode camera : found) {
            ObjectNode item = cameras.addObject();
            item.put("idCamera", camera.path("idCamera").asInt());
            item.put("name", camera.path("name").asText(""));
            item.put("description", camera.path("description").asText(""));
            item.put("streamingLink", link(call, camera.path("stream").asText("")));
            item.put("subsidiaryName", camera.path("subsidiaryName").asText(""));
        }
        return data;
    }

    /**
     * A document as the app reads it. Its file (media folder) is the link of an "html/link"
     * document and the download of a file document.
     */
    private static ObjectNode document(ServiceCall call, JsonNode document, ObjectNode responsible) {
        ObjectNode item = call.state().mapper().createObjectNode();
        String mimeType = document.path("mimeType").asText("");
        String file = document.path("file").asText("");
        String url = link(call, file);
        boolean isLink = mimeType.equals("html/link");
        item.put("idSchoolDocument", document.path("idSchoolDocument").asInt());
        item.put("title", document.path("title").asText(""));
        item.put("mimeType", mimeType);
        item.put("documentText", document.path("documentText").asText(""));
        item.put("documentLink", isLink ? url : "");
        item.put("documentURL", isLink ? "" : url);
        item.put("fileName", isLink ? "" : file);
        item.put("isRead", isReadBy(document, responsible));
        return item;
    }

    private static String link(ServiceCall call, String file) {
        return file.isEmpty() ? "" : MediaStore.url(call.baseAddress(), file);
    }

    private static List<JsonNode> ofSchool(ServiceCall call, String key, ObjectNode responsible) {
        List<JsonNode> result = new ArrayList<>();
        for (JsonNode item : call.state().list(key)) {
            if (item.path("idSchema").asLong() == responsible.path("idSchema").asLong())
                result.add(item);
        }
        return result;
    }

    private static boolean isReadBy(JsonNode document, ObjectNode responsible) {
        return has(document.path("readBy"), responsible.path("idResponsible").asLong());
    }

    private static boolean has(JsonNode ids, long id) {
        for (JsonNode item : ids) {
            if (item.asLong() == id)
                return true;
        }
        return false;
    }
}
