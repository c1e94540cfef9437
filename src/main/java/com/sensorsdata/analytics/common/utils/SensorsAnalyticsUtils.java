/*
 * Loads the properties file from the install home on first use and caches it in a volatile static,
 * using double-checked locking so concurrent first callers read the file only once. setProperties
 * replaces the cache outright, which is how a task installs properties shipped as JSON by the
 * submitting side before it calls getSAProperties.
 */
package com.sensorsdata.analytics.common.utils;

import org.apache.hadoop.conf.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import shaded.com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

/**
 * The install home and its properties file. MapReduce tasks have no home of their own, so the
 * submitting side ships the properties as JSON under the job conf key "sa.properties" and the
 * tasks install them with getPropertiesFromHadoopJobConf or setProperties.
 */
public class SensorsAnalyticsUtils {

    private static final Logger logger = LoggerFactory.getLogger(SensorsAnalyticsUtils.class);

    public static final String SA_HOME_ENV = "SENSORS_ANALYTICS_HOME";
    public static final String SA_PROPERTIES_FILE = "conf/sensors_analytics.properties";
    public static final String CONF_SA_PROPERTIES = "sa.properties";

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Volatile so a value published under the lock, or by setProperties, is seen by readers that
     * skip the lock.
     */
    private static volatile Properties properties = null;

    private SensorsAnalyticsUtils() {
    }

    /**
     * Null when the environment variable is unset, as inside MapReduce tasks.
     */
    public static String getSAHome() {
        return System.getenv(SA_HOME_ENV);
    }

    /**
     * Injected properties win; otherwise the properties file under the home is read once and kept.
     */
    public static Properties getSAProperties() throws IOException {
        // The field is read once into a local so the null check and the return see the same value.
        Properties current = properties;
        if (current != null) {
            return current;
        }
        synchronized (SensorsAnalyticsUtils.class) {
            // Checked again under the lock because another thread may have loaded or injected
            // properties while this one waited.
            if (properties == null) {
                String saHome = getSAHome();
                if (saHome == null) {
                    throw new IOException(SA_HOME_ENV + " is not set and no properties were injected");
                }
                File file = new File(saHome, SA_PROPERTIES_FILE);
                Properties loaded = new Properties();
                // A missing or unreadable file throws IOException and leaves the cache null, so
                // the next call tries again.
                try (InputStream in = Files.newInputStream(file.toPath())) {
                    loaded.load(in);
                }
                logger.debug("loaded {} properties from {}", loaded.size(), file);
                // Assigned only after loading has finished, so readers never see a half-filled
                // Properties.
                properties = loaded;
            }
            return properties;
        }
    }

    public static void setProperties(Properties saProperties) {
        // Not synchronized; it replaces whatever is cached, and passing null makes the next
        // getSAProperties read the file again.
        properties = saProperties;
    }

    public static void setPropertiesToHadoopJobConf(Configuration conf) throws IOException {
        // Needs properties on the submitting side; getSAProperties throws there when neither the
        // home nor injected properties exist.
        conf.set(CONF_SA_PROPERTIES, OBJECT_MAPPER.writeValueAsString(getSAProperties()));
    }

    /**
     * A conf without the key leaves the current properties in place.
     */
    public static void getPropertiesFromHadoopJobConf(Configuration conf) throws IOException {
        String json = conf.get(CONF_SA_PROPERTIES);
        if (json != null) {
            // Jackson reads the JSON object back into a Properties map of string keys and values.
            setProperties(OBJECT_MAPPER.readValue(json, Properties.class));
        }
    }
}
