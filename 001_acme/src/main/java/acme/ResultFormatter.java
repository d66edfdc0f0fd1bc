package acme;

/**
 * Type of AppContext.resultFormatter.
 */
public class ResultFormatter
{
}
