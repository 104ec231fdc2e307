/*
 * Runs ObletiaClient against a real ObletiaService inside Robolectric. setUp creates the service
 * and registers its binder so that a client's bindService connects to it, and the shadow
 * LocationManager records which providers have listeners. Each test gets its client from client(),
 * whose position listener appends state changes and fixes to the shared events list. After each
 * request the test calls idle(), so the binding, replies and callbacks queued on the main looper
 * run before it asserts.
 */
package com.lorbetix.mobilecarriers;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.obletia.client.Obletia;
import com.obletia.client.ObletiaClient;
import com.obletia.client.ObletiaFeedback;
import com.obletia.client.ObletiaPositionListener;
import com.obletia.service.ObletiaService;
import com.obletia.smartposition.SmartLocation;
import com.obletia.smartposition.SmartPosition;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru-rRU")
public class ObletiaServiceTest {
    private Application app;
    private ShadowLocationManager locations;
    /**
     * Filled only by the listener set in client(). JUnit makes a new test instance for each
     * method, so each test starts with this list empty; the asserts mostly read its last entry.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Grants whatever ObletiaService.permissions() lists, so the service and client run as if
        // the user had allowed all of it.
        shadowOf(app).grantPermissions(ObletiaService.permissions());
        ObletiaService service = Robolectric.buildService(ObletiaService.class).create().get();
        // Without this, Robolectric's bindService has no binder to hand out. The binder comes from
        // this service's own onBind, so every client in the test talks to this one instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ObletiaService.class),
                service.onBind(new Intent(app, ObletiaService.class)));
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    private ObletiaClient client() {
        final ObletiaClient client = new ObletiaClient(app);
        client.setPositionListener(new ObletiaPositionListener() {
            // A state change is recorded as the state, a space, then the mode: for example "ON
            // HIGH_ACCURACY" after starting, and "OFF HIGH_ACCURACY" after stopping.
            public void onStateChanged() { events.add(client.locationState() + " " + client.locationMode()); }
            public void onLocationChanged(SmartLocation l) { events.add(l.getLatitude() + "," + l.getLongitude()); }
        });
        // Binding is only queued here; the connection arrives when the main looper is idled. This
        // is why sendFeedback still fails in the second test until idle() has run.
        client.bindService();
        return client;
    }

    /**
     * Runs every task already queued on the paused main looper, including posted service
     * connections and listener callbacks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int listeners(String provider) {
        return locations.getLocationUpdateListeners(provider).size();
    }

    @Test
    public void positionsInModeReportsLocationAndMapShowsIt() {
        ObletiaClient client = client();
        client.setPositionMode(SmartPosition.Mode.HIGH_ACCURACY);
        client.startPositioning();
        idle();
        // The test expects HIGH_ACCURACY mode to register exactly one GPS listener.
        assertEquals(1, listeners(LocationManager.GPS_PROVIDER));
        assertTrue(client.isServiceRunning());
        assertEquals("ON HIGH_ACCURACY", events.get(events.size() - 1));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.75);
        fix.setLongitude(37.62);
        locations.simulateLocation(fix);
        idle();
        assertEquals("55.75,37.62", events.get(events.size() - 1));
        // lastKnownLocation is static, so it holds the fix just delivered without needing the
        // client instance.
        assertEquals(55.75, ObletiaClient.lastKnownLocation().getLatitude(), 0);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("25001");
        String url = Obletia.urlKPIMaps(app);
        // The SIM operator "25001" appears in the expected URL as network=250.1, beside the
        // coordinates of the last fix; the zoom is fixed at 10 in this expectation.
        assertEquals("https://kpi-maps.example/map?network=250.1&lat=55.75&lon=37.62&zoom=10", url);

        client.stopPositioning();
        idle();
        assertEquals(0, listeners(LocationManager.GPS_PROVIDER));
        assertEquals("OFF HIGH_ACCURACY", events.get(events.size() - 1));
        assertTrue(!client.isServiceRunning());

        // The map screen opens after positioning has stopped and must still load the same URL, so
        // the last fix has to outlive stopPositioning.
        WebView web = (WebView) Robolectric.setupActivity(ActivityMapObletia.class).findViewById(R.id.webView);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void modeChoosesProviderAndRequestsMadeBeforeConnectAreReplayed() {
        ObletiaClient client = client();
        ObletiaFeedback feedback = new ObletiaFeedback(Obletia.FeedbackCause.CALL_DROPPED);
        assertFalse(client.sendFeedback(feedback)); // bound, but not yet connected: not sent
        client.startPositioning();
        idle();
        assertTrue(client.sendFeedback(feedback));
        // No mode was set in this test, so the expectation here is a single network-provider
        // listener and the mode name BALANCED.
        assertEquals(1, listeners(LocationManager.NETWORK_PROVIDER));
        assertEquals("ON BALANCED", events.get(events.size() - 1));
        // Changing the mode while positioning must move the registration from the network provider
        // to the passive provider, with no stop and start in between.
        client.setPositionMode(SmartPosition.Mode.LOW_POWER);
        idle();
        assertEquals(0, listeners(LocationManager.NETWORK_PROVIDER));
        assertEquals(1, listeners(LocationManager.PASSIVE_PROVIDER));
        // Unbinding withdraws the registration: no more replies reach this client.
        client.unbindService();
        idle();
        // Cleared only after the unbind has been processed, so the state events from unbinding do
        // not count and only what the simulated fix causes is checked.
        events.clear();
        locations.simulateLocation(new Location(LocationManager.PASSIVE_PROVIDER));
        idle();
        assertTrue(events.isEmpty());
    }
}
