/*
 * Part of the game server stand-in (see GameServer): the small world it keeps in memory. Every
 * answer is computed from it, and actions change it.
 */
package gameserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class World {

    /**
     * How an account logs in: with its password alone, or also with one or two codes from its card.
     */
    public enum LoginKind { PLAIN, ONE_CODE, TWO_CODES }

    public static class Account {
        public final int id;
        public final String name;
        public final String password;
        public final String avatarName;
        public double balance;
        public String planet = "1";
        public final LoginKind loginKind;
        /**
         * The security card: cell name to code.
         */
        public final Map<String, String> card = new LinkedHashMap<String, String>();

        public Account(int id, String name, String password, String avatarName, double balance, LoginKind loginKind) {
            this.id = id;
            this.name = name;
            this.password = password;
            this.avatarName = avatarName;
            this.balance = balance;
            this.loginKind = loginKind;
        }
    }

    public static class Session {
        public final String skey;
        public final Account account;
        /**
         * False until the codes that the login asked for have been given.
         */
        public boolean confirmed;
        /**
         * The card cells whose codes the login asked for.
         */
        public final List<String> cells = new ArrayList<String>();

        Session(String skey, Account account) {
            this.skey = skey;
            this.account = account;
        }
    }

    /**
     * One entry of a string table, with the entries nested in it.
     */
    public static class Entry {
        public final String id;
        public final String text;
        public final List<Entry> children = new ArrayList<Entry>();

        public Entry(String id, String text, Entry... children) {
            this.id = id;
            this.text = text;
            for (Entry child : children) {
                this.children.add(child);
            }
        }
    }

    public static class HofMessage {
        public final long time;
        public final String text;

        public HofMessage(long time, String text) {
            this.time = time;
            this.text = text;
        }
    }

    public final List<Account> accounts = new ArrayList<Account>();
    public final Map<String, Session> sessions = new HashMap<String, Session>();
    /**
     * The string tables by name. The icons table names images by path; the answer makes them
     * addresses on this server.
     */
    public final Map<String, List<Entry>> tables = new LinkedHashMap<String, List<Entry>>();
    public final List<HofMessage> hofMessages = new ArrayList<HofMessage>();
    public int maxOfferDays = 7;
    public int maxOrderDays = 30;
    public double orderFee = 0.5;
    private int cellTurn = 0;

    public Account account(String name) {
        for (Account account : accounts) {
            if (account.name.equalsIgnoreCase(name)) {
                return account;
            }
        }
        return null;
    }

    /**
     * The session that a request names with skey and aid, confirmed.
     */
    public Session session(GameServer.Request request) throws GameServer.Failure {
        Session session = sessions.get(request.get("skey"));
        if (session == null || !session.confirmed || !String.valueOf(session.account.id).equals(request.get("aid"))) {
            throw new GameServer.Failure("Your session has expired. Please log in again.");
        }
        return session;
    }

    /**
     * Starts a session for the account, ending the others it had: an account is logged in at one
     * place at a time.
     */
    public Session startSession(Account account) {
        sessions.values().removeIf(s -> s.account == account);
        Session session = new Session(UUID.randomUUID().toString().replace("-", ""), account);
        sessions.put(session.skey, session);
        return session;
    }

    /**
     * The next cell of the account's card to ask for.
     */
    String nextCell(Account account) {
        List<String> cells = new ArrayList<String>(account.card.keySet());
        return cells.get(cellTurn++ % cells.size());
    }

    /**
     * The server's time, in seconds.
     */
    public long now() {
        return System.currentTimeMillis() / 1000;
    }

    public static String sha512(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-512").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The world that the start command and the tests begin with.
     */
    public static World sample() {
        World world = new World();
        world.accounts.add(new Account(42, "jane", "secret", "Jane Doe", 1234.56, LoginKind.PLAIN));
        Account otc = new Account(43, "carl", "card", "Carl Card", 50, LoginKind.ONE_CODE);
        otc.card.put("A1", "3841");
        otc.card.put("B4", "9072");
        otc.card.put("C2", "1655");
        world.accounts.add(otc);
        Account otc2 = new Account(44, "dora@example.org", "twice", "Dora Double", 75.5, LoginKind.TWO_CODES);
        otc2.card.putAll(otc.card);
        otc2.card.put("D3", "4410");
        world.accounts.add(otc2);

        world.tables.put("auction", list(new Entry("1", "Weapons", new Entry("11", "Pistols"), new Entry("12", "Rifles")),
                new Entry("2", "Armor", new Entry("21", "Helmets"))));
        world.tables.put("profession", list(new Entry("1", "Combat", new Entry("101", "Marksman")), new Entry("2", "Industry", new Entry("201", "Miner"))));
        world.tables.put("skill", list(new Entry("1", "Combat", new Entry("1001", "Aim")), new Entry("2", "Industry", new Entry("2001", "Mining"))));
        world.tables.put("items", list(new Entry("5001", "Sollomate Pistol"), new Entry("5002", "Chip Rifle"), new Entry("5003", "Iron Helmet")));
        world.tables.put("icons", list(new Entry("1", "img/category-1.png"), new Entry("2", "img/category-2.png")));
        world.tables.put("misc", list(new Entry("1", "Weapons"), new Entry("2", "Armor")));
        world.tables.put("planets", list(new Entry("1", "Calypso"), new Entry("2", "Arkadia")));

        long now = world.now();
        world.hofMessages.add(new HofMessage(now - 600, "Jane Doe found an item worth 512 PED"));
        world.hofMessages.add(new HofMessage(now - 300, "Carl Card constructed an item worth 1024 PED"));
        return world;
    }

    private static List<Entry> list(Entry... entries) {
        List<Entry> list = new ArrayList<Entry>();
        for (Entry entry : entries) {
            list.add(entry);
        }
        return list;
    }
}
