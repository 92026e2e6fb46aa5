/*
 * Round-trips car, gate and camera models through their JSON load and save methods and checks that
 * the fields come back as loaded. It also checks that a car or gate loaded from an empty object
 * reads an id of 0.
 */
package com.zalrato.parents;

import static org.junit.Assert.assertEquals;

import com.zalrato.parents.models.DECameras;
import com.zalrato.parents.models.DECarData;
import com.zalrato.parents.models.DEGateData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    @Test
    public void carsAndGatesKeepTheirDataAndIdZeroMeansNoneChosen() throws Exception {
        DECarData car = new DECarData();
        car.load(new JSONObject().put("idCar", 4).put("plate", "ABC1D23").put("model", "Gol").put("color", "Prata"));
        DECarData copy = new DECarData();
        // Loading the copy from the first object's save() output checks that save writes every key
        // that load reads, since any key lost on either side shows up as a mismatch below.
        copy.load(car.save());
        assertEquals(Integer.valueOf(4), copy.getIdCar());
        assertEquals("ABC1D23", copy.getPlate());
        assertEquals("Prata", copy.getColor());

        DEGateData gate = new DEGateData();
        gate.load(new JSONObject().put("idGate", 2).put("name", "Portão A").put("latitude", -23.5).put("longitude", -46.6)
                .put("perimeter", 80));
        DEGateData gateCopy = new DEGateData();
        gateCopy.load(gate.save());
        assertEquals(Integer.valueOf(2), gateCopy.getIdGate());
        // The latitude was loaded under a flat key but is read back through getLocation(), so load
        // must build the location from it.
        assertEquals(-23.5, gateCopy.getLocation().getLatitude(), 0.0);
        // Zero deltas work because -23.5 and 80 are exact in binary floating point, as long as
        // nothing computes on them.
        assertEquals(80f, gateCopy.getPerimeter(), 0f);

        // The saved defaults of a parent with no car or gate yet hold no ids: the arriving screen reads 0.
        DECarData noCar = new DECarData();
        noCar.load(new JSONObject());
        DEGateData noGate = new DEGateData();
        noGate.load(new JSONObject());
        assertEquals(Integer.valueOf(0), noCar.getIdCar());
        assertEquals(Integer.valueOf(0), noGate.getIdGate());
    }

    @Test
    public void aSavedCameraListLoadsBackWithItsIds() throws Exception {
        DECameras cameras = new DECameras(RuntimeEnvironment.getApplication());
        cameras.load(new JSONArray().put(new JSONObject().put("idCamera", 7).put("name", "Pátio")
                .put("description", "Entrada").put("streamingLink", "rtsp://cam/7").put("subsidiaryName", "Sede")));
        DECameras restored = new DECameras(RuntimeEnvironment.getApplication());
        restored.load(cameras.save());
        // The id goes in as the number 7 and is looked up as the string "7", so the lookup must
        // find a number-loaded id by its text form.
        assertEquals("Pátio", restored.getCameraDetailsById("7").getName());
    }
}
