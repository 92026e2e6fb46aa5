// Part of the stand-in for the school's gateway (stubs/gateway): the sessions handed out in the
// DESESSION cookie, each naming the responsible (and the e-mail login, if any) it belongs to.
package gateway;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Sessions {

    public static final String COOKIE_NAME = "DESESSION";

    public static final class Session {
        private final String token;
        private final long idResponsible;
        private final String email;

        Session(String token, long idResponsible, String email) {
            this.token = token;
            this.idResponsible = idResponsible;
            this.email = email == null ? "" : email;
        }

        public String getToken() {
            return token;
        }

        public long getIdResponsible() {
            return idResponsible;
        }

        public String getEmail() {
            return email;
        }
    }

    private final Map<String, Session> open = new HashMap<>();
    private final Set<String> ended = new HashSet<>();
    private final SecureRandom random = new SecureRandom();

    synchronized Session create(long idResponsible, String email) {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes)
            token.append(String.format("%02x", b & 0xff));
        Session session = new Session(token.toString(), idResponsible, email);
        open.put(session.getToken(), session);
        return session;
    }

    synchronized Session find(String token) {
        return token == null ? null : open.get(token);
    }

    synchronized boolean wasEnded(String token) {
        return token != null && ended.contains(token);
    }

    synchronized void end(String token) {
        if (token != null && open.remove(token) != null)
            ended.add(token);
    }

    /**
     * The DESESSION token out of a Cookie header such as "DESESSION=ab12; other=x", or null.
     */
    static String tokenFromCookie(String cookieHeader) {
        if (cookieHeader == null)
            return null;
        for (String part : cookieHeader.split(";")) {
            String pair = part.trim();
            if (pair.startsWith(COOKIE_NAME + "="))
                return pair.substring(COOKIE_NAME.length() + 1).trim();
        }
        return null;
    }
}
