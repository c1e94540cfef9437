/*
 * Materializes each Parquet record as the raw ParquetTableRowModel filled by
 * FlatDataRootConverter, with no metadata mapping or type conversion.
 */
package com.sensorsdata.analytics.batchloader.parquet.read;

import org.apache.parquet.io.api.GroupConverter;
import org.apache.parquet.io.api.RecordMaterializer;
import org.apache.parquet.schema.MessageType;

/**
 * extract row to {@link ParquetTableRowModel}.
 */
public class FlatDataMaterializer extends RecordMaterializer<ParquetTableRowModel> {

  private FlatDataRootConverter rootConverter;

  public FlatDataMaterializer(MessageType requestedSchema) {
    rootConverter = new FlatDataRootConverter(requestedSchema);
  }

  @Override
  public ParquetTableRowModel getCurrentRecord() {
    // Returns the same row instance for every record, and the root converter clears it when the
    // next record starts, so its contents stay valid only until then.
    return rootConverter.getCurrentRecord();
  }

  @Override
  public GroupConverter getRootConverter() {
    return rootConverter;
  }
}
