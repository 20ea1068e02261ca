/*
 * Toolbar button handler: kind 0 shows a single-choice dialog of the host's categories, and any
 * other kind opens SettingsActivity. The dialog lists items in the same order as host.categories,
 * so DialogChoiceListener can map the tapped index straight back to a Scope.
 */
package app.tordavio.ui;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.tordavio.MainActivity;
import app.tordavio.SettingsActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

public final class ToolbarClickListener implements View.OnClickListener {

    public final int kind;
    public final MainActivity owner;

    public ToolbarClickListener(MainActivity host, int kind) {
        this.kind = kind;
        this.owner = host;
    }

    @Override
    public final void onClick(View v) {
        MainActivity owner = this.owner;
        switch (this.kind) {
            case 0: {
                // When there are no categories, no dialog is shown.
                if (!owner.categories.isEmpty()) {
                    Iterable items = owner.categories;
                    ArrayList buf = new ArrayList<>(owner.categories.size());
                    for (Scope s : (Iterable<Scope>) items) {
                        // Each label is the title followed by the count in parentheses.
                        buf.add(s.title + "   (" + s.count + ")");
                    }
                    String[] labels = (String[]) buf.toArray(new String[0]);
                    AlertDialog.Builder builder = new AlertDialog.Builder(owner);
                    CharSequence[] seqLabels = labels;
                    Iterator it = owner.categories.iterator();
                    int checkedItem = 0;
                    // Finds the index of the selected category to pre-check it. Keys all, news and
                    // sports with news selected give 1; no match gives -1, which leaves nothing
                    // checked.
                    while (true) {
                        if (!it.hasNext()) {
                            checkedItem = -1;
                            break;
                        }
                        if (Objects.equals(((Scope) it.next()).key, owner.selectedCategory)) {
                            break;
                        }
                        checkedItem++;
                    }
                    DialogChoiceListener handler = new DialogChoiceListener(owner, 0);
                    builder.setSingleChoiceItems(seqLabels, checkedItem, handler);
                    builder.create().show();
                }
                return;
            }
            default: {
                owner.startActivity(new Intent(owner, SettingsActivity.class));
                return;
            }
        }
    }
}
