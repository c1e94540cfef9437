/*
 * Adds an event property the way other components do, with no view column and no column name. The
 * test then runs the plan's SchemaChangeWaitWork and SchemaChangeExecuteWork by hand through their
 * full life cycle. Afterwards it checks that the property has names, that each logical table
 * points at its latest property history, and that Impala shows the new column in the event tables
 * and view. It relies on the InProcessDaemon being set up and on Terminator recording any shutdown
 * a work began.
 */
package com.sensorsdata.analytics.batchloader.daemon.works;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sensorsdata.analytics.batchloader.InProcessDaemon;
import com.sensorsdata.analytics.batchloader.daemon.execute.ReSetterWorkBase;
import com.sensorsdata.analytics.batchloader.daemon.execute.SchedulePlanFinal;
import com.sensorsdata.analytics.batchloader.daemon.execute.WorkBase;
import com.sensorsdata.analytics.batchloader.daemon.main.LoaderDaemon;
import com.sensorsdata.analytics.batchloader.daemon.main.SharedImpalaClient;
import com.sensorsdata.analytics.batchloader.daemon.metadata.TableMeta;
import com.sensorsdata.analytics.batchloader.daemon.plan.ProjectPlanCreator;
import com.sensorsdata.analytics.batchloader.daemon.threads.ProjectManager;
import com.sensorsdata.analytics.batchloader.daemon.utils.Terminator;
import com.sensorsdata.analytics.common.client.impala.LoaderImpalaClient;
import com.sensorsdata.analytics.common.db.dao.PropertyHistoryDao;
import com.sensorsdata.analytics.common.db.dao.TableDao;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.junit.Test;

/**
 * The schema change chain of a project's plan (as ProjectPlanCreator builds it; the column adding on the daemon's
 * long-job runner), driven as SchedulePlanFinal drives works, without the licence gate the plan loops wait on.
 */
public class SchemaChangeWorksTest {

    @Test
    public void newPropertyGetsColumnsViewAndNames() throws Exception {
        LoaderDaemon daemon = InProcessDaemon.get();
        QueryRunner meta = InProcessDaemon.meta();
        LoaderImpalaClient impala = SharedImpalaClient.getLoaderHiveClient();
        // The insert returns the generated key, which is the new project's id.
        int pid = meta.insert("INSERT INTO project (name) VALUES ('schema_change')", new ScalarHandler<Number>()).intValue();
        new ProjectManager().checkAndInitProjectStorage(impala, TableMeta.create());
        // A new event property as other components write it: no view column, a property column with no name.
        int propertyId = meta.insert("INSERT INTO property_define (table_type, name, cname, data_type, project_id) "
                + "VALUES (0, 'city', 'city', 2, ?)", new ScalarHandler<Number>(), pid).intValue();
        // The property column is created without a column_name, which the chain has to fill in.
        meta.update("INSERT INTO property_column (property_define_id, data_type, is_query_active) VALUES (?, 2, 1)", propertyId);

        SchedulePlanFinal plan = new ProjectPlanCreator().createPlanWithRos(pid, daemon.getBatchLoaderConfigInfo());
        List<WorkBase> chain = plan.getWorks().stream()
                .filter(w -> w instanceof SchemaChangeWaitWork || w instanceof SchemaChangeExecuteWork).collect(Collectors.toList());
        assertEquals(2, chain.size());
        for (WorkBase work : chain) {
            // Each work passes through launch, a status advance, polling until it finishes,
            // another advance and a reset. Its status ends at READY, which is checked below.
            work.doLaunch();
            work.goNextStatus();
            // Polled every 500 ms with no deadline, so a work that never finishes hangs the test.
            while (!work.doCheckFinish()) {
                Thread.sleep(500);
            }
            work.goNextStatus();
            ((ReSetterWorkBase) work).doReSetterWork();
        }
        assertFalse(Terminator.getReasonDescription(), Terminator.isShutdownBegan());
        assertTrue(chain.stream().allMatch(w -> w.getStatus() == WorkBase.WorkStatus.READY));

        // The name is "p_" followed by the property name "city".
        assertEquals("p_city", meta.query("SELECT view_column_name FROM property_define WHERE id=?", new ScalarHandler<>(), propertyId));
        assertEquals("p_city", meta.query("SELECT column_name FROM property_column WHERE property_define_id=?", new ScalarHandler<>(), propertyId));
        // Checks every property of the project, not only the new one, for a missing view or column
        // name.
        assertEquals(0L, meta.query("SELECT COUNT(*) FROM property_define d JOIN property_column c ON c.property_define_id = d.id "
                + "WHERE d.project_id=? AND (d.view_column_name IS NULL OR c.column_name IS NULL)", new ScalarHandler<Number>(), pid).longValue());
        // Checked for table types 0 and 1, the project's two logical tables.
        for (int type : new int[] {0, 1}) {
            assertEquals(new PropertyHistoryDao().getLatestHistoryByProjectAndTableType(pid, type).getId(),
                    new TableDao().getTableByProjectAndTypeFirst(pid, type).getPropertyHistoryMaxId());
        }
        // the Kudu table's columns are read from Kudu
        for (String table : new String[] {"event_wos_p" + pid, "event_ros_p" + pid, "event_view_p" + pid}) {
            // The WOS table, the ROS table and the event view must all show the new column.
            assertTrue(table, impala.descTable("rawdata", table).stream().anyMatch(c -> "p_city".equals(c.get("name"))));
        }
        assertTrue(impala.loaderShowCreateTable("rawdata", "profile_view_p" + pid).contains("p__is_deleted"));
    }
}
