// Part of the stand-in for the school's gateway (stubs/gateway): the responsible's and the students'
// own data in the gateway class "responsible" (DEResponsibleView, DEStudentView), read and confirmed.
// Saved values go on the "responsibles" and "students" records; "responsibleProfiles" and
// "studentProfiles" hold the values the records start without.
package gateway;

import java.io.IOException;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BinaryNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class ProfileService {

    static final String INVALID_DATA = "ER20";

    private static final String[] STUDENT_TEXTS = { "comments", "healthPlanNumber", "healthPlanName" };
    private static final String[] STUDENT_LISTS = { "alergies", "pickers", "newPickers", "customFields" };

    void register(ServiceDispatcher dispatcher) {
        String name = ResponsibleService.CLASS_NAME;
        dispatcher.register(name, "getResponsibleData", this::getResponsibleData);
        dispatcher.register(name, "setResponsibleData", this::setResponsibleData);
        dispatcher.register(name, "getResponsibleImage", this::getResponsibleImage);
        dispatcher.register(name, "getStudentsData", this::getStudentsData);
        dispatcher.register(name, "setStudentData", this::setStudentData);
        dispatcher.register(name, "getStudentImage", this::getStudentImage);
    }

    JsonNode getResponsibleData(ServiceCall call) throws ServiceException {
        GatewayState state = call.state();
        ObjectNode responsible = call.responsible();
        ObjectNode profile = profile(state, "responsibleProfiles", "idResponsible", responsible);
        ObjectNode data = state.mapper().createObjectNode();
        data.put("name", responsible.path("name").asText(""));
        data.put("kinshipName", field(responsible, profile, "kinshipName").asText(""));
        JsonNode contact = field(responsible, profile, "contactEmail");
        data.put("email", contact.isMissingNode() ? responsible.path("email").asText("") : contact.asText(""));
        data.put("phone", field(responsible, profile, "phone").asText(""));
        data.put("cpf", field(responsible, profile, "cpf").asText(""));
        data.set("kinships", state.list("kinships").deepCopy());
        JsonNode dataMaintain = field(responsible, profile, "dataMaintain");
        data.set("dataMaintain", dataMaintain.isArray() ? dataMaintain.deepCopy() : state.mapper().createArrayNode());
        return data;
    }

    /**
     * The contact e-mail is kept apart from the login's e-mail; a confirmation clears the
     * login's isConfirmResponsible flag, and saving the fields the menu's data-update request
     * requires ends that request.
     */
    JsonNode setResponsibleData(ServiceCall call) throws ServiceException {
        ObjectNode responsible = call.responsible();
        JsonNode data = call.getParameters().path("data");
        String name = data.path("name").asText("").trim();
        if (name.isEmpty())
            throw new ServiceException(INVALID_DATA, "Informe o nome do responsável.");
        responsible.put("name", name);
        for (String key : new String[] { "kinshipName", "phone", "cpf" })
            responsible.put(key, data.path(key).asText(""));
        responsible.put("contactEmail", data.path("email").asText(""));
        if (data.path("dataMaintain").isArray())
            responsible.set("dataMaintain", data.get("dataMaintain").deepCopy());
        if (!data.path("uploadHash").asText("").isEmpty())
            responsible.put("photo", data.path("uploadHash").asText());
        if (data.path("isConfirmed").asBoolean(false))
            responsible.put("isConfirmResponsible", false);
        ObjectNode menu = call.state().find("mainMenus", "idResponsible", responsible.path("idResponsible").asLong());
        if (menu != null && !menu.path("dataUpdateType").asText("").equals("student")) {
            boolean answered = true;
            for (String[] required : new String[][] { { "isPhoneRequired", "phone" }, { "isEmailRequired", "email" }, { "isCPFRequired", "cpf" } })
                answered &= !menu.path(required[0]).asBoolean(false) || !data.path(required[1]).asText("").trim().isEmpty();
            if (answered)
                menu.put("isContactDataUpdateRequired", false);
        }
        return call.state().mapper().createObjectNode();
    }

    JsonNode getResponsibleImage(ServiceCall call) throws ServiceException {
        return photo(call, call.responsible());
    }

    JsonNode getStudentImage(ServiceCall call) throws ServiceException {
        long idStudent = call.getParameters().path("data").path("idStudent").asLong();
        return photo(call, ownStudent(call.state(), call.responsible(), idStudent));
    }

    /**
     * The record's photo as the raw reply; without one the reply carries no picture and the app
     * shows its camera placeholder.
     */
    private static JsonNode photo(ServiceCall call, ObjectNode record) throws ServiceException {
        String photo = record.path("photo").asText("");
        try {
            byte[] bytes = photo.isEmpty() ? null : call.media().read(photo);
            return bytes == null ? call.state().mapper().createObjectNode() : BinaryNode.valueOf(bytes);
        } catch (IOException e) {
            throw new ServiceException(INVALID_DATA, "Foto não encontrada.");
        }
    }

    JsonNode getStudentsData(ServiceCall call) throws ServiceException {
        GatewayState state = call.state();
        ArrayNode students = state.mapper().createArrayNode();
        for (JsonNode id : call.responsible().path("students")) {
            ObjectNode student = state.find("students", "idStudent", id.asLong());
            if (student != null)
                students.add(studentData(call, student));
        }
        return students;
    }

    private static ObjectNode studentData(ServiceCall call, ObjectNode student) {
        GatewayState state = call.state();
        long idStudent = student.path("idStudent").asLong();
        ObjectNode profile = profile(state, "studentProfiles", "idStudent", student);
        ObjectNode data = state.mapper().createObjectNode();
        data.put("idStudent", idStudent);
        for (String key : new String[] { "name", "birth", "gender" })
            data.put(key, student.path(key).asText(""));
        for (String key : STUDENT_TEXTS)
            data.put(key, field(student, profile, key).asText(""));
        data.put("isConfirmed", field(student, profile, "isConfirmed").asBoolean(false));
        data.put("isResponsibleMasterDataEditionAllowed", field(student, profile, "isResponsibleMasterDataEditionAllowed").asBoolean(false));

        ArrayNode responsibles = data.putArray("responsibles");
        for (JsonNode responsible : state.list("responsibles")) {
            for (JsonNode id : responsible.path("students")) {
                if (id.asLong() == idStudent) {
                    ObjectNode item = responsibles.addObject();
                    item.put("name", responsible.path("name").asText(""));
                    ObjectNode responsibleProfile = profile(state, "responsibleProfiles", "idResponsible", (ObjectNode) responsible);
                    item.put("kinshipName", field((ObjectNode) responsible, responsibleProfile, "kinshipName").asText(""));
                }
            }
        }
        for (String key : STUDENT_LISTS) {
            JsonNode list = field(student, profile, key);
            data.set(key, list.isArray() ? list.deepCopy() : state.mapper().createArrayNode());
        }
        // A picker's photo is kept by its media name and handed out as the address the app downloads.
        for (JsonNode picker : data.path("newPickers")) {
            String photo = picker.path("fileName").asText("");
            if (!photo.isEmpty())
                ((ObjectNode) picker).put("fileName", MediaStore.url(call.baseAddress(), photo));
        }
        data.set("kinshipTypes", state.list("kinshipTypes").deepCopy());
        String photo = field(student, profile, "photo").asText("");
        if (!photo.isEmpty()) {
            data.put("thumbnailURL", MediaStore.url(call.baseAddress(), photo));
            data.put("mediaURL", MediaStore.url(call.baseAddress(), photo));
        }
        JsonNode hasEnrollments = field(student, profile, "hasEnrollments");
        if (!hasEnrollments.isMissingNode())
            data.put("hasEnrollments", hasEnrollments.asBoolean());
        return data;
    }

    /**
     * Saves one student of the session's responsible (the keys of DEStudent.save) when the school
     * lets the parents edit it; either way isConfirmed confirms it. When every student of the
     * responsible is confirmed, the login's isConfirmStudent flag is cleared.
     */
    JsonNode setStudentData(ServiceCall call) throws ServiceException {
        GatewayState state = call.state();
        ObjectNode responsible = call.responsible();
        JsonNode data = call.getParameters().path("data");
        ObjectNode student = ownStudent(state, responsible, data.path("idStudent").asLong());
        ObjectNode profile = profile(state, "studentProfiles", "idStudent", student);
        boolean editable = field(student, profile, "isResponsibleMasterDataEditionAllowed").asBoolean(false);
        boolean confirm = data.path("isConfirmed").asBoolean(false);
        if (!editable && !confirm)
            throw new ServiceException(INVALID_DATA, "A escola não permite alterar os dados deste aluno.");

        if (editable) {
            String name = data.path("name").asText("").trim();
            if (name.isEmpty())
                throw new ServiceException(INVALID_DATA, "Informe o nome do aluno.");
            student.put("name", name);
            for (String key : new String[] { "birth", "gender" })
                student.put(key, data.path(key).asText(student.path(key).asText("")));
            for (String key : STUDENT_TEXTS)
                student.put(key, data.path(key).asText(""));
            if (data.path("alergies").isArray())
                student.set("alergies", data.get("alergies").deepCopy());
            if (data.path("pickers").isArray())
                savePickers(student, field(student, profile, "newPickers"), data.get("pickers"));
            if (data.path("customFields").isArray())
                student.set("customFields", savedCustomFields(field(student, profile, "customFields"), data.get("customFields")));
            if (!data.path("uploadHash").asText("").isEmpty())
                student.put("photo", data.path("uploadHash").asText());
        }
        if (confirm) {
            student.put("isConfirmed", true);
            boolean all = true;
            for (JsonNode id : responsible.path("students")) {
                ObjectNode other = state.find("students", "idStudent", id.asLong());
                all &= other == null || field(other, profile(state, "studentProfiles", "idStudent", other), "isConfirmed").asBoolean(false);
            }
            if (all)
                responsible.put("isConfirmStudent", false);
        }
        return state.mapper().createObjectNode();
    }

    private static ObjectNode ownStudent(GatewayState state, ObjectNode responsible, long idStudent) throws ServiceException {
        for (JsonNode id : responsible.path("students")) {
            ObjectNode student = id.asLong() == idStudent ? state.find("students", "idStudent", idStudent) : null;
            if (student != null)
                return student;
        }
        throw new ServiceException(INVALID_DATA, "Aluno não encontrado.");
    }

    /**
     * idPicker 0 is a new picker; isActive 0 removes one; one sent without a new photo (filePath)
     * keeps its own. The plain "pickers" names follow.
     */
    private static void savePickers(ObjectNode student, JsonNode current, JsonNode pickers) {
        long nextId = 1;
        for (JsonNode picker : pickers)
            nextId = Math.max(nextId, picker.path("idPicker").asLong() + 1);
        ArrayNode saved = student.putArray("newPickers");
        ArrayNode names = student.putArray("pickers");
        for (JsonNode picker : pickers) {
            if (picker.path("isActive").asInt(1) == 0)
                continue;
            ObjectNode item = saved.addObject();
            long idPicker = picker.path("idPicker").asLong();
            item.put("idPicker", idPicker > 0 ? idPicker : nextId++);
            for (String key : new String[] { "name", "document", "observation" })
                item.put(key, picker.path(key).asText(""));
            String photo = picker.path("filePath").asText("");
            for (JsonNode kept : current) {
                if (photo.isEmpty() && idPicker > 0 && kept.path("idPicker").asLong() == idPicker)
                    photo = kept.path("fileName").asText("");
            }
            item.put("fileName", photo);
            item.put("FK_idMediaContent", picker.path("FK_idMediaContent").asInt());
            item.put("FK_idKinshipType", picker.path("FK_idKinshipType").asInt());
            names.add(item.path("name").asText());
        }
    }

    /**
     * The school's fields with the values sent for those the parents may edit.
     */
    private static ArrayNode savedCustomFields(JsonNode current, JsonNode sent) {
        ArrayNode groups = current.isArray() ? ((ArrayNode) current).deepCopy() : JsonNodeFactory.instance.arrayNode();
        for (JsonNode group : groups) {
            for (JsonNode field : group.path("fields")) {
                if (!field.path("accessParents").asText().equals("edit"))
                    continue;
                for (JsonNode sentGroup : sent) {
                    for (JsonNode sentField : sentGroup.path("fields")) {
                        if (sentField.path("idField").asText().equals(field.path("idField").asText()))
                            ((ObjectNode) field).put("value", sentField.path("value").asText(""));
                    }
                }
            }
        }
        return groups;
    }

    /**
     * A record's value, else the value its profile starts it with (missing when neither has one).
     */
    private static JsonNode field(ObjectNode record, ObjectNode profile, String key) {
        return record.has(key) ? record.get(key) : profile.path(key);
    }

    private static ObjectNode profile(GatewayState state, String key, String idField, ObjectNode record) {
        ObjectNode profile = state.find(key, idField, record.path(idField).asLong());
        return profile == null ? state.mapper().createObjectNode() : profile;
    }
}
