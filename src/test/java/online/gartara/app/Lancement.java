/*
 * The start: runs the app under Robolectric from a gartara link, as a phone would, against the
 * tracking-server stand-in (stubs/). Kept out of the plain test run; the README gives the command:
 *   -Dlien=gartara://...         the link to open (required)
 *   -Dautoriser=non              the user refuses the permission prompts
 *   -Dpositions="lat,lng[,precision];..."  GPS fixes, one interval apart
 *   -Dminutes=5                  how long the app's clock runs
 * and the stand-in's serveur.* settings.
 */
package online.gartara.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.location.Location;

import example.suivi.ServeurSuivi;

import java.time.Instant;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Lancement {
    @Test
    public void lancer() throws Exception {
        String lien = System.getProperty("lien");
        if (lien == null) {
            throw new IllegalArgumentException(
                "Donnez le lien à ouvrir : -Dlien='gartara://suivi?jeton=essai&url=https://suivi.example/points'");
        }
        ServeurSuivi serveur = new ServeurSuivi(System.getProperties());
        serveur.demarrer();
        try {
            Telephone tel = new Telephone(Instant.now().toEpochMilli());
            tel.autoriser = !"non".equals(System.getProperty("autoriser"));
            tel.ouvrir(lien);

            int reste = Integer.getInteger("minutes", 5) * 60;
            for (String position : System.getProperty("positions", "").split(";")) {
                if (position.isBlank()) continue;
                String[] v = position.split(",");
                Location lieu = Telephone.lieu(Double.parseDouble(v[0].trim()), Double.parseDouble(v[1].trim()));
                if (v.length > 2) lieu.setAccuracy(Float.parseFloat(v[2].trim()));
                Telephone.journal("position GPS : " + position.trim());
                shadowOf(tel.lm).simulateLocation(lieu);
                // One interval, as the app reads it each second (a reply may change it meanwhile).
                for (int s = 0; s < Math.max(30, tel.prefs.getInt("intervalle", 60)); s++, reste--) tel.attendre(1);
            }
            tel.attendre(Math.max(0, reste));

            Notification notification = shadowOf(tel.nm).getNotification(7301);
            if (notification != null) {
                Telephone.journal("toucher la notification");
                notification.contentIntent.send();
                tel.observer();
                tel.ouvrir(tel.ecrans.get(tel.ecrans.size() - 1));
            }
            Telephone.journal("préférences « suivi » : " + new TreeMap<>(tel.prefs.getAll()));
        } finally {
            serveur.arreter();
        }
    }
}
