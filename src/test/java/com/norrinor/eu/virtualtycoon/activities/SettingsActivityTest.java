/*
 * Robolectric tests of the settings screen against the server's record for the test account,
 * looked up before each test. installGoogleServices and runStartedService are static helpers, also
 * used by the notification tests: the first makes push registration possible, and the second runs
 * the intent service it starts on a plain thread. open logs in and builds the screen, while push
 * and save reach its toggle and save button. The tests check that the screen shows the server's
 * values, that save follows unsaved changes, and that saving registers, updates or unregisters the
 * device and sends only when it has to.
 */
package com.norrinor.eu.virtualtycoon.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gcm.GCMRegistrar;
import com.norrinor.eu.virtualtycoon.GCMIntentService;
import com.norrinor.eu.virtualtycoon.R;
import com.norrinor.eu.virtualtycoon.WithServer;

import gameserver.World;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class SettingsActivityTest extends WithServer {

    private SettingsActivity settings;
    private World.Account jane;

    /**
     * A device with Google's services, as GCM needs.
     */
    static void installGoogleServices() {
        PackageInfo gsf = new PackageInfo();
        gsf.packageName = "com.google.android.gsf";
        // Without this package on the device, the screen reports push as unsupported.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gsf);
    }

    /**
     * Runs the intent service that the push client started, as the system would: on a worker
     * thread of its own, which has no looper.
     */
    static void runStartedService() {
        idle();
        // Takes the intent the push client started, so each call consumes one started service.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        GCMIntentService service = Robolectric.buildIntentService(GCMIntentService.class, started).create().get();
        // A one-slot array carries a failure out of the lambda, which can only capture effectively
        // final locals.
        Throwable[] thrown = new Throwable[1];
        // The handler runs on a new thread that has no looper, so code in it cannot rely on
        // running on the main thread.
        Thread worker = new Thread(() -> {
            try {
                ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, started));
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        worker.start();
        try {
            // Joining makes the call synchronous; an interrupt fails the test.
            worker.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Rethrowing on the test thread keeps a failure inside the service from being lost with
        // the worker.
        if (thrown[0] != null) {
            throw new AssertionError(thrown[0]);
        }
        // The last idle runs whatever the service posted to the main looper.
        idle();
    }

    @Before
    public void findJane() {
        // Tests set fields on this record before open, so the screen loads those values.
        jane = world.account("jane");
    }

    private void open() {
        logIn("jane", "secret", MainMenuActivity.class);
        waitForRequests();
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        waitForRequests();
    }

    private ToggleButton push() {
        return (ToggleButton) settings.findViewById(R.id.push_notifications);
    }

    private void save() {
        settings.findViewById(R.id.save_settings).performClick();
        waitForRequests();
    }

    @Test
    public void settingsShowTheServersValues() {
        installGoogleServices();
        jane.push = true;
        jane.hofMinimum = 500;
        open();

        assertTrue(push().isChecked());
        assertFalse(((ToggleButton) settings.findViewById(R.id.push_notifications_auction)).isChecked());
        // Nothing differs from the stored values yet, so save starts disabled.
        assertFalse(settings.findViewById(R.id.save_settings).isEnabled());
        settings.findViewById(R.id.set_hof_value).performClick();
        // The picker's wheel is the first child of the popup's content view.
        WheelView wheel = (WheelView) ((ViewGroup) popup().findViewById(R.id.popup_content)).getChildAt(0);
        assertEquals("500", ((NumericWheelAdapter) wheel.getViewAdapter()).getItemText(wheel.getCurrentItem()).toString());
    }

    @Test
    public void deviceWithoutPushSupportSaysSoAndAsksNothing() {
        // No push services are installed, so the screen shows push disabled and unchecked in red
        // even though the server has it on.
        jane.push = true;
        open();

        TextView label = (TextView) settings.findViewById(R.id.push_notifications_label);
        assertEquals(settings.getString(R.string.settings_enablepush) + " " + settings.getString(R.string.settings_push_unsupported), label.getText().toString());
        assertEquals(Color.RED, label.getCurrentTextColor());
        assertFalse(push().isEnabled());
        assertFalse(push().isChecked());
    }

    @Test
    public void saveIsEnabledOnlyWhileAValueDiffers() {
        installGoogleServices();
        open();
        // The picker starts at the stored 100; setting it unmoved changes nothing.
        settings.findViewById(R.id.set_hof_value).performClick();
        popup().findViewById(R.id.set).performClick();
        assertFalse(settings.findViewById(R.id.save_settings).isEnabled());
        // Checking and then unchecking push shows that save follows the difference from the stored
        // values, not whether anything was touched.
        push().setChecked(true);
        assertTrue(settings.findViewById(R.id.save_settings).isEnabled());
        push().setChecked(false);
        assertFalse(settings.findViewById(R.id.save_settings).isEnabled());
    }

    @Test
    public void turningPushOnRegistersAndSendsTheRegistrationWithTheHofValue() {
        installGoogleServices();
        open();
        settings.findViewById(R.id.set_hof_value).performClick();
        pick("2");
        // Picking "2" alone already differs from the stored value; it is saved as 1000 below.
        assertTrue(settings.findViewById(R.id.save_settings).isEnabled());
        push().setChecked(true);
        // Saving with push on starts registration. The server update follows once the service has
        // run and the id is known.
        save();

        runStartedService();
        waitForRequests();
        String regId = GCMRegistrar.getRegistrationId(context);
        assertFalse(regId.isEmpty());
        // The id is kept by the push client and in preferences under PUSH_ID, and the server
        // receives it along with the hof value.
        assertEquals(regId, context.getSharedPreferences("com.norrinor.entropiamobile", 0).getString("PUSH_ID", ""));
        assertEquals(regId, jane.pushId);
        assertTrue(jane.push);
        assertEquals(1000, jane.hofMinimum);
        assertEquals(settings.getString(R.string.settings_updated), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registeredDeviceSendsItsChangesAndUnregistersWhenPushIsTurnedOff() {
        installGoogleServices();
        jane.push = true;
        // The device is registered before the screen opens, so the screen starts with a known id.
        gcmservice.PushService.register(context, context.getPackageName());
        runStartedService();
        waitForRequests();
        String regId = GCMRegistrar.getRegistrationId(context);
        open();

        ((ToggleButton) settings.findViewById(R.id.push_notifications_auction)).setChecked(true);
        save();
        assertTrue(jane.pushAuction);
        assertEquals(settings.getString(R.string.settings_updated), ShadowToast.getTextOfLatestToast());
        assertFalse(settings.findViewById(R.id.save_settings).isEnabled());
        // Changing only the auction flag on a registered device goes straight to the server; no
        // service is started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // Turning push off starts unregistration through the service, and the toast reports it.
        push().setChecked(false);
        save();
        runStartedService();
        waitForRequests();
        assertEquals("", GCMRegistrar.getRegistrationId(context));
        assertFalse(jane.push);
        // The server keeps the old id while its push flag turns off.
        assertEquals(regId, jane.pushId);
        assertTrue(ShadowToast.showedToast(settings.getString(R.string.settings_unregistered)));
    }

    @Test
    public void unregisteredDeviceWithPushOffSendsNothing() {
        installGoogleServices();
        open();
        settings.findViewById(R.id.set_hof_value).performClick();
        pick("1");
        save();

        // With push off and no registration, save sends nothing: the server keeps 100, no service
        // starts, and save stays enabled because the change is still unsaved.
        assertEquals(100, jane.hofMinimum);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertTrue(settings.findViewById(R.id.save_settings).isEnabled());
    }

    @Test
    public void testNotificationArrivesAsAPush() {
        installGoogleServices();
        open();
        push().setChecked(true);
        save();
        runStartedService();
        waitForRequests();

        // The test notification comes back as a push, so the service is run once more to deliver
        // it as a dialog.
        settings.findViewById(R.id.test_notification).performClick();
        waitForRequests();
        runStartedService();
        waitForRequests();
        assertEquals("Test notification\nNotifications reach you.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
