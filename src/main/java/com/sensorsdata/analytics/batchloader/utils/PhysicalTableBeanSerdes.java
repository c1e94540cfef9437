/*
 * Converts a map of integer keys to PhysicalTableBean into records of the form
 * key,logicalTableId,id,kuduTableName joined by ';', and parses that text back. Only those three
 * bean fields are written, so they are the only ones set on the beans rebuilt by
 * deserializeFromString.
 */
package com.sensorsdata.analytics.batchloader.utils;

import com.sensorsdata.analytics.common.db.bean.PhysicalTableBean;
import com.sensorsdata.analytics.common.error.SensorsAnalyticsException;

import java.util.HashMap;
import java.util.Map;

public class PhysicalTableBeanSerdes {
    private PhysicalTableBeanSerdes() {
    }

    public static String serializeToString(Map<Integer, PhysicalTableBean> physicalTableBeanMap) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (Map.Entry<Integer, PhysicalTableBean> entry : physicalTableBeanMap.entrySet()) {
            PhysicalTableBean bean = entry.getValue();
            sb.append(String.format("%d,%d,%d,%s", entry.getKey(), bean.getLogicalTableId(), bean.getId(),
                    bean.getKuduTableName()));
            // Adds the separator after every entry except the last, so a single entry gives no
            // trailing ';'.
            if (i < physicalTableBeanMap.size() - 1) {
                sb.append(';');
            }
            i++;
        }
        return sb.toString();
    }

    public static Map<Integer, PhysicalTableBean> deserializeFromString(String s) throws SensorsAnalyticsException {
        Map<Integer, PhysicalTableBean> physicalTableBeanMap = new HashMap<>();
        // Without this, "" would split into one empty record that fails the four-field check.
        if (s.isEmpty()) {
            return physicalTableBeanMap;
        }

        for (String tableMap : s.split(";")) {
            String[] split = tableMap.split(",");
            // Each record needs exactly four comma fields. Example: 3,10,42,db.t gives key 3,
            // logical id 10 and id 42. Non-numeric ids throw NumberFormatException, and a repeated
            // key keeps the later record.
            if (split.length != 4) {
                throw new SensorsAnalyticsException("fields length is not 4, table: " + tableMap);
            }
            PhysicalTableBean physicalTableBean = new PhysicalTableBean();
            physicalTableBean.setLogicalTableId(Integer.parseInt(split[1]));
            physicalTableBean.setId(Integer.parseInt(split[2]));
            physicalTableBean.setKuduTableName(split[3]);
            physicalTableBeanMap.put(Integer.parseInt(split[0]), physicalTableBean);
        }
        return physicalTableBeanMap;
    }
}
