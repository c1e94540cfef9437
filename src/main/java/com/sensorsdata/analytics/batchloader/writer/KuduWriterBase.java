/*
 * Base for writers that load records into one Kudu table. It caches property definitions and their
 * column mappings from the meta client, and turns property maps into Kudu row values. Subclasses
 * build rows through setProperties. flush then runs a fixed sequence: waitForTableComplete polls
 * until every cached property has a view column, every cached mapping has a column name and the
 * Kudu schema holds those columns; next comes applyKuduOperations, then the client flush. The two
 * protected maps are shared state: the completeness checks refresh their entries in place, and
 * setProperties reads them to pick the target column.
 */
package com.sensorsdata.analytics.batchloader.writer;

import com.sensorsdata.analytics.batchloader.BatchLoaderCounter;
import com.sensorsdata.analytics.batchloader.BatchLoaderError;
import com.sensorsdata.analytics.batchloader.daemon.utils.Terminator;
import com.sensorsdata.analytics.batchloader.error.BatchLoaderException;
import com.sensorsdata.analytics.batchloader.utils.BatchLoaderMetaClient;
import com.sensorsdata.analytics.batchloader.utils.DataTypeJudge;
import com.sensorsdata.analytics.batchloader.utils.Normalizer;
import com.sensorsdata.analytics.common.DataType;
import com.sensorsdata.analytics.common.DataVersion;
import com.sensorsdata.analytics.common.client.KuduDBClient;
import com.sensorsdata.analytics.common.client.handler.KuduDBClientWriteErrorHandler;
import com.sensorsdata.analytics.common.db.bean.PropertyBean;
import com.sensorsdata.analytics.common.db.bean.PropertyColumnBean;
import com.sensorsdata.analytics.common.serde.ListSerde;
import com.sensorsdata.analytics.common.utils.DateTimeUtil;
import com.sensorsdata.analytics.common.utils.Timer;

import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.kudu.ColumnSchema;
import org.apache.kudu.Schema;
import org.apache.kudu.client.PartialRow;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class KuduWriterBase<T> implements Writer<T> {
    private static final Logger logger = LoggerFactory.getLogger(KuduWriterBase.class);
    private String kuduTableName;
    private String kuduMasterAddress;
    /**
     * Property definitions keyed by property name; entries with a null view column name are
     * re-fetched by isPropertyBeanComplete, and the whole map is dropped by doCacheInvalidation.
     */
    protected Map<String, PropertyBean> propertyBeanMap;
    /**
     * One column mapping per (property id, data type) pair, so a property seen with several types
     * has one entry per type; setProperties looks up the judged type here.
     */
    protected Map<ImmutablePair<Integer, DataType>, PropertyColumnBean> propertyColumnBeanMap;
    protected int projectId;
    protected int tableType;
    /**
     * Highest history id seen so far; it starts at -1, so the first id of 0 or more clears the
     * cache.
     */
    protected long maxHistoryId;

    /**
     * One client instance is reused across table switches: changeKuduTable cleans it up and
     * initKuduClient re-inits it with the new table's properties.
     */
    KuduDBClient kuduDBClient;
    private BatchLoaderMetaClient metaClient;
    /**
     * Filled from the Kudu schema each time the client is initialised.
     */
    List<String> primaryKeys; //主键列
    private TaskAttemptContext taskAttemptContext;
    /**
     * Keyed by enum name and used by incCounter only when there is no TaskAttemptContext.
     */
    private HashMap<String, Long> counters;
    /**
     * Both wait values go to Timer.sleepSec and are compared with the summed sleeps, so they share
     * one unit.
     */
    private final int tableCompleteTimeout;
    private final int sleepTimeInterval;
    private Boolean ignoreAllDuplicateRows = true;

    /**
     * Clears the definition cache only when a newer history id arrives: with maxHistoryId 5, id 7
     * clears the cache and records 7, while id 5 or 3 leaves it intact. The column-mapping map is
     * kept either way.
     */
    public void doCacheInvalidation(int historyId) throws SQLException{
        if (historyId > maxHistoryId) {
            maxHistoryId = historyId;
            propertyBeanMap.clear();
        }
    }

    public BatchLoaderMetaClient getMetaClient() {
        return metaClient;
    }

    /**
     * Constructor for use outside MapReduce; counters then go to the local map.
     */
    KuduWriterBase(KuduWriterConfig kuduWriterConfig) throws IOException {
        this(kuduWriterConfig, null);
    }

    /**
     * @param taskAttemptContext 只有在使用MapReduce框架时才用到
     */
    public KuduWriterBase(KuduWriterConfig kuduWriterConfig, TaskAttemptContext taskAttemptContext) throws IOException {
        this.kuduTableName = kuduWriterConfig.getKuduTableName();
        this.projectId = kuduWriterConfig.getProjectId();
        this.tableType = kuduWriterConfig.getKuduTableType();
        this.metaClient = kuduWriterConfig.getMetaClient();
        this.kuduMasterAddress = kuduWriterConfig.getKuduMasterAddress();
        this.tableCompleteTimeout = kuduWriterConfig.getTableCompleteTimeout();
        this.sleepTimeInterval = kuduWriterConfig.getSleepTimeInterval();
        this.taskAttemptContext = taskAttemptContext;

        // The caches start empty. initKuduClient must run last because it reads kuduTableName,
        // kuduMasterAddress and ignoreAllDuplicateRows, which are set above.
        counters = new HashMap<String, Long>();
        maxHistoryId = -1;
        this.propertyBeanMap = new HashMap<String, PropertyBean>();
        this.propertyColumnBeanMap = new HashMap<ImmutablePair<Integer, DataType>, PropertyColumnBean>();

        kuduDBClient = new KuduDBClient();
        this.ignoreAllDuplicateRows = kuduWriterConfig.getIgnoreAllDuplicateRows();
        primaryKeys = new ArrayList<String>();
        initKuduClient();
    }

    /**
     * Leaves the client, maps, counters and context null and fixes both wait settings at 10;
     * incCounter does nothing in this state because counters is null.
     */
    KuduWriterBase(boolean mock){
        sleepTimeInterval = 10;
        tableCompleteTimeout = 10;
    }

    /**
     * 切换kudu表，将重新设置kudu表的schema。
     */
    public void changeKuduTable(String kuduTableName) throws IOException {
        // Switching to the current name does nothing, so the client is not torn down needlessly.
        if (this.kuduTableName.equals(kuduTableName)) {
            logger.warn("the same kudu table {}, no need to change.", kuduTableName);
            return;
        }
        this.kuduTableName = kuduTableName;
        // A cleanup failure is only logged, so the switch still goes on to re-initialise the
        // client for the new table.
        try {
            kuduDBClient.cleanup();
        }catch (Exception e){
            logger.warn("clean up kudu client failed.", e);
        }
        // Re-initialising also reloads primaryKeys from the new table's schema.
        initKuduClient();
    }

    /**
     * Sets up the shared client for background auto-flush with a 1000-operation mutation buffer on
     * kuduTableName. Any init failure is wrapped in IOException before primaryKeys is touched, so
     * the old key list stays in that case.
     */
    private void initKuduClient() throws IOException {
        Properties clientProps = new Properties();
        clientProps.put("table_name", this.kuduTableName);
        clientProps.put("kudu_master", kuduMasterAddress);
        clientProps.put("flush_mode", "auto_flush_background");
        clientProps.put("mutation_buffer_size", 1000); // 批量大小
        // The flag is passed in string form, e.g. "true".
        clientProps.put("ignore_all_duplicate_rows", String.valueOf(ignoreAllDuplicateRows));

        try {
            kuduDBClient.init(false, clientProps);
        } catch (Exception e) {
            throw new IOException(e);
        }

        Schema primaryKeySchema = kuduDBClient.getTable().getSchema();
        primaryKeys = primaryKeySchema.getPrimaryKeyColumns()
                .stream().map(ColumnSchema::getName).collect(Collectors.toList());
    }

    public void setWriteErrorHandler(KuduDBClientWriteErrorHandler errorHandler){
        kuduDBClient.setWriteErrorHandler(errorHandler);
    }

    public String getKuduTableName(){
        return this.kuduTableName;
    }

    /**
     * Unlike in changeKuduTable, a cleanup failure here propagates as IOException.
     */
    @Override
    public void close() throws IOException {
        try {
            kuduDBClient.cleanup();
        }catch (Exception e){
            throw new IOException("clean up kudu client error", e);
        }
    }

    @Override
    public abstract void write(T record) throws IOException;

    /**
     * Runs the three checks in order and sleeps sleepTimeInterval after each failed round, until
     * all pass, shutdown begins or the summed wait exceeds tableCompleteTimeout. For example,
     * interval 10 and timeout 30 give totals of 10, 20, 30, 40, so the loop stops after the fourth
     * sleep.
     */
    private void waitForTableComplete() throws IOException {
        int waitTime = 0;
        boolean complete = false;
        // Each round retries only the first check that fails; the later checks run only once the
        // earlier caches are complete.
        while(! Terminator.isShutdownBegan()) {
            if (!isPropertyBeanComplete()) {
                logger.warn("waiting for property define complete, project {}, table {}", projectId, kuduTableName);
                Timer.sleepSec(sleepTimeInterval);
                waitTime += sleepTimeInterval;
            } else if (!isPropertyColumnComplete()) {
                logger.warn("waiting for property column complete, project {}, table {}", projectId, kuduTableName);
                Timer.sleepSec(sleepTimeInterval);
                waitTime += sleepTimeInterval;
            } else if (!isKuduTableComplete()) {
                logger.warn("waiting for table complete, project {}, table {}", projectId, kuduTableName);
                Timer.sleepSec(sleepTimeInterval);
                waitTime += sleepTimeInterval;
            } else {
                complete = true;
                break;
            }
            if (waitTime > tableCompleteTimeout) {
                break;
            }
        }
        // waitTime > 0 means at least one sleep happened. If shutdown has already begun on entry,
        // no round runs and the method returns without error.
        if (!complete && waitTime > 0) {
            if (Terminator.isShutdownBegan()){
                logger.warn("stop by client for some reason.");
                throw new IOException("stop by client.");
            }else {
                throw new IOException("Waiting for table complete timeout");
            }
        }
    }

    /**
     * Re-fetches each mapping whose column name is still null and returns false at the first one
     * still incomplete. A put on an existing key only replaces the value and is not a structural
     * change, so iterating the same HashMap stays valid.
     */
    private boolean isPropertyColumnComplete() throws IOException {
        boolean complete = true;
        for(Map.Entry<ImmutablePair<Integer, DataType>, PropertyColumnBean> columnEntry: propertyColumnBeanMap.entrySet()) {
            if (columnEntry.getValue().getColumnName() != null) {
                continue;
            }
            // 如果不完整，重新获取property column
            PropertyColumnBean bean = null;
            try {
                Integer propertyId = columnEntry.getKey().getLeft();
                DataType type = columnEntry.getKey().getRight();
                bean = getMetaClient().getPropertyColumnBeanFromMySql(propertyId, type.getIndex());
            }  catch (SQLException e) {
                logger.error("get property column sql exception", e);
                throw new IOException("Meta exception when get property column.", e);
            }
            propertyColumnBeanMap.put(columnEntry.getKey(), bean);
            if (bean.getColumnName() == null) {
                logger.warn("property column bean not complete: propId={}, judgedType={}",
                        columnEntry.getKey().getLeft(), columnEntry.getKey().getRight());
                complete = false;
                break;
            }
        }
        return complete;
    }

    /**
     * Uses the same re-fetch pattern as isPropertyColumnComplete, for definitions without a view
     * column name, looked up by table type, property name and project.
     */
    private boolean isPropertyBeanComplete() throws IOException {
        boolean complete = true;
        for (Map.Entry<String, PropertyBean> beanEntry : propertyBeanMap.entrySet()) {
            if (beanEntry.getValue().getViewColumnName() != null) {
                continue;
            }
            PropertyBean bean;
            try {
                bean = getMetaClient().getPropertyBeanFromMySql(tableType, beanEntry.getKey(), projectId);
            } catch (SQLException e) {
                logger.error("get property bean sql exception", e);
                throw new IOException("Meta exception when get property define.", e);
            }
            propertyBeanMap.put(beanEntry.getKey(), bean);
            if (bean.getViewColumnName() == null) {
                logger.warn("property bean not complete: {}", beanEntry.getKey());
                complete = false;
                break;
            }
        }
        return complete;
    }

    /**
     * Reopens the table for a fresh schema and needs a column for every cached mapping; Kudu's
     * Schema.getColumn throws IllegalArgumentException for an unknown name, which marks the table
     * incomplete. A reopen failure also counts as incomplete, so the wait loop retries.
     */
    private boolean isKuduTableComplete() {
        Schema kuduTableSchema;
        try {
             kuduTableSchema = kuduDBClient.reopenTable().getSchema();
        } catch (Exception e){
            logger.error("reopen kudu table error", e);
            return false;
        }
        boolean complete = true;
        for (PropertyColumnBean columnBean : propertyColumnBeanMap.values()) {
            String columnName = columnBean.getColumnName();
            try {
                kuduTableSchema.getColumn(columnName);
            } catch (IllegalArgumentException e) {
                logger.warn("kudu table not complete by column name: {}, property_column_id: {}",
                        columnName, columnBean.getId(), e);
                complete = false;
                break;
            }
        }

        return complete;
    }

    /**
     * 等待表结构完整后执行kudu操作，并把数据刷入kudu表
     * @throws IOException 刷新失败
     */
    @Override
    public void flush() throws IOException {
        logger.info("Waiting for table complete before flush");
        waitForTableComplete();
        logger.info("Waiting for table complete successfully.");
        // Runs only after the wait succeeds, so subclass operations see a schema that has every
        // needed column.
        applyKuduOperations();
        //如果遇到client本身的错误则直接抛出异常
        logger.info("Start to flush data to kudu table {}", kuduTableName);
        int errorCount;
        // The client flush returns the number of failed rows. A thrown exception (client failure)
        // and a non-zero count (row failures) both end in IOException; only the count also bumps
        // FAILED_TO_FLUSH_KUDU.
        try {
            errorCount = kuduDBClient.flush();
        } catch (Exception e) {
            logger.error("flush kudu data failed.", e);
            throw new IOException("flush kudu buffer failed", e);
        }
        if (errorCount != 0) {
            logger.error("Failed to flush some record to kudu, error_count={}", errorCount);
            incCounter(BatchLoaderError.FAILED_TO_FLUSH_KUDU);
            throw new IOException("Failed to flush some record to kudu");
        }
    }

    /**
     * 和kudu table强相关的操作应该放在applyKuduOperations里面，在表结构检查之后、flush之前执行
     */
    protected abstract void applyKuduOperations() throws IOException;

    /**
     * 设置corp/profile/event的attributes的值
     *
     * @param properties          原始attributes数据
     * @param row                 kudu行数据
     * @param listTypePropertySet list类型的属性名集合，用于判断属性类型
     */
    protected boolean setProperties(Map<String, Object> properties,
                                    PartialRow row,
                                    Set<String> listTypePropertySet,
                                    DataVersion dataVersion) throws BatchLoaderException {
        // Returns false when a property has no definition or a value cannot be set, but still
        // writes the other properties. An unjudgeable type or a missing column mapping aborts with
        // BatchLoaderException instead.
        boolean setSuccess = true;
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            String propName = entry.getKey();
            Object propValue = entry.getValue();
            PropertyBean propertyBean = propertyBeanMap.get(propName);
            if (propName.equals("event_duration") && null == propertyBean) { // 不带$前缀时改用$event_duration查找
                propName = "$event_duration";
                propertyBean = propertyBeanMap.get(propName);
                // If neither name form is defined, this throws instead of taking the
                // NO_PROPERTY_META path below.
                if (null == propertyBean) {
                    String errMsg = "$event_duration not found in property define from meta, please check property_define of mysql";
                    throw new BatchLoaderException(errMsg);
                }
            }
            if (null == propertyBean) {
                String errMsg = String.format("get no property define from meta, [property name = %s ]", propName);
                logger.error(errMsg);
                incCounter(BatchLoaderError.NO_PROPERTY_META);
                setSuccess = false;
                continue;
            }
            // Definitions with isLoad false are skipped without changing the return value.
            if (!propertyBean.isLoad()) {
                logger.warn("prop is load={}, propName={}", propertyBean.isLoad(), propertyBean.getName());
                continue;
            }
            DataType judgedType;
            // With tableType 1 or a data version below VERSION2, the type comes from the
            // definition. Otherwise it is inferred from the value and listTypePropertySet, so one
            // property can map to different columns by value type.
            if (tableType != 1
                    && dataVersion.getIndex() >= DataVersion.VERSION2.getIndex()) {
                //对于2.0版本，我们会在批量导入的时候做类型检查
                judgedType = DataTypeJudge.judgeDataType(propName, propValue, listTypePropertySet);
            } else { // 直接用meta的字段类型
                judgedType = DataType.fromInt(propertyBean.getDataType());
            }
            if (DataType.UNKNOWN.equals(judgedType)) {
                logger.warn("judge property type failed, ignore it.key={}, value={}, className={}", propName,
                        propValue, propValue.getClass().getName());
                throw new BatchLoaderException("judge property type failed: " + propName);
            }
            // The key pairs the definition id with the judged type, so a value whose type has no
            // cached mapping fails here.
            PropertyColumnBean columnBean = propertyColumnBeanMap.get(ImmutablePair.of(propertyBean.getId(), judgedType));
            if (null == columnBean || columnBean.getColumnName() == null) {
                logger.error("get no property column failed. property bean: {}, column bean: {}, judged type: {}", propertyBean, columnBean, judgedType.toString());
                throw new BatchLoaderException("get property column failed: " + propertyBean);
            }
            // &= keeps the result false once any property fails.
            setSuccess &= setPropertyValue(columnBean, propValue, row);
        }
        return setSuccess;
    }

    /**
     * 设置单个property的值
     *
     * @param columnBean property的元数据
     * @param propValue  json中的key,value对中的value, java数据类型
     * @param row        kudu原始数据
     */
    private boolean setPropertyValue(PropertyColumnBean columnBean, Object propValue, PartialRow row) throws BatchLoaderException {
        if (null == columnBean.getColumnName()) {
            logger.error("can not write kudu, null column name got, columnId={}, propertyId={}",
                    columnBean.getId(), columnBean.getPropertyDefineId());
            return false;
        }
        // The column's stored data type, not the judged type, decides the conversion in
        // setColumnValue.
        return setColumnValue(columnBean.getColumnName(),
                columnBean.isTrueList(),
                DataType.fromInt(columnBean.getDataType()),
                propValue, row);
    }

    /**
     * Converts one value for the given Kudu column and returns true when it is written or nulled.
     * A wrong Java type throws through throwPropertyTypeError, an unparseable date leaves the
     * column unset but still returns true, and UNKNOWN returns false.
     */
    boolean setColumnValue(String columnName,
                           boolean isTrueList,
                           DataType dataType,
                           Object propValue,
                           PartialRow row)throws BatchLoaderException{
        // A null value nulls the column whatever its type.
        if (propValue == null) {
            row.setNull(columnName);
            return true;
        }
        switch (dataType) {
            case STRING:
                // 这里对String不做检查,交给代码更新的地方做
                if (propValue instanceof String) {
                    String value = String.valueOf(propValue);
                    row.addString(columnName, value);
                } else {
                    throwPropertyTypeError(BatchLoaderError.BAD_PROPERTY_TYPE, dataType, columnName, propValue);
                }
                break;
            case LIST:
                Collection<String> list;
                // A true list keeps order and duplicates; otherwise a TreeSet sorts and
                // de-duplicates, e.g. ["b","a","b"] is stored as b,a,b or as a,b.
                if (isTrueList) {
                    list = new ArrayList<String>();
                } else {
                    list = new TreeSet<String>();
                }
                // A String array is wrapped as a List so the Collection branch handles it.
                if (propValue instanceof String[]) {
                    propValue = Arrays.asList((String[]) propValue);
                }
                if (List.class.isAssignableFrom(propValue.getClass())
                        || Set.class.isAssignableFrom(propValue.getClass())) {
                    for (Object elem : (Collection) propValue) {
                        if (elem instanceof String) {
                            String strElem = Normalizer.normalizeString((String) elem);
                            // Elements that are blank after normalizing are dropped and counted,
                            // not rejected.
                            if (!StringUtils.isBlank(strElem)) {
                                list.add(strElem);
                            } else {
                                incCounter(BatchLoaderCounter.BLANK_STRING_IN_LIST);
                            }
                        } else {
                            throwPropertyTypeError(BatchLoaderError.BAD_PROPERTY_TYPE, dataType, columnName, propValue);
                        }
                    }
                } else {
                    throwPropertyTypeError(BatchLoaderError.BAD_PROPERTY_TYPE, dataType, columnName, propValue);
                }
                // The collected strings are stored serialized in a single string column.
                row.addString(columnName, ListSerde.serialize(list));
                break;
            case NUMBER:
                Double value = null;
                if (propValue instanceof Long) {
                    value = ((Long) propValue).doubleValue();
                } else if (propValue instanceof Integer) {
                    value = ((Integer) propValue).doubleValue();
                } else if (propValue instanceof Double) {
                    value = (Double) propValue;
                } else if (propValue instanceof Float) {
                    value = ((Float) propValue).doubleValue();
                } else {
                    throwPropertyTypeError(BatchLoaderError.BAD_PROPERTY_TYPE, dataType, columnName, propValue);
                }
                // throwPropertyTypeError always throws, so value is non-null whenever this check
                // is reached; multiplyNumberFactor scales the double into the long that is stored.
                if (value != null) {
                    row.addLong(columnName, DataType.multiplyNumberFactor(value));
                }
                break;
            case BOOL:
                // Stored as 1 or 0; integer inputs count as true when non-zero, e.g. 5L gives 1
                // and 0 gives 0.
                boolean boolValue = false;
                if (propValue instanceof Boolean) {
                    boolValue = (boolean) propValue;
                } else if (propValue instanceof Long) {
                    boolValue = ((long) propValue) != 0;
                } else if (propValue instanceof Integer) {
                    boolValue = ((int) propValue) != 0;
                } else {
                    throwPropertyTypeError(BatchLoaderError.BAD_PROPERTY_TYPE, dataType, columnName, propValue);
                }
                row.addLong(columnName, boolValue ? 1 : 0);
                break;
            case DATE:
                if (propValue instanceof String) {
                    try {
                        // On a parse failure the column stays unset and only BAD_DATE_FORMAT
                        // records it; the DATETIME branch below does the same with
                        // BAD_DATETIME_FORMAT.
                        row.addLong(columnName, DateTimeUtil.dateStringToMsTimestamp((String) propValue));
                    } catch (ParseException e) {
                        incCounter(BatchLoaderError.BAD_DATE_FORMAT);
                    }
                } else {
                    throwPropertyTypeError(BatchLoaderError.BAD_PROPERTY_TYPE, dataType, columnName,propValue);
                }
                break;
            case DATETIME:
                if (propValue instanceof String) {
                    try {
                        row.addLong(columnName, DateTimeUtil.datetimeStringToMsTimestamp((String) propValue));
                    } catch (ParseException e) {
                        incCounter(BatchLoaderError.BAD_DATETIME_FORMAT);
                    }
                } else {
                    throwPropertyTypeError(BatchLoaderError.BAD_PROPERTY_TYPE, dataType, columnName,propValue);
                }
                break;
            case UNKNOWN:
            default:
                incCounter(BatchLoaderError.UNKNOWN_SENSORS_ANALYTICS_TYPE);
                return false;
        }
        return true;
    }


    /**
     * Counts go to the MapReduce task counter when there is a task context, otherwise to the local
     * map by enum name, e.g. two BLANK_STRING_IN_LIST calls leave that key at 2.
     */
    void incCounter(Enum<?> counter) {
        if (null != taskAttemptContext) {
            taskAttemptContext.getCounter(counter).increment(1);
        } else if (null != counters) {
            Long d = counters.getOrDefault(counter.name(), 0L);
            d += 1;
            counters.put(counter.name(), d);
        }
    }

    /**
     * Always throws after counting err; the message carries the column, expected type and the
     * value's Java type and text.
     */
    private void throwPropertyTypeError(BatchLoaderError err, DataType dataType, String columnName,Object obj) throws BatchLoaderException {
        incCounter(err);
        String msg = String.format("%s columnName=%s detectedType=%s valueJavaType=%s value=%s", err.toString(),
                columnName, dataType.toString(), obj.getClass().getCanonicalName(), obj.toString());
        throw new BatchLoaderException(msg);
    }

    /**
     * kudu Writer不支持返回数据大小，固定返回-1
     */
    @Override
    public long getDataSize() {
        return -1;
    }
}
