/*
 * Turns each event read from a row group into a RemappingEventData that carries the user's
 * remapping info and skip row range, when the row group's patch supplies them. It also checks that
 * the current row index is consistent with them. addRowGroupDataPatch merges patches into per-user
 * maps, and a later entry for the same user id replaces an earlier one. genRemappingEventData is
 * expected to be called once per row in row order, because ranges left open by the patch are
 * filled from consecutive calls.
 */
package com.sensorsdata.analytics.batchloader.utils;

import com.sensorsdata.analytics.batchloader.data.RemappingEventData;
import com.sensorsdata.analytics.batchloader.parquet.index.RowGroupDataPatch;
import com.sensorsdata.analytics.batchloader.parquet.index.SkipRowRange;
import com.sensorsdata.analytics.batchloader.parquet.index.UserRemappingInfo;
import com.sensorsdata.analytics.common.data.EventData;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemappingEventDataConverter {

  private static final Logger logger = LoggerFactory.getLogger(RemappingEventDataConverter.class);

  /**
   * Keyed by user id; a null patch or an unset list leaves these maps unchanged.
   */
  private Map<Long, SkipRowRange> skipRowRangeMap = new HashMap<>();
  private Map<Long, UserRemappingInfo> userRemappingInfoMap = new HashMap<>();
  //  本文件中按行补全的区间，每个用户最近的一个
  private Map<Long, SkipRowRange> filledRowRangeMap = new HashMap<>();


  /**
   * A null patch gives empty maps, so every event is wrapped with no remapping info and no skip
   * range.
   */
  public RemappingEventDataConverter(RowGroupDataPatch dataPatch) {
    addRowGroupDataPatch(dataPatch);
  }

  public void addRowGroupDataPatch(RowGroupDataPatch dataPatch) {
    if (dataPatch != null) {
      if (dataPatch.isSetSkip_row_ranges()) {
        for (SkipRowRange skipRowRange : dataPatch.getSkip_row_ranges()) {
          skipRowRangeMap.put(skipRowRange.getUser_id(), skipRowRange);
        }
      }
      if (dataPatch.isSetUser_remapping_list()) {
        for (UserRemappingInfo userRemappingInfo : dataPatch.getUser_remapping_list()) {
          userRemappingInfoMap.put(userRemappingInfo.getUser_id(), userRemappingInfo);
        }
      }
    }
  }

  public RemappingEventData genRemappingEventData(EventData event, Long currentRowIndex) throws IOException {
    RemappingEventData remappingEventData = new RemappingEventData(event);
    //  处理 distinct id 重映射
    if (null != userRemappingInfoMap) {
      UserRemappingInfo userRemappingInfo = userRemappingInfoMap.get(event.getUserId());
      if (userRemappingInfo != null) {
        //  前后 distinct id 都存在且不一致时报错
        if (userRemappingInfo.getDistinct_id() != null && !userRemappingInfo.getDistinct_id().isEmpty() &&
            event.getDistinctId() != null && !event.getDistinctId().isEmpty()) {
          if (!userRemappingInfo.getDistinct_id().equals(event.getDistinctId())) {
            logger.error("current distinct id not equals. may be bugs. " +
                    "current distinct id: {} remapping distinct id: {}",
                currentRowIndex, event.getDistinctId(),
                userRemappingInfo.getDistinct_id());
            throw new IOException("current distinct id not equals.");
          }
        }
        remappingEventData.setRemappingInfo(userRemappingInfo);
      }
    }
    //  动态生成 skip 信息
    if (null != skipRowRangeMap) {
      SkipRowRange skipRowRange = skipRowRangeMap.get(event.getUserId());
      //  patch 未设置区间时，按本文件补全：用户连续的行合为 [首行, 末行 + 1)，patch 中的区间不改
      if (null != skipRowRange && skipRowRange.getEnd_row() <= 0) {
        SkipRowRange filledRowRange = filledRowRangeMap.get(event.getUserId());
        // A new range starts when the user has none yet or the last range does not end at this
        // row. Example: user rows 5, 6, 7 give [5, 6), then [5, 7), then [5, 8); a later row 10
        // starts [10, 11).
        if (null == filledRowRange || filledRowRange.getEnd_row() != currentRowIndex) {
          filledRowRange = new SkipRowRange(skipRowRange).setStart_row(currentRowIndex);
          filledRowRangeMap.put(event.getUserId(), filledRowRange);
        }
        skipRowRange = filledRowRange.setEnd_row(currentRowIndex + 1);
      }
      if (null != skipRowRange) {
        long startRow = skipRowRange.getStart_row();
        long endRow = skipRowRange.getEnd_row();
        //  startRow 小于 0 表示未设置
        if (startRow >= 0) {
          //  index 应该在 [start_row, end_row) 区间。
          if (currentRowIndex < startRow) {
            logger.error("current row out of range. may be bugs. " +
                    "current row: {},start row: {}, end row: {}",
                currentRowIndex, startRow, endRow);
            throw new IOException("current row out of range.");
          }
        }
        // An end of 0 or less counts as unset, so then only the lower bound is checked.
        if (endRow > 0) {
          if (currentRowIndex >= endRow) {
            logger.error("current row out of range. may be bugs. " +
                    "current row: {},start row: {}, end row: {}",
                currentRowIndex, startRow, endRow);
            throw new IOException("current row out of range.");
          }
        }
        remappingEventData.setSkipRowRange(skipRowRange);
      }
    }
    return remappingEventData;
  }
}
