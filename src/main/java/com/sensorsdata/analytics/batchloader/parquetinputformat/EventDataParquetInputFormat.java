/*
 * Parquet input format whose records are EventData objects, converted from each row by
 * EventDataReadSupport.
 */
package com.sensorsdata.analytics.batchloader.parquetinputformat;

import com.sensorsdata.analytics.batchloader.parquet.read.EventDataReadSupport;
import com.sensorsdata.analytics.common.data.EventData;

import org.apache.parquet.hadoop.ParquetInputFormat;

public class EventDataParquetInputFormat extends ParquetInputFormat<EventData> {
    public EventDataParquetInputFormat() {
        super(EventDataReadSupport.class);
    }
}
