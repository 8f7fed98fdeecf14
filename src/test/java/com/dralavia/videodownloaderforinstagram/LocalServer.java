/*
 * A loopback HTTP server that the tests fill with bodies by path and that counts every request per
 * path, 404s included. The constructor starts the server and installs a global OkHttpUtils client
 * whose interceptor rewrites matching hosts to this server. stop shuts the server down and puts
 * back a plain client. Handlers send each body in four delayed parts. The static helpers build
 * post pages and carousel nodes in the shape the app's parser reads.
 */
package com.dralavia.videodownloaderforinstagram;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zhy.http.okhttp.OkHttpUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A web server on loopback that stands in for the post pages and media: each path answers with
 * the body it was given, or the part of it that a Range header asks for, others with 404. Links to instagram.com that the app fetches are routed
 * to it through OkHttpUtils' client.
 */
public class LocalServer implements HttpHandler {

    private final HttpServer server;
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

    public LocalServer() throws IOException {
        // Port 0 lets the system pick a free port; host() and port() read back the bound address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
        // The client is replaced for the whole process until stop runs, so every OkHttpUtils
        // request made in between passes through this interceptor.
        OkHttpUtils.initClient(new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                // Any host whose name ends with "instagram.com" is sent here; the scheme becomes
                // http, while the path and query are kept, so tests key bodies by the original
                // path.
                if (request.url().host().endsWith("instagram.com")) {
                    HttpUrl local = request.url().newBuilder().scheme("http").host(host()).port(port()).build();
                    request = request.newBuilder().url(local).build();
                }
                return chain.proceed(request);
            }
        }).build());
    }

    public String host() {
        return server.getAddress().getAddress().getHostAddress();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://" + host() + ":" + port() + path;
    }

    public void put(String path, byte[] body) {
        bodies.put(path, body);
    }

    public void put(String path, String body) {
        put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    public int hits(String path) {
        AtomicInteger count = hits.get(path);
        return count == null ? 0 : count.get();
    }

    public void stop() {
        server.stop(0);
        OkHttpUtils.initClient(new OkHttpClient());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Counted before the lookup, so hits also records requests that got 404.
        hits.putIfAbsent(path, new AtomicInteger());
        hits.get(path).incrementAndGet();
        byte[] body = bodies.get(path);
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (body == null) {
            body = "not found".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, body.length);
        } else if (range != null && range.startsWith("bytes=")) {
            // a ranged request, as the downloader makes, gets that part of the body
            String[] bounds = range.substring(6).split("-", -1);
            int first = Integer.parseInt(bounds[0]);
            // The end is clamped to the body. For example, with a 1000-byte body, "bytes=200-1500"
            // gives first 200 and last 999, the header "bytes 200-999/1000", and 800 bytes sent
            // with status 206.
            int last = bounds[1].isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(bounds[1]), body.length - 1);
            exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + body.length);
            body = java.util.Arrays.copyOfRange(body, first, last + 1);
            exchange.sendResponseHeaders(206, body.length);
        } else {
            exchange.sendResponseHeaders(200, body.length);
        }
        OutputStream out = exchange.getResponseBody();
        // Sent in four parts a little apart, so a download is seen while it runs.
        int part = (body.length + 3) / 4;
        for (int offset = 0; offset < body.length; offset += part) {
            out.write(body, offset, Math.min(part, body.length - offset));
            out.flush();
            try {
                Thread.sleep(60);
            } catch (InterruptedException e) {
                // An interrupt stops the pacing, and the rest of the body is not written.
                break;
            }
        }
        out.close();
    }

    /**
     * A post page as the parser reads it: its image, and optionally its video, caption, hashtags
     * and carousel items (JSON nodes of the page data).
     */
    public static String postPage(String image, String video, String caption, String[] tags, String... sidecarNodes) {
        // Each tag gets its own og-style hashtag meta tag, and the caption goes into a script
        // object; both are inserted as given, without escaping.
        StringBuilder page = new StringBuilder("<html><head>\n");
        page.append("<meta property=\"og:image\" content=\"").append(image).append("\" />\n");
        if (video != null) {
            page.append("<meta property=\"og:video\" content=\"").append(video).append("\" />\n");
        }
        for (String tag : tags) {
            page.append("<meta property=\"instapp:hashtags\" content=\"").append(tag).append("\" />\n");
        }
        page.append("</head><body>\n");
        if (caption != null) {
            page.append("<script>var x = {\"caption\": \"").append(caption).append("\", \"id\": 1};</script>\n");
        }
        if (sidecarNodes.length > 0) {
            // The nodes are joined with commas, each wrapped as {"node": ...}, under a
            // GraphSidecar shortcode_media in window._sharedData.
            StringBuilder edges = new StringBuilder();
            for (String node : sidecarNodes) {
                edges.append(edges.length() == 0 ? "" : ",").append("{\"node\":").append(node).append("}");
            }
            page.append("<script>window._sharedData = {\"entry_data\":{\"PostPage\":[{\"graphql\":{\"shortcode_media\":"
                    + "{\"__typename\":\"GraphSidecar\",\"edge_sidecar_to_children\":{\"edges\":[")
                    .append(edges).append("]}}}}]}};</script>\n");
        }
        return page.append("</body></html>").toString();
    }

    public static String imageNode(String url) {
        return "{\"__typename\":\"GraphImage\",\"display_url\":\"" + url + "\",\"is_video\":false}";
    }

    public static String videoNode(String cover, String video) {
        return "{\"__typename\":\"GraphVideo\",\"display_url\":\"" + cover + "\",\"is_video\":true,\"video_url\":\""
                + video + "\"}";
    }
}
