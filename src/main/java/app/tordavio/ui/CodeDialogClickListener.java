package app.tordavio.ui;

import android.content.DialogInterface;

import app.tordavio.PlayerActivity;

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
        C1.d_2.e("this$0", playerActivity);
        ArrayList arrayList = this.codes;
        C1.d_2.e("$codes", arrayList);
        dialogInterface.dismiss();
        Object obj = arrayList.get(i);
        C1.d_2.d("get(...)", obj);
        playerActivity.setLanguage((String) obj, true);
    }
}
