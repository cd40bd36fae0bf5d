/*
 * Stand-in for Facebook's sign-in and Graph service, which cannot be reached here: a small HTTPS
 * service on loopback. It holds a user, the user's friends and a feed, issues the tokens that it
 * accepts, answers "me" and "me/friends", keeps the posts on "me/feed" and the likes on
 * "<id>/likes", and refuses any other token with the service's OAuth error. It reads a request's
 * parameters from its query, where the SDK puts them. The SDK finds it at https://graph.<start()>/
 * through the run's hosts file (jdk.net.hosts.file maps HOST to loopback) and trusts it through
 * the run's trust store (javax.net.ssl.trustStore), which start() makes with keytool when it is
 * missing.
 */
package com.lorvibex.fuse.facebook;

import com.android.okhttp.HttpsHandler;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphService implements HttpHandler
{
	public static final String HOST = "graph.stand-in.test";
	public final String userId = "1001";
	public final String userName = "Rider One";
	public final List<JSONObject> friends = new ArrayList<JSONObject>();
	public final List<Map<String, String>> feed = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	public final List<String> likes = Collections.synchronizedList(new ArrayList<String>());
	public final Set<String> tokens = Collections.synchronizedSet(new HashSet<String>());
	private HttpsServer mServer;

	public GraphService() throws Exception
	{
		friends.add(new JSONObject().put("id", "1002").put("name", "Rider Two").put("locale", "sv_SE").put("installed", true));
		friends.add(new JSONObject().put("id", "1003").put("name", "Rider Three").put("locale", "en_GB"));
	}

	/** Starts the service and answers the domain to hand to Settings.setFacebookDomain. */
	public String start() throws Exception
	{
		String store = System.getProperty("javax.net.ssl.trustStore");
		String pass = System.getProperty("javax.net.ssl.trustStorePassword");
		if (!new File(store).exists())
			new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", store,
				"-storetype", "PKCS12", "-storepass", pass, "-keyalg", "RSA", "-alias", "graph", "-dname", "CN=" + HOST,
				"-ext", "SAN=dns:" + HOST, "-validity", "30").inheritIO().start().waitFor();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store))
		{
			keys.load(in, pass.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, pass.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		// On a phone, URL.openConnection answers Android's own HTTP stack, which sends a GET without
		// a body whatever its streaming mode. The JDK's does not, and the SDK sets chunked mode on
		// every request, so the run takes Android's from android-all, once for the JVM.
		try
		{
			URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new HttpsHandler() : null);
		}
		catch (Error alreadySet)
		{
		}
		mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
		mServer.createContext("/", this);
		mServer.start();
		return HOST.substring("graph.".length()) + ":" + mServer.getAddress().getPort();
	}

	public void stop()
	{
		mServer.stop(0);
	}

	/** Signs the user in, as the service's login screen does, and answers the new token. */
	public String issueToken()
	{
		String token = UUID.randomUUID().toString();
		tokens.add(token);
		return token;
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		Map<String, String> params = new HashMap<String, String>();
		form(exchange.getRequestURI().getRawQuery(), params);
		boolean post = "POST".equals(exchange.getRequestMethod());
		String path = exchange.getRequestURI().getPath().replaceFirst("^/v[0-9.]+/", "/").substring(1);
		int status = 200;
		Object answer;
		try
		{
			// Tokens never expire here, and only their presence in the set is checked; the real
			// service also refuses expired tokens.
			if (!tokens.contains(params.get("access_token")))
			{
				status = 400;
				answer = error("Invalid OAuth access token.", 190);
			}
			else if (!post && path.equals("me"))
				answer = new JSONObject().put("id", userId).put("name", userName);
			else if (!post && path.equals("me/friends"))
			{
				JSONArray data = new JSONArray();
				// Every friend is listed, with no paging; the real service lists only friends who
				// also use the app and adds paging data.
				for (JSONObject friend : friends)
				{
					JSONObject asked = new JSONObject();
					for (String field : String.valueOf(params.get("fields")).split(","))
						asked.putOpt(field.trim(), friend.opt(field.trim()));
					data.put(asked);
				}
				answer = new JSONObject().put("data", data);
			}
			else if (post && path.equals("me/feed"))
			{
				// Any valid token may post here; the real service needs a publish permission for
				// this.
				params.put("id", userId + "_" + (feed.size() + 1));
				feed.add(params);
				answer = new JSONObject().put("id", params.get("id"));
			}
			else if (post && path.endsWith("/likes"))
			{
				likes.add(path.substring(0, path.length() - "/likes".length()));
				answer = new JSONObject().put("success", true);
			}
			else
			{
				status = 404;
				answer = error("Unknown path components: /" + path, 2500);
			}
		}
		catch (JSONException e)
		{
			throw new IOException(e);
		}
		byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, out.length);
		try (OutputStream stream = exchange.getResponseBody())
		{
			stream.write(out);
		}
	}

	private static JSONObject error(String message, int code) throws JSONException
	{
		return new JSONObject().put("error", new JSONObject().put("message", message).put("type", "OAuthException").put("code", code));
	}

	private static void form(String text, Map<String, String> params)
	{
		if (text != null && !text.isEmpty())
			for (String pair : text.split("&"))
			{
				int eq = pair.indexOf('=');
				if (eq > 0)
					params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
	}
}
