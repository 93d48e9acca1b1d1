/*
 * Checks scanner detection and registration from start to end. Each test sets the system
 * properties that the scanner classes read, reaches the scanner screen through a fully proved
 * rollout, and checks the views shown or what the server printed. An FM220 is described by its
 * serial and description, an MFS100 by serial, make and model. The server allows a serial to be
 * registered only once, even from another session. A refused connection and a reply that isn't
 * JSON show the same generic error.
 */
package com.brivinex.devreg.v;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Detecting the attached scanner and registering it to the session. */
public class DeviceTest extends AppTestBase {

    @Test
    public void detectsFm220() {
        System.setProperty("fm220.serial", "FM1001");
        System.setProperty("fm220.description", "FM220 Optical");

        // The FM220's description is what the screen shows as its model.
        DetectDeviceActivity detect = openDetectDevice();

        assertEquals("FM220 Optical", text(detect, R.id.tvDeviceModel));
        assertEquals("FM1001", text(detect, R.id.tvDeviceSerialNumber));
        assertTrue(shown(detect, R.id.buttons));
        assertFalse(shown(detect, R.id.layoutDetectDevice));
    }

    @Test
    public void detectsMfs100WithMakeAndModel() {
        System.setProperty("mfs100.serial", "MF2002");
        System.setProperty("mfs100.make", "Acme");
        System.setProperty("mfs100.model", "MFS100");

        DetectDeviceActivity detect = openDetectDevice();

        // Make and model are joined with one space.
        assertEquals("Acme MFS100", text(detect, R.id.tvDeviceModel));
        assertEquals("MF2002", text(detect, R.id.tvDeviceSerialNumber));
        assertTrue(shown(detect, R.id.layoutDeviceDetails));
    }

    @Test
    public void detectAgainFindsScannerAttachedSince() {
        // No scanner property is set, so nothing is attached: only the detect layout shows.
        DetectDeviceActivity detect = openDetectDevice();
        assertTrue(shown(detect, R.id.layoutDetectDevice));
        assertFalse(shown(detect, R.id.buttons));

        // The scanner is attached only after the screen opened, and pressing Detect Device runs
        // detection again.
        System.setProperty("mfs100.serial", "MF3003");
        click(detect, "Detect Device");

        assertEquals("MF3003", text(detect, R.id.tvDeviceSerialNumber));
        assertTrue(shown(detect, R.id.buttons));
    }

    @Test
    public void emptySerialNumberIsRefused() {
        // An empty serial still counts as attached, because the property is set, but the screen
        // refuses it.
        System.setProperty("mfs100.serial", "");

        DetectDeviceActivity detect = openDetectDevice();

        assertEquals("Unable to read Serial Number of the device. Please remove and reconnect the fingerprint scanner and try again!", errorShown());
        assertTrue(shown(detect, R.id.layoutDetectDevice));
        assertFalse(shown(detect, R.id.buttons));
    }

    @Test
    public void registersScannerOnceAndShowsSuccess() {
        System.setProperty("fm220.serial", "FM4004");
        DetectDeviceActivity detect = openDetectDevice();

        click(detect, "Register");
        SuccessActivity success = next(detect, SuccessActivity.class);
        assertTrue(console.toString().contains("Registered FM220 Scanner FM4004"));
        find(success, "The device is registered successfully!");

        // This second rollout opens a new session, yet the same serial is refused.
        DetectDeviceActivity again = openDetectDevice();
        click(again, "Register");
        assertEquals("Device FM4004 is already registered!", errorShown());
    }

    @Test
    public void registerWithoutWorkingServerShowsError() throws Exception {
        System.setProperty("fm220.serial", "FM5005");
        DetectDeviceActivity detect = openDetectDevice();
        // The server is stopped only after the screen is reached, so only Register meets the
        // refused connection.
        server.stop();

        click(detect, "Register");
        assertEquals("Error in sending/receiving data!", errorShown());

        // A status-200 HTML page fails the same way as no server at all.
        serveOnly("<html>Service Unavailable</html>");
        click(detect, "Register");
        assertEquals("Error in sending/receiving data!", errorShown());
    }
}
