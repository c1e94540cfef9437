/*
 * Reads Parquet files without any projection: init requests the complete file schema, and
 * prepareForRead gives that requested schema to a FlatDataMaterializer, so records come back as
 * untyped rows. The configuration and the file's key-value metadata are not consulted.
 */
package com.sensorsdata.analytics.batchloader.parquet.read;

import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.parquet.hadoop.api.InitContext;
import org.apache.parquet.hadoop.api.ReadSupport;
import org.apache.parquet.io.api.RecordMaterializer;
import org.apache.parquet.schema.MessageType;

public class FlatDataReadSupport extends ReadSupport {

  @Override
  public ReadContext init(InitContext initContext) {
    return new ReadContext(initContext.getFileSchema());
  }

  @Override
  public RecordMaterializer prepareForRead(
      final Configuration configuration,
      final Map map,
      final MessageType messageType,
      final ReadContext readContext) {
    return new FlatDataMaterializer(readContext.getRequestedSchema());
  }
}
