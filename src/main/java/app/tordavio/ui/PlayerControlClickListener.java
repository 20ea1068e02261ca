/*
 * Handles clicks on player buttons, with the action fixed at construction. Action 0 toggles the
 * controls and, with them, the overlay. Action 1 closes the player. Actions 2 and 3 step to the
 * previous and next channel, and action 4 opens the language dialog. Any other value toggles the
 * favorite. Every action from 2 upward calls showControls afterwards.
 */
package app.tordavio.ui;

import android.view.View;

import app.tordavio.PlayerActivity;

import kotlin.jvm.internal.Intrinsics;

public final class PlayerControlClickListener implements View.OnClickListener {
    public final int action;
    public final PlayerActivity activity;
    public PlayerControlClickListener(PlayerActivity playerActivity, int i) {

        this.action = i;
        this.activity = playerActivity;
    }

    @Override
    public final void onClick(View view) {

        switch (this.action) {
            case 0:
                PlayerActivity playerActivity = this.activity;
                Intrinsics.checkNotNullParameter(playerActivity, "this$0");

                View view2 = playerActivity.controls;
                if (view2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("controls");
                    throw null;
                }
                if (view2.getVisibility() == View.VISIBLE) {
                    // Removes the pending delayed hide so it cannot fire after the controls were
                    // hidden by hand.
                    playerActivity.handler.removeCallbacks(playerActivity.hideOverlayTask);
                    View view3 = playerActivity.controls;
                    if (view3 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("controls");
                        throw null;
                    }
                    view3.setVisibility(View.GONE);

                    // When keepOverlay is false, the overlay is hidden at once as well.
                    if (!playerActivity.keepOverlay) {
                        // The hide task runs synchronously here rather than being posted.
                        playerActivity.hideOverlayTask.run();
                    }
                } else {
                    View view4 = playerActivity.controls;
                    if (view4 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("controls");
                        throw null;
                    }
                    view4.setVisibility(View.VISIBLE);
                    // Showing the controls also shows the overlay, passing keepOverlay on to
                    // showOverlay.
                    playerActivity.showOverlay(playerActivity.keepOverlay);

                }

                break;
            case 1:
                PlayerActivity playerActivity2 = this.activity;
                Intrinsics.checkNotNullParameter(playerActivity2, "this$0");
                playerActivity2.finish();

                break;
            case 2:
                PlayerActivity playerActivity3 = this.activity;
                Intrinsics.checkNotNullParameter(playerActivity3, "this$0");
                // A delta of -1 moves to the previous channel and 1 moves to the next.
                playerActivity3.changeChannel(-1);
                playerActivity3.showControls();

                break;
            case 3:
                PlayerActivity playerActivity4 = this.activity;
                Intrinsics.checkNotNullParameter(playerActivity4, "this$0");
                playerActivity4.changeChannel(1);
                playerActivity4.showControls();

                break;
            case 4:
                PlayerActivity playerActivity5 = this.activity;
                Intrinsics.checkNotNullParameter(playerActivity5, "this$0");
                playerActivity5.showLanguageDialog();
                playerActivity5.showControls();

                break;
            default:
                PlayerActivity playerActivity6 = this.activity;
                Intrinsics.checkNotNullParameter(playerActivity6, "this$0");

                playerActivity6.toggleFavorite();
                playerActivity6.showControls();
                break;
        }
    }
}
