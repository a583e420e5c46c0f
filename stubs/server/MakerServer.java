// Stand-in for the maker's server (usr_man.asp, err_log.asp and the version file): a small HTTP
// server on 127.0.0.1 that keeps its accounts in memory and answers in the formats the app's
// handlers parse. It is a sign-in and billing stand-in: the service end date it hands out is
// today, never in the future, unless a test's own call sets one.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class MakerServer {
    public static class Account {
        public String name, password, tel, imei, loginCode = "", endDate = null, isPayed = "0";
        public int id;
    }

    public final HttpServer http;
    public final Map<String, Account> accounts = new LinkedHashMap<>();
    /** Service end dates set for phones by Imei; a phone not listed gets today. */
    public final Map<String, String> phoneEndDates = new HashMap<>();
    /** Message groups by owner ID and name. */
    public final Map<String, String> groups = new HashMap<>();
    /** What err_log.asp received: FileName to FileBody. */
    public final Map<String, String> uploads = new LinkedHashMap<>();
    /** The version file: first line the version code, second the APK address; null answers 404. */
    public String versionFile;
    public int nextId = 1, nextLoginCode = 1000;

    public MakerServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String address() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    public static String today() {
        return new SimpleDateFormat("y/M/d").format(new Date());
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String answer;
        if (path.endsWith("usr_man.asp")) {
            answer = userManager(form(exchange.getRequestBody()));
        } else if (path.endsWith("err_log.asp")) {
            Map<String, String> form = form(exchange.getRequestBody());
            uploads.put(form.get("FileName"), form.get("FileBody"));
            answer = "1";
        } else if (path.endsWith("version.txt") && versionFile != null) {
            answer = versionFile;
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = answer.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static Map<String, String> form(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        Map<String, String> form = new HashMap<>();
        for (String pair : bytes.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    public String userManager(Map<String, String> form) {
        String oper = String.valueOf(form.get("Oper"));
        Account account = accounts.get(form.get("UserName"));
        switch (oper) {
            case "registe":
                if (account != null) return "1";
                for (Account other : accounts.values()) {
                    if (other.imei.equals(form.get("Imei"))) return "2" + other.name;
                }
                account = new Account();
                account.name = form.get("UserName");
                account.password = form.get("Password");
                account.tel = form.get("Tel");
                account.imei = form.get("Imei");
                account.id = nextId++;
                accounts.put(account.name, account);
                return "0";
            case "login":
                if (account == null || !account.password.equals(form.get("Password"))) return "0";
                String code = form.get("LoginCode");
                if ("0".equals(code)) {
                    account.loginCode = String.valueOf(nextLoginCode++);
                } else if (!account.loginCode.equals(code)) {
                    return "-1";
                }
                return "1|" + account.id + "|" + (account.endDate != null ? account.endDate : today()) + "|"
                        + account.tel + "|" + account.loginCode + "|" + account.isPayed;
            case "repassword":
                if (account == null) return "0";
                account.password = form.get("Password");
                account.tel = form.get("Tel");
                return "1";
            case "initpassword":
                if (account == null || !account.tel.equals(form.get("Tel"))) return "0";
                account.password = form.get("Password");
                return "1";
            case "create":
                String date = phoneEndDates.get(form.get("Imei"));
                return "1" + (date != null ? date : today());
            case "delete":
                return groups.remove(form.get("ID") + "|" + form.get("MsgGroupName")) != null ? "1" : "0";
            case "rename":
                String file = groups.remove(form.get("ID") + "|" + form.get("MsgGroupName"));
                if (file == null) return "0";
                groups.put(form.get("ID") + "|" + form.get("NewMsgGroupName"), file);
                return "1";
            default:
                return "0";
        }
    }
}
