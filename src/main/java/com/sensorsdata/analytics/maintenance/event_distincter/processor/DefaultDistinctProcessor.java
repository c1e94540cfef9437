/*
 * Removes duplicate events from a batch. Each event is keyed by a hash of its JSON with dtk,
 * $kafka_offset and offset blanked, and among events sharing a hash the one with the highest
 * offset bucket is kept. The map field holds one kept event per hash during a call and is emptied
 * before returning, so each result reflects only the given list, which is refilled in place.
 */
package com.sensorsdata.analytics.maintenance.event_distincter.processor;

import com.sensorsdata.analytics.common.data.EventData;
import com.sensorsdata.analytics.common.utils.HashUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * 默认 Distinct 处理器
 */
public class DefaultDistinctProcessor implements DistinctProcessor{

    /**
     * Maps the hash of the normalized event JSON to the event kept so far and its bucket offset.
     */
    private Map<Long, ImmutablePair<EventData, Long>> distinctMap = new HashMap<>();

    public DefaultDistinctProcessor(){
    }

    /**
     * buildDistinctKey
     * 包含的列:
     * 1. "$kafka_offset" kafka_offset，如果没有，取大于 0 的 offset，否则置0
     * 2. 不包含而且需要删除的列
     *    (1) dtk
     *    (2) $kafka_offset
     *    (3) offset 置0
     * 3. 创建虚拟的 kafka_offset，便于根据offset排序，同时 kafka_offset 按 100 向下取整，offset 范围为 100
     *
     * @param eventData 输入
     * @return ImmutablePair<Long, Long> key<event json hash, bucket offset>
     */
    private ImmutablePair<Long, Long> buildDistinctKey(EventData eventData) throws IOException {
        long offset = 0;
        // A $kafka_offset property takes precedence over the event's own offset; a null or
        // non-positive own offset leaves 0.
        Object kafkaOffset = eventData.getProperties().get("$kafka_offset");
        if(kafkaOffset != null){
            offset = (Long) kafkaOffset;
        } else if (eventData.getOffset() != null && eventData.getOffset() > 0){
            offset = eventData.getOffset();
        }
        // Works on a JSON round-trip copy so blanking fields leaves the caller's event untouched;
        // clearing them makes events that differ only in these fields hash to the same key.
        EventData cloneEvent = EventData.deserializeFromJson(eventData.toJsonString());
        cloneEvent.setDtk(null);
        cloneEvent.getProperties().remove("$kafka_offset");
        cloneEvent.setOffset((long)0);
        return ImmutablePair.of(HashUtil.userIdHash(cloneEvent.toJsonString()), bucketOffset(offset));
    }

    /**
     *
     * 虚拟的 kafka_offset 按 100 向下取整的 bucket offset
     *
     * @param offset kafka_offset
     * @return bucket offset
     */
    private long bucketOffset(long offset){
        // Offsets below 100 pass through unchanged, e.g. 57 stays 57, while 250 and 299 both
        // become 200.
        if(offset < 100){
            return offset;
        }
        return offset - offset % 100;
    }

    @Override
    public List<EventData> processEventDataList(List<EventData> eventDataList) throws IOException {

        for(EventData eventData : eventDataList){
            // 生成 Pair
            ImmutablePair<Long, Long> distinctKey = buildDistinctKey(eventData);

            ImmutablePair<EventData, Long> oldValue = distinctMap.get(distinctKey.getLeft());
            // Replacement needs a strictly larger bucket, so among events in the same bucket the
            // first one seen stays.
            if(oldValue != null){
                // 如果 insert 的 event 的 offset 比已经存在的 offset 大，则插入
                if (oldValue.getRight() < distinctKey.getRight()){
                    distinctMap.put(distinctKey.getLeft(),
                            ImmutablePair.of(eventData, distinctKey.getRight()));
                }
            } else {
                distinctMap.put(distinctKey.getLeft(),
                        ImmutablePair.of(eventData, distinctKey.getRight()));
            }
        }
        // The input list is reused as the output; its order follows HashMap iteration, not input
        // order.
        eventDataList.clear();
        for(ImmutablePair<EventData, Long> pair : distinctMap.values()){
            eventDataList.add(pair.getLeft());
        }
        distinctMap.clear();
        return eventDataList;
    }
}
