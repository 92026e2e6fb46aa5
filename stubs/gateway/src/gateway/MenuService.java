// Part of the stand-in for the school's gateway (stubs/gateway): the main menu's services of the gateway
// class "responsible" (badges, flags, school photo, calendar reminders), the app version checkpoint,
// and, through ProfileService and EnrollmentService, the data confirmations after login.
package gateway;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class MenuService {

    void register(ServiceDispatcher dispatcher) {
        dispatcher.register(ResponsibleService.CLASS_NAME, "getMainMenuUpdates", this::getMainMenuUpdates);
        dispatcher.register("settingsService", "getCheckpointAppVersion", this::getCheckpointAppVersion);
        new ProfileService().register(dispatcher);
        new EnrollmentService().register(dispatcher);
    }

    /**
     * The responsible's menu record ("mainMenus": the school's settings for it) with the counts and
     * reminders of its state, by the rules of their services, the school's photo, the login's flags
     * and the push device the app reports with every refresh.
     */
    JsonNode getMainMenuUpdates(ServiceCall call) throws ServiceException {
        GatewayState state = call.state();
        ObjectNode responsible = call.responsible();
        long idResponsible = responsible.path("idResponsible").asLong();
        ObjectNode school = LoginEmailService.school(state, responsible);
        LoginEmailService.registerPushDevice(call, responsible);

        ObjectNode record = state.find("mainMenus", "idResponsible", idResponsible);
        ObjectNode data = record == null ? state.mapper().createObjectNode() : record.deepCopy();
        data.remove("idResponsible");
        if (!data.has("diaryCount"))
            data.put("diaryCount", 0);
        data.put("notificationCount", MessagesService.unread(call, idResponsible));
        data.put("unreadDocuments", DocumentsService.unread(call, responsible));
        data.put("calendarCount", CalendarService.newCount(call, responsible));
        data.set("confirmedEvents", CalendarService.confirmedEvents(call, responsible));
        ArrayNode types = TimelineService.unreadCounts(call, responsible);
        data.set("timelineTypeCount", types);
        int unreadPosts = 0;
        for (JsonNode type : types)
            unreadPosts += type.path("unreadCount").asInt();
        data.put("timelineCount", unreadPosts);
        data.put("idSchoolImage", school.path("idSchoolImage").asLong());
        String photo = school.path("photo").asText("");
        data.put("schoolMediaURL", photo.isEmpty() ? "" : MediaStore.url(call.baseAddress(), photo));
        data.put("isArrivingAtSchoolEnabled", school.path("isArrivingAtSchoolEnabled").asBoolean(false));
        data.put("layoutTheme", school.path("layoutTheme").asText("default"));
        String email = call.session().getEmail();
        data.put("isMultipleLogin", !email.isEmpty() && state.findAllText("responsibles", "email", email).size() > 1);
        return data;
    }

    JsonNode getCheckpointAppVersion(ServiceCall call) {
        ObjectNode data = call.state().mapper().createObjectNode();
        data.put("appVersion", call.state().root().path("appVersion").asText("1.0.0"));
        return data;
    }
}
