package online.obmerio.pult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Turns a join code into a session, and asks whether that session is still
 * alive.
 */
final class Api {
  private Api() {}

  static final class Session {
    /**
     * Never null when built by joinByCode, which throws a Failure instead.
     */
    final String token;
    /**
     * Null when the response has no string "name".
     */
    final String courtName;

    Session(String token, String courtName) {
      this.token = token;
      this.courtName = courtName;
    }
  }

  /** Raised when the code did not become a session. The message is for the operator. */
  static final class Failure extends Exception {
    Failure(String message) {
      super(message);
    }
  }

  /**
   * Turns a join code into a session.
   *
   * @throws Failure when the code is refused, no token comes back, or there is
   *     no connection. The message is meant for the person using the app.
   */
  static Session joinByCode(String code, String deviceId) throws Failure {
    HttpURLConnection c = null;
    try {
      URL url = new URL("https://pult-api.example/api/join-code");
      c = (HttpURLConnection) url.openConnection();
      c.setRequestMethod("POST");
      c.setRequestProperty("Content-Type", "application/json");
      c.setConnectTimeout(10_000);
      c.setReadTimeout(15_000);
      c.setDoOutput(true);
      // Both values pass through quote, so quotes and backslashes in a typed code cannot break the
      // JSON body.
      String body = "{\"code\":" + quote(code) + ",\"deviceId\":" + quote(deviceId) + "}";
      try (OutputStream out = c.getOutputStream()) {
        out.write(body.getBytes(StandardCharsets.UTF_8));
      }
      int status = c.getResponseCode();
      // For error statuses the body is read from the error stream, so the server's message is kept
      // instead of ending in the connection-failure branch.
      String response = read(status >= 400 ? c.getErrorStream() : c.getInputStream());
      if (status >= 400) {
        throw new Failure(field(response, "message", "Код не подошёл — проверьте, что ввели его целиком"));
      }
      String token = field(response, "token", null);
      if (token == null) {
        throw new Failure("Код принят, но доступ не выдан. Попросите администратора выдать код заново.");
      }
      return new Session(token, field(response, "name", null));
    } catch (IOException e) {
      // Every IOException lands here, including a malformed URL, so all of them read as a lost
      // connection.
      throw new Failure("Нет связи с сервером. Проверьте интернет на телефоне.");
    } finally {
      if (c != null) c.disconnect();
    }
  }

  /**
   * Whether the session still works.
   *
   * A network error is not taken as the session being dead, so this answers
   * true when it cannot be sure; only an HTTP error status means false.
   */
  static boolean sessionAlive(String token) {
    HttpURLConnection c = null;
    try {
      URL url = new URL("https://pult-api.example/api/operator/context");
      c = (HttpURLConnection) url.openConnection();
      c.setRequestProperty("Authorization", "Bearer " + token);
      c.setConnectTimeout(8_000);
      c.setReadTimeout(10_000);
      return c.getResponseCode() < 400;
    } catch (IOException e) {
      return true;
    } finally {
      if (c != null) c.disconnect();
    }
  }

  static String readAll(InputStream in) throws IOException {
    return read(in);
  }

  /** The string value of a field, or null when it is missing or not a string. */
  static String jsonString(String json, String key) {
    return field(json, key, null);
  }

  /**
   * Reads only unsigned digits after the key: {"id": 42} gives 42, while a missing key, a negative
   * or quoted number, or more digits than a long holds gives 0.
   */
  static long jsonNumber(String json, String key) {
    int i = json.indexOf("\"" + key + "\"");
    if (i < 0) return 0;
    // Step past the key and its two quotes: for "id" that is 4 characters.
    i += key.length() + 2;
    while (i < json.length() && (json.charAt(i) == ' ' || json.charAt(i) == ':')) i++;
    StringBuilder digits = new StringBuilder();
    while (i < json.length() && json.charAt(i) >= '0' && json.charAt(i) <= '9') {
      digits.append(json.charAt(i++));
    }
    try {
      return digits.length() == 0 ? 0 : Long.parseLong(digits.toString());
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  private static String read(InputStream in) throws IOException {
    // getErrorStream can give null; an empty body makes every lookup fall back.
    if (in == null) return "";
    StringBuilder out = new StringBuilder();
    // readLine drops line breaks, so lines are joined with nothing between them.
    try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
      String line;
      while ((line = r.readLine()) != null) out.append(line);
    }
    return out.toString();
  }

  /**
   * A shallow lookup of the first string value stored under the key. Returns
   * the fallback when the key is missing or its value is not a string.
   */
  private static String field(String json, String key, String fallback) {
    // Matches the first quoted key anywhere, even inside a nested object or inside another string
    // value.
    int i = json.indexOf("\"" + key + "\"");
    if (i < 0) return fallback;
    i += key.length() + 2;
    while (i < json.length() && (json.charAt(i) == ' ' || json.charAt(i) == ':')) i++;
    if (i >= json.length() || json.charAt(i) != '"') return fallback;
    StringBuilder out = new StringBuilder();
    // A string with no closing quote yields everything to the end of the body.
    for (int j = i + 1; j < json.length(); j++) {
      char ch = json.charAt(j);
      // The character after a backslash is kept literally, so \" gives a quote and \n gives the
      // letter n.
      if (ch == '\\' && j + 1 < json.length()) {
        out.append(json.charAt(++j));
      } else if (ch == '"') {
        break;
      } else {
        out.append(ch);
      }
    }
    return out.toString();
  }

  /**
   * s must not be null; a NullPointerException here is not turned into a Failure by joinByCode.
   */
  private static String quote(String s) {
    StringBuilder out = new StringBuilder("\"");
    for (char ch : s.toCharArray()) {
      if (ch == '"' || ch == '\\') {
        out.append('\\').append(ch);
      } else if (ch < 0x20) {
        out.append(' ');
      } else {
        out.append(ch);
      }
    }
    return out.append('"').toString();
  }
}
