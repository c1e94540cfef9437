/*
 * Part of the stand-in for org.apache.parquet.hadoop.ParquetWriter (see that file in stubs/parquet): the
 * patched Parquet the code was written against could close the current page of every column on demand.
 * Stock parquet-column keeps ColumnWriterBase.writePage() package-private, so this helper lives in its package.
 */
package org.apache.parquet.column.impl;

import org.apache.parquet.column.ColumnDescriptor;
import org.apache.parquet.column.ColumnWriteStore;

public final class ColumnWriterPages {

    private ColumnWriterPages() {
    }

    /**
     * Writes out the current page of every column that holds rows not yet in a page; rowCount is the number of
     * records the store has received.
     */
    public static void writePages(ColumnWriteStore store, long rowCount) {
        ColumnWriteStoreBase base = (ColumnWriteStoreBase) store;
        for (ColumnDescriptor column : base.getColumnDescriptors()) {
            ColumnWriterBase writer = (ColumnWriterBase) base.getColumnWriter(column);
            if (writer.getRowsWrittenSoFar() < rowCount) {
                writer.writePage();
            }
        }
    }
}
