/*
 * Retrofit callback for the deleteConfirm request sent outside followings mode; a success, an
 * error status or a failure all end in DeleteClickListener.finishRequest.
 */
package org.zenvevex.neshan.fragments.drawers;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class HideCallback implements Callback<Void> {
    final DeleteClickListener listener;

    HideCallback(DeleteClickListener listener) {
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
