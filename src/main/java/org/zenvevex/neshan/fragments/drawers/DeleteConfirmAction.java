package org.zenvevex.neshan.fragments.drawers;

import org.zenvevex.neshan.handler.OptionDialog;

/**
 * "Confirm" of the delete-player dialog: closes the dialog and deletes the player.
 */
class DeleteConfirmAction extends OptionDialog.DialogAction {
    final DeleteClickListener listener;

    DeleteConfirmAction(DeleteClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        getDialog().dismiss();
        listener.deletePlayer();
    }
}
