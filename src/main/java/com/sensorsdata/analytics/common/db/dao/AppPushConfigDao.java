/*
 * Reads and writes rows of the app_push_config table through the query, insert and update helpers
 * inherited from AbstractDao, with each SQL string built by a SqlUtil helper from the column-name
 * constants. Result rows are mapped onto AppPushConfigBean. Each write passes its values from the
 * bean's getters in the same order as the columns named for that statement.
 */
package com.sensorsdata.analytics.common.db.dao;

import com.sensorsdata.analytics.common.db.bean.AppPushConfigBean;
import com.sensorsdata.analytics.common.utils.SqlUtil;

import java.sql.SQLException;
import java.util.List;

public class AppPushConfigDao extends AbstractDao {

  public static final String TABLE_NAME = "app_push_config";

  public static final String COLUMN_ID = "id";
  public static final String COLUMN_PROJECT_ID = "project_id";
  public static final String COLUMN_CNAME = "cname";
  public static final String COLUMN_PUSH_SERVICE = "push_service";
  public static final String COLUMN_APP_KEY = "app_key";
  public static final String COLUMN_APP_SECRET_KEY = "app_secret_key";
  public static final String COLUMN_PROFILE_OF_PUSH_ID = "profile_of_push_id";

  public List<AppPushConfigBean> getAllAppPushConfig() throws SQLException {
    return query(SqlUtil.getSelectAllQuery(TABLE_NAME),
        SqlUtil.createListResultHandler(AppPushConfigBean.class));
  }

  /**
   * COLUMN_ID is the only condition column, so the id argument supplies its single parameter.
   */
  public AppPushConfigBean getAppPushConfigById(int id) throws SQLException {
    return query(SqlUtil.getSelectQuery(TABLE_NAME, "AND", COLUMN_ID),
        SqlUtil.createResultHandler(AppPushConfigBean.class), id);
  }

  /**
   * The id column is left out of the insert list. project_id is set here, but updateAppPushConfig
   * never changes it.
   */
  public Long insertAppPushConfig(AppPushConfigBean appPushConfigBean) throws SQLException {
    return insert(SqlUtil.getInsertQuery(TABLE_NAME, COLUMN_PROJECT_ID, COLUMN_CNAME, COLUMN_PUSH_SERVICE, COLUMN_APP_KEY, COLUMN_APP_SECRET_KEY, COLUMN_PROFILE_OF_PUSH_ID),
        appPushConfigBean.getProjectId(), appPushConfigBean.getCname(), appPushConfigBean.getPushService(), appPushConfigBean.getAppKey(), appPushConfigBean.getAppSecretKey(), appPushConfigBean.getProfileOfPushId());
  }

  /**
   * getId is passed last, after the five SET values in their column order, to fill the id
   * condition.
   */
  public int updateAppPushConfig(AppPushConfigBean appPushConfigBean) throws SQLException {
    return update(SqlUtil.getUpdateByIdQuery(TABLE_NAME, COLUMN_ID, COLUMN_CNAME, COLUMN_PUSH_SERVICE, COLUMN_APP_KEY, COLUMN_APP_SECRET_KEY, COLUMN_PROFILE_OF_PUSH_ID),
        appPushConfigBean.getCname(), appPushConfigBean.getPushService(), appPushConfigBean.getAppKey(), appPushConfigBean.getAppSecretKey(), appPushConfigBean.getProfileOfPushId(), appPushConfigBean.getId());
  }

  /**
   * Deletion runs through the same update helper as edits and returns that helper's int result.
   */
  public int deleteAppPushConfig(int id) throws SQLException {
    return update(SqlUtil.getDeleteByColumnQuery(TABLE_NAME, COLUMN_ID), id);
  }
}
