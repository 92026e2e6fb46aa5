// Part of the stand-in for the school's gateway (stubs/gateway): the enrollment contract of the
// gateway class "responsible" (DEEnrollmentLoader, DEEnrollmentAccept, DEEnrollmentEmail).
package gateway;

import java.time.LocalDateTime;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class EnrollmentService {

    static final String NO_ENROLLMENT = "ER21";
    static final String INVALID_EMAIL = "ER22";

    void register(ServiceDispatcher dispatcher) {
        String name = ResponsibleService.CLASS_NAME;
        dispatcher.register(name, "getEnrollment", this::getEnrollment);
        dispatcher.register(name, "acceptEnrollment", this::acceptEnrollment);
        dispatcher.register(name, "sendEnrollmentEmail", this::sendEnrollmentEmail);
    }

    /**
     * The contract of the responsible's school: {idDocument, content}.
     */
    JsonNode getEnrollment(ServiceCall call) throws ServiceException {
        ObjectNode enrollment = enrollment(call);
        ObjectNode data = call.state().mapper().createObjectNode();
        data.put("idDocument", enrollment.path("idDocument").asLong());
        data.put("content", enrollment.path("content").asText(""));
        return data;
    }

    /**
     * Records the acceptance (once) and clears the login's isConfirmEnrollment flag.
     */
    JsonNode acceptEnrollment(ServiceCall call) throws ServiceException {
        GatewayState state = call.state();
        ObjectNode responsible = call.responsible();
        long idDocument = enrollment(call).path("idDocument").asLong();
        if (call.getParameters().path("idDocument").asLong() != idDocument)
            throw new ServiceException(NO_ENROLLMENT, "Este contrato não é o contrato vigente da escola.");
        long idResponsible = responsible.path("idResponsible").asLong();
        boolean accepted = false;
        for (JsonNode acceptance : state.list("enrollmentAcceptances"))
            accepted |= acceptance.path("idResponsible").asLong() == idResponsible && acceptance.path("idDocument").asLong() == idDocument;
        if (!accepted) {
            ObjectNode acceptance = state.list("enrollmentAcceptances").addObject();
            acceptance.put("idResponsible", idResponsible);
            acceptance.put("idDocument", idDocument);
            acceptance.put("acceptedAt", LocalDateTime.now().withNano(0).toString());
        }
        responsible.put("isConfirmEnrollment", false);
        return state.mapper().createObjectNode();
    }

    /**
     * There is no mail here: the contract goes to the data's "outbox" and to the console.
     */
    JsonNode sendEnrollmentEmail(ServiceCall call) throws ServiceException {
        ObjectNode enrollment = enrollment(call);
        String email = call.text("email").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            throw new ServiceException(INVALID_EMAIL, "Informe um e-mail válido.");
        ObjectNode mail = call.state().list("outbox").addObject();
        mail.put("to", email);
        mail.put("kind", "enrollment");
        mail.put("subject", "Contrato de matrícula");
        mail.put("idDocument", enrollment.path("idDocument").asLong());
        System.out.println("[gateway] mail to " + email + " (Contrato de matrícula)");
        return call.state().mapper().createObjectNode();
    }

    private static ObjectNode enrollment(ServiceCall call) throws ServiceException {
        ObjectNode enrollment = call.state().find("enrollments", "idSchema", call.responsible().path("idSchema").asLong());
        if (enrollment == null)
            throw new ServiceException(NO_ENROLLMENT, "Não há contrato de matrícula para esta escola.");
        return enrollment;
    }
}
