/*
 * Part of the game server stand-in (see GameServer): the auction's offers, bids and buy orders.
 */
package gameserver;

import static gameserver.AccountFunctions.money;
import static gameserver.GameServer.el;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import gameserver.GameServer.Failure;
import gameserver.GameServer.Request;
import gameserver.World.Account;
import gameserver.World.Bid;
import gameserver.World.Entry;
import gameserver.World.Item;
import gameserver.World.ItemClass;
import gameserver.World.Offer;
import gameserver.World.Order;

final class AuctionFunctions {

    /**
     * The category that stands for all of them.
     */
    private static final int ALL = 108;

    private AuctionFunctions() {
    }

    static void register(GameServer server) {
        World world = server.world;
        server.register("auction.getOffers", request -> {
            Account account = world.session(request).account;
            return offers(world, request, account, offer -> offer.winner == null && offer.ends > world.now() && filtered(world, request, offer.item.type)
                    && (!request.get("filter_buyout").equals("1") || offer.buyout > 0));
        });
        server.register("auction.getMyOffers", request -> {
            Account account = world.session(request).account;
            return offers(world, request, account, offer -> offer.seller == account && offer.winner == null && filtered(world, request, offer.item.type));
        });
        server.register("auction.getMyBids", request -> {
            Account account = world.session(request).account;
            return offers(world, request, account, offer -> offer.winner == null && offer.bids.stream().anyMatch(bid -> bid.bidder == account));
        });
        server.register("auction.getWon", request -> {
            Account account = world.session(request).account;
            return offers(world, request, account, offer -> offer.winner == account);
        });
        server.register("auction.retrieveWonItem", request -> {
            Account account = world.session(request).account;
            Offer offer = offer(world, request);
            if (offer.winner != account) {
                throw new Failure("You have not won this offer");
            }
            world.offers.remove(offer);
            account.storage.add(offer.item);
            return "<response>" + el("success", 1) + "</response>";
        });
        server.register("auction.getOfferInfo", request -> {
            Account account = world.session(request).account;
            Offer offer = offer(world, request);
            Bid leading = offer.leading();
            double min = leading == null ? offer.startPrice : leading.price + 0.01;
            StringBuilder xml = new StringBuilder("<response><offer>").append(el("class", offer.item.type.id)).append(el("id", offer.item.id))
                    .append(el("seller", offer.seller.avatarName)).append(el("quantity", Math.max(1, offer.item.quantity)))
                    .append(el("posted", date(offer.created))).append(el("start_price", money(offer.startPrice)))
                    .append(el("max_bid", leading == null ? "" : money(leading.price))).append(el("buyout", offer.buyout > 0 ? money(offer.buyout) : ""))
                    .append(el("value", money(offer.item.value()))).append(el("time_left", timeLeft(world, offer.ends)));
            if (offer.seller == account) {
                xml.append("<is_owner/>");
            }
            if (leading != null && leading.bidder == account) {
                xml.append("<is_leader/>");
            }
            xml.append("<new_bid_range min=\"").append(money(min)).append("\" max=\"").append(offer.buyout > 0 ? money(offer.buyout) : "").append("\"/><bids>");
            for (int i = offer.bids.size() - 1; i >= 0; i--) {
                Bid bid = offer.bids.get(i);
                xml.append("<bid>").append(el("name", bid.bidder.avatarName)).append(el("price", money(bid.price)))
                        .append(el("elapsed", span(world.now() - bid.time))).append("</bid>");
            }
            return xml.append("</bids></offer></response>").toString();
        });
        server.register("auction.placeBid", request -> {
            Account account = world.session(request).account;
            Offer offer = offer(world, request);
            double price = Math.round(price(request, "price") * 100) / 100.0;
            Bid leading = offer.leading();
            double min = leading == null ? offer.startPrice : leading.price + 0.01;
            if (offer.seller == account) {
                throw new Failure("You cannot bid on your own offer");
            }
            if (price < min - 0.001 || (offer.buyout > 0 && price > offer.buyout)) {
                throw new Failure("The bid is outside the allowed range");
            }
            double owed = leading != null && leading.bidder == account ? price - leading.price : price;
            if (owed > account.balance) {
                throw new Failure("You do not have enough funds for this bid");
            }
            if (leading != null) {
                leading.bidder.balance += leading.price;
            }
            account.balance -= price;
            offer.bids.add(new Bid(account, price, world.now()));
            if (offer.buyout > 0 && price >= offer.buyout) {
                offer.winner = account;
                offer.ends = world.now();
                offer.seller.balance += price;
            }
            return "<response>" + el("success", 1) + "</response>";
        });
        server.register("auction.removeOffer", request -> {
            Account account = world.session(request).account;
            Offer offer = offer(world, request);
            if (offer.seller != account) {
                throw new Failure("This is not your offer");
            }
            if (!offer.bids.isEmpty()) {
                throw new Failure("An offer with bids cannot be removed");
            }
            world.offers.remove(offer);
            account.storage.add(offer.item);
            return "<response>" + el("success", 1) + "</response>";
        });
        server.register("auction.prepareOffer", request -> {
            Item item = sellable(world, request);
            return "<response>" + el("start_price", money(item.value())) + el("fee", money(fee(item.value(), 0)) + " PED")
                    + el("markup", "100.00%") + el("markup_buyout", "") + "</response>";
        });
        server.register("auction.getOfferValues", request -> {
            Item item = sellable(world, request);
            double price = price(request, "price");
            double buyout = price(request, "buyout");
            return "<response>" + el("start_price", money(item.value())) + el("fee", money(fee(price, buyout)) + " PED")
                    + el("markup", markupOf(price, item.value())) + el("markup_buyout", buyout > 0 ? markupOf(buyout, item.value()) : "") + "</response>";
        });
        server.register("auction.createOffer", request -> {
            Account account = world.session(request).account;
            Item item = sellable(world, request);
            double price = price(request, "price");
            double buyout = price(request, "buyout");
            int days = request.getInt("days", 0);
            if (price < item.value()) {
                throw new Failure("The opening bid must be at least the item's value");
            }
            if (buyout > 0 && buyout < price) {
                throw new Failure("The buyout must be at least the opening bid");
            }
            if (days < 1 || days > world.maxOfferDays) {
                throw new Failure("The offer must run from 1 to " + world.maxOfferDays + " days");
            }
            double fee = fee(price, buyout);
            if (fee > account.balance) {
                throw new Failure("You do not have enough funds for the fee");
            }
            account.balance -= fee;
            account.storage.remove(item);
            world.offers.add(new Offer(String.valueOf(world.nextId()), item, account, account.planet, price, buyout, world.now(), world.now() + days * 86400L));
            return "<response>" + el("success", 1) + "</response>";
        });
        server.register("auction.getOrders", request -> {
            Account account = world.session(request).account;
            return orders(world, request, account, order -> order.ends > world.now());
        });
        server.register("auction.getMyOrders", request -> {
            Account account = world.session(request).account;
            return orders(world, request, account, order -> order.owner == account);
        });
        server.register("auction.removeOrder", request -> {
            Account account = world.session(request).account;
            Order order = null;
            for (Order candidate : world.orders) {
                if (String.valueOf(candidate.id).equals(request.get("id"))) {
                    order = candidate;
                }
            }
            if (order == null || order.owner != account) {
                throw new Failure("No such order of yours");
            }
            world.orders.remove(order);
            account.balance += order.reserved;
            return "<response>" + el("success", 1) + "</response>";
        });
        server.register("auction.getOrderableItems", request -> {
            world.session(request);
            int category = request.getInt("filter_cat", ALL);
            StringBuilder xml = new StringBuilder("<response>");
            for (ItemClass type : StorageFunctions.list(request, new ArrayList<ItemClass>(world.classes.values()), type -> type.name, type -> type.value,
                    type -> type.market && inCategory(world, type, category))) {
                xml.append("<item class=\"").append(type.id).append("\"/>");
            }
            return xml.append("</response>").toString();
        });
        server.register("auction.beginOrder", request -> {
            world.session(request);
            ItemClass type = orderable(world, request);
            boolean percent = percent(type);
            return "<response>" + el("vpa", 1) + el("mp", percent ? 1 : 0) + el("markup_value", money(percent ? 100 : 0.01))
                    + el("markup_text", percent ? "Max markup (% of TT)" : "Max markup (PED above TT)") + "</response>";
        });
        server.register("auction.updateOrder", request -> {
            world.session(request);
            ItemClass type = orderable(world, request);
            double reserved = reserved(type, request.getInt("quantity", 0), request.getDouble("markup"));
            return "<response>" + el("fee", money(orderFee(world, reserved, request.getInt("days", 0))) + " PED")
                    + el("reserved_funds", money(reserved) + " PED") + "</response>";
        });
        server.register("auction.createOrder", request -> {
            Account account = world.session(request).account;
            ItemClass type = orderable(world, request);
            int quantity = request.getInt("quantity", 0);
            int days = request.getInt("days", 0);
            double markup = request.getDouble("markup");
            if (quantity < 1) {
                throw new Failure("Order at least one item");
            }
            if (days < 1 || days > world.maxOrderDays) {
                throw new Failure("The order must run from 1 to " + world.maxOrderDays + " days");
            }
            if (markup < (percent(type) ? 100 : 0.01)) {
                throw new Failure("The markup is too low");
            }
            double reserved = reserved(type, quantity, markup);
            double fee = orderFee(world, reserved, days);
            if (reserved + fee > account.balance) {
                throw new Failure("You do not have enough funds for this order");
            }
            account.balance -= reserved + fee;
            world.orders.add(new Order(world.nextId(), type, quantity, markup, account, account.planet, world.now() + days * 86400L, reserved));
            return "<response>" + el("success", 1) + "</response>";
        });
    }

    private static String offers(World world, Request request, Account account, Predicate<Offer> filter) {
        StringBuilder xml = new StringBuilder("<response>").append(el("sort", request.get("sort")));
        Map<String, ToDoubleFunction<Offer>> keys = Map.of("q", offer -> offer.item.quantity, "v", offer -> offer.item.value(),
                "b", AuctionFunctions::bid, "y", offer -> offer.buyout, "m", offer -> bid(offer) / Math.max(0.01, offer.item.value()),
                "t", offer -> offer.ends);
        for (Offer offer : StorageFunctions.list(request, world.offers, offer -> offer.item.type.name, keys,
                offer -> offer.planet.equals(request.get("planet")) && filter.test(offer))) {
            Bid leading = offer.leading();
            xml.append("<offer id=\"").append(offer.id).append("\">").append(el("class", offer.item.type.id)).append(el("owner", offer.seller.id))
                    .append(el("quantity", Math.max(1, offer.item.quantity))).append(el("time_left", timeLeft(world, offer.ends)))
                    .append(el("time_since_created", span(world.now() - offer.created))).append(el("num_bids", offer.bids.size()))
                    .append(el("value", money(offer.item.value()))).append(el("start_price", money(offer.startPrice)))
                    .append(el("max_bid", leading == null ? "" : money(leading.price))).append(el("bid", money(bid(offer))))
                    .append(el("buyout", offer.buyout > 0 ? money(offer.buyout) : "")).append(el("markup", markupOf(bid(offer), offer.item.value())));
            if (offer.tier > 0) {
                xml.append(el("tier", offer.tier));
            }
            if (!offer.item.enhancers.isEmpty()) {
                xml.append("<flags enh=\"1\"/>");
            }
            if (offer.seller == account) {
                xml.append("<is_owner/>");
            }
            if (leading != null && leading.bidder == account) {
                xml.append("<is_leader/>");
            }
            xml.append("</offer>");
        }
        return xml.append("</response>").toString();
    }

    private static String orders(World world, Request request, Account account, Predicate<Order> filter) {
        StringBuilder xml = new StringBuilder("<response>").append(el("sort", request.get("sort")));
        Map<String, ToDoubleFunction<Order>> keys = Map.of("q", order -> order.quantity, "m", order -> order.markup, "t", order -> order.ends);
        for (Order order : StorageFunctions.list(request, world.orders, order -> order.type.name, keys,
                order -> order.planet.equals(request.get("planet")) && filtered(world, request, order.type) && filter.test(order))) {
            xml.append("<order id=\"").append(order.id).append("\">").append(el("class", order.type.id)).append(el("quantity", order.quantity))
                    .append(el("markup", percent(order.type) ? money(order.markup) + "%" : money(order.markup) + " PED"))
                    .append(el("time_left", timeLeft(world, order.ends)))
                    .append(el("is_owner", order.owner == account ? 1 : 0)).append("</order>");
        }
        return xml.append("</response>").toString();
    }

    /**
     * Whether the class passes the request's category, gender and limitation filters.
     */
    private static boolean filtered(World world, Request request, ItemClass type) {
        String gender = request.get("filter_gender");
        String limited = request.get("filter_limited");
        return inCategory(world, type, request.getInt("filter_cat", ALL)) && (gender.equals("") || gender.equals(type.gender))
                && (limited.equals("") || limited.equals(type.limited ? "L" : "U"));
    }

    private static boolean inCategory(World world, ItemClass type, int category) {
        if (category == ALL || category == 0 || type.auctionCategory == category) {
            return true;
        }
        return contains(world.tables.get("auction"), String.valueOf(category), String.valueOf(type.auctionCategory), false);
    }

    /**
     * Whether the entry with the id leaf stands below the one with the id category.
     */
    private static boolean contains(List<Entry> entries, String category, String leaf, boolean below) {
        for (Entry entry : entries) {
            if ((below && entry.id.equals(leaf)) || contains(entry.children, category, leaf, below || entry.id.equals(category))) {
                return true;
            }
        }
        return false;
    }

    private static double bid(Offer offer) {
        return offer.leading() == null ? offer.startPrice : offer.leading().price;
    }

    private static Offer offer(World world, Request request) throws Failure {
        for (Offer offer : world.offers) {
            if (offer.id.equals(request.get("id")) && offer.planet.equals(request.get("planet"))) {
                return offer;
            }
        }
        throw new Failure("This offer does not exist anymore");
    }

    private static Item sellable(World world, Request request) throws Failure {
        Account account = world.session(request).account;
        for (Item item : account.storage) {
            if (item.id.equals(request.get("item")) && item.context.indexOf('A') >= 0) {
                return item;
            }
        }
        throw new Failure("This item cannot be put up for auction");
    }

    private static ItemClass orderable(World world, Request request) throws Failure {
        try {
            ItemClass type = world.classes.get(Long.parseLong(request.get("class").trim()));
            if (type != null && type.market) {
                return type;
            }
        } catch (NumberFormatException e) {
            // Answered below.
        }
        throw new Failure("This item cannot be ordered");
    }

    /**
     * A price as the app sends it, a number with "PED" after it.
     */
    private static double price(Request request, String name) throws Failure {
        try {
            return Double.parseDouble(request.get(name).replace("PED", "").trim());
        } catch (NumberFormatException e) {
            throw new Failure("Invalid value for " + name);
        }
    }

    private static boolean percent(ItemClass type) {
        return type.category == 3;
    }

    private static double reserved(ItemClass type, int quantity, double markup) {
        return percent(type) ? quantity * type.value * markup / 100 : quantity * (type.value + markup);
    }

    private static double orderFee(World world, double reserved, int days) {
        return world.orderFee + reserved * 0.01 + days * 0.05;
    }

    private static double fee(double price, double buyout) {
        return 0.5 + Math.max(price, buyout) * 0.01;
    }

    private static String markupOf(double price, double value) {
        return String.format(Locale.US, "%.2f%%", value > 0 ? price / value * 100 : 100);
    }

    private static String timeLeft(World world, long ends) {
        return ends <= world.now() ? "Ended" : span(ends - world.now());
    }

    private static String span(long seconds) {
        long hours = seconds / 3600;
        return hours >= 24 ? hours / 24 + "d " + hours % 24 + "h" : hours + "h " + seconds % 3600 / 60 + "m";
    }

    private static String date(long seconds) {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new java.util.Date(seconds * 1000));
    }
}
