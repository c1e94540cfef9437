/*
 * Parquet input format whose records are ParquetTableRowModel rows, converted from each row by
 * FlatDataReadSupport.
 */
package com.sensorsdata.analytics.batchloader.parquetinputformat;

import com.sensorsdata.analytics.batchloader.parquet.read.FlatDataReadSupport;
import com.sensorsdata.analytics.batchloader.parquet.read.ParquetTableRowModel;

import org.apache.parquet.hadoop.ParquetInputFormat;

public class FlatDataParquetInputFormat extends ParquetInputFormat<ParquetTableRowModel> {
    public FlatDataParquetInputFormat() {
        super(FlatDataReadSupport.class);
    }
}
