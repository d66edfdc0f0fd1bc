package acme;

/**
 * Select engine: the reads of the database that callers reach through
 * ServiceLocator.getSelectEngine(). Its methods are written with the jobs that call them.
 */
public class SelectEngine implements ReportExportable
{
}
