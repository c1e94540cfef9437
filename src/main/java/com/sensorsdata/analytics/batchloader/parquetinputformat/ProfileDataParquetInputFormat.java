/*
 * Parquet input format whose records are ParquetTableRowModel rows, converted from each row by
 * ProfileDataReadSupport.
 */
package com.sensorsdata.analytics.batchloader.parquetinputformat;

import com.sensorsdata.analytics.batchloader.parquet.read.ParquetTableRowModel;
import com.sensorsdata.analytics.batchloader.parquet.read.ProfileDataReadSupport;

import org.apache.parquet.hadoop.ParquetInputFormat;

public class ProfileDataParquetInputFormat extends ParquetInputFormat<ParquetTableRowModel> {
    public ProfileDataParquetInputFormat() {
        super(ProfileDataReadSupport.class);
    }
}
