// Part of the stand-in for the school's gateway (stubs/gateway): the gateway class "responsible"
// (services/gateway.php), the logged-in responsible's own services.
package gateway;

import java.util.Iterator;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class ResponsibleService {

    static final String CLASS_NAME = "responsible";

    void register(ServiceDispatcher dispatcher) {
        dispatcher.register(CLASS_NAME, "logout", this::logout);
    }

    /**
     * Unregisters pushDeviceToken from the responsible and ends the session of the cookie.
     */
    JsonNode logout(ServiceCall call) throws ServiceException {
        ObjectNode responsible = call.responsible();
        String token = call.text("pushDeviceToken");
        JsonNode devices = responsible.get("pushDevices");
        if (devices != null && devices.isArray() && !token.isEmpty()) {
            Iterator<JsonNode> items = devices.elements();
            while (items.hasNext()) {
                if (items.next().path("pushDeviceToken").asText("").equals(token))
                    items.remove();
            }
        }
        call.endSession();
        return call.state().mapper().createObjectNode();
    }
}
