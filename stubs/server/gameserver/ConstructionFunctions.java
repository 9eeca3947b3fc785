/*
 * Part of the game server stand-in (see GameServer): blueprints, construction attempts and their
 * session. Attempts use ingredients and residues from storage and draw their outcome from the
 * world's own random sequence.
 */
package gameserver;

import static gameserver.AccountFunctions.money;
import static gameserver.GameServer.el;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.ToDoubleFunction;

import gameserver.GameServer.Failure;
import gameserver.World.Account;
import gameserver.World.Attempt;
import gameserver.World.Blueprint;
import gameserver.World.Item;
import gameserver.World.ItemClass;
import gameserver.World.Result;

final class ConstructionFunctions {

    private ConstructionFunctions() {
    }

    static void register(GameServer server) {
        World world = server.world;
        Random random = new Random(7);
        server.register("construction.getAllBPs", request -> {
            Account account = world.session(request).account;
            int category = request.getInt("filter_cat", 0);
            String bpLimited = request.get("filter_bp_lim");
            String resultLimited = request.get("filter_res_lim");
            Map<String, ToDoubleFunction<Blueprint>> keys = Map.of("level", bp -> bp.level, "qr", bp -> bp.qr, "success", bp -> bp.success,
                    "attempts", bp -> bp.attempts, "value", bp -> bp.type.value);
            StringBuilder xml = new StringBuilder("<bp_set>").append(el("sort", request.get("sort")));
            for (Blueprint bp : StorageFunctions.list(request, account.blueprints, bp -> bp.type.name, keys,
                    bp -> (category == 0 || bp.type.category == category) && limitation(bpLimited, bp.limited)
                            && limitation(resultLimited, bp.results.get(0).type.limited))) {
                xml.append("<bp id=\"").append(bp.id).append("\">").append(fields(bp)).append("</bp>");
            }
            return xml.append("</bp_set>").toString();
        });
        server.register("construction.getBPInfo", request -> {
            Account account = world.session(request).account;
            return info(account, blueprint(account, request.get("bp_id")));
        });
        server.register("construction.prepare", request -> {
            world.session(request);
            return "<prepare>" + el("duration", world.constructionDelay) + "</prepare>";
        });
        server.register("construction.construct", request -> {
            Account account = world.session(request).account;
            Blueprint bp = blueprint(account, request.get("bp_id"));
            if (bp.attempts <= 0) {
                throw new Failure("This blueprint has no attempts left");
            }
            for (Map.Entry<ItemClass, Integer> ingredient : bp.ingredients.entrySet()) {
                if (stored(account, ingredient.getKey()) < ingredient.getValue()) {
                    throw new Failure("You lack the ingredients for this blueprint");
                }
            }
            for (Map.Entry<ItemClass, Integer> ingredient : bp.ingredients.entrySet()) {
                take(account, ingredient.getKey(), ingredient.getValue());
            }
            double quality = request.getDouble("quality");
            double chance = bp.success / (1 + quality * bp.qualityConstant);
            List<String> residues = new ArrayList<String>();
            String used = null;
            for (String cid : request.get("residue_list").replaceAll("[\\[\\] ]", "").split(",")) {
                if (!cid.isEmpty()) {
                    residues.add(cid);
                    ItemClass type = world.classes.get(Long.parseLong(cid));
                    if (used == null && type != null && stored(account, type) > 0) {
                        take(account, type, 1);
                        used = type.name;
                        chance += 0.1;
                    }
                }
            }
            bp.residuesUsed.add(residues);
            double roll = random.nextDouble();
            int success = roll < chance ? 2 : roll < chance + 0.1 ? 1 : 0;
            Result result = bp.results.get(0);
            for (Result candidate : bp.results) {
                if (candidate.gender.equals(request.get("gender"))) {
                    result = candidate;
                }
            }
            Attempt attempt = new Attempt(bp.session.size() + 1, success, 0);
            attempt.rows.add(new String[] { "success", String.valueOf(success), "Result", success == 2 ? "Success" : success == 1 ? "Near success" : "Failure" });
            if (success == 2) {
                double condition = 50 + 50 * quality;
                double value = result.type.value * condition / 100;
                attempt.value = value;
                attempt.rows.add(new String[] { "", "", "Item", result.type.name });
                if (request.get("auto_sell").equals("1") && condition / 100 < request.getDouble("sell_condition_limit")) {
                    account.balance += value;
                    attempt.rows.add(new String[] { "", "", "Sold", money(value) });
                } else {
                    account.storage.add(new Item(String.valueOf(world.nextId()), result.type, 0, condition, "IMSAO"));
                }
                bp.qr = Math.min(1, bp.qr + 0.01);
                attempt.flags.put("QR", 1);
                attempt.rows.add(new String[] { "QR", "1", "QR", "+0.01" });
                if (quality >= 0.5) {
                    attempt.flags.put("HOF", 1);
                    attempt.rows.add(new String[] { "HOF", "1", "Global", money(value) });
                }
            }
            if (used != null) {
                attempt.flags.put("Residue", 1);
                attempt.rows.add(new String[] { "Residue", "1", "Residue", used });
            }
            if (attempt.number % 3 == 0) {
                attempt.flags.put("BP", 1);
                attempt.rows.add(new String[] { "BP", "1", "Blueprint found", bp.type.name });
            }
            attempt.flags.put("Skill", 1);
            attempt.rows.add(new String[] { "Skill", "1", "Skill", "+1" });
            bp.session.add(attempt);
            if (bp.limited) {
                bp.attempts--;
            }
            return "<construct>" + attemptXml(attempt) + el("construction_delay", world.constructionDelay) + info(account, bp) + "</construct>";
        });
        server.register("construction.getBPSessionAttempts", request -> {
            Blueprint bp = blueprintOfClass(world.session(request).account, request.get("bp_cid"));
            Map<String, ToDoubleFunction<Attempt>> keys = Map.of("number", attempt -> attempt.number, "value", attempt -> attempt.value,
                    "success", attempt -> attempt.success, "icon", attempt -> attempt.flags.size());
            StringBuilder xml = new StringBuilder("<attempts>").append(el("class", bp.type.id)).append(el("sort", request.get("sort")));
            for (Attempt attempt : StorageFunctions.list(request, bp.session, attempt -> String.valueOf(attempt.number), keys, attempt -> true)) {
                xml.append(attemptXml(attempt));
            }
            return xml.append("</attempts>").toString();
        });
        server.register("construction.getBPSessionSummary", request -> {
            Blueprint bp = blueprintOfClass(world.session(request).account, request.get("bp_cid"));
            int[] counts = new int[3];
            double total = 0;
            for (Attempt attempt : bp.session) {
                counts[attempt.success]++;
                total += attempt.value;
            }
            return "<summary>" + row("Attempts", bp.session.size()) + row("Successes", counts[2]) + row("Near successes", counts[1])
                    + row("Failures", counts[0]) + row("Total value", money(total) + " PED") + "</summary>";
        });
    }

    private static boolean limitation(String filter, boolean limited) {
        return filter.equals("") || filter.equals(limited ? "1" : "2");
    }

    private static String row(String title, Object value) {
        return "<row>" + el("col", title) + el("col", value) + "</row>";
    }

    private static String fields(Blueprint bp) {
        return el("class", bp.type.id) + el("value", money(bp.type.value)) + el("category", bp.type.category) + el("level", bp.level)
                + el("qr", money(bp.qr)) + el("success", money(bp.success)) + el("attempts", bp.attempts);
    }

    private static String info(Account owner, Blueprint bp) {
        StringBuilder xml = new StringBuilder("<bp id=\"").append(bp.id).append("\">").append(fields(bp)).append(el("has_condition", bp.hasCondition ? 1 : 0))
                .append(el("success_quality_constant", bp.qualityConstant)).append(StorageFunctions.context(bp.context, "IMOSA", "0")).append("<ingredients>");
        for (Map.Entry<ItemClass, Integer> ingredient : bp.ingredients.entrySet()) {
            xml.append("<item>").append(el("class", ingredient.getKey().id)).append(el("amount", ingredient.getValue()))
                    .append(el("storage_amount", stored(owner, ingredient.getKey()))).append("<context I=\"1\" M=\"1\" O=\"1\"/></item>");
        }
        xml.append("</ingredients><residue_list>");
        if (bp.hasCondition) {
            for (Item item : owner.storage) {
                if (item.type.category == 6 && item.quantity > 0) {
                    xml.append("<item>").append(el("class", item.type.id)).append(el("amount", item.quantity)).append("</item>");
                }
            }
        }
        xml.append("</residue_list><result>");
        for (Result result : bp.results) {
            xml.append("<item").append(result.gender.equals("") ? "" : " gender=\"" + result.gender + "\"").append(" default=\"").append(result.preset ? 1 : 0)
                    .append("\">").append(el("class", result.type.id)).append("<context I=\"1\" M=\"1\" O=\"1\"/></item>");
        }
        return xml.append("</result></bp>").toString();
    }

    private static String attemptXml(Attempt attempt) {
        StringBuilder xml = new StringBuilder("<result success=\"").append(attempt.success).append('"');
        for (String flag : new String[] { "HOF", "BP", "QR", "Residue", "Skill", "Jackpot" }) {
            xml.append(' ').append(flag).append("=\"").append(attempt.flags.getOrDefault(flag, 0)).append('"');
        }
        xml.append('>').append(el("number", attempt.number)).append(el("value", money(attempt.value))).append("<details>");
        for (String[] row : attempt.rows) {
            xml.append("<row").append(row[0].equals("") ? "" : " " + row[0] + "=\"" + row[1] + "\"").append('>').append(el("col", row[2]))
                    .append(el("col", row[3])).append("</row>");
        }
        return xml.append("</details></result>").toString();
    }

    private static int stored(Account account, ItemClass type) {
        int amount = 0;
        for (Item item : account.storage) {
            if (item.type == type) {
                amount += item.quantity;
            }
        }
        return amount;
    }

    private static void take(Account account, ItemClass type, int amount) {
        for (Item item : new ArrayList<Item>(account.storage)) {
            if (item.type == type && amount > 0) {
                int taken = Math.min(amount, item.quantity);
                item.quantity -= taken;
                amount -= taken;
                if (item.quantity == 0) {
                    account.storage.remove(item);
                }
            }
        }
    }

    private static Blueprint blueprint(Account account, String id) throws Failure {
        for (Blueprint bp : account.blueprints) {
            if (bp.id.equals(id)) {
                return bp;
            }
        }
        throw new Failure("No such blueprint");
    }

    private static Blueprint blueprintOfClass(Account account, String cid) throws Failure {
        for (Blueprint bp : account.blueprints) {
            if (String.valueOf(bp.type.id).equals(cid)) {
                return bp;
            }
        }
        throw new Failure("No such blueprint");
    }
}
