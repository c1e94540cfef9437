/*
 * Reads profile input as text lines and, by returning false from isSplitable, keeps each file
 * whole in one split.
 */
package com.sensorsdata.analytics.batchloader.profileprocessor;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;

public class ProfileProcessorInputFormat extends TextInputFormat {
    protected boolean isSplitable(JobContext context, Path file) {
        return false;
    }
}
