/*
 * Drives a maintenance job that remaps device ids for a list of projects over a window of day ids.
 * When the SCHEDULER_BASE_TIME environment variable is set, it takes every enabled project that
 * does not use old signup, with a window ending at that day. Otherwise it reads the projects, the
 * start and end dates and an optional skip-user file from the command line. After a successful
 * init it opens the OLAP engine connection pool and runs one remapping task per project, choosing
 * the simplified-cluster or cluster variant from global config. Each task receives this job, whose
 * getters expose the shared clients, settings, window and skip set.
 */
package com.sensorsdata.analytics.maintenance.device_id_remapping;

import com.sensorsdata.analytics.batchloader.config.BatchLoaderConfigInfo;
import com.sensorsdata.analytics.batchloader.utils.BatchLoaderMetaClient;
import com.sensorsdata.analytics.common.DateFormat;
import com.sensorsdata.analytics.common.client.HDFSClient;
import com.sensorsdata.analytics.common.client.impala.LoaderImpalaClient;
import com.sensorsdata.analytics.common.config.GlobalConfigInfo;
import com.sensorsdata.analytics.common.config.KuduConfigInfo;
import com.sensorsdata.analytics.common.db.OLAPEngineConnectionPool;
import com.sensorsdata.analytics.common.db.bean.ProjectBean;
import com.sensorsdata.analytics.common.db.dao.ProjectDao;
import com.sensorsdata.analytics.common.utils.DateTimeUtil;
import com.sensorsdata.analytics.maintenance.job.MaintenanceJobBase;

import java.io.BufferedReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.google.common.base.Splitter;
import shaded.org.apache.commons.cli.CommandLine;
import shaded.org.apache.commons.cli.CommandLineParser;
import shaded.org.apache.commons.cli.DefaultParser;
import shaded.org.apache.commons.cli.HelpFormatter;
import shaded.org.apache.commons.cli.Options;

public class DeviceIdRemappingJob extends MaintenanceJobBase {
    private static final Logger logger = LoggerFactory.getLogger(DeviceIdRemappingJob.class);

    /**
     * Filled by either initFromBaseTime or parseCommandLine, and run in list order by
     * runRemappingForProjects.
     */
    private List<ProjectBean> projectList;

    /**
     * Window bounds as day ids from DateTimeUtil.calcDayId; nothing here checks that start is not
     * after end.
     */
    private int startDayId;
    private int endDayId;
    private BatchLoaderConfigInfo batchLoaderConfigInfo;
    private Configuration configuration;
    private KuduConfigInfo kuduConfigInfo;
    private BatchLoaderMetaClient metaClient;
    private LoaderImpalaClient impalaClient;
    private HDFSClient hdfsClient;
    private GlobalConfigInfo globalConfigInfo;

    // 需要跳过的 user id 列表
    private Set<Long> skipUserIdSet;

    /**
     * Holds the task for the project currently running and is replaced for each project. It is
     * null until the first project starts.
     */
    private RemappingTask remappingTask;

    public DeviceIdRemappingJob(BatchLoaderConfigInfo batchLoaderConfigInfo, Configuration configuration,
                                KuduConfigInfo kuduConfigInfo, BatchLoaderMetaClient metaClient,
                                LoaderImpalaClient impalaClient, HDFSClient hdfsClient, GlobalConfigInfo globalConfigInfo) {
        this.batchLoaderConfigInfo = batchLoaderConfigInfo;
        // Copied, so changes made through getConfiguration do not reach the caller's
        // Configuration.
        this.configuration = new Configuration(configuration);
        this.kuduConfigInfo = kuduConfigInfo;
        this.metaClient = metaClient;
        this.impalaClient = impalaClient;
        this.hdfsClient = hdfsClient;
        this.globalConfigInfo = globalConfigInfo;

        // Starts empty, so no user is skipped unless a skip file is loaded on the command line.
        skipUserIdSet = new HashSet<>();
    }

    BatchLoaderConfigInfo getBatchLoaderConfigInfo() {
        return batchLoaderConfigInfo;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    KuduConfigInfo getKuduConfigInfo() {
        return kuduConfigInfo;
    }

    BatchLoaderMetaClient getMetaClient() {
        return metaClient;
    }

    LoaderImpalaClient getImpalaClient() {
        return impalaClient;
    }

    int getStartDayId() {
        return startDayId;
    }

    int getEndDayId() {
        return endDayId;
    }

    HDFSClient getHdfsClient() {
        return hdfsClient;
    }

    public Set<Long> getSkipUserIdSet() {
        return skipUserIdSet;
    }

    @Override
    public int run(String[] args) throws Exception {
        // Exit codes: -1 for an init failure, which happens before the pool is set up; -2 for a
        // run failure; 0 for success.
        try {
            initJob(args);
        } catch (Exception ex) {
            logger.error("device id remapping job init fail", ex);
            return -1;
        }

        try {
            logger.info("Start to run remapping job");
            runRemappingForProjects();
            logger.info("Finish to run remapping job");
        } catch (Exception ex) {
            logger.error("DeviceIdRemapping job run failed.", ex);
            return -2;
        } finally {
            // Reached only after initJob succeeded, so the pool opened at the end of init is
            // released on both success and failure.
            OLAPEngineConnectionPool.destroy();
        }
        return 0;
    }

    private void initJob(String[] args) throws Exception {
        // The presence of this variable selects scheduled mode, and command-line arguments are
        // then ignored.
        String timestamp = System.getenv().get("SCHEDULER_BASE_TIME");
        if (timestamp == null) {
            parseCommandLine(args);
        } else {
            logger.info("scheduler base time is not null, run routine job.");

            // A timestamp that does not match DEFAULT_DATETIME_FORMAT throws here, and run turns
            // this into -1.
            Date date = DateFormat.DEFAULT_DATETIME_FORMAT.parse(timestamp);
            initFromBaseTime(new DateTime(date));
        }
        // Opened last, only after the projects and window have been resolved without error.
        OLAPEngineConnectionPool.init();
    }

    private void initFromBaseTime(DateTime baseTime) throws SQLException {
        List<ProjectBean> allEnabledProjects = new ProjectDao().getAllEnabledProjects();

        projectList = new ArrayList<>(allEnabledProjects.size());
        for (ProjectBean bean: allEnabledProjects) {
            // Only scheduled mode filters out old-signup projects; command-line project loading
            // does not.
            if (!bean.isUsingOldSignup()) {
                projectList.add(bean);
            }
        }

        int baseTimeDayId = DateTimeUtil.calcDayId(baseTime.toLocalDateTime());

        int scanEventDays = batchLoaderConfigInfo.getRemappingTaskEventDays();
        // The window looks back a configured number of days from the base day, e.g. base day id
        // 100 with 7 event days gives start 93 and end 100.
        startDayId = baseTimeDayId - scanEventDays;
        endDayId = baseTimeDayId;

        logger.info("DeviceIdRemapping scan event days: {}, start day: {}, end day: {}",
                scanEventDays, startDayId, endDayId);
    }

    private void parseCommandLine(String[] args) throws Exception {
        CommandLineParser parser = new DefaultParser();
        Options options = new Options();
        options.addOption("h", "help", false, "Print help.");
        options.addOption("project", "project", true, "[可选]项目名称,多个项目之间使用逗号分隔");
        options.addOption("start_date", "start_date", true, "[必须]事件的开始日期, 格式为yyyy-MM-dd");
        options.addOption("end_date", "end_date", true, "[必须]事件的结束日期, 格式为yyyy-MM-dd");
        options.addOption("skip_user_id_list_file",
                "skip_user_id_list_file", true,
                "[必须]需要删除的 user_id 文件");

        try {
            CommandLine commandLine = parser.parse(options, args);
            if (commandLine.hasOption("help")) {
                // Thrown so the catch below prints usage and init fails; asking for help never
                // runs the job.
                throw new Exception("help");
            }

            // 获取需要remapping的项目名称
            if (commandLine.hasOption("project")) {
                String projectName = commandLine.getOptionValue("project");
                projectList = loadProjects(projectName);
            } else {
                // No project option means all enabled projects, without the old-signup filter used
                // in scheduled mode.
                projectList = loadProjects((String) null);
            }

            DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd");
            // 获取开始日期
            if (commandLine.hasOption("start_date")) {
                String startDate = commandLine.getOptionValue("start_date");
                // Parsed with the yyyy-MM-dd pattern; a malformed date throws and is reported
                // through the catch below.
                startDayId = DateTimeUtil.calcDayId(DateTime.parse(startDate, fmt).toLocalDateTime());
                logger.info("start from day id = {}", startDayId);
            } else {
                throw new Exception("未指定开始日期");
            }
            // 获取结束日期
            if (commandLine.hasOption("end_date")) {
                String endDate = commandLine.getOptionValue("end_date");
                endDayId = DateTimeUtil.calcDayId(DateTime.parse(endDate, fmt).toLocalDateTime());
                logger.info("end to day id = {}", endDayId);
            } else {
                throw new Exception("未指定结束日期");
            }
            // In code this option is optional; when it is absent the skip set stays empty.
            if (commandLine.hasOption("skip_user_id_list_file")) {
                String skipUserIdFilePath = commandLine.getOptionValue("skip_user_id_list_file");
                loadSkipUserIds(skipUserIdFilePath);
                logger.info("use skip user id list file: {}", skipUserIdFilePath);
            }
        } catch (Exception ex) {
            // Every failure, including help, prints usage and is rethrown wrapped, so run returns
            // -1.
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("device-id-remapping", "\n", options, "\n", true);
            throw new Exception(ex);
        }
    }

    private void loadSkipUserIds(String filePath) throws Exception {
        try (BufferedReader reader = Files.newBufferedReader(Paths.get(filePath))) {
            String line;
            // Each line must parse as a long. A blank or non-numeric line throws, which aborts
            // loading and fails init. Duplicate ids collapse in the set.
            while ((line = reader.readLine()) != null) {
                // 文件里一行一个 user_id
                skipUserIdSet.add(Long.parseLong(line));
            }
        } catch (Exception ex) {
            logger.error("failed to read use id file: ", filePath, ex);
            throw new Exception("failed to read file.", ex);
        }
    }

    private List<ProjectBean> loadProjects(String projectNames) throws SQLException {
        ProjectDao projectDao = new ProjectDao();
        if (projectNames == null) {
            return projectDao.getAllEnabledProjects();
        } else {
            List<ProjectBean> projectList = new ArrayList<>();
            // Split on commas without trimming, so surrounding spaces stay part of the name passed
            // to getProjectByName.
            for (String projectName: Splitter.on(",").split(projectNames)) {
                projectList.add(projectDao.getProjectByName(projectName));
            }
            return projectList;
        }
    }

    private void runRemappingForProjects() throws Exception {
        for (ProjectBean projectBean: projectList) {
            logger.info("start to run device id remapping for project: {}", projectBean);
            // A fresh task is built for each project, so no task state carries over between
            // projects.
            if (globalConfigInfo.getSimplifiedCluster()) {
                remappingTask = new DeviceIdRemappingTaskSimplifiedCluster(this);
            } else {
                remappingTask = new DeviceIdRemappingTaskCluster(this);
            }
            remappingTask.runMappingTask(projectBean.getId());
        }
    }

    @Override
    public float getProgress() throws Exception {
        // Reports only the progress of the current project's task and fails if no task has started
        // yet.
        return remappingTask.getProgress();
    }
}
