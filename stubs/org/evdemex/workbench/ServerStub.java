package org.evdemex.workbench;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;

/**
 * Stand-in for the two servers the app names, the workbench backend https://workbench.example and
 * the update server https://apps.example: one HTTP server on 127.0.0.1 serves a folder, and a URL
 * stream handler installed in the JVM points those https origins at it. A path is served from the
 * file of that name, or of that name plus an extension; what the folder lacks is 404.
 */
public final class ServerStub {
  /** Starts once per JVM (the handler can be installed once); later calls return the folder in use. */
  public static synchronized File start(File folder) throws IOException {
    if (System.getProperty("workbench.stub.folder") != null) return new File(System.getProperty("workbench.stub.folder"));
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      File file = find(folder, exchange.getRequestURI().getPath());
      if (file == null) exchange.sendResponseHeaders(404, -1);
      else {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        exchange.getResponseHeaders().add("Content-Type", type == null ? "application/octet-stream" : type);
        exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
        exchange.sendResponseHeaders(200, file.length()); Files.copy(file.toPath(), exchange.getResponseBody());
      }
      exchange.close();
    });
    server.start();
    int port = server.getAddress().getPort();
    URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
      @Override protected URLConnection openConnection(URL url) throws IOException {
        // Any other https host fails with an IOException here instead of reaching the network.
        if (!url.getHost().equals("workbench.example") && !url.getHost().equals("apps.example")) throw new IOException("no network here: " + url);
        return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
      }
    });
    System.setProperty("workbench.stub.folder", folder.getPath());
    return folder;
  }
  private static File find(File folder, String path) throws IOException {
    File file = new File(folder, path);
    if (!file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) return null;
    if (file.isFile()) return file;
    File[] siblings = file.getParentFile().listFiles((directory, name) -> name.startsWith(file.getName() + ".") && name.indexOf('.', file.getName().length() + 1) < 0);
    return siblings == null || siblings.length == 0 ? null : siblings[0];
  }
}
