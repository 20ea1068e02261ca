package app.tordavio.ui;

import android.content.DialogInterface;

import app.tordavio.PlayerActivity;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

public final class CodeDialogClickListener implements DialogInterface.OnClickListener {

    public final PlayerActivity activity;

    public final ArrayList codes;
    public CodeDialogClickListener(PlayerActivity playerActivity, ArrayList arrayList) {
        this.activity = playerActivity;
        this.codes = arrayList;
    }

    /**
     * The clicked index maps directly into codes, so the list must be in the order the dialog
     * shows. The dialog closes before the language switch.
     */
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        List list = PlayerActivity.channels;
        PlayerActivity playerActivity = this.activity;
        Intrinsics.checkNotNullParameter(playerActivity, "this$0");
        ArrayList arrayList = this.codes;
        Intrinsics.checkNotNullParameter(arrayList, "$codes");
        dialogInterface.dismiss();
        Object obj = arrayList.get(i);
        Intrinsics.checkNotNullExpressionValue(obj, "get(...)");
        playerActivity.setLanguage((String) obj, true);
    }
}
