package com.zenrano.xresults_publisher;

/**
 * Holds the command-line values as statics. A value of -1 or null means "not given", and main and
 * publish test for exactly those.
 */
public class RequirementCacheStore
{
    protected static String restApiUrl = null;         // ZenraNo REST API root URL
    protected static String username = null;           // ZenraNo username
    protected static String password = null;           // ZenraNo password
    protected static int    sessionId = -1;            // sessionId
    protected static int    campaignId = -1;           // campaignId (required only if sessionId not specified)
    protected static String sessionName = null;        // sessionName (required only if sessionId not specified)
    protected static int    sutId = -1;                // sutId (required only if sessionId not specified)
    protected static int    configurationId = -1;      // configurationId (optional, only if sessionId not specified)
    protected static int    agentId = -1;              // agentId (optional)
    protected static int    testcaseId = -1;           // testcaseId
    /**
     * A value of -1 means not given. The valid codes are 0 to 4, as listed in printUsage.
     */
    protected static short  result = -1;               // result
    protected static String messages = null;           // comments
}
