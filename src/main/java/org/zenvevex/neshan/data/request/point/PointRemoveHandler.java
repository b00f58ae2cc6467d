package org.zenvevex.neshan.data.request.point;

import android.content.Context;

/**
 * Inherits deletion by point_id from PointDeleteHandler without change.
 */
public class PointRemoveHandler extends PointDeleteHandler {

    /**
     * Instantiates a new PointRemoveHandler
     *
     * @param context Application context
     */
    public PointRemoveHandler(Context context) {
        super(context);
    }

}
