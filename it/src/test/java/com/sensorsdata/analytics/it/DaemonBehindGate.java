package com.sensorsdata.analytics.it;

import com.sensorsdata.analytics.batchloader.daemon.main.LoaderDaemon;
import com.sensorsdata.analytics.batchloader.daemon.main.SharedImpalaClient;
import com.sensorsdata.analytics.batchloader.daemon.metadata.TableMeta;
import com.sensorsdata.analytics.batchloader.daemon.threads.ProjectManager;

import com.sensorsdata.analytics.common.db.MetaConnectionPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.hadoop.conf.Configuration;

/**
 * The daemon of this test JVM, initialised as LoaderDaemon.run does (init and transaction compensation) with none
 * of its threads started, so the licence gate (which refuses) is never passed; the seeded project bootstrapped by
 * one pass of the projectManager thread.
 */
public final class DaemonBehindGate {
    private static LoaderDaemon daemon;

    private DaemonBehindGate() {
    }

    public static synchronized LoaderDaemon get() throws Exception {
        if (daemon == null) {
            TestEnv.get();
            LoaderDaemon started = new LoaderDaemon();
            started.setConf(new Configuration());
            // the daemon's shutdown hook waits for the end of finish()
            Runtime.getRuntime().addShutdownHook(new Thread(started::finish));
            started.init();
            LoaderDaemon.initAndTryCompensateTxn();
            new ProjectManager().checkAndInitProjectStorage(SharedImpalaClient.getLoaderHiveClient(), TableMeta.create());
            daemon = started;
        }
        return daemon;
    }

    /** Runs an update on the metadata DB. */
    public static void update(String sql, Object... params) throws Exception {
        try (Connection conn = MetaConnectionPool.getConnection(); PreparedStatement st = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                st.setObject(i + 1, params[i]);
            }
            st.executeUpdate();
        }
    }

    /** The first column of the first row of a metadata DB query, as a number. */
    public static long count(String sql, Object... params) throws Exception {
        try (Connection conn = MetaConnectionPool.getConnection(); PreparedStatement st = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                st.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = st.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }
}
