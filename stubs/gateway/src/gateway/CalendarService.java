// Part of the stand-in for the school's gateway (stubs/gateway): the gateway class "calendarService"
// (services/calendar/calendarService.php): the responsible's events, participation answers, reads.
package gateway;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class CalendarService {

    static final String CLASS_NAME = "calendarService";
    static final String EVENT_NOT_FOUND = "ER70";
    static final String CONFIRMATION_CLOSED = "ER71";

    private static final DateTimeFormatter DATE = DateTimeFormatter.BASIC_ISO_DATE;

    void register(ServiceDispatcher dispatcher) {
        dispatcher.register(CLASS_NAME, "getEventsForResponsible", this::getEventsForResponsible);
        dispatcher.register(CLASS_NAME, "confirmParticipation", this::confirmParticipation);
        dispatcher.register(CLASS_NAME, "confirmRead", this::confirmRead);
    }

    /**
     * One posting per event and student of the responsible, for events starting from startDate to
     * endDate, optionally matching searchTerm (name, description or location) or only those still
     * awaiting an answer (fetchConfirmationStatusPending).
     */
    JsonNode getEventsForResponsible(ServiceCall call) throws ServiceException {
        ObjectNode data = call.state().mapper().createObjectNode();
        data.putArray("events").addAll(postings(call, call.responsible(), call.text("startDate"), call.text("endDate"),
                call.text("searchTerm").trim().toLowerCase(Locale.ROOT), call.flag("fetchConfirmationStatusPending")));
        return data;
    }

    private static List<ObjectNode> postings(ServiceCall call, ObjectNode responsible, String from, String to, String term,
                                             boolean pendingOnly) {
        GatewayState state = call.state();
        List<ObjectNode> postings = new ArrayList<>();
        for (JsonNode item : state.list("calendarEvents")) {
            ObjectNode event = (ObjectNode) item;
            String start = date(event.path("startDate").asText(""));
            if ((!from.isEmpty() && start.compareTo(from) < 0) || (!to.isEmpty() && start.compareTo(to) > 0))
                continue;
            if (!term.isEmpty() && !matches(event, term))
                continue;
            for (JsonNode destination : event.path("destinations")) {
                ObjectNode student = studentOf(state, responsible, destination.path("idStudent").asLong());
                if (student == null)
                    continue;
                String status = destination.path("confirmationStatus").asText("pending");
                if (pendingOnly && !(isOpen(event) && status.equals("pending")))
                    continue;
                postings.add(posting(call, event, student, status, responsible));
            }
        }
        postings.sort(Comparator.comparing((ObjectNode p) -> p.path("startDate").asText())
                .thenComparing(p -> p.path("startTime").asText()));
        return postings;
    }

    /**
     * The main menu's calendar badge: the postings the app flags as new, those the responsible has
     * not read and those still awaiting an answer.
     */
    static int newCount(ServiceCall call, ObjectNode responsible) {
        int count = 0;
        for (ObjectNode posting : postings(call, responsible, "", "", "", false))
            count += posting.path("isRead").asBoolean() ? 0 : 1;
        for (ObjectNode posting : postings(call, responsible, "", "", "", true))
            count += posting.path("isRead").asBoolean() ? 1 : 0;
        return count;
    }

    /**
     * The main menu's confirmedEvents: the students' events from today on that the responsible
     * confirmed, with their dates and times, as DECalendarEventAlarm.load reads them.
     */
    static ArrayNode confirmedEvents(ServiceCall call, ObjectNode responsible) {
        ArrayNode events = call.state().mapper().createArrayNode();
        for (ObjectNode posting : postings(call, responsible, LocalDate.now().format(DATE), "", "", false)) {
            if (posting.path("confirmationStatus").asText().equals("confirmed"))
                events.addObject().put("activityName", posting.path("name").asText())
                        .put("studentName", posting.path("destination").path("name").asText())
                        .put("activityDate", posting.path("startDate").asText())
                        .put("activityTime", posting.path("startTime").asText());
        }
        return events;
    }

    /**
     * Records a student's answer: data {idCalendarEvent, idReferenceDestination (the student),
     * isConfirmed}.
     */
    JsonNode confirmParticipation(ServiceCall call) throws ServiceException {
        ObjectNode responsible = call.responsible();
        JsonNode data = call.getParameters().path("data");
        ObjectNode event = eventOf(call, responsible, data.path("idCalendarEvent").asLong());
        if (!isOpen(event))
            throw new ServiceException(CONFIRMATION_CLOSED, "As confirmações deste evento estão encerradas.");
        long idStudent = data.path("idReferenceDestination").asLong();
        for (JsonNode destination : event.path("destinations")) {
            if (destination.path("idStudent").asLong() == idStudent && studentOf(call.state(), responsible, idStudent) != null) {
                ((ObjectNode) destination).put("confirmationStatus", data.path("isConfirmed").asBoolean() ? "confirmed" : "declined");
                return call.state().mapper().createObjectNode();
            }
        }
        throw new ServiceException(EVENT_NOT_FOUND, "Evento não encontrado.");
    }

    /**
     * Marks the event (data {idCalendarEvent}) as read by the responsible.
     */
    JsonNode confirmRead(ServiceCall call) throws ServiceException {
        ObjectNode responsible = call.responsible();
        ObjectNode event = eventOf(call, responsible, call.getParameters().path("data").path("idCalendarEvent").asLong());
        long idResponsible = responsible.path("idResponsible").asLong();
        if (!isReadBy(event, idResponsible))
            (event.path("readBy").isArray() ? (ArrayNode) event.get("readBy") : event.putArray("readBy")).add(idResponsible);
        return call.state().mapper().createObjectNode();
    }

    private static ObjectNode posting(ServiceCall call, ObjectNode event, ObjectNode student, String status, ObjectNode responsible) {
        ObjectNode posting = call.state().mapper().createObjectNode();
        long idEvent = event.path("idCalendarEvent").asLong();
        String media = event.path("media").asText("");
        posting.put("idCalendarEvent", idEvent);
        posting.put("name", event.path("name").asText(""));
        posting.put("description", event.path("description").asText(""));
        posting.put("location", event.path("location").asText(""));
        posting.put("startDate", date(event.path("startDate").asText("")));
        posting.put("endDate", date(event.path("endDate").asText(event.path("startDate").asText(""))));
        posting.put("startTime", event.path("startTime").asText("00:00"));
        posting.put("endTime", event.path("endTime").asText("23:59"));
        posting.put("isAllDay", event.path("isAllDay").asBoolean(false));
        posting.put("idCalendarRecurrency", "none");
        posting.put("recurrencyEndDate", "");
        posting.put("idCalendarType", event.path("idCalendarType").asInt(2));
        posting.put("idCalendarScope", "student");
        posting.putNull("idCalendarEventMaster");
        posting.put("idExternal", "");
        posting.put("idCalendarIcon", event.path("idCalendarIcon").asText("general"));
        posting.put("isActive", true);
        posting.put("googleCalendarStatus", event.path("googleCalendarStatus").asText(""));
        posting.put("conferenceLink", event.path("conferenceLink").asText(""));
        posting.put("idMedia", media.isEmpty() ? 0 : idEvent);
        posting.put("mediaURL", media.isEmpty() ? "" : MediaStore.url(call.baseAddress(), media));
        posting.put("thumbnailURL", "");
        posting.put("mimeType", media.isEmpty() ? "" : MediaStore.contentType(media));
        posting.put("isRead", isReadBy(event, responsible.path("idResponsible").asLong()));
        posting.put("isConfirmationRequired", event.path("isConfirmationRequired").asBoolean(false));
        posting.put("isConfirmationOpened", isOpen(event));
        posting.put("confirmDueDate", date(event.path("confirmDueDate").asText(event.path("startDate").asText(""))));
        ObjectNode destination = posting.putObject("destination");
        destination.put("scope", "student");
        destination.put("idCalendarDestination", idEvent * 1000 + student.path("idStudent").asLong());
        destination.put("id", student.path("idStudent").asLong());
        destination.put("idReference", student.path("idStudent").asLong());
        destination.put("name", student.path("name").asText(""));
        destination.put("gender", student.path("gender").asText(""));
        destination.put("idMedia", 0);
        destination.put("thumbnailURL", "");
        posting.put("confirmationStatus", status);
        return posting;
    }

    private static ObjectNode eventOf(ServiceCall call, ObjectNode responsible, long idEvent) throws ServiceException {
        ObjectNode event = call.state().find("calendarEvents", "idCalendarEvent", idEvent);
        if (event != null) {
            for (JsonNode destination : event.path("destinations")) {
                if (studentOf(call.state(), responsible, destination.path("idStudent").asLong()) != null)
                    return event;
            }
        }
        throw new ServiceException(EVENT_NOT_FOUND, "Evento não encontrado.");
    }

    private static ObjectNode studentOf(GatewayState state, ObjectNode responsible, long idStudent) {
        for (JsonNode id : responsible.path("students")) {
            if (id.asLong() == idStudent)
                return state.find("students", "idStudent", idStudent);
        }
        return null;
    }

    private static boolean isOpen(ObjectNode event) {
        return event.path("isConfirmationRequired").asBoolean(false) && event.path("isConfirmationOpened").asBoolean(true);
    }

    private static boolean isReadBy(ObjectNode event, long idResponsible) {
        for (JsonNode id : event.path("readBy")) {
            if (id.asLong() == idResponsible)
                return true;
        }
        return false;
    }

    private static boolean matches(ObjectNode event, String term) {
        for (String field : new String[] { "name", "description", "location" }) {
            if (event.path(field).asText("").toLowerCase(Locale.ROOT).contains(term))
                return true;
        }
        return false;
    }

    /**
     * A date as yyyyMMdd; the data file may give it as days from today ("+3", "-10", "0").
     */
    static String date(String value) {
        if (value.matches("[+-]?\\d{1,4}"))
            return LocalDate.now().plusDays(Integer.parseInt(value)).format(DATE);
        return value;
    }
}
