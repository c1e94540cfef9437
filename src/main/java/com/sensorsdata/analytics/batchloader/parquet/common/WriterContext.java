/*
 * Mutable bean passed to writers, bundling the target table's Parquet schema, the metadata facade,
 * the MapReduce task context and the metadata client.
 */
package com.sensorsdata.analytics.batchloader.parquet.common;

import com.sensorsdata.analytics.batchloader.metadata.MetaFacade;
import com.sensorsdata.analytics.batchloader.utils.BatchLoaderMetaClient;

import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.parquet.schema.MessageType;

public class WriterContext {

    /**
     * The fields are package-private, so code in this package can read or set them without the
     * accessors.
     */
    MessageType tableSchema;
    MetaFacade metaFacade;
    TaskAttemptContext mapReduceContext;
    BatchLoaderMetaClient metaClient;

    public BatchLoaderMetaClient getMetaClient() {
        return metaClient;
    }

    public void setMetaClient(BatchLoaderMetaClient metaClient) {
        this.metaClient = metaClient;
    }

    public MessageType getTableSchema() {
        return tableSchema;
    }

    public void setTableSchema(MessageType tableSchema) {
        this.tableSchema = tableSchema;
    }

    public MetaFacade getMetaFacade() {
        return metaFacade;
    }

    public void setMetaFacade(MetaFacade metaFacade) {
        this.metaFacade = metaFacade;
    }

    public TaskAttemptContext getMapReduceContext() {
        return mapReduceContext;
    }

    public void setMapReduceContext(TaskAttemptContext mapReduceContext) {
        this.mapReduceContext = mapReduceContext;
    }

    /**
     * metaClient is left out of this text, and the schema is labelled "logicTableSchema".
     */
    @Override
    public String toString() {
        return "WriterContext{" +
                "logicTableSchema=" + tableSchema +
                ", metaFacade=" + metaFacade +
                ", mapreduceContext=" + mapReduceContext +
                '}';
    }
}
