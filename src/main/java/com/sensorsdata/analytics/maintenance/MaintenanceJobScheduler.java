/*
 * Orders job configurations for execution, sorting the given list in place and returning that same
 * list.
 */
package com.sensorsdata.analytics.maintenance;

import com.sensorsdata.analytics.common.db.bean.MaintenanceJobConfBean;

import java.util.List;

public class MaintenanceJobScheduler {

  static List<MaintenanceJobConfBean> sortJobConfList(List<MaintenanceJobConfBean> jobConfList) {
    jobConfList.sort(
        (o1, o2) -> {
          if (o1.getPriority() != o2.getPriority()) {
            // order by priority desc
            return o2.getPriority() - o1.getPriority();
          } else {
            // order by create time asc
            return Long.compare(o1.getCreateTime().getTime(), o2.getCreateTime().getTime());
          }
        });
    return jobConfList;
  }
}
