/*
 * Handles a tap in a single-choice dialog by treating the tapped index as a position in a list
 * shown in the same order. Kind 0 indexes MainActivity's categories and switches to that category.
 * Any other kind indexes the supported language codes for SettingsActivity.
 */
package app.tordavio.ui;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

import app.tordavio.MainActivity;
import app.tordavio.SettingsActivity;

import java.util.List;
import java.util.Objects;

public final class DialogChoiceListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final AppCompatActivity owner;

    public DialogChoiceListener(AppCompatActivity owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dlg, int which) {
        switch (this.kind) {
            case 0: {
                MainActivity host = (MainActivity) owner;
                dlg.dismiss();
                host.setCategory(((Scope) host.categories.get(which)).key);
                return;
            }
            default: {
                Activity page = (SettingsActivity) owner;
                dlg.dismiss();
                List codes = LocaleHelper.SUPPORTED_LANGUAGE_CODES;
                // A language is stored under ui_language only when it differs from the saved one,
                // and the activity is then recreated so the new choice can take effect.
                if (!Objects.equals(codes.get(which), LocaleHelper.getSavedLanguage(page))) {
                    String picked = (String) codes.get(which);
                    ChannelStore.getPrefs(page).edit().putString("ui_language", picked).apply();
                    page.recreate();
                }
                return;
            }
        }
    }
}
