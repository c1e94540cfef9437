/*
 * Command-line job that migrates data, project by project, from the cluster reached through
 * remote_zk_connect. main hands the arguments to ToolRunner, which calls run. run first parses the
 * options, reads the remote MySQL, Kudu and Impala connection details through ZooKeeper and
 * resolves the project ids. It then runs a ProjectMigration for each id in ascending order,
 * passing this instance, whose package-private getters expose the parsed options and remote
 * clients. run returns -1 when setup fails, -2 when a project fails and 0 after finish() on
 * success.
 */
package com.sensorsdata.analytics.batchloader.migration;

import com.sensorsdata.analytics.batchloader.BatchLoaderJob;
import com.sensorsdata.analytics.batchloader.metadata.RemoteMetaClient;
import com.sensorsdata.analytics.batchloader.utils.KuduTableUtil;
import com.sensorsdata.analytics.common.client.ZookeeperClient;
import com.sensorsdata.analytics.common.client.impala.LoaderImpalaClient;
import com.sensorsdata.analytics.common.config.HiveConfigInfo;
import com.sensorsdata.analytics.common.config.KuduConfigInfo;
import com.sensorsdata.analytics.common.db.bean.ProjectBean;
import com.sensorsdata.analytics.common.db.dao.ProjectDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.hadoop.util.ToolRunner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.google.common.base.Splitter;
import shaded.org.apache.commons.cli.CommandLine;
import shaded.org.apache.commons.cli.DefaultParser;
import shaded.org.apache.commons.cli.HelpFormatter;
import shaded.org.apache.commons.cli.Option;
import shaded.org.apache.commons.cli.Options;

public class Migration extends BatchLoaderJob {

    private static final Logger logger = LoggerFactory.getLogger(Migration.class);
    /**
     * Filled by parseProjectIds during setup; empty until then.
     */
    private List<Integer> projectIds = new ArrayList<>();
    /**
     * Raw comma-separated value of -projects; null when the option is absent, which selects every
     * enabled project.
     */
    private String projectNames;
    /**
     * Data kinds chosen by -import_table; stays empty when that option is absent.
     */
    private Set<String> dateType;
    /**
     * The constructor sets this to true, but parseArguments always overwrites it with whether the
     * -create_table flag was given.
     */
    private boolean createTable;
    private String remoteZkConnect;
    private RemoteMetaClient remoteMetaClient;
    private KuduConfigInfo remoteKuduConfigInfo;
    private LoaderImpalaClient remoteImpalaClient;
    /**
     * Cache filled by getRemoteKuduTableName on first use.
     */
    private String remoteKuduTableName;
    private String remoteTableName;
    private String remoteKuduMasterAddr;
    private String remoteDbName;


    /**
     * Private, so only main creates instances.
     */
    private Migration() {
        dateType = new HashSet<>();
        createTable = true;
    }

    Set<String> getDateType() {
        return dateType;
    }

    boolean isCreateTable() {
        return createTable;
    }

    KuduConfigInfo getRemoteKuduConfigInfo() {
        return remoteKuduConfigInfo;
    }

    RemoteMetaClient getRemoteMetaClient() {
        return remoteMetaClient;
    }

    LoaderImpalaClient getRemoteImpalaClient() {
        return remoteImpalaClient;
    }

    String getRemoteDbName() {
        return remoteDbName;
    }

    /**
     * Resolves once and caches the result: it looks up the Kudu table behind remoteTableName in
     * the remote database through the remote Impala client, and uses remoteTableName itself when
     * the lookup returns null. initRemoteCluster must have set the client and database name first.
     */
    String getRemoteKuduTableName() {
        if (remoteKuduTableName != null && !remoteKuduTableName.isEmpty()) {
            return remoteKuduTableName;
        }

        remoteKuduTableName = KuduTableUtil.getKuduTableName(getRemoteImpalaClient(), getRemoteDbName(), remoteTableName);
        if (remoteKuduTableName == null) {
            remoteKuduTableName = remoteTableName;
        }
        return remoteKuduTableName;
    }


    String getRemoteTableName() {
        return remoteTableName;
    }

    public static void main(String[] args) throws Exception {
        System.exit(ToolRunner.run(new Migration(), args));
    }

    /**
     * The order is fixed: base init, then option parsing, then the ZooKeeper-backed setup, which
     * reads the fields that parseArguments filled.
     */
    private void initRemoteCluster(String[] args) throws Exception {
        super.init();

        parseArguments(args);

        if (remoteZkConnect == null) {
            logger.error("remote zk connect is null");
            throw new Exception("remote zk connect is null");
        }

        Properties props = new Properties();
        props.put("zookeeper.connect", remoteZkConnect);
        // The ZooKeeper client closes when this block ends; the meta client, Kudu config and
        // Impala client built from its data stay in fields for the migration.
        try (ZookeeperClient zkClient = new ZookeeperClient(props)) {
            //get mysql config info.
            remoteMetaClient = new RemoteMetaClient(zkClient.getMySqlInfo());
            //get kudu info.
            remoteKuduConfigInfo = zkClient.getKuduInfo();
            // When given, -remote_kudu_master_addr replaces the master address read from
            // ZooKeeper.
            if (remoteKuduMasterAddr != null) {
                remoteKuduConfigInfo.setMasterAddress(remoteKuduMasterAddr);
            }
            batchLoaderConfigInfo.setUseKuduFaultTolerantScan(false);

            // Names are resolved during setup, so an unknown project name makes run return -1
            // before any migration starts.
            projectIds = parseProjectIds(projectNames);

            // The recover table is created on the remote side only when the global config marks a
            // simplified cluster.
            if (getGlobalConfigInfo().getSimplifiedCluster()) {
                remoteMetaClient.createRecoverTableIfNotExist();
            }

            HiveConfigInfo impalaConfigInfo = zkClient.getImpalaInfoAsHiveConfig();
            remoteImpalaClient = new LoaderImpalaClient(impalaConfigInfo.getHiveUrlList(),
                    impalaConfigInfo.getHiveUser(), impalaConfigInfo.getHivePassword());

            // resolve standalone db name from jdbc url
            resolveRemoteDbName(zkClient);

            logger.info("init standalone to cluster successfully.");
        }
    }

    private void resolveRemoteDbName(ZookeeperClient zkClient) throws Exception {
        List<String> impalaJdbcUrls = zkClient.getImpalaInfo().getJdbcUrlList();
        if (!CollectionUtils.isEmpty(impalaJdbcUrls)) {
            String jdbcUrl = impalaJdbcUrls.get(0);
            String rExp = "jdbc:hive2://.*?/(\\w+);.*?";
            Pattern pattern = Pattern.compile(rExp);
            Matcher matcher = pattern.matcher(jdbcUrl);
            if (matcher.matches()) {
                remoteDbName = matcher.group(1);
            }
        }

        if (remoteDbName == null || remoteDbName.isEmpty()) {
            remoteDbName = "rawdata";
        }
    }

    /**
     * Splits on commas without trimming, so names must have no spaces around the commas, and each
     * name must exist or a SQLException aborts setup. Without names, every enabled project is
     * taken. The ids are sorted ascending: names that resolve to 7 and 3 give [3, 7].
     */
    private List<Integer> parseProjectIds(String projects) throws SQLException {
        List<Integer> list = new ArrayList<>();
        ProjectDao dao = new ProjectDao();

        if (projects != null) {
            final Iterable<String> splits = Splitter.on(",").split(projects);
            for (String projectName : splits) {
                ProjectBean project = dao.getProjectByName(projectName);
                if (project == null) {
                    throw new SQLException("Can not find project id by name: " + projectName);
                } else {
                    list.add(project.getId());
                }
            }
        } else {
            List<ProjectBean> all_projects = dao.getAllEnabledProjects();
            list = all_projects.stream().map(ProjectBean::getId).collect(Collectors.toList());
        }

        Collections.sort(list);
        return list;
    }

    /**
     * Only remote_zk_connect is required, so parsing fails without it; help and create_table are
     * flags with no value, and the other options take one.
     */
    private Options buildOptions() {
        Option optionHelp = Option.builder("help").argName("help").desc("print help log").build();

        Option optionProjects = Option.builder("projects").argName("projects").hasArg()
                .desc("specify project names").build();

        Option optionCreateTable = Option.builder("create_table").argName("create_table")
                .desc("specify if create table").build();
        Option optionImportTable = Option.builder("import_table").argName("import_table").hasArg()
                .desc("specify project names").build();

        Option optionRemoteZKConnect = Option.builder("remote_zk_connect").argName("remote_zk_connect")
                .hasArg().required().desc("specify remote zk address").build();
        Option optionRemoteTable = Option.builder("remote_table_name").argName("remote_table_name")
                .hasArg().desc("specify remote table name").build();
        Option optionRemoteKuduMaster = Option.builder("remote_kudu_master_addr").argName("remote_kudu_master_addr")
                .hasArg().desc("specify remote kudu master address").build();

        Options options = new Options();
        options.addOption(optionHelp);
        options.addOption(optionProjects);
        options.addOption(optionCreateTable);
        options.addOption(optionImportTable);
        options.addOption(optionRemoteZKConnect);
        options.addOption(optionRemoteTable);
        options.addOption(optionRemoteKuduMaster);

        return options;
    }

    private void parseArguments(String[] args) throws Exception {
        DefaultParser parser = new DefaultParser();
        Options options = buildOptions();
        try {
            CommandLine line = parser.parse(options, args);

            // -help is routed through the catch block, so the usage text is printed and setup
            // fails.
            if (line.hasOption("help")) {
                throw new Exception("help");
            } else {
                if (line.hasOption("projects")) {
                    projectNames = line.getOptionValue("projects");
                    logger.info("convert projects: {}", projectNames);
                } else {
                    logger.info("convert all projects");
                }

                createTable = line.hasOption("create_table");
                logger.info("create table: {}", createTable);

                if (line.hasOption("import_table")) {
                    String importTable = line.getOptionValue("import_table");
                    // all adds event, profile and segmenter but not track_statistic, which must be
                    // asked for alone; any other value aborts setup.
                    switch (importTable) {
                        case "all":
                            dateType.add("event");
                            dateType.add("profile");
                            dateType.add("segmenter");
                            break;
                        case "event":
                        case "profile":
                        case "track_statistic":
                        case "segmenter":
                            dateType.add(importTable);
                            break;
                        default:
                            throw new Exception("not an invalid data type: " + importTable);
                    }
                    logger.info("convert data for : {}", importTable);
                } else {
                    // Without -import_table the job may continue only when -create_table was
                    // given; otherwise it aborts.
                    if (createTable) {
                        logger.info("only create table and modify metadata, no data to migration");
                    } else {
                        throw new Exception("Both create_table and import_table are not specified！");
                    }
                }

                if (line.hasOption("remote_zk_connect")) {
                    remoteZkConnect = line.getOptionValue("remote_zk_connect");
                    logger.info("remote zk connect: {}", remoteZkConnect);
                } else {
                    logger.error("remote zk connect is null");
                    throw new Exception("remote_zk_connect can't be null");
                }

                if (line.hasOption("remote_table_name")) {
                    remoteTableName = line.getOptionValue("remote_table_name");
                    logger.info("remote_table_name: {}", remoteTableName);
                }

                if (line.hasOption("remote_kudu_master_addr")) {
                    remoteKuduMasterAddr = line.getOptionValue("remote_kudu_master_addr");
                    logger.info("remote_kudu_master_addr: {}", remoteKuduMasterAddr);
                }

            }
        } catch (Exception e) {
            // Any parse failure, including a missing required option, prints the usage text and is
            // rethrown wrapped, so run logs it and returns -1.
            HelpFormatter helpFormatter = new HelpFormatter();
            helpFormatter.printHelp("standalone-to-cluster", "\n", options, "\n", true);
            throw new Exception(e);
        }
    }

    private void runMigrationForProjects() throws Exception {
        // Projects run one after another; the first failure stops the loop, the projects after it
        // are not touched, and run returns -2.
        for (Integer projectId : projectIds) {
            logger.info("start to do migration for project {}", projectId);
            new ProjectMigration(this).runMigration(projectId);
            logger.info("migration successfully for project {}", projectId);
        }

        logger.info("migration for all projects successfully");
    }

    @Override
    public int run(String[] args) throws Exception {
        try {
            initRemoteCluster(args);
        } catch (Exception e) {
            logger.error("init standalone to cluster failed.", e);
            return -1;
        }

        try {
            runMigrationForProjects();
        } catch (Exception e) {
            logger.error("run standalone to cluster failed.", e);
            return -2;
        }
        // finish() is reached only when setup and every project migration have succeeded.
        finish();
        return 0;
    }
}
