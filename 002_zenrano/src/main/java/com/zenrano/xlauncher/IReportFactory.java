package com.zenrano.xlauncher;

//***************************************************************************************
/**
 *      The Launcher's report generator interface
 *
 */
public interface IReportFactory
{
  //-----------------------------------------------------------------------------------------------
  /** Generate a report about the session tests
   *
   *  @return the report
   */
  public String   generateReport();
}
