// Part of the stand-in for the school's gateway (stubs/gateway): the HTTP server. Services are POSTed
// to services/... with an encrypted {"class","method","parameters"} body; media are served by GET.
package gateway;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GatewayServer {

    static final String SETTINGS = "/com/zalrato/common/gateway.properties";
    private static final String SERVICES_PATH = "services/";

    private final ObjectMapper mapper = new ObjectMapper();
    private final GatewayState state;
    private final Sessions sessions = new Sessions();
    private final ServiceDispatcher dispatcher = new ServiceDispatcher();
    private final MediaStore media;
    private final BodyCipher cipher;
    private final String baseAddress;
    private final int port;
    private HttpServer server;
    private ExecutorService executor;

    private GatewayServer(String dataFile) throws Exception {
        Properties settings = new Properties();
        try (InputStream input = GatewayServer.class.getResourceAsStream(SETTINGS)) {
            if (input == null)
                throw new IOException("Missing " + SETTINGS + " on the class path");
            settings.load(input);
        }
        String first = settings.getProperty("gateway.addresses", "").split(",")[0].trim();
        if (first.isEmpty())
            throw new IOException("gateway.addresses is empty in " + SETTINGS);
        URI address = URI.create(first);
        port = address.getPort() > 0 ? address.getPort() : 80;
        baseAddress = first.endsWith("/") ? first : first + "/";
        cipher = new BodyCipher(settings.getProperty("gateway.key", ""));

        state = new GatewayState(mapper, Paths.get(dataFile));
        media = new MediaStore(state.mediaDir());

        new LoginEmailService().register(dispatcher);
        new ResponsibleService().register(dispatcher);
        new MenuService().register(dispatcher);
        new CalendarService().register(dispatcher);
        new HealthService().register(dispatcher);
        new DocumentsService().register(dispatcher);
        new DiaryService().register(dispatcher);
        new MessagesService().register(dispatcher);
        new ArrivingService().register(dispatcher);
        new SettingsService().register(dispatcher);
        new TimelineService().register(dispatcher);
    }

    /**
     * Loads the data file and listens on 127.0.0.1 at the port of the first gateway address.
     */
    public static GatewayServer start(String dataFile) throws Exception {
        GatewayServer gateway = new GatewayServer(dataFile);
        gateway.listen();
        return gateway;
    }

    public static void main(String[] args) throws Exception {
        String dataFile = args.length > 0 ? args[0] : "stubs/gateway/sample-data.json";
        GatewayServer gateway = start(dataFile);
        System.out.println("School gateway stand-in listening at " + gateway.baseAddress + " with " + dataFile);
    }

    private void listen() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null)
            server.stop(0);
        if (executor != null) {
            executor.shutdownNow();
            try {
                executor.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public GatewayState state() {
        return state;
    }

    public String getBaseAddress() {
        return baseAddress;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String relative = path.startsWith("/") ? path.substring(1) : path;
            String method = exchange.getRequestMethod();
            if (relative.startsWith(SERVICES_PATH) && method.equals("POST")) {
                handleService(exchange);
            } else if (relative.startsWith(MediaStore.MEDIA_PATH) && (method.equals("GET") || method.equals("HEAD"))) {
                handleMedia(exchange, relative.substring(MediaStore.MEDIA_PATH.length()));
            } else if ((relative.equals(MediaStore.UPLOAD_PATH) || relative.startsWith(MediaStore.UPLOAD_PATH + "/"))
                    && (method.equals("POST") || method.equals("PUT"))) {
                handleUpload(exchange);
            } else {
                sendPlain(exchange, 404, "Not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                sendPlain(exchange, 500, "Gateway error");
            } catch (IOException alreadySent) {
                // The reply had begun; closing the exchange below ends it.
            }
        } finally {
            exchange.close();
        }
    }

    private void handleService(HttpExchange exchange) throws Exception {
        byte[] body = readAll(exchange.getRequestBody());
        JsonNode envelope;
        try {
            envelope = mapper.readTree(new String(cipher.decrypt(body), StandardCharsets.UTF_8));
        } catch (Exception e) {
            sendPlain(exchange, 400, "Undecipherable request body");
            return;
        }
        if (envelope == null || !envelope.isObject() || !envelope.path("class").isTextual() || !envelope.path("method").isTextual()) {
            sendPlain(exchange, 400, "Expected {\"class\",\"method\",\"parameters\"}");
            return;
        }
        JsonNode parameters = envelope.get("parameters");
        ObjectNode parameterObject = parameters != null && parameters.isObject() ? (ObjectNode) parameters : mapper.createObjectNode();
        ServiceCall call = new ServiceCall(envelope.get("class").asText(), envelope.get("method").asText(),
                parameterObject, exchange.getRequestHeaders(), state, sessions, media, baseAddress);

        ObjectNode reply = mapper.createObjectNode();
        byte[] raw = null;
        synchronized (state) {
            try {
                JsonNode data = dispatcher.dispatch(call);
                // Binary data (a picture) is the whole reply, as DEConnectionManager.doQueryImage reads it.
                if (data != null && data.isBinary())
                    raw = data.binaryValue();
                reply.put("response", true);
                // DEServiceResponse.load reads serviceError as an object, also on success: no code.
                reply.putObject("serviceError").put("code", "").put("message", "");
                // A missing node leaves "data" out, as the gateway does for an empty feed page.
                if (data == null || !data.isMissingNode())
                    reply.set("data", data == null ? mapper.createObjectNode() : data);
            } catch (ServiceException e) {
                reply.put("response", false);
                ObjectNode error = reply.putObject("serviceError");
                error.put("code", e.getCode());
                error.put("message", e.getMessage());
                reply.putNull("data");
            }
        }
        System.out.println("[gateway] " + call.getClassName() + "." + call.getMethod() + " -> "
                + (reply.get("response").asBoolean() ? "ok" : reply.path("serviceError").path("code").asText()));

        if (call.issuedSession() != null && reply.get("response").asBoolean())
            exchange.getResponseHeaders().set("Set-Cookie", Sessions.COOKIE_NAME + "=" + call.issuedSession().getToken() + "; Path=/");
        byte[] encrypted = cipher.encrypt(raw != null ? raw : mapper.writeValueAsBytes(reply));
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(200, encrypted.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(encrypted);
        }
    }

    private void handleMedia(HttpExchange exchange, String name) throws IOException {
        byte[] bytes = media.read(name);
        if (bytes == null) {
            sendPlain(exchange, 404, "No such media");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", media.contentTypeOf(name));
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    /**
     * Keeps the raw body (named by the "name" query parameter when given) and answers
     * {"name", "mediaLink"}: the upload hash it is kept under and the URL it is served at.
     */
    private void handleUpload(HttpExchange exchange) throws IOException {
        byte[] bytes = readAll(exchange.getRequestBody());
        if (bytes.length == 0) {
            sendPlain(exchange, 400, "Empty upload");
            return;
        }
        String name = media.store(bytes, exchange.getRequestHeaders().getFirst("Content-Type"),
                queryParameter(exchange.getRequestURI().getRawQuery(), "name"));
        ObjectNode reply = mapper.createObjectNode();
        reply.put("name", name);
        reply.put("mediaLink", MediaStore.url(baseAddress, name));
        byte[] json = mapper.writeValueAsBytes(reply);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(200, json.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(json);
        }
    }

    private static String queryParameter(String rawQuery, String key) {
        if (rawQuery == null)
            return null;
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0 && pair.substring(0, equals).equals(key))
                return URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    private static void sendPlain(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int read;
        while ((read = input.read(chunk)) != -1)
            buffer.write(chunk, 0, read);
        return buffer.toByteArray();
    }
}
