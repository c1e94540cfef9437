/*
 * Builds one MetaFacade per project from metadata that travels as JSON strings inside a Hadoop
 * Configuration. The storeInConf methods query MetaClient for event, property, column,
 * event-property relation, table and physical-table definitions, fetch Parquet schemas through
 * Impala, and set each result under a fixed key. initFromConf reads those keys back, groups the
 * rows by project, event and property, and fills a fresh container with facades that include the
 * event schemas, both base and per bucket. get and getProjectMetaFacade read that container, so
 * initFromConf must run first; every public method synchronizes on the singleton.
 */
package com.sensorsdata.analytics.batchloader.metadata;

import com.sensorsdata.analytics.batchloader.constants.BatchLoaderConstants;
import com.sensorsdata.analytics.batchloader.error.BatchLoaderException;
import com.sensorsdata.analytics.batchloader.parquet.common.ParquetTableUtil;
import com.sensorsdata.analytics.batchloader.parquet.read.ProjectId;
import com.sensorsdata.analytics.batchloader.utils.BeanMapper;
import com.sensorsdata.analytics.common.Constants;
import com.sensorsdata.analytics.common.client.MetaClient;
import com.sensorsdata.analytics.common.client.impala.LoaderImpalaClient;
import com.sensorsdata.analytics.common.db.bean.EventBean;
import com.sensorsdata.analytics.common.db.bean.PhysicalTableBean;
import com.sensorsdata.analytics.common.db.bean.PropertyBean;
import com.sensorsdata.analytics.common.db.bean.PropertyColumnBean;
import com.sensorsdata.analytics.common.db.bean.TableBean;
import com.sensorsdata.analytics.common.db.dao.PhysicalTableDao;
import com.sensorsdata.analytics.common.db.dao.TableDao;
import com.sensorsdata.analytics.common.project.utils.ProjectContainer;
import com.sensorsdata.analytics.common.utils.EnvUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.hadoop.conf.Configuration;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.MessageTypeParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.fasterxml.jackson.core.JsonProcessingException;
import shaded.com.fasterxml.jackson.core.type.TypeReference;
import shaded.com.google.common.base.Joiner;

public class MetaFacadeManager {
    private static final Logger logger = LoggerFactory.getLogger(MetaFacadeManager.class);

    /**
     * Null until initFromConf assigns it, so get or getProjectMetaFacade called earlier throws
     * NullPointerException; each initFromConf replaces it wholesale.
     */
    private ProjectContainer<MetaFacade> facadeContainer;

    /**
     * Holder idiom: the JVM creates the instance lazily and thread-safely when getInstance first
     * touches this class.
     */
    private static class SingletonHolder {

        private static final MetaFacadeManager instance = new MetaFacadeManager();

    }

    private MetaFacadeManager() {

    }

    public static MetaFacadeManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Synchronized with initFromConf, so a caller waits until a running rebuild has fully filled
     * the new container instead of seeing it half populated.
     */
    public synchronized MetaFacade get(Integer projectId) {
        return facadeContainer.get(projectId);
    }

    /**
     * Builds every id-keyed lookup map from the configuration first, then walks
     * META_PROJECT_ID_LIST and assembles one facade per project from those maps; the keys read
     * here are exactly the ones storeMetaInConf writes.
     */
    public synchronized void initFromConf(Configuration conf) throws IOException {
        facadeContainer = new ProjectContainer<>();

        List<HashMap<String, Object>> eventPropertyList = Constants.DEFAULT_OBJECT_MAPPER
                .readValue(conf.get("META_EVENT_PROPERTY_RELATION"), new TypeReference<ArrayList<HashMap<String, Object>>>() { });
        // Groups relation rows into event id to property id set; duplicate pairs collapse, e.g.
        // rows (5,1), (5,2), (5,1) give {5: {1, 2}}. The Integer casts rely on Jackson reading
        // small JSON integers as Integer.
        Map<Integer, Set<Integer>> eventIdToPropertyId = new HashMap<>();
        for (Map<String, Object> eventProperty : eventPropertyList) {
            Integer eventId = (Integer) eventProperty.get("event_id");
            Integer propertyId = (Integer) eventProperty.get("property_id");
            // The put is needed because getOrDefault does not store the new default set in the
            // map.
            Set<Integer> propertyIdSet = eventIdToPropertyId.getOrDefault(eventId, new HashSet<>());
            propertyIdSet.add(propertyId);
            eventIdToPropertyId.put(eventId, propertyIdSet);
        }

        List<HashMap<String, Object>> eventDefineBeanList = Constants.DEFAULT_OBJECT_MAPPER
                .readValue(conf.get("META_EVENT_DEFINE"), new TypeReference<ArrayList<HashMap<String, Object>>>() { });
        // Event definitions grouped by their project id, so each project's loop below only sees
        // its own events.
        Map<Integer, List<EventBean>> projectIdToEventBeans = new HashMap<>();
        for (Map<String, Object> eventDefineBean : eventDefineBeanList) {
            EventBean eventBean = BeanMapper.mapToEventBean(eventDefineBean);
            List<EventBean> eventBeans = projectIdToEventBeans.getOrDefault(eventBean.getProjectId(), new ArrayList<>());
            eventBeans.add(eventBean);
            projectIdToEventBeans.put(eventBean.getProjectId(), eventBeans);
        }

        List<HashMap<String, Object>> propertyDefineBeanList = Constants.DEFAULT_OBJECT_MAPPER
                .readValue(conf.get("META_PROPERTY_DEFINE"), new TypeReference<ArrayList<HashMap<String, Object>>>() { });
        // Property definitions indexed by id; a later row with the same id overwrites the earlier
        // one.
        Map<Integer, PropertyBean> propertyDefineBeanMap = new HashMap<>();
        for (Map<String, Object> propertyDefineBean : propertyDefineBeanList) {
            PropertyBean bean = BeanMapper.mapToPropertyBean(propertyDefineBean);
            propertyDefineBeanMap.put(bean.getId(), bean);
        }

        List<HashMap<String, Object>> propertyColumnBeanList = Constants.DEFAULT_OBJECT_MAPPER
                .readValue(conf.get("META_PROPERTY_COLUMN"), new TypeReference<ArrayList<HashMap<String, Object>>>() { });
        // One property can own several column rows, so columns are grouped by the owning property
        // id; they are later indexed per (property id, data type).
        Map<Integer, List<PropertyColumnBean>> propertyIdToPropertyColumnBeans = new HashMap<>();
        for (Map<String, Object> propertyColumnBeanMap : propertyColumnBeanList) {
            PropertyColumnBean propertyColumnBean = BeanMapper.mapToPropertyColumnBean(propertyColumnBeanMap);
            List<PropertyColumnBean> propertyColumnBeans = propertyIdToPropertyColumnBeans.getOrDefault(propertyColumnBean.getPropertyDefineId(), new ArrayList<>());
            propertyColumnBeans.add(propertyColumnBean);
            propertyIdToPropertyColumnBeans.put(propertyColumnBean.getPropertyDefineId(), propertyColumnBeans);
        }

        List<HashMap<String, Object>> tableBeanList = Constants.DEFAULT_OBJECT_MAPPER
                .readValue(conf.get("META_TABLE_DEFINE"),
                        new TypeReference<ArrayList<HashMap<String, Object>>>() { });
        // Kept as a flat list and filtered by project id inside the per-project loop.
        List<TableBean> tableDefineBeans = tableBeanList.stream().map(BeanMapper::mapToTableBean).collect(Collectors.toCollection(ArrayList::new));

        List<HashMap<String, Object>> physicalTableBeanList = Constants.DEFAULT_OBJECT_MAPPER
                .readValue(conf.get("META_PHYSICAL_TABLE_DEFINE"), new TypeReference<ArrayList<HashMap<String, Object>>>() { });
        // Physical tables grouped under the logical table id they belong to.
        Map<Integer, List<PhysicalTableBean>> logicalToPhysicalTables = new HashMap<>();
        for (Map<String, Object> physicalTableBeanMap : physicalTableBeanList) {
            PhysicalTableBean physicalTableBean = BeanMapper.mapToPhysicalTableBean(physicalTableBeanMap);
            List<PhysicalTableBean> physicalTables = logicalToPhysicalTables.getOrDefault(physicalTableBean.getLogicalTableId(), new ArrayList<>());
            physicalTables.add(physicalTableBean);
            logicalToPhysicalTables.put(physicalTableBean.getLogicalTableId(), physicalTables);
        }
        // Table id to Parquet schema text, as produced by MessageType.toString in
        // storeTableIdToParquetSchema and parsed back with MessageTypeParser.
        Map<Integer, String> tableToSchema = Constants.DEFAULT_OBJECT_MAPPER
                .readValue(conf.get("META_TABLE_ID_TO_PARQUET_SCHEMA"), new TypeReference<HashMap<Integer, String>>() { });
        String dataReadModeStr = conf.get("EVENT_TABLE_READ_MODE");
        BatchLoaderConstants.DataReadMode dataReadMode;
        // A missing or empty mode falls back to NO_CONVERTER; any other value must match an enum
        // constant name exactly, or valueOf throws IllegalArgumentException.
        if (dataReadModeStr == null || dataReadModeStr.isEmpty()) {
            dataReadMode = BatchLoaderConstants.DataReadMode.NO_CONVERTER;
        } else {
            dataReadMode = BatchLoaderConstants.DataReadMode.valueOf(dataReadModeStr);
        }


        // Ids are ';'-separated as written by setProjectIdList, e.g. "1;2" gives projects 1 and 2;
        // each entry must parse as an int, or NumberFormatException aborts the whole load.
        String[] projectIds = conf.get("META_PROJECT_ID_LIST").split(";");
        for (String projectIdStr : projectIds) {
            logger.info("start to parse meta for project: {}", projectIdStr);
            int projectId = Integer.parseInt(projectIdStr);
            MetaFacade metaFacade = new MetaFacade(projectId);
            metaFacade.setEventDataReadMode(dataReadMode);

            // 设置project下的所有表的schema, 以及这些表对应的分桶schema
            for (TableBean tableBean : tableDefineBeans) {
                if (tableBean.getProjectId() != projectId) {
                    continue;
                }
                // Type 0 is handed to buildEventSchemas as the event table, and type 1 is parsed
                // unchanged as the profile table schema; tables of any other type are skipped.
                if (tableBean.getType() == 0) {
                    buildEventSchemas(projectId, eventIdToPropertyId, projectIdToEventBeans,
                            propertyDefineBeanMap, propertyIdToPropertyColumnBeans, tableToSchema.get(tableBean.getId()), metaFacade);
                } else if (tableBean.getType() == 1) {
                    metaFacade.setProfileTableSchema(MessageTypeParser.parseMessageType(tableToSchema.get(tableBean.getId())));
                }
            }

            // 属于这个projectId下的所有Event
            List<EventBean> eventBeans = projectIdToEventBeans.get(projectId);
            // A project without events still gets an empty list, so its facade is registered with
            // no event entries.
            if (null == eventBeans) {
                eventBeans = new ArrayList<>();
            }
            metaFacade.addAllToEventBeans(eventBeans);
            for (EventBean eventBean : eventBeans) {
                metaFacade.putToEventIdToEventName(eventBean.getId(), eventBean.getName());
                metaFacade.putToEventNameToEventId(eventBean.getName(), eventBean.getId());
                // 这个event id下的所有属性的id.
                Set<Integer> eventPropertyIdSet = eventIdToPropertyId.get(eventBean.getId());
                // Events with no relation rows map to an empty set rather than being left out.
                if (null == eventPropertyIdSet) {
                    eventPropertyIdSet = new TreeSet<>();
                }
                metaFacade.putToEventPropertyIdMap(eventBean.getId(), eventPropertyIdSet);

                // 顺便把属于这个project下的PropertyBeanId与PropertyBean的map也put到MetaFacade中
                for (Map.Entry<Integer, PropertyBean> longPropertyBeanEntry : propertyDefineBeanMap.entrySet()) {
                    PropertyBean propertyBean = longPropertyBeanEntry.getValue();
                    if (propertyBean.getProjectId() != projectId) {
                        continue;
                    }
                    metaFacade.putToPropertyBeanIdMap(propertyBean.getId(), propertyBean);
                    // Properties are looked up by (table type, name), so an event property and a
                    // profile property with the same name stay distinct.
                    metaFacade.putToPropertyBeanNameMap(ImmutablePair.of(propertyBean.getTableType(), propertyBean.getName()), propertyBean);
                    List<PropertyColumnBean> propertyColumnBeans = propertyIdToPropertyColumnBeans.get(propertyBean.getId());
                    for (PropertyColumnBean columnBean : propertyColumnBeans) {
                        // Each column is indexed twice: by (table type, column name) and by
                        // (property id, data type).
                        metaFacade.putToPropertyColumnBeanNameMap(ImmutablePair.of(propertyBean.getTableType(), columnBean.getColumnName()), columnBean);
                        metaFacade.putToPropertyColumnBeanIdMap(ImmutablePair.of(propertyBean.getId(), columnBean.getDataType()), columnBean);
                    }
                }

            }
            // Registered only after every map is filled; an exception earlier leaves this project
            // out of the container.
            facadeContainer.put(projectId, metaFacade);
        }
    }

    /**
     * Resolves the project from the static ProjectId holder and throws BatchLoaderException both
     * when that id is unset and when no facade was loaded for it.
     */
    public synchronized MetaFacade getProjectMetaFacade() throws BatchLoaderException {
        Integer projectId = ProjectId.getProjectId();
        if (null == projectId) {
            throw new BatchLoaderException("mapToProfileData need ProjectId static value to be set. but null got.");
        }
        MetaFacade metaFacade = facadeContainer.get(projectId);
        if (null == metaFacade) {
            throw new BatchLoaderException(String.format("no meta facade found for projectId=%d", projectId));
        }
        return metaFacade;
    }

    /**
     * 将当前的所有项目的Meta 相关信息 写成Json，并设置到Hadoop的Conf中，
     *
     * @param configuration 配置类
     * @throws Exception 抛出所有可能产生的异常（连接、策略）
     */
    public synchronized void storeInConf(Configuration configuration, MetaClient meta, LoaderImpalaClient loaderImpalaClient) throws Exception {
        // Covers every project id the meta client returns, so the JSON written to the
        // configuration holds metadata for all of them.
        List<Integer> projectIds = meta.selectAllProjectId();
        storeMetaInConf(configuration,meta,loaderImpalaClient,projectIds);
    }

    /**
     * 将当前projectId的 Meta 相关信息 写成Json，并设置到Hadoop的Conf中，
     *
     * @param configuration       配置类
     * @param projectId 项目的ID
     * @throws Exception  抛出所有可能产生的异常（连接、策略）
     */
    public synchronized void storeInConf(Configuration configuration, MetaClient meta, LoaderImpalaClient loaderImpalaClient, Integer projectId) throws Exception{
        List<Integer> projectIds = new ArrayList<>();
        projectIds.add(projectId);
        storeMetaInConf(configuration,meta,loaderImpalaClient,projectIds);
    }

    /**
     * Writes the project id list first and the Parquet schemas last; the last step needs Impala
     * and the table DAOs, and any failure stops later keys from being written.
     */
    private void storeMetaInConf(Configuration configuration,MetaClient meta, LoaderImpalaClient loaderImpalaClient,List<Integer> projectIds) throws Exception {
        setProjectIdList(configuration, projectIds);
        storeEventDefine(configuration, meta, projectIds);
        storePropertyDefine(configuration, meta, projectIds);
        storePropertyColumn(configuration, meta, projectIds);
        // If the relation key already holds JSON, for example from an earlier store into the same
        // configuration, the relations are merged with rows from the last 24 hours instead of all
        // being fetched again.
        if (StringUtils.isEmpty(configuration.get("META_EVENT_PROPERTY_RELATION"))) {
            storeEventProperty(configuration, meta, projectIds);
        } else {
            logger.info("Store event property relative incrementally");
            storeIncrementalEventProperty(configuration, meta, projectIds, 24);
        }
        storeTableDefine(configuration, meta, projectIds);
        storePhysicalTableDefine(configuration, meta, projectIds);
        storeTableIdToParquetSchema(configuration, loaderImpalaClient, projectIds);
    }

    /**
     * Merges by the relation row's "id": rows already in the configuration win, and fetched rows
     * add only ids not seen before. For example, stored ids {1, 2} plus recent ids {2, 3} give {1,
     * 2, 3}, with row 2 kept from the configuration. The output order follows HashMap iteration,
     * not the input order.
     */
    private static void storeIncrementalEventProperty(Configuration configuration, MetaClient meta, List<Integer> projectIds, int recentHours)
            throws SQLException, IOException {
        String eventPropertyJson = configuration.get("META_EVENT_PROPERTY_RELATION");
        List<HashMap<String, Object>> originalEventProperties =
                Constants.DEFAULT_OBJECT_MAPPER.readValue(eventPropertyJson,
                        new TypeReference<ArrayList<HashMap<String, Object>>>() { });
        Map<Integer, Map<String, Object>> idProperties = new HashMap<>();
        for (Map<String, Object> originalEventProperty : originalEventProperties) {
            idProperties.put((Integer) originalEventProperty.get("id"), originalEventProperty);
        }

        List<Map<String, Object>> incrementEventProperties =
                meta.selectAllEventPropertyByProjectIdListAndRecentTimeInterval(projectIds, recentHours);
        for (Map<String, Object> incrementEventProperty : incrementEventProperties) {
            Integer id = (Integer) incrementEventProperty.get("id");
            if (!idProperties.containsKey(id)) {
                idProperties.put(id, incrementEventProperty);
            }
        }

        ArrayList<Map<String, Object>> eventProperties = new ArrayList<>(idProperties.values());
        configuration.set("META_EVENT_PROPERTY_RELATION",
                Constants.DEFAULT_OBJECT_MAPPER.writeValueAsString(eventProperties));
    }

    private static void setProjectIdList(Configuration configuration, List<Integer> projectIdList) {
        // For example [1, 2] becomes "1;2", the form initFromConf splits on ';'.
        configuration.set("META_PROJECT_ID_LIST", Joiner.on(";").join(projectIdList));
    }

    private static void storeEventDefine(Configuration configuration, MetaClient meta, List<Integer> projectIds) throws
            SQLException, JsonProcessingException {
        // Rows are stored as raw column-name maps; initFromConf turns them into beans through
        // BeanMapper.
        List<Map<String, Object>> eventBeans = meta.selectAllEventDefineByProjectIdList(projectIds);
        configuration.set("META_EVENT_DEFINE", Constants.DEFAULT_OBJECT_MAPPER.writeValueAsString(eventBeans));
    }

    private static void storePropertyDefine(Configuration configuration, MetaClient meta, List<Integer> projectIds) throws
            SQLException, JsonProcessingException {
        List<Map<String, Object>> propertyBeans = meta.selectAllPropertyDefineByProjectIdList(projectIds);
        configuration.set("META_PROPERTY_DEFINE", Constants.DEFAULT_OBJECT_MAPPER.writeValueAsString(propertyBeans));
    }

    private static void storePropertyColumn(Configuration configuration, MetaClient meta, List<Integer> projectIds) throws
            SQLException, JsonProcessingException {
        List<Map<String, Object>> columnBeans = meta.selectAllPropertyColumnByProjectIdList(projectIds);
        configuration.set("META_PROPERTY_COLUMN", Constants.DEFAULT_OBJECT_MAPPER.writeValueAsString(columnBeans));
    }

    private static void storeEventProperty(Configuration configuration, MetaClient meta, List<Integer> projectIds) throws
            SQLException, JsonProcessingException {
        List<Map<String, Object>> eventPropertyBeans = meta.selectAllEventPropertyByProjectIdList(projectIds);
        configuration.set("META_EVENT_PROPERTY_RELATION", Constants.DEFAULT_OBJECT_MAPPER.writeValueAsString(eventPropertyBeans));
    }

    private static void storeTableDefine(Configuration configuration, MetaClient meta, List<Integer> projectIds) throws
            SQLException, JsonProcessingException {
        // Table rows are stored raw; initFromConf matches them by project id and type, and looks
        // up their schemas by table id.
        List<Map<String, Object>> tableBeans = meta.selectAllTableDefineByProjectIdList(projectIds);
        configuration.set("META_TABLE_DEFINE", Constants.DEFAULT_OBJECT_MAPPER.writeValueAsString(tableBeans));
    }

    private static void storePhysicalTableDefine(Configuration configuration, MetaClient meta, List<Integer> projectIds) throws
            SQLException, JsonProcessingException {
        List<Map<String, Object>> physicalTableBeans = meta.selectAllPhysicalTableDefineByProjectIdList(projectIds);
        configuration.set("META_PHYSICAL_TABLE_DEFINE", Constants.DEFAULT_OBJECT_MAPPER.writeValueAsString(physicalTableBeans));
    }

    /**
     * Reads all table definitions through TableDao and keeps those of the requested projects. A
     * table with no physical tables is read as an Impala table when the main class is one of the
     * two named tools, and as an Impala view otherwise. With one physical table, that table's
     * schema is used; with several, the last one whose format is "PARQUET" is used. A null
     * physical list, or no schema found, throws IOException.
     */
    private static void storeTableIdToParquetSchema(Configuration configuration, LoaderImpalaClient loaderImpalaClient, List<Integer> projectIds) throws Exception {
        TableDao tableDao = new TableDao();
        List<TableBean> tableBeans = tableDao.getAllTableDefines();
        // 使用impala 接口
        Map<Integer, String> tableSchemaParquet = new HashMap<>();
        for (TableBean tableBean : tableBeans) {

            // Filters with the project list passed in, because getAllTableDefines returns tables
            // of every project.
            if (!projectIds.contains(tableBean.getProjectId())) {
                continue;
            }

            PhysicalTableDao physicalTableDao = new PhysicalTableDao();
            List<PhysicalTableBean> physicalTableBeans = physicalTableDao.getPhysicalTablesOfLogicalTableId(tableBean.getId());
            if (physicalTableBeans == null) {
                logger.error("failed to get physical table by logic table id: {}",
                        tableBean.getId());
                throw new IOException("failed to get physical table define");
            }
            MessageType messageType = null;
            // use impala table/impala view
            if (physicalTableBeans.isEmpty()) {
                // Which Impala object is read depends on the running program's main class.
                String mainClass = EnvUtils.getMainClassName();
                if (mainClass.endsWith("com.sensorsdata.analytics.batchloader.profiletokudu.ProfileToKudu")) {
                    messageType = ParquetTableUtil.getParquetSchemaFromImpalaTable(loaderImpalaClient,
                            tableBean.getDb(), tableBean.getTableName());
                } else if (mainClass.endsWith("com.sensorsdata.analytics.batchloader.utils.KuduPurgeTool")) {
                    messageType = ParquetTableUtil.getParquetSchemaFromImpalaTable(loaderImpalaClient,
                            tableBean.getDb(), tableBean.getTableName());
                } else {
                    messageType = ParquetTableUtil.getParquetSchemaFromImpalaView(loaderImpalaClient,
                            tableBean.getDb(), tableBean.getTableName());

                }
            } else if (physicalTableBeans.size() == 1) {
                PhysicalTableBean physicalBean = physicalTableBeans.get(0);
                messageType = ParquetTableUtil.getParquetSchemaFromImpalaTable(loaderImpalaClient,
                        physicalBean.getDb(), physicalBean.getTableName());
            } else {
                // The loop does not break, so if several physical tables have format "PARQUET",
                // the last one decides the schema.
                for (PhysicalTableBean physicalTableBean : physicalTableBeans) {
                    if (physicalTableBean.getTableFormat().equals("PARQUET")) {
                        messageType = ParquetTableUtil.getParquetSchemaFromImpalaTable(loaderImpalaClient,
                                physicalTableBean.getDb(), physicalTableBean.getTableName());
                    }
                }
            }
            if (null != messageType) {
                // Stored as schema text so that it can go through JSON; initFromConf parses it
                // with MessageTypeParser.
                tableSchemaParquet.put(tableBean.getId(), messageType.toString());
            } else {
                throw new IOException(String.format("fail to get parquet schema for table=%s", tableBean.toString()));
            }
        }
        configuration.set("META_TABLE_ID_TO_PARQUET_SCHEMA",
                Constants.DEFAULT_OBJECT_MAPPER.writeValueAsString(tableSchemaParquet));
    }

    /**
     * 创建event表的parquet schema
     * 此处创建出来的schema是用户真实使用的schema
     *
     * @param projectId               project id
     * @param eventIdToPropertyId     event id，property各自对应的columnBean mapping
     * @param projectIdToEventBeans   project下eventDefineBeans
     * @param propertyDefineBeanMap   property definie定义
     * @param propertyIdToColumnBeans property define和property column一对多关系
     * @param eventTableSchema        event table ods层schema
     * @param metaFacade              元数辅助类
     */
    private static void buildEventSchemas(int projectId, Map<Integer, Set<Integer>> eventIdToPropertyId,
                                          Map<Integer, List<EventBean>> projectIdToEventBeans,
                                          Map<Integer, PropertyBean> propertyDefineBeanMap,
                                          Map<Integer, List<PropertyColumnBean>> propertyIdToColumnBeans,
                                          String eventTableSchema,
                                          MetaFacade metaFacade) throws IOException {
        // A project with no event definitions keeps the event table schema unchanged as its base
        // schema and gets no bucket schemas.
        if (!projectIdToEventBeans.containsKey(projectId)) {
            metaFacade.setEmptyBucketSchema(MessageTypeParser.parseMessageType(eventTableSchema));
        } else {
            if (eventTableSchema == null) {
                // 没有Event 但是有事件定义，这说明创建的Event表失败
                logger.error("failed to get event table schema.");
                throw new IOException("failed to get event table schema.");
            }

            // 获取这个项目下的所有的字段定义映射
            Map<Integer, PropertyColumnBean> columnIdToPropertyColumnBeans = new HashMap<>();
            // Collects column beans from every property in the configuration, not just this
            // project's, so that any column id met below can be resolved to its column name.
            for (List<PropertyColumnBean> columnBeans : propertyIdToColumnBeans.values()) {
                for (PropertyColumnBean columnBean : columnBeans) {
                    columnIdToPropertyColumnBeans.put(columnBean.getId(), columnBean);
                }
            }
            // 当前project的使用parquet接口创建的存储event的hdfs表schema
            Map<String, String> eventTableSchemaFieldMap = MetaFacade.parseFileSchema(eventTableSchema);
            // 当前项目下需要删除的schema字段(非系统预置字段)
            Set<String> needToDeleteColumnSchemaSet = new HashSet<>();
            // 当前项目下所有的字段列表
            Set<Integer> tableColumnSet = new HashSet<>();

            // 每个project下每个bucket与column的对应关系
            Map<Integer, Set<Integer>> bucketIdToColumnIdMap = new HashMap<>();
            // Each event adds its event-table columns to its bucket's set; events that share a
            // bucket id merge into one set. tableColumnSet collects the union over all buckets.
            for (EventBean eventBean : projectIdToEventBeans.get(projectId)) {
                Integer bucketId = eventBean.getBucketId();
                Set<Integer> bucketColumnIdSet = bucketIdToColumnIdMap.getOrDefault(bucketId, new HashSet<>());
                for (Integer propertyId : eventIdToPropertyId.getOrDefault(eventBean.getId(), new HashSet<>())) {
                    PropertyBean propertyBean = propertyDefineBeanMap.get(propertyId);
                    if (propertyBean == null) {
                        continue;
                    }
                    // Only properties of table type 0 belong to the event table; others are logged
                    // and skipped.
                    if (propertyBean.getTableType() != 0) {
                        // Event Property 定义可能映射到 Profile Table
                        logger.warn("event property mapping to profile table: {}", propertyBean);
                        continue;
                    }
                    List<PropertyColumnBean> columnBeans = propertyIdToColumnBeans.get(propertyId);
                    for (PropertyColumnBean columnBean : columnBeans) {
                        // 这个bucketID的映射里边设置该字段
                        bucketColumnIdSet.add(columnBean.getId());
                        tableColumnSet.add(columnBean.getId());
                        // Properties whose names start with "$" keep their columns in the base
                        // schema, and all others are dropped from it. For example, a "$os" column
                        // stays, while a "price" column is removed.
                        if (!StringUtils.startsWith(propertyBean.getName(), "$")) {
                            needToDeleteColumnSchemaSet.add(columnBean.getColumnName());
                        }
                    }
                }
                bucketIdToColumnIdMap.put(bucketId, bucketColumnIdSet);
            }

            // 创建一个ods层Schema的拷贝，用于删除
            Map<String, String> baseEventTableSchemaFieldMap = new LinkedHashMap<>(eventTableSchemaFieldMap);
            needToDeleteColumnSchemaSet.forEach(baseEventTableSchemaFieldMap::remove);
            // 生成project的基础schema
            StringBuilder stringBuilder = new StringBuilder();
            // Produces text such as "message event { f1; f2; }" for MessageTypeParser.
            stringBuilder.append("message event { ");
            stringBuilder.append(StringUtils.join(baseEventTableSchemaFieldMap.values(), "; "));
            stringBuilder.append("; }");
            metaFacade.setEmptyBucketSchema(MessageTypeParser.parseMessageType(stringBuilder.toString()));

            // 创建每个分桶的schema
            for (Map.Entry<Integer, Set<Integer>> entry : bucketIdToColumnIdMap.entrySet()) {
                // Drops only the project's event columns that this bucket does not use; fields
                // tied to no event property stay. For example, with tableColumnSet {10, 11, 12}
                // and a bucket set of {10}, columns 11 and 12 are removed from that bucket's
                // schema.
                Collection<Integer> bucketDeleteSet = CollectionUtils.subtract(tableColumnSet, entry.getValue());
                Map<String, String> bucketEventTableSchemaFieldMap = new LinkedHashMap<>(eventTableSchemaFieldMap);
                for (Integer columnId : bucketDeleteSet) {
                    PropertyColumnBean propertyColumnBean = columnIdToPropertyColumnBeans.get(columnId);
                    if (propertyColumnBean == null) {
                        continue;
                    }
                    bucketEventTableSchemaFieldMap.remove(propertyColumnBean.getColumnName());
                }
                StringBuilder bucketStringBuilder = new StringBuilder();
                bucketStringBuilder.append("message event { ");
                bucketStringBuilder.append(StringUtils.join(bucketEventTableSchemaFieldMap.values(), "; "));
                bucketStringBuilder.append("; }");

                // A schema that fails to parse is logged, and that bucket gets no entry; the info
                // log below still runs for it.
                try {
                    metaFacade.putToEventSchemaPerBucketMap(entry.getKey(),
                            MessageTypeParser.parseMessageType(bucketStringBuilder.toString()));
                } catch (Exception e) {
                    logger.warn("fail to create bucket schema. {}", bucketStringBuilder.toString());
                }
                logger.info("create bucketEventSchema. [bucketId={}, schema='{}']", entry.getKey(), bucketStringBuilder.toString());
            }

        }
    }

}
