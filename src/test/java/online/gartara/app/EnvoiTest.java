/*
 * Runs SuiviService's uploads against a local ServeurSuivi. Each test sets the server's settings,
 * fills the queue kept in the "file" preference, starts the service and lets the clock run until
 * the reply is handled. The tests then check the queue, the token, the interval, the points the
 * server stored under a token, and the notification, alarm, listeners and wake lock left behind.
 */
package online.gartara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.os.Looper;

import example.suivi.ServeurSuivi;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

/** Uploads from SuiviService to the stand-in server over real HTTPS, one test per kind of reply. */
@RunWith(RobolectricTestRunner.class)
public class EnvoiTest {
    /**
     * Starting at 10:00 puts the clock inside the default 07:00-19:00 hours, and one minute before
     * the 10:01 start used by the pause test.
     */
    private final Telephone tel = new Telephone(aujourdhui(10, 0));
    private ServeurSuivi serveur;

    /**
     * Gives today's date at the given local time, as epoch milliseconds. It uses the system zone,
     * the same zone the server uses to turn the clock back into an hour.
     */
    static long aujourdhui(int heure, int minute) {
        return LocalDate.now().atTime(heure, minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    @Before
    public void lienOuvert() {
        tel.lienOuvert();
    }

    @After
    public void arreterServeur() {
        if (serveur != null) serveur.arreter();
    }

    /**
     * Arguments come in key, value pairs. With none, the server keeps all its defaults.
     */
    private void serveur(String... reglages) throws Exception {
        Properties p = new Properties();
        for (int i = 0; i < reglages.length; i += 2) p.setProperty(reglages[i], reglages[i + 1]);
        serveur = new ServeurSuivi(p);
        serveur.demarrer();
    }

    /**
     * Each point's t equals its index, so a test can tell which points a batch took. A latitude of
     * 95 is outside the ±90 the server accepts.
     */
    private void file(int nombre, double lat) throws Exception {
        JSONArray file = new JSONArray();
        for (int i = 0; i < nombre; i++) file.put(new JSONObject().put("lat", lat).put("lng", 5.7).put("t", i));
        tel.prefs.edit().putString("file", file.toString()).apply();
    }

    @Test
    public void enServiceLeLotQuitteLaFileEtLaReponseRegleJetonEtIntervalle() throws Exception {
        serveur("serveur.rotation", "true", "serveur.intervalle", "10");
        file(3, 45.1);
        SuiviService service = tel.demarrer();
        // Five seconds start the upload without waiting for it, so the next fix arrives while the
        // batch is in flight.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        service.onLocationChanged(SuiviServiceTest.lieu(46.0, 6.0)); // queued while the batch is on its way
        tel.finirEnvoi();

        // Only the three sent points leave the queue; the fix queued during the upload stays.
        assertEquals(1, tel.file().length());
        assertEquals(46.0, tel.file().getJSONObject(0).getDouble("lat"), 0);
        String nouveau = tel.prefs.getString("jeton", null);
        assertFalse("essai".equals(nouveau));
        assertEquals(3, serveur.points(nouveau).size());
        // The server handed out 10 s, yet 30 is stored.
        assertEquals(30, tel.prefs.getInt("intervalle", 0));
    }

    @Test
    public void horsServicePauseJusquAuRetourDuService() throws Exception {
        serveur("serveur.heures", "10:01-19:00");
        tel.demarrer();
        tel.attendre(5); // the server answers out of service, attente 55 s, floored to 120 s
        assertTrue(shadowOf(tel.lm).getLocationUpdateListeners().isEmpty());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // 10:00 plus the 5 s waited plus the 120 s pause gives 10:02:05.
        assertEquals(aujourdhui(10, 0) + 125_000, shadowOf(tel.am).peekNextScheduledAlarm().getTriggerAtMs());
        assertTrue(tel.notification().startsWith("En pause : reprise le "));

        // The due alarm fires during these 120 s, and GPS updates resume with no alarm left
        // scheduled.
        tel.attendre(120);
        assertEquals(1, shadowOf(tel.lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        assertNull(shadowOf(tel.am).peekNextScheduledAlarm());
        assertEquals("Position partagée pendant le service", tel.notification());
    }

    @Test
    public void jetonInconnuEffaceJetonEtFileEtArrete() throws Exception {
        serveur("serveur.jetons", "autre");
        file(2, 45.1);
        tel.demarrer();
        tel.attendre(5);
        assertNull(tel.prefs.getString("jeton", null));
        assertEquals(0, tel.file().length());
        assertNull(tel.service);
    }

    @Test
    public void jetonRefuseMetEnPause() throws Exception {
        // A 403 for "essai" pauses the service with one wake-up alarm, as outside service hours.
        serveur("serveur.refuses", "essai");
        tel.demarrer();
        tel.attendre(5);
        assertEquals("En pause hors des heures de service. Reprise automatique.", tel.notification());
        assertEquals(1, shadowOf(tel.am).getScheduledAlarms().size());
    }

    @Test
    public void lotRefuseEstAbandonne() throws Exception {
        serveur();
        // Latitude 95 makes the server answer 422, and the batch is dropped rather than kept for
        // retry.
        file(2, 95.0);
        tel.demarrer();
        tel.attendre(5);
        assertEquals(0, tel.file().length());
        assertTrue(serveur.points("essai").isEmpty());
    }

    @Test
    public void sansServeurLesPointsRestent() throws Exception {
        file(2, 45.1);
        tel.demarrer();
        tel.attendre(5);
        assertEquals(2, tel.file().length());
        assertEquals("Hors réseau : positions gardées, envoi dès le retour du réseau", tel.notification());
    }

    @Test
    public void unLotPorteAuPlusLesDeuxCentsPlusAnciens() throws Exception {
        serveur();
        // With 250 points queued, the batch takes t 0 to 199 and leaves t 200 to 249.
        file(250, 45.1);
        tel.demarrer();
        tel.attendre(5);
        assertEquals(200, serveur.points("essai").size());
        assertEquals(199, serveur.points("essai").get(199).getInt("t"));
        assertEquals(50, tel.file().length());
        assertEquals(200, tel.file().getJSONObject(0).getInt("t"));
    }
}
