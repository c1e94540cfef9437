/*
 * Reads and writes property_column rows, each tying a property definition and a data type to a
 * column name and an is_query_active flag, and updates property_define and property_history when a
 * property's type or load flag changes. Reads build SELECTs either through SqlUtil helpers with
 * bound parameters or by joining an id set into an IN list. changeProperty is the transactional
 * entry point: it runs changePropertyColumn, updatePropertyType and addHistoryByNewDefine, in that
 * order, on one connection with auto-commit off, then commits. On SQLException it rolls back and
 * rethrows, and it closes the connection in finally whenever one was obtained.
 */
package com.sensorsdata.analytics.common.db.dao;

import com.sensorsdata.analytics.common.DataType;
import com.sensorsdata.analytics.common.db.MetaConnectionPool;
import com.sensorsdata.analytics.common.db.bean.PropertyBean;
import com.sensorsdata.analytics.common.db.bean.PropertyColumnBean;
import com.sensorsdata.analytics.common.utils.SqlUtil;
import com.sensorsdata.analytics.common.utils.StrBuilderPool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.google.common.base.Joiner;

public class PropertyColumnDao extends AbstractDao {

  private final static Logger logger = LoggerFactory.getLogger(AbstractDao.class);

  /**
   * Column name constants used when building SQL; several queries below write the same names as
   * literals instead.
   */
  public static final String TABLE_NAME = "property_column";
  public static final String COLUMN_ID = "id";
  public static final String COLUMN_PROPERTY_DEFINE_ID = "property_define_id";
  public static final String COLUMN_DATA_TYPE = "data_type";
  public static final String COLUMN_COLUMN_NAME = "column_name";
  public static final String COLUMN_IS_QUERY_ACTIVE = "is_query_active";
  public static final String COLUMN_TRUE_LIST = "true_list";
  public static final String COLUMN_UPDATE_TIME = "update_time";
  public static final String COLUMN_TABLE_TYPE = "table_type";

  public List<PropertyColumnBean> getAll() throws SQLException {
    // Returns every row, each mapped to a PropertyColumnBean by SqlUtil's list handler.
    return query("SELECT * FROM "+ TABLE_NAME, SqlUtil.createListResultHandler(PropertyColumnBean.class));
  }

  public List<PropertyColumnBean> getAllPropertyColumnByProjectId() throws SQLException {
    // Selects every active row in the table; no parameter narrows the result.
    String sql = String.format("SELECT * FROM %s WHERE is_query_active = 1", TABLE_NAME);
    return query(sql, SqlUtil.createListResultHandler(PropertyColumnBean.class));
  }

  public int deletePropertyColumnByPropertyDefineId(int id) throws SQLException {
    // Removes all column rows of one definition and returns the number of rows deleted.
    return update("DELETE FROM "+ TABLE_NAME +" WHERE "+ COLUMN_PROPERTY_DEFINE_ID +" = ?", id);
  }

  public List<PropertyColumnBean> getByPropertyIdAndColumnNull(Set<Integer> propertyIds)
      throws SQLException {
    // A null or empty set returns a new list without querying, which also keeps an empty "IN ()"
    // out of the SQL.
    if (CollectionUtils.isEmpty(propertyIds)) {
      return new ArrayList<>();
    }
    // The ids are joined straight into the SQL text, so {3, 7} gives "property_define_id IN (3,7)
    // AND column_name IS NULL".
    String sql = String.format("SELECT * FROM %s WHERE "+ COLUMN_PROPERTY_DEFINE_ID +" IN (%s) AND "+ COLUMN_COLUMN_NAME +" IS NULL",
            TABLE_NAME, Joiner.on(",").join(propertyIds));
    return query(sql, SqlUtil.createListResultHandler(PropertyColumnBean.class));
  }

  public List<PropertyColumnBean> getByPropertyIdAndColumnNotNull(Set<Integer> propertyIds)
      throws SQLException {
    if (CollectionUtils.isEmpty(propertyIds)) {
      return new ArrayList<>();
    }
    // Same as the method above, but keeps only rows that already have a column name.
    String sql = String.format("SELECT * FROM %s WHERE "+ COLUMN_PROPERTY_DEFINE_ID +" IN (%s) AND "+ COLUMN_COLUMN_NAME +" IS NOT NULL",
            TABLE_NAME, Joiner.on(",").join(propertyIds));
    return query(sql, SqlUtil.createListResultHandler(PropertyColumnBean.class));
  }

  public List<PropertyColumnBean> getByPropertyIdSet(Set<Integer> definedIds) throws SQLException {
    // Passing a null connection sends the query through the inherited query path.
    return getByPropertyIdSet(null, definedIds);
  }

  public List<PropertyColumnBean> getByPropertyIdSet(Connection connection, Set<Integer> definedIds)
      throws SQLException {
    if (CollectionUtils.isEmpty(definedIds)) {
      return new ArrayList<>();
    }
    // Each id is turned into a String before joining, so {3, 7} becomes "3,7".
    String idsString = Joiner.on(",").join(definedIds.stream().map(String::valueOf).collect(Collectors.toList()));
    String sql = String.format("SELECT * FROM %s WHERE "+ COLUMN_PROPERTY_DEFINE_ID +" IN (%s)",
            TABLE_NAME, idsString);
    // With a caller's connection the query runs on it, so it can see that caller's uncommitted
    // changes; QueryRunner does not close a connection passed in this way.
    if (null == connection) {
      return query(sql, SqlUtil.createListResultHandler(PropertyColumnBean.class));
    } else {
      QueryRunner runner = new QueryRunner();
      return runner.query(connection, sql, SqlUtil.createListResultHandler(PropertyColumnBean.class));
    }
  }

  public PropertyColumnBean getColumnByTypeAndPropertyDefineId(int defineId, int dataType)
          throws SQLException {

    // The two conditions are joined with AND and bound in order, defineId then dataType;
    // changePropertyColumn treats a null result as no matching row.
    return query(SqlUtil.getSelectQuery(TABLE_NAME,
            "AND", "property_define_id", "data_type"),
            SqlUtil.createResultHandler(PropertyColumnBean.class), defineId, dataType);
  }

  public Long addColumnPartial(QueryRunner runner, int definedId, int dataType)
      throws SQLException {
    // Inserts the pair already marked active and returns the generated key read by ScalarHandler.
    return (Long) runner.insert(SqlUtil.getInsertQuery(TABLE_NAME,
            "property_define_id", "data_type", "is_query_active"), new ScalarHandler(),
            definedId, dataType, 1);
  }

  public void updateCurrentColumn(QueryRunner runner, int definedId, int dataType)
          throws SQLException {
    // Re-activates the existing row for this definition and type.
    runner.update("update property_column set is_query_active = 1 where " +
            "property_define_id = ? and data_type = ?", definedId, dataType);

  }

  public void resetOtherColumn(QueryRunner runner, int definedId, int dataType)
          throws SQLException {
    // Deactivates every other type's row of the definition, so after this only the given type can
    // stay active.
    runner.update("update property_column set is_query_active = 0 where " +
            "property_define_id = ? and data_type != ?", definedId, dataType);
  }

  public void changePropertyColumn(QueryRunner runner, int definedId, int dataType, boolean isEventProperty)
          throws SQLException {
    // The lookup goes through a new DAO's own query path rather than through the runner passed in.
    PropertyColumnBean current = new PropertyColumnDao().getColumnByTypeAndPropertyDefineId(definedId, dataType);
    if (current == null) {
      addColumnPartial(runner, definedId, dataType);
    } else {
      updateCurrentColumn(runner, definedId, dataType);
    }
    // 将其他数据类型的列置为非活跃
    if (!isEventProperty) {
      resetOtherColumn(runner, definedId, dataType);
    }
  }

  public void updatePropertyType(QueryRunner runner, int defineId, Integer typeId, Boolean isLoad)
      throws SQLException {
    // With nothing to set, returning early avoids building an UPDATE with an empty SET clause.
    if (null == typeId && null == isLoad) {
      return;
    }
    StrBuilderPool.StrBuilderNode pooledNode = StrBuilderPool.getInstance();
    pooledNode.append("UPDATE property_define SET");
    List<Object> params = new ArrayList<>();

    if (typeId != null) {
      pooledNode.append(" data_type = ?, is_dimension = ?, is_measure = ?");
      params.add(typeId);
      // is_dimension is true unless the type is LIST or UNKNOWN, and is_measure only for NUMBER;
      // so a NUMBER type yields true and true.
      params.add(
          typeId != DataType.LIST.getIndex() && typeId != DataType.UNKNOWN.getIndex()
      );
      params.add(typeId == DataType.NUMBER.getIndex());

    }
    // The comma goes in only when both parts are present, giving "... is_measure = ?, is_load = ?
    // WHERE id = ?" with five parameters.
    if (typeId != null && isLoad != null) {
      pooledNode.append(',');
    }
    if (isLoad != null) {
      pooledNode.append(" is_load = ?");
      params.add(isLoad);
    }
    pooledNode.append(" WHERE id = ?");
    // The id is added last to match the final placeholder in the WHERE clause.
    params.add(defineId);
    runner.update(pooledNode.toString(), params.toArray());
  }

  public Long addHistoryByNewDefine(QueryRunner runner,
                                              PropertyBean newProperty,
                                              String reason, String clientLabel)
      throws SQLException {
    // Records the bean's current values, which changeProperty has already updated, and always sets
    // only_new_type_active to 1.
    return (Long) runner.insert(SqlUtil.getInsertQuery("property_history",
            "property_define_id",
            "project_id",
            "new_data_type",
            "table_type",
            "new_is_load",
            "only_new_type_active",
            "reason",
            "client_label"),
            new ScalarHandler(),
            newProperty.getId(),
            newProperty.getProjectId(),
            newProperty.getDataType(),
            newProperty.getTableType(),
            newProperty.isLoad(),
            1,
            reason, clientLabel);
  }

  public void changeProperty(PropertyBean current, int definedId,
                             Integer typeId, Boolean isLoad, String reason, String clientLabel, boolean isEventProperty) throws SQLException {
    // Declared outside try so catch and finally can roll back and close it.
    Connection connection = null;
    try {
      DataSource ds = MetaConnectionPool.getDataSource();
      connection = ds.getConnection();
      // With auto-commit off, every statement below belongs to one transaction until commit or
      // rollback.
      connection.setAutoCommit(false);
      final Connection txConnection = connection;
      // Every statement runs on the transaction's connection, which is closed in finally.
      QueryRunner runner = new QueryRunner(ds) {
        @Override
        protected Connection prepareConnection() {
          return txConnection;
        }

        @Override
        protected void close(Connection conn) {
        }
      };

      // The column change and the bean's new type apply only when a type is given, so the history
      // row records that new type.
      if (typeId != null) {
        changePropertyColumn(runner, definedId, typeId, isEventProperty);
        current.setDataType(typeId);
      }

      // Called even when typeId is null; it returns without writing only when isLoad is null too,
      // and the history row is added in either case.
      updatePropertyType(runner, definedId, typeId, isLoad);
      if (isLoad != null) {
        current.setIsLoad(isLoad);
      }
      addHistoryByNewDefine(runner, current, reason, clientLabel);
      // Commits only after all three steps succeed, so a failure in any step leaves none of them
      // applied.
      connection.commit();
    } catch (SQLException e) {
      try {
        // DbUtils.rollback does nothing when the connection is still null, as when getConnection
        // itself failed.
        DbUtils.rollback(connection);
      } catch (Exception rollbackEx) {
        logger.warn( "rollback failed", rollbackEx);
      }
      // Rethrows the original exception, so a failed rollback is only logged.
      throw e;
    } finally {
      if (null != connection) {
        try {
          // Restores auto-commit before closing, so the connection goes back in its default mode.
          connection.setAutoCommit(true);
        } catch (Exception e) {
          logger.error("fail to set auto commit false", e);
        }
        DbUtils.closeQuietly(connection);
      }
    }
  }


}
