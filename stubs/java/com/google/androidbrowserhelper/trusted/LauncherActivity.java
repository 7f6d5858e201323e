/*
 * Stand-in for androidbrowserhelper's LauncherActivity, the app's web front, which no registry
 * reachable here serves. It does only what the manifest and the notification tap need: it hands
 * the address it was started with, or the manifest's DEFAULT_URL when started from the icon, to
 * the browser, then finishes.
 */
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

public class LauncherActivity extends Activity {
    static final String DEFAULT_URL = "android.support.customtabs.trusted.DEFAULT_URL";

    @Override
    protected void onCreate(Bundle etat) {
        super.onCreate(etat);
        Uri adresse = getIntent().getData();
        if (adresse == null) {
            try {
                adresse = Uri.parse(getPackageManager()
                    .getActivityInfo(getComponentName(), PackageManager.GET_META_DATA)
                    .metaData.getString(DEFAULT_URL));
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // The selector sends the address to the browser app rather than back to this activity.
        Intent navigateur = new Intent(Intent.ACTION_VIEW, adresse);
        navigateur.setSelector(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_BROWSER));
        startActivity(navigateur);
        finish();
    }
}
