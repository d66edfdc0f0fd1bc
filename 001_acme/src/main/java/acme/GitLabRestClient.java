package acme;

/**
 * REST client of GitLab: the personal access token goes in the PRIVATE-TOKEN header.
 */
public class GitLabRestClient extends HttpRestClient
{
	public GitLabRestClient(int connectorIndex, String baseUrl, String token)
	{
		super(connectorIndex, baseUrl, token);
		tokenHeader = "PRIVATE-TOKEN";
	}
}
