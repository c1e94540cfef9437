/*
 * Holds Kudu connection settings: the master address, two service names, a separate master and
 * table for track statistics, a Kerberos principal and keytab path, and a table namespace. It is a
 * plain mutable bean with a getter and setter for every field. Any field that is never set keeps
 * its declared default.
 */
package com.sensorsdata.analytics.common.config;

public class KuduConfigInfo {
    private String masterAddress;
    /**
     * These two service names default to "kudu" and "tskudu" until a setter overrides them.
     */
    private String cdhName = "kudu";
    private String tsCdhName = "tskudu";
    /**
     * Starts null and is kept apart from masterAddress, so track statistics can point at different
     * masters.
     */
    private String trackStatisticKuduMasterAddress;
    private String trackStatisticKuduTableName = "track_statistic";
    /**
     * Both Kerberos settings start null. Callers must set them before relying on them.
     */
    private String kerberosPrincipalName = null;
    private String hadoopKerberosKeytabFile = null;
    /**
     * The namespace starts as an empty string rather than null.
     */
    private String tableNamespace = "";


    public String getMasterAddress() {
        return masterAddress;
    }

    public void setMasterAddress(String masterAddress) {
        this.masterAddress = masterAddress;
    }

    public String getCdhName() {
        return cdhName;
    }

    public void setCdhName(String cdhName) {
        this.cdhName = cdhName;
    }

    public String getTsCdhName() {
        return tsCdhName;
    }

    public void setTsCdhName(String tsCdhName) {
        this.tsCdhName = tsCdhName;
    }

    public String getTrackStatisticKuduMasterAddress() {
        return trackStatisticKuduMasterAddress;
    }

    public void setTrackStatisticKuduMasterAddress(String trackStatisticKuduMasterAddress) {
        this.trackStatisticKuduMasterAddress = trackStatisticKuduMasterAddress;
    }

    public String getTrackStatisticKuduTableName() {
        return trackStatisticKuduTableName;
    }

    public void setTrackStatisticKuduTableName(String trackStatisticKuduTableName) {
        this.trackStatisticKuduTableName = trackStatisticKuduTableName;
    }

    public String getKerberosPrincipalName() {
        return kerberosPrincipalName;
    }

    public void setKerberosPrincipalName(String kerberosPrincipalName) {
        this.kerberosPrincipalName = kerberosPrincipalName;
    }

    public String getHadoopKerberosKeytabFile() {
        return hadoopKerberosKeytabFile;
    }

    public void setHadoopKerberosKeytabFile(String hadoopKerberosKeytabFile) {
        this.hadoopKerberosKeytabFile = hadoopKerberosKeytabFile;
    }

    public String getTableNamespace() {
        return tableNamespace;
    }

    public void setTableNamespace(String tableNamespace) {
        this.tableNamespace = tableNamespace;
    }

    /**
     * Lists six of the eight fields; the Kerberos principal and keytab path are left out of the
     * output.
     */
    @Override
    public String toString() {
        return "KuduConfigInfo{" +
                "masterAddress='" + masterAddress + '\'' +
                ", cdhName=" + cdhName + '\'' +
                ", tsCdhName=" + tsCdhName + '\'' +
                ", trackStatisticKuduMasterAddress=" + trackStatisticKuduMasterAddress + '\'' +
                ", trackStatisticKuduTableName=" + trackStatisticKuduTableName +
                ", tableNamespace=" + tableNamespace +
                '}';
    }
}
