/*
 * Serializes deletion requests per project and streams each task's progress messages back to an
 * HTTP client. A caller registers its task in a static map keyed by project id, then checks the
 * task's phase about once a second, copying queued messages to the servlet output stream between
 * checks. The phase moves through WAITING, RUNNING, DONE or FAIL by way of the synchronized update
 * methods. Any change away from WAITING frees the project's slot, so getWaitingTask returns only a
 * task that has not been picked up yet, and a new request for that project can register.
 */
package com.sensorsdata.analytics.batchloader.daemon.manager;

import com.sensorsdata.analytics.batchloader.daemon.main.LoaderDaemon;
import com.sensorsdata.analytics.batchloader.daemon.task.DeletionTask;
import com.sensorsdata.analytics.batchloader.daemon.utils.Terminator;
import com.sensorsdata.analytics.common.error.SensorsAnalyticsException;
import com.sensorsdata.analytics.common.utils.Timer;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.servlet.ServletOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.google.common.base.Joiner;

public class DeletionRequestManager {

  private static final Logger logger = LoggerFactory.getLogger(DeletionRequestManager.class);
  /**
   * Holds at most one registered task per project id; the TreeMap keeps dumpDebugInfo output
   * ordered by ascending project id.
   */
  private static Map<Integer, DeletionTask> issuedMap = new TreeMap<>();

  public static void submitTaskAndWait(DeletionTask task, ServletOutputStream outstream)
      throws Exception {
    // Registration fails when the project already has a task in the map, meaning one that has not
    // yet left WAITING through the update methods, so a second request for that project is
    // rejected rather than queued.
    if (!registerTask(task)) {
      throw new SensorsAnalyticsException("fail to submit deletion request. reason=[TODO]");
    }
    DeletionTask.DELETION_PHASE phase;
    while (true) {
      // Messages are drained before each phase read so the client sees progress while it waits;
      // one drain takes at least a second, because it ends only after a poll times out on an empty
      // queue.
      drainMessages(task, outstream);
      phase = task.getPhase();
      if (phase.equals(DeletionTask.DELETION_PHASE.WAITING)) {
        if (Terminator.isShutdownBegan()) {
          // The conditional switch avoids failing a task that was moved to RUNNING between the
          // phase read and this point; if the switch does not apply, the loop keeps waiting for a
          // final phase.
          if (updatePhaseUnderCondition(task, DeletionTask.DELETION_PHASE.WAITING,
              DeletionTask.DELETION_PHASE.FAIL)) {
            drainMessages(task, outstream);
            throw new SensorsAnalyticsException(
                "loader began shutdown, request could not be processed.");
          } else {
            logger.warn("shutdown has began, request still waiting. task={}", task.toString());
          }
        }
        Timer.sleepSec(1);
        if (LoaderDaemon.verboseLogOn) {
          logger.debug(
              "deletion request still waiting to be served, task={}, issuedMap.size()={}",
              task.toString(), issuedMap.size());
        }
        continue;
      } else if (phase.equals(DeletionTask.DELETION_PHASE.RUNNING)) {
        Timer.sleepSec(1);
        if (LoaderDaemon.verboseLogOn) {
          logger.debug("deletion request is being served, task={}, issuedMap.size()={}",
              task.toString(), issuedMap.size());
        }
        continue;
      }
      // Any phase other than WAITING or RUNNING is treated as final and is handled below.
      break;
    }

    // Each final branch drains once more so that messages queued after the last loop pass reach
    // the client before returning or throwing.
    if (phase.equals(DeletionTask.DELETION_PHASE.DONE)) {
      drainMessages(task, outstream);
    } else if (phase.equals(DeletionTask.DELETION_PHASE.FAIL)) {
      drainMessages(task, outstream);
      throw new SensorsAnalyticsException("fail to serve request, reason=[TODO]");
    } else {
      drainMessages(task, outstream);
      throw new SensorsAnalyticsException(
          "loader internal error, unsupported deletion task phase, task=" + task.toString());
    }
  }

  private static void drainMessages(DeletionTask task, ServletOutputStream outstream)
      throws InterruptedException, IOException {
    while (true) {
      try {
        // The one-second timeout ends the drain once the queue stays empty that long; messages
        // that arrive later are picked up by the next drain call.
        String msg = task.getMsgQ().poll(1, TimeUnit.SECONDS);
        if (null == msg) {
          break;
        }
        logger.info("msg={}, qSize={}", msg, task.getMsgQ().size());
        outstream.println(msg);
        outstream.flush();
      } catch (InterruptedException e) {
        logger.warn("interrupted", e);
      }
    }
  }

  private static synchronized boolean registerTask(DeletionTask task) {
    if (null == issuedMap.get(task.getProjectId())) {
      issuedMap.put(task.getProjectId(), task);
      return true;
    } else {
      return false;
    }
  }

  public static synchronized void updatePhase(DeletionTask task, DeletionTask.DELETION_PHASE to) {
    task.setPhase(to);
    if (!to.equals(DeletionTask.DELETION_PHASE.WAITING)) {
      // The identity check removes the entry only when it is this very task, leaving any other
      // task registered for the same project in place.
      if (issuedMap.get(task.getProjectId()) == task) {
        issuedMap.remove(task.getProjectId());
      }
    }
  }

  public static synchronized boolean updatePhaseUnderCondition(DeletionTask task,
      DeletionTask.DELETION_PHASE condition, DeletionTask.DELETION_PHASE newPhase) {
    // Compare-and-set under the class lock: the phase changes only if it still equals condition,
    // and the return value tells the caller whether the change happened.
    if (task.getPhase().equals(condition)) {
      task.setPhase(newPhase);
      if (!newPhase.equals(DeletionTask.DELETION_PHASE.WAITING)) {
        if (issuedMap.get(task.getProjectId()) == task) {
          issuedMap.remove(task.getProjectId());
        }
      }
      return true;
    }
    return false;
  }

  public static synchronized DeletionTask getWaitingTask(int projectId) {
    return issuedMap.get(projectId);
  }

  public static synchronized String dumpDebugInfo() {
    return "[" + Joiner.on(",")
        .join(issuedMap.values().stream().map(task -> task.toString()).collect(
            Collectors.toList())) + "]";
  }

}
