/*
 * Mutable holder for a Kerberos principal name and keytab file path, both null until set.
 */
package com.sensorsdata.analytics.common.config;

public class HadoopConfigInfo {
    private String kerberosPrincipalName = null;
    private String hadoopKerberosKeytabFile = null;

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
}
