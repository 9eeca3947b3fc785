/*
 * Part of the game server stand-in (see GameServer): an account's push and Hall-of-Fame settings
 * and its notifications.
 */
package gameserver;

import static gameserver.GameServer.el;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import gameserver.GameServer.Failure;
import gameserver.World.Account;
import gameserver.World.Notification;

final class SettingsFunctions {

    private SettingsFunctions() {
    }

    static void register(GameServer server) {
        World world = server.world;
        server.register("getConfig", request -> {
            Account account = world.session(request).account;
            return "<config>" + property("push_notification", account.push ? 1 : 0) + property("push_notification_auction", account.pushAuction ? 1 : 0)
                    + property("hof_message_min_ped_value", account.hofMinimum) + "</config>";
        });
        server.register("updateConfig", request -> {
            Account account = world.session(request).account;
            int hofMinimum = request.getInt("hof_message_min_ped_value", -1);
            if (hofMinimum < 0) {
                throw new Failure("Invalid Hall of Fame value");
            }
            account.push = request.get("push_notification").equals("1");
            account.pushAuction = request.get("push_notification_auction").equals("1");
            account.hofMinimum = hofMinimum;
            if (request.params.containsKey("push_notification_id")) {
                account.pushId = request.get("push_notification_id");
            }
            return "<response>" + el("success", 1) + "</response>";
        });
        server.register("testNotification", request -> {
            Account account = world.session(request).account;
            Notification test = new Notification(String.valueOf(world.nextId()), world.now(), "Test notification", "Notifications reach you.");
            account.notifications.add(test);
            if (account.push && !account.pushId.equals("") && server.pusher != null) {
                server.pusher.push(account.pushId, Map.of("title", test.title, "user", account.name, "id", test.id));
            }
            return "<response>" + el("success", 1) + "</response>";
        });
        server.register("getNotifications", request -> {
            StringBuilder xml = new StringBuilder("<notifications>");
            for (Notification notification : world.session(request).account.notifications) {
                xml.append(notification(notification));
            }
            return xml.append("</notifications>").toString();
        });
        server.register("getNotification", request -> "<notifications>" + notification(find(world, request)) + "</notifications>");
        server.register("markNotificationAsRead", request -> {
            find(world, request).unread = false;
            return "<response/>";
        });
    }

    private static Notification find(World world, GameServer.Request request) throws Failure {
        for (Notification notification : world.session(request).account.notifications) {
            if (notification.id.equals(request.get("id"))) {
                return notification;
            }
        }
        throw new Failure("No such notification");
    }

    private static String property(String name, Object value) {
        return "<property name=\"" + name + "\">" + value + "</property>";
    }

    private static String notification(Notification notification) {
        StringBuilder xml = new StringBuilder("<notification unread=\"").append(notification.unread ? 1 : 0).append("\">").append(el("id", notification.id))
                .append(el("created", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(notification.created * 1000))))
                .append(el("title", notification.title)).append(el("body", notification.body));
        if (!notification.action.equals("")) {
            // The name comes first: the app takes the attributes after it, in order, as arguments.
            xml.append("<action name=\"").append(notification.action).append('"');
            for (Map.Entry<String, String> arg : notification.args.entrySet()) {
                xml.append(' ').append(arg.getKey()).append("=\"").append(GameServer.escape(arg.getValue())).append('"');
            }
            xml.append("/>");
        }
        return xml.append("</notification>").toString();
    }
}
