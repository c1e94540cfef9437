/*
 * Wraps one ImpalaConfigInfo reference, which is null until setImpalaConfigInfo stores one; the
 * getter returns that same object.
 */
package com.sensorsdata.analytics.common.config;

public class OLAPEngineConfigInfo {

  private ImpalaConfigInfo impalaConfigInfo;

  public ImpalaConfigInfo getImpalaConfigInfo() {
    return impalaConfigInfo;
  }

  public void setImpalaConfigInfo(
      ImpalaConfigInfo impalaConfigInfo) {
    this.impalaConfigInfo = impalaConfigInfo;
  }
}
