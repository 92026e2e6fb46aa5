// Part of the stand-in for the school's gateway (stubs/gateway): arriving at school. The responsible's
// cars and the school's gates (masterDataService), the students to take (responsible.getStudentToArrival)
// and the trips with their defaults and positions (geoLocationService).
package gateway;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class ArrivingService {

    static final String TRIP_NOT_FOUND = "ER33";
    static final String TRIP_ENDED = "ER55";
    static final String CAR_GONE = "ER56";
    static final String TRIP_CANCELED = "ER57";
    static final String GATE_OR_STUDENT_GONE = "ER61";

    static final String ACTIVE = "active";
    static final String ARRIVED = "arrived";
    static final String CANCELED = "canceled";
    static final String ANNOUNCED = "announced";

    private static final String MASTER_DATA = "masterDataService";
    private static final String GEO_LOCATION = "geoLocationService";
    private static final String[] CAR_FIELDS = { "plate", "model", "color" };
    private static final String[] GATE_FIELDS = { "idGate", "name", "latitude", "longitude", "perimeter" };

    void register(ServiceDispatcher dispatcher) {
        dispatcher.register(MASTER_DATA, "getCars", this::getCars);
        dispatcher.register(MASTER_DATA, "createCar", this::createCar);
        dispatcher.register(MASTER_DATA, "updateCar", this::updateCar);
        dispatcher.register(MASTER_DATA, "deleteCar", this::deleteCar);
        dispatcher.register(MASTER_DATA, "getGates", this::getGates);
        dispatcher.register(ResponsibleService.CLASS_NAME, "getStudentToArrival", this::getStudentToArrival);
        dispatcher.register(GEO_LOCATION, "getDefaults", this::getDefaults);
        dispatcher.register(GEO_LOCATION, "setDefaults", this::setDefaults);
        dispatcher.register(GEO_LOCATION, "startTrip", this::startTrip);
        dispatcher.register(GEO_LOCATION, "cancelTrip", this::cancelTrip);
        dispatcher.register(GEO_LOCATION, "sendTripData", this::sendTripData);
        dispatcher.register(GEO_LOCATION, "endTrip", this::endTrip);
        dispatcher.register(GEO_LOCATION, "createFakeTrip", this::createFakeTrip);
    }

    /**
     * The responsible's cars. A default car that vanished (see getDefaults) is reported once as ER56.
     */
    JsonNode getCars(ServiceCall call) throws ServiceException {
        ObjectNode responsible = call.responsible();
        ObjectNode defaults = defaults(call.state(), responsible);
        if (defaults != null && defaults.path("isCarLost").asBoolean()) {
            defaults.remove("isCarLost");
            throw new ServiceException(CAR_GONE, "O veículo selecionado não está mais disponível.");
        }
        ObjectNode data = call.state().mapper().createObjectNode();
        ArrayNode cars = data.putArray("cars");
        for (JsonNode car : call.state().list("arrivingCars")) {
            if (car.path("idResponsible").asLong() == id(responsible))
                cars.add(carData(car));
        }
        return data;
    }

    JsonNode createCar(ServiceCall call) throws ServiceException {
        ObjectNode responsible = call.responsible();
        ObjectNode car = call.state().list("arrivingCars").addObject();
        car.put("idCar", call.state().nextId("arrivingCars", "idCar"));
        car.put("idResponsible", id(responsible));
        fillCar(car, call.getParameters().path("data"));
        ObjectNode data = call.state().mapper().createObjectNode();
        data.put("idCar", car.path("idCar").asLong());
        return data;
    }

    JsonNode updateCar(ServiceCall call) throws ServiceException {
        fillCar(car(call, call.responsible(), call.getParameters().path("data").path("idCar").asLong()), call.getParameters().path("data"));
        return null;
    }

    JsonNode deleteCar(ServiceCall call) throws ServiceException {
        ObjectNode car = car(call, call.responsible(), call.getParameters().path("data").path("idCar").asLong());
        ArrayNode cars = call.state().list("arrivingCars");
        for (int i = 0; i < cars.size(); i++) {
            if (cars.get(i) == car) {
                cars.remove(i);
                break;
            }
        }
        return null;
    }

    /**
     * The gates of the responsible's school. A default gate that vanished is reported once as ER61.
     */
    JsonNode getGates(ServiceCall call) throws ServiceException {
        ObjectNode responsible = call.responsible();
        ObjectNode defaults = defaults(call.state(), responsible);
        if (defaults != null && defaults.path("isGateLost").asBoolean()) {
            defaults.remove("isGateLost");
            throw new ServiceException(GATE_OR_STUDENT_GONE, "A portaria selecionada não está mais disponível.");
        }
        ObjectNode data = call.state().mapper().createObjectNode();
        ArrayNode gates = data.putArray("gates");
        for (JsonNode gate : call.state().list("arrivingGates")) {
            if (gate.path("idSchema").asLong() == responsible.path("idSchema").asLong())
                gates.add(gateData(call, gate));
        }
        return data;
    }

    /**
     * The responsible's students ({idStudent, name}), or only those of studentIds, which must all be
     * the responsible's (else ER61).
     */
    JsonNode getStudentToArrival(ServiceCall call) throws ServiceException {
        ObjectNode responsible = call.responsible();
        ArrayNode data = call.state().mapper().createArrayNode();
        JsonNode wanted = call.getParameters().path("studentIds");
        if (wanted.isArray()) {
            for (JsonNode idStudent : wanted)
                data.add(studentData(call, responsible, idStudent.asLong()));
        } else {
            for (JsonNode idStudent : responsible.path("students"))
                data.add(studentData(call, responsible, idStudent.asLong()));
        }
        return data;
    }

    /**
     * The saved car and gate in one entry, or none. A saved car or gate that no longer exists comes
     * back as id 0 and is reported once by getCars / getGates.
     */
    JsonNode getDefaults(ServiceCall call) throws ServiceException {
        ObjectNode responsible = call.responsible();
        ObjectNode data = call.state().mapper().createObjectNode();
        ArrayNode entries = data.putArray("arrivingAtSchoolDefault");
        ObjectNode defaults = defaults(call.state(), responsible);
        if (defaults == null)
            return data;
        ObjectNode entry = entries.addObject();
        ObjectNode car = findCar(call, responsible, defaults.path("idCar").asLong());
        if (car == null && defaults.path("idCar").asLong() != 0) {
            defaults.put("idCar", 0);
            defaults.put("isCarLost", true);
        }
        entry.setAll(car == null ? emptyCar(call) : carData(car));
        ObjectNode gate = findGate(call, responsible, defaults.path("idGate").asLong());
        if (gate == null && defaults.path("idGate").asLong() != 0) {
            defaults.put("idGate", 0);
            defaults.put("isGateLost", true);
        }
        entry.setAll(gate == null ? emptyGate(call) : gateData(call, gate));
        return data;
    }

    JsonNode setDefaults(ServiceCall call) throws ServiceException {
        ObjectNode responsible = call.responsible();
        JsonNode data = call.getParameters().path("data");
        long idCar = data.path("idCar").asLong();
        long idGate = data.path("idGate").asLong();
        if (idCar != 0)
            car(call, responsible, idCar);
        if (idGate != 0)
            gate(call, responsible, idGate);
        ObjectNode defaults = defaults(call.state(), responsible);
        if (defaults == null)
            defaults = call.state().list("arrivingDefaults").addObject();
        defaults.removeAll();
        defaults.put("idResponsible", id(responsible));
        defaults.put("idCar", idCar);
        defaults.put("idGate", idGate);
        defaults.set("idClass", data.has("idClass") ? data.get("idClass") : defaults.nullNode());
        return null;
    }

    /**
     * Opens a trip with the car, gate and student sent; the arrival banner of the menu goes off.
     */
    JsonNode startTrip(ServiceCall call) throws ServiceException {
        ObjectNode responsible = call.responsible();
        JsonNode data = call.getParameters().path("data");
        ObjectNode trip = newTrip(call, responsible, data.path("idCar").asLong(), data.path("idGate").asLong(), ACTIVE);
        long idStudent = data.path("idStudent").asLong();
        if (idStudent != 0)
            student(responsible, idStudent);
        trip.put("idStudent", idStudent);
        trip.putArray("positions");
        return tripId(call, trip);
    }

    /**
     * Announces the arrival at once, without positions, for the students sent (all when none).
     */
    JsonNode createFakeTrip(ServiceCall call) throws ServiceException {
        ObjectNode responsible = call.responsible();
        ObjectNode trip = newTrip(call, responsible, call.getParameters().path("idCar").asLong(),
                call.getParameters().path("idGate").asLong(), ANNOUNCED);
        trip.put("isResponsibleAnnounceArrival", call.flag("isResponsibleAnnounceArrival"));
        ArrayNode students = trip.putArray("idStudents");
        JsonNode sent = call.getParameters().path("idStudents");
        for (JsonNode idStudent : sent.isArray() && sent.size() > 0 ? sent : responsible.path("students"))
            students.add(student(responsible, idStudent.asLong()));
        return tripId(call, trip);
    }

    JsonNode cancelTrip(ServiceCall call) throws ServiceException {
        activeTrip(call).put("status", CANCELED);
        return null;
    }

    /**
     * Keeps the position; a position inside the gate's perimeter ends the trip.
     */
    JsonNode sendTripData(ServiceCall call) throws ServiceException {
        ObjectNode trip = activeTrip(call);
        JsonNode data = call.getParameters().path("data");
        double latitude = data.path("latitude").asDouble();
        double longitude = data.path("longitude").asDouble();
        ObjectNode position = ((ArrayNode) trip.get("positions")).addObject();
        position.put("latitude", latitude);
        position.put("longitude", longitude);
        ObjectNode gate = call.state().find("arrivingGates", "idGate", trip.path("idGate").asLong());
        if (gate != null && distance(latitude, longitude, gate.path("latitude").asDouble(), gate.path("longitude").asDouble())
                <= gate.path("perimeter").asDouble())
            arrive(call, trip);
        return null;
    }

    JsonNode endTrip(ServiceCall call) throws ServiceException {
        arrive(call, activeTrip(call));
        return null;
    }

    private void arrive(ServiceCall call, ObjectNode trip) {
        trip.put("status", ARRIVED);
        setTripFinished(call.state(), trip.path("idResponsible").asLong(), true);
    }

    /**
     * The main menu's arriving tile reads showTripFinished from the responsible's menu record.
     */
    private static void setTripFinished(GatewayState state, long idResponsible, boolean finished) {
        ObjectNode menu = state.find("mainMenus", "idResponsible", idResponsible);
        if (menu == null) {
            if (!finished)
                return;
            menu = state.list("mainMenus").addObject();
            menu.put("idResponsible", idResponsible);
        }
        menu.put("showTripFinished", finished);
    }

    private ObjectNode newTrip(ServiceCall call, ObjectNode responsible, long idCar, long idGate, String status)
            throws ServiceException {
        car(call, responsible, idCar);
        gate(call, responsible, idGate);
        ObjectNode trip = call.state().list("arrivingTrips").addObject();
        trip.put("idTrip", call.state().nextId("arrivingTrips", "idTrip"));
        trip.put("idResponsible", id(responsible));
        trip.put("idCar", idCar);
        trip.put("idGate", idGate);
        trip.put("status", status);
        setTripFinished(call.state(), id(responsible), false);
        return trip;
    }

    private static JsonNode tripId(ServiceCall call, ObjectNode trip) {
        ObjectNode data = call.state().mapper().createObjectNode();
        data.put("idTrip", trip.path("idTrip").asLong());
        return data;
    }

    /**
     * The responsible's trip of data.idTrip while it runs: ER33 when unknown, ER55 when it has
     * ended, ER57 when it was cancelled.
     */
    private ObjectNode activeTrip(ServiceCall call) throws ServiceException {
        ObjectNode responsible = call.responsible();
        ObjectNode trip = call.state().find("arrivingTrips", "idTrip", call.getParameters().path("data").path("idTrip").asLong());
        if (trip == null || trip.path("idResponsible").asLong() != id(responsible))
            throw new ServiceException(TRIP_NOT_FOUND, "O trajeto não foi encontrado.");
        if (trip.path("status").asText().equals(CANCELED))
            throw new ServiceException(TRIP_CANCELED, "O trajeto foi cancelado.");
        if (!trip.path("status").asText().equals(ACTIVE))
            throw new ServiceException(TRIP_ENDED, "O trajeto já foi encerrado.");
        return trip;
    }

    private static ObjectNode defaults(GatewayState state, ObjectNode responsible) {
        return state.find("arrivingDefaults", "idResponsible", id(responsible));
    }

    private static ObjectNode findCar(ServiceCall call, ObjectNode responsible, long idCar) {
        ObjectNode car = call.state().find("arrivingCars", "idCar", idCar);
        return car != null && car.path("idResponsible").asLong() == id(responsible) ? car : null;
    }

    private static ObjectNode car(ServiceCall call, ObjectNode responsible, long idCar) throws ServiceException {
        ObjectNode car = findCar(call, responsible, idCar);
        if (car == null)
            throw new ServiceException(CAR_GONE, "O veículo selecionado não está mais disponível.");
        return car;
    }

    private static ObjectNode findGate(ServiceCall call, ObjectNode responsible, long idGate) {
        ObjectNode gate = call.state().find("arrivingGates", "idGate", idGate);
        return gate != null && gate.path("idSchema").asLong() == responsible.path("idSchema").asLong() ? gate : null;
    }

    private static ObjectNode gate(ServiceCall call, ObjectNode responsible, long idGate) throws ServiceException {
        ObjectNode gate = findGate(call, responsible, idGate);
        if (gate == null)
            throw new ServiceException(GATE_OR_STUDENT_GONE, "A portaria selecionada não está mais disponível.");
        return gate;
    }

    private static long student(ObjectNode responsible, long idStudent) throws ServiceException {
        for (JsonNode own : responsible.path("students")) {
            if (own.asLong() == idStudent)
                return idStudent;
        }
        throw new ServiceException(GATE_OR_STUDENT_GONE, "O aluno selecionado não está mais disponível.");
    }

    private static ObjectNode studentData(ServiceCall call, ObjectNode responsible, long idStudent) throws ServiceException {
        ObjectNode student = call.state().find("students", "idStudent", student(responsible, idStudent));
        ObjectNode item = call.state().mapper().createObjectNode();
        item.put("idStudent", idStudent);
        item.put("name", student == null ? "" : student.path("name").asText(""));
        return item;
    }

    private static void fillCar(ObjectNode car, JsonNode data) {
        for (String field : CAR_FIELDS)
            car.put(field, data.path(field).asText("").trim());
    }

    private static ObjectNode carData(JsonNode car) {
        ObjectNode item = ((ObjectNode) car).deepCopy();
        item.remove("idResponsible");
        return item;
    }

    private static ObjectNode emptyCar(ServiceCall call) {
        ObjectNode item = call.state().mapper().createObjectNode();
        item.put("idCar", 0);
        for (String field : CAR_FIELDS)
            item.put(field, "");
        return item;
    }

    private static ObjectNode gateData(ServiceCall call, JsonNode gate) {
        ObjectNode item = call.state().mapper().createObjectNode();
        for (String field : GATE_FIELDS)
            item.set(field, gate.path(field).deepCopy());
        return item;
    }

    private static ObjectNode emptyGate(ServiceCall call) {
        ObjectNode item = call.state().mapper().createObjectNode();
        item.put("idGate", 0);
        item.put("name", "");
        item.put("latitude", 0);
        item.put("longitude", 0);
        item.put("perimeter", 0);
        return item;
    }

    private static long id(ObjectNode responsible) {
        return responsible.path("idResponsible").asLong();
    }

    /**
     * Metres between two points on the Earth (haversine).
     */
    static double distance(double latitude1, double longitude1, double latitude2, double longitude2) {
        double dLatitude = Math.toRadians(latitude2 - latitude1);
        double dLongitude = Math.toRadians(longitude2 - longitude1);
        double a = Math.sin(dLatitude / 2) * Math.sin(dLatitude / 2) + Math.cos(Math.toRadians(latitude1))
                * Math.cos(Math.toRadians(latitude2)) * Math.sin(dLongitude / 2) * Math.sin(dLongitude / 2);
        return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
