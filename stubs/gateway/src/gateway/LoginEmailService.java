// Part of the stand-in for the school's gateway (stubs/gateway): the gateway class "loginEmailService"
// (services/loginEmail/loginEmailService[.php]): logins by register code, Google or e-mail, accounts.
package gateway;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class LoginEmailService {

    static final String CLASS_NAME = "loginEmailService";

    private final SecureRandom random = new SecureRandom();

    void register(ServiceDispatcher dispatcher) {
        dispatcher.register(CLASS_NAME, "responsibleToJWT", this::responsibleToJWT);
        dispatcher.register(CLASS_NAME, "login", this::login);
        dispatcher.register(CLASS_NAME, "isLoginEmailEnabled", this::isLoginEmailEnabled);
        dispatcher.register(CLASS_NAME, "registerNewUser", this::registerNewUser);
        dispatcher.register(CLASS_NAME, "joinLogin", this::joinLogin);
        dispatcher.register(CLASS_NAME, "validateToken", this::validateToken);
        dispatcher.register(CLASS_NAME, "forgotPassword", this::forgotPassword);
        dispatcher.register(CLASS_NAME, "getSchoolsFromRegisterCode", this::getSchoolsFromRegisterCode);
        dispatcher.register(CLASS_NAME, "switchSchool", this::switchSchool);
        dispatcher.register(CLASS_NAME, "deleteLoginAccount", this::deleteLoginAccount);
    }

    /**
     * Login by register code (optionally linking a Google account to it), by a linked Google
     * account alone, or, with neither, by the session of the Cookie header.
     */
    JsonNode responsibleToJWT(ServiceCall call) throws ServiceException {
        GatewayState state = call.state();
        String code = call.registerCode();
        ObjectNode responsible;
        String email = "";
        if (!code.isEmpty()) {
            responsible = byRegisterCode(state, code);
            Sessions.Session current = call.optionalSession();
            String sessionEmail = current == null ? "" : current.getEmail();
            boolean sameLogin = !sessionEmail.isEmpty() && sessionEmail.equals(GatewayState.normalize(responsible.path("email").asText("")));
            if (school(state, responsible).path("isLoginEmailEnabled").asBoolean(false) && !sameLogin)
                throw new ServiceException(ServiceException.EMAIL_LOGIN_REQUIRED,
                        "Esta escola exige o login com e-mail e senha.");
            if (sameLogin)
                email = sessionEmail;
            String googleEmail = googleEmail(call);
            if (!googleEmail.isEmpty())
                responsible.put("googleEmail", googleEmail);
        } else if (!call.text("googleToken").isEmpty()) {
            List<ObjectNode> linked = state.findAllText("responsibles", "googleEmail", googleEmail(call));
            if (linked.isEmpty())
                throw new ServiceException(ServiceException.GOOGLE_NEEDS_CODE,
                        "Informe o código de acesso da escola para concluir o login.");
            responsible = linked.get(0);
        } else {
            email = call.session().getEmail();
            responsible = call.responsible();
        }
        registerPushDevice(call, responsible);
        call.startSession(responsible, email, call.flag("reuseDeviceJWT"));
        return loginData(call, responsible, email);
    }

    JsonNode login(ServiceCall call) throws ServiceException {
        GatewayState state = call.state();
        String email = GatewayState.normalize(call.text("email"));
        ObjectNode account = state.findText("logins", "email", email);
        if (account == null || !account.path("password").asText("").equals(call.text("password")))
            throw new ServiceException(ServiceException.INVALID_LOGIN, "E-mail ou senha inválidos.");
        if (!account.path("emailConfirmed").asBoolean(true))
            throw new ServiceException(ServiceException.EMAIL_NOT_CONFIRMED,
                    "Confirme seu e-mail com o código enviado antes de entrar.");
        List<ObjectNode> linked = linkedResponsibles(state, email);
        if (linked.isEmpty())
            throw new ServiceException(ServiceException.NO_SCHOOL_FOR_LOGIN,
                    "Nenhuma escola está vinculada a este e-mail.");
        ObjectNode responsible = linked.get(0);
        registerPushDevice(call, responsible);
        call.startSession(responsible, email, call.flag("reuseDeviceJWT"));
        return loginData(call, responsible, email);
    }

    JsonNode isLoginEmailEnabled(ServiceCall call) throws ServiceException {
        ObjectNode responsible = byRegisterCode(call.state(), call.registerCode());
        ObjectNode data = call.state().mapper().createObjectNode();
        data.put("isEnabled", school(call.state(), responsible).path("isLoginEmailEnabled").asBoolean(false));
        return data;
    }

    /**
     * Creates an e-mail login for the responsible of the register code; answers in data.return.
     */
    JsonNode registerNewUser(ServiceCall call) throws ServiceException {
        GatewayState state = call.state();
        String email = GatewayState.normalize(call.text("email"));
        String password = call.text("password");
        if (email.isEmpty() || password.isEmpty())
            throw new ServiceException(ServiceException.INVALID_LOGIN, "Informe o e-mail e a senha.");
        ObjectNode responsible = state.findText("responsibles", "registerCode", call.registerCode());
        if (responsible == null)
            return result(state, "notRegisterCode");
        ObjectNode account = state.findText("logins", "email", email);
        String linkedEmail = GatewayState.normalize(responsible.path("email").asText(""));
        if (!linkedEmail.isEmpty()) {
            boolean repeated = linkedEmail.equals(email) && account != null
                    && account.path("password").asText("").equals(password);
            return result(state, repeated ? "ok" : "existEmail");
        }
        if (account != null)
            return result(state, hasSchool(state, email, responsible) ? "sameSchoolRegisterCode" : "joinLogin");

        account = state.list("logins").addObject();
        account.put("email", email);
        account.put("password", password);
        account.put("emailConfirmed", false);
        String token = newToken();
        account.put("confirmToken", token);
        responsible.put("email", email);
        sendMail(state, email, "confirmEmail", "Confirme seu e-mail", token);
        return result(state, "ok");
    }

    /**
     * Adds the responsible of the register code to an existing e-mail login.
     */
    JsonNode joinLogin(ServiceCall call) throws ServiceException {
        GatewayState state = call.state();
        String email = GatewayState.normalize(call.text("email"));
        ObjectNode account = state.findText("logins", "email", email);
        if (account == null || !account.path("password").asText("").equals(call.text("password")))
            return result(state, "invalidLogin");
        ObjectNode responsible = state.findText("responsibles", "registerCode", call.registerCode());
        if (responsible == null)
            return result(state, "notRegisterCode");
        String linkedEmail = GatewayState.normalize(responsible.path("email").asText(""));
        if (!linkedEmail.isEmpty())
            return result(state, linkedEmail.equals(email) ? "ok" : "existEmail");
        if (hasSchool(state, email, responsible))
            return result(state, "sameSchoolRegisterCode");
        responsible.put("email", email);
        return result(state, "ok");
    }

    /**
     * With newPassword: checks the reset token of forgotPassword and sets the password. Without:
     * checks the e-mail confirmation token of registerNewUser.
     */
    JsonNode validateToken(ServiceCall call) throws ServiceException {
        GatewayState state = call.state();
        ObjectNode account = state.findText("logins", "email", call.text("email"));
        String token = call.text("token").trim();
        String newPassword = call.text("newPassword");
        boolean valid = false;
        if (account != null && !token.isEmpty()) {
            String field = newPassword.isEmpty() ? "confirmToken" : "resetToken";
            if (token.equals(account.path(field).asText(""))) {
                valid = true;
                account.remove(field);
                account.put("emailConfirmed", true);
                if (!newPassword.isEmpty())
                    account.put("password", newPassword);
            }
        }
        ObjectNode data = state.mapper().createObjectNode();
        data.put("isValidToken", valid);
        return data;
    }

    /**
     * Mails a reset token (kept in the data's "outbox") and names a register code of the login.
     */
    JsonNode forgotPassword(ServiceCall call) throws ServiceException {
        GatewayState state = call.state();
        String email = GatewayState.normalize(call.text("email"));
        ObjectNode account = state.findText("logins", "email", email);
        if (account == null)
            return result(state, "emailNotFound");
        String token = newToken();
        account.put("resetToken", token);
        sendMail(state, email, "resetPassword", "Redefinição de senha", token);
        ObjectNode data = result(state, "ok");
        List<ObjectNode> linked = linkedResponsibles(state, email);
        data.put("registerCode", linked.isEmpty() ? "" : linked.get(0).path("registerCode").asText(""));
        return data;
    }

    /**
     * The schools of the login behind the register code, or behind the session when the code is
     * the "deprecated" marker: [{name, registerCode, schemaName}].
     */
    JsonNode getSchoolsFromRegisterCode(ServiceCall call) throws ServiceException {
        GatewayState state = call.state();
        String code = call.registerCode();
        List<ObjectNode> responsibles;
        if (!code.isEmpty()) {
            ObjectNode responsible = byRegisterCode(state, code);
            String email = responsible.path("email").asText("");
            responsibles = email.isEmpty() ? Collections.singletonList(responsible) : linkedResponsibles(state, email);
        } else {
            String email = call.session().getEmail();
            responsibles = email.isEmpty() ? Collections.singletonList(call.responsible()) : linkedResponsibles(state, email);
        }
        ArrayNode schools = state.mapper().createArrayNode();
        for (ObjectNode responsible : responsibles) {
            ObjectNode school = school(state, responsible);
            ObjectNode item = schools.addObject();
            item.put("name", school.path("name").asText(""));
            item.put("registerCode", responsible.path("registerCode").asText(""));
            item.put("schemaName", school.path("schemaName").asText(""));
        }
        return schools;
    }

    /**
     * Moves the session to the login's responsible at the school of schemaName.
     */
    JsonNode switchSchool(ServiceCall call) throws ServiceException {
        GatewayState state = call.state();
        Sessions.Session session = call.session();
        ObjectNode current = call.responsible();
        ObjectNode school = state.findText("schools", "schemaName", call.text("schemaName"));
        if (school == null)
            throw new ServiceException(ServiceException.SCHOOL_NOT_LINKED, "Escola não vinculada a este login.");
        List<ObjectNode> candidates = session.getEmail().isEmpty()
                ? Collections.singletonList(current) : linkedResponsibles(state, session.getEmail());
        ObjectNode target = null;
        for (ObjectNode candidate : candidates) {
            if (candidate.path("idSchema").asLong() == school.path("idSchema").asLong()) {
                target = candidate;
                break;
            }
        }
        if (target == null)
            throw new ServiceException(ServiceException.SCHOOL_NOT_LINKED, "Escola não vinculada a este login.");
        registerPushDevice(call, target);
        call.startSession(target, session.getEmail(), target == current);
        return loginData(call, target, session.getEmail());
    }

    /**
     * Deletes the e-mail login of the session (unlinking its responsibles) and the Google links.
     * The session itself stays open for the logout the app sends next.
     */
    JsonNode deleteLoginAccount(ServiceCall call) throws ServiceException {
        GatewayState state = call.state();
        Sessions.Session session = call.session();
        ObjectNode responsible = call.responsible();
        String email = session.getEmail().isEmpty()
                ? GatewayState.normalize(responsible.path("email").asText("")) : session.getEmail();
        ObjectNode account = state.findText("logins", "email", email);
        String password = call.text("password");
        if (account != null && !password.isEmpty() && !account.path("password").asText("").equals(password))
            throw new ServiceException(ServiceException.INVALID_LOGIN, "Senha inválida.");
        List<ObjectNode> linked = email.isEmpty() ? new ArrayList<>() : linkedResponsibles(state, email);
        if (!linked.contains(responsible))
            linked.add(responsible);
        for (ObjectNode item : linked) {
            item.put("email", "");
            item.put("googleEmail", "");
        }
        if (account != null) {
            Iterator<JsonNode> logins = state.list("logins").elements();
            while (logins.hasNext()) {
                if (logins.next() == account)
                    logins.remove();
            }
        }
        return state.mapper().createObjectNode();
    }

    /**
     * The "data" of every login reply: DELoginValidate's flags and DEConfirmation's keys.
     */
    static ObjectNode loginData(ServiceCall call, ObjectNode responsible, String email) throws ServiceException {
        GatewayState state = call.state();
        ObjectNode school = school(state, responsible);
        ObjectNode data = state.mapper().createObjectNode();
        data.put("registerCode", responsible.path("registerCode").asText(""));
        data.put("isSplashTextEnabled", school.path("isSplashTextEnabled").asBoolean(false));
        data.put("isTimelineEnabled", school.path("isTimelineEnabled").asBoolean(false));
        data.put("isArrivingAtSchoolEnabled", school.path("isArrivingAtSchoolEnabled").asBoolean(false));
        data.put("financialMuralFeed", school.path("financialMuralFeed").asBoolean(false));
        data.put("isMultipleLogin", !email.isEmpty() && linkedResponsibles(state, email).size() > 1);
        data.put("schemaName", school.path("schemaName").asText(""));
        data.put("idSchema", school.path("idSchema").asInt());
        data.put("layoutTheme", school.path("layoutTheme").asText("default"));
        data.put("schoolName", school.path("name").asText(""));
        data.put("isConfirmEnrollment", responsible.path("isConfirmEnrollment").asBoolean(false));
        data.put("isConfirmResponsible", responsible.path("isConfirmResponsible").asBoolean(false));
        data.put("isConfirmStudent", responsible.path("isConfirmStudent").asBoolean(false));
        return data;
    }

    static ObjectNode school(GatewayState state, ObjectNode responsible) throws ServiceException {
        ObjectNode school = state.find("schools", "idSchema", responsible.path("idSchema").asLong());
        if (school == null)
            throw new ServiceException(ServiceException.INVALID_REGISTER_CODE, "Escola não encontrada.");
        return school;
    }

    private static ObjectNode byRegisterCode(GatewayState state, String code) throws ServiceException {
        ObjectNode responsible = state.findText("responsibles", "registerCode", code);
        if (responsible == null)
            throw new ServiceException(ServiceException.INVALID_REGISTER_CODE, "Código de acesso inválido.");
        return responsible;
    }

    private static List<ObjectNode> linkedResponsibles(GatewayState state, String email) {
        return state.findAllText("responsibles", "email", email);
    }

    private static boolean hasSchool(GatewayState state, String email, ObjectNode responsible) {
        for (ObjectNode linked : linkedResponsibles(state, email)) {
            if (linked.path("idSchema").asLong() == responsible.path("idSchema").asLong())
                return true;
        }
        return false;
    }

    /**
     * Adds pushDeviceToken to the responsible's devices and drops removeOldDeviceToken.
     */
    static void registerPushDevice(ServiceCall call, ObjectNode responsible) {
        JsonNode existing = responsible.get("pushDevices");
        ArrayNode devices = existing != null && existing.isArray() ? (ArrayNode) existing : responsible.putArray("pushDevices");
        String oldToken = call.text("removeOldDeviceToken");
        String token = call.text("pushDeviceToken");
        boolean present = false;
        Iterator<JsonNode> items = devices.elements();
        while (items.hasNext()) {
            String itemToken = items.next().path("pushDeviceToken").asText("");
            if (!oldToken.isEmpty() && itemToken.equals(oldToken) && !oldToken.equals(token))
                items.remove();
            else if (itemToken.equals(token))
                present = true;
        }
        if (!token.isEmpty() && !present) {
            ObjectNode device = devices.addObject();
            device.put("pushDeviceType", call.text("pushDeviceType"));
            device.put("pushDeviceToken", token);
        }
    }

    /**
     * The Google account's e-mail: the googleEmail parameter, else the "email" claim of the
     * googleToken (an ID token, a JWT; its signature is not checked here).
     */
    private static String googleEmail(ServiceCall call) {
        String email = call.text("googleEmail");
        if (!email.isEmpty())
            return GatewayState.normalize(email);
        String[] parts = call.text("googleToken").split("\\.");
        if (parts.length < 2)
            return "";
        try {
            String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            return GatewayState.normalize(call.state().mapper().readTree(payload).path("email").asText(""));
        } catch (Exception e) {
            return "";
        }
    }

    private static ObjectNode result(GatewayState state, String value) {
        ObjectNode data = state.mapper().createObjectNode();
        data.put("return", value);
        return data;
    }

    private String newToken() {
        return String.format("%06d", random.nextInt(1000000));
    }

    /**
     * There is no mail here: the message goes to the data's "outbox" and to the console.
     */
    private static void sendMail(GatewayState state, String to, String kind, String subject, String token) {
        ObjectNode mail = state.list("outbox").addObject();
        mail.put("to", to);
        mail.put("kind", kind);
        mail.put("subject", subject);
        mail.put("token", token);
        System.out.println("[gateway] mail to " + to + " (" + subject + "): código " + token);
    }
}
