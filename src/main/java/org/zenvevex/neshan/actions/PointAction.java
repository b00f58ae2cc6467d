/*
 * Applies point commands from the server; the only one, PointDeleted, removes the local point with
 * the given server id.
 */
package org.zenvevex.neshan.actions;

import android.content.Context;

import org.json.JSONObject;
import org.zenvevex.neshan.data.dao.PointDao;

public class PointAction extends Action {

  private PointActionType type;
  /**
   * Stays 0 if id is missing; the action name is then not read, so type stays null and execute
   * does nothing.
   */
  private int pointId = 0;

  PointAction(Context context, JSONObject jsonObject) {
    super(context);
    try {
      this.pointId = jsonObject.getInt("id");
      this.type = PointActionType.valueOf(jsonObject.getString("action"));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void execute() {
    if (type == null) {
      return;
    }
    switch (type) {
      case PointDeleted:
        try {
          PointDao pointDao = new PointDao(context);
          pointDao.deleteByServerId(pointId);
        } catch (Exception e) {
          e.printStackTrace();
        }
        break;
    }
  }

  enum PointActionType {
    PointDeleted
  }
}
