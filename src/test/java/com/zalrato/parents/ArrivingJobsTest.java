/*
 * Drives the arrival flow under Robolectric against a local GatewayServer: logging in, opening the
 * arriving screen from the main menu, picking car, gate and students, starting, cancelling or
 * announcing a trip, managing cars, and feeding GPS fixes to DELocationService. Each test gets a
 * fresh gateway in @Before, which @After stops, and reads or edits the gateway's JSON state
 * directly to check what the app sent or to change what it will receive. Fixes are simulated
 * through the shadow LocationManager, and started services are built by hand from the intents the
 * app asked for.
 */
package com.zalrato.parents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.platform.app.InstrumentationRegistry;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalrato.parents.location.DELocationService;
import com.zalrato.parents.models.DELogin;
import com.zalrato.parents.views.DEArrivingView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import gateway.GatewayServer;

@RunWith(RobolectricTestRunner.class)
public class ArrivingJobsTest {

    /**
     * Fixes are placed north of the gate by a latitude offset; one degree of latitude is about 111
     * km, so 0.01° is about 1.1 km and 0.0005° about 55 m.
     */
    private static final double GATE_LATITUDE = -23.561414;
    private static final double GATE_LONGITUDE = -46.655881;

    private final Application app = RuntimeEnvironment.getApplication();
    private GatewayServer gateway;
    private LocationManager locationManager;
    /**
     * Offset in ms added to each simulated fix; it only grows, so every fix is newer than the one
     * before.
     */
    private long fixTime;

    @Before
    public void gateway() throws Exception {
        gateway = Host.startGateway();
        // Both location permissions and both providers are needed before the service can ask for
        // updates; with both providers on, a trip registers two listeners.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @After
    public void stop() {
        Host.stopGateway();
    }

    @Test
    public void pickCarGateAndStudentsAndKeepThemAsDefaults() throws Exception {
        // Host.login returns the main menu once the e-mail login succeeds.
        Activity menu = Host.login("maria.souza@example.com", "aurora123");
        Activity arriving = openArriving(menu);
        // Before any choice the screen shows the first car and gate from the gateway's seeded
        // lists.
        assertEquals("Gol - Prata", text(arriving, R.id.carDescription));
        assertEquals("Portão principal", text(arriving, R.id.gateName));

        arriving.findViewById(R.id.detailCar).performClick();
        // Position 1 is the second row of each picker; pick hands the picker's result back to the
        // arriving screen.
        pick(arriving, Host.next(), R.id.carList, 1);
        arriving.findViewById(R.id.detailGate).performClick();
        pick(arriving, Host.next(), R.id.gateList, 1);
        arriving.findViewById(R.id.detailStudent).performClick();
        Activity students = Host.next();
        ListView rows = students.findViewById(R.id.studentList);
        // Both rows must be drawn before they are clicked; clicking both selects both students.
        Host.waitUntil(() -> rows.getChildCount() == 2);
        rows.getChildAt(0).performClick();
        rows.getChildAt(1).performClick();
        students.findViewById(R.id.studentConfirmSelection).performClick();
        Host.returnResult(arriving, students);

        assertEquals("Onix - Vermelho", text(arriving, R.id.carDescription));
        assertEquals("FTR2E45", text(arriving, R.id.carPlate));
        assertEquals("Portão da Rua das Flores", text(arriving, R.id.gateName));
        assertEquals("Ana Souza, Pedro Souza", text(arriving, R.id.studentName));

        // Starting the trip saves the picked car and gate as defaults for responsible 1 on the
        // gateway, and the trip records student 1.
        arriving.findViewById(R.id.arrivingStart).performClick();
        Host.waitUntil(arriving::isFinishing);
        JsonNode defaults = gateway.state().find("arrivingDefaults", "idResponsible", 1);
        assertEquals(2, defaults.path("idCar").asLong());
        assertEquals(2, defaults.path("idGate").asLong());
        assertEquals(1, trip().path("idStudent").asLong());
    }

    @Test
    public void theStudentPickedBeforeTheScreenTurnsGoesWithTheTrip() throws Exception {
        Activity arriving = openArriving(Host.login("maria.souza@example.com", "aurora123"));
        arriving.findViewById(R.id.detailStudent).performClick();
        Activity students = Host.next();
        ListView rows = students.findViewById(R.id.studentList);
        Host.waitUntil(() -> rows.getChildCount() == 2);
        rows.getChildAt(1).performClick();
        students.findViewById(R.id.studentConfirmSelection).performClick();
        Host.returnResult(arriving, students);

        // Saves state and builds a new activity from it, as a screen rotation would; the student
        // picked earlier must survive in that state and go with the trip.
        Bundle state = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(arriving, state);
        Activity turned = Robolectric.buildActivity(DEArrivingView.class, arriving.getIntent()).setup(state).get();
        assertEquals("Pedro Souza", text(turned, R.id.studentName));
        turned.findViewById(R.id.arrivingStart).performClick();
        Host.waitUntil(turned::isFinishing);
        assertEquals(2, trip().path("idStudent").asLong());
    }

    @Test
    public void vanishedDefaultCarAndGateAreReset() throws Exception {
        // Defaults for car 2 and gate 2 are put on the gateway before login, so the login loads
        // them into DELogin.
        ObjectNode defaults = gateway.state().list("arrivingDefaults").addObject();
        defaults.put("idResponsible", 1).put("idCar", 2).put("idGate", 2);
        Activity menu = Host.login("maria.souza@example.com", "aurora123");
        Activity arriving = openArriving(menu);
        assertEquals("Portão da Rua das Flores", text(arriving, R.id.gateName));
        assertEquals(2, (int) DELogin.getDefaultCar(app).getIdCar());
        arriving.finish();

        // Removing index 1 drops the second car and gate, the ones the defaults point at; done
        // under the state's lock, like the other edits here.
        synchronized (gateway.state()) {
            gateway.state().list("arrivingCars").remove(1);
            gateway.state().list("arrivingGates").remove(1);
        }
        menu.findViewById(R.id.menuBottomLeft).performClick();
        Host.next();
        // Reopening the screen raises the error_ER56 alert and then the error_ER61 alert; both
        // must be confirmed before the local defaults go back to id 0.
        waitForAlert(R.string.error_ER56).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForAlert(R.string.error_ER61).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitUntil(() -> DELogin.getDefaultCar(app).getIdCar() == 0 && DELogin.getDefaultGate(app).getIdGate() == 0);
    }

    @Test
    public void manageCars() throws Exception {
        Activity menu = Host.login("maria.souza@example.com", "aurora123");
        menu.findViewById(R.id.cars_shortcut).performClick();
        Activity cars = Host.next();
        ListView rows = cars.findViewById(R.id.carList);
        // The gateway seeds two cars.
        Host.waitUntil(() -> rows.getCount() == 2);

        cars.findViewById(R.id.buttonAddCar).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editCarPlate)).setText("qwe4r56");
        ((EditText) dialog.findViewById(R.id.editCarModel)).setText("Kwid");
        ((Spinner) dialog.findViewById(R.id.spinnerCarColor)).setSelection(5);
        ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The new car is the third row; the plate typed in lower case comes back upper-cased, and
        // color position 5 shows as "Azul".
        Host.waitUntil(() -> rows.getCount() == 3);
        assertEquals("Kwid - Azul|QWE4R56", row(rows, 2));

        // Tapping a row opens the edit dialog; only the model changes, and both the row and the
        // gateway's record follow.
        rows.performItemClick(null, 2, rows.getItemIdAtPosition(2));
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editCarModel)).setText("Kwid Zen");
        ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitUntil(() -> row(rows, 2).equals("Kwid Zen - Azul|QWE4R56"));
        assertEquals("Kwid Zen", gateway.state().findText("arrivingCars", "plate", "QWE4R56").path("model").asText());

        // A long press on the first row opens an options list; item 1 leads to a confirmation
        // dialog whose positive button deletes car 1.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, rows.getItemIdAtPosition(0));
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitUntil(() -> rows.getCount() == 2);
        assertEquals("Carro excluído.", ShadowToast.getTextOfLatestToast());
        assertNull(gateway.state().find("arrivingCars", "idCar", 1));
    }

    @Test
    public void tripSendsFixesUntilOneLiesInsideTheGatesPerimeter() throws Exception {
        Activity menu = Host.login("maria.souza@example.com", "aurora123");
        ServiceController<DELocationService> service = startTrip(menu);
        TextView tile = menu.findViewById(R.id.subTitleBottomLeft);
        // The main menu's arriving tile changes its subtitle once the trip runs.
        Host.waitUntil(() -> tile.getText().toString().equals("A caminho da escola"));

        // About 1.1 km away: the fix is stored as a position, the trip stays active and nothing is
        // notified.
        fix(GATE_LATITUDE + 0.01, GATE_LONGITUDE);
        Host.waitUntil(() -> trip().path("positions").size() == 1);
        assertEquals("active", trip().path("status").asText());
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());

        // About 55 m away: the service stops itself and the trip becomes arrived, but this fix is
        // not added, so positions stay at one.
        fix(GATE_LATITUDE + 0.0005, GATE_LONGITUDE);
        Host.waitUntil(() -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals("arrived", trip().path("status").asText());
        assertEquals(1, trip().path("positions").size());
        Notification arrived = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.msg_arriving_at_school), arrived.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Estou chegando", arrived.extras.getString(Notification.EXTRA_TITLE));
        Host.waitUntil(() -> tile.getText().toString().equals("Você chegou à escola"));
    }

    @Test
    public void tripCancelledElsewhereStopsTracking() throws Exception {
        ServiceController<DELocationService> service = startTrip(Host.login("maria.souza@example.com", "aurora123"));
        // One listener per enabled provider.
        assertEquals(2, shadowOf(locationManager).getLocationUpdateListeners().size());
        synchronized (gateway.state()) {
            // The trip is cancelled in the gateway's state, not through the app.
            trip().put("status", "canceled");
        }
        // The next fix meets the cancelled trip: the listeners are removed, no position is stored,
        // and the service doesn't stop itself.
        fix(GATE_LATITUDE + 0.01, GATE_LONGITUDE);
        Host.waitUntil(() -> shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        assertEquals(0, trip().path("positions").size());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void cancelTheRunningTrip() throws Exception {
        Activity menu = Host.login("maria.souza@example.com", "aurora123");
        startTrip(menu);
        Activity arriving = openArriving(menu);
        // While a trip runs, the start controls are hidden.
        assertEquals(View.GONE, arriving.findViewById(R.id.arrivingStartLayout).getVisibility());
        arriving.findViewById(R.id.arrivingCancel).performClick();
        Host.waitUntil(arriving::isFinishing);

        // Cancelling returns ARRIVAL_DEACTIVATED, cancels the trip on the gateway, stops the
        // service and clears the local trip flag.
        assertEquals("ARRIVAL_DEACTIVATED", shadowOf(arriving).getResultIntent().getStringExtra("arrivalMessage"));
        assertEquals("canceled", trip().path("status").asText());
        assertEquals(DELocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(DELogin.isTripActive(app));
    }

    @Test
    public void announceArrivalWithoutTracking() throws Exception {
        Activity menu = Host.login("maria.souza@example.com", "aurora123");
        Activity arriving = openArriving(menu);
        arriving.findViewById(R.id.announceArrival).performClick();
        Host.waitUntil(arriving::isFinishing);

        assertEquals("ANNOUNCE_ARRIVAL", shadowOf(arriving).getResultIntent().getStringExtra("arrivalMessage"));
        // Handing the result to the menu makes it show the confirmation dialog read below.
        Host.returnResult(menu, arriving);
        android.app.AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Estou chegando: Chegada avisada à escola", shadowOf(shown).getTitle() + ": " + shadowOf(shown).getMessage());
        JsonNode trip = trip();
        assertEquals("announced", trip.path("status").asText());
        assertTrue(trip.path("isResponsibleAnnounceArrival").asBoolean());
        // Both students and gate 1, the screen's defaults, are sent with the announcement.
        assertEquals("[1,2]", trip.path("idStudents").toString());
        assertEquals(1, trip.path("idGate").asLong());
        // Announcing starts no service and leaves no trip active.
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(DELogin.isTripActive(app));
    }

    /** Main menu → arriving tile, once car and gate are shown. */
    private Activity openArriving(Activity menu) throws Exception {
        menu.findViewById(R.id.menuBottomLeft).performClick();
        Activity arriving = Host.next();
        // The screen has loaded once plate and gate name are filled and the progress bar is gone.
        Host.waitUntil(() -> !text(arriving, R.id.carPlate).isEmpty() && !text(arriving, R.id.gateName).isEmpty()
                && arriving.findViewById(R.id.progressbar).getVisibility() == View.GONE);
        return arriving;
    }

    /** Starts a trip with the first car and gate, and the service the app asks for. */
    private ServiceController<DELocationService> startTrip(Activity menu) throws Exception {
        Activity arriving = openArriving(menu);
        arriving.findViewById(R.id.arrivingStart).performClick();
        Host.waitUntil(arriving::isFinishing);
        // ARRIVAL_ACTIVATED is the result the menu gets when a trip starts.
        assertEquals("ARRIVAL_ACTIVATED", shadowOf(arriving).getResultIntent().getStringExtra("arrivalMessage"));
        Intent started = shadowOf(app).getNextStartedService();
        // Robolectric only records started services, so the service is built from the recorded
        // intent and started with start id 1.
        return Robolectric.buildService(DELocationService.class, started).create().startCommand(0, 1);
    }

    /** A GPS fix from the device, 30 s after the last one. */
    private void fix(double latitude, double longitude) {
        // Each call adds 31,000 ms, so the second fix is 62,000 ms ahead; wall time and elapsed
        // realtime move by the same offset, the latter in nanoseconds (ms × 1,000,000).
        fixTime += 31000;
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis() + fixTime);
        location.setElapsedRealtimeNanos((SystemClock.elapsedRealtime() + fixTime) * 1000000L);
        shadowOf(locationManager).simulateLocation(location);
    }

    private void pick(Activity arriving, Activity list, int listId, int position) throws Exception {
        ListView rows = list.findViewById(listId);
        // The row exists once the list holds more than position rows.
        Host.waitUntil(() -> rows.getCount() > position);
        rows.performItemClick(null, position, rows.getItemIdAtPosition(position));
        Host.returnResult(arriving, list);
    }

    private ObjectNode trip() {
        // The latest trip: the one whose id is one below the id the gateway would assign next.
        return gateway.state().find("arrivingTrips", "idTrip", gateway.state().nextId("arrivingTrips", "idTrip") - 1);
    }

    private static String row(ListView rows, int position) {
        // Renders the adapter's view for the position directly, so rows off screen can be read
        // too.
        View row = rows.getAdapter().getView(position, null, rows);
        return text(row, R.id.carDescription) + "|" + text(row, R.id.carPlate);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private AlertDialog waitForAlert(int message) throws InterruptedException {
        // A one-slot array lets the lambda hand out the dialog it finds.
        AlertDialog[] shown = new AlertDialog[1];
        Host.waitUntil(() -> {
            // Scans every shown dialog for a showing androidx AlertDialog whose message equals the
            // resource text; if several match, the last one wins.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                TextView text = dialog.findViewById(android.R.id.message);
                if (dialog instanceof AlertDialog && dialog.isShowing() && text != null
                        && app.getString(message).equals(text.getText().toString()))
                    shown[0] = (AlertDialog) dialog;
            }
            return shown[0] != null;
        });
        return shown[0];
    }
}
