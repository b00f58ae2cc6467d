package org.zenvevex.neshan.fragments.drawers;

import org.zenvevex.neshan.handler.OptionDialog;

/**
 * "Cancel" of the delete-player dialog: closes the dialog.
 */
class DeleteCancelAction extends OptionDialog.DialogAction {
    final DeleteClickListener listener;

    DeleteCancelAction(DeleteClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        getDialog().dismiss();
    }
}
