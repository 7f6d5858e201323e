/*
 * Foreground location tracker that queues points in the preferences and posts them in batches. A
 * main-thread handler runs the tic loop. Each pass tops up the queue with the last known fix when
 * updates have gone quiet, then sends up to 200 points on a single background thread. The result
 * comes back to the main thread, where the queue is trimmed and the server's reply sets the token,
 * interval, wait and pause state. In pause the GPS is off, the wake lock is released, and tic runs
 * every wait seconds while an alarm through RelanceReceiver wakes the service. ajouter, envoyer
 * and retirer each read, change and rewrite the same preference string under the object's monitor.
 */
package online.gartara.app;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Service de premier plan : collecte les positions, les met en file dans
 * les préférences, les envoie en lot au serveur (Bearer) et se met en pause
 * ou reprend selon la réponse (en_service / attente). En pause, une alarme
 * réveille le service pour la vérification suivante.
 */
public class SuiviService extends Service implements LocationListener {

    /**
     * Preference file name shared with SuiviActivity and the static relancer; it is also reused as
     * the notification channel id.
     */
    static final String PREFS = "suivi";
    static final String ACTION_VERIFIER = "online.gartara.app.VERIFIER";
    private static final String CANAL = PREFS;
    /**
     * Used by both startForeground and majNotification, so text updates replace the foreground
     * notification instead of adding a second one.
     */
    private static final int NOTIF = 7301;
    /**
     * Cap on queued points. At one point per 60 s, 500 points cover about 8.3 hours without
     * network.
     */
    private static final int MAX_FILE = 500;

    /** Référence au service en cours, pour le réveiller depuis l'alarme de relance. */
    static volatile SuiviService enMarche;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService reseau = Executors.newSingleThreadExecutor();
    private LocationManager lm;
    private PowerManager.WakeLock eveil;
    /**
     * Keeps uploads from overlapping. It is set before the task goes to the executor and cleared
     * on the main thread once the result is handled.
     */
    private volatile boolean envoiEnCours = false;
    /**
     * Wall-clock time of the last queued point, in ms. It throttles incoming fixes and tells tic
     * when to add the last known fix.
     */
    private long dernierPoint = 0;
    /**
     * Written on the network thread after any HTTP response. While it is under 10 minutes old,
     * envoyer skips empty batches.
     */
    private volatile long dernierContact = 0;
    /**
     * Sent points still at the head of the queue: the batch size when the batch is taken, less
     * each point that the cap trims from the head while the upload is in flight.
     */
    private int envoyesEnTete = 0;

    // Mode pause : hors des heures de service, on coupe le GPS, on relâche
    // l'éveil, et une alarme réveille le service.
    private boolean enPause = false;
    /**
     * Reset on each successful JSON reply, with a floor of 120. It sets both the paused tic delay
     * and the alarm time.
     */
    private int attente = 600; // secondes entre deux vérifications, donné par le serveur

    /** Relance le service (depuis RelanceReceiver ou onTaskRemoved) si un jeton est enregistré. */
    static void relancer(Context contexte, String action) {
        // Without a saved token, onStartCommand would stop the service at once, so it is not
        // started at all.
        SharedPreferences prefs = contexte.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs.getString("jeton", null) == null) {
            return; // aucun jeton : rien à redémarrer
        }
        Intent i = new Intent(contexte, SuiviService.class);
        if (action != null) {
            i.setAction(action);
        }
        try {
            // From API 26 a start from the background must go through startForegroundService. The
            // system can still refuse, which the catch absorbs.
            if (Build.VERSION.SDK_INT >= 26) {
                contexte.startForegroundService(i);
            } else {
                contexte.startService(i);
            }
        } catch (Exception e) {
            // relance refusée par le système
        }
    }

    private int intervalle() {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // Floor of 30 s whatever was stored: a stored 10 yields 30. The default is 60 when nothing
        // is set.
        return Math.max(30, prefs.getInt("intervalle", 60));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        creerCanal();
        Notification notif = notification("Position partagée pendant le service");
        // startForeground is called first in onCreate, as a foreground start requires. From API 29
        // the location service type is declared with it.
        if (Build.VERSION.SDK_INT >= 29) {
            ApiCompat.demarrerPremierPlan(this, NOTIF, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(NOTIF, notif);
        }
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null) {
            eveil = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "gartara:suivi");
            // The lock is not reference-counted, so each timed acquire just re-arms the one lock
            // and a single release frees it.
            eveil.setReferenceCounted(false);
        }
        garderEveille();
        lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        // The instance is published only after the lock and the location manager exist.
        enMarche = this;
    }

    /** Vérification immédiate demandée par RelanceReceiver. */
    void verifierMaintenant() {
        // Posted so tic always runs on the main thread. The 60 s lock keeps the CPU awake through
        // the check and upload while paused. Removing tic before posting it leaves only one
        // pending loop.
        handler.post(() -> {
            if (eveil != null) eveil.acquire(60_000);
            handler.removeCallbacks(tic);
            handler.post(tic);
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int idDemarrage) {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // Covers system restarts (the service is sticky) after a 401 has cleared the token: the
        // service stops instead of looping without credentials.
        if (prefs.getString("jeton", null) == null) {
            arreter();
            return START_NOT_STICKY;
        }
        // While paused the GPS stays off and only the check loop is rescheduled.
        if (!enPause) {
            demarrerGps();
        }
        garderEveille();
        // Removing the pending tic first keeps a single loop, even when onStartCommand runs
        // repeatedly.
        handler.removeCallbacks(tic);
        boolean depuisAlarme = intent != null && ACTION_VERIFIER.equals(intent.getAction());
        if (depuisAlarme && eveil != null) eveil.acquire(60_000);
        // An alarm wake checks after 0.5 s while the 60 s lock holds. A normal start waits 5 s
        // before the first check.
        handler.postDelayed(tic, depuisAlarme ? 500 : 5_000);
        // START_STICKY : Android relance le service s'il est tué
        return START_STICKY;
    }

    /** Demande les mises à jour de position du GPS et du réseau. */
    private void demarrerGps() {
        if (lm == null) return;
        // Without fine location there is nothing to collect, so the whole service stops.
        if (Build.VERSION.SDK_INT >= 23
                && ApiCompat.verifierPermissionService(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            arreter();
            return;
        }
        try {
            // Example: an interval of 60 gives minMs 60000. An update also needs 10 m of movement.
            long minMs = intervalle() * 1000L;
            // Removing first prevents duplicate registrations when this runs again from
            // onStartCommand, reprendre or onProviderEnabled.
            lm.removeUpdates(this);
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, minMs, 10f, this, Looper.getMainLooper());
            }
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minMs, 10f, this, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            arreter();
        }
    }

    /** Dernière position connue : la plus récente entre GPS et réseau. */
    private Location derniereConnue() {
        if (lm == null) return null;
        try {
            Location gps = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location reseau = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (gps == null) return reseau;
            if (reseau == null) return gps;
            // When both fixes have the same time, the GPS fix wins.
            return gps.getTime() >= reseau.getTime() ? gps : reseau;
        } catch (SecurityException e) {
            return null;
        }
    }

    @Override
    public void onLocationChanged(Location lieu) {
        long maintenant = System.currentTimeMillis();
        // Both providers feed this one listener, and this throttle merges them. The 0.8 factor
        // accepts slightly early fixes: at a 60 s interval a fix 48 s after the last point is
        // kept, while one at 40 s is dropped.
        if (maintenant - dernierPoint < intervalle() * 1000L * 0.8) return;
        ajouter(lieu, maintenant);
    }

    private void garderEveille() {
        if (eveil == null) return;
        // While active, each call re-arms the 30-minute lock. In pause the lock is released so the
        // device can sleep until the alarm.
        if (!enPause) {
            // éveil de 30 min, réarmé à chaque appel
            eveil.acquire(30 * 60_000L);
        } else if (eveil.isHeld()) {
            eveil.release();
        }
    }

    /** Hors des heures de service : le GPS s'éteint, l'éveil se relâche, une alarme réveille le service après l'attente. */
    private void mettreEnPause(String message) {
        // Pausing while already paused leaves the GPS off, but still re-arms the alarm with the
        // latest wait and refreshes the message.
        if (!enPause) {
            enPause = true;
            if (lm != null) {
                try { lm.removeUpdates(this); } catch (Exception e) { /* déjà coupé */ }
            }
        }
        garderEveille();
        programmerReveil();
        majNotification(message != null && !message.isEmpty()
            ? "En pause : " + message
            : "En pause hors des heures de service. Reprise automatique.");
    }

    /** Heures de service revenues : le GPS repart. */
    private void reprendre() {
        // Acts only when leaving pause: the alarm is cancelled, the lock re-armed and location
        // requests restored.
        if (!enPause) return;
        enPause = false;
        annulerReveil();
        garderEveille();
        demarrerGps();
    }

    private PendingIntent reveil() {
        Intent i = new Intent(this, RelanceReceiver.class);
        // The fixed request code 1 and the same intent make programmerReveil and annulerReveil
        // refer to one PendingIntent. The cancel therefore matches the scheduled alarm, and
        // rescheduling replaces it.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        return PendingIntent.getBroadcast(this, 1, i, flags);
    }

    private void programmerReveil() {
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (am == null) return;
        // Example: a wait of 600 sets a wall-clock trigger 600000 ms ahead. RTC_WAKEUP wakes the
        // device when it fires.
        long declenchement = System.currentTimeMillis() + attente * 1000L;
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                // From API 23, setAndAllowWhileIdle lets the alarm fire even while the device is
                // idle.
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, declenchement, reveil());
            } else {
                am.set(AlarmManager.RTC_WAKEUP, declenchement, reveil());
            }
        } catch (Exception e) { /* alarme refusée */ }
    }

    private void annulerReveil() {
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (am == null) return;
        try { am.cancel(reveil()); } catch (Exception e) { /* rien à annuler */ }
    }

    @Override
    public void onProviderEnabled(String fournisseur) {
        demarrerGps();
    }

    @Override
    public void onProviderDisabled(String fournisseur) {
        // Only the notification changes: queued points are kept, and updates resume through
        // onProviderEnabled.
        majNotification("GPS désactivé : rallumez la localisation du téléphone");
    }

    @Override
    public void onStatusChanged(String fournisseur, int statut, Bundle extras) {}

    /**
     * Appends one point and drops the oldest beyond MAX_FILE: with 500 queued, a new point pushes
     * out index 0. The t field is the local clock at queuing time, not the fix time.
     */
    private synchronized void ajouter(Location lieu, long maintenant) {
        dernierPoint = maintenant;
        try {
            SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
            // A missing queue starts as an empty array.
            JSONArray file = new JSONArray(prefs.getString("file", "[]"));
            JSONObject pt = new JSONObject();
            pt.put("lat", lieu.getLatitude());
            pt.put("lng", lieu.getLongitude());
            // Accuracy is rounded to whole metres and left out when the fix has none.
            if (lieu.hasAccuracy()) pt.put("precision", Math.round(lieu.getAccuracy()));
            pt.put("t", maintenant);
            file.put(pt);
            while (file.length() > MAX_FILE) {
                file.remove(0);
                if (envoyesEnTete > 0) envoyesEnTete--;
            }
            prefs.edit().putString("file", file.toString()).apply();
        } catch (Exception e) {
            // file illisible : le point est ignoré
        }
    }

    /** Boucle : complète la file si besoin, envoie, puis se reprogramme. */
    private final Runnable tic = new Runnable() {
        @Override
        public void run() {
            // Example: at a 60 s interval, the last known fix is queued when nothing was added for
            // over 120 s. In pause no point is added.
            if (!enPause
                    && (System.currentTimeMillis() - dernierPoint) > intervalle() * 2_000L) {
                // aucun point depuis deux intervalles : on ajoute la dernière position connue
                Location courante = derniereConnue();
                if (courante != null) {
                    ajouter(courante, System.currentTimeMillis());
                }
            }
            // envoyer returns at once while an upload is in flight, so that batch waits for a
            // later pass. The loop itself keeps running until arreter or onDestroy remove its
            // callback.
            envoyer();
            // en pause on vérifie toutes les « attente » secondes ; en service, à l'intervalle demandé
            handler.postDelayed(this, (enPause ? attente : intervalle()) * 1000L);
        }
    };

    private void envoyer() {
        // Guarded by the flag, so at most one request is outstanding. Missing credentials stop the
        // service.
        if (envoiEnCours) return;
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        String jeton = prefs.getString("jeton", null);
        String url = prefs.getString("url", null);
        if (jeton == null || url == null) {
            arreter();
            return;
        }

        final JSONArray lot;
        final String corps;
        synchronized (this) {
            String contenu = prefs.getString("file", "[]");
            try {
                JSONArray file = new JSONArray(contenu);
                // File vide, pas en pause et contact serveur récent : rien à envoyer.
                if (file.length() == 0 && !enPause
                        && System.currentTimeMillis() - dernierContact < 10 * 60_000L) {
                    return;
                }
                // Reached with an empty queue while paused, or after 10 minutes without contact.
                // An empty points array is then posted anyway, so the reply can still update the
                // pause state, wait and token.
                lot = new JSONArray();
                // Takes at most the 200 oldest points. envoyesEnTete records how many to drop on
                // success, because points added meanwhile stay behind them.
                int n = Math.min(200, file.length());
                for (int i = 0; i < n; i++) lot.put(file.get(i));
                envoyesEnTete = lot.length();
                corps = new JSONObject().put("points", lot).toString();
            } catch (Exception e) {
                // An unreadable queue is wiped so later passes do not keep failing on it.
                prefs.edit().putString("file", "[]").apply();
                return;
            }
        }

        // The values the lambda uses were frozen as finals above, so the network thread never
        // reads the queue itself.
        envoiEnCours = true;
        reseau.execute(() -> {
            int code = 0;
            String reponse = "";
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(url).openConnection();
                c.setRequestMethod("POST");
                c.setConnectTimeout(15_000);
                c.setReadTimeout(20_000);
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                c.setRequestProperty("Accept", "application/json");
                c.setRequestProperty("Authorization", "Bearer " + jeton);
                try (OutputStream os = c.getOutputStream()) {
                    os.write(corps.getBytes(StandardCharsets.UTF_8));
                }
                int recu = c.getResponseCode();
                // Recorded for any status, errors included, because the server was reached.
                dernierContact = System.currentTimeMillis();
                // Error statuses expose their body through getErrorStream, which may return null.
                InputStream is = recu < 400 ? c.getInputStream() : c.getErrorStream();
                if (is != null) {
                    ByteArrayOutputStream sortie = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int lu;
                    // Reading stops once 64 KiB are buffered, so a large reply is cut near that
                    // size (at most one extra 4096-byte chunk).
                    while ((lu = is.read(buf)) > 0 && sortie.size() < 65_536) {
                        sortie.write(buf, 0, lu);
                    }
                    is.close();
                    reponse = sortie.toString("UTF-8");
                }
                // code retenu seulement si la réponse a été lue en entier
                code = recu;
            } catch (Exception e) {
                // réseau indisponible : les points restent en file pour le prochain tour
            } finally {
                if (c != null) c.disconnect();
            }
            // code stays 0 when any step threw, which lands in the offline branch below.
            int codeFinal = code;
            String reponseFinale = reponse;
            // The result is handled on the main thread, where the pause state, timers and
            // notification are changed.
            handler.post(() -> {
                envoiEnCours = false;
                if (codeFinal >= 200 && codeFinal < 300) {
                    // Removes the sent points still at the head, keeping points queued during the
                    // request.
                    retirer(envoyesEnTete);
                    JSONObject rep = null;
                    try {
                        rep = new JSONObject(reponseFinale);
                    } catch (Exception ignore) { /* réponse non JSON */ }
                    if (rep != null) {
                        // A non-empty value replaces the token for all later requests.
                        String rotation = rep.optString("nouveau_jeton", "");
                        if (!rotation.isEmpty()) {
                            prefs.edit().putString("jeton", rotation).apply();
                        }
                        if (rep.has("intervalle")) {
                            int avant = intervalle();
                            prefs.edit().putInt("intervalle", Math.max(30, rep.optInt("intervalle", 60))).apply();
                            // A new interval re-registers the location requests with its minimum time.
                            if (!enPause && intervalle() != avant) demarrerGps();
                        }
                        // Floor of 120 s; a reply without the field resets the wait to 600.
                        attente = Math.max(120, rep.optInt("attente", 600));
                    }
                    // A reply without en_service, or a body that is not JSON, counts as in service
                    // and resumes tracking.
                    if (rep != null && !rep.optBoolean("en_service", true)) {
                        // Hors des heures de service : pause jusqu'au réveil.
                        mettreEnPause(rep.optString("message", ""));
                    } else {
                        reprendre();
                        garderEveille();
                        majNotification("Position partagée pendant le service");
                    }
                } else if (codeFinal == 401) {
                    // Token and queue are dropped. Since relancer and onStartCommand both need a
                    // token, the service stays stopped until a new link is opened.
                    prefs.edit().remove("jeton").putString("file", "[]").apply();
                    arreter();
                } else if (codeFinal == 403) {
                    // accès refusé : même traitement qu'une réponse « hors service »
                    mettreEnPause("");
                } else if (codeFinal == 422) {
                    retirer(envoyesEnTete); // lot refusé : inutile de le réenvoyer
                } else {
                    // Any other status, including 0 after an exception, keeps the queue; the next
                    // tic retries.
                    majNotification("Hors réseau : positions gardées, envoi dès le retour du réseau");
                }
            });
        });
    }

    /**
     * Example: with 250 queued and nombre 200, the last 50 remain. If nombre exceeds the length,
     * the queue becomes empty.
     */
    private synchronized void retirer(int nombre) {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        try {
            JSONArray file = new JSONArray(prefs.getString("file", "[]"));
            JSONArray reste = new JSONArray();
            for (int i = nombre; i < file.length(); i++) reste.put(file.get(i));
            prefs.edit().putString("file", reste.toString()).apply();
        } catch (Exception e) {
            prefs.edit().putString("file", "[]").apply();
        }
    }

    /**
     * Tears down the loop, alarm, location requests, lock and foreground notification, in that
     * order, before stopping.
     */
    private void arreter() {
        handler.removeCallbacks(tic);
        annulerReveil();
        if (lm != null) {
            try {
                lm.removeUpdates(this);
            } catch (Exception e) { /* rien à couper */ }
        }
        if (eveil != null && eveil.isHeld()) eveil.release();
        if (Build.VERSION.SDK_INT >= 24) {
            ApiCompat.arreterPremierPlan(this, STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
        stopSelf();
    }

    /**
     * relancer is called with no action, so onStartCommand waits 5 s before its first check.
     */
    @Override
    public void onTaskRemoved(Intent retrait) {
        // Tâche retirée des récents : relance du service.
        relancer(getApplicationContext(), null);
        super.onTaskRemoved(retrait);
    }

    @Override
    public void onDestroy() {
        // The comparison avoids clearing a reference that a newer instance has already set.
        if (enMarche == this) enMarche = null;
        handler.removeCallbacks(tic);
        if (lm != null) {
            try {
                lm.removeUpdates(this);
            } catch (Exception e) { /* déjà coupé */ }
        }
        if (eveil != null && eveil.isHeld()) eveil.release();
        // shutdown lets an upload already running finish but accepts no new task.
        reseau.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intention) {
        // The service is only started, never bound.
        return null;
    }

    private void creerCanal() {
        // Low importance shows the notification without sound. Creating a channel with the same id
        // again does not duplicate it, so calling this on every creation is harmless.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel canal = ApiCompat.nouveauCanal(CANAL, "Localisation pendant le service",
                NotificationManager.IMPORTANCE_LOW);
            canal.setDescription("Affichée tant que votre position est partagée avec Nova Services");
            NotificationManager nm = (NotificationManager) ApiCompat.serviceSysteme(this, NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(canal);
        }
    }

    private Notification notification(String texte) {
        // Le tap ouvre le tableau de bord.
        Intent ouvrir = new Intent(Intent.ACTION_VIEW, Uri.parse("https://suivi.example/tableau-de-bord"));
        // setPackage limits the view intent to this app's own activities.
        ouvrir.setPackage(getPackageName());
        int flags = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;
        PendingIntent pi = PendingIntent.getActivity(this, 0, ouvrir, flags);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            b = ApiCompat.creerBuilder(this, CANAL);
        } else {
            b = new Notification.Builder(this);
        }
        // Ongoing, so the user cannot swipe the notification away while tracking runs.
        b.setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("Nova Services")
            .setContentText(texte)
            .setOngoing(true)
            .setContentIntent(pi);
        return b.build();
    }

    private void majNotification(String texte) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Posting under NOTIF replaces the text of the foreground notification.
        if (nm != null) nm.notify(NOTIF, notification(texte));
    }
}
