// Part of the stand-in for the school's gateway (stubs/gateway): routes each request by its body's
// "class" and "method" to the handler a service class registered.
package gateway;

import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

public class ServiceDispatcher {

    public interface Handler {
        /**
         * Returns the reply's "data" (null sends an empty object) or throws a business error.
         */
        JsonNode handle(ServiceCall call) throws ServiceException;
    }

    private final Map<String, Handler> handlers = new HashMap<>();

    public void register(String className, String method, Handler handler) {
        handlers.put(className + "." + method, handler);
    }

    JsonNode dispatch(ServiceCall call) throws ServiceException {
        Handler handler = handlers.get(call.getClassName() + "." + call.getMethod());
        if (handler == null)
            throw new ServiceException(ServiceException.UNKNOWN_SERVICE,
                    "Serviço desconhecido: " + call.getClassName() + "." + call.getMethod());
        return handler.handle(call);
    }
}
