/*
 * Runs the database's initialize step directly and then sets the installed flag, so MainActivity
 * launches begin past first-launch setup.
 */
package com.BelriTro.AudioBibleV2;

import com.BelriTro.AudioBibleV2.data.BibleDatabase;

import java.io.IOException;

/** Puts the app in the state that first-launch setup leaves: bundled database copied, installed. */
final class Installed {
    static void database() throws IOException {
        new BibleDatabase(App.getAppContext()).initialize();
        App.getProgressStore().setInstalled(true);
    }
}
