// Part of the stand-in for the school's gateway (stubs/gateway): one decrypted service request
// ({"class","method","parameters"}, headers, cookie) as a handler sees it.
package gateway;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.Headers;

public class ServiceCall {

    private final String className;
    private final String method;
    private final ObjectNode parameters;
    private final Headers headers;
    private final GatewayState state;
    private final Sessions sessions;
    private final MediaStore media;
    private final String baseAddress;
    private Sessions.Session issuedSession;

    ServiceCall(String className, String method, ObjectNode parameters, Headers headers,
                GatewayState state, Sessions sessions, MediaStore media, String baseAddress) {
        this.className = className;
        this.method = method;
        this.parameters = parameters;
        this.headers = headers;
        this.state = state;
        this.sessions = sessions;
        this.media = media;
        this.baseAddress = baseAddress;
    }

    public String getClassName() {
        return className;
    }

    public String getMethod() {
        return method;
    }

    public ObjectNode getParameters() {
        return parameters;
    }

    public GatewayState state() {
        return state;
    }

    /**
     * Uploaded media (by upload hash) and the media folder.
     */
    public MediaStore media() {
        return media;
    }

    /**
     * The address the app reaches this server at, ending in "/" (for media URLs).
     */
    public String baseAddress() {
        return baseAddress;
    }

    public String header(String name) {
        String value = headers.getFirst(name);
        return value == null ? "" : value;
    }

    public boolean has(String key) {
        JsonNode value = parameters.get(key);
        return value != null && !value.isNull();
    }

    /**
     * A parameter as text; missing or null gives "".
     */
    public String text(String key) {
        JsonNode value = parameters.get(key);
        return value == null || value.isNull() ? "" : value.asText("");
    }

    public boolean flag(String key) {
        JsonNode value = parameters.get(key);
        if (value == null || value.isNull())
            return false;
        return value.isBoolean() ? value.booleanValue() : "true".equalsIgnoreCase(value.asText());
    }

    /**
     * The register code sent, unless it is empty or the "deprecated" marker the app keeps after a
     * login (then the cookie identifies the responsible).
     */
    public String registerCode() {
        String code = text("registerCode").trim();
        return code.equalsIgnoreCase("deprecated") ? "" : code;
    }

    public String cookieToken() {
        return Sessions.tokenFromCookie(headers.getFirst("Cookie"));
    }

    /**
     * The session named by the Cookie header, or null when there is none or it is unknown.
     */
    public Sessions.Session optionalSession() {
        return sessions.find(cookieToken());
    }

    public Sessions.Session session() throws ServiceException {
        String token = cookieToken();
        Sessions.Session session = sessions.find(token);
        if (session != null)
            return session;
        if (sessions.wasEnded(token))
            throw new ServiceException(ServiceException.SESSION_ENDED, "Sua sessão foi encerrada. Entre novamente.");
        throw new ServiceException(ServiceException.SESSION_LOST, "Sessão inválida. Entre novamente.");
    }

    /**
     * The responsible of the session; a session whose responsible is gone counts as lost.
     */
    public ObjectNode responsible() throws ServiceException {
        ObjectNode responsible = state.find("responsibles", "idResponsible", session().getIdResponsible());
        if (responsible == null)
            throw new ServiceException(ServiceException.SESSION_LOST, "Sessão inválida. Entre novamente.");
        return responsible;
    }

    /**
     * Opens a session for the responsible and sends it back in the DESESSION cookie. With reuse,
     * the cookie's own session is kept when it already belongs to that responsible and login;
     * otherwise the cookie's session is ended.
     */
    public Sessions.Session startSession(ObjectNode responsible, String email, boolean reuse) {
        long idResponsible = responsible.path("idResponsible").asLong();
        String login = GatewayState.normalize(email);
        Sessions.Session current = optionalSession();
        if (reuse && current != null && current.getIdResponsible() == idResponsible && current.getEmail().equals(login)) {
            issuedSession = current;
        } else {
            if (current != null)
                sessions.end(current.getToken());
            issuedSession = sessions.create(idResponsible, login);
        }
        return issuedSession;
    }

    public void endSession() throws ServiceException {
        sessions.end(session().getToken());
    }

    Sessions.Session issuedSession() {
        return issuedSession;
    }
}
