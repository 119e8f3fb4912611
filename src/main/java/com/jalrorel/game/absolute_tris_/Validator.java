/*
 * Keeps the player's account state in static fields and talks to the game's web service. Every
 * request goes through sendRequest, which appends version and product parameters, uses POST or GET
 * as configured, and records the outcome in lastStatus. Actions that need a session call
 * authenticate first, and its success is cached until resetSession, logout or loadConfig clears
 * it. Replies arrive as byte arrays and are parsed with DataInputStream.
 */
package com.jalrorel.game.absolute_tris_;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

public final class Validator {
   private static String usersUrl = "http://wap.portal.example/users/api";
   private static String sessionUrl = "http://wap.portal.example/api/get_session";
   public static String login = "";
   public static String baseUrl = "http://wap.portal.example";
   private static String password = "";
   private static String email = "";
   private static String phone = "";
   private static boolean registerPending = false;
   public static int lastStatus = 0;
   private static String sessionToken = null;
   private static boolean authenticated = false;
   private static boolean storeCredentials = true;

   /**
    * Replaces the service addresses with localized strings and forces the next session-based
    * action to authenticate again.
    */
   public static void loadConfig() {
      GameController.localize("yourcraft_ugc_url");
      usersUrl = GameController.localize("yourcraft_users_url");
      sessionUrl = GameController.localize("yourcraft_sess_url");
      baseUrl = GameController.localize("yourcraft_change_acc_url");
      authenticated = false;
   }

   /**
    * Keeps codes 0..17 and 128..133 as given, and stores anything else, e.g. 200 or -1, as 132.
    */
   private static void setStatus(int status) {
      if((status < 0 || status >= 18) && (status < 128 || status >= 134)) {
         lastStatus = 132;
      } else {
         lastStatus = status;
      }

   }

   /**
    * Reads login and then password, in the same order that writeCredentials writes them, so a
    * saved stream round-trips.
    */
   public static void readCredentials(DataInputStream input) throws IOException {
      if(storeCredentials) {
         login = input.readUTF();
         password = input.readUTF();
      }

   }

   public static void writeCredentials(DataOutputStream output) throws IOException {
      if(storeCredentials) {
         output.writeUTF(login);
         output.writeUTF(password);
      }

   }

   private static boolean isDigit(char ch) {
      return ch >= '0' && ch <= '9';
   }

   // 4 to 24 letters, digits, '.' or '_', not starting or ending with '.'
   static boolean isValidLogin(String name) {
      int length = name.length();
      // E.g. "a.b_1" passes, "abc" fails on length, and ".abcd" fails on its first character.
      if(length >= 4 && length <= 24) {
         if(name.charAt(0) != '.' && name.charAt(length - 1) != '.') {
            for(int index = 0; index < length; ++index) {
               char ch = name.charAt(index);
               if(!isDigit(ch) && !isUpper(ch) && !isLower(ch) && ch != '.' && ch != '_') {
                  return false;
               }
            }

            return true;
         }

         return false;
      }

      return false;
   }

   /**
    * Asks GameScreen.openUrl to open a query for the top 10 records of one table and game,
    * including the player's record id.
    */
   public static boolean queryRecords(String url, int gameId, String table, int player) {
      return GameScreen.openUrl((new StringBuilder(String.valueOf(url))).append("?game_id=").append(gameId).append("&table=").append(table).append("&top_count=").append(10).append("&record_id=").append(player).toString());
   }

   /**
    * A registered player returns true at once. Otherwise a LoginForm is shown, and if the player
    * proceeds, its fields become the stored credentials and its first check box decides whether
    * registerAccount will send later.
    */
   public static boolean login(boolean unused) {
      String[] fields = new String[]{"", "", "", "", ""};
      boolean result;
      if(isRegistered()) {
         result = true;
      } else {
         LoginForm form = new LoginForm();
         form.showForm(fields, true, false);
         if(form.proceed) {
            registerPending = form.checkedFlags[0];
            login = form.login;
            password = form.password;
            email = form.email;
            phone = form.phone;
         }

         result = form.proceed;
      }

      return result;
   }

   /**
    * Returns the raw body of a 200 reply, minus the leading status int when readStatus is true. On
    * failure it returns null, and lastStatus holds 128 if the address cannot be opened or access
    * is denied, 131 for other errors, and 132 for a non-200 reply.
    */
   private static byte[] sendRequest(String url, String query, boolean readStatus) {
      byte[] resp = null;
      String method = "POST";
      if(GameController.useHttpGet) {
         method = "GET";
      }

      setStatus(0);
      DataOutputStream output = null;
      DataInputStream input = null;
      HttpConnection connection = null;

      String params;
      try {
         params = query + (new StringBuilder("&v=2&b_ver=")).append(GameController.appVersion).append("&b_port=").append(GameController.portId).append("&b_prod=").append(GameController.prodId).toString();
         // Comparing with == works because method only ever holds one of the two interned
         // literals.
         if(method == "GET") {
            // GET puts the parameters into the address and adds '?' only when the address has none
            // yet, so "a?x=1" plus "&v=2..." stays one query.
            url = url + (url.indexOf('?') == -1?"?":"") + params;
         }

         // An address that gives a plain wrapper fails this cast, and the ClassCastException is
         // caught below as status 131.
         connection = (HttpConnection)StyledFont.openConnection(url, 3);
         connection.setRequestMethod(method);
         if(method == "POST") {
            connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
         }

         connection.setRequestProperty("Connection", "close");
         if(method == "POST" && params != null) {
            output = connection.openOutputStream();
            output.write(GameController.utf8Bytes(params));
         }

         if(connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            input = connection.openDataInput();
            if(readStatus) {
               // The server's first int becomes lastStatus, and the rest of the body is returned
               // even when that status is nonzero.
               setStatus(input.readInt());
            }

            resp = readAll(input);
         } else {
            setStatus(132);
         }
      } catch (ConnectionNotFoundException e) {
         setStatus(128);
      } catch (SecurityException e) {
         setStatus(128);
      } catch (Exception e) {
         setStatus(131);
      } finally {
         // Each close is guarded on its own because any of the three may still be null, e.g.
         // output stays null for GET.
         try {
            output.close();
         } catch (Exception ignored) {
            ;
         }

         try {
            input.close();
         } catch (Exception ignored) {
            ;
         }

         try {
            connection.close();
         } catch (Exception ignored) {
            ;
         }

      }

      return resp;
   }

   /**
    * Needs a session. It sends the achievements base64- and URL-encoded, then returns the 34-byte
    * payload from the reply, or null if authentication, the request or the payload check fails.
    */
   public static byte[] submitAchievements(byte[] achievements) {
      byte[] result = null;
      if(!authenticate()) {
         return result;
      } else {
         String encoded = new String(GameController.base64Encode(achievements, achievements.length));
         byte[] response = sendRequest(usersUrl + "?action=achievements", (new StringBuilder("&session=")).append(sessionToken).append("&game_id=").append(GameController.gameId).append("&achievements=").append(GameController.urlEncode(encoded)).toString(), true);
         if(lastStatus == 0) {
            result = null;
            Object opened = null;

            // Both exits return result: the payload on success, or null when reading fails or the
            // length is wrong.
            parse: {
               try {
                  DataInputStream input = new DataInputStream(new ByteArrayInputStream(response));
                  opened = input;
                  result = readPayload(input);
                  if(result == null) {
                     throw new Exception();
                  }
                  break parse;
               } catch (Exception ignored) {
                  ;
               } finally {
                  try {
                     ((DataInputStream)opened).close();
                  } catch (Exception ignored) {
                     ;
                  }

               }

               return result;
            }
         }

         return result;
      }
   }

   /**
    * Registered players authenticate and submit under their own login with a session parameter,
    * while others submit under the given name without one. Returns the server's list of ints, or
    * null on failure.
    */
   public static int[] submitScores(String name, int value, int kind, String table) {
      int[] result = null;
      String session = "";
      String player;
      if(isRegistered()) {
         if(!authenticate()) {
            return result;
         }

         session = (new StringBuilder("&session=")).append(sessionToken).toString();
         player = login;
      } else {
         player = name;
      }

      byte[] request = buildScoreRequest(player, value, kind, table);
      String encoded = new String(GameController.base64Encode(request, request.length));
      byte[] response = sendRequest(usersUrl + "?action=submit_scores", (new StringBuilder("&dat=")).append(GameController.urlEncode(encoded)).append(session).append("&lid=").append(GameController.collectDeviceInfo()).toString(), true);
      if(lastStatus == 0) {
         Object opened = null;

         try {
            opened = new DataInputStream(new ByteArrayInputStream(response));
            result = readIntArray((DataInputStream)opened);
         } catch (Exception e) {
            result = null;
         } finally {
            try {
               ((DataInputStream)opened).close();
            } catch (Exception ignored) {
               ;
            }

         }
      }

      return result;
   }

   /**
    * Counts as registered only when both login and password are non-empty, and also clears
    * lastStatus.
    */
   public static boolean isRegistered() {
      setStatus(0);
      return !login.equals("") && !password.equals("");
   }

   private static boolean isUpper(char ch) {
      return ch >= 'A' && ch <= 'Z';
   }

   // 4 to 50 letters, digits, '.', '_', '@' or '#'
   static boolean isValidPassword(String text) {
      int length = text.length();
      // E.g. "pa#s@1" passes, while a space or '-' anywhere fails.
      if(length >= 4 && length <= 50) {
         for(int index = 0; index < length; ++index) {
            char ch = text.charAt(index);
            if(!isDigit(ch) && !isUpper(ch) && !isLower(ch) && ch != '.' && ch != '_' && ch != '@' && ch != '#') {
               return false;
            }
         }

         return true;
      }

      return false;
   }

   /**
    * Expects a length int of exactly 34 followed by that many bytes. Any other length sets status
    * 132 and returns null without reading further.
    */
   private static byte[] readPayload(DataInputStream input) throws IOException {
      byte[] payload = null;
      int length = input.readInt();
      if(length == 34) {
         payload = new byte[length];
         ByteUtil.readBytes(input, payload, length);
      } else {
         setStatus(132);
      }

      return payload;
   }

   /**
    * Layout: int 1, kind, table, name, value, then a checksum of those joined as text; e.g. table
    * "t", kind 2, name "ann" and value 50 give "t2ann50". If writing fails, it returns null with
    * status 131.
    */
   private static byte[] buildScoreRequest(String name, int value, int kind, String table) {
      byte[] result = null;
      DataOutputStream output = null;
      ByteArrayOutputStream buffer = null;

      try {
         buffer = new ByteArrayOutputStream();
         output = new DataOutputStream(buffer);
         output.writeInt(1);
         output.writeInt(kind);
         output.writeUTF(table);
         output.writeUTF(name);
         output.writeInt(value);
         output.writeUTF(Codec.checksum(GameController.utf8Bytes((new StringBuilder()).append(table).append(kind).append(name).append(value).toString())));
         result = buffer.toByteArray();
      } catch (Exception e) {
         setStatus(131);
      } finally {
         try {
            output.close();
         } catch (Exception ignored) {
            ;
         }

         try {
            buffer.close();
         } catch (Exception ignored) {
            ;
         }

      }

      return result;
   }

   /**
    * The pending flag is cleared before the request, so a second call returns null until login or
    * logout sets it again. Sends login, password, email, phone and achievements, then returns the
    * 34-byte payload or null.
    */
   public static byte[] registerAccount(byte[] achievements) {
      if(!registerPending) {
         return null;
      } else {
         registerPending = false;
         String encoded = new String(GameController.base64Encode(achievements, achievements.length));
         byte[] response = sendRequest(usersUrl + "?action=" + "register", "&login=" + GameController.urlEncode(login) + "&password=" + GameController.urlEncode(password) + "&email=" + GameController.urlEncode(email) + "&phone=" + GameController.urlEncode(phone) + "&achievements=" + GameController.urlEncode(encoded), true);
         byte[] result = null;
         if(lastStatus == 0) {
            result = null;
            Object opened = null;

            parse: {
               try {
                  DataInputStream input = new DataInputStream(new ByteArrayInputStream(response));
                  opened = input;
                  result = readPayload(input);
                  if(result == null) {
                     throw new Exception();
                  }
                  break parse;
               } catch (Exception ignored) {
                  ;
               } finally {
                  try {
                     ((DataInputStream)opened).close();
                  } catch (Exception ignored) {
                     ;
                  }

               }

               return result;
            }
         }

         return result;
      }
   }

   /**
    * Clears credentials and the session, and marks registration as pending for the next
    * registerAccount.
    */
   public static void logout() {
      login = "";
      password = "";
      registerPending = true;
      authenticated = false;
   }

   private static boolean isLower(char ch) {
      return ch >= 'a' && ch <= 'z';
   }

   /**
    * Reads to the end of the stream in 1024-byte chunks, so an empty body gives an empty array.
    */
   private static byte[] readAll(DataInputStream input) throws IOException {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      byte[] chunk = new byte[1024];

      while(true) {
         int count = input.read(chunk);
         if(count == -1) {
            return buffer.toByteArray();
         }

         buffer.write(chunk, 0, count);
      }
   }

   public static void resetSession() {
      authenticated = false;
   }

   /**
    * Splits the reply's UTF string on '|' with GameController.splitString and parses each part. A
    * part that is not a number throws NumberFormatException, which submitScores turns into null.
    */
   private static int[] readIntArray(DataInputStream input) throws IOException {
      String[] parts = GameController.splitString(input.readUTF(), '|');
      int[] values = new int[parts.length];

      for(int index = 0; index < parts.length; ++index) {
         values[index] = Integer.parseInt(parts[index]);
      }

      return values;
   }

   /**
    * A two-step handshake: the session address returns a token as its raw body, then the auth
    * action sends the login, a hash of token plus password, the token, the language and the game
    * id. Only a zero status from that second reply marks the session as authenticated.
    */
   private static boolean authenticate() {
      boolean ok = false;
      if(authenticated) {
         return true;
      } else {
         byte[] token = sendRequest(sessionUrl, "&login=" + GameController.urlEncode(login), false);
         if(token == null) {
            return ok;
         } else {
            sessionToken = new String(token);
            sendRequest(usersUrl + "?action=" + "auth", "&login=" + GameController.urlEncode(login) + "&password=" + Codec.hash(GameController.utf8Bytes(sessionToken + password)) + "&session=" + sessionToken + "&language=" + GameController.urlEncode(GameController.language) + "&game_id=" + GameController.gameId, true);
            if(lastStatus == 0) {
               ok = true;
            }

            authenticated = ok;
            return authenticated;
         }
      }
   }
}
