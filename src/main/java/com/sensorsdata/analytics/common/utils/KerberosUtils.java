/*
 * Logs the process in to Kerberos from a keytab and records which services should use it.
 * autoLogin reads the configured module list, can write a JAAS file for ZooKeeper, logs in the
 * Hadoop login user, starts a daemon thread that renews the ticket, and only then records the
 * supported modules. Other methods read that module set to decide whether to build Kudu clients
 * under the login user, add Kudu credentials to a MapReduce job, or add SASL settings for Kafka.
 * Keytab and JAAS paths come from properties when an SA home is set; otherwise they are written
 * once to temp files and cached.
 */
package com.sensorsdata.analytics.common.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.token.Token;
import org.apache.kudu.client.KuduClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KerberosUtils {

    private KerberosUtils() {
    }

    private static final Logger logger = LoggerFactory.getLogger(KerberosUtils.class);
    /**
     * Only these names are kept in loginModuleSet; any other name is warned about and dropped.
     */
    private static final String[] SUPPORT_KERBEROS_MODULES_ARRAY =
            new String[]{"impala", "hadoop", "kudu", "hive", "zookeeper", "kafka"};
    private static final Set<String> SUPPORT_KERBEROS_MODULES = new HashSet<>(
            Arrays.asList(SUPPORT_KERBEROS_MODULES_ARRAY)
    );
    private static final String KERBEROS_MODULES_KEY = "sensors_analytics.kerberos_modules";
    private static final String KERBEROS_PRINCIPAL_NAME_KEY = "sensors_analytics.kerberos_principal_name";
    private static final String KERBEROS_KEYTAB_BASE64_KEY = "sensors_analytics.kerberos_keytab_base64";
    private static final String KERBEROS_KEYTAB_FILE_KEY = "sensors_analytics.kerberos_keytab_file";
    private static final String JAAS_CONF_FILE_KEY = "sensors_analytics.jaas_conf_file";
    private static final Text KUDU_AUTHN_CREDENTIALS_ALIAS = new Text("kudu.authn.credentials");
    private static final Text KUDU_TOKEN_KIND = new Text("kudu-authn-data");

    /**
     * Paths of temp files that are written at most once under the class lock and reused
     * afterwards.
     */
    private static String hadoopKeytabFile = null;
    private static String hadoopJaasConfFile = null;
    /**
     * Non-null once a login has succeeded; autoLogin uses it so the login runs only once.
     */
    private static Thread refreshLoginUGI = null;
    private static long refreshUGIIntervalSeconds = 60L;
    /**
     * Modules with Kerberos turned on; every isLogin* check reads this set.
     */
    private static Set<String> loginModuleSet = new ConcurrentSkipListSet<>();

    public static synchronized void autoLogin() throws Exception {
        Properties properties = SensorsAnalyticsUtils.getSAProperties();
        String modules = properties.getProperty(KERBEROS_MODULES_KEY, "");
        // Entries are matched exactly, without trimming, so "kudu, kafka" yields " kafka", which
        // is not in the supported set.
        String[] moduleArray = modules.split(",");
        if (modules.isEmpty()) {
            logger.debug("no kerberos module, skip login");
            return;
        }

        if (refreshLoginUGI != null) {
            logger.debug("already login kerberos.");
            return;
        }

        String principal = getPrincipal(null);
        String keytabFile = getKeytabFile();

        // ZooKeeper reads its JAAS login entry through a system property, so the file path is set
        // for the whole JVM.
        if (Arrays.asList(moduleArray).contains("zookeeper")) {
            String jaasConfFile = createJaasConfFile(false, keytabFile, principal);
            System.setProperty("java.security.auth.login.config", jaasConfFile);
            System.setProperty("zookeeper.authProvider.1", "org.apache.zookeeper.server.auth.SASLAuthenticationProvider");
        }

        org.apache.hadoop.conf.Configuration conf = new org.apache.hadoop.conf.Configuration();
        conf.set("hadoop.security.authentication", "Kerberos");
        // The configuration is set before login so that UGI uses Kerberos; the login replaces the
        // process-wide login user that getLoginUser returns later.
        UserGroupInformation.setConfiguration(conf);
        UserGroupInformation.loginUserFromKeytab(principal, keytabFile);

        // Every 60 seconds, asks UGI to log in again from the keytab if the ticket is near expiry;
        // failures are logged and the loop continues.
        refreshLoginUGI = new Thread(() -> {
            logger.debug("start refreshing login ugi");
            while (true) {
                try {
                    Thread.sleep(refreshUGIIntervalSeconds * 1000);
                    UserGroupInformation.getLoginUser().checkTGTAndReloginFromKeytab();
                } catch (InterruptedException e) {
                    logger.info("ugi refresh thread interrupted.", e);
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    logger.warn("failed to relogin, ", e);
                }
            }
        });
        // A daemon thread, so it does not keep the JVM alive.
        refreshLoginUGI.setDaemon(true);
        refreshLoginUGI.start();

        // Reached only after login succeeded; if login throws, the set stays empty and
        // refreshLoginUGI stays null, so a later call tries again.
        for (String module : moduleArray) {
            if (!SUPPORT_KERBEROS_MODULES.contains(module)) {
                logger.warn("kerberos for {} is not supported!", module);
            } else {
                loginModuleSet.add(module);
            }
        }
    }

    /**
     * Logs in separately and returns a new UGI without replacing the process login user.
     */
    public static UserGroupInformation createLoginUGI() throws IOException {
        return UserGroupInformation.loginUserFromKeytabAndReturnUGI(
                getPrincipal(null), getKeytabFile());
    }

    public static boolean isLoginKuduKerberos() {
        return isLoginModuleEnabled("kudu");
    }

    public static boolean isLoginImpalaKerberos() {
        return isLoginModuleEnabled("impala");
    }

    public static void setHadoopConfWithKuduAccess(final String kuduMasterServers,
                                                   final Job job) throws IOException, InterruptedException {
        // When Kudu is not enabled, the job is left unchanged.
        if (isLoginModuleEnabled("kudu")) {
            KuduClient client = initKuduClientFromBuilder(
                    new KuduClient.KuduClientBuilder(kuduMasterServers)
            );
            addKuduTokenToJob(client, job);
            logger.info("set hadoop conf with kudu access done[{}]", kuduMasterServers);
            client.shutdown();
        }
    }

    private static void addKuduTokenToJob(KuduClient client, Job job) throws IOException {
        if (client == null) {
            logger.error("Kudu Client is null.");
            throw new IOException("Kudu client is null.");
        }
        if (job == null) {
            logger.error("Kudu Job is null.");
            throw new IOException("Kudu Job is null.");
        }

        byte[] authnTokens = client.exportAuthenticationCredentials();
        Text service = new Text(client.getMasterAddressesAsString());
        // The token has an empty identifier, the exported credentials as its password and the
        // master addresses as its service; it is stored under a fixed alias in the job
        // credentials.
        Token kudu_token = new Token(
                new byte[0], authnTokens, KUDU_TOKEN_KIND, service
        );
        job.getCredentials().addToken(KUDU_AUTHN_CREDENTIALS_ALIAS, kudu_token);
    }

    public static String getKinitCmd(String hostname) throws IOException {
        String principal = getPrincipal(hostname);
        String keytabFile = getKeytabFile();
        // Example: principal sa/_HOST@REALM with hostname node1 gives kinit -k -t 'KEYTAB'
        // 'sa/node1@REALM', with a trailing space.
        return String.format("kinit -k -t '%s' '%s' ", keytabFile, principal);
    }

    public static KuduClient initKuduClientFromBuilder(
            final KuduClient.KuduClientBuilder builder,
            UserGroupInformation ugi) throws IOException, InterruptedException {
        // When Kudu is not enabled, the ugi argument is ignored.
        if (!isLoginModuleEnabled("kudu")) {
            logger.info("init kudu without kerberos login");
            return builder.build();
        }

        long checkStartTimestamp = System.currentTimeMillis();
        // Logs in again from the keytab first if the ticket is near expiry, then builds inside
        // doAs so the client picks up ugi's credentials.
        ugi.checkTGTAndReloginFromKeytab();
        logger.debug("checked relogin in {} mills",
                System.currentTimeMillis() - checkStartTimestamp);
        return ugi.doAs(
                new PrivilegedExceptionAction<KuduClient>() {
                    @Override
                    public KuduClient run() throws Exception {
                        logger.info("sa init kudu with kerberos login");
                        return builder.build();
                    }
                }
        );
    }

    public static KuduClient initKuduClientFromBuilder(
            final KuduClient.KuduClientBuilder builder) throws IOException, InterruptedException {
        return initKuduClientFromBuilder(builder, UserGroupInformation.getLoginUser());
    }

    private static String getPrincipal(String host) throws IOException {
        Properties properties = SensorsAnalyticsUtils.getSAProperties();
        String url = properties.getProperty(KERBEROS_PRINCIPAL_NAME_KEY);
        // Every _HOST is replaced with host, or with this machine's canonical name when host is
        // null.
        if (url.contains("_HOST")) {
            if (host == null) {
                host = EnvUtils.getCanonicalHostName();
            }
            url = url.replace("_HOST", host);
        }
        return url;
    }

    private static String getKeytabFile() throws IOException {
        // With an SA home set, the keytab path is read from properties as is.
        if (SensorsAnalyticsUtils.getSAHome() != null) {
            Properties properties = SensorsAnalyticsUtils.getSAProperties();
            return properties.getProperty(KERBEROS_KEYTAB_FILE_KEY);
        }

        // The unlocked check returns the cached path cheaply; it is repeated under the lock so two
        // threads do not both write a file.
        if (hadoopKeytabFile != null) {
            return hadoopKeytabFile;
        }

        synchronized (KerberosUtils.class) {
            if (hadoopKeytabFile != null) {
                return hadoopKeytabFile;
            }

            Properties properties = SensorsAnalyticsUtils.getSAProperties();
            String keytabFileContentBase64 = properties.getProperty(KERBEROS_KEYTAB_BASE64_KEY);
            // The decoded keytab goes into a kerberos_*.keytab temp file in the working directory,
            // which is removed when the JVM exits.
            byte[] keytabContent = Base64.getDecoder().decode(keytabFileContentBase64);
            File keytabFile = java.nio.file.Files.createTempFile(
                    java.nio.file.Paths.get(".").toAbsolutePath(),
                    "kerberos_",
                    ".keytab").toFile();
            keytabFile.deleteOnExit();
            logger.info("dumpping keytab to {}", keytabFile.getAbsolutePath());
            try (
                    FileOutputStream outputStream = new FileOutputStream(keytabFile)
            ) {
                outputStream.write(keytabContent);
                outputStream.flush();
            }
            hadoopKeytabFile = keytabFile.getAbsolutePath();
            return hadoopKeytabFile;
        }
    }

    private static String createJaasConfFile(Boolean debug,
                                             String keytabFile,
                                             String principal) throws IOException {
        // Same SA-home and caching rule as getKeytabFile; the file written below holds one JAAS
        // entry named Client for a keytab login with the given principal and no ticket cache.
        if (SensorsAnalyticsUtils.getSAHome() != null) {
            Properties properties = SensorsAnalyticsUtils.getSAProperties();
            return properties.getProperty(JAAS_CONF_FILE_KEY);
        }

        if (hadoopJaasConfFile != null) {
            return hadoopJaasConfFile;
        }

        synchronized (KerberosUtils.class) {
            if (hadoopJaasConfFile != null) {
                return hadoopJaasConfFile;
            }
            File jaasFile = File.createTempFile(
                    "jaas_",
                    ".conf",
                    java.nio.file.Paths.get(".").toFile().getAbsoluteFile()
            );
            logger.info("create jaas.conf to {}", jaasFile.getAbsolutePath());
            try (
                    FileWriter writer = new FileWriter(jaasFile)
            ) {
                writer.write("Client {\n");
                writer.write("  com.sun.security.auth.module.Krb5LoginModule required\n");
                // debug is a Boolean and is unboxed here; autoLogin passes false.
                if (debug) {
                    writer.write("  debug=true\n");
                }
                writer.write("  useKeyTab=true\n");
                writer.write(String.format("  keyTab=\"%s\"%n", keytabFile));
                writer.write("  storeKey=true\n");
                writer.write("  useTicketCache=false\n");
                writer.write(String.format("  principal=\"%s\";%n", principal));
                writer.write("};");
            }
            hadoopJaasConfFile = jaasFile.getAbsolutePath();
            return hadoopJaasConfFile;
        }
    }

    private static synchronized boolean isLoginModuleEnabled(String moduleName) {
        return loginModuleSet.contains(moduleName);
    }

    /**
     * Builds a one-line JAAS entry for Kafka's sasl.jaas.config, using the same principal and
     * keytab as autoLogin.
     */
    private static String buildKafkaJaasConfig() throws IOException {
        String principal = getPrincipal(null);
        String keytab = getKeytabFile();
        StringBuilder builder = new StringBuilder();
        builder.append("com.sun.security.auth.module.Krb5LoginModule required ");
        builder.append("useKeyTab=true ");
        builder.append("keyTab=\"");
        builder.append(keytab);
        builder.append("\" ");
        builder.append("serviceName=\"kafka\" ");
        builder.append("principal=\"");
        builder.append(principal);
        builder.append("\";");
        return builder.toString();
    }

    public static boolean isKafkaKerberosEnabled() {
        return isLoginModuleEnabled("kafka");
    }

    public static Properties genKafkaPropertyWithKerberos(Properties props) {
        Properties sysProperties = props;
        // Fills in and returns props itself, or a new Properties when props is null.
        if (sysProperties == null) {
            sysProperties = new Properties();
        }

        try {
            String saslJaasConfig = buildKafkaJaasConfig();
            sysProperties.put("sasl.jaas.config", saslJaasConfig);
            logger.debug("generate jaas config done");
        } catch (Exception e) {
            logger.error("generate jaas config failed");
            // If the principal or keytab cannot be resolved, none of the other SASL keys are added
            // either.
            return sysProperties;
        }

        sysProperties.put("sasl.kerberos.service.name", "kafka");
        sysProperties.put("sasl.mechanism", "GSSAPI");
        sysProperties.put("security.protocol", "SASL_PLAINTEXT");
        // Any group.id already in props is overwritten.
        sysProperties.put("group.id", "sa_group");
        return sysProperties;
    }

    /**
     * Clears only the enabled modules; refreshLoginUGI stays set, so a later autoLogin returns
     * early, and modules have to be added again through setloginModuleSet.
     */
    public static synchronized void cleanLoginModuleSet() {
        loginModuleSet.clear();
    }

    /**
     * Enables a supported module without logging in.
     */
    public static synchronized void setloginModuleSet(String moduleName) {
        if (!SUPPORT_KERBEROS_MODULES.contains(moduleName)) {
            logger.warn("kerberos for {} is not supported!", moduleName);
        } else {
            loginModuleSet.add(moduleName);
        }
    }
}
