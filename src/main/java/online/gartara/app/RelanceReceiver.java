/*
 * Handles the broadcast fired by the service's pause alarm. A running instance, reached through
 * its static reference, is asked to check at once; if there is none, the service is started again
 * with the check action.
 */
package online.gartara.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Réveil par l'alarme du service de suivi : si le service tourne, on lui
 * demande une vérification immédiate ; sinon on le relance.
 */
public class RelanceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context contexte, Intent intention) {
        SuiviService service = SuiviService.enMarche;
        if (service != null) {
            service.verifierMaintenant();
        } else {
            SuiviService.relancer(contexte, SuiviService.ACTION_VERIFIER);
        }
    }
}
