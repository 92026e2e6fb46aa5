// Part of the stand-in for the school's gateway (stubs/gateway): the students' daily diary of the
// gateway class "responsible" (DEDiaryLoader, DEDiaryRecorder), kept under "diaries" by student and date.
package gateway;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class DiaryService {

    static final String NOT_EDITABLE = "ER801";
    static final String NOT_YOUR_STUDENT = "ER802";

    void register(ServiceDispatcher dispatcher) {
        dispatcher.register(ResponsibleService.CLASS_NAME, "getStudentDiary", this::getStudentDiary);
        dispatcher.register(ResponsibleService.CLASS_NAME, "setStudentDiary", this::setStudentDiary);
    }

    /**
     * The responsible's students, each with its diary of the date (no groups on a day without one),
     * in the keys DEStudent.loadDiary reads.
     */
    JsonNode getStudentDiary(ServiceCall call) throws ServiceException {
        GatewayState state = call.state();
        String date = call.text("date");
        ArrayNode students = state.mapper().createArrayNode();
        for (JsonNode id : call.responsible().path("students")) {
            ObjectNode student = state.find("students", "idStudent", id.asLong());
            if (student == null)
                continue;
            ObjectNode item = students.addObject();
            item.put("idStudent", student.path("idStudent").asLong());
            item.put("name", student.path("name").asText(""));
            item.put("birth", student.path("birth").asText(""));
            item.put("gender", student.path("gender").asText("F"));
            item.put("comments", student.path("comments").asText(""));
            item.put("healthPlanNumber", student.path("healthPlanNumber").asText(""));
            item.put("healthPlanName", student.path("healthPlanName").asText(""));
            item.put("idMedia", student.path("idMedia").asLong(0));
            String photo = student.path("photo").asText("");
            item.put("thumbnailURL", photo.isEmpty() ? "" : MediaStore.url(call.baseAddress(), photo));
            ObjectNode diary = find(state, id.asLong(), date);
            ObjectNode itemDiary = item.putObject("diary");
            itemDiary.set("groups", diary == null ? state.mapper().createArrayNode() : diary.path("groups").deepCopy());
        }
        return students;
    }

    /**
     * Writes each {idActivity, statusValue} of "data" into the student's diary of the date; only
     * activities filled in by the responsible take a value.
     */
    JsonNode setStudentDiary(ServiceCall call) throws ServiceException {
        GatewayState state = call.state();
        long idStudent = call.getParameters().path("idStudent").asLong();
        boolean own = false;
        for (JsonNode id : call.responsible().path("students"))
            own |= id.asLong() == idStudent;
        if (!own)
            throw new ServiceException(NOT_YOUR_STUDENT, "Aluno não vinculado a este responsável.");
        ObjectNode diary = find(state, idStudent, call.text("date"));
        for (JsonNode change : call.getParameters().path("data")) {
            ObjectNode activity = diary == null ? null : activity(diary, change.path("idActivity").asInt());
            if (activity == null || !activity.path("isFilledByResponsible").asBoolean(false))
                throw new ServiceException(NOT_EDITABLE, "Este item da agenda não pode ser preenchido pela família.");
            activity.put("statusValue", change.path("statusValue").asText(""));
        }
        return state.mapper().createObjectNode();
    }

    private static ObjectNode find(GatewayState state, long idStudent, String date) {
        for (ObjectNode diary : state.findAllText("diaries", "date", date)) {
            if (diary.path("idStudent").asLong() == idStudent)
                return diary;
        }
        return null;
    }

    private static ObjectNode activity(ObjectNode diary, int idActivity) {
        for (JsonNode group : diary.path("groups")) {
            for (JsonNode activity : group.path("activities")) {
                if (activity.path("idActivity").asInt() == idActivity)
                    return (ObjectNode) activity;
            }
        }
        return null;
    }
}
