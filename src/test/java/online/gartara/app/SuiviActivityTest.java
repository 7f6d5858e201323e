/*
 * Opens gartara links through Telephone, which resolves each one to the app's activity and answers
 * its permission prompts. The tests then check what the link saved in preferences, the toast
 * shown, whether the service started and which screens the app opened.
 */
package online.gartara.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.provider.Settings;

import java.time.Instant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SuiviActivityTest {
    /**
     * Asks for an interval of 10 s, which is below the 30 the app stores.
     */
    private static final String LIEN = "gartara://suivi?jeton=abc&url=https://suivi.example/points&intervalle=10&nom=Ana";
    private final Telephone tel = new Telephone(Instant.now().toEpochMilli());

    @Test
    public void lienEnregistreJetonAdresseIntervalleEtNom() throws Exception {
        assertTrue(tel.ouvrir(LIEN) instanceof SuiviActivity);
        assertEquals("abc", tel.prefs.getString("jeton", null));
        assertEquals("https://suivi.example/points", tel.prefs.getString("url", null));
        assertEquals(30, tel.prefs.getInt("intervalle", 0));
        assertEquals("Ana", tel.prefs.getString("nom", null));

        // A link without intervalle replaces the saved interval with 60.
        tel.ouvrir("gartara://suivi?jeton=def&url=https://suivi.example/points");
        assertEquals(60, tel.prefs.getInt("intervalle", 0));
    }

    @Test
    public void lienInvalideNEnregistreRien() throws Exception {
        // The first link has no jeton and the second has a url on another host. Each is refused
        // before anything is saved.
        for (String lien : new String[] {"gartara://suivi?url=https://suivi.example/points",
                "gartara://suivi?jeton=abc&url=https://ailleurs.example/points"}) {
            assertTrue(tel.ouvrir(lien).isFinishing());
            assertEquals("Lien de localisation invalide.", ShadowToast.getTextOfLatestToast());
        }
        assertTrue(tel.prefs.getAll().isEmpty());
        assertNull(tel.service);
    }

    @Test
    public void refusFermeSansDemarrer() throws Exception {
        // Every permission prompt is answered with a refusal.
        tel.autoriser = false;
        assertTrue(tel.ouvrir(LIEN).isFinishing());
        assertEquals("Sans l'autorisation de localisation, votre position ne peut pas être partagée.",
            ShadowToast.getTextOfLatestToast());
        assertNull(tel.service);
    }

    @Test
    public void accordDemarreLeServicePuisDemandeFondEtBatterieUneFois() throws Exception {
        Activity activite = tel.ouvrir(LIEN);
        assertTrue(tel.service.get() == SuiviService.enMarche);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION},
            shadowOf(activite).getLastRequestedPermission().requestedPermissions);
        // The first screen opened is the request to ignore battery optimizations.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, tel.ecrans.get(0).getAction());
        assertTrue(activite.isFinishing());

        // Background location is still denied, so a second opening shows whether the app asks
        // again. It makes no prompt, and ecrans keeps its single battery screen.
        shadowOf(tel.app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        Activity encore = tel.ouvrir(LIEN);
        assertNull(shadowOf(encore).getLastRequestedPermission());
        assertEquals(1, tel.ecrans.size());
        assertTrue(encore.isFinishing());
    }
}
