package org.zenvevex.neshan.fragments.drawers;

import d.b_2;
import d.d_2;
import d.l;

/**
 * Result of removePlayer is ignored; both outcomes just finish the request and reload.
 */
class HideCallback implements d_2<Void> {
    final DeleteClickListener listener;

    HideCallback(DeleteClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void a(b_2<Void> call, l<Void> response) {
        listener.finishRequest();
    }

    @Override
    public void a(b_2<Void> call, Throwable t) {
        t.printStackTrace();
        listener.finishRequest();
    }
}
