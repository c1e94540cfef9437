package com.sensorsdata.analytics.maintenance.event_distincter.processor;

import com.sensorsdata.analytics.common.data.EventData;

import java.io.IOException;
import java.util.List;

/**
 * Distinct 处理器接口定义
 */
public interface DistinctProcessor {

    /**
     * process 方法
     * 输入为 EventDataList
     * 默认策略为按照 key 放在 Map中，相同的key，则保留 kafka_offset 最大的
     * 输出为 input 的 eventDataList
     * @param eventDataList 输入
     * @return List<EventData> 输出
     */
    List<EventData> processEventDataList(List<EventData> eventDataList) throws IOException;
}
