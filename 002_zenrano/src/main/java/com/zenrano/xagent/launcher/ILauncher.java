/*
 * Declares the contract that every launcher implements. Five lifecycle methods each report their
 * outcome as a CReturnStatus, and a separate pair covers scanning for physical tests.
 */
package com.zenrano.xagent.launcher;

import com.zenrano.xagent.CScannedTest;
import com.zenrano.xcommon.type.CTestAttribute;
import com.zenrano.xcommon.type.CTestcaseParam;

import java.util.Vector;

/**
 * This interface provides a common launcher interface.
 */
public interface ILauncher
{
	/************************
	 * Methods *
	 *************************/
	public CReturnStatus initialize(int targetId, String poolIdOrLocalDir, String deviceQuery);
	
	/**
	 * preRun receives the test attributes and a timestamp format string, in addition to the
	 * target, pool or local directory and device query that the other lifecycle methods also take.
	 */
	public CReturnStatus preRun(int targetId, String poolIdOrLocalDir, String deviceQuery, Vector<CTestAttribute> params, String sFormatTimestamp);
	
	/**
	 * run adds the sequence id, testsuite id, file, testcase parameters and an options string to
	 * the shared target arguments.
	 */
	public CReturnStatus run(int targetId, String poolIdOrLocalDir, String deviceQuery, int iSequenceId, int iTestsuiteId, String sFile, Vector<CTestcaseParam> testcaseParams, String sOptions);
	
	public CReturnStatus postRun(int targetId, String poolIdOrLocalDir, String deviceQuery);
	
	public CReturnStatus terminate();
	
	/*****************************
	 * Scanner interface
	 *****************************/
	public boolean canScanPhysicalTests();
	/**
	 * canScanPhysicalTests returns a boolean and scanPhysicalTests returns a vector of
	 * CScannedTest entries.
	 */
	public Vector<CScannedTest> scanPhysicalTests();
}
