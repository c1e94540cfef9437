/*
 * Parquet read support for profile files. init reads NEEDED_PROFILE_PROPERTIES as a JSON set of
 * column names and requests a schema that always declares id as optional int64 and first_id and
 * second_id as optional binary, followed by those named columns the file contains; without the
 * entry, the whole file schema is read. prepareForRead prepares the metadata manager from the
 * configuration and builds a ProfileDataMaterializer, passing the project's metadata when
 * CURRENT_PROJECT_ID is set.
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

public class ProfileDataReadSupport extends ReadSupport {

  private final static Logger logger = LoggerFactory.getLogger(ProfileDataReadSupport.class);

  @Override
  public ReadContext init(InitContext context) {
    Configuration configuration = context.getConfiguration();
    String neededProperties = configuration.get("NEEDED_PROFILE_PROPERTIES");
    MessageType fileSchema = context.getFileSchema();
    // With no property list, every column in the file is read unchanged.
    if (neededProperties == null) {
      return new ReadContext(fileSchema);
    }

    String builtSchema = "message profile { optional int64 id;" +
                                          " optional binary first_id;" +
                                          " optional binary second_id;}";

    Set<String> neededFunctions = null;
    try {
      // The entry must parse as a JSON array of strings; failure aborts with an unchecked
      // exception, because init cannot throw checked ones.
      neededFunctions = Constants.DEFAULT_OBJECT_MAPPER.readValue(neededProperties,
        new TypeReference<Set<String>>() {
        });
    } catch (IOException e) {
      logger.error("No profile properties have been chosen", e);
      throw new RuntimeException("cannot parse NEEDED_PROFILE_PROPERTIES for profile", e);
    }

    try {
      builtSchema = buildRequestedSchema(neededFunctions, fileSchema.toString());
    } catch (IOException e) {
      logger.error("cannot parse fileSchema for profile");
      System.exit(1);
    }

    // getSchemaForRead parses the built text and checks its fields against the file schema, so the
    // three fixed declarations must match columns the file has.
    MessageType requestedSchema = getSchemaForRead(fileSchema, builtSchema);
    logger.info("requestedProjection for profile = {}", requestedSchema);

    return new ReadContext(requestedSchema);
  }

  @Override
  public RecordMaterializer prepareForRead(Configuration configuration,
                                           Map keyValueMetaData,
                                           MessageType fileSchema,
                                           ReadContext readContext) {
    try {
      // The metadata manager must be initialised from the configuration before the project lookup
      // below.
      MetaFacadeManager.getInstance().initFromConf(configuration);
      // The -1 default stands for an absent entry; any negative id gives a materializer without
      // project metadata.
      int project = configuration.getInt("CURRENT_PROJECT_ID", -1);
      if (project < 0) {
        logger.info("find no project id in CURRENT_PROJECT_ID");
        return new ProfileDataMaterializer(readContext.getRequestedSchema());
      }

      MetaFacade metaFacade = MetaFacadeManager.getInstance().get(project);
      if (metaFacade == null) {
        logger.error("failed to get metaFacade by project id: {}", project);
        // Thrown as IOException so that the catch below wraps it into an unchecked exception.
        throw new IOException("failed to get meta facade by project: " + project);
      }

      logger.info("readContextSchema for profile = {}, project: {}", readContext.getRequestedSchema(), project);

      return new ProfileDataMaterializer(readContext.getRequestedSchema(), metaFacade);
    } catch (IOException e) {
      throw new RuntimeException("fail to init ProfileDataMaterializer for profile", e);
    }
  }

  /**
   * Starts from the fixed id, first_id and second_id declarations and appends the parsed file
   * declaration of each other needed name that the file has. The fixed names are skipped in the
   * loop so they are not declared twice. For example, {id, p_age, missing} gives the three fixed
   * fields plus p_age's declaration and drops "missing"; an empty set gives only the three.
   */
  private String buildRequestedSchema(Set<String> neededFunctions, String fileSchema)
    throws IOException{
    Map<String, String> schemaMapper = MetaFacade.parseFileSchema(fileSchema);
    StringBuilder requestedSchema = new StringBuilder("message profile { optional int64 id;" +
                                          " optional binary first_id;" +
                                          " optional binary second_id;");
    for (String function : neededFunctions) {
      if (function.equals("id") || function.equals("first_id") ||
          function.equals("second_id")) {
        continue;
      }

      if (schemaMapper.containsKey(function)) {
        requestedSchema.append(schemaMapper.get(function)).append(";");
      }
    }
    // Closes the message so the text can be parsed as a complete schema.
    requestedSchema.append("}");
    return requestedSchema.toString();
  }
}
