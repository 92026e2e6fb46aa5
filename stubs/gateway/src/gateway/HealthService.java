// Part of the stand-in for the school's gateway (stubs/gateway): the "responsible" services of the
// health check-in and the students' medicine authorisations (with the prescription photo upload).
package gateway;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class HealthService {

    static final String NOT_YOUR_STUDENT = "ER901";
    static final String NO_SUCH_MEDICINE = "ER902";
    static final String MEDICINE_INCOMPLETE = "ER903";

    private static final String[] MEDICINE_FIELDS = { "medicineName", "dose", "idPresentation", "presentationName",
            "startDate", "endDate", "times" };

    void register(ServiceDispatcher dispatcher) {
        dispatcher.register(ResponsibleService.CLASS_NAME, "setStudentHealthCheckin", this::setStudentHealthCheckin);
        dispatcher.register(ResponsibleService.CLASS_NAME, "getStudentMedicinesV2", this::getStudentMedicinesV2);
        dispatcher.register(ResponsibleService.CLASS_NAME, "addStudentMedicine", this::addStudentMedicine);
        dispatcher.register(ResponsibleService.CLASS_NAME, "setStudentMedicine", this::setStudentMedicine);
    }

    /**
     * Keeps each student's answer of the day ({idStudent, date, hasSymptoms, symptoms}), replacing
     * an earlier answer for the same student and date.
     */
    JsonNode setStudentHealthCheckin(ServiceCall call) throws ServiceException {
        ObjectNode responsible = call.responsible();
        ArrayNode checkins = call.state().list("healthCheckins");
        for (JsonNode entry : call.getParameters().path("data")) {
            long idStudent = student(responsible, entry.path("idStudent").asLong());
            String date = entry.path("date").asText("");
            for (int i = checkins.size() - 1; i >= 0; i--) {
                if (checkins.get(i).path("idStudent").asLong() == idStudent && checkins.get(i).path("date").asText().equals(date))
                    checkins.remove(i);
            }
            ObjectNode checkin = checkins.addObject();
            checkin.put("idStudent", idStudent);
            checkin.put("idResponsible", responsible.path("idResponsible").asLong());
            checkin.put("date", date);
            checkin.put("hasSymptoms", entry.path("hasSymptoms").asBoolean());
            checkin.set("symptoms", entry.path("symptoms").isArray() ? entry.get("symptoms") : call.state().mapper().createArrayNode());
        }
        return null;
    }

    /**
     * The school's time limits and the student's medicines, each with the URL of its prescription
     * photo when there is one.
     */
    JsonNode getStudentMedicinesV2(ServiceCall call) throws ServiceException {
        ObjectNode responsible = call.responsible();
        long idStudent = student(responsible, call.getParameters().path("idStudent").asLong());
        ObjectNode data = call.state().mapper().createObjectNode();
        ObjectNode limits = call.state().find("medicineTimeLimits", "idSchema", responsible.path("idSchema").asLong());
        ObjectNode timeLimits = data.putObject("medicineTimeLimits");
        timeLimits.put("isEnabled", limits != null && limits.path("isEnabled").asBoolean());
        timeLimits.set("times", limits != null ? limits.path("times").deepCopy() : call.state().mapper().createArrayNode());
        ArrayNode medicines = data.putArray("studentMedicines");
        for (JsonNode medicine : call.state().list("medicines")) {
            if (medicine.path("idStudent").asLong() != idStudent)
                continue;
            ObjectNode item = ((ObjectNode) medicine).deepCopy();
            item.remove("mediaName");
            item.put("mediaURL", medicine.path("mediaName").asText("").isEmpty() ? ""
                    : MediaStore.url(call.baseAddress(), medicine.path("mediaName").asText()));
            medicines.add(item);
        }
        return data;
    }

    JsonNode addStudentMedicine(ServiceCall call) throws ServiceException {
        JsonNode data = call.getParameters().path("data");
        long idStudent = student(call.responsible(), data.path("idStudent").asLong());
        ObjectNode medicine = call.state().mapper().createObjectNode();
        medicine.put("idMedicine", call.state().nextId("medicines", "idMedicine"));
        medicine.put("idStudent", idStudent);
        fill(call, medicine, data);
        call.state().list("medicines").add(medicine);
        ObjectNode reply = call.state().mapper().createObjectNode();
        reply.put("idMedicine", medicine.path("idMedicine").asLong());
        return reply;
    }

    JsonNode setStudentMedicine(ServiceCall call) throws ServiceException {
        JsonNode data = call.getParameters().path("data");
        long idStudent = student(call.responsible(), data.path("idStudent").asLong());
        ObjectNode medicine = call.state().find("medicines", "idMedicine", data.path("idMedicine").asLong());
        if (medicine == null || medicine.path("idStudent").asLong() != idStudent)
            throw new ServiceException(NO_SUCH_MEDICINE, "Medicamento não encontrado.");
        fill(call, medicine, data);
        return null;
    }

    /**
     * Copies the fields the app sends; a photo uploaded with this call becomes the medicine's
     * prescription photo.
     */
    private static void fill(ServiceCall call, ObjectNode medicine, JsonNode data) throws ServiceException {
        for (String field : MEDICINE_FIELDS) {
            if (!data.hasNonNull(field) || data.get(field).isTextual() && data.get(field).asText().trim().isEmpty())
                throw new ServiceException(MEDICINE_INCOMPLETE, "Preencha todos os dados do medicamento.");
            medicine.set(field, data.get(field));
        }
        String uploadHash = data.path("uploadHash").asText("");
        if (!uploadHash.isEmpty()) {
            if (call.media().uploaded(uploadHash) == null)
                throw new ServiceException(MEDICINE_INCOMPLETE, "A foto da receita não foi recebida.");
            medicine.put("mediaName", uploadHash);
            medicine.put("idMedia", call.state().nextId("medicines", "idMedia"));
        }
    }

    private static long student(ObjectNode responsible, long idStudent) throws ServiceException {
        for (JsonNode id : responsible.path("students")) {
            if (id.asLong() == idStudent)
                return idStudent;
        }
        throw new ServiceException(NOT_YOUR_STUDENT, "Aluno não vinculado a este responsável.");
    }
}
