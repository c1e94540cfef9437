/*
 * Routes the values of one flat Parquet record into a single ParquetTableRowModel. The constructor
 * creates one converter per top-level field in schema order. Primitive fields get a
 * FlatDataPrimitiveConverter that holds the shared row, and other fields get SilentConverter,
 * which is given no row. start empties the row at the beginning of each record, and
 * getCurrentRecord hands out that same instance.
 */
package com.sensorsdata.analytics.batchloader.parquet.read;

import org.apache.parquet.io.api.Converter;
import org.apache.parquet.io.api.GroupConverter;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.Type;

/**
 * Root converter that puts every primitive field of a flat record into one {@link ParquetTableRowModel}.
 */
public class FlatDataRootConverter extends GroupConverter {

  private final Converter[] converters;
  private ParquetTableRowModel row;

  public FlatDataRootConverter(MessageType requestedSchema) {
    // The array position equals the field's index in the requested schema, which is what
    // getConverter(fieldIndex) relies on.
    this.converters = new Converter[requestedSchema.getFieldCount()];
    int i = 0;
    if (null == row) {
      // The row must exist before the loop, because every primitive converter keeps a reference to
      // this exact instance.
      row = new ParquetTableRowModel();
    }
    for (Type subfieldType : requestedSchema.getFields()) {
      Converter converter;
      if (subfieldType.isPrimitive()) {
        converter = new FlatDataPrimitiveConverter(row, subfieldType.getName());
      } else {
        converter = SilentConverter.instance;
      }
      this.converters[i] = converter;
      i++;
    }

  }

  @Override
  public Converter getConverter(int fieldIndex) {
    return this.converters[fieldIndex];
  }

  @Override
  public void start() {
    if (null == row) {
      row = new ParquetTableRowModel();
    }
    // Clearing at record start drops the previous record's values. Null values are never stored,
    // so a column that is null in this record leaves no key instead of keeping an old value.
    row.clear();
  }

  @Override
  public void end() { }

  ParquetTableRowModel getCurrentRecord() {
    return row;
  }
}
