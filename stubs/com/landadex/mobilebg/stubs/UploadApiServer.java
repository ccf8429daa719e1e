/*
 * Stand-in for the classifieds upload API (https://api.classifieds.example/mobile_api), which
 * can't be reached from here. It listens on 127.0.0.1 and takes UploadImage's form
 * (base64=1&file=<base64 image>) on any path under /mobile_api/. It stores the decoded image and a
 * thumbnail, serves them under /files/, and answers
 * {"status":"success","data":"{\"thumbs\":..,\"large\":..}"} with their URLs and a session
 * cookie. A file that is not an image gets {"status":"error"}.
 * Start: java -cp target/classes com.landadex.mobilebg.stubs.UploadApiServer [port]
 */
package com.landadex.mobilebg.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

public class UploadApiServer {
    private static final int THUMB_WIDTH = 200;

    private final HttpServer server;
    private final Path directory;

    public UploadApiServer(int port) throws IOException {
        directory = Files.createTempDirectory("uploads");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/mobile_api/", this::upload);
        server.createContext("/files/", this::serve);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        UploadApiServer server = new UploadApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Upload API at " + server.baseUrl());
    }

    /** What the app's upload API setting takes. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/mobile_api";
    }

    /** Where the stored images lie. */
    public Path directory() {
        return directory;
    }

    public void stop() {
        server.stop(0);
    }

    private void upload(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                form.put(keyValue[0], URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
        }
        BufferedImage image = null;
        byte[] bytes = new byte[0];
        try {
            bytes = Base64.getMimeDecoder().decode(form.getOrDefault("file", ""));
            image = ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IllegalArgumentException e) {
            // Not base64: answered as an error below.
        }
        if (!"1".equals(form.get("base64")) || image == null) {
            send(exchange, "application/json", "{\"status\":\"error\",\"data\":\"not an image\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = UUID.randomUUID().toString();
        Files.write(directory.resolve(name + ".jpg"), bytes);
        int thumbHeight = Math.max(1, image.getHeight() * THUMB_WIDTH / image.getWidth());
        BufferedImage thumb = new BufferedImage(THUMB_WIDTH, thumbHeight, BufferedImage.TYPE_INT_RGB);
        thumb.createGraphics().drawImage(image, 0, 0, THUMB_WIDTH, thumbHeight, null);
        ImageIO.write(thumb, "jpg", directory.resolve(name + "_thumb.jpg").toFile());

        String files = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/";
        String data = "{\\\"thumbs\\\":\\\"" + files + name + "_thumb.jpg\\\",\\\"large\\\":\\\"" + files + name + ".jpg\\\"}";
        exchange.getResponseHeaders().add("Set-Cookie", "mobpubpicts=" + name);
        send(exchange, "application/json", ("{\"status\":\"success\",\"data\":\"" + data + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    private void serve(HttpExchange exchange) throws IOException {
        Path file = directory.resolve(Path.of(exchange.getRequestURI().getPath()).getFileName().toString());
        if (!Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        send(exchange, "image/jpeg", Files.readAllBytes(file));
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
