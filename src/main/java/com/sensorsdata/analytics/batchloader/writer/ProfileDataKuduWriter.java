/*
 * Buffers profile-related Kafka records grouped by user id, resolving each property's definition
 * and Kudu column as records arrive, then merges and writes them to Kudu when applyKuduOperations
 * runs. For each buffered user, applyKuduOperations may first read the existing Kudu row in one
 * batched query, folds the user's records into a DeletableProfileData, and applies one upsert, or
 * an update that sets the deleted flag and nulls most columns for a deleted profile. An LRU cache
 * of columns known to hold non-null values per user lets batches of only profile_set_once records
 * skip both the Kudu read and the write. The property and column maps inherited from the base
 * class are shared by write, the lookups and the converter, and the buffer and counters are reset
 * at the end of each apply.
 */
package com.sensorsdata.analytics.batchloader.writer;

import com.sensorsdata.analytics.batchloader.BatchLoaderError;
import com.sensorsdata.analytics.batchloader.data.DeletableProfileData;
import com.sensorsdata.analytics.batchloader.data.QueryProfileInfo;
import com.sensorsdata.analytics.batchloader.error.BatchLoaderException;
import com.sensorsdata.analytics.batchloader.metadata.MetaFacade;
import com.sensorsdata.analytics.batchloader.reader.KuduTableConverter;
import com.sensorsdata.analytics.batchloader.utils.DataTypeJudge;
import com.sensorsdata.analytics.common.DataType;
import com.sensorsdata.analytics.common.DataVersion;
import com.sensorsdata.analytics.common.data.KafkaData;
import com.sensorsdata.analytics.common.data.ProfileData;
import com.sensorsdata.analytics.common.db.bean.PropertyBean;
import com.sensorsdata.analytics.common.db.bean.PropertyColumnBean;
import com.sensorsdata.analytics.common.metadata.ProfileOperation;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jodd.cache.LRUCache;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.kudu.ColumnSchema;
import org.apache.kudu.client.Operation;
import org.apache.kudu.client.PartialRow;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfileDataKuduWriter extends KuduWriterBase<KafkaData> {

	private static final Logger LOG = LoggerFactory.getLogger(ProfileDataKuduWriter.class);

	/**
	 * Records grouped by user id in the order write received them; the merge loop relies on that
	 * order together with offsets.
	 */
	private Map<Long, List<KafkaData>> bufferedData;
	/**
	 * Fixed row columns: they are always added to queried column sets, and they are never nulled
	 * when a profile is deleted.
	 */
	private Set<String> systemColumns;
	/**
	 * Per user id, the column names believed to hold non-null values in Kudu; it is bounded by the
	 * configured LRU size and filled by updateUserCache.
	 */
	private LRUCache<Long, Set<String>> profileColumnCache;
	/**
	 * Per-batch statistics, logged at the end of applyKuduOperations and then cleared.
	 */
	private WriterCounter counter;
	private ProfileOperation profileOperation;

	/**
	 * When true, a record that dealWithKafkaData rejects with a non-zero code is skipped instead
	 * of failing the batch.
	 */
	private boolean skipBadRecord = false;

	public ProfileDataKuduWriter(KuduWriterConfig writerConfig) throws IOException, SQLException {
		super(writerConfig);
		this.bufferedData = new HashMap<>();
		this.systemColumns = new HashSet<>();
		systemColumns.add("id");
		systemColumns.add("_offset");
		systemColumns.add("first_id");
		systemColumns.add("second_id");
		this.profileColumnCache = new LRUCache<>(writerConfig.getProfileLRUCacheSize());
		this.profileOperation = new ProfileOperation();
		this.counter = new WriterCounter();
		// Throws SQLException if either built-in property or its column is missing, so
		// construction fails in that case.
		loadBuiltInPropertyMeta();
	}

	/**
	 * Forwards the limit to the shared ProfileOperation that applyKuduOperations hands to
	 * dealWithKafkaData.
	 */
	public void setMaxAppendValueCount(int maxAppendValueCount) {
		profileOperation.setMaxAppendValueCount(maxAppendValueCount);
	}

	/**
	 * Both properties must be present because applyKuduOperations resolves their columns through
	 * getColumnName2, which reads only the in-memory maps.
	 */
	private void loadBuiltInPropertyMeta() throws SQLException {
		// load built-in property definition and column definition from db
		loadPropertyMeta("$device_id_list");
		loadPropertyMeta("$is_deleted");
	}

	@Override
	public void doCacheInvalidation(int newMaxId) throws SQLException {
		// Only a higher id triggers a reload; only propertyBeanMap is cleared, and other
		// properties are fetched again lazily by write.
		if (newMaxId > this.maxHistoryId) {
			this.maxHistoryId = newMaxId;
			// clear cache map
			propertyBeanMap.clear();
			// reload built-in property meta
			loadBuiltInPropertyMeta();
		}
	}

	/**
	 * Fetches a property definition and its column for the property's declared type, failing with
	 * SQLException if either is absent.
	 */
	private void loadPropertyMeta(String propertyName) throws SQLException {
		PropertyBean device_id_listBean = getMetaClient().getPropertyBeanFromMySql(1,
				propertyName, projectId);
		if (null == device_id_listBean) {
			LOG.error("get no profile property define for name: {}", propertyName);
			throw new SQLException("get null propertyBean: " + propertyName);
		}
		propertyBeanMap.put(propertyName, device_id_listBean);
		PropertyColumnBean device_id_listColumnBean = getMetaClient()
				.getPropertyColumnBeanFromMySql(device_id_listBean.getId(), device_id_listBean.getDataType());
		if (null == device_id_listColumnBean) {
			LOG.error("get no profile property column for property: {}", device_id_listBean);
			throw new SQLException("get null propertyColumn bean: " + device_id_listBean.toString());
		}
		// The key (property id, declared type) matches the key used by getColumnName2 and
		// getPropertyColumnName.
		propertyColumnBeanMap.put(ImmutablePair.of(device_id_listBean.getId(), DataType.fromInt(device_id_listBean.getDataType())), device_id_listColumnBean);
	}

	/**
	 * Resolves a property's column name from the caches alone, with no database fallback, and
	 * throws IOException if the property, its column or the column name is missing.
	 */
	private String getColumnName2(String propertyName) throws IOException {
		PropertyBean propertyBean = propertyBeanMap.get(propertyName);
		if (null == propertyBean) {
			LOG.error("get no profile property define for name: {}", propertyName);
			throw new IOException("get null propertyBean: " + propertyName);
		}
		PropertyColumnBean booleanColumn = propertyColumnBeanMap
				.get(ImmutablePair.of(propertyBean.getId(), DataType.fromInt(propertyBean.getDataType())));
		if (null == booleanColumn) {
			LOG.error("get no profile property column for property: {}", propertyBean);
			throw new IOException("get null propertyColumn bean: " + propertyBean.toString());
		}
		if (booleanColumn.getColumnName() == null) {
			LOG.error("super property column name is null: {}", booleanColumn);
			throw new IOException("super property column name is null");
		}
		return booleanColumn.getColumnName();
	}

	public void enableSkipKafkaBadRecord() {
		this.skipBadRecord = true;
	}

	@Override
	public void write(KafkaData kafkaData) throws IOException {
		// The record is buffered before its properties are checked, so an IOException thrown below
		// still leaves it in the batch.
		bufferData(kafkaData);

		// Reused for every property of this record and refilled from getDtk on each pass.
		HashSet<String> dtkKeySet = new HashSet<>();

		for (Iterator it = kafkaData.getProperties().entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<String, Object> entry = (Map.Entry<String, Object>) it.next();
			String propertyName = entry.getKey();
			PropertyBean propertyBean = propertyBeanMap.get(propertyName);

			// On a cache miss the definition comes from the database; a property with no
			// definition is counted and skipped but stays in the record.
			if (propertyBean == null) {
				try {
					propertyBean = getMetaClient().getPropertyBeanFromMySql(1,
							propertyName, projectId);
				} catch (SQLException e) {
					LOG.error("get property define from meta error, propName {}", propertyName);
					throw new IOException("get property define from meta failed.", e);
				}
				if (null == propertyBean) {
					LOG.error("get no profile property define for name: {}, ignore it", propertyName);
					incCounter(BatchLoaderError.NO_PROPERTY_META);
					continue;
				}
				propertyBeanMap.put(propertyName, propertyBean);
			}

			HashSet<String> dtk = null;
			if (null != kafkaData.getDtk()) {
				dtkKeySet.clear();
				dtkKeySet.addAll(kafkaData.getDtk());
				dtk = dtkKeySet;
			}

			DataType dataType;
			// Records of VERSION2 or later, other than profile_unset, have their type inferred
			// from the value and the dtk hint; other records take the declared type.
			if (kafkaData.getVer() >= DataVersion.VERSION2.getIndex() && !kafkaData.getType().equals("profile_unset")) {
				dataType = DataTypeJudge.judgeDataType(propertyName, entry.getValue(), dtk);
			} else {
				dataType = DataType.fromInt(propertyBean.getDataType());
			}

			// An unknown type aborts the whole write with IOException rather than skipping the
			// property.
			if (DataType.UNKNOWN.equals(dataType)) {
				LOG.warn("judge property type failed, ignore it.key={}, value={}, className={}", propertyName,
						entry.getValue(), entry.getValue().getClass().getName());
				throw new IOException("judge property type failed: " + propertyName);
			}

			// A judged type that differs from the declared one, such as a string value for a
			// number property, removes the property from the record's map so it is never written.
			if (dataType != DataType.fromInt(propertyBean.getDataType())) {
				LOG.warn("ignore old profile property data type, property: {}, dataType: {}", propertyBean, dataType);
				it.remove();
				continue;
			}

			// Columns are cached per (property id, type); unlike a missing property, a missing
			// column is fatal.
			ImmutablePair<Integer, DataType> immutablePair = ImmutablePair.of(propertyBean.getId(), dataType);
			PropertyColumnBean columnBean = propertyColumnBeanMap.get(immutablePair);
			if (null == columnBean) {
				try {
					columnBean = getMetaClient().getPropertyColumnBeanFromMySql(propertyBean.getId(),
							dataType.getIndex());
				} catch (SQLException e) {
					LOG.error("get property columnBean from meta error, propName {}", propertyName);
					throw new IOException("get property columnBean from meta error", e);
				}
				if (null == columnBean) {
					LOG.error("get no property columnBean failed. property bean: {}, judged type: {}", propertyBean,
							dataType);
					throw new IOException("get property columnBean failed: " + propertyBean);
				}
				LOG.info("put property column bean to cache: {}", columnBean);
				propertyColumnBeanMap.put(immutablePair, columnBean);
			}
		}
	}

	/**
	 * Appends to the user's list, creating it on first sight; the put stores a newly created list.
	 */
	private void bufferData(KafkaData eventData) {
		List<KafkaData> dataList = bufferedData.get(eventData.getUserId());
		if (dataList == null) {
			dataList = new ArrayList<>();
		}
		dataList.add(eventData);
		this.bufferedData.put(eventData.getUserId(), dataList);
	}

	/**
	 * Resolves the two built-in column names up front, reads the needed Kudu rows, then builds,
	 * applies and counts one operation per user that needs a write.
	 */
	@Override
	protected void applyKuduOperations() throws IOException {

		MetaFacade metaFacade = new MetaFacade(projectId);
		Map<String, Integer> propertyDataType = new HashMap<>();
		// Snapshots the current property and column maps into the facade used by the converter and
		// into a name-to-declared-type map.
		addMetaToFacade(metaFacade, propertyDataType);
		String colName_device_id_list = getColumnName2("$device_id_list");
		String colName_is_deleted = getColumnName2("$is_deleted");
		KuduTableConverter converter = new KuduTableConverter(metaFacade, projectId);

		// Has an entry for every buffered user; the right side is null when no Kudu row was read.
		Map<Long, ImmutablePair<QueryProfileInfo, DeletableProfileData>> queryResult = queryExistingProfiles(converter,
				bufferedData, colName_device_id_list);

		profileOperation.setMap(propertyBeanMap, propertyColumnBeanMap);

		for (Map.Entry<Long, List<KafkaData>> currProfile : bufferedData.entrySet()) {
			List<KafkaData> currProfileDataList = currProfile.getValue();
			Long currUserId = currProfile.getKey();

			ImmutablePair<QueryProfileInfo, DeletableProfileData> queryPair = queryResult.get(currUserId);

			// Set by a cache hit or by checkNoUpdateNeeded, and the user is then skipped with no
			// write.
			if (queryPair.getLeft().isNoNeedToUpdate()) {
				this.counter.increaseCounter("noNeedToUpdateCounter");
				continue;
			}

			Set<String> columnNames = queryPair.getLeft().getColumnNames();
			DeletableProfileData usedProfileData = queryPair.getRight();
			boolean inKuduUserId = (usedProfileData != null);
			// Without a Kudu row, the first buffered record seeds the profile. It is skipped in
			// the loop below so it is not applied a second time.
			if (!inKuduUserId) {
				usedProfileData = DeletableProfileData.createFromKafkaData(currProfileDataList.get(0));
				currProfileDataList = currProfileDataList.subList(1, currProfileDataList.size());
			}

			boolean isUpdated = false;
			for (KafkaData kafkaData : currProfileDataList) {
				// A record is applied only if its offset is newer than the profile's; with profile
				// offset 100, records at 95 or 100 are skipped and one at 101 is applied.
				if (usedProfileData.getProfileData().getOffset() >= kafkaData.getOffset()) {
					LOG.warn("outdated profile for user id={}, data={}", currUserId, kafkaData.toJsonString());
					continue;
				}
				int ret;
				try {
					ret = usedProfileData.dealWithKafkaData(kafkaData, propertyDataType, profileOperation);
				} catch (Exception ex) {
					LOG.error("deal with kafka data failed profile={}", kafkaData.toJsonString());
					throw new IOException("deal with kafka data failed", ex);
				}

				// Any non-zero code is fatal unless enableSkipKafkaBadRecord was called.
				if (ret != 0) {
					if (skipBadRecord) {
						continue;
					}
					LOG.error("deal with kafka data failed profile={}", kafkaData.toJsonString());
					throw new IOException("deal with kafka data failed, ret=" + ret);
				}
				isUpdated = true;
			}
			// An existing row with no applied record is left alone; a new profile proceeds even if
			// only its seed record was used.
			if (inKuduUserId && !isUpdated) {
				LOG.warn("use profile has updated for user id: {}", currUserId);
				continue;
			}
			// Only when properties from kafka data have changes, kudu data will be updated
			Operation op;
			// A deleted profile that has no Kudu row needs nothing written; for an existing one,
			// an update replaces the row's columns and its cache entry is dropped.
			if (!usedProfileData.notDeleted()) {
				if (!inKuduUserId) {
					continue;
				}
				op = kuduDBClient.getTable().newUpdate();
				profileColumnCache.remove(currUserId);
				this.counter.increaseCounter("profileDeleteCounter");
			} else {
				// Live profiles are upserted, and their non-null columns are recorded in the
				// cache.
				op = kuduDBClient.getTable().newUpsert();
				cacheProfileColumns(usedProfileData.getProfileData());
				this.counter.increaseCounter("profileUpdateCounter");
			}

			// set profile kafka data to kudu operation
			int colCount = kuduDBClient.getTable().getSchema().getColumnCount();

			// Becomes false when setProperties cannot write every property; the row is still
			// applied and the shortfall is counted afterwards.
			boolean isCompleted = true;
			ProfileData profileData = usedProfileData.getProfileData();
			PartialRow partialRow = op.getRow();
			// The key and offset are set for both the live and the deleted branch.
			partialRow.addLong("id", profileData.getUserId());
			partialRow.addLong("_offset", profileData.getOffset());
			if (usedProfileData.notDeleted()) {
				// An empty or null id leaves that column unset in the operation.
				if (profileData.getFirstId() != null && !profileData.getFirstId().isEmpty()) {
					partialRow.addString("first_id", profileData.getFirstId());
				}

				if (profileData.getSecondId() != null && !profileData.getSecondId().isEmpty()) {
					partialRow.addString("second_id", profileData.getSecondId());
				}

				// For an unset, every schema column outside columnNames is set to null; system
				// columns were added to columnNames during the query, so they survive.
				if (usedProfileData.isUnsetProperties()) {
					kuduDBClient.getTable().getSchema().getColumns().stream()
							.filter(columnSchema -> !columnNames.contains(columnSchema.getName()))
							.forEach(columnSchema -> partialRow.setNull(columnSchema.getName()));
				}

				// reset deleted flag
				partialRow.addLong(colName_is_deleted, 0);

				// setProperties is called with VERSION2; a BatchLoaderException becomes an
				// unchecked exception that ends the batch.
				try {
					isCompleted = setProperties(profileData.getProfiles(), partialRow, profileData.getDtk(),
							DataVersion.VERSION2);
				} catch (BatchLoaderException e) {
					LOG.error("failed profile data: {}", profileData.toJsonString());
					throw new RuntimeException(e);
				}
			} else {
				// set deleted flag
				partialRow.addLong(colName_is_deleted, 1);

				// Nulls every column except the system columns, the deleted flag and the device id
				// list.
				for (int i = 0; i < kuduDBClient.getTable().getSchema().getColumnCount(); i++) {
					ColumnSchema schema = kuduDBClient.getTable().getSchema().getColumnByIndex(i);
					if (systemColumns.contains(schema.getName())) {
						continue;
					}
					if (schema.getName().equals(colName_is_deleted)) {
						continue;
					}
					// the device id list of deleted users is kept
					if (schema.getName().equals(colName_device_id_list)) {
						continue;
					}
					partialRow.setNull(i);
				}
			}
			try {
				// A failed apply is rethrown unchecked, which leaves the rest of the batch
				// unwritten.
				kuduDBClient.apply(op);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			if (!isCompleted) {
				incCounter(BatchLoaderError.MSG_NOT_FULLY_WRITTEN);
			}
		}
		LOG.info("Profile: total user id={}, counter={}", bufferedData.size(), counter);

		// Runs only after every user has been handled; an exception thrown earlier skips it.
		clearBatch();
	}

	private void clearBatch() {
		bufferedData.clear();
		counter.clear();
	}

	/**
	 * Works out from each user's record types whether the Kudu row is needed and which columns to
	 * read, issues one read for all such users, and pairs each user's QueryProfileInfo with the
	 * converted row.
	 */
	private Map<Long, ImmutablePair<QueryProfileInfo, DeletableProfileData>> queryExistingProfiles(
			KuduTableConverter converter, Map<Long, List<KafkaData>> bufferedData, String colName_device_id_list)
			throws IOException {
		Map<Long, ImmutablePair<QueryProfileInfo, DeletableProfileData>> queryResult = new HashMap<>();
		List<Long> userIdList = new ArrayList<>();
		Set<String> columnNameList = new HashSet<>();
		Long minUserId = Long.MIN_VALUE;
		// Bounds passed with the id list; the upper bound is sent as maxUserId + 1.
		Long maxUserId = -1L;

		for (Map.Entry<Long, List<KafkaData>> currProfile : bufferedData.entrySet()) {
			QueryProfileInfo profileInfo = new QueryProfileInfo();
			profileInfo.setQueryFromKudu(false);
			profileInfo.setNoNeedToUpdate(false);
			// Starts as a set_once-only user with no read; any other record type clears that
			// status.
			profileInfo.setProfileSetOnce(true);
			// Kudu is not queried when a profile only has profile_set / profile_unset data,
			// or when all its profile_set_once columns are already in profileColumnCache
			for (KafkaData kafkaData : currProfile.getValue()) {
				// profile_set and profile_unset need no read; profile_set_once, track and unknown
				// types do; profile_delete discards the columns gathered so far and requests only
				// the device id list.
				switch (kafkaData.getType()) {
					case "profile_set":
					case "profile_unset":
						profileInfo.setProfileSetOnce(false);
						profileInfo.getColumnNames().addAll(getColumnNames2(kafkaData));
						break;
					case "profile_set_once":
						profileInfo.setQueryFromKudu(true);
						profileInfo.getColumnNames().addAll(getColumnNames2(kafkaData));
						break;
					case "track_signup":
					case "track":
						profileInfo.setQueryFromKudu(true);
						profileInfo.setProfileSetOnce(false);
						profileInfo.getColumnNames().add(colName_device_id_list);
						break;
					case "profile_delete":
						profileInfo.getColumnNames().clear();
						profileInfo.setQueryFromKudu(true);
						profileInfo.setProfileSetOnce(false);
						profileInfo.getColumnNames().add(colName_device_id_list);
						break;
					default:
						profileInfo.setQueryFromKudu(true);
						profileInfo.setProfileSetOnce(false);
						profileInfo.getColumnNames().addAll(getColumnNames2(kafkaData));
				}
			}
			// Cache hit example: cached {c1, c2, c3} and set_once columns {c1, c2} skip both read
			// and write, while {c1, c4} still reads Kudu.
			if (profileInfo.isProfileSetOnce()) {
				Set<String> cachedColumns = profileColumnCache.get(currProfile.getKey());
				if (cachedColumns != null && cachedColumns.containsAll(profileInfo.getColumnNames())) {
					profileInfo.setQueryFromKudu(false);
					profileInfo.setNoNeedToUpdate(true);
					this.counter.increaseCounter("hitCacheCounter");
				}
			}

			// Only users that need a read add to the id list, the bounds and the shared column
			// union.
			if (profileInfo.isQueryFromKudu()) {
				if (currProfile.getKey() < minUserId) {
					minUserId = currProfile.getKey();
				}
				if (currProfile.getKey() > maxUserId) {
					maxUserId = currProfile.getKey();
				}
				userIdList.add(currProfile.getKey());

				columnNameList.addAll(profileInfo.getColumnNames());
			}
			// Added after the union, so every user's set includes the system columns used by
			// conversion and by the unset nulling.
			profileInfo.getColumnNames().addAll(systemColumns);

			queryResult.put(currProfile.getKey(), ImmutablePair.of(profileInfo, null));
		}
		// query from kudu
		if (!userIdList.isEmpty()) {
			this.counter.increaseCounter("queryFromKuduCounter", userIdList.size());
			columnNameList.addAll(systemColumns);
			LOG.info("start to query from kudu by key list size={}", userIdList.size());
			// One read covers all users and fetches the union of their columns.
			List<Map<String, Object>> profileList = kuduDBClient.getResultsByList(userIdList,
					new ArrayList<>(columnNameList), maxUserId + 1, minUserId);
			LOG.info("end to query from kudu by results size={}", profileList.size());
			for (Map<String, Object> kuduData : profileList) {
				// Null rows are skipped, and those users keep a null right side as if they had no
				// row.
				if (kuduData == null) {
					continue;
				}
				Long userId = (Long) kuduData.get("id");
				QueryProfileInfo profileInfo = queryResult.get(userId).getLeft();
				ProfileData profileData;
				try {
					profileData = converter.convertToProfileData(kuduData, profileInfo.getColumnNames());
				} catch (BatchLoaderException e) {
					LOG.error("parse profile data failed.", e);
					throw new IOException("parse profile data failed.", e);
				}
				// For set_once-only users, a row that already holds every requested column cancels
				// the write.
				if (profileInfo.isProfileSetOnce()) {
					checkNoUpdateNeeded(profileInfo, profileData);
				}
				DeletableProfileData deletableProfileData = DeletableProfileData.createFromProfileData(profileData);
				queryResult.put(userId, ImmutablePair.of(profileInfo, deletableProfileData));
				this.counter.increaseCounter("hitKuduCounter");
			}
		}
		return queryResult;
	}

	/**
	 * Maps the record's property names to column names through the caches; names that cannot be
	 * resolved are silently dropped.
	 */
	private List<String> getColumnNames2(KafkaData kafkaData) {
		List<String> columnNames = new ArrayList<>();
		for (String name : kafkaData.getProperties().keySet()) {
			String columnName = getPropertyColumnName(name);
			if (columnName != null) {
				columnNames.add(columnName);
			}
		}
		return columnNames;
	}

	/**
	 * Looks up the column under the property's declared type and returns null if the property or
	 * its column is not cached.
	 */
	private String getPropertyColumnName(String propName) {
		PropertyBean propertyBean = propertyBeanMap.get(propName);
		if (propertyBean != null) {
			PropertyColumnBean columnBean = propertyColumnBeanMap
					.get(ImmutablePair.of(propertyBean.getId(), DataType.fromInt(propertyBean.getDataType())));
			if (columnBean != null) {
				return columnBean.getColumnName();
			}
		}
		return null;
	}

	/**
	 * Example: requested {c1} plus system columns; if the row has c1 non-null the user needs no
	 * update and the cache is refreshed, but if c1 is null it lands in nullColumns and the update
	 * goes ahead.
	 */
	private void checkNoUpdateNeeded(QueryProfileInfo profileInfo, ProfileData profileData) {
		Set<String> columnNames = new HashSet<>(profileData.getProfiles().size());
		Set<String> nullColumns = new HashSet<>(profileData.getProfiles().size());
		for (Map.Entry<String, ?> entry : profileData.getProfiles().entrySet()) {
			String columnName = getPropertyColumnName(entry.getKey());
			if (columnName != null) {
				if (entry.getValue() != null) {
					columnNames.add(columnName);
				} else {
					nullColumns.add(columnName);
				}
			}
		}
		columnNames.addAll(systemColumns);
		if (columnNames.containsAll(profileInfo.getColumnNames())) {
			profileInfo.setNoNeedToUpdate(true);
			// remove system columns before updating cache
			columnNames.removeAll(systemColumns);
			updateUserCache(profileData, columnNames, nullColumns);
		}
	}

	/**
	 * After an upsert, splits the profile's columns into non-null and null before merging them
	 * into the cache.
	 */
	private void cacheProfileColumns(ProfileData profileData) {
		Set<String> columnNames = new HashSet<>(profileData.getProfiles().size());
		Set<String> nullColumns = new HashSet<>(profileData.getProfiles().size());
		for (Map.Entry<String, ?> entry : profileData.getProfiles().entrySet()) {
			String columnName = getPropertyColumnName(entry.getKey());
			if (columnName != null) {
				if (entry.getValue() != null) {
					columnNames.add(columnName);
				} else {
					nullColumns.add(columnName);
				}
			}
		}
		updateUserCache(profileData, columnNames, nullColumns);
	}

	private void updateUserCache(ProfileData profileData, Set<String> columnNames, Set<String> nullColumns) {
		Set<String> existFields = profileColumnCache.get(profileData.getUserId());
		// A new entry stores the non-null set as is; an existing one gains the non-null columns
		// and loses the ones now null.
		if (existFields == null) {
			profileColumnCache.put(profileData.getUserId(), columnNames);
		} else {
			existFields.addAll(columnNames);
			existFields.removeAll(nullColumns);
		}
	}

	/**
	 * Copies every cached property and column bean into the facade and records each property's
	 * declared type by name.
	 */
	private void addMetaToFacade(MetaFacade facade, Map<String, Integer> propertyDataType) {
		for (PropertyBean propertyBean : this.propertyBeanMap.values()) {
			facade.addPropertyBean(propertyBean);
			propertyDataType.put(propertyBean.getName(), propertyBean.getDataType());
		}
		for (Map.Entry<ImmutablePair<Integer, DataType>, PropertyColumnBean> col : this.propertyColumnBeanMap
				.entrySet()) {
			facade.addPropertyColumnBean(1, col.getValue());
		}
	}
}
