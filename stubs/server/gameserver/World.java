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
        public final List<Item> storage = new ArrayList<Item>();
        public final List<Skill> skills = new ArrayList<Skill>();
        public final List<Profession> professions = new ArrayList<Profession>();
        public final List<Blueprint> blueprints = new ArrayList<Blueprint>();
        public final List<Notification> notifications = new ArrayList<Notification>();
        public boolean push;
        public boolean pushAuction;
        public int hofMinimum = 100;
        /**
         * The registration that pushes for this account go to, or "".
         */
        public String pushId = "";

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

    /**
     * A kind of item: its name goes into the items table, its category is a key of the misc table.
     */
    public static class ItemClass {
        public final long id;
        public final String name;
        public final int category;
        public final int icon;
        public final double value;
        /**
         * The damage or protection that the detailed info shows, or 0.
         */
        public final double power;
        public boolean market = true;
        public String description = "";
        /**
         * Its category in the auction table, the gender it is made for ("", "M" or "F"), and whether
         * it is limited.
         */
        public int auctionCategory;
        public String gender = "";
        public boolean limited;

        public ItemClass(long id, String name, int category, int icon, double value, double power) {
            this.id = id;
            this.name = name;
            this.category = category;
            this.icon = icon;
            this.value = value;
            this.power = power;
        }
    }

    /**
     * One item: in an account's storage, or fitted to another item as an enhancer (in a socket)
     * or an attachment.
     */
    public static class Item {
        public final String id;
        public final ItemClass type;
        public int quantity;
        public double condition;
        /**
         * The actions the item allows, as letters: I info, M market value, S sell, A auction,
         * O order, D detach.
         */
        public String context;
        public int unlockCount;
        public int socket;
        public final List<Item> enhancers = new ArrayList<Item>();
        /**
         * Null for an item that takes no attachments.
         */
        public List<Item> attachments;

        public Item(String id, ItemClass type, int quantity, double condition, String context) {
            this.id = id;
            this.type = type;
            this.quantity = quantity;
            this.condition = condition;
            this.context = context;
        }

        /**
         * What the item is worth: its class's value for each unit, or scaled by its condition.
         */
        public double value() {
            return quantity > 0 ? type.value * quantity : type.value * condition / 100;
        }
    }

    public static class Skill {
        public final long id;
        public final String name;
        public final int category;
        public long points;
        public double pointsProgress;
        public String rank;
        public double rankProgress;

        public Skill(long id, String name, int category, long points, double pointsProgress, String rank, double rankProgress) {
            this.id = id;
            this.name = name;
            this.category = category;
            this.points = points;
            this.pointsProgress = pointsProgress;
            this.rank = rank;
            this.rankProgress = rankProgress;
        }
    }

    public static class Profession {
        public final long id;
        public final String name;
        public final int category;
        public String rank;
        public long rankProgress;
        public long level;

        public Profession(long id, String name, int category, String rank, long rankProgress, long level) {
            this.id = id;
            this.name = name;
            this.category = category;
            this.rank = rank;
            this.rankProgress = rankProgress;
            this.level = level;
        }
    }

    public static class Bid {
        public final Account bidder;
        public final double price;
        public final long time;

        public Bid(Account bidder, double price, long time) {
            this.bidder = bidder;
            this.price = price;
            this.time = time;
        }
    }

    /**
     * An item put up for auction: bids go to the highest, a bid at the buyout wins at once, and
     * an ended offer waits for its winner to retrieve the item.
     */
    public static class Offer {
        public final String id;
        public final Item item;
        public final Account seller;
        public final String planet;
        public final double startPrice;
        /**
         * 0 when the offer has no buyout.
         */
        public final double buyout;
        public final long created;
        public long ends;
        public double tier;
        public final List<Bid> bids = new ArrayList<Bid>();
        public Account winner;

        public Offer(String id, Item item, Account seller, String planet, double startPrice, double buyout, long created, long ends) {
            this.id = id;
            this.item = item;
            this.seller = seller;
            this.planet = planet;
            this.startPrice = startPrice;
            this.buyout = buyout;
            this.created = created;
            this.ends = ends;
        }

        public Bid leading() {
            return bids.isEmpty() ? null : bids.get(bids.size() - 1);
        }
    }

    /**
     * A buy order: up to quantity items of a class at a markup, which is a percentage of the value
     * for stackable classes and PED above it for the others.
     */
    public static class Order {
        public final long id;
        public final ItemClass type;
        public final int quantity;
        public final double markup;
        public final Account owner;
        public final String planet;
        public final long ends;
        public final double reserved;

        public Order(long id, ItemClass type, int quantity, double markup, Account owner, String planet, long ends, double reserved) {
            this.id = id;
            this.type = type;
            this.quantity = quantity;
            this.markup = markup;
            this.owner = owner;
            this.planet = planet;
            this.ends = ends;
            this.reserved = reserved;
        }
    }

    /**
     * One result a blueprint can give, for a gender or for both ("").
     */
    public static class Result {
        public final ItemClass type;
        public final String gender;
        public final boolean preset;

        public Result(ItemClass type, String gender, boolean preset) {
            this.type = type;
            this.gender = gender;
            this.preset = preset;
        }
    }

    /**
     * One construction attempt of a session, with its detail rows: the flags that name a row's
     * icon, its title and its value.
     */
    public static class Attempt {
        public final int number;
        public final int success;
        public double value;
        public final Map<String, Integer> flags = new LinkedHashMap<String, Integer>();
        public final List<String[]> rows = new ArrayList<String[]>();

        public Attempt(int number, int success, double value) {
            this.number = number;
            this.success = success;
            this.value = value;
        }
    }

    /**
     * A blueprint of an account: what each attempt uses from storage, what it can give, and how
     * many attempts are left; with the attempts of this session.
     */
    public static class Blueprint {
        public final String id;
        public final ItemClass type;
        public final int level;
        public double qr;
        public double success;
        public int attempts;
        public final boolean limited;
        public double qualityConstant = 1;
        public boolean hasCondition = true;
        public String context = "IMSA";
        /**
         * Class to amount used by each attempt.
         */
        public final Map<ItemClass, Integer> ingredients = new LinkedHashMap<ItemClass, Integer>();
        public final List<Result> results = new ArrayList<Result>();
        public final List<Attempt> session = new ArrayList<Attempt>();
        /**
         * The residues each attempt used, in the order the request named them, last attempt last.
         */
        public final List<List<String>> residuesUsed = new ArrayList<List<String>>();

        public Blueprint(String id, ItemClass type, int level, double qr, double success, int attempts, boolean limited) {
            this.id = id;
            this.type = type;
            this.level = level;
            this.qr = qr;
            this.success = success;
            this.attempts = attempts;
            this.limited = limited;
        }
    }

    /**
     * A notification for an account, with an action the app can follow: its name and arguments.
     */
    public static class Notification {
        public final String id;
        public final long created;
        public final String title;
        public final String body;
        public boolean unread = true;
        public String action = "";
        public final Map<String, String> args = new LinkedHashMap<String, String>();

        public Notification(String id, long created, String title, String body) {
            this.id = id;
            this.created = created;
            this.title = title;
            this.body = body;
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
    public final List<Offer> offers = new ArrayList<Offer>();
    public final List<Order> orders = new ArrayList<Order>();
    private int nextId = 20000;
    public final Map<Long, ItemClass> classes = new LinkedHashMap<Long, ItemClass>();
    public final Map<Integer, String> categories = new LinkedHashMap<Integer, String>();
    public final Map<Integer, String> blueprintCategories = new LinkedHashMap<Integer, String>();
    public final Map<Integer, String> skillCategories = new LinkedHashMap<Integer, String>();
    public final Map<Integer, String> professionCategories = new LinkedHashMap<Integer, String>();
    /**
     * How many professions there are in all, achieved or not.
     */
    public int professionLimit;
    /**
     * Seconds that construction.prepare asks the app to wait before constructing.
     */
    public double constructionDelay = 0.2;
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
     * A new id for an offer, an order or an item.
     */
    public synchronized int nextId() {
        return nextId++;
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

    public ItemClass addClass(long id, String name, int category, int icon, double value, double power) {
        ItemClass type = new ItemClass(id, name, category, icon, value, power);
        classes.put(id, type);
        return type;
    }

    /**
     * The storage item, or the item fitted somewhere in it, with this id.
     */
    public Item find(List<Item> items, String id) {
        for (Item item : items) {
            if (item.id.equals(id)) {
                return item;
            }
            Item inside = find(item.enhancers, id);
            if (inside == null && item.attachments != null) {
                inside = find(item.attachments, id);
            }
            if (inside != null) {
                return inside;
            }
        }
        return null;
    }

    /**
     * Writes the string tables from what the world holds, keeping those it does not describe.
     */
    public void writeTables() {
        List<Entry> items = new ArrayList<Entry>();
        List<Entry> icons = new ArrayList<Entry>();
        for (ItemClass type : classes.values()) {
            items.add(new Entry(String.valueOf(type.id), type.name));
            icons.add(new Entry(String.valueOf(type.icon), "img/item-" + type.icon + ".png"));
            icons.add(new Entry(String.valueOf(1100 + type.icon), "img/enhancer-" + type.icon + ".png"));
        }
        tables.put("items", items);
        List<Entry> misc = new ArrayList<Entry>();
        for (Map.Entry<Integer, String> category : categories.entrySet()) {
            misc.add(new Entry(String.valueOf(category.getKey()), category.getValue()));
            icons.add(new Entry(String.valueOf(1000 + category.getKey()), "img/category-" + category.getKey() + ".png"));
        }
        for (Map.Entry<Integer, String> category : blueprintCategories.entrySet()) {
            misc.add(new Entry(String.valueOf(100 + category.getKey()), category.getValue()));
        }
        tables.put("misc", misc);
        List<Entry> skill = new ArrayList<Entry>();
        for (Map.Entry<Integer, String> category : skillCategories.entrySet()) {
            skill.add(new Entry(String.valueOf(category.getKey()), category.getValue()));
        }
        List<Entry> profession = new ArrayList<Entry>();
        for (Map.Entry<Integer, String> category : professionCategories.entrySet()) {
            profession.add(new Entry(String.valueOf(category.getKey()), category.getValue()));
            profession.add(new Entry(String.valueOf(100 + category.getKey()), "Professions of " + category.getValue().toLowerCase()));
            icons.add(new Entry(String.valueOf(1200 + category.getKey()), "img/profession-" + category.getKey() + ".png"));
        }
        for (Account account : accounts) {
            for (Skill known : account.skills) {
                if (!has(skill, String.valueOf(1000 + known.id))) {
                    skill.add(new Entry(String.valueOf(1000 + known.id), known.name));
                    skill.add(new Entry(String.valueOf(2000 + known.id), "Improves with every use of " + known.name.toLowerCase() + "."));
                    icons.add(new Entry(String.valueOf(100 + known.id), "img/skill-" + known.id + ".png"));
                }
            }
            for (Profession known : account.professions) {
                if (!has(profession, String.valueOf(1000 + known.id))) {
                    profession.add(new Entry(String.valueOf(1000 + known.id), known.name));
                    profession.add(new Entry(String.valueOf(100 + known.id), "The " + known.name.toLowerCase() + " profession."));
                }
            }
        }
        tables.put("skill", skill);
        tables.put("profession", profession);
        tables.put("icons", icons);
    }

    private static boolean has(List<Entry> table, String id) {
        for (Entry entry : table) {
            if (entry.id.equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The world that the start command and the tests begin with.
     */
    public static World sample() {
        World world = new World();
        long now = world.now();
        Account jane = new Account(42, "jane", "secret", "Jane Doe", 1234.56, LoginKind.PLAIN);
        world.accounts.add(jane);
        Account otc = new Account(43, "carl", "card", "Carl Card", 50, LoginKind.ONE_CODE);
        otc.card.put("A1", "3841");
        otc.card.put("B4", "9072");
        otc.card.put("C2", "1655");
        world.accounts.add(otc);
        Account otc2 = new Account(44, "dora@example.org", "twice", "Dora Double", 75.5, LoginKind.TWO_CODES);
        otc2.card.putAll(otc.card);
        otc2.card.put("D3", "4410");
        world.accounts.add(otc2);

        world.categories.put(1, "Weapons");
        world.categories.put(2, "Armor");
        world.categories.put(3, "Materials");
        world.categories.put(4, "Enhancers");
        world.categories.put(5, "Attachments");
        ItemClass pistol = world.addClass(5001, "Sollomate Pistol", 1, 21, 12.5, 42);
        pistol.description = "A light pistol for a new colonist.";
        ItemClass rifle = world.addClass(5002, "Chip Rifle", 1, 22, 45, 64);
        ItemClass helmet = world.addClass(5003, "Iron Helmet", 2, 23, 8.2, 12);
        ItemClass ingot = world.addClass(5004, "Lysterium Ingot", 3, 24, 0.05, 0);
        ItemClass enhancer = world.addClass(5005, "Damage Enhancer I", 4, 25, 1.2, 10);
        ItemClass scope = world.addClass(5006, "Rifle Scope", 5, 26, 3, 0);
        ItemClass sight = world.addClass(5007, "Laser Sight", 5, 27, 2, 0);

        Item first = new Item("9001", pistol, 0, 87.5, "IMSAO");
        first.unlockCount = 5;
        for (int socket = 1; socket <= 2; socket++) {
            Item fitted = new Item("700" + socket, enhancer, 1, 100, "IMOD");
            fitted.socket = socket;
            first.enhancers.add(fitted);
        }
        Item second = new Item("9002", rifle, 0, 60, "IMSAO");
        second.attachments = new ArrayList<Item>();
        second.attachments.add(new Item("8001", scope, 1, 100, "IMOD"));
        second.attachments.add(new Item("8002", sight, 1, 100, "IMOD"));
        jane.storage.add(first);
        jane.storage.add(second);
        jane.storage.add(new Item("9003", helmet, 0, 100, "IMS"));
        jane.storage.add(new Item("9004", ingot, 1200, 0, "IMSAO"));
        jane.storage.add(new Item("9005", enhancer, 3, 0, "IMSAO"));
        for (int i = 1; i <= 20; i++) {
            ItemClass ore = world.addClass(5100 + i, String.format("Ore Sample %02d", i), 3, 30 + i % 5, 0.1 * i, 0);
            jane.storage.add(new Item(String.valueOf(9100 + i), ore, 10 * i, 0, "IMS"));
        }

        world.categories.put(6, "Residues");
        ItemClass metal = world.addClass(5201, "Metal Residue", 6, 41, 0.01, 0);
        ItemClass energy = world.addClass(5202, "Energy Residue", 6, 42, 0.01, 0);
        jane.storage.add(new Item("9201", metal, 3, 0, "IMS"));
        jane.storage.add(new Item("9202", energy, 2, 0, "IMS"));
        ItemClass femaleHelmet = world.addClass(5008, "Iron Helmet (F)", 2, 23, 8.2, 12);
        femaleHelmet.gender = "F";
        world.blueprintCategories.put(1, "Weapon blueprints");
        world.blueprintCategories.put(2, "Armor blueprints");
        world.blueprintCategories.put(3, "Refining blueprints");
        Blueprint pistolPrint = new Blueprint("8801", world.addClass(6001, "Sollomate Pistol Blueprint", 1, 51, 0.5, 0), 1, 0.5, 0.9, 12, true);
        pistolPrint.ingredients.put(ingot, 20);
        pistolPrint.ingredients.put(world.classes.get(5105L), 10);
        pistolPrint.results.add(new Result(pistol, "", true));
        jane.blueprints.add(pistolPrint);
        Blueprint helmetPrint = new Blueprint("8802", world.addClass(6003, "Iron Helmet Blueprint", 2, 53, 0.8, 0), 2, 0.2, 0.6, 1000, false);
        helmetPrint.ingredients.put(ingot, 50);
        helmetPrint.results.add(new Result(helmet, "M", true));
        helmetPrint.results.add(new Result(femaleHelmet, "F", false));
        jane.blueprints.add(helmetPrint);
        Blueprint riflePrint = new Blueprint("8803", world.addClass(6002, "Chip Rifle Blueprint", 1, 52, 1.5, 0), 5, 0.1, 0.5, 3, true);
        riflePrint.ingredients.put(world.classes.get(5120L), 500);
        riflePrint.results.add(new Result(rifle, "", true));
        riflePrint.hasCondition = false;
        jane.blueprints.add(riflePrint);
        for (int i = 1; i <= 18; i++) {
            ItemClass ore = world.classes.get(5100L + i);
            Blueprint refining = new Blueprint(String.valueOf(8810 + i), world.addClass(6100 + i, "Refining Blueprint " + String.format("%02d", i), 3, 54, 0.2, 0),
                    1 + i % 4, 0.01 * i, 0.5 + 0.02 * i, 100, false);
            refining.ingredients.put(ore, 1);
            refining.results.add(new Result(ingot, "", true));
            refining.hasCondition = false;
            jane.blueprints.add(refining);
        }

        world.skillCategories.put(1, "Combat");
        world.skillCategories.put(2, "Industry");
        jane.skills.add(new Skill(1, "Aim", 1, 1234, 45.5, "Skilled", 30));
        jane.skills.add(new Skill(2, "Handgun", 1, 880, 12, "Adept", 70));
        jane.skills.add(new Skill(3, "Mining", 2, 310, 80, "Beginner", 10));
        world.professionCategories.put(1, "Combat");
        world.professionCategories.put(2, "Industry");
        jane.professions.add(new Profession(201, "Marksman", 1, "Novice", 45, 12));
        jane.professions.add(new Profession(202, "Gunner", 1, "Apprentice", 20, 8));
        jane.professions.add(new Profession(203, "Miner", 2, "Skilled", 75, 20));
        world.professionCategories.put(3, "Science");
        world.professionLimit = 5;

        world.tables.put("auction", list(new Entry("108", "All categories", new Entry("1", "Weapons", new Entry("11", "Pistols"), new Entry("12", "Rifles")),
                new Entry("2", "Armor", new Entry("21", "Helmets")), new Entry("3", "Materials", new Entry("31", "Ores"), new Entry("32", "Ingots")),
                new Entry("4", "Parts", new Entry("41", "Enhancers"), new Entry("42", "Attachments")))));
        pistol.auctionCategory = 11;
        rifle.auctionCategory = 12;
        helmet.auctionCategory = 21;
        helmet.gender = "F";
        ingot.auctionCategory = 32;
        enhancer.auctionCategory = 41;
        enhancer.limited = true;
        scope.auctionCategory = 42;
        sight.auctionCategory = 42;
        for (ItemClass type : world.classes.values()) {
            if (type.auctionCategory == 0) {
                type.auctionCategory = 31;
            }
        }
        long hour = 3600;
        Offer pistolOffer = new Offer("5501", new Item("9501", pistol, 0, 95, "IM"), otc, "1", 10, 20, now - 20 * hour, now + 52 * hour);
        pistolOffer.tier = 2;
        pistolOffer.bids.add(new Bid(otc2, 12, now - 3 * hour));
        world.offers.add(pistolOffer);
        world.offers.add(new Offer("5502", new Item("9502", rifle, 0, 80, "IM"), otc2, "1", 40, 0, now - 2 * hour, now + 24 * hour));
        world.offers.add(new Offer("5503", new Item("9503", ingot, 500, 0, "IM"), jane, "1", 25, 40, now - hour, now + 70 * hour));
        Offer helmetOffer = new Offer("5504", new Item("9504", helmet, 0, 100, "IM"), otc, "1", 9, 0, now - 5 * hour, now + 5 * hour);
        helmetOffer.bids.add(new Bid(jane, 9.5, now - 2 * hour));
        world.offers.add(helmetOffer);
        world.offers.add(new Offer("5505", new Item("9505", sight, 1, 100, "IM"), otc2, "2", 2, 0, now - hour, now + 30 * hour));
        Offer won = new Offer("5506", new Item("9506", scope, 1, 100, "IM"), otc, "1", 3, 0, now - 80 * hour, now - hour);
        won.bids.add(new Bid(jane, 3.5, now - 30 * hour));
        won.winner = jane;
        world.offers.add(won);
        for (int i = 1; i <= 20; i++) {
            ItemClass ore = world.classes.get(5100L + i);
            world.offers.add(new Offer(String.valueOf(5600 + i), new Item(String.valueOf(9600 + i), ore, 5 * i, 0, "IM"), otc2, "1",
                    ore.value * 5 * i, 0, now - i * hour, now + (100 - i) * hour));
        }
        world.orders.add(new Order(900, ingot, 1000, 105, otc, "1", now + 6 * 24 * hour, 52.5));
        world.orders.add(new Order(901, pistol, 1, 2, jane, "1", now + 5 * 24 * hour, 14.5));
        world.orders.add(new Order(902, helmet, 2, 1.5, otc2, "1", now + 3 * 24 * hour, 19.4));
        world.tables.put("planets", list(new Entry("1", "Calypso"), new Entry("2", "Arkadia")));
        world.writeTables();

        Notification outbid = new Notification("1", now - 7200, "Outbid", "You were outbid on Iron Helmet");
        outbid.action = "auction.offer";
        outbid.args.put("planet", "1");
        outbid.args.put("offer", "5504");
        jane.notifications.add(outbid);
        Notification wonScope = new Notification("2", now - 3600, "Auction won", "You won Rifle Scope");
        wonScope.unread = false;
        wonScope.action = "auction.won";
        wonScope.args.put("planet", "1");
        jane.notifications.add(wonScope);
        jane.notifications.add(new Notification("3", now - 600, "Welcome", "Welcome to the market"));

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
