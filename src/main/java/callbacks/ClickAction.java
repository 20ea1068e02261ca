/*
 * Button handler whose target screen and action are chosen by kind. The cast to SetupActivity is
 * done only for the kind it handles.
 */
package callbacks;

import android.view.View;

import app.tordavio.SetupActivity;

/**
 * Click listener shared by several screens; kind selects the action run on target. Kind 6 is the
 * setup screen's Skip/Done button, which acts like Back.
 */
public final class ClickAction implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ClickAction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        // Other kinds ignore the click.
        if (this.kind == 6) {
            ((SetupActivity) this.target).onBackPressed();
        }
    }
}
