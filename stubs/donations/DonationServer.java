/*
 * Stand-in for the maker's donation server: takes POST /api/DONATE with the
 * JSON that the app sends and stores each donation in memory, upserting by its
 * orderid (201 for a new order, 200 for one it has; 400 without one), and
 * prints each record it stores. By itself: DonationServer PORT
 */
package donations;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DonationServer {

	// donations by orderid
	public final Map<String, JSONObject> _donations = new LinkedHashMap<String, JSONObject>();
	HttpServer _server;

	// Listens on 127.0.0.1:port (0: a free port)
	public DonationServer(int port) throws IOException {
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		_server.createContext("/api/DONATE", this::donate);
		_server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + _server.getAddress().getPort() + "/api/DONATE";
	}

	void donate(HttpExchange exchange) throws IOException {
		int status = 400;
		if (exchange.getRequestMethod().equals("POST")) {
			try {
				JSONObject donation = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				synchronized (_donations) {
					status = _donations.put(donation.getString("orderid"), donation) == null ? 201 : 200;
				}
				System.out.println("DonationServer " + status + " " + donation);
			} catch (JSONException e) {
				System.out.println("DonationServer 400 " + e.getMessage());
			}
		}
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		System.out.println("DonationServer on " + new DonationServer(Integer.parseInt(args[0])).getUrl());
	}
}
