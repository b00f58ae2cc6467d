/*
 * Base for server-sent commands: a subclass runs its command in execute and may override
 * onDialogOpened to show UI.
 */
package org.zenvevex.neshan.actions;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

public abstract class Action {
  final Context context;

  Action(Context context) {
    this.context = context;
  }

  public abstract void execute();

  public void onDialogOpened(AppCompatActivity activity) {}
}
