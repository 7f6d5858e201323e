/*
 * Opens from a custom-scheme link, checks it, and stores the token, upload address, interval and
 * name in the preferences that the tracking service reads. It then asks for runtime location and
 * notification permissions. Once fine location is granted, it starts the service. After that it
 * asks for background location and for the battery exemption, each at most once per install.
 * Permission callbacks chain the steps: the first request leads to demarrer, and the background
 * request leads to demanderBatterie. Every path ends with finish.
 */
package online.gartara.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Activité de démarrage : reçoit le lien de localisation, enregistre le jeton,
 * l'adresse d'envoi et l'intervalle, demande les autorisations, démarre le
 * service de suivi puis se ferme.
 */
public class SuiviActivity extends Activity {

    /**
     * Arbitrary request codes that let onRequestPermissionsResult tell the first permission
     * request from the background-location request.
     */
    private static final int DEMANDE_PERMISSIONS = 41;
    private static final int DEMANDE_FOND = 42;

    @Override
    protected void onCreate(Bundle etat) {
        super.onCreate(etat);
        // When opened without a link, the saved settings are kept and only the permission and
        // start steps run.
        Uri donnees = getIntent() != null ? getIntent().getData() : null;
        if (donnees != null && "gartara".equals(donnees.getScheme())) {
            String jeton = donnees.getQueryParameter("jeton");
            String url = donnees.getQueryParameter("url");
            String intervalle = donnees.getQueryParameter("intervalle");
            // Token and address are stored only when the address begins with the fixed HTTPS
            // prefix. Since only this activity writes the address, the service only ever posts
            // under that prefix. A bad link stores nothing and closes the activity.
            if (jeton != null && url != null && url.startsWith("https://suivi.example/")) {
                SharedPreferences.Editor e = getSharedPreferences(SuiviService.PREFS, MODE_PRIVATE).edit();
                e.putString("jeton", jeton);
                e.putString("url", url);
                int secondes = 60;
                try {
                    // Examples: intervalle=10 is raised to 30 and intervalle=120 stays 120. A
                    // missing value makes parseInt throw, which leaves the default of 60.
                    secondes = Math.max(30, Integer.parseInt(intervalle));
                } catch (Exception ex) {
                    // intervalle absent ou invalide : 60 s
                }
                e.putInt("intervalle", secondes);
                // The name may be null and is stored as given.
                e.putString("nom", donnees.getQueryParameter("nom"));
                e.apply();
            } else {
                Toast.makeText(this, "Lien de localisation invalide.", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        }

        // Below API 23 permissions are granted at install, so the list stays empty and the service
        // starts directly. Coarse location is requested together with fine.
        List<String> manquantes = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= 23) {
            if (ApiCompat.verifierPermissionActivite(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                manquantes.add(Manifest.permission.ACCESS_FINE_LOCATION);
                manquantes.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            if (Build.VERSION.SDK_INT >= 33
                    && ApiCompat.verifierPermissionActivite(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                manquantes.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
        if (!manquantes.isEmpty()) {
            ApiCompat.demanderPermissions(this, manquantes.toArray(new String[0]), DEMANDE_PERMISSIONS);
        } else {
            demarrer();
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] resultats) {
        super.onRequestPermissionsResult(code, permissions, resultats);
        // The background-location answer, granted or not, blocks nothing; the flow moves on to the
        // battery prompt.
        if (code == DEMANDE_FOND) {
            demanderBatterie();
            return;
        }
        boolean autorise = false;
        if (Build.VERSION.SDK_INT >= 23) {
            // Success is judged by re-reading the fine-location state, not the result array. A
            // refused notification permission alone therefore still lets tracking start.
            autorise = ApiCompat.verifierPermissionActivite(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
        if (autorise) {
            demarrer();
        } else {
            Toast.makeText(this,
                "Sans l'autorisation de localisation, votre position ne peut pas être partagée.",
                Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void demarrer() {
        Intent service = new Intent(this, SuiviService.class);
        // From API 26 the start must be a foreground start; the service calls startForeground in
        // its own onCreate.
        if (Build.VERSION.SDK_INT >= 26) {
            ApiCompat.demarrerService(this, service);
        } else {
            startService(service);
        }
        Toast.makeText(this,
            "Localisation activée : elle s'arrête le soir et reprend seule chaque matin de service.",
            Toast.LENGTH_LONG).show();

        // Demande une seule fois l'autorisation de position en arrière-plan.
        SharedPreferences prefs = getSharedPreferences(SuiviService.PREFS, MODE_PRIVATE);
        // The flag is saved before asking, so a refusal is never asked again on later link opens.
        if (Build.VERSION.SDK_INT >= 29
                && !prefs.getBoolean("fond_demande", false)
                && ApiCompat.verifierPermissionActivite(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            prefs.edit().putBoolean("fond_demande", true).apply();
            Toast.makeText(this, "Choisissez « Toujours autoriser » pour la position de Nova Services.", Toast.LENGTH_LONG).show();
            ApiCompat.demanderPermissions(this,
                new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, DEMANDE_FOND);
            return; // demanderBatterie() est enchaînée depuis onRequestPermissionsResult
        }
        demanderBatterie();
    }

    /** Propose une fois d'exempter l'application de l'optimisation batterie. */
    private void demanderBatterie() {
        SharedPreferences prefs = getSharedPreferences(SuiviService.PREFS, MODE_PRIVATE);
        // Below API 23 there is no battery optimization to exempt from. The flag limits the prompt
        // to a single attempt, even when the user declines.
        if (Build.VERSION.SDK_INT < 23 || prefs.getBoolean("batterie_demandee", false)) {
            finish();
            return;
        }
        prefs.edit().putBoolean("batterie_demandee", true).apply();
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // An app that is already exempt gets no settings screen.
        if (pm == null || pm.isIgnoringBatteryOptimizations(getPackageName())) {
            finish();
            return;
        }
        try {
            Intent autoriser = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            autoriser.setData(Uri.parse("package:" + getPackageName()));
            startActivity(autoriser);
        } catch (Exception e) {
            // écran de réglage indisponible : rien à faire
        }
        // The activity closes here whether or not the settings screen could be opened.
        finish();
    }
}
