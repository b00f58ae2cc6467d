/*
 * Maintains the rows that link layers to categories: delete removes one pair, and insert adds one
 * with optional start and end dates. Category2 holds a row parsed from JSON, and insert builds its
 * column list and placeholders from whichever dates are present.
 */
package org.zenvevex.neshan.data.dao;

import android.content.Context;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.json.JSONObject;
import org.zenvevex.neshan.tools.database.ServiceFactory;

public class LayerCategoryDao implements Dao {
  private final Connection connection;

  public LayerCategoryDao(Context context) {
    this.connection = ServiceFactory.getConnection(context);
  }

  /**
   * Both ids must match, so only that one pair is removed.
   */
  public void delete(int layerId,int categoryId) throws SQLException {
    PreparedStatement statement = connection
        .prepareStatement("DELETE FROM LAYERS_CATEGORIES WHERE LAYER_ID=? and CATEGORY_ID=?");
    statement.setInt(1, layerId);
    statement.setInt(2, categoryId);
    statement.execute();
    statement.close();
  }


  public void insert(
     Category2 category) throws SQLException {
    // Missing dates arrive as the string "null" and are left out of the statement
    String request2 = "insert INTO LAYERS_CATEGORIES (LAYER_ID,CATEGORY_ID,`ORDER`";
    // The same two checks run three times, for columns, placeholders and bindings, which keeps
    // their counts aligned; with only an end date the SQL becomes
    // (LAYER_ID,CATEGORY_ID,`ORDER`,END_DATE) VALUES (?,?,?,?).
    if(!category.getStartDate().equals("null")){request2 += ",START_DATE";}
    if(!category.getEndDate().equals("null")){request2 += ",END_DATE";}
    request2 += ") VALUES (?,?,?";
    if(!category.getStartDate().equals("null")){request2 += ",?";}
    if(!category.getEndDate().equals("null")){request2 += ",?";}
    request2+=")";

    PreparedStatement statement = connection
        .prepareStatement(request2);
    statement.setInt(1, category.getLayerId());
    statement.setInt(2, category.getCategoryId());
    statement.setInt(3, category.getOrder());
    // index moves past the start date only when one is bound, so the end date lands on 5 when both
    // dates are present and on 4 when only the end date is.
    int index = 4;
    if(!category.getStartDate().equals("null")){
      statement.setString(index++,category.getStartDate());
    }
    if(!category.getEndDate().equals("null")){
      statement.setString(index,category.getEndDate());
    }

    statement.execute();
    statement.close();
  }
  /**
   * One layer-category row as the server sends it; fields that fromJson does not reach keep 0 or
   * null.
   */
  public static class Category2 {


    private int layerId;
    private int categoryId;
    private int order;
    private String startDate;
    private String endDate;


    /**
     * Parsing stops at the first missing or mistyped key and returns the partly filled object. On
     * Android's org.json, getString turns a JSON null into the text null, which is what insert
     * tests for.
     */
    public static Category2 fromJson(JSONObject jsonObject) {
      Category2 category = new Category2();
      try {
        category.setLayerId(jsonObject.getInt("layer_id"));
        category.setCategoryId(jsonObject.getInt("category_id"));
        category.setOrder(jsonObject.getInt("order"));
        category.setStartDate(jsonObject.getString("start_date"));
        category.setEndDate(jsonObject.getString("end_date"));
      } catch (Exception e) {
        e.printStackTrace();
      }
      return category;
    }

    @Override
    public String toString() {
      return "Category{" +
              "layerId=" + layerId +
              ", categoryId=" + categoryId +
              ", order=" + order +
              ", startDate='" + startDate + '\'' +
              ", endDate='" + endDate + '\'' +
              '}';
    }

    public int getLayerId() {
      return layerId;
    }

    public void setLayerId(int layerId) {
      this.layerId = layerId;
    }

    public int getCategoryId() {
      return categoryId;
    }

    public void setCategoryId(int categoryId) {
      this.categoryId = categoryId;
    }

    public int getOrder() {
      return order;
    }

    public void setOrder(int order) {
      this.order = order;
    }

    public String getStartDate() {
      return startDate;
    }

    public void setStartDate(String startDate) {
      this.startDate = startDate;
    }

    public String getEndDate() {
      return endDate;
    }

    public void setEndDate(String endDate) {
      this.endDate = endDate;
    }
  }

}
