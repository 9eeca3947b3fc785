/*
 * Stand-in for Google's push service, which is not rebuilt: it makes a registration id on the
 * device for a package and removes it again, answering each as the REGISTRATION broadcast, and
 * delivers a push to a registered id as the RECEIVE broadcast.
 */
package gcmservice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class PushService {

    private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    /**
     * Registration id to package.
     */
    private static final Map<String, String> registrations = new ConcurrentHashMap<String, String>();

    private PushService() {
    }

    public static void register(Context context, String packageName, String... senderIds) {
        String regId = UUID.randomUUID().toString();
        registrations.put(regId, packageName);
        Intent answer = broadcast(packageName, REGISTRATION);
        answer.putExtra("registration_id", regId);
        context.sendBroadcast(answer);
    }

    public static void unregister(Context context, String packageName) {
        registrations.values().removeIf(packageName::equals);
        Intent answer = broadcast(packageName, REGISTRATION);
        answer.putExtra("unregistered", packageName);
        context.sendBroadcast(answer);
    }

    /**
     * Delivers data to the package registered under regId; false when no package is.
     */
    public static boolean send(Context context, String regId, Bundle data) {
        String packageName = registrations.get(regId);
        if (packageName == null) {
            return false;
        }
        Intent push = broadcast(packageName, RECEIVE);
        push.putExtras(data);
        context.sendBroadcast(push);
        return true;
    }

    private static Intent broadcast(String packageName, String action) {
        Intent intent = new Intent(action);
        intent.setPackage(packageName);
        intent.addCategory(packageName);
        return intent;
    }
}
