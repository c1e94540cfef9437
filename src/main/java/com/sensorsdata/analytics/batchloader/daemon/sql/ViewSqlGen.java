/*
 * Generates the CREATE or ALTER VIEW statement that shows one logical table as a UNION ALL over
 * its physical tables: ingesting first, then staging, then ros. Property metadata is either loaded
 * through the DAOs for the table's project or passed in by the caller. It is indexed by property
 * name and grouped by property id into lists of query-active columns, newest update first.
 * generate walks the fixed fields and then each property that has a view column, asking
 * buildPropSqlPart for its select fragments. That call also sets needNestedSql whenever a property
 * has no column, or needs COALESCE over several or converted columns, and the flag then picks
 * between a flat union and an outer select over an f_-prefixed union.
 */
package com.sensorsdata.analytics.batchloader.daemon.sql;

import com.sensorsdata.analytics.common.DataType;
import com.sensorsdata.analytics.common.db.bean.PhysicalTableBean;
import com.sensorsdata.analytics.common.db.bean.PropertyBean;
import com.sensorsdata.analytics.common.db.bean.PropertyColumnBean;
import com.sensorsdata.analytics.common.db.bean.TableBean;
import com.sensorsdata.analytics.common.db.dao.PropertyColumnDao;
import com.sensorsdata.analytics.common.db.dao.PropertyDao;
import com.sensorsdata.analytics.common.error.SensorsAnalyticsException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.google.common.base.Joiner;

public class ViewSqlGen {

    private static final Logger logger = LoggerFactory.getLogger(ViewSqlGen.class);

    private TableBean table;
    private List<PhysicalTableBean> ros;
    private List<PhysicalTableBean> staging;
    private List<PhysicalTableBean> ingesting;
    private List<PropertyBean> propertyBeanList;
    /**
     * Properties keyed by name, used to find $is_deleted when filtering profile rows; a later
     * property with the same name replaces an earlier one.
     */
    private HashMap<String, PropertyBean> defineHashByName;
    /**
     * Column lists keyed by property define id, each sorted newest update first with inactive
     * columns removed by initState.
     */
    private TreeMap<Integer, List<PropertyColumnBean>> columnGroupById;
    /**
     * Fixed columns selected ahead of every property column; these lists are shared by all
     * instances and getStaticFieldNames returns them directly.
     */
    private static List<String> eventStaticFields = new ArrayList<>();
    private static List<String> profileStaticFields = new ArrayList<>();
    private static final String FIXED_PREFIX = "f_";
    /**
     * Set by buildPropSqlPart during generate; nothing in generate clears it, so once true it
     * stays true for later calls on the same instance.
     */
    private boolean needNestedSql;

    static {
        // without prefix f_
        eventStaticFields.add("event_id");
        eventStaticFields.add("month_id");
        eventStaticFields.add("week_id");
        eventStaticFields.add("user_id");
        eventStaticFields.add("distinct_id");
        eventStaticFields.add("time");
        eventStaticFields.add("day");
        eventStaticFields.add("event_bucket");
        eventStaticFields.add("_offset");

        profileStaticFields.add("id");
        profileStaticFields.add("first_id");
        profileStaticFields.add("second_id");
    }

    /**
     * Loads every property of the table's project and keeps those whose table type equals the
     * table's type, then fetches the columns of just those property ids; throws SQLException if a
     * DAO query fails.
     */
    public ViewSqlGen(TableBean table, List<PhysicalTableBean> ros,
                      List<PhysicalTableBean> ingesting,
                      List<PhysicalTableBean> staging) throws SQLException {
        PropertyDao propertyDao = new PropertyDao();
        PropertyColumnDao propertyColumnDao = new PropertyColumnDao();

        // only the properties of this table's type
        List<PropertyBean> propertyBeans = propertyDao.getByProjectId(table.getProjectId()).stream()
                .filter((ele) -> ele.getTableType() == table.getType()).collect(Collectors.toList());
        initState(table, ros, ingesting, staging, propertyBeans,
                propertyColumnDao.getByPropertyIdSet(
                        propertyBeans.stream().map(PropertyBean::getId).collect(Collectors.toSet())));
    }

    /**
     * Takes metadata the caller already holds, so no database access happens here.
     */
    public ViewSqlGen(TableBean table, List<PhysicalTableBean> ros,
                      List<PhysicalTableBean> ingesting,
                      List<PhysicalTableBean> staging,
                      List<PropertyBean> propertyBeans,
                      List<PropertyColumnBean> propertyColumnBeans) {
        initState(table, ros, ingesting, staging, propertyBeans, propertyColumnBeans);
    }
    private void initState(TableBean table, List<PhysicalTableBean> ros,
                           List<PhysicalTableBean> ingesting,
                           List<PhysicalTableBean> staging,
                           List<PropertyBean> propertyBeans,
                           List<PropertyColumnBean> propertyColumnBeans) {
        this.table = table;
        this.ros = ros;
        this.staging = staging;
        this.ingesting = ingesting;
        this.propertyBeanList = propertyBeans;

        this.defineHashByName = new HashMap<>();
        for (PropertyBean property : propertyBeanList) {
            defineHashByName.put(property.getName(), property);
        }

        columnGroupById = new TreeMap<>();
        // prefer which allocated lately
        for (PropertyColumnBean column : propertyColumnBeans) {
            // Groups columns by the id of the property they belong to; the TreeMap keeps the
            // groups in ascending id order.
            if (!columnGroupById.containsKey(column.getPropertyDefineId())) {
                columnGroupById.put(column.getPropertyDefineId(), new ArrayList<>());
            }
            columnGroupById.get(column.getPropertyDefineId()).add(column);
        }
        for (Map.Entry<Integer, List<PropertyColumnBean>> entry : columnGroupById.entrySet()) {
            List<PropertyColumnBean> eachGroup = entry.getValue();
            // Sorting newest update first means a multi-column COALESCE tries the most recently
            // updated column first. Removing inactive columns can leave a group empty, which
            // buildPropSqlPart treats as having no allocated columns.
            eachGroup.sort(Comparator.comparing(PropertyColumnBean::getUpdateTime).reversed());
            eachGroup.removeIf(ele -> !ele.isQueryActive());
        }
        needNestedSql = false;
    }

    private List<String> getStaticFieldNames(TableBean table) throws SensorsAnalyticsException {
        // Table type 0 selects the event fields and 1 the profile fields; any other type throws.
        if (table.getType() == 0) {
            return eventStaticFields;
        } else if (table.getType() == 1) {
            return profileStaticFields;
        } else {
            throw new SensorsAnalyticsException("does not support gen view sql for tableType="
                    + table.getType() + ", tableId=" + table.getId());
        }
    }

    /**
     * Both verbs produce the same body; only the leading keyword differs.
     */
    public String genCreateSql() throws SensorsAnalyticsException {
        return generate("CREATE", getStaticFieldNames(table));
    }

    public String genAlterSql() throws SensorsAnalyticsException {
        return generate("ALTER", getStaticFieldNames(table));
    }

    /**
     * Select fragments for one property: originPropSql for the flat union, aliasPropSql for the
     * inner union of the nested form, and convertedPropSql for the outer select. The first two are
     * null when only the nested form can express the property.
     */
    private static class PropSqlPart {
        // $browser
        String originPropSql;
        // $browser f_$browser
        String aliasPropSql;
        // coalesce(cast(f_$A as double), cast(f_$B as double)) as $number_of_tea;
        String convertedPropSql;
    }

    /**
     * Builds three parallel select lists so that either form can be emitted. A fixed field such as
     * time becomes time in the flat list, time f_time in the inner list and f_time time in the
     * outer list, so the outer select reads the prefixed names and restores the original ones.
     */
    public String generate(String actionVerb, List<String> staticFields) throws SensorsAnalyticsException {
        List<String> selectElements = new ArrayList<>();
        List<String> selectElementsForNestedView = new ArrayList<>();
        List<String> convertedSelectElements4NestedView = new ArrayList<>();
        for (String staticField : staticFields) {
            selectElements.add(staticField);
            selectElementsForNestedView.add(staticField + " " + FIXED_PREFIX + staticField);
            convertedSelectElements4NestedView.add(FIXED_PREFIX + staticField + " " + staticField);
        }
        for (PropertyBean property : propertyBeanList) {
            // Properties without a view column name are left out of the view.
            if (null == property.getViewColumnName()) {
                continue;
            }
            PropSqlPart propSqlPart = buildPropSqlPart(property);
            // A null origin fragment always comes with needNestedSql set, so the flat list is used
            // only when every property supplied one.
            if (propSqlPart.originPropSql != null) {
                selectElements.add(propSqlPart.originPropSql);
            }
            if (propSqlPart.aliasPropSql != null) {
                selectElementsForNestedView.add(propSqlPart.aliasPropSql);
            }
            convertedSelectElements4NestedView.add(propSqlPart.convertedPropSql);
        }
        // nested view
        if (needNestedSql) {
            // Nested form, e.g. CREATE VIEW t AS SELECT f_time time,... FROM ( SELECT time
            // f_time,... FROM p p_ros ) union_all_tbl, where every physical table gets the same
            // inner select list.
            String unionAllSql = buildUnionSelect(selectElementsForNestedView, ingesting, staging, ros);
            return String.format("%s VIEW %s AS SELECT %s FROM ( %s ) union_all_tbl", actionVerb,
                    table.getTableName(), Joiner.on(",").join(convertedSelectElements4NestedView), unionAllSql);
        } else {
            String unionAllSql = buildUnionSelect(selectElements, ingesting, staging, ros);
            return String.format("%s VIEW %s AS %s", actionVerb, table.getTableName(), unionAllSql);
        }
    }

    private String buildUnionSelect(List<String> selectElements, List<PhysicalTableBean> ingestings,
                                    List<PhysicalTableBean> staging,
                                    List<PhysicalTableBean> ros) {
        // The SELECT list is identical in every branch, which keeps the UNION ALL branches
        // column-compatible.
        String selectPrefix = String.format("SELECT %s FROM", Joiner.on(",").join(selectElements));
        List<String> unions = new ArrayList<>();
        for (PhysicalTableBean ingesting : ingestings) {
            // Each table is aliased by its name plus a suffix naming its role, e.g. t1 becomes t1
            // t1_ingesting.
            String sql = String.format("%s %s %s", selectPrefix, ingesting.getTableName(), ingesting.getTableName() + "_ingesting");
            // Only ingesting tables of profile type get a filter; staging and ros branches are
            // never filtered here.
            if (table.getType() == 1) {
                // profile
                PropertyBean isDelProperty = defineHashByName.get("$is_deleted");
                if (null != isDelProperty.getViewColumnName()) {
                    List<PropertyColumnBean> isDel = columnGroupById.get(isDelProperty.getId());
                    String clause = "WHERE";
                    for (PropertyColumnBean column : isDel) {
                        // Only $is_deleted columns that have a name and the property's own data
                        // type are tested. The first adds WHERE and each later one AND, e.g. WHERE
                        // (c1 IS NULL OR c1 = FALSE) AND (c2 IS NULL OR c2 = FALSE).
                        if (column.getDataType() == isDelProperty.getDataType() && null != column.getColumnName()) {
                            sql = String.format("%s %s (%s IS NULL OR %s = FALSE)",
                                    sql, clause, column.getColumnName(), column.getColumnName()
                            );
                            clause = "AND";
                        }
                    }
                }
            }
            unions.add(sql);
        }
        // Branch order is ingesting, then staging, then ros.
        for (PhysicalTableBean stagingTab : staging) {
            unions.add(String.format("%s %s %s", selectPrefix, stagingTab.getTableName(), stagingTab.getTableName() + "_staging"));
        }
        for (PhysicalTableBean ro : ros) {
            unions.add(String.format("%s %s %s", selectPrefix, ro.getTableName(), ro.getTableName() + "_ros"));
        }
        return Joiner.on(" UNION ALL ").join(unions);
    }

    /**
     * Chooses one of three shapes from the property's active named columns. None gives a typed
     * NULL, one column of the property's own type is selected directly, and anything else is
     * merged with COALESCE. Throws when the property has no column group at all.
     */
    private PropSqlPart buildPropSqlPart(PropertyBean property) throws SensorsAnalyticsException {
        List<PropertyColumnBean> propertyColumns = columnGroupById.get(property.getId());
        if (null == propertyColumns) {
            throw new SensorsAnalyticsException("bad metadata, propertyId=" + property.getId() +
                    " has no propertyColumn");
        }
        PropSqlPart result = new PropSqlPart();

        // Columns without a name are dropped here, so a group that was non-empty can still count
        // as unallocated.
        List<PropertyColumnBean> columns = propertyColumns.stream()
                .filter(ele -> ele.getColumnName() != null && ele.isQueryActive()).collect(Collectors.toList());
        if (0 == columns.size()) {
            logger.warn("propertyId=" + property.getId() + " has no allocated columns, table=" + table.getTableName() +
                    ", tableId=" + table.getId());
        }
        // Computed before the branches, so an unsupported property type throws even when no typed
        // NULL is needed.
        String stringSqlDataType = toSqlType(DataType.fromInt(property.getDataType()));
        if (0 == columns.size()) {
            // put a typed null
            result.convertedPropSql = String.format("CAST(NULL AS %s) AS %s", stringSqlDataType, property.getViewColumnName());
            result.originPropSql = null;
            result.aliasPropSql = null;
            needNestedSql = true;
        } else if (1 == columns.size() && columns.get(0).getDataType() == property.getDataType()) {
            // When the column already has the view name no AS is needed. Otherwise the column is
            // renamed, e.g. c5 AS $browser in the flat list and c5 f_$browser in the inner list.
            if (property.getViewColumnName().equals(columns.get(0).getColumnName())) {
                result.originPropSql = property.getViewColumnName();
                result.aliasPropSql = result.originPropSql + " " + FIXED_PREFIX + result.originPropSql;
                result.convertedPropSql = FIXED_PREFIX + result.originPropSql + " " + result.originPropSql;
            } else {
                result.originPropSql = columns.get(0).getColumnName() + " AS " + property.getViewColumnName();
                result.aliasPropSql = columns.get(0).getColumnName() + " " + FIXED_PREFIX + property.getViewColumnName();
                result.convertedPropSql = FIXED_PREFIX + property.getViewColumnName() + " " + property.getViewColumnName();
            }
        } else {
            needNestedSql = true;
            List<String> castAsString = new ArrayList<>();
            StringBuilder columnsListStr = new StringBuilder();
            // Columns of the property's own type are used under their prefixed name. Others are
            // wrapped by the LoadedTypeCaster for that column-to-property type pair, and a missing
            // caster aborts generation. Every column is also added to the inner select under its
            // prefixed name.
            for (PropertyColumnBean column : columns) {
                if (column.getDataType() == property.getDataType()) {
                    castAsString.add(FIXED_PREFIX +  column.getColumnName());
                } else {
                    LoadedTypeCaster.DefaultTypeCaster caster =
                            LoadedTypeCaster.getCaster(DataType.fromInt(column.getDataType()),
                            DataType.fromInt(property.getDataType()));
                    if (null == caster) {
                        throw new SensorsAnalyticsException(String.format("no type caster for %s(%s) -> %s(%s)",
                                column.getColumnName(), DataType.fromInt(column.getDataType()).toString(),
                                property.getName(), DataType.fromInt(property.getDataType()).toString()));
                    }
                    castAsString.add(caster.getSqlPart(column));
                }
                columnsListStr.append(column.getColumnName() + " " + FIXED_PREFIX + column.getColumnName());
                columnsListStr.append(',');
            }

            // COALESCE takes the first non-null value in newest-first order, e.g.
            // COALESCE(f_c1,<cast of c2>) AS $x.
            result.convertedPropSql = String.format("COALESCE(%s) AS %s",
                    Joiner.on(",").join(castAsString),
                    property.getViewColumnName());
            result.originPropSql = null;
            // Drops the trailing comma, giving e.g. c1 f_c1,c2 f_c2; columns is non-empty in this
            // branch, so the builder is never empty here.
            result.aliasPropSql = columnsListStr.deleteCharAt(columnsListStr.length() - 1).toString();
        }
        return result;
    }

    /**
     * NUMBER, BOOL and DATETIME map to BIGINT, and STRING and LIST map to STRING; DATE and any
     * other type throw.
     */
    private String toSqlType(DataType type) throws SensorsAnalyticsException {
        String stringSqlDataType;
        switch (type) {
            case NUMBER:
            case BOOL:
            case DATETIME:
                stringSqlDataType = "BIGINT";
                break;
            case DATE:
                throw new SensorsAnalyticsException("since 1.11 SA does not support DATE.");
            case STRING:
            case LIST:
                stringSqlDataType = "STRING";
                break;
            default:
                throw new SensorsAnalyticsException("unknown data type, " + type.toString());
        }
        return stringSqlDataType;
    }
}
