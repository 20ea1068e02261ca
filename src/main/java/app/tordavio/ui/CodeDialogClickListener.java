/*
 * Handles a tap in a language dialog by closing the dialog, looking up the tapped item's code and
 * applying it to the player with setLanguage, passing true.
 */
package app.tordavio.ui;

import android.content.DialogInterface;

import app.tordavio.PlayerActivity;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public final class CodeDialogClickListener implements DialogInterface.OnClickListener {

    public final PlayerActivity activity;

    /**
     * Entries are Strings in the same order as the dialog items, because the tapped index is used
     * directly as a list index.
     */
    public final ArrayList codes;
    public CodeDialogClickListener(PlayerActivity playerActivity, ArrayList arrayList) {
        this.activity = playerActivity;
        this.codes = arrayList;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        PlayerActivity playerActivity = this.activity;
        Intrinsics.checkNotNullParameter(playerActivity, "this$0");
        ArrayList arrayList = this.codes;
        Intrinsics.checkNotNullParameter(arrayList, "$codes");
        dialog.dismiss();
        // which must be a valid index into codes, otherwise get throws IndexOutOfBoundsException.
        Object code = arrayList.get(which);
        Intrinsics.checkNotNullExpressionValue(code, "get(...)");
        playerActivity.setLanguage((String) code, true);
    }
}
