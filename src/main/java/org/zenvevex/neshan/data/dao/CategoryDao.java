/*
 * Writes category rows through the shared database connection: insert, update by id and delete by
 * id, each through a prepared statement that is closed after it runs.
 */
package org.zenvevex.neshan.data.dao;

import android.content.Context;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.zenvevex.neshan.tools.database.ServiceFactory;

public class CategoryDao implements Dao {
    private final Connection connection;

    public CategoryDao(Context context) {
        this.connection = ServiceFactory.getConnection(context);
    }

    public void delete(int id) throws SQLException {
        // An id with no matching row deletes nothing and raises no error.
        PreparedStatement statement = connection.prepareStatement("DELETE FROM CATEGORY WHERE id=?");
        statement.setInt(1,id);
        statement.execute();
        statement.close();

    }

    public void update(int id, String name, int order,boolean isMain) throws  SQLException{
        // Numbered ?N placeholders bind by index, so setInt(1, id) fills the WHERE clause even
        // though it comes last in the text; an id with no row updates nothing.
        PreparedStatement statement = connection.prepareStatement("UPDATE CATEGORY SET name=?2,`order`=?3,is_main=?4 WHERE id=?1");
        statement.setInt(1,id);
        statement.setString(2,name);
        statement.setInt(3, order);
        statement.setBoolean(4, isMain);
        statement.execute();
        statement.close();

    }

    public void insert(int id, String name, int order,boolean isMain) throws SQLException {
        PreparedStatement statement = connection.prepareStatement("INSERT INTO CATEGORY (id,name,`order`,is_main) VALUES (?,?,?,?)");
        statement.setInt(1,id);
        statement.setString(2,name);
        statement.setInt(3, order);
        statement.setBoolean(4, isMain);
        statement.execute();
        statement.close();
    }
}
