/*
 * Speaks HTTP by hand over one raw socket to the proxy. It asks for a tunnel to the target host
 * and port, then writes the request and parses the status line, headers and body into an
 * HttpResponse itself. For https a TLS socket wraps that same socket, and closing the proxy socket
 * in finally ends both. A refused tunnel or an I/O error is thrown as IOException, but any status
 * from the target, 404 included, is returned as data.
 */
package acme;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

/**
 * One HTTP(S) request through a proxy that asks for Basic credentials: a CONNECT tunnel carrying
 * Proxy-Authorization, TLS over it for https, then the request (HTTP/1.0, so the body ends with the connection).
 */
public class HttpsProxyClient
{
	public static HttpResponse sendHttpsViaProxy(String method, String url, Map headers, String body, String proxyHost, int proxyPort,
			String proxyUsername, String proxyPassword, int connectTimeout, int readTimeout) throws IOException
	{
		URL target = new URL(url);
		// A URL without a port uses its scheme's default, 443 for https and 80 for http.
		int port = target.getPort() == -1 ? target.getDefaultPort() : target.getPort();
		Socket socket = new Socket();
		try
		{
			socket.connect(new InetSocketAddress(proxyHost, proxyPort), connectTimeout);
			// This timeout covers every later read, both the proxy's reply and the target's
			// response.
			socket.setSoTimeout(readTimeout);
			// A null password is encoded as an empty one, so the credentials read "user:".
			String credentials = Base64.getEncoder().encodeToString((proxyUsername + ":" + (proxyPassword == null ? "" : proxyPassword)).getBytes(StandardCharsets.UTF_8));
			OutputStream out = socket.getOutputStream();
			out.write(("CONNECT " + target.getHost() + ":" + port + " HTTP/1.1\r\nHost: " + target.getHost() + ":" + port
					+ "\r\nProxy-Authorization: Basic " + credentials + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			String status = readLine(socket.getInputStream());
			// Drops the proxy's header lines up to the blank line. readLine also gives "" at end
			// of stream, so a closed connection ends the loop too.
			while (readLine(socket.getInputStream()).length() > 0)
				;
			// HTTP/1.0 and 1.1 are both accepted, but only with 200: "HTTP/1.1 407 ..." throws.
			if (!status.matches("HTTP/1\\.[01] 200.*"))
				throw new IOException("the proxy refused the tunnel: " + status);

			// With autoClose true, closing the TLS socket also closes the proxy socket. The TLS
			// handshake with target.getHost() runs inside the tunnel.
			Socket tunnel = target.getProtocol().equals("https") ? ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target.getHost(), port, true) : socket;
			byte[] content = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
			// getFile keeps the path and query, and an empty one becomes "/". The Host header
			// carries no port.
			StringBuilder request = new StringBuilder(method + " " + (target.getFile().length() == 0 ? "/" : target.getFile()) + " HTTP/1.0\r\nHost: " + target.getHost() + "\r\n");
			for (Iterator i = headers.entrySet().iterator(); i.hasNext();)
			{
				Map.Entry header = (Map.Entry) i.next();
				request.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
			}
			// Any non-null body, even "", adds Content-Length, which is "Content-Length: 0" for
			// "".
			if (body != null)
				request.append("Content-Length: ").append(content.length).append("\r\n");
			out = tunnel.getOutputStream();
			out.write(request.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
			out.write(content);
			out.flush();

			InputStream in = tunnel.getInputStream();
			HttpResponse response = new HttpResponse();
			// The limit of 3 keeps the reason phrase in one piece: "HTTP/1.0 200 OK" gives code
			// 200.
			String[] statusLine = readLine(in).split(" ", 3);
			response.responseCode = Integer.parseInt(statusLine[1]);
			for (String line = readLine(in); line.length() > 0; line = readLine(in))
			{
				// Repeated names share one list, so two Set-Cookie lines give a list of two
				// values. A line with no ':' makes substring throw.
				String name = line.substring(0, line.indexOf(':')).trim();
				if (response.headers.get(name) == null)
					response.headers.put(name, new ArrayList());
				((List) response.headers.get(name)).add(line.substring(line.indexOf(':') + 1).trim());
			}
			// Reads to end of stream, which the HTTP/1.0 request makes the end of the body. The
			// body is decoded as UTF-8 whatever charset the headers name.
			response.body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			return response;
		}
		finally
		{
			socket.close();
		}
	}

	/** one header line, without its CR LF */
	private static String readLine(InputStream in) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		// Reads byte by byte, stops at LF or at end of stream, and drops every CR it meets.
		for (int c = in.read(); c != -1 && c != '\n'; c = in.read())
			if (c != '\r')
				line.write(c);
		return line.toString(StandardCharsets.ISO_8859_1);
	}
}
