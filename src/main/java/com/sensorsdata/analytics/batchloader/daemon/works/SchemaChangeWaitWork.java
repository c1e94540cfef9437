/*
 * Polls a project's metadata for pending schema changes, querying the database at most once every
 * 20 seconds. doLaunch stamps the start time. Each doCheckFinish call before the interval has
 * passed returns false without a query; later calls return the query result and restart the
 * interval. A change counts as pending when a property has no view column, when one of those
 * properties has a column with no name, or when the newest property history id exceeds the max
 * history id stored on the event or profile logical table.
 */
package com.sensorsdata.analytics.batchloader.daemon.works;

import com.sensorsdata.analytics.batchloader.daemon.execute.ReSetterWorkBase;
import com.sensorsdata.analytics.batchloader.daemon.main.LoaderDaemon;
import com.sensorsdata.analytics.batchloader.daemon.utils.Terminator;
import com.sensorsdata.analytics.common.db.bean.PropertyBean;
import com.sensorsdata.analytics.common.db.bean.PropertyHistoryBean;
import com.sensorsdata.analytics.common.db.bean.TableBean;
import com.sensorsdata.analytics.common.db.dao.PropertyColumnDao;
import com.sensorsdata.analytics.common.db.dao.PropertyDao;
import com.sensorsdata.analytics.common.db.dao.PropertyHistoryDao;
import com.sensorsdata.analytics.common.db.dao.TableDao;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchemaChangeWaitWork extends ReSetterWorkBase {

    private static final Logger logger = LoggerFactory.getLogger(SchemaChangeWaitWork.class);

    /**
     * Epoch milliseconds of the last query, or of launch; package-private.
     */
    long lastCheck = 0;
    private static final long CHECK_INTERVAL_MS = 20 * 1000L;

    public SchemaChangeWaitWork(int projectId) {
        super(projectId);
    }

    @Override
    public void doLaunch() {
        lastCheck = System.currentTimeMillis();
    }

    @Override
    public boolean doCheckFinish() {

        long cur = System.currentTimeMillis();
        // The test is strictly greater: with launch at time t, the first query runs on a call made
        // after t+20000 ms, for example at t+20001.
        if (cur - lastCheck > CHECK_INTERVAL_MS) {
            try {
                return hasPendingSchemaChange();
            }
            catch (SQLException e) {
                logger.error("fail to check incomplete properties.", e);
                Terminator.beginShutdownPhase("fail to check incomplete properties", e);
                // On a SQL failure shutdown begins and false is returned, so this call does not
                // report the work finished.
                return false;
            }
            finally {
                // The finally block moves lastCheck forward after both success and failure, so the
                // next query always waits a full interval.
                lastCheck = cur;
            }
        }
        else {
            return false;
        }
    }

    private boolean hasPendingSchemaChange() throws SQLException {
        PropertyDao propertyDao = new PropertyDao();
        PropertyColumnDao propertyColumnDao = new PropertyColumnDao();
        TableDao tableDao = new TableDao();
        PropertyHistoryDao propertyHistoryDao = new PropertyHistoryDao();

        List<PropertyBean> nullViewColumnPropertyList = propertyDao.getByProjectIdOfNullViewColumn(this.getProjectId());
        // Ids of properties lacking a view column drive the column lookup; with no such property
        // the set passed on is empty.
        Set<Integer> pdIdSet = nullViewColumnPropertyList.stream().map(PropertyBean::getId).collect(Collectors.toSet());
        List<?> columnsWithNullName = propertyColumnDao.getByPropertyIdAndColumnNull(pdIdSet);

        if (LoaderDaemon.verboseLogOn) {
            logger.debug("do new property define check finish, projectId={}, incomplete statistics: pdCount={}, pcCount={}",
                    this.getProjectId(), nullViewColumnPropertyList.size(), columnsWithNullName.size());
        }

        TableBean eventLogicalTableBean = tableDao.getTableByProjectAndTypeFirst(this.getProjectId(), 0);
        TableBean profileLogicalTableBean = tableDao.getTableByProjectAndTypeFirst(this.getProjectId(), 1);
        PropertyHistoryBean eventLastHistory = propertyHistoryDao.getLatestHistoryByProjectAndTableType(this.getProjectId(), 0);
        PropertyHistoryBean profileLastHistory = propertyHistoryDao.getLatestHistoryByProjectAndTableType(this.getProjectId(), 1);

        // All four lookups above run before this test. Incomplete properties or columns count as
        // pending before any history is compared.
        if ((nullViewColumnPropertyList.size() + columnsWithNullName.size()) > 0) {
            return true;
        }
        else if (null != eventLogicalTableBean && null != eventLastHistory && eventLastHistory.getId() > eventLogicalTableBean.getPropertyHistoryMaxId()) {
            return true;
        }
        else if (null != profileLogicalTableBean && null != profileLastHistory && profileLastHistory.getId() > profileLogicalTableBean.getPropertyHistoryMaxId()) {
            return true;
        }
        else {
            return false;
        }
    }

}
