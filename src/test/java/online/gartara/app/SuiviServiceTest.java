/*
 * Drives SuiviService from the saved state a good link leaves, through Telephone, which starts the
 * service, runs its clock and fires alarms. The tests cover start-up and stopping, and how fixes
 * are spaced and queued in the "file" preference. They also cover the wake-up broadcast, the
 * restart after the task is removed, GPS being switched off and on, and where the notification and
 * launcher icon lead.
 */
package online.gartara.app;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.google.androidbrowserhelper.trusted.LauncherActivity;

import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class SuiviServiceTest {
    private final Telephone tel = new Telephone(Instant.now().toEpochMilli());

    @Before
    public void lienOuvert() {
        tel.lienOuvert();
    }

    /**
     * Builds a fix with 12.4 m accuracy, which the queue stores as 12.
     */
    static Location lieu(double lat, double lng) {
        Location lieu = Telephone.lieu(lat, lng);
        lieu.setAccuracy(12.4f);
        return lieu;
    }

    @Test
    public void demarreAuPremierPlanAvecGpsEtReseau() {
        SuiviService service = tel.demarrer();
        assertEquals("Position partagée pendant le service",
            shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals(60_000, shadowOf(tel.lm).getLocationRequests(GPS_PROVIDER).get(0).getIntervalMillis());
        assertEquals(1, shadowOf(tel.lm).getLocationUpdateListeners(NETWORK_PROVIDER).size());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void sArreteSansJetonOuSansPositionPrecise() {
        // Without fine location, the service stops at once: demarrer returns null and
        // SuiviService.enMarche stays null. A missing jeton stops it the same way.
        shadowOf(tel.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertNull(tel.demarrer());
        assertNull(SuiviService.enMarche);

        shadowOf(tel.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tel.prefs.edit().remove("jeton").apply();
        assertNull(tel.demarrer());
    }

    @Test
    public void collecteAuRythmeDeLIntervalle() throws Exception {
        SuiviService service = tel.demarrer();
        // The first fix comes through the location manager and is queued.
        shadowOf(tel.lm).simulateLocation(lieu(45.1, 5.7));
        tel.attendre(40);
        service.onLocationChanged(lieu(45.2, 5.7)); // 40 s < 0.8 x 60 s : dropped
        tel.attendre(8);
        service.onLocationChanged(lieu(45.3, 5.7)); // 48 s : kept
        assertEquals(2, tel.file().length());
        // The first entry is the 45.1 fix, with its 12.4 m accuracy kept as 12.
        assertEquals(12, tel.file().getJSONObject(0).getInt("precision"));
        assertEquals(45.3, tel.file().getJSONObject(1).getDouble("lat"), 0);

        // Two quiet intervals: the last known fix is queued.
        shadowOf(tel.lm).setLastKnownLocation(NETWORK_PROVIDER, lieu(46.0, 6.0));
        tel.attendre(200);
        assertEquals(46.0, tel.file().getJSONObject(2).getDouble("lat"), 0);

        // The queue keeps the newest 500.
        JSONArray pleine = new JSONArray();
        // Builds a full queue of 500 points with t 0 to 499.
        for (int i = 0; i < 500; i++) pleine.put(new JSONObject().put("t", i));
        tel.prefs.edit().putString("file", pleine.toString()).apply();
        // 60 s pass first, so the next fix is far enough from the last one kept.
        tel.attendre(60);
        shadowOf(tel.lm).simulateLocation(lieu(47.0, 7.0));
        tel.observer();
        assertEquals(500, tel.file().length());
        // Adding one point to 500 drops the oldest, t 0, so t 1 now leads and the new fix is at
        // index 499.
        assertEquals(1, tel.file().getJSONObject(0).getInt("t"));
        assertEquals(47.0, tel.file().getJSONObject(499).getDouble("lat"), 0);
    }

    @Test
    public void reveilVerifieOuRelanceLeService() throws Exception {
        tel.demarrer();
        shadowOf(tel.lm).setLastKnownLocation(GPS_PROVIDER, lieu(45.1, 5.7));
        // With the service running, the broadcast makes it run its check at once.
        tel.app.sendBroadcast(new Intent(tel.app, RelanceReceiver.class));
        tel.observer(); // at once: the check queues the last known fix, no clock has run
        assertEquals(1, tel.file().length());

        tel.service.destroy();
        tel.service = null;
        tel.app.sendBroadcast(new Intent(tel.app, RelanceReceiver.class));
        // Only the looper is idled, not observer, so the start the receiver requested stays queued
        // for the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SuiviService.ACTION_VERIFIER, shadowOf(tel.app).getNextStartedService().getAction());

        SuiviService service = tel.demarrer();
        // Removing the task while a token is saved asks for SuiviService to be started again.
        service.onTaskRemoved(new Intent());
        assertEquals(SuiviService.class.getName(), shadowOf(tel.app).getNextStartedService().getComponent().getClassName());

        // Without a token, the same call requests no start.
        tel.prefs.edit().remove("jeton").apply();
        service.onTaskRemoved(new Intent());
        assertNull(shadowOf(tel.app).getNextStartedService());
    }

    @Test
    public void gpsCoupePuisRallume() {
        tel.demarrer();
        shadowOf(tel.lm).setProviderEnabled(GPS_PROVIDER, false);
        tel.observer();
        assertEquals("GPS désactivé : rallumez la localisation du téléphone", tel.notification());

        // The interval changes while GPS is off. The 120 s request after re-enabling shows the
        // interval is read again.
        tel.prefs.edit().putInt("intervalle", 120).apply();
        shadowOf(tel.lm).setProviderEnabled(GPS_PROVIDER, true);
        tel.observer();
        assertEquals(120_000, shadowOf(tel.lm).getLocationRequests(GPS_PROVIDER).get(0).getIntervalMillis());
    }

    @Test
    public void notificationEtIconeOuvrentLeSiteDansLeNavigateur() throws Exception {
        SuiviService service = tel.demarrer();
        // Tapping the notification opens LauncherActivity with the dashboard address, which it
        // passes to the browser through a selector.
        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        tel.observer();
        Activity lanceur = tel.ouvrir(tel.ecrans.get(0));
        assertTrue(lanceur instanceof LauncherActivity);
        assertTrue(lanceur.isFinishing());
        Intent navigateur = tel.ecrans.get(1);
        assertEquals("https://suivi.example/tableau-de-bord", navigateur.getDataString());
        assertTrue(navigateur.getSelector().hasCategory(Intent.CATEGORY_APP_BROWSER));

        // The launcher icon gives no address, so the manifest's default address is used.
        tel.ouvrir(tel.app.getPackageManager().getLaunchIntentForPackage(tel.app.getPackageName()));
        assertEquals("https://suivi.example/", tel.ecrans.get(2).getDataString());
    }
}
