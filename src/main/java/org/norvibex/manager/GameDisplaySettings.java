/*
 * Keeps two display options, widescreen and high refresh in races, in the private "launcher"
 * shared preferences, and supplies localized texts for a settings screen. read builds an immutable
 * snapshot in which each unset option defaults to false. save writes the snapshot's two values
 * back in one edit. Labels maps a language code to one of five fixed label sets.
 */
package org.norvibex.manager;

import android.content.Context;
import android.content.SharedPreferences;

final class GameDisplaySettings {
    /**
     * These keys are shared by read and save. Renaming one hides earlier saved values, and read
     * then falls back to false.
     */
    static final String WIDE = "wide_display";
    static final String HIGH_REFRESH = "race_120_hz";

    final boolean wide, highRefresh;
    GameDisplaySettings(boolean wide, boolean highRefresh) {
        this.wide = wide; this.highRefresh = highRefresh;
    }
    static SharedPreferences preferences(Context context) {
        // Both read and save go through here, so they always use the same preferences file.
        return context.getSharedPreferences("launcher", Context.MODE_PRIVATE);
    }
    static GameDisplaySettings read(Context context) {
        SharedPreferences preferences = preferences(context);
        return new GameDisplaySettings(
                preferences.getBoolean(WIDE, false),
                preferences.getBoolean(HIGH_REFRESH, false));
    }
    void save(Context context) {
        // Both values go into a single editor, so they are stored together. apply queues the disk
        // write in the background and reports no failure.
        preferences(context).edit()
                .putBoolean(WIDE, wide)
                .putBoolean(HIGH_REFRESH, highRefresh)
                .apply();
    }

    /**
     * Each constant holds nine texts in constructor order. deferred is shown when changes wait for
     * the next launch, and immediate when the game restarts at once.
     */
    enum Labels {
        EN("Display", "Display settings", "Widescreen", "120 FPS in races",
                "Apply and restart", "Save", "Cancel",
                "Changes apply at the next launch. You can resume this race.",
                "The game restarts with these settings."),
        FR("Affichage", "Réglages d’affichage", "Écran large", "120 FPS en course",
                "Appliquer et redémarrer", "Enregistrer", "Annuler",
                "Les réglages s’appliqueront au prochain lancement. Vous pouvez reprendre la course.",
                "Le jeu redémarre avec ces réglages."),
        DE("Anzeige", "Anzeigeeinstellungen", "Breitbild", "120 FPS im Rennen",
                "Anwenden und neu starten", "Speichern", "Abbrechen",
                "Die Einstellungen gelten beim nächsten Start. Du kannst das Rennen fortsetzen.",
                "Das Spiel startet mit diesen Einstellungen neu."),
        ES("Pantalla", "Ajustes de pantalla", "Pantalla ancha", "120 FPS en carrera",
                "Aplicar y reiniciar", "Guardar", "Cancelar",
                "Los cambios se aplicarán al volver a abrir el juego. Puedes continuar la carrera.",
                "El juego se reinicia con estos ajustes."),
        IT("Schermo", "Impostazioni schermo", "Schermo ampio", "120 FPS in gara",
                "Applica e riavvia", "Salva", "Annulla",
                "Le modifiche saranno attive al prossimo avvio. Puoi riprendere la gara.",
                "Il gioco si riavvia con queste impostazioni.");

        final String menu, title, wide, highRefresh, restart, save, cancel, deferred, immediate;
        Labels(String menu, String title, String wide, String highRefresh, String restart,
               String save, String cancel, String deferred, String immediate) {
            this.menu = menu; this.title = title; this.wide = wide; this.highRefresh = highRefresh;
            this.restart = restart; this.save = save; this.cancel = cancel;
            this.deferred = deferred; this.immediate = immediate;
        }
        /**
         * Matches exact lowercase codes only. A null, region-qualified ("fr-FR") or unknown ("pt")
         * code yields English.
         */
        static Labels forLanguage(String language) {
            if ("fr".equals(language)) return FR;
            if ("de".equals(language)) return DE;
            if ("es".equals(language)) return ES;
            if ("it".equals(language)) return IT;
            return EN;
        }
    }
}
