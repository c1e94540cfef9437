/*
 * Turns each Parquet record into EventData. The shared FlatDataRootConverter fills one
 * ParquetTableRowModel as Parquet walks a record's fields, and getCurrentRecord maps that row
 * using project metadata. The metadata is either passed to the constructor or, if none was given,
 * fetched on the first getCurrentRecord call and kept for later records.
 */
package com.sensorsdata.analytics.batchloader.parquet.read;

import com.sensorsdata.analytics.batchloader.error.BatchLoaderException;
import com.sensorsdata.analytics.batchloader.metadata.MetaFacade;
import com.sensorsdata.analytics.batchloader.metadata.MetaFacadeManager;
import com.sensorsdata.analytics.common.data.EventData;

import org.apache.parquet.io.api.GroupConverter;
import org.apache.parquet.io.api.RecordMaterializer;
import org.apache.parquet.schema.MessageType;

public class EventDataMaterializer extends RecordMaterializer<EventData> {
  private FlatDataRootConverter rootConverter;
  private MetaFacade metaFacade;

  /**
   * Used when no project id is configured; metaFacade stays null until the first record is
   * materialized.
   */
  EventDataMaterializer(MessageType requestedSchema) {
    rootConverter = new FlatDataRootConverter(requestedSchema);
  }

  EventDataMaterializer(MessageType requestedSchema, MetaFacade metaFacade) {
    rootConverter = new FlatDataRootConverter(requestedSchema);
    this.metaFacade = metaFacade;
  }

  @Override
  public EventData getCurrentRecord() {
    try {
      // The lazy lookup runs at most once per materializer, because the result is stored in the
      // field.
      if (metaFacade == null) {
        metaFacade = MetaFacadeManager.getInstance().getProjectMetaFacade();
      }
      return rootConverter.getCurrentRecord().mapToEventData(metaFacade);
    } catch (BatchLoaderException e) {
      throw new RuntimeException("fail to read record", e);
    }
  }

  @Override
  public GroupConverter getRootConverter() {
    return rootConverter;
  }
}
