// Stand-in for the publisher's SOAP portal: a server on 127.0.0.1 that records registerAppDevice.
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SoapPortal {

	/** Each registered device as "app_id device_token". */
	public final List<String> devices = new CopyOnWriteArrayList<>();
	public final String url;

	public SoapPortal() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/API/api.php";
	}

	private void handle(HttpExchange exchange) throws IOException {
		String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		String app = field(request, "app_id"), token = field(request, "device_token");
		int status = 200;
		String body;
		if (!request.contains("registerAppDevice") || app.isEmpty() || token.isEmpty()) {
			status = 500;
			body = "<soapenv:Fault><faultcode>soapenv:Client</faultcode>"
					+ "<faultstring>registerAppDevice needs app_id and device_token</faultstring></soapenv:Fault>";
		} else {
			devices.add(app + " " + token);
			body = "<registerAppDeviceResponse><app_id>" + app + "</app_id><device_token>" + token
					+ "</device_token></registerAppDeviceResponse>";
		}
		byte[] reply = ("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><soapenv:Envelope xmlns:soapenv="
				+ "\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>" + body
				+ "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.ISO_8859_1);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=ISO-8859-1");
		exchange.sendResponseHeaders(status, reply.length);
		exchange.getResponseBody().write(reply);
		exchange.close();
	}

	private static String field(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + "[^>]*>([^<]*)</" + name + ">").matcher(xml);
		return m.find() ? m.group(1) : "";
	}
}
