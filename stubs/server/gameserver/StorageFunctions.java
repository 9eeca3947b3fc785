/*
 * Part of the game server stand-in (see GameServer): storage, item info, selling and detaching,
 * market values, skills and professions.
 */
package gameserver;

import static gameserver.GameServer.el;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import gameserver.GameServer.Failure;
import gameserver.GameServer.Request;
import gameserver.World.Account;
import gameserver.World.Item;
import gameserver.World.ItemClass;
import gameserver.World.Profession;
import gameserver.World.Skill;

final class StorageFunctions {

    /**
     * Points in a market graph, and its span in days, per period: day, week, month, year, decade.
     */
    private static final int[] POINTS = { 24, 7, 30, 12, 10 };
    private static final int[] DAYS = { 1, 7, 30, 365, 3650 };

    private StorageFunctions() {
    }

    static void register(GameServer server) {
        World world = server.world;
        server.register("getInventory", request -> {
            Account account = world.session(request).account;
            int category = request.getInt("filter_cat", 0);
            StringBuilder xml = new StringBuilder("<inventory>");
            for (Item item : list(request, account.storage, item -> item.type.name, Item::value,
                    item -> category == 0 || item.type.category == category)) {
                xml.append("<item id=\"").append(item.id).append("\">").append(el("class", item.type.id))
                        .append(el("value", AccountFunctions.money(item.value()))).append(el("quantity", item.quantity))
                        .append(el("condition", item.condition)).append(el("icon", item.type.icon))
                        .append("<flags L=\"0\" C=\"0\" M=\"0\" F=\"0\"/>").append(context(item.context, "IMSAO", "0")).append("</item>");
            }
            return xml.append(el("sort", request.get("sort"))).append("</inventory>").toString();
        });
        server.register("getItemInfo", request -> {
            Account account = world.session(request).account;
            List<Item> place = account.storage;
            if (!request.get("root_item").equals("")) {
                Item root = world.find(account.storage, request.get("root_item"));
                if (root == null) {
                    throw new Failure("No such item");
                }
                place = List.of(root);
            }
            Item item = world.find(place, request.get("item"));
            if (item == null) {
                // An item on offer is in nobody's storage while it is listed.
                item = world.find(world.offers.stream().filter(offer -> offer.winner == null).map(offer -> offer.item).toList(), request.get("item"));
            }
            if (item == null) {
                throw new Failure("No such item");
            }
            return itemInfo(request, item, item.type, request.get("enhancers").equals("1"), request.get("attachments").equals("1"));
        });
        server.register("getItemClassInfo", request -> {
            world.session(request);
            return itemInfo(request, null, type(world, request), false, false);
        });
        server.register("item.sell", request -> {
            Account account = world.session(request).account;
            for (World.Blueprint bp : account.blueprints) {
                if (bp.id.equals(request.get("item"))) {
                    account.blueprints.remove(bp);
                    account.balance += bp.type.value;
                    return "<response>" + el("success", 1) + "</response>";
                }
            }
            Item item = storageItem(account, request.get("item"));
            if (item.context.indexOf('S') < 0) {
                throw new Failure("This item cannot be sold");
            }
            account.storage.remove(item);
            account.balance += item.value();
            return "<response>" + el("success", 1) + "</response>";
        });
        server.register("item.detachEnhancer", request -> {
            Account account = world.session(request).account;
            Item parent = storageItem(account, request.get("parent_item"));
            Item enhancer = world.find(parent.enhancers, request.get("item"));
            if (enhancer == null || enhancer.context.indexOf('D') < 0) {
                throw new Failure("This enhancer cannot be detached");
            }
            parent.enhancers.remove(enhancer);
            account.storage.add(enhancer);
            return "<response>" + el("success", 1) + "</response>";
        });
        server.register("item.detachAttachment", request -> {
            Account account = world.session(request).account;
            for (Item item : account.storage) {
                if (item.attachments != null) {
                    Item attachment = world.find(item.attachments, request.get("item"));
                    if (attachment != null && item.attachments.remove(attachment)) {
                        account.storage.add(attachment);
                        return "<response>" + el("success", 1) + "</response>";
                    }
                }
            }
            throw new Failure("This attachment cannot be detached");
        });
        server.register("item.detachAll", request -> {
            Account account = world.session(request).account;
            Item item = storageItem(account, request.get("item"));
            if (item.attachments == null || item.attachments.isEmpty()) {
                throw new Failure("Nothing to detach");
            }
            account.storage.addAll(item.attachments);
            item.attachments.clear();
            return "<response>" + el("success", 1) + "</response>";
        });
        server.register("getMarketValues", request -> {
            world.session(request);
            ItemClass type = type(world, request);
            int tier = request.getInt("tier", 0);
            StringBuilder xml = new StringBuilder("<market_values>").append(el("class", type.id)).append(el("can_upgrade", type.category == 1 ? 1 : 0));
            for (int period = 6; period <= 10; period++) {
                xml.append("<time_period id=\"").append(period).append("\">")
                        .append(el("markup", String.format(Locale.US, "%.1f %%", markup(type, tier, period) * 100)))
                        .append(el("sale", String.format(Locale.US, "%.0f PED", type.value * POINTS[period - 6] * DAYS[period - 6] / 3)))
                        .append("</time_period>");
            }
            return xml.append("</market_values>").toString();
        });
        server.register("getMarketValueGraph", request -> {
            world.session(request);
            ItemClass type = type(world, request);
            int tier = request.getInt("tier", 0);
            int period = request.getInt("period", 8);
            if (period < 6 || period > 10) {
                throw new Failure("Unknown period");
            }
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            long end = world.now() * 1000;
            long start = end - DAYS[period - 6] * 86400000L;
            StringBuilder xml = new StringBuilder("<market_graph>").append(el("class", type.id)).append(el("tier", tier))
                    .append("<period start=\"").append(format.format(new Date(start))).append("\" end=\"").append(format.format(new Date(end))).append("\"/>");
            double markup = markup(type, tier, period);
            for (int i = 0; i < POINTS[period - 6]; i++) {
                xml.append("<v m=\"").append(String.format(Locale.US, "%.4f", markup + 0.03 * Math.sin(i)))
                        .append("\" s=\"").append(String.format(Locale.US, "%.2f", type.value * 10 * (1.2 + Math.cos(i * 0.7)))).append("\"/>");
            }
            return xml.append("</market_graph>").toString();
        });
        server.register("getSkills", request -> {
            Account account = world.session(request).account;
            int category = request.getInt("filter_cat", 0);
            StringBuilder xml = new StringBuilder("<skills>");
            for (Skill skill : list(request, account.skills, skill -> skill.name, skill -> skill.points,
                    skill -> category == 0 || skill.category == category)) {
                xml.append("<skill id=\"").append(skill.id).append("\">").append(el("category", skill.category)).append(el("points", skill.points))
                        .append(el("points_progress", skill.pointsProgress)).append(el("rank", skill.rank))
                        .append(el("rank_progress", skill.rankProgress)).append(el("locked", false)).append("</skill>");
            }
            return xml.append(el("sort", request.get("sort"))).append("</skills>").toString();
        });
        server.register("getProfessions", request -> {
            Account account = world.session(request).account;
            int category = request.getInt("filter_cat", 0);
            StringBuilder xml = new StringBuilder("<professions>").append(el("total_count", world.professionLimit))
                    .append(el("achieved", account.professions.size())).append(el("unachieved", world.professionLimit - account.professions.size()));
            for (Profession profession : list(request, account.professions, profession -> profession.name, profession -> profession.level,
                    profession -> category == 0 || profession.category == category)) {
                xml.append("<profession id=\"").append(profession.id).append("\">").append(el("category", profession.category))
                        .append(el("rank", profession.rank)).append(el("rank_progress", profession.rankProgress))
                        .append(el("level", profession.level)).append("</profession>");
            }
            return xml.append(el("sort", request.get("sort"))).append("</professions>").toString();
        });
    }

    /**
     * The rows of a list that match the request's text and the given filter, in the request's sort
     * by name or value, count of them from pos.
     */
    static <T> List<T> list(Request request, List<T> all, Function<T, String> name, ToDoubleFunction<T> value, Predicate<T> filter) {
        return list(request, all, name, Map.of("value", value), filter);
    }

    /**
     * The same, with the sorts that the keys name besides "name".
     */
    static <T> List<T> list(Request request, List<T> all, Function<T, String> name, Map<String, ToDoubleFunction<T>> keys, Predicate<T> filter) {
        String text = request.get("filter_text").trim().toLowerCase(Locale.US);
        List<T> rows = new ArrayList<T>();
        for (T row : all) {
            if (filter.test(row) && name.apply(row).toLowerCase(Locale.US).contains(text)) {
                rows.add(row);
            }
        }
        String sort = request.get("sort");
        String key = sort.length() > 1 ? sort.substring(1) : "";
        Comparator<T> order = null;
        if (key.equals("name")) {
            order = Comparator.comparing(name, String.CASE_INSENSITIVE_ORDER);
        } else if (keys.containsKey(key)) {
            order = Comparator.comparingDouble(keys.get(key));
        }
        if (order != null) {
            rows.sort(sort.startsWith("-") ? order.reversed() : order);
        }
        int pos = Math.max(0, request.getInt("pos", 0));
        int count = request.getInt("count", 20);
        return rows.subList(Math.min(pos, rows.size()), Math.min(rows.size(), pos + Math.max(0, count)));
    }

    /**
     * The context element of an item: each letter that it allows as "1", the others as given.
     */
    static String context(String allowed, String letters, String disabled) {
        StringBuilder xml = new StringBuilder("<context");
        for (char letter : letters.toCharArray()) {
            boolean on = allowed.indexOf(letter) >= 0;
            if (on || disabled != null) {
                xml.append(' ').append(letter).append("=\"").append(on ? "1" : disabled).append('"');
            }
        }
        return xml.append("/>").toString();
    }

    private static Item storageItem(Account account, String id) throws Failure {
        for (Item item : account.storage) {
            if (item.id.equals(id)) {
                return item;
            }
        }
        throw new Failure("No such item in your storage");
    }

    private static ItemClass type(World world, Request request) throws Failure {
        try {
            ItemClass type = world.classes.get(Long.parseLong(request.get("class").trim()));
            if (type != null) {
                return type;
            }
        } catch (NumberFormatException e) {
            // Answered below.
        }
        throw new Failure("No such item class");
    }

    private static double markup(ItemClass type, int tier, int period) {
        return 1 + (type.id % 7 + tier * 2 + (period - 6)) / 100.0;
    }

    /**
     * The item_info answer for an item, or for a class alone when the item is null.
     */
    private static String itemInfo(Request request, Item item, ItemClass type, boolean enhancers, boolean attachments) {
        StringBuilder xml = new StringBuilder("<response><item_info>").append(el("id", item == null ? "" : item.id)).append(el("class", type.id))
                .append(el("market", type.market ? 1 : 0)).append(el("enhanceable", item != null && item.unlockCount > 0 ? 1 : 0))
                .append(el("image", request.base + "/img/large-" + type.id + ".png"));
        xml.append("<basic_info>").append(row(0, "Value", AccountFunctions.money(item == null ? type.value : item.value()), "text", false, null, null));
        if (item != null && item.quantity == 0) {
            xml.append(row(0, "Condition", String.valueOf(item.condition), "percentage", false, null, null));
        } else if (item != null) {
            xml.append(row(0, "Quantity", String.valueOf(item.quantity), "text", false, null, null));
        }
        xml.append("</basic_info><detailed_info>");
        if (type.power > 0) {
            double power = type.power;
            boolean enhanced = enhancers && item != null && !item.enhancers.isEmpty();
            if (enhanced) {
                power *= 1 + 0.1 * item.enhancers.size();
            }
            xml.append(row(0, "Power", String.format(Locale.US, "%.1f", power), "text", enhanced, "Power", "What each use of the item does, with its enhancers when they are counted."));
        }
        if (item != null && item.attachments != null) {
            boolean counted = attachments && !item.attachments.isEmpty();
            xml.append(row(1, "Accuracy", String.valueOf(60 + (counted ? 10 * item.attachments.size() : 0)), "text", counted, null, null));
        }
        xml.append("</detailed_info><description>").append(row(0, type.description.equals("") ? type.name + "." : type.description, "", "text", false, null, null))
                .append("</description>");
        if (item != null && item.unlockCount > 0) {
            xml.append("<enhancers unlock_count=\"").append(item.unlockCount).append("\">");
            for (Item enhancer : item.enhancers) {
                xml.append("<enhancer id=\"").append(enhancer.id).append("\" indent=\"0\">").append(el("class", enhancer.type.id))
                        .append(el("icon", enhancer.type.icon)).append(el("socket", enhancer.socket)).append(context(enhancer.context, "IMOD", null)).append("</enhancer>");
            }
            xml.append("</enhancers>");
        }
        if (item != null && item.attachments != null) {
            xml.append("<attachments>");
            for (Item attachment : item.attachments) {
                xml.append("<attachment id=\"").append(attachment.id).append("\" indent=\"0\">").append(el("class", attachment.type.id))
                        .append(context(attachment.context, "IMOD", null)).append("</attachment>");
            }
            xml.append("</attachments>");
        }
        return xml.append("</item_info></response>").toString();
    }

    private static String row(int indent, String name, String value, String type, boolean modified, String title, String text) {
        return "<row indent=\"" + indent + "\">" + el("name", name) + "<value type=\"" + type + "\" mod=\"" + (modified ? 1 : 0) + "\">"
                + GameServer.escape(value) + "</value>" + (title == null ? "" : "<tooltip>" + el("title", title) + el("text", text) + "</tooltip>") + "</row>";
    }
}
