// Stand-in for the game's score and account server (a game's server, not rebuilt): it answers what
// Validator asks, in the byte forms Validator reads, and the score table page that the game opens,
// keeping its accounts, sessions and tables in memory. Tests and the start example run it in-process
// on 127.0.0.1, at the port that res.dat's URLs name.
package com.jalrorel.game.absolute_tris_.stub;

import com.jalrorel.game.absolute_tris_.Codec;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class GameServer implements HttpHandler {
  public static final int PORT = 18427;
  /** Status codes, each with a yourcraft_err_N text in res.dat. */
  public static final int OK = 0, WRONG_PASSWORD = 2, NO_ACCOUNT = 3, LOGIN_TAKEN = 4, BAD_CHECKSUM = 5,
      NO_SESSION = 10;

  private static GameServer running;

  private final HttpServer http;
  private final Map<String, String> passwords = new HashMap<>();
  private final Map<String, byte[]> awards = new HashMap<>();
  /** Session token to login; a session is signed in once its login has passed auth. */
  private final Map<String, String> sessions = new HashMap<>();
  private final Map<String, Boolean> signedIn = new HashMap<>();
  private final Map<String, List<Entry>> tables = new HashMap<>();
  private final SecureRandom random = new SecureRandom();
  private int nextId = 1;

  private static final class Entry {
    final int id;
    final String name;
    final int score;

    Entry(int id, String name, int score) {
      this.id = id;
      this.name = name;
      this.score = score;
    }
  }

  private GameServer() throws IOException {
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
    http.createContext("/", this);
    // its thread belongs to the host, not to the app's process
    Thread thread = Thread.currentThread();
    ClassLoader previous = thread.getContextClassLoader();
    thread.setContextClassLoader(GameServer.class.getClassLoader());
    try {
      http.start();
    } finally {
      thread.setContextClassLoader(previous);
    }
  }

  /** Starts a server with no accounts or scores, in place of one that runs. */
  public static synchronized GameServer start() throws IOException {
    if (running != null) {
      running.stop();
    }
    running = new GameServer();
    return running;
  }

  public synchronized void stop() {
    http.stop(0);
    if (running == this) {
      running = null;
    }
  }

  /** Adds an account that holds the given awards. */
  public synchronized void addAccount(String login, String password, int... awarded) {
    passwords.put(login, password);
    awards.put(login, new byte[34]);
    for (int award : awarded) {
      awards.get(login)[award] = 1;
    }
  }

  /** The awards of an account, as the server keeps them. */
  public synchronized byte[] awards(String login) {
    return awards.get(login).clone();
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    Map<String, String> params = new HashMap<>();
    parse(exchange.getRequestURI().getRawQuery(), params);
    parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
    String path = exchange.getRequestURI().getPath();
    byte[] body;
    String type = "application/octet-stream";
    synchronized (this) {
      if (path.endsWith("/get_session")) {
        body = session(params.get("login")).getBytes(StandardCharsets.UTF_8);
      } else if (path.endsWith("/users/api")) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        api(params, new DataOutputStream(bytes));
        body = bytes.toByteArray();
      } else if (path.endsWith("/scores")) {
        body = page(params).getBytes(StandardCharsets.UTF_8);
        type = "text/html; charset=utf-8";
      } else {
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
        return;
      }
    }
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private static void parse(String query, Map<String, String> params) {
    if (query == null) {
      return;
    }
    for (String pair : query.split("&")) {
      int equals = pair.indexOf('=');
      if (equals > 0) {
        params.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
      }
    }
  }

  private String session(String login) {
    byte[] token = new byte[8];
    random.nextBytes(token);
    StringBuilder hex = new StringBuilder();
    for (byte b : token) {
      hex.append(String.format("%02x", b));
    }
    sessions.put(hex.toString(), login);
    signedIn.put(hex.toString(), false);
    return hex.toString();
  }

  /** Writes the status, then the action's payload when the status is OK. */
  private void api(Map<String, String> params, DataOutputStream out) throws IOException {
    String action = String.valueOf(params.get("action"));
    String session = params.get("session");
    switch (action) {
      case "auth": {
        String login = params.get("login");
        int status = !login.equals(sessions.get(session)) ? NO_SESSION
            : !passwords.containsKey(login) ? NO_ACCOUNT
            : !Codec.hash((session + passwords.get(login)).getBytes(StandardCharsets.UTF_8))
                .equals(params.get("password")) ? WRONG_PASSWORD : OK;
        signedIn.put(session, status == OK);
        out.writeInt(status);
        return;
      }
      case "register": {
        String login = params.get("login");
        if (passwords.containsKey(login)) {
          out.writeInt(LOGIN_TAKEN);
          return;
        }
        passwords.put(login, params.get("password"));
        awards.put(login, new byte[34]);
        writeAwards(login, params.get("achievements"), out);
        return;
      }
      case "achievements":
        if (!Boolean.TRUE.equals(signedIn.get(session))) {
          out.writeInt(NO_SESSION);
          return;
        }
        writeAwards(sessions.get(session), params.get("achievements"), out);
        return;
      case "submit_scores":
        if (session != null && !Boolean.TRUE.equals(signedIn.get(session))) {
          out.writeInt(NO_SESSION);
          return;
        }
        submit(Base64.getDecoder().decode(params.get("dat")), out);
        return;
      default:
        out.writeInt(NO_SESSION);
    }
  }

  /** Merges the sent awards into the account's and answers all of them. */
  private void writeAwards(String login, String sent, DataOutputStream out) throws IOException {
    byte[] kept = awards.get(login);
    byte[] merged = Base64.getDecoder().decode(sent);
    for (int i = 0; i < kept.length && i < merged.length; i++) {
      kept[i] |= merged[i];
    }
    out.writeInt(OK);
    out.writeInt(kept.length);
    out.write(kept);
  }

  /**
   * Reads the score request (version, kind, table, name, score, checksum) and keeps each name's
   * best score. Answers "id|place|count|best", or "-1|best" of the name when the score is no
   * better.
   */
  private void submit(byte[] request, DataOutputStream out) throws IOException {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(request));
    in.readInt();
    int kind = in.readInt();
    String table = in.readUTF();
    String name = in.readUTF();
    int score = in.readInt();
    String checksum = in.readUTF();
    if (!Codec.checksum((table + kind + name + score).getBytes(StandardCharsets.UTF_8)).equals(checksum)) {
      out.writeInt(BAD_CHECKSUM);
      return;
    }
    List<Entry> entries = tables.computeIfAbsent(table, t -> new ArrayList<>());
    Entry old = null;
    for (Entry entry : entries) {
      if (entry.name.equals(name)) {
        old = entry;
      }
    }
    out.writeInt(OK);
    if (old != null && old.score >= score) {
      out.writeUTF("-1|" + old.score);
      return;
    }
    entries.remove(old);
    Entry added = new Entry(nextId++, name, score);
    entries.add(added);
    entries.sort((a, b) -> b.score - a.score);
    out.writeUTF(added.id + "|" + (entries.indexOf(added) + 1) + "|" + entries.size() + "|" + entries.get(0).score);
  }

  /** The table as plain HTML, best first, the given record marked. */
  private String page(Map<String, String> params) {
    StringBuilder html = new StringBuilder("<html><body><table>");
    List<Entry> entries = tables.getOrDefault(params.get("table"), new ArrayList<>());
    int top = Integer.parseInt(params.getOrDefault("top_count", "10"));
    for (int i = 0; i < entries.size() && i < top; i++) {
      Entry entry = entries.get(i);
      boolean mine = String.valueOf(entry.id).equals(params.get("record_id"));
      html.append(mine ? "<tr class=\"mine\">" : "<tr>").append("<td>").append(i + 1).append("</td><td>")
          .append(entry.name.replace("&", "&amp;").replace("<", "&lt;")).append("</td><td>")
          .append(entry.score).append("</td></tr>");
    }
    return html.append("</table></body></html>").toString();
  }
}
