/*
 * Part of the game server stand-in (see GameServer): logging in and out, the session check, web
 * and bank addresses, the balance, the auction constants, the string tables and the Hall of Fame.
 */
package gameserver;

import static gameserver.GameServer.el;

import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;

import gameserver.GameServer.Failure;
import gameserver.GameServer.Request;
import gameserver.World.Account;
import gameserver.World.Entry;
import gameserver.World.HofMessage;
import gameserver.World.LoginKind;
import gameserver.World.Session;

final class AccountFunctions {

    private AccountFunctions() {
    }

    static void register(GameServer server) {
        World world = server.world;
        server.register("login", request -> login(world, request));
        server.register("loginSecure", request -> loginSecure(world, request));
        server.register("ping", request -> {
            world.session(request);
            return "<ping/>";
        });
        server.register("logout", request -> {
            world.sessions.remove(world.session(request).skey);
            return "<logout/>";
        });
        server.register("getWebURL", request -> {
            String page = request.get("page");
            if (!page.equals("create_account") && !page.equals("forgot_password")) {
                throw new Failure("Unknown page " + page);
            }
            return "<response>" + el("url", request.base + "/web/" + page) + "</response>";
        });
        server.register("getBankURL", request -> "<response>" + el("url", request.base + "/web/bank_" + world.session(request).account.id) + "</response>");
        server.register("getAccountBalance", request -> "<response>" + el("balance", money(world.session(request).account.balance)) + "</response>");
        server.register("auction.getConstants", request -> {
            world.session(request);
            return "<constants>" + el("max_offer_days", world.maxOfferDays) + el("max_order_days", world.maxOrderDays)
                    + el("order_fee", money(world.orderFee)) + "</constants>";
        });
        server.register("checkStringTable", request -> {
            world.session(request);
            List<Entry> table = table(world, request);
            return "<response>" + el("has_latest", checksum(table).equals(request.get("chksum")) ? "1" : "0") + "</response>";
        });
        server.register("getStringTable", request -> {
            world.session(request);
            List<Entry> table = table(world, request);
            String prefix = request.get("table").equals("icons") ? request.base + "/" : "";
            return "<string_table chksum=\"" + checksum(table) + "\">" + entries(table, prefix) + "</string_table>";
        });
        server.register("getHofMessages", request -> {
            world.session(request);
            long since = 0;
            try {
                since = Long.parseLong(request.get("time"));
            } catch (NumberFormatException e) {
                // No time yet: every message is new.
            }
            StringBuilder xml = new StringBuilder("<hof>").append(el("time", world.now()));
            for (HofMessage message : world.hofMessages) {
                if (message.time > since) {
                    xml.append(el("message", message.text));
                }
            }
            return xml.append("</hof>").toString();
        });
    }

    static String money(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    private static String login(World world, Request request) throws Failure {
        String name = request.get("user");
        Account account = world.account(name);
        if (account == null) {
            throw new Failure("Wrong username or password");
        }
        String hashed = name.indexOf('@') != -1 ? account.password : name + ":" + account.password;
        if (!World.sha512(hashed).equals(request.get("pass"))) {
            throw new Failure("Wrong username or password");
        }
        Session session = world.startSession(account);
        if (account.loginKind == LoginKind.PLAIN) {
            session.confirmed = true;
            return loggedIn(session, request);
        }
        session.cells.add(world.nextCell(account));
        String state = "goldcard_otc";
        if (account.loginKind == LoginKind.TWO_CODES) {
            session.cells.add(world.nextCell(account));
            state = "goldcard_otc2";
        }
        return "<login>" + el("skey", session.skey) + el("aid", account.id) + el("state", state)
                + el("help", "Enter the code" + (session.cells.size() > 1 ? "s" : "") + " of your card at " + String.join(" and ", session.cells)) + "</login>";
    }

    private static String loginSecure(World world, Request request) throws Failure {
        Session session = world.sessions.get(request.get("skey"));
        if (session == null || session.confirmed || !String.valueOf(session.account.id).equals(request.get("aid"))) {
            throw new Failure("Your session has expired. Please log in again.");
        }
        for (int i = 0; i < session.cells.size(); i++) {
            if (!session.account.card.get(session.cells.get(i)).equals(request.get("otc" + (i + 1)))) {
                world.sessions.remove(session.skey);
                throw new Failure("Wrong security code");
            }
        }
        session.confirmed = true;
        return loggedIn(session, request);
    }

    private static String loggedIn(Session session, Request request) {
        Account account = session.account;
        return "<login>" + el("skey", session.skey) + el("aid", account.id) + el("avatar_name", account.avatarName) + el("balance", money(account.balance))
                + el("planet", account.planet) + el("host", request.base) + el("state", "ok") + "</login>";
    }

    private static List<Entry> table(World world, Request request) throws Failure {
        List<Entry> table = world.tables.get(request.get("table"));
        if (table == null) {
            throw new Failure("Unknown table " + request.get("table"));
        }
        return table;
    }

    private static String entries(List<Entry> entries, String prefix) {
        StringBuilder xml = new StringBuilder();
        for (Entry entry : entries) {
            xml.append("<string id=\"").append(GameServer.escape(entry.id)).append("\">").append(GameServer.escape(prefix + entry.text))
                    .append(entries(entry.children, prefix)).append("</string>");
        }
        return xml.toString();
    }

    private static String checksum(List<Entry> table) {
        CRC32 crc = new CRC32();
        crc.update(entries(table, "").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return "c" + Long.toHexString(crc.getValue());
    }
}
