/*
 * Thin wrappers, one platform call each, for methods added in API 23, 24, 26 or 29. Callers gate
 * every use on Build.VERSION.SDK_INT, so older devices never reach them. Each wrapper takes the
 * concrete activity or service its call belongs to and returns the platform's result unchanged.
 */
package online.gartara.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Appels aux API Android récentes, regroupés ici et appelés seulement
 * derrière un test de Build.VERSION.SDK_INT.
 */
public final class ApiCompat {
    private ApiCompat() {}

    public static int verifierPermissionActivite(SuiviActivity activite, String permission) {
        return activite.checkSelfPermission(permission);
    }

    public static int verifierPermissionService(SuiviService service, String permission) {
        return service.checkSelfPermission(permission);
    }

    public static Notification.Builder creerBuilder(Context contexte, String canalId) {
        return new Notification.Builder(contexte, canalId);
    }

    public static NotificationChannel nouveauCanal(String id, CharSequence nom, int importance) {
        return new NotificationChannel(id, nom, importance);
    }

    public static ComponentName demarrerService(SuiviActivity activite, Intent service) {
        return activite.startForegroundService(service);
    }

    public static Object serviceSysteme(SuiviService service, Class<?> classe) {
        return service.getSystemService(classe);
    }

    public static void demanderPermissions(SuiviActivity activite, String[] permissions, int code) {
        activite.requestPermissions(permissions, code);
    }

    /**
     * The int-mode stopForeground exists from API 24; older versions use the boolean form.
     */
    public static void arreterPremierPlan(SuiviService service, int mode) {
        service.stopForeground(mode);
    }

    /**
     * The three-argument startForeground, which declares a service type, exists from API 29.
     */
    public static void demarrerPremierPlan(SuiviService service, int id, Notification notification, int type) {
        service.startForeground(id, notification, type);
    }
}
