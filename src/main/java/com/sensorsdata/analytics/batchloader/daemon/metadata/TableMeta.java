/*
 * Holds one snapshot of metadata read from the database: all projects, logical table definitions,
 * physical tables and property definitions, plus a MetaClient and a SchemaManager. Callers
 * normally obtain it through create(), which loads each list with its own DAO and then hands them
 * to the constructor; the getters return those stored list references themselves.
 */
package com.sensorsdata.analytics.batchloader.daemon.metadata;

import com.sensorsdata.analytics.common.client.MetaClient;
import com.sensorsdata.analytics.common.db.bean.PhysicalTableBean;
import com.sensorsdata.analytics.common.db.bean.ProjectBean;
import com.sensorsdata.analytics.common.db.bean.PropertyBean;
import com.sensorsdata.analytics.common.db.bean.TableBean;
import com.sensorsdata.analytics.common.db.dao.PhysicalTableDao;
import com.sensorsdata.analytics.common.db.dao.ProjectDao;
import com.sensorsdata.analytics.common.db.dao.PropertyDao;
import com.sensorsdata.analytics.common.db.dao.TableDao;

import java.sql.SQLException;
import java.util.List;

public class TableMeta {

    private final List<PropertyBean> properties;
    private final List<ProjectBean> projects;
    private final List<TableBean> logicalTables;
    private final List<PhysicalTableBean> physicalTables;
    private final MetaClient metaClient;
    private final SchemaManager schemaManager;

    public List<ProjectBean> getProjects() {
        return projects;
    }

    public List<TableBean> getLogical() {
        return logicalTables;
    }

    public List<PhysicalTableBean> getPhysical() {
        return physicalTables;
    }

    public List<PropertyBean> getProperties() {
        return properties;
    }

    public MetaClient getMetaClient() {
        return metaClient;
    }

    public SchemaManager getSchemaManager() {
        return schemaManager;
    }

    /**
     * Issues four separate DAO reads in a fixed order (projects, logical tables, physical tables,
     * properties); an SQLException from any of them aborts creation and no TableMeta is returned.
     */
    public static TableMeta create() throws SQLException {
        ProjectDao pdao = new ProjectDao();
        TableDao tdao = new TableDao();
        PhysicalTableDao ptdao = new PhysicalTableDao();
        PropertyDao ptydao = new PropertyDao();

        return new TableMeta(
            pdao.getAllProjects(),
            tdao.getAllTableDefines(),
            ptdao.getAllPhysicalTables(),
            ptydao.getAllPropertyDefine()
        );
    }

    /**
     * Stores the lists as passed, without copying, so later changes to a caller's list show
     * through the getters.
     */
    public TableMeta(List<ProjectBean> projects, List<TableBean> logicalTables, List<PhysicalTableBean> physicalTables, List<PropertyBean> properties) {
        this.projects = projects;
        this.logicalTables = logicalTables;
        this.physicalTables = physicalTables;
        this.properties = properties;
        this.metaClient = MetaClient.createNoThrow();
        this.schemaManager = SchemaManager.createNoThrow();
    }
}
