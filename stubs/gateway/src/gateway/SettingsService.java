// Part of the stand-in for the school's gateway (stubs/gateway): the preferences' Classroom summary
// (classroomService) and the market's single sign-on (responsible.marketLoginSSO).
package gateway;

import java.security.SecureRandom;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class SettingsService {

    static final String CLASSROOM = "classroomService";
    static final String INVALID_FREQUENCY = "ER90";
    static final String CLASSROOM_INACTIVE = "ER91";

    private final SecureRandom random = new SecureRandom();

    void register(ServiceDispatcher dispatcher) {
        dispatcher.register(CLASSROOM, "getClassroomStatus", this::getClassroomStatus);
        dispatcher.register(CLASSROOM, "getSummaryFrequency", this::getSummaryFrequency);
        dispatcher.register(CLASSROOM, "setSummaryFrequency", this::setSummaryFrequency);
        dispatcher.register(ResponsibleService.CLASS_NAME, "marketLoginSSO", this::marketLoginSSO);
    }

    JsonNode getClassroomStatus(ServiceCall call) throws ServiceException {
        ObjectNode data = call.state().mapper().createObjectNode();
        data.put("isClassroomIntegrationActive", isClassroomActive(call, call.responsible()));
        return data;
    }

    /**
     * The responsible's summary frequency in days (1 daily, 7 weekly); daily until one is chosen.
     */
    JsonNode getSummaryFrequency(ServiceCall call) throws ServiceException {
        ObjectNode record = call.state().find("classroomSummaryFrequencies", "idResponsible",
                call.responsible().path("idResponsible").asLong());
        ObjectNode data = call.state().mapper().createObjectNode();
        data.put("summaryFrequency", record == null ? 1 : record.path("summaryFrequency").asInt(1));
        return data;
    }

    JsonNode setSummaryFrequency(ServiceCall call) throws ServiceException {
        ObjectNode responsible = call.responsible();
        if (!isClassroomActive(call, responsible))
            throw new ServiceException(CLASSROOM_INACTIVE, "A integração com a sala de aula não está ativa.");
        int frequency = call.getParameters().path("summaryFrequency").asInt(0);
        if (frequency != 1 && frequency != 7)
            throw new ServiceException(INVALID_FREQUENCY, "Escolha o resumo diário ou semanal.");
        GatewayState state = call.state();
        long idResponsible = responsible.path("idResponsible").asLong();
        ObjectNode record = state.find("classroomSummaryFrequencies", "idResponsible", idResponsible);
        if (record == null) {
            record = state.list("classroomSummaryFrequencies").addObject();
            record.put("idResponsible", idResponsible);
        }
        record.put("summaryFrequency", frequency);
        return null;
    }

    /**
     * Answers the store address with a new single sign-on token, or data.error as the market does:
     * ER0006 (entity "user" for an inactive market user, "responsible" for none), ER0030 (no
     * children), ER0028 (the school has no store).
     */
    JsonNode marketLoginSSO(ServiceCall call) throws ServiceException {
        GatewayState state = call.state();
        ObjectNode responsible = call.responsible();
        ObjectNode data = state.mapper().createObjectNode();
        ObjectNode user = state.find("marketUsers", "idResponsible", responsible.path("idResponsible").asLong());
        ObjectNode store = state.find("marketStores", "idSchema", responsible.path("idSchema").asLong());
        if (user == null || !user.path("isActive").asBoolean(false)) {
            ObjectNode error = data.putObject("error");
            error.put("code", "ER0006");
            error.put("entity", user == null ? "responsible" : "user");
        } else if (responsible.path("students").size() == 0) {
            data.putObject("error").put("code", "ER0030");
        } else if (store == null) {
            data.putObject("error").put("code", "ER0028");
        } else {
            byte[] bytes = new byte[16];
            random.nextBytes(bytes);
            StringBuilder token = new StringBuilder();
            for (byte b : bytes)
                token.append(String.format("%02x", b & 0xff));
            user.put("ssoToken", token.toString());
            data.put("mkt_url", MediaStore.url(call.baseAddress(), store.path("page").asText()) + "?token=" + token);
        }
        return data;
    }

    private static boolean isClassroomActive(ServiceCall call, ObjectNode responsible) {
        ObjectNode integration = call.state().find("classroomIntegrations", "idSchema", responsible.path("idSchema").asLong());
        return integration != null && integration.path("isClassroomIntegrationActive").asBoolean(false);
    }
}
