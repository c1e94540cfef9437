/*
 * Turns each ProfileData into one Parquet message. It writes the required id, then any non-empty
 * first and second ids, then the properties through the inherited helpers, all between
 * startMessage and endMessage. A row with any field not written is still kept and is counted once.
 */
package com.sensorsdata.analytics.batchloader.parquet.write;

import com.sensorsdata.analytics.batchloader.BatchLoaderError;
import com.sensorsdata.analytics.batchloader.error.BatchLoaderException;
import com.sensorsdata.analytics.batchloader.parquet.common.WriterContext;
import com.sensorsdata.analytics.common.DataVersion;
import com.sensorsdata.analytics.common.data.ProfileData;

import org.apache.commons.lang3.StringUtils;

/**
 * Writes one ProfileData as a row of the profile table: id, first_id, second_id, then the
 * properties. ParquetTableRowModel.mapToProfileData reads the row back, and it accepts no other
 * fixed column, so _offset is not written.
 */
public class ProfileDataWriteSupport extends WriteSupportBase<ProfileData> {

    public ProfileDataWriteSupport(WriterContext writerContext) {
        super(writerContext);
    }

    @Override
    public void write(ProfileData profile) {
        consumer.startMessage();
        // id is always written and comes first, and its result seeds the flag that later fields
        // AND into.
        boolean writtenFully = set("id", FieldSetter.INT64_SETTER, profile.getUserId(), true);
        // Empty ids are left out; the reader turns a missing id into "".
        if (StringUtils.isNotEmpty(profile.getFirstId())) {
            writtenFully &= set("first_id", FieldSetter.STRING_SETTER, profile.getFirstId(), true);
        }
        // isNotEmpty is false for both null and "", so neither kind of value reaches
        // STRING_SETTER.
        if (StringUtils.isNotEmpty(profile.getSecondId())) {
            writtenFully &= set("second_id", FieldSetter.STRING_SETTER, profile.getSecondId(), true);
        }
        // With no properties map, the message holds only the id columns.
        if (profile.getProfiles() != null) {
            // Table type 1 is the one KuduTableConverter uses for profile property columns.
            try {
                // Profile column types always come from the metadata, whatever the version.
                writtenFully &= writeProperties(profile.getProfiles(), 1, true, profile.getDtk(), DataVersion.VERSION2);
            } catch (BatchLoaderException e) {
                // write declares no checked exception, so the failure stops the task instead of
                // being counted as a partial row.
                throw new RuntimeException("failed to write profile properties", e);
            }
        }
        consumer.endMessage();

        // The row stays in the file and is only counted under MSG_NOT_FULLY_WRITTEN.
        if (!writtenFully) {
            getCounter(BatchLoaderError.MSG_NOT_FULLY_WRITTEN).increment(1);
        }
    }
}
