package com.sensorsdata.analytics.common;

import com.sensorsdata.analytics.common.data.CamelCaseToLowerCasePermitUnderscorePrefix;

import shaded.com.fasterxml.jackson.databind.DeserializationFeature;
import shaded.com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Shared Jackson mappers. Both are thread-safe once configured and ignore unknown fields.
 */
public class Constants {

    /**
     * Plain camelCase property names.
     */
    public static final ObjectMapper DEFAULT_OBJECT_MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Kafka messages use snake_case keys (distinct_id, is_login_id, _track_id), so the naming
     * strategy keeps a leading '_'.
     */
    public static final ObjectMapper KAFKA_DATA_OBJECT_MAPPER = new ObjectMapper()
            .setPropertyNamingStrategy(new CamelCaseToLowerCasePermitUnderscorePrefix())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
}
