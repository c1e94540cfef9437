/*
 * Entry point of the batch loader daemon: main hands control to Hadoop's ToolRunner, which calls
 * run. run performs init (backend probe, shutdown hook, monitoring service, a ZooKeeper module
 * lock, license check, alarm and shared Impala client setup, and creation of the worker threads),
 * then registers functions and compensates unfinished transactions before any thread starts. It
 * then starts the threads and loops every five seconds rechecking the license until Terminator
 * reports that shutdown began, and joins each thread. finish, run from a finally block, sends an
 * error alarm when needed, releases the lock, stops the HTTP service and marks shutdown done.
 */
package com.sensorsdata.analytics.batchloader.daemon.main;

import com.cloudera.org.joda.time.DateTime;
import com.sensorsdata.analytics.batchloader.BatchLoaderJob;
import com.sensorsdata.analytics.batchloader.daemon.threads.KafkaConsumerLauncher;
import com.sensorsdata.analytics.batchloader.daemon.threads.LatencyChecker;
import com.sensorsdata.analytics.batchloader.daemon.threads.LoaderCleaner;
import com.sensorsdata.analytics.batchloader.daemon.threads.LoaderService;
import com.sensorsdata.analytics.batchloader.daemon.threads.LongJobRunner;
import com.sensorsdata.analytics.batchloader.daemon.threads.ProjectManager;
import com.sensorsdata.analytics.batchloader.daemon.threads.SchedulePlanRunner;
import com.sensorsdata.analytics.batchloader.daemon.txn.TxnRunner;
import com.sensorsdata.analytics.batchloader.daemon.txn.function.FunctionContext;
import com.sensorsdata.analytics.batchloader.daemon.txn.function.FunctionRegister;
import com.sensorsdata.analytics.batchloader.daemon.utils.BackendProbe;
import com.sensorsdata.analytics.batchloader.daemon.utils.LicenseChecker;
import com.sensorsdata.analytics.batchloader.daemon.utils.Terminator;
import com.sensorsdata.analytics.batchloader.script.ScriptSupport;
import com.sensorsdata.analytics.common.client.Alarmer;
import com.sensorsdata.analytics.common.client.ZookeeperClient;
import com.sensorsdata.analytics.common.config.RoleStatus;
import com.sensorsdata.analytics.common.error.SensorsAnalyticsException;
import com.sensorsdata.analytics.common.utils.Timer;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.util.ToolRunner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoaderDaemon extends BatchLoaderJob {
    private static final Logger logger = LoggerFactory.getLogger(LoaderDaemon.class);

    /**
     * Filled during init but started only in run, after transaction compensation, so no worker
     * runs while compensation is in progress.
     */
    private List<Thread> threads = new ArrayList<>();
    /**
     * Set at the start of init; null before that.
     */
    public static LoaderDaemon instance;
    /**
     * Copied from the batch loader config during init; false until then.
     */
    public static boolean verboseLogOn = false;

    /**
     * Created in init only after the backend probe succeeds, so getRoleStatus returns null before
     * that point.
     */
    private static RoleStatus roleStatus;


    public static RoleStatus getRoleStatus() {
        return roleStatus;
    }


    public static void main(String[] args) throws Exception {
        // ToolRunner calls run with the remaining arguments; its return value becomes the process
        // exit code, 0 after a clean shutdown and 1 after an error.
        int exitCode = ToolRunner.run(new LoaderDaemon(), args);
        System.exit(exitCode);
    }

    @Override
    public void init() throws Exception {
        super.init();

        instance = this;

        // 保证后端资源可用可连通
        BackendProbe.doProbe(getBatchLoaderConfigInfo(), getImpalaConfigInfo(), getKuduConfigInfo());

        roleStatus = new RoleStatus();

        // 日志配置
        verboseLogOn = getBatchLoaderConfigInfo().getVerboseLogOn();

        // 注册钩子
        Terminator.addShutdownHook();

        // 启动监控服务
        LoaderService.init(getBatchLoaderConfigInfo().getLoaderDaemonServicePort());

        // 加入锁，只允许启动一个批量入库服务
        zkClient4Lock = new ZookeeperClient();
        // 获取模块锁
        zkClient4Lock.registerModule("batch_loader");

        // This client only reads the monitor module's port and is closed by try-with-resources,
        // unlike zkClient4Lock, which stays open to hold the module lock until finish.
        try (ZookeeperClient zkClient = new ZookeeperClient()) {
            // 加入License的验证
            int monitorPort = zkClient.getInternalModulePort("monitor");
            logger.debug("monitorPort={}", monitorPort);
            licenseChecker = new LicenseChecker(monitorPort);
            // Checked once at startup here; run repeats the check every five seconds in its
            // liveness loop.
            licenseChecker.checkLicense();
        }

        // 初始化报警
        Alarmer.init("BATCH_LOADER");

        // init shared hive client
        SharedImpalaClient.init(getImpalaConfigInfo());

        // The static init calls for these components come before their getInstance calls further
        // down.
        SchedulePlanRunner.init(getBatchLoaderConfigInfo());
        LongJobRunner.init();

        KafkaConsumerLauncher.init(this);

        LoaderCleaner.init(getKafkaPartitionCount(), getBatchLoaderConfigInfo());

        // 用来加载调度计划
        SchedulePlanRunner schedulePlanRunner = SchedulePlanRunner.getInstance();
        // 用来启动LONG JOB
        LongJobRunner longJobRunner = LongJobRunner.getInstance();
        // 用来定时加载用户信息更新
        ProjectManager projectManager = new ProjectManager();
        KafkaConsumerLauncher kafkaConsumerLauncher = KafkaConsumerLauncher.getInstance();
        // 用来清理孤立的Loader
        LoaderCleaner loaderCleaner = new LoaderCleaner();

        // 初始化延迟上报
        LatencyChecker latencyChecker = new LatencyChecker();
        // Configured with both Kafka and batch loader settings before its thread is created below.
        latencyChecker.init(getKafkaConfigInfo(), getBatchLoaderConfigInfo());

        ScriptSupport.initInDaemon(getBatchLoaderConfigInfo());


        // 创建这几个工作线程
        threads.add(new Thread(schedulePlanRunner, "schedulePlanRunner"));
        // Threads are only created here, each named after its runnable; none starts until run has
        // finished compensation.
        threads.add(new Thread(longJobRunner, "longJobRunner"));
        threads.add(new Thread(projectManager, "projectManager"));
        threads.add(new Thread(kafkaConsumerLauncher, "kafkaConsumerLauncher"));
        threads.add(new Thread(loaderCleaner, "loaderCleaner"));
        threads.add(new Thread(latencyChecker, "latencyChecker"));


    }

    /**
     * Public and static so it can run without an instance; it must finish before any worker thread
     * starts, and a compensation failure propagates so the daemon does not start.
     */
    public static void initAndTryCompensateTxn() throws Exception {

        FunctionRegister.initAll();
        // 开启线程之前，补偿一下那些异常的事务，所有的线程都还没启动
        try {
            TxnRunner.compensateBeforeLaunch(FunctionContext.newInstance());
        } catch (Exception e) {
            new SensorsAnalyticsException("fail to compensate txns.").initCause(e);
            // 事务补偿抛异常时，同样不可启动此批量入库服务
            throw e;
        }
    }

    @Override
    public int run(String[] args) throws Exception {
        // Any exception from init, compensation or the loops below lands in the catch, which
        // begins shutdown and returns exit code 1; finish runs in every case.
        try {
            // 初始化
            init();

            // 注册函数并补偿事务
            initAndTryCompensateTxn();

            // 开启线程
            logger.info("start all threads, begin");
            threads.forEach(f -> f.start());
            logger.info("start all threads, finish");


            // 存活循环，并在循环中检查License
            while (!Terminator.isShutdownBegan()) {
                // An exception from the license check ends this loop through the catch below.
                Timer.sleepSec(5);
                licenseChecker.checkLicense();
            }


            // 加入线程
            logger.info("joining all threads, begin");
            // Joined in creation order; join has no timeout, so this blocks until every worker has
            // ended after shutdown began.
            for (Thread t : threads) {
                joinThread(t);
            }
            logger.info("joining all threads, finish");

            return 0;
        } catch (Exception e) {
            // 在loader main里抓取所有异常
            logger.error("error in main loop", e);
            Terminator.beginShutdownPhase("error in main loop", e);
            return 1;
        } finally {
            finish();
        }
    }

    /**
     * Logs how long the join took; if the waiting thread is interrupted it logs the target's id,
     * interrupts the target and returns, so the caller moves on to the next thread.
     */
    private void joinThread(Thread t) {
        try {
            long start = System.currentTimeMillis();
            t.join();
            long end = System.currentTimeMillis();
            logger.info("thread name={} joined, start={}, end={}, durationMs={}", t.getName(),
                    new DateTime(start),
                    new DateTime(end),
                    end - start);
        } catch (InterruptedException e) {
            logger.error(String.format("Joining thread %d interrupted.", t.getId()), e);
            t.interrupt();
        }
    }

    @Override
    public void finish() {
        try {
            // The alarm goes out only when Terminator recorded an error exit, and a failure to
            // send it is logged so the cleanup below still runs.
            if (Terminator.isExitOnError()) {
                try {
                    Alarmer.warn("LOADER EXIT ON ERROR", Terminator.getReasonDescription());
                } catch (Exception e) {
                    logger.error("fail to send [LOADER EXIT ON ERROR] alarm");
                }
            }

            super.finish();
            logger.info("release zookeeper inter-process lock, begin");
            // 退出时zk锁释放
            if (zkClient4Lock != null) {
                try {
                    zkClient4Lock.releaseModule("batch_loader");
                } catch (Exception e) {
                    logger.error("fail to release batch loader zk lock.", e);
                }
            }
            logger.info("release zookeeper inter-process lock, done");

            logger.info("do stop http service and close port, begin");
            LoaderService loaderService = LoaderService.getInstance();
            if (null != loaderService) {
                loaderService.stopService();
            }
            logger.info("do stop http service and close port, done");
        } finally {
            // In the finally block so the shutdown phase is marked done even if releasing the lock
            // or stopping the service throws.
            Terminator.markShutdownPhaseDone();
            logger.info("{} really shutdown now, reason={}", LoaderDaemon.class.getCanonicalName(), Terminator.getReasonDescription());
        }

    }

    /**
     * Created in init and reused by the liveness loop in run.
     */
    private LicenseChecker licenseChecker;
    private ZookeeperClient zkClient4Lock;

}
