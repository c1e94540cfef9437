/*
 * Holds the monitor server's settings as a mutable bean: each field starts at its initializer
 * default, each getter returns the stored value and each setter overwrites it with no range, null
 * or format check. Only two things are computed: lastReportTime captures the moment of
 * construction, and toString renders the settings while masking the mail password and alarm token.
 * The list fields are handed out and taken in by reference, so the config and its callers share
 * one list object. No field is volatile or guarded by a lock, so a value written by one thread is
 * only guaranteed visible to another through outside synchronization.
 */
package com.sensorsdata.analytics.common.config;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class MonitorServerConfig {

  /**
   * Shared by every instance. Joda formatters are immutable and thread-safe, so one static copy
   * serves all constructors. The pattern gives a four-digit year, then two-digit month and day
   * joined by dashes, then a 24-hour hour, minutes and seconds joined by colons.
   */
  private final static DateTimeFormatter simpleDateFormat =
      DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

  /**
   * All three flags default to true, so an instance whose setters are never called reports true
   * for each.
   */
  private boolean standAlone = true;
  private boolean externalModulesRepairable = true;
  private boolean internalModulesRepairable = true;
  /**
   * -1 lies outside the TCP port range of 0 to 65535, so it marks a port that was never set.
   * getPort returns it unchanged, and nothing here rejects it.
   */
  private int port = -1;
  /**
   * The three mail strings start as null, not empty, unlike the URL, path and token strings
   * further down. A reader must test these for null, and toString prints the word null for them.
   */
  private String monitorMailAddress = null;
  private String monitorMailPassword = null;
  private String monitorMailSMTPServer = null;
  /**
   * 25 and 22 are the standard SMTP and SSH port numbers.
   */
  private int monitorMailSMTPPort = 25;
  private boolean monitorMailUseSSL = false;
  private int sshPort = 22;

  /**
   * Starts as an empty list rather than null, so iterating it on a fresh instance yields nothing
   * instead of throwing.
   */
  private List<ReceiverInfo> receiverInfo = new ArrayList<>();

  /**
   * None of the timing, retry or count values below is range-checked: a setter stores zero or a
   * negative number exactly as given.
   */
  private int leaderMonitorInterval = 600;
  private int internalRoleRetryTimes = 1;
  private int internalRoleRetryInterval = 1;
  private int internalRoleTimeout = 15;
  private int batchLoaderRoleTimeout = 60;

  private int monitorRoleRetryTimes = 1;
  private int monitorRoleRetryInterval = 1;
  private int monitorRoleTimeout = 20;

  private int externalRoleRetryTimes = 1;
  private int externalRoleRetryInterval = 1;
  private int externalRoleTimeout = 30;

  private int verticaRoleRetryTimeout = 30;
  private int verticaRoleRetryTimes = 1;

  private int mysqlRoleRetryTimeout = 30;
  private int mysqlRoleRetryTimes = 1;

  private int hadoopStartWaitSeconds = 10;
  private int redisDumpWaitSeconds = 20;
  private int verticaDumpWaitSeconds = 20;
  private int mysqlDumpWatiSeconds = 20;

  private int clouderaStartWaitSeconds = 60;

  private int maxLeaderMonitorFailSeconds = 1800; // 30min
  private int maxAgentMonitorFailSeconds = 1800; // 30 min

  /**
   * Starts empty, like receiverInfo. As a plain ArrayList it keeps entries in insertion order and
   * does not remove duplicates.
   */
  private List<String> blackList = new ArrayList<>();

  /**
   * These strings start empty rather than null, so isEmpty() can be called on a fresh instance
   * without a null check. A setter can still store null.
   */
  private String reportCentralMonitorUrl = "";
  private String alarmCentralMonitorUrl = "";
  private String alarmHookScriptPath = "";
  private String alarmToken = "";
  private int reportIntervalMinute = 60;
  /**
   * Evaluated once per construction with new DateTime(), which uses the JVM default time zone. A
   * fresh config therefore already holds its construction time as text in the pattern above, not
   * an empty string.
   */
  private String lastReportTime = new DateTime().toString(simpleDateFormat);
  /**
   * Starts empty, unlike lastReportTime, so an unset value here is the empty string rather than a
   * timestamp.
   */
  private String lastAlarmFailTime = "";

  /**
   * Both thread counts are plain ints with no lower bound enforced, so a setter may store 0 or
   * less.
   */
  private int numAgentMonitorThread = 4;
  private int numLeaderMonitorParrelThread = 3;

  private int machineTimeAlarmMin = 10;

  private int loaderDelayMem = 0;

  /**
   * Kept as raw text. This class never parses it, so setPauseMonitorTime accepts any format.
   */
  private String pauseMonitorTime = "";

  public boolean getStandAlone() {
    return standAlone;
  }

  public void setStandAlone(boolean standAlone) {
    this.standAlone = standAlone;
  }

  public boolean getExternalModulesRepairable() {
    return externalModulesRepairable;
  }

  public void setIsExternalModulesRepairable(boolean externalModulesRepairable) {
    this.externalModulesRepairable = externalModulesRepairable;
  }

  public boolean getInternalModulesRepairable() {
    return this.internalModulesRepairable;
  }

  public int getPort() {
    return port;
  }

  public void setPort(int port) {
    this.port = port;
  }


  public String getMonitorMailAddress() {
    return monitorMailAddress;
  }

  public void setMonitorMailAddress(String monitorMailAddress) {
    this.monitorMailAddress = monitorMailAddress;
  }

  public String getMonitorMailPassword() {
    return monitorMailPassword;
  }

  public void setMonitorMailPassword(String monitorMailPassword) {
    this.monitorMailPassword = monitorMailPassword;
  }

  public String getMonitorMailSMTPServer() {
    return monitorMailSMTPServer;
  }

  public void setMonitorMailSMTPServer(String monitorMailSMTPServer) {
    this.monitorMailSMTPServer = monitorMailSMTPServer;
  }

  /**
   * Returns the live list, not a copy. Adding to or clearing the result changes this config, and
   * toString shows the change.
   */
  public List<ReceiverInfo> getReceiverInfo() {
    return receiverInfo;
  }

  /**
   * Stores the caller's list itself, so later changes the caller makes to that list show through
   * this config. A null argument replaces the empty default with null.
   */
  public void setReceiverInfo(List<ReceiverInfo> receiverInfo) {
    this.receiverInfo = receiverInfo;
  }

  public int getSshPort() {
    return sshPort;
  }

  public void setSshPort(int sshPort) {
    this.sshPort = sshPort;
  }

  public int getInternalRoleRetryTimes() {
    return internalRoleRetryTimes;
  }

  public void setInternalRoleRetryTimes(int internalRoleRetryTimes) {
    this.internalRoleRetryTimes = internalRoleRetryTimes;
  }

  public int getInternalRoleRetryInterval() {
    return internalRoleRetryInterval;
  }

  public void setInternalRoleRetryInterval(int internalRoleRetryInterval) {
    this.internalRoleRetryInterval = internalRoleRetryInterval;
  }

  public int getInternalRoleTimeout() {
    return internalRoleTimeout;
  }

  public void setInternalRoleTimeout(int internalRoleTimeout) {
    this.internalRoleTimeout = internalRoleTimeout;
  }

  public int getMonitorRoleRetryTimes() {
    return monitorRoleRetryTimes;
  }

  public void setMonitorRoleRetryTimes(int monitorRoleRetryTimes) {
    this.monitorRoleRetryTimes = monitorRoleRetryTimes;
  }

  public int getMonitorRoleRetryInterval() {
    return monitorRoleRetryInterval;
  }

  public void setMonitorRoleRetryInterval(int monitorRoleRetryInterval) {
    this.monitorRoleRetryInterval = monitorRoleRetryInterval;
  }

  public int getMonitorRoleTimeout() {
    return monitorRoleTimeout;
  }

  public void setMonitorRoleTimeout(int monitorRoleTimeout) {
    this.monitorRoleTimeout = monitorRoleTimeout;
  }

  public int getExternalRoleRetryTimes() {
    return externalRoleRetryTimes;
  }

  public void setExternalRoleRetryTimes(int externalRoleRetryTimes) {
    this.externalRoleRetryTimes = externalRoleRetryTimes;
  }

  public int getExternalRoleRetryInterval() {
    return externalRoleRetryInterval;
  }

  public void setExternalRoleRetryInterval(int externalRoleRetryInterval) {
    this.externalRoleRetryInterval = externalRoleRetryInterval;
  }

  public int getExternalRoleTimeout() {
    return externalRoleTimeout;
  }

  public void setExternalRoleTimeout(int externalRoleTimeout) {
    this.externalRoleTimeout = externalRoleTimeout;
  }


  public int getMaxLeaderMonitorFailSeconds() {
    return maxLeaderMonitorFailSeconds;
  }

  public void setMaxLeaderMonitorFailSeconds(int maxLeaderMonitorFailSeconds) {
    this.maxLeaderMonitorFailSeconds = maxLeaderMonitorFailSeconds;
  }

  public int getMaxAgentMonitorFailSeconds() {
    return maxAgentMonitorFailSeconds;
  }

  public void setMaxAgentMonitorFailSeconds(int maxAgentMonitorFailSeconds) {
    this.maxAgentMonitorFailSeconds = maxAgentMonitorFailSeconds;
  }

  /**
   * Returns the stored list object itself, so changes made to the result are changes to this
   * config.
   */
  public List<String> getBlackList() {
    return blackList;
  }

  /**
   * Keeps the given reference, including null, in place of the initial empty list.
   */
  public void setBlackList(List<String> blackList) {
    this.blackList = blackList;
  }

  public int getRedisDumpWaitSeconds() {
    return redisDumpWaitSeconds;
  }

  public void setRedisDumpWaitSeconds(int redisDumpWaitSeconds) {
    this.redisDumpWaitSeconds = redisDumpWaitSeconds;
  }

  public int getVerticaDumpWaitSeconds() {
    return verticaDumpWaitSeconds;
  }

  public void setVerticaDumpWaitSeconds(int verticaDumpWaitSeconds) {
    this.verticaDumpWaitSeconds = verticaDumpWaitSeconds;
  }

  public int getVerticaRoleRetryTimeout() {
    return verticaRoleRetryTimeout;
  }

  public void setVerticaRoleRetryTimeout(int verticaRoleRetryTimeout) {
    this.verticaRoleRetryTimeout = verticaRoleRetryTimeout;
  }

  public int getVerticaRoleRetryTimes() {
    return verticaRoleRetryTimes;
  }

  public void setVerticaRoleRetryTimes(int verticaRoleRetryTimes) {
    this.verticaRoleRetryTimes = verticaRoleRetryTimes;
  }

  public int getMysqlRoleRetryTimeout() {
    return mysqlRoleRetryTimeout;
  }

  public void setMysqlRoleRetryTimeout(int mysqlRoleRetryTimeout) {
    this.mysqlRoleRetryTimeout = mysqlRoleRetryTimeout;
  }

  public int getMysqlRoleRetryTimes() {
    return mysqlRoleRetryTimes;
  }

  public void setMysqlRoleRetryTimes(int mysqlRoleRetryTimes) {
    this.mysqlRoleRetryTimes = mysqlRoleRetryTimes;
  }

  public int getMysqlDumpWatiSeconds() {
    return mysqlDumpWatiSeconds;
  }

  public void setMysqlDumpWatiSeconds(int mysqlDumpWatiSeconds) {
    this.mysqlDumpWatiSeconds = mysqlDumpWatiSeconds;
  }

  public int getHadoopStartWaitSeconds() {
    return hadoopStartWaitSeconds;
  }

  public void setHadoopStartWaitSeconds(int hadoopStartWaitSeconds) {
    this.hadoopStartWaitSeconds = hadoopStartWaitSeconds;
  }

  public int getLeaderMonitorInterval() {
    return leaderMonitorInterval;
  }

  public void setLeaderMonitorInterval(int leaderMonitorInterval) {
    this.leaderMonitorInterval = leaderMonitorInterval;
  }

  public String getReportCentralMonitorUrl() {
    return reportCentralMonitorUrl;
  }

  public void setReportCentralMonitorUrl(String reportCentralMonitorUrl) {
    this.reportCentralMonitorUrl = reportCentralMonitorUrl;
  }

  public int getReportIntervalMinute() {
    return reportIntervalMinute;
  }

  public void setReportIntervalMinute(int reportIntervalMinute) {
    this.reportIntervalMinute = reportIntervalMinute;
  }

  public String getAlarmCentralMonitorUrl() {
    return alarmCentralMonitorUrl;
  }

  public void setAlarmCentralMonitorUrl(String alarmCentralMonitorUrl) {
    this.alarmCentralMonitorUrl = alarmCentralMonitorUrl;
  }

  /**
   * Returns the stored text as is. If the setter was never called, it is the construction time
   * formatted by simpleDateFormat.
   */
  public String getLastReportTime() {
    return lastReportTime;
  }

  /**
   * Accepts any string, including null or text in another format. Nothing here checks it against
   * simpleDateFormat's pattern.
   */
  public void setLastReportTime(String lastReportTime) {
    this.lastReportTime = lastReportTime;
  }

  public int getNumAgentMonitorThread() {
    return numAgentMonitorThread;
  }

  public void setNumAgentMonitorThread(int numAgentMonitorThread) {
    this.numAgentMonitorThread = numAgentMonitorThread;
  }

  public int getNumLeaderMonitorParrelThread() {
    return numLeaderMonitorParrelThread;
  }

  public void setNumLeaderMonitorParrelThread(int numLeaderMonitorParrelThread) {
    this.numLeaderMonitorParrelThread = numLeaderMonitorParrelThread;
  }

  public String getPauseMonitorTime() {
    return pauseMonitorTime;
  }

  public void setPauseMonitorTime(String pauseMonitorTime) {
    this.pauseMonitorTime = pauseMonitorTime;
  }

  public String getLastAlarmFailTime() {
    return lastAlarmFailTime;
  }

  public void setLastAlarmFailTime(String lastAlarmFailTime) {
    this.lastAlarmFailTime = lastAlarmFailTime;
  }

  public int getClouderaStartWaitSeconds() {
    return clouderaStartWaitSeconds;
  }

  public void setClouderaStartWaitSeconds(int clouderaStartWaitSeconds) {
    this.clouderaStartWaitSeconds = clouderaStartWaitSeconds;
  }

  public int getBatchLoaderRoleTimeout() {
    return batchLoaderRoleTimeout;
  }

  public void setBatchLoaderRoleTimeout(int batchLoaderRoleTimeout) {
    this.batchLoaderRoleTimeout = batchLoaderRoleTimeout;
  }

  public String getAlarmHookScriptPath() {
    return alarmHookScriptPath;
  }

  public void setAlarmHookScriptPath(String alarmHookScriptPath) {
    this.alarmHookScriptPath = alarmHookScriptPath;
  }

  public String getAlarmToken() {
    return alarmToken;
  }

  public void setAlarmToken(String alarmToken) {
    this.alarmToken = alarmToken;
  }

  public int getMachineTimeAlarmMin() {
    return machineTimeAlarmMin;
  }

  public void setMachineTimeAlarmMin(int machineTimeAlarmMin) {
    this.machineTimeAlarmMin = machineTimeAlarmMin;
  }

  public int getMonitorMailSMTPPort() {
    return monitorMailSMTPPort;
  }

  public void setMonitorMailSMTPPort(int monitorMailSMTPPort) {
    this.monitorMailSMTPPort = monitorMailSMTPPort;
  }

  public boolean isMonitorMailUseSSL() {
    return monitorMailUseSSL;
  }

  public void setMonitorMailUseSSL(boolean monitorMailUseSSL) {
    this.monitorMailUseSSL = monitorMailUseSSL;
  }

  public int getLoaderDelayMem() {
    return loaderDelayMem;
  }

  public void setLoaderDelayMem(int loaderDelayMem) {
    this.loaderDelayMem = loaderDelayMem;
  }

  /**
   * Concatenates the settings into one line of name=value pairs and wraps string values in single
   * quotes. A null string or list appears as the word null.
   */
  @Override
  public String toString() {
    // The mail password and alarm token are masked only when they hold text; null or empty values
    // are printed as they are, so a log shows whether a secret is set without showing it. Example:
    // a password of "abc" prints as '******', an empty one as '' and a null one as 'null'.
    return "MonitorServerConfig{" +
        "standAlone=" + standAlone +
        ", externalModulesRepairable=" + externalModulesRepairable +
        ", internalModulesRepairable=" + internalModulesRepairable +
        ", port=" + port +
        ", monitorMailAddress='" + monitorMailAddress + '\'' +
        ", monitorMailPassword='" + (monitorMailPassword == null || monitorMailPassword.isEmpty()
            ? monitorMailPassword : "******") + '\'' +
        ", monitorMailSMTPServer='" + monitorMailSMTPServer + '\'' +
        ", monitorMailSMTPPort=" + monitorMailSMTPPort +
        ", sshPort=" + sshPort +
        ", receiverInfo=" + receiverInfo +
        ", leaderMonitorInterval=" + leaderMonitorInterval +
        ", internalRoleRetryTimes=" + internalRoleRetryTimes +
        ", internalRoleRetryInterval=" + internalRoleRetryInterval +
        ", internalRoleTimeout=" + internalRoleTimeout +
        ", batchLoaderRoleTimeout=" + batchLoaderRoleTimeout +
        ", monitorRoleRetryTimes=" + monitorRoleRetryTimes +
        ", monitorRoleRetryInterval=" + monitorRoleRetryInterval +
        ", monitorRoleTimeout=" + monitorRoleTimeout +
        ", externalRoleRetryTimes=" + externalRoleRetryTimes +
        ", externalRoleRetryInterval=" + externalRoleRetryInterval +
        ", externalRoleTimeout=" + externalRoleTimeout +
        ", verticaRoleRetryTimeout=" + verticaRoleRetryTimeout +
        ", verticaRoleRetryTimes=" + verticaRoleRetryTimes +
        ", mysqlRoleRetryTimeout=" + mysqlRoleRetryTimeout +
        ", mysqlRoleRetryTimes=" + mysqlRoleRetryTimes +
        ", hadoopStartWaitSeconds=" + hadoopStartWaitSeconds +
        ", redisDumpWaitSeconds=" + redisDumpWaitSeconds +
        ", verticaDumpWaitSeconds=" + verticaDumpWaitSeconds +
        ", mysqlDumpWatiSeconds=" + mysqlDumpWatiSeconds +
        ", clouderaStartWaitSeconds=" + clouderaStartWaitSeconds +
        ", maxLeaderMonitorFailSeconds=" + maxLeaderMonitorFailSeconds +
        ", maxAgentMonitorFailSeconds=" + maxAgentMonitorFailSeconds +
        ", blackList=" + blackList +
        ", reportCentralMonitorUrl='" + reportCentralMonitorUrl + '\'' +
        ", alarmCentralMonitorUrl='" + alarmCentralMonitorUrl + '\'' +
        ", alarmHookScriptPath='" + alarmHookScriptPath + '\'' +
        ", alarmToken='" + (alarmToken == null || alarmToken.isEmpty() ? alarmToken : "******")
        + '\'' +
        ", reportIntervalMinute=" + reportIntervalMinute +
        ", lastReportTime='" + lastReportTime + '\'' +
        ", lastAlarmFailTime='" + lastAlarmFailTime + '\'' +
        ", numAgentMonitorThread=" + numAgentMonitorThread +
        ", numLeaderMonitorParrelThread=" + numLeaderMonitorParrelThread +
        ", machineTimeAlarmMin=" + machineTimeAlarmMin +
        ", loaderDelayMem=" + loaderDelayMem +
        ", pauseMonitorTime='" + pauseMonitorTime + '\'' +
        '}';
  }
}
