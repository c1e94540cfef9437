/*
 * Parquet read support for event files. init reads the NEEDED_EVENT_PROPERTIES configuration entry
 * as a JSON set of column names and narrows the file schema to the columns of that set the file
 * has; without the entry, the whole file schema is read. prepareForRead prepares the metadata
 * manager from the same configuration and builds an EventDataMaterializer over the requested
 * schema. When CURRENT_PROJECT_ID names a project, that project's metadata is passed in; otherwise
 * the materializer looks it up itself.
 */
package com.sensorsdata.analytics.batchloader.parquet.read;

import com.sensorsdata.analytics.batchloader.metadata.MetaFacade;
import com.sensorsdata.analytics.batchloader.metadata.MetaFacadeManager;
import com.sensorsdata.analytics.common.Constants;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.parquet.hadoop.api.InitContext;
import org.apache.parquet.hadoop.api.ReadSupport;
import org.apache.parquet.io.api.RecordMaterializer;
import org.apache.parquet.schema.MessageType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.fasterxml.jackson.core.type.TypeReference;

public class EventDataReadSupport extends ReadSupport {

  private final static Logger logger = LoggerFactory.getLogger(EventDataReadSupport.class);
  @Override
  public ReadContext init(InitContext context) {
    Configuration configuration = context.getConfiguration();
    String neededProperties = configuration.get("NEEDED_EVENT_PROPERTIES");
    MessageType fileSchema = context.getFileSchema();
    // With no property list, every column in the file is read unchanged.
    if (neededProperties == null) {
      return new ReadContext(fileSchema);
    }
    Set<String> neededFunctions = null;
    try {
      // The entry must parse as a JSON array of strings; a parse failure aborts the read with an
      // unchecked exception, because init cannot throw checked ones.
      neededFunctions = Constants.DEFAULT_OBJECT_MAPPER.readValue(neededProperties,
        new TypeReference<Set<String>>() {
        });
    } catch (IOException e) {
      logger.error("No event properties have been chosen", e);
      throw new RuntimeException("cannot parse NEEDED_EVENT_PROPERTIES for event", e);
    }
    String builtSchema = null;
    try {
      builtSchema = buildRequestedSchema(neededFunctions, fileSchema.toString());
    } catch (IOException e) {
      logger.error("cannot parse fileSchema for event");
      System.exit(1);
    }
    // ReadSupport.getSchemaForRead parses the built message text and checks its fields against the
    // file schema before it is used as the projection.
    MessageType requestedSchema = getSchemaForRead(fileSchema, builtSchema);
    logger.info("requestedProjection for event = {}", requestedSchema);
    return new ReadContext(requestedSchema);
  }

  @Override
  public RecordMaterializer prepareForRead(
      final Configuration configuration,
      final Map keyValueMetaData,
      final MessageType fileSchema,
      final ReadContext readContext) {
    try {
      // The manager must be initialised from the job configuration before any project lookup
      // below.
      MetaFacadeManager.getInstance().initFromConf(configuration);
      // The -1 default stands for an absent entry, so any negative id takes the fallback path
      // without project metadata.
      int project = configuration.getInt("CURRENT_PROJECT_ID", -1);
      if (project < 0) {
        logger.info("find no project id in CURRENT_PROJECT_ID");
        return new EventDataMaterializer(readContext.getRequestedSchema());
      }

      MetaFacade metaFacade = MetaFacadeManager.getInstance().get(project);
      if (metaFacade == null) {
        logger.error("failed to get metaFacade by project id: {}", project);
        // Thrown as IOException so that the catch below wraps it into an unchecked exception, like
        // the other failures in this method.
        throw new IOException("failed to get meta facade by project: " + project);
      }

      logger.info("read event schema for project: {}, read mode: {}, schema: {}",
          project, metaFacade.getEventDataReadMode(), readContext.getRequestedSchema().toString());

      return new EventDataMaterializer(readContext.getRequestedSchema(), metaFacade);
    } catch (IOException e) {
      logger.error("fail to init event data materializer.", e);
      throw new RuntimeException("fail to init EventDataMaterializer for event", e);
    }
  }

  /**
   * Builds the message text from the file schema: parseFileSchema maps each column name to its
   * declaration, and each needed name found there adds that declaration followed by ';'. Names the
   * file lacks are dropped silently. For example, if the needed set is {event_id, p_x} and only
   * event_id exists, the result is "message event {" plus event_id's declaration, ";" and "}". If
   * nothing matches, the result is "message event {}". Field order follows the set's iteration
   * order.
   */
  private String buildRequestedSchema(Set<String> neededFunctions, String fileSchema)
    throws IOException{
    Map<String, String> schemaMapper = MetaFacade.parseFileSchema(fileSchema);
    StringBuilder requestedSchema = new StringBuilder("message event {");
    for (String function : neededFunctions) {
      if (schemaMapper.containsKey(function)) {
        requestedSchema.append(schemaMapper.get(function)).append(";");
      }
    }
    requestedSchema.append("}");
    return requestedSchema.toString();
  }

}
