/*
 * Runs an embedded Jetty server that answers HTTP requests for daemon status, work-status and SQL
 * debug reports, and two deletion commands. init must run first: it stores the port, creates the
 * singleton and starts the server, after which getInstance returns it. run only keeps a thread
 * alive until Terminator reports shutdown, and stopService stops the server and waits for it.
 * Status and debug endpoints read from LoaderDaemon, SchedulePlanRunner and QueryBlockingDetector
 * and write JSON through one shared ObjectMapper. Deletion endpoints take loopback callers only,
 * turn request parameters into a project id, refuse with 409 when DeletionRequestManager already
 * holds a waiting task for that project, and otherwise submit a task and wait, handing over the
 * response stream.
 */
package com.sensorsdata.analytics.batchloader.daemon.threads;

import com.sensorsdata.analytics.batchloader.config.BatchLoaderConfigInfo;
import com.sensorsdata.analytics.batchloader.daemon.main.LoaderDaemon;
import com.sensorsdata.analytics.batchloader.daemon.manager.DeletionRequestManager;
import com.sensorsdata.analytics.batchloader.daemon.task.DeleteDataTask;
import com.sensorsdata.analytics.batchloader.daemon.task.DeleteSnapshotTask;
import com.sensorsdata.analytics.batchloader.daemon.utils.Terminator;
import com.sensorsdata.analytics.common.client.impala.QueryBlockingDetector;
import com.sensorsdata.analytics.common.config.RoleStatus;
import com.sensorsdata.analytics.common.db.bean.ProjectBean;
import com.sensorsdata.analytics.common.db.dao.ProjectDao;
import com.sensorsdata.analytics.common.utils.DateTimeUtil;
import com.sensorsdata.analytics.common.utils.Timer;

import java.io.IOException;
import java.net.InetAddress;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Servlet Container. 用来响应一些 http 请求. 如: 删除 task 提交, worker 状态查询, 运行时 sql debug 信息查询
 */
public class LoaderService implements Runnable {
    private final static Logger logger = LoggerFactory.getLogger(LoaderService.class);
    /**
     * Null until init runs, so getInstance returns null before then.
     */
    private static LoaderService instance;
    /**
     * Static so that init can set it before startServer, which reads it, is called on the new
     * instance.
     */
    private static Integer servicePort;
    private Server server;

    public static LoaderService getInstance() {
        return instance;
    }

    /**
     * The port must be stored before startServer runs because the server is built from the static
     * field; any Jetty start failure propagates to the caller.
     */
    public static void init(int servicePort) throws Exception {
        LoaderService.servicePort = servicePort;
        instance = new LoaderService();
        instance.startServer();
    }

    /**
     * Each servlet is bound to one exact path, and server.start begins accepting requests on
     * servicePort before this method returns.
     */
    private void startServer() throws Exception {
        logger.debug("loader service start, port={}", servicePort);
        server = new Server(servicePort);
        ServletHandler handler = new ServletHandler();
        server.setHandler(handler);
        handler.addServletWithMapping(new ServletHolder(new StatusServlet()), "/status");
        handler.addServletWithMapping(new ServletHolder(new WorksDebugInfoServlet()), "/debug/works");
        handler.addServletWithMapping(new ServletHolder(new BlockingSqlReportServlet()), "/debug/blockingsql");
        handler.addServletWithMapping(new ServletHolder(new AllSqlReportServlet()), "/debug/allsql");
        handler.addServletWithMapping(new ServletHolder(new DataDeletionServlet()), "/clean/clean-event-by-date");
        handler.addServletWithMapping(new ServletHolder(new SnapshotDeletionServlet()), "/clean/clean-hdfs-snapshot");
        server.start();
    }

    @Override
    public void run() {
        // Polls the shutdown flag once per second, so the loop can end up to about a second after
        // shutdown begins; it does not stop the server, which is left to stopService.
        while (!Terminator.isShutdownBegan()) {
            Timer.sleepSec(1);
        }
    }

    /**
     * Relies on init having created the server; join blocks until Jetty's threads finish, and any
     * failure is only logged so shutdown can carry on.
     */
    public void stopService() {
        try {
            server.stop();
            server.join();
        } catch (Exception e) {
            logger.error("stop and join jetty server failed", e);
        }
    }

    /**
     * Shared by all servlets below to serialize their responses as JSON.
     */
    public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * The clean endpoints delete data and the service has no sign-in, so they take requests from this host only;
     * any other caller gets 403 and true is returned.
     */
    private static boolean refuseRemoteCaller(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // getRemoteAddr gives a numeric address, so getByName only parses it; 127.x.x.x and ::1
        // count as loopback.
        if (InetAddress.getByName(req.getRemoteAddr()).isLoopbackAddress()) {
            return false;
        }
        resp.sendError(403, "deletion requests are taken from the daemon's host only");
        return true;
    }

    /**
     * Answers /status with the daemon's current RoleStatus as JSON.
     */
    class StatusServlet extends HttpServlet {

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            RoleStatus roleStatus = LoaderDaemon.getRoleStatus();
            resp.getWriter().write(OBJECT_MAPPER.writeValueAsString(roleStatus));
            resp.setContentType("application/json");
            resp.setStatus(200);
        }
    }

    /**
     * Answers /debug/works with the scheduler's work status description, serialized as JSON.
     */
    class WorksDebugInfoServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            resp.getWriter().write(OBJECT_MAPPER
                    .writeValueAsString(SchedulePlanRunner.getInstance().getWorkStatusJsonDescription()));
            resp.setContentType("application/json");
            resp.setStatus(200);
        }
    }

    class BlockingSqlReportServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // 查询并返回执行时间超过阈值(默认 30min)的 sql
            long slowQueryWaterMarkMs = 1_800_000L;
            // The configured value replaces the default only when both the daemon instance and its
            // config are present; otherwise the 30-minute default applies.
            if (null != LoaderDaemon.instance) {
                BatchLoaderConfigInfo batchLoaderConfigInfo = LoaderDaemon.instance.getBatchLoaderConfigInfo();
                if (null != batchLoaderConfigInfo) {
                    slowQueryWaterMarkMs = batchLoaderConfigInfo.getSlowQueryWaterMarkMs();
                }
            }
            // Only queries running longer than the threshold are returned, unlike the
            // /debug/allsql report below.
            List slowQueries = QueryBlockingDetector.getSlowQueries(slowQueryWaterMarkMs);
            resp.getWriter().write(OBJECT_MAPPER.writeValueAsString(slowQueries));
            resp.setContentType("application/json");
            resp.setStatus(200);
        }
    }

    class AllSqlReportServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // Returns every tracked query with no time threshold.
            List allQueries = QueryBlockingDetector.getAllQueries();
            resp.getWriter().write(OBJECT_MAPPER.writeValueAsString(allQueries));
            resp.setContentType("application/json");
            resp.setStatus(200);
        }
    }

    /**
     * Handles /clean/clean-event-by-date?project=&start_date=&end_date=, deleting a project's
     * event data for a day range.
     */
    class DataDeletionServlet extends HttpServlet {

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            if (refuseRemoteCaller(req, resp)) {
                return;
            }
            ServletOutputStream out = resp.getOutputStream();
            String project = req.getParameter("project");
            Integer projectId = null;
            String startDate = req.getParameter("start_date");
            String endDate = req.getParameter("end_date");
            String errMsg = null;
            ProjectDao projectDao = new ProjectDao();
            Long startDayId = null;
            Long endDayId = null;
            // The do-while(false) lets each failed check break out with errMsg set, so only the
            // first problem found is reported and all failures share one 400 response.
            do {
                if (null == project || null == endDate || null == startDate) {
                    errMsg = "null params. project=" + project + ",startDate=" + startDate + ",endDate=" + endDate;
                    break;
                }

                ProjectBean p = null;
                try {
                    // A SQLException is wrapped in an IOException to fit doGet's throws clause, so
                    // a metadata failure ends the request as a servlet error rather than a 400.
                    p = projectDao.getProjectByName(project);
                } catch (SQLException e) {
                    logger.warn("fail to query meta.", e);
                    IOException ioException = new IOException("fail to query meta");
                    ioException.initCause(e);
                    throw ioException;
                }
                if (p == null) {
                    errMsg = "no project named [" + project + "]";
                    break;
                }
                // A project row that exists but has no id is rejected with its own message.
                projectId = p.getId();
                if (null == projectId) {
                    errMsg = "bad project, named [" + project + "]";
                    break;
                }

                // 解析日期范围并计算出相应的 dayId
                try {
                    // A date string that cannot be parsed throws ParseException, which becomes a
                    // 400 with both raw strings echoed back.
                    startDayId = DateTimeUtil.dateStringToDayId(startDate);
                    endDayId = DateTimeUtil.dateStringToDayId(endDate);
                } catch (ParseException e) {
                    errMsg = "can not parse start/end date as date format. startDate=" + startDate + ",endDate="
                            + endDate;
                    break;
                }
                // Equal day ids pass, so start_date equal to end_date asks for a single day; only
                // a start later than the end is refused.
                if (endDayId < startDayId) {
                    errMsg = String
                            .format("can not issue deletion. bad date range. startDate(%s) > endDate(%s)", startDate,
                                    endDate);
                    break;
                }
            } while (false);

            // Validation errors go to the caller as plain text with status 400 and nothing is
            // submitted.
            if (null != errMsg) {
                resp.setStatus(400);
                resp.setContentType("application/text");
                out.println(errMsg);
                return;
            }

            // 对应 project, 只能有1个删除任务
            if (null != DeletionRequestManager.getWaitingTask(projectId)) {
                resp.setStatus(409);
                resp.setContentType("application/text");
                out.println(String
                        .format("projectId=%d already has a waiting deletion task, can not issue another one",
                                projectId));
                return;
            }

            // do delete
            try {
                // The task carries the project id and the two day ids worked out above.
                DeleteDataTask task = new DeleteDataTask(projectId);
                task.setStartDayId(startDayId);
                task.setEndDayId(endDayId);
                // Blocks this request thread until the manager returns, passing it the response
                // stream; status 200 is set only after that call completes.
                DeletionRequestManager.submitTaskAndWait(task, out);
                resp.setStatus(200);
                resp.setContentType("application/text");
                return;
            } catch (Exception e) {
                // The log line records both the raw date strings and the derived day ids so a
                // failed submission can be matched to its input.
                logger.error(
                        "fail to issue deletion, project={}, projectId={}, startDateStr={}, endDateStr={}, "
                                + "startDayId={}, endDayId={}", project, projectId, startDate, endDate, startDayId,
                        endDayId, e);
                // Any exception from building or submitting the task answers 500 with the full
                // stack trace as the body.
                resp.setStatus(500);
                resp.setContentType("application/text");
                out.println(ExceptionUtils.getStackTrace(e));
                return;
            }
        }

    }

    /**
     * Handles /clean/clean-hdfs-snapshot?project=, submitting a snapshot deletion task for one
     * project.
     */
    class SnapshotDeletionServlet extends HttpServlet {

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            if (refuseRemoteCaller(req, resp)) {
                return;
            }
            ServletOutputStream out = resp.getOutputStream();
            String project = req.getParameter("project");
            Integer projectId = null;
            String errMsg = null;
            ProjectDao projectDao = new ProjectDao();
            // Same break-on-first-error pattern as the data deletion servlet, but only the project
            // name is needed.
            do {
                if (null == project) {
                    errMsg = "project param can not be null";
                    break;
                }

                ProjectBean p = null;
                try {
                    p = projectDao.getProjectByName(project);
                } catch (SQLException e) {
                    logger.warn("fail to query meta", e);
                    // The SQLException is kept as the cause of the IOException, so it shows in the
                    // servlet error.
                    throw new IOException("fail to query meta", e);
                }
                if (p == null) {
                    errMsg = "no project named [" + project + "]";
                    break;
                }
                projectId = p.getId();
            } while (false);

            if (null != errMsg) {
                resp.setStatus(400);
                resp.setContentType("application/text");
                out.println(errMsg);
                return;
            }

            // The same one-waiting-task-per-project rule as data deletion applies here, so a
            // snapshot deletion and a data deletion for one project can't both be waiting.
            if (null != DeletionRequestManager.getWaitingTask(projectId)) {
                resp.setStatus(409);
                resp.setContentType("application/text");
                out.println(String
                        .format("projectId=%d already has a waiting deletion task, can not issue another one",
                                projectId));
                return;
            }

            // do delete
            try {
                DeleteSnapshotTask deleteSnapshotTask = new DeleteSnapshotTask(projectId);
                // Blocks until the manager returns, giving it the response stream, as in the data
                // deletion path.
                DeletionRequestManager.submitTaskAndWait(deleteSnapshotTask, out);
                resp.setStatus(200);
                resp.setContentType("application/text");
                return;
            } catch (Exception e) {
                logger.error("fail to issue deletion, project={}", project, e);
                // Failures during submission answer 500 with the stack trace, matching the data
                // deletion endpoint.
                resp.setStatus(500);
                resp.setContentType("application/text");
                out.println(ExceptionUtils.getStackTrace(e));
                return;
            }
        }
    }

}
