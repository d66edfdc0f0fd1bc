package com.zenrano.xapiserver;

/**
 * Answers of the file imports (same JSON as the other commands).
 */
public class CXMLUtils
{
	public static String buildError(String message)
	{
		return ApiResponses.error(message);
	}

	public static String buildImportResult(int inserted, int failed, int updated, int skipped)
	{
		return ApiResponses.buildResponse(inserted, failed, updated, skipped);
	}
}
