/*
 * Subclasses implement apply, which receives one server job's data object and a Dao chosen by the
 * caller; the Context passed at construction stays available to them.
 */
package org.zenvevex.neshan.data.request;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.data.dao.Dao;

public abstract class PackAction
{
    protected final Context context;

    // Constant names are matched against the server's "action" values via valueOf
    public static enum ActionType {AT, A, DT, D, AL, EL, DL, AC
    , EC, DC, ALC, DLC, AM, EM, DM, AML
    , DML, AMS, DMS}

    protected PackAction(Context context)
    {
        this.context = context;
    }


    public abstract void apply(JSONObject jsonObject, Dao dao) throws IOException, JSONException;

}
