/*
 * Plays the phone's and the user's part around the app's own classes under Robolectric, for the
 * start (Lancement) and the tests: opens intents as the system would, answers permission prompts,
 * starts the services the app asks for, lets the app's clock run (waiting for each upload), fires
 * the alarms that come due, and prints what a person sees: toasts, notification, screens.
 */
package online.gartara.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

class Telephone {
    final Application app = RuntimeEnvironment.getApplication();
    final LocationManager lm = app.getSystemService(LocationManager.class);
    final AlarmManager am = app.getSystemService(AlarmManager.class);
    final NotificationManager nm = app.getSystemService(NotificationManager.class);
    final SharedPreferences prefs = app.getSharedPreferences(SuiviService.PREFS, 0);
    /** The user's answer to every permission prompt. */
    boolean autoriser = true;
    ServiceController<SuiviService> service;
    /** Every screen the app asked the system to open, in order. */
    final List<Intent> ecrans = new ArrayList<>();
    private int demarrages;
    private int toastsVus;
    private String notificationVue;
    private ShadowActivity.PermissionsRequest demandeVue;

    /** Sets the app's clock (which starts near 0 under Robolectric) to the given wall-clock time. */
    Telephone(long maintenant) {
        SystemClock.setCurrentTimeMillis(maintenant);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /** The state a good link leaves: token, address and interval saved, fine location granted. */
    void lienOuvert() {
        prefs.edit().putString("jeton", "essai").putString("url", "https://suivi.example/points")
            .putInt("intervalle", 60).apply();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Starts the service as SuiviActivity does; null when it stopped at once. */
    SuiviService demarrer() {
        app.startForegroundService(new Intent(app, SuiviService.class));
        observer();
        return service == null ? null : service.get();
    }

    JSONArray file() throws Exception {
        return new JSONArray(prefs.getString("file", "[]"));
    }

    /** The text of the service's notification, or null when there is none. */
    String notification() {
        Notification n = shadowOf(nm).getNotification(7301);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TEXT);
    }

    /** A GPS fix taken now. */
    static Location lieu(double lat, double lng) {
        Location lieu = new Location(LocationManager.GPS_PROVIDER);
        lieu.setLatitude(lat);
        lieu.setLongitude(lng);
        lieu.setTime(System.currentTimeMillis());
        lieu.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return lieu;
    }

    static void journal(String ligne) {
        System.out.println("[téléphone] " + ligne);
    }

    /** Opens a link as the browser hands it to the system. */
    Activity ouvrir(String lien) throws Exception {
        return ouvrir(new Intent(Intent.ACTION_VIEW, Uri.parse(lien)).addCategory(Intent.CATEGORY_BROWSABLE));
    }

    /** Starts the activity the system resolves for this intent, then plays the user's part. */
    Activity ouvrir(Intent intention) throws Exception {
        ResolveInfo cible = app.getPackageManager().resolveActivity(intention, 0);
        if (cible == null) {
            journal("aucune activité de l'application pour " + intention.getData());
            return null;
        }
        journal("activité : " + cible.activityInfo.name + " <- " + intention.getData());
        intention.setClassName(app, cible.activityInfo.name);
        Activity activite = Robolectric.buildActivity(
            Class.forName(cible.activityInfo.name).asSubclass(Activity.class), intention).create().get();
        repondre(activite);
        return activite;
    }

    /** Answers the activity's permission prompts, one after the other, as the user. */
    void repondre(Activity activite) {
        observer();
        ShadowActivity.PermissionsRequest demande;
        while ((demande = shadowOf(activite).getLastRequestedPermission()) != null && demande != demandeVue) {
            demandeVue = demande;
            journal("demande : " + String.join(", ", demande.requestedPermissions) + (autoriser ? " -> accordée" : " -> refusée"));
            int[] resultats = new int[demande.requestedPermissions.length];
            if (autoriser) {
                shadowOf(app).grantPermissions(demande.requestedPermissions);
            } else {
                Arrays.fill(resultats, PackageManager.PERMISSION_DENIED);
            }
            // Delivered as the system does, which also lets the activity make its next request.
            Intent reponse = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, demande.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, resultats);
            shadowOf(activite).internalCallDispatchActivityResult("@android:requestPermissions:",
                demande.requestCode, Activity.RESULT_OK, reponse);
            observer();
        }
    }

    /** Lets the app's clock run second by second, as time passes on a phone. */
    void attendre(int secondes) throws Exception {
        for (int s = 0; s < secondes; s++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            finirEnvoi();
            for (ShadowAlarmManager.ScheduledAlarm alarme : shadowOf(am).getScheduledAlarms()) {
                if (alarme.getTriggerAtMs() <= System.currentTimeMillis()) {
                    journal("alarme");
                    shadowOf(am).fireAlarm(alarme);
                }
            }
            observer();
        }
    }

    /** Waits for an upload in flight and hands its result to the main thread. */
    void finirEnvoi() throws Exception {
        Field enCours = SuiviService.class.getDeclaredField("envoiEnCours");
        enCours.setAccessible(true);
        SuiviService s = SuiviService.enMarche;
        while (s != null && enCours.getBoolean(s)) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Does what the system does with the app's requests, and prints what a person sees. */
    void observer() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent demarrage;
        while ((demarrage = shadowOf(app).getNextStartedService()) != null) {
            journal("service démarré : " + demarrage.getComponent().getShortClassName() + " " + demarrage.getAction());
            if (service == null) service = Robolectric.buildService(SuiviService.class, demarrage).create();
            service.withIntent(demarrage).startCommand(0, ++demarrages);
        }
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            journal("service arrêté");
            service.destroy();
            service = null;
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsVus < toasts.size(); toastsVus++) {
            journal("toast : " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsVus)), "text"));
        }
        Intent ecran;
        while ((ecran = shadowOf(app).getNextStartedActivity()) != null) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(ecran.getAction())) continue; // the prompt
            journal("écran : " + ecran.getAction() + " " + ecran.getData()
                + (ecran.getSelector() == null ? "" : " via " + ecran.getSelector().getCategories()));
            ecrans.add(ecran);
        }
        String texte = notification();
        if (texte != null && !texte.equals(notificationVue)) journal("notification : " + texte);
        notificationVue = texte;
    }
}
