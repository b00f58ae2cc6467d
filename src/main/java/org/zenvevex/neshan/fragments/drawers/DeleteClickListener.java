/*
 * Handles the delete button on one row of the WhereIsFragment list. A click opens a confirmation
 * OptionDialog titled with that row's name. deletePlayer sends deleteWhere in followings mode and
 * deleteConfirm otherwise, each with its own callback, and both callbacks end in finishRequest.
 */
package org.zenvevex.neshan.fragments.drawers;

import android.view.View;

import org.zenvevex.neshan.handler.OptionDialog;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.tools.database.ServiceFactory;

class DeleteClickListener implements View.OnClickListener {
    final WhereIsFragment.PlayerAdapter adapter;
    /**
     * Index into adapter.players fixed when the row was bound; it is read again at click and
     * request time, so it must still point at the same player then.
     */
    final int position;

    DeleteClickListener(WhereIsFragment.PlayerAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        new OptionDialog(adapter.fragment.getActivity(), "حذف " + adapter.players.get(position).name, adapter.fragment.getResources().getString(R.string.areYouSure), null, null,
                new OptionDialog.DialogButton("انصراف", new DeleteCancelAction(this)),
                new OptionDialog.DialogButton("تایید", new DeleteConfirmAction(this)),
                null
        );
    }

    void deletePlayer() {
        adapter.activity.showLoading();
        if (adapter.followings) {
            ServiceFactory.getWhereisService().deleteWhere(adapter.activity.serviceId, adapter.activity.userId, adapter.activity.cityName, adapter.players.get(position).player_id)
                    .enqueue(new DeleteCallback(this));
        } else {
            ServiceFactory.getWhereisService().deleteConfirm(adapter.activity.serviceId, adapter.activity.userId, adapter.activity.cityName, adapter.players.get(position).player_id)
                    .enqueue(new HideCallback(this));
        }
    }

    void finishRequest() {
        adapter.activity.hideLoading();
        // Reload code 1 in followings mode and 0 otherwise, matching the 1 the add flow in
        // WhereIsFragment passes.
        adapter.activity.loadCodeInfo(adapter.followings ? 1 : 0);
    }
}
