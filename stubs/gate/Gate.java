/*
 * Stand-in for the gate, the server that the MIDlet talks to and that speaks to the IM networks
 * for it. The real gate can't be had; this one is a small in-memory IM hub that keeps sessions and,
 * per transport, accounts, rosters, statuses and messages, as ../../shared/gate-protocol.md says.
 *
 * Run: java stubs/gate/Gate.java [port]   (default 8080, on 127.0.0.1 only)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Gate {

    static final String TRANSPORTS = "A:AIM;B:MSN;F:ICQ;G:Jabber";

    static class Account {
        String transport, login, nick, password, status = "OFL";
        Session session;
        List<String> held = new ArrayList<>();
    }

    static class Session {
        String id;
        Map<String, Account> logins = new LinkedHashMap<>();
        List<String> events = new ArrayList<>();
    }

    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Gate gate = new Gate();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", gate::exchange);
        server.start();
        System.out.println("gate stand-in on http://127.0.0.1:" + port + "/gate");
    }

    void exchange(HttpExchange ex) {
        try {
            String packet = new DataInputStream(ex.getRequestBody()).readUTF();
            String query = ex.getRequestURI().getQuery();
            String sid = query != null && query.startsWith("id=") ? query.substring(3) : "";
            String answer;
            synchronized (this) {
                answer = answer(ex.getRequestURI().getPath().endsWith("/register"), sid, packet);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new DataOutputStream(bytes).writeUTF(answer);
            ex.sendResponseHeaders(200, bytes.size());
            ex.getResponseBody().write(bytes.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    String answer(boolean register, String sid, String packet) {
        List<String> out = new ArrayList<>();
        Session session = sessions.get(sid);
        Map<String, String> cmd = parse(packet);
        if (session == null || register) {
            if (session == null) {
                session = new Session();
                session.id = String.format("%08x", random.nextInt());
                sessions.put(session.id, session);
            }
            out.add("Id sid(" + session.id + ")");
            out.add("Transp trlst(" + escape(TRANSPORTS) + ")");
            for (Account own : session.logins.values()) {
                out.add("St tr(" + own.transport + ") st(" + escape(own.status) + ")");
                roster(own, out);
            }
        } else {
            String type = cmd.get("");
            String tr = cmd.get("tr");
            if ("Auth".equals(type)) {
                auth(session, tr, cmd, out);
            } else if ("St".equals(type) && tr == null) {
                for (Account own : new ArrayList<>(session.logins.values())) {
                    setStatus(own, "OFL");
                    out.add("St tr(" + own.transport + ") st(OFL)");
                }
                sessions.remove(session.id);
            } else if ("St".equals(type)) {
                Account own = session.logins.get(tr);
                if (own != null) {
                    setStatus(own, cmd.get("st"));
                }
                out.add("St tr(" + tr + ") st(" + escape(own == null ? "OFL" : cmd.get("st")) + ")");
            } else if ("Msg".equals(type)) {
                Account from = session.logins.get(tr);
                Account to = accounts.get(tr + ":" + cmd.get("id"));
                if (from == null || to == null) {
                    session.events.add("Msg tr(S) id(gate) text("
                        + escape("Message not delivered: unknown contact " + cmd.get("id")) + ")");
                } else {
                    String message = "Msg tr(" + tr + ") id(" + escape(from.login) + ") text(" + escape(cmd.get("text")) + ")";
                    if (to.session != null) {
                        to.session.events.add(message);
                    } else {
                        to.held.add(message);
                    }
                }
            }
        }
        out.addAll(session.events);
        session.events.clear();
        if (out.isEmpty()) {
            out.add("Nop");
        }
        return String.join("\n", out);
    }

    void auth(Session session, String tr, Map<String, String> cmd, List<String> out) {
        String login = cmd.get("lgn");
        String password = decode(cmd.get("pwd"), session.id);
        Account account = accounts.get(tr + ":" + login);
        if (account != null && !account.password.equals(password)) {
            out.add("Err tr(" + tr + ") desc(Wrong password)");
            return;
        }
        Account old = session.logins.get(tr);
        if (old != null && old != account) {
            setStatus(old, "OFL");
        }
        if (account == null) {
            account = new Account();
            account.transport = tr;
            account.login = login;
            account.nick = login;
            account.password = password;
            accounts.put(tr + ":" + login, account);
            for (Account other : accounts.values()) {
                if (other != account && other.session != null && other.transport.equals(tr)) {
                    other.session.events.add(entry(account));
                }
            }
        }
        if (account.session != null && account.session != session) {
            account.session.logins.remove(tr);
            account.session.events.add("St tr(" + tr + ") st(OFL)");
        }
        account.session = session;
        session.logins.put(tr, account);
        setStatus(account, cmd.get("st"));
        out.add("St tr(" + tr + ") st(" + escape(account.status) + ")");
        roster(account, out);
        session.events.addAll(account.held);
        account.held.clear();
    }

    /** Sets an account's own status and tells the other sessions on its transport. */
    void setStatus(Account account, String status) {
        account.status = status;
        if ("OFL".equals(status) && account.session != null) {
            account.session.logins.remove(account.transport);
            account.session = null;
        }
        for (Account other : accounts.values()) {
            if (other != account && other.session != null && other.transport.equals(account.transport)) {
                other.session.events.add("St tr(" + account.transport + ") id(" + escape(account.login)
                    + ") st(" + escape(seen(account)) + ")");
            }
        }
    }

    void roster(Account own, List<String> out) {
        for (Account other : accounts.values()) {
            if (other != own && other.transport.equals(own.transport)) {
                out.add(entry(other));
            }
        }
    }

    String entry(Account account) {
        return "Cle tr(" + account.transport + ") id(" + escape(account.login) + ") nick("
            + escape(account.nick) + ") st(" + escape(seen(account)) + ")";
    }

    /** The status others see: invisible and logged-out accounts show as offline. */
    static String seen(Account account) {
        return account.session == null || "INV".equals(account.status) ? "OFL" : account.status;
    }

    /** pwd is the password XORed with the session id, as 4 hex digits a character. */
    static String decode(String hex, String key) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 4 <= hex.length(); i += 4) {
            sb.append((char) (Integer.parseInt(hex.substring(i, i + 4), 16) ^ key.charAt((i / 4) % key.length())));
        }
        return sb.toString();
    }

    static String escape(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\\': case '(': case ')': sb.append('\\').append(c); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Reads "Name key(value) ..." into a map; the name is under "". */
    static Map<String, String> parse(String text) {
        Map<String, String> map = new HashMap<>();
        int pos = text.indexOf(' ');
        map.put("", pos == -1 ? text : text.substring(0, pos));
        while (pos != -1 && pos < text.length()) {
            int open = text.indexOf('(', pos);
            if (open == -1) {
                break;
            }
            String key = text.substring(pos, open).trim();
            StringBuilder value = new StringBuilder();
            int i = open + 1;
            for (; i < text.length() && text.charAt(i) != ')'; i++) {
                char c = text.charAt(i);
                if (c == '\\' && i + 1 < text.length()) {
                    c = text.charAt(++i);
                    c = c == 'n' ? '\n' : c == 'r' ? '\r' : c;
                }
                value.append(c);
            }
            map.put(key, value.toString());
            pos = i + 1;
        }
        return map;
    }
}
