/*
 * Turns each Parquet record into ProfileData. The shared FlatDataRootConverter fills one
 * ParquetTableRowModel per record, and getCurrentRecord maps that row using project metadata. The
 * metadata comes from the constructor, or it is fetched once on the first record when none was
 * given.
 */
package com.sensorsdata.analytics.batchloader.parquet.read;

import com.sensorsdata.analytics.batchloader.error.BatchLoaderException;
import com.sensorsdata.analytics.batchloader.metadata.MetaFacade;
import com.sensorsdata.analytics.batchloader.metadata.MetaFacadeManager;
import com.sensorsdata.analytics.common.data.ProfileData;

import org.apache.parquet.io.api.GroupConverter;
import org.apache.parquet.io.api.RecordMaterializer;
import org.apache.parquet.schema.MessageType;

public class ProfileDataMaterializer extends RecordMaterializer<ProfileData> {

  private FlatDataRootConverter rootConverter;
  private MetaFacade metaFacade;

  /**
   * Used when no project id is configured; metadata is fetched on the first getCurrentRecord call.
   */
  ProfileDataMaterializer(MessageType schema) {
    rootConverter = new FlatDataRootConverter(schema);
  }

  ProfileDataMaterializer(MessageType schema, MetaFacade metaFacade) {
    rootConverter = new FlatDataRootConverter(schema);
    this.metaFacade = metaFacade;
  }

  @Override
  public ProfileData getCurrentRecord() {
    try {
      // The fetched metadata is stored, so the lookup happens at most once per materializer.
      if (metaFacade == null) {
        metaFacade = MetaFacadeManager.getInstance().getProjectMetaFacade();
      }
      return rootConverter.getCurrentRecord().mapToProfileData(metaFacade);
    } catch (BatchLoaderException e) {
      // Mapping failures, such as a missing or non-Long id, become unchecked, because the
      // overridden method declares no checked exceptions.
      throw new RuntimeException("fail to read record", e);
    }
  }

  @Override
  public GroupConverter getRootConverter() {
    return rootConverter;
  }
}
