package acme;

import java.util.LinkedHashMap;
import java.util.Map;

/** The answer HttpsProxyClient reads: status code, headers (name -> list of values) and body text. */
public class HttpResponse
{
	public int responseCode;
	public Map headers = new LinkedHashMap();
	public String body;
}
