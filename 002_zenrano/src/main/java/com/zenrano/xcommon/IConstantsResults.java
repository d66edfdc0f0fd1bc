package com.zenrano.xcommon;

/** Result codes of steps, testcases and tests (the other codes are written as literals). */
public interface IConstantsResults
{
	short RESULT_1_OK = 1;
	short RESULT_2_FAILED = 2;
	short RESULT_8_DEBUG = 8;
}
