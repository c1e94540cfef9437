/*
 * Receives the primitive values of one named column and stores each in the shared row under that
 * name. Parquet calls the add method that matches the column's physical type, so the boxed Java
 * type in the row reflects that type.
 */
package com.sensorsdata.analytics.batchloader.parquet.read;

import org.apache.parquet.io.api.Binary;
import org.apache.parquet.io.api.PrimitiveConverter;

/**
 * parquet数据类型解析器.
 */
public class FlatDataPrimitiveConverter extends PrimitiveConverter {

  private ParquetTableRowModel row;

  /**
   * This is the column name from the requested schema; it becomes the key that
   * ParquetTableRowModel later matches against metadata.
   */
  private final String fieldName;

  public FlatDataPrimitiveConverter(ParquetTableRowModel row, String fieldName) {
    this.fieldName = fieldName;
    this.row = row;
  }

  @Override
  public void addBinary(Binary binary) {
    row.put(fieldName, binary);
  }

  @Override
  public void addBoolean(boolean b) {
    row.put(fieldName, b);
  }

  @Override
  public void addDouble(double v) {
    row.put(fieldName, v);
  }

  @Override
  public void addFloat(float v) {
    row.put(fieldName, v);
  }

  @Override
  public void addInt(int i) {
    row.put(fieldName, i);
  }

  @Override
  public void addLong(long l) {
    row.put(fieldName, l);
  }
}
