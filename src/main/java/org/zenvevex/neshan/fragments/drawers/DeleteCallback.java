/*
 * Retrofit callback for the delete request sent in followings mode: any server answer, whatever
 * its status, or a failed call ends in DeleteClickListener.finishRequest, which hides loading and
 * reloads.
 */
package org.zenvevex.neshan.fragments.drawers;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class DeleteCallback implements Callback<Void> {
    final DeleteClickListener listener;

    DeleteCallback(DeleteClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResponse(Call<Void> call, Response<Void> response) {
        listener.finishRequest();
    }

    @Override
    public void onFailure(Call<Void> call, Throwable t) {
        t.printStackTrace();
        listener.finishRequest();
    }
}
