/*
 * Runs two database maintenance statements, SHUTDOWN DEFRAG and then SHUTDOWN COMPACT, each on a
 * connection obtained from ServiceFactory. Each statement has its own try block, so if the first
 * fails, its exception is printed and the second is still attempted.
 */
package org.zenvevex.neshan.services;

import android.app.IntentService;
import android.content.Intent;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.zenvevex.neshan.tools.database.ServiceFactory;

public class ImproveDataBaseService extends IntentService {


    public ImproveDataBaseService() {
        super("ImproveDataBase");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        try {
            Connection conn = ServiceFactory.getConnection(this.getBaseContext());
            PreparedStatement ps = conn.prepareStatement("SHUTDOWN DEFRAG");
            ps.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Connection conn = ServiceFactory.getConnection(this.getBaseContext());
            PreparedStatement ps = conn.prepareStatement("SHUTDOWN COMPACT");
            ps.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
