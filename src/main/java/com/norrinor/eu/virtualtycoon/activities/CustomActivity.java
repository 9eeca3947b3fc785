/*
 * Base Android activity that the app's screens extend: it sets up a full-screen window without a
 * title, pings the server on every resume, and every 300000 ms polls for HOF messages and shows
 * them in a bottom slide panel for 8000 ms. It builds left, right and bottom slide menus on demand
 * inside the activity's root layout, and routes menu taps to other activities or to
 * ConnectionHandler requests whose replies are handled by the inner callback classes. It also
 * hosts full-screen popups for numeric picker wheels: showNumericPicker or showNumericListPicker
 * fill the wheels list, the wheel adapters store the picked digits, and getNumericWheelValue
 * rebuilds the number and checks it against the stored bounds. The static timeLeft carries the
 * poll countdown from one paused screen to the next resumed one, and preference helpers let
 * subclasses mark a filter button when their saved preferences differ from their defaults.
 */
package com.norrinor.eu.virtualtycoon.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Layout;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.norrinor.eu.virtualtycoon.R;
import com.norrinor.eu.virtualtycoon.application.VirtualTycoon;
import com.norrinor.eu.virtualtycoon.communication.AsyncCallbacks;
import com.norrinor.eu.virtualtycoon.communication.ConnectionHandler;
import com.norrinor.eu.virtualtycoon.communication.parser.BalanceXMLParser;
import com.norrinor.eu.virtualtycoon.communication.parser.HOFMessagesXMLParser;
import com.norrinor.eu.virtualtycoon.communication.parser.PingXMLParser;
import com.norrinor.eu.virtualtycoon.communication.parser.SuccessXMLParser;
import com.norrinor.eu.virtualtycoon.communication.parser.UrlXMLParser;
import com.norrinor.eu.virtualtycoon.models.Account;
import com.norrinor.eu.virtualtycoon.utils.Log;
import com.norrinor.eu.virtualtycoon.widgets.ClearableEditText;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class CustomActivity extends Activity {
  /**
   * Built from the runtime class, so log lines from a subclass carry the subclass's name rather
   * than this base class's name.
   */
  public final String TAG = this.getClass().getSimpleName();

  private PopupWindow popupWindow = null;
  /**
   * Written only by setNumericWheelCallback, and only when the picked value is positive; otherwise
   * it keeps whatever value was accepted last.
   */
  public double wheelsValue = 0;
  /**
   * Stored by showNumericPicker so the calling screen can tell which picker produced wheelsValue;
   * it is not read anywhere in this class.
   */
  public String numericWheelTag = "";
  /**
   * Bounds for getNumericWheelValue. A value of 0 disables that check, and cancelNumericWheel puts
   * both back to 0 when a picker closes.
   */
  private double numericWheelMaxValue = 0;
  private double numericWheelMinValue = 0;
  /**
   * Warning texts for out-of-range picks; getNumericWheelValue replaces the marker "xxx" in them
   * with the bound.
   */
  private String valueBelowMinWarning = "";
  private String valueOverMaxWarning = "";
  /**
   * Name of the SharedPreferences file that getPreferences reads; a subclass sets it, and left
   * empty, getPreferences returns null.
   */
  public String prefsName = "";
  /**
   * Becomes true once the user touches the HOF scroll area, so the auto-hide timer is removed only
   * once; hideHofSlideMenu resets it for the next panel.
   */
  private boolean hideCancelled = false;

  private HOFRunnable hofRunnable;
  private Handler hofHandler;

  public static final String HOF_TIME_TAG = "HOF_TIME_TAG";
  private static final long sleepTime = 300000; // In miliseconds. Set it to 5 minutes.
  private static final long hofShowTime = 8000; // In miliseconds. Set it to 8 seconds.
  /**
   * Static, so it is shared by every CustomActivity instance and the HOF countdown continues
   * across screens. It holds the delay for the next poll. onResume treats 0 as a fresh start, so a
   * value of 0 left by HOFRunnable.stop when a poll was overdue also leads to a full 300000 ms
   * wait.
   */
  private static long timeLeft;

  /**
   * A subclass sets this to the id of its own entry in the right slide menu; showSlideMenu
   * disables that view whenever it can find it.
   */
  protected int disabledMenuItemId = 0;

  /**
   * Wheels in display order: integer digits from the most significant down, then the decimal
   * digits. getNumericWheelValue relies on this order when it indexes the list.
   */
  private ArrayList<WheelView> wheels;
  private int digits;
  private int decimal_digits;

  /**
   * Cached by showBusyOverlay so that hideBusyOverlay can hide it without looking it up again.
   */
  private RelativeLayout overlay;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    VirtualTycoon.applicationResumed(this);
    // requestWindowFeature only works before any content is set, so this must run before a
    // subclass calls setContentView after super.onCreate.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

    setBackground();
  }

  @Override
  public void onResume() {
    super.onResume();
    VirtualTycoon.applicationResumed(this);

    // Runs on every return to the foreground; when the ping reply does not parse, PingCallbacks
    // logs the account out and opens LoginActivity.
    ping();

    showMenuButton();

    if (timeLeft == 0)
      timeLeft = sleepTime; // Initial start. Set a full sleep time interval right away.

    // A fresh Handler and runnable are made on each resume because onPause stops the previous
    // runnable for good; the new runnable starts from the time left over from the last pause.
    hofHandler = new Handler();
    hofRunnable = new HOFRunnable();
    // Example: a screen paused 120000 ms after the last poll leaves timeLeft at 180000, so the
    // next resumed screen waits 180000 ms before polling.
    hofHandler.postDelayed(hofRunnable, timeLeft);

    /**
     * Handle global preferences here. onResume runs both when this Activity is
     * recreated and when it is brought back to the foreground, so preferences
     * that might have been set are checked right away.
     */
    checkFilter();
  }

  @Override
  public void onPause() {
    super.onPause();
    VirtualTycoon.applicationPaused();

    // stop must run before removeCallbacks here, because stop also works out and saves timeLeft
    // for the next onResume.
    this.hofRunnable.stop();
    this.hofHandler.removeCallbacks(hofRunnable);
  }

  @SuppressWarnings("deprecation")
  public void setBackground() {
    findViewById(android.R.id.content).setBackgroundDrawable(getResources().getDrawable(R.drawable.background));
  }

  @SuppressLint("NewApi")
  protected boolean hasMenuButton() {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB; // Devices below API Level 11 are assumed to have a hardware Menu button.
  }

  /**
   * Passing a view searches only inside it, for example freshly inflated content; null searches
   * the whole activity.
   */
  protected void showMenuButton(View v) {
    View mb = null;
    if (v != null) {
      mb = v.findViewById(R.id.menu_button);
    } else {
      mb = findViewById(R.id.menu_button);
    }
    if (mb != null) {
      if (!hasMenuButton())
        mb.setVisibility(View.VISIBLE); // If the device has no menu button, make sure a menu button is displayed so that we can bring up the main menu.
      else
        mb.setVisibility(View.GONE); // If the device DOES have a menu button, make sure we don't clutter the screen with menu buttons.
    }
  }

  protected void showMenuButton() {
    this.showMenuButton(null);
  }

  /**
   * Entry point for a layout onClick attribute; the view argument is not used.
   */
  public void showMainMenu(View v) {
    showSlideMenu(R.id.slidemenuright);
  }

  /**
   * Hook for subclass initializations.
   */
  protected void initialize() {

  }

  public void ping() {
    ConnectionHandler conn = new ConnectionHandler(this, new PingCallbacks());
    conn.ping();
  }

  public void updateAccountBalance() {
    ConnectionHandler conn = new ConnectionHandler(this, new AccountBalanceCallbacks());
    conn.getAccountBalance();
  }

  /**
   * Handle keydown events for the Application. Override the DEFAULT behavior.
   * 1. Back button when not logged in moves the application to the background.
   * 2. Back button should hide Slidemenus if they are active, along with popup windows.
   */
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Starts as true so every key handled below is consumed; only the final branch hands the key
    // to the default Activity behavior.
    boolean res = true;
    Account acc = Account.getInstance(this);

    // The menu key is always consumed, but it opens or closes the right menu only for a logged-in
    // account.
    if (keyCode == KeyEvent.KEYCODE_MENU) {
      if (acc.isLoggedIn()) {
        toggleSlideMenu(R.id.slidemenuright);
      }
    } else if (keyCode == KeyEvent.KEYCODE_BACK && !acc.isLoggedIn()) {
      moveTaskToBack(true);
    } else if (keyCode == KeyEvent.KEYCODE_BACK && (slideMenuVisible(R.id.slidemenuright) || slideMenuVisible(R.id.slidemenuleft))) {
      hideSlideMenus();
    } else if (keyCode == KeyEvent.KEYCODE_BACK && popupIsVisible()) {
      this.hidePopupWindow();
    } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
      // The NullPointerException catch covers layouts without a search field, where findViewById
      // returns null and the cast value is null.
      try {
        ClearableEditText editText = (ClearableEditText) this.findViewById(R.id.search);
        InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // requestFocus returns false when it cannot move focus, so hasFocus also accepts a field
        // that already has focus before the keyboard is toggled.
        if (editText.requestFocus() || editText.hasFocus()) {
          Log.d(TAG, "editText focus = true");
          inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
      } catch (NullPointerException e) {
      }
    } else {
      res = super.onKeyDown(keyCode, event);
    }

    return res;
  }

  /**
   * Check if the slide-menu with the given id is visible.
   */
  public boolean slideMenuVisible(int id) {
    // A menu that has never been inflated returns null here and counts as not visible.
    View slidemenu = findViewById(id);
    if (slidemenu != null && slidemenu.getVisibility() == View.VISIBLE)
      return true;
    else
      return false;
  }

  public boolean anySlideMenuVisible() {
    // Also includes the bottom HOF panel, which the Back key handling in onKeyDown does not check.
    return (slideMenuVisible(R.id.slidemenuright) || slideMenuVisible(R.id.slidemenuleft) || slideMenuVisible(R.id.slidemenubottom));
  }

  public void toggleSlideMenu(int id) {
    View slidemenu = findViewById(id);
    if (slidemenu != null && slidemenu.getVisibility() == View.VISIBLE) {
      hideSlideMenu(id);
    } else {
      showSlideMenu(id);
    }
  }

  public void hideSlideMenu(int id) {
    View slidemenu = findViewById(id);
    if (slidemenu != null && slidemenu.getVisibility() == View.VISIBLE) {
      // The slide-out animation matches the edge the menu came from; a view with any other id is
      // hidden without animation.
      if (id == R.id.slidemenuleft)
        slidemenu.setAnimation(outToLeftAnimation());
      else if (id == R.id.slidemenubottom)
        slidemenu.setAnimation(outToBottomAnimation());
      else if (id == R.id.slidemenuright)
        slidemenu.setAnimation(outToRightAnimation());
      slidemenu.setVisibility(View.GONE);
    }
  }

  public void hideSlideMenusCallback(View v) {
    hideSlideMenus();
  }

  public void hideSlideMenus() {
    if (slideMenuVisible(R.id.slidemenuleft))
      hideSlideMenu(R.id.slidemenuleft);
    if (slideMenuVisible(R.id.slidemenuright))
      hideSlideMenu(R.id.slidemenuright);
    if (slideMenuVisible(R.id.slidemenubottom))
      hideSlideMenu(R.id.slidemenubottom);
  }

  /**
   * Hides every other slide menu first, so at most one is visible. A missing menu is inflated and
   * appended to the first child of the content frame, so it is drawn above that layout. For an id
   * that is not one of the three menus, it only returns the findViewById result.
   */
  public View showSlideMenu(int id) {
    View slidemenu = findViewById(id);
    if (id == R.id.slidemenuleft) {
      hideSlideMenus();
      if (slidemenu != null) {
        slidemenu.setAnimation(inFromLeftAnimation());
        slidemenu.setVisibility(View.VISIBLE);
      } else {
        LayoutInflater inflater = getLayoutInflater();
        ViewGroup root = (ViewGroup) findViewById(android.R.id.content);

        // Inflating against the parent gives the menu that parent's layout params, but
        // attachToRoot is false so addView below decides when it is added. It stays GONE until the
        // slide-in animation is set, then it is made visible.
        slidemenu = inflater.inflate(R.layout.left_slidemenu, (ViewGroup) root.getChildAt(0), false);
        slidemenu.setVisibility(View.GONE);

        ((ViewGroup) root.getChildAt(0)).addView(slidemenu);
        slidemenu.setAnimation(inFromLeftAnimation());
        slidemenu.setVisibility(View.VISIBLE);
      }
    } else if (id == R.id.slidemenubottom) {
      hideSlideMenus();
      if (slidemenu != null) {
        slidemenu.setAnimation(inFromBottomAnimation());
        slidemenu.setVisibility(View.VISIBLE);
      } else {
        LayoutInflater inflater = getLayoutInflater();
        ViewGroup root = (ViewGroup) findViewById(android.R.id.content);

        slidemenu = inflater.inflate(R.layout.bottom_slidemenu, (ViewGroup) root.getChildAt(0), false);
        slidemenu.setVisibility(View.GONE);

        ((ViewGroup) root.getChildAt(0)).addView(slidemenu);
        slidemenu.setAnimation(inFromBottomAnimation());
        slidemenu.setVisibility(View.VISIBLE);
      }
    } else if (id == R.id.slidemenuright) {
      hideSlideMenus();
      // Name and balance are read from the Account each time the right menu opens, so a balance
      // stored by AccountBalanceCallbacks appears the next time the menu is shown.
      Account acc = Account.getInstance(this);
      if (slidemenu != null) {
        slidemenu.setAnimation(inFromRightAnimation());
        slidemenu.setVisibility(View.VISIBLE);
      } else {
        LayoutInflater inflater = getLayoutInflater();
        ViewGroup root = (ViewGroup) findViewById(android.R.id.content);

        slidemenu = inflater.inflate(R.layout.right_slidemenu, (ViewGroup) root.getChildAt(0), false);
        slidemenu.setVisibility(View.GONE);

        ((ViewGroup) root.getChildAt(0)).addView(slidemenu);
        slidemenu.setAnimation(inFromRightAnimation());
        slidemenu.setVisibility(View.VISIBLE);
      }

      // Disables the entry for the current screen, so the user cannot open the same screen again
      // from the menu.
      if (findViewById(disabledMenuItemId) != null)
        findViewById(disabledMenuItemId).setEnabled(false);

      TextView names = (TextView) findViewById(R.id.slidemenu_names);
      TextView balance = (TextView) findViewById(R.id.slidemenu_balancevalue);
      names.setText(acc.getAvatarName());
      balance.setText(String.valueOf(acc.getBalance()));
    }

    return slidemenu;
  }

  private Animation inFromRightAnimation() {
    // Starts one full parent width to the right (+1.0) and ends in place (0.0) over 300 ms; the
    // slide-out animations use the reverse offsets and run for 500 ms.
    Animation inFromRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
        Animation.RELATIVE_TO_PARENT, 0.0f);
    inFromRight.setDuration(300);
    return inFromRight;
  }

  private Animation inFromLeftAnimation() {
    Animation inFromLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
        Animation.RELATIVE_TO_PARENT, 0.0f);
    inFromLeft.setDuration(300);
    return inFromLeft;
  }

  private Animation inFromBottomAnimation() {
    Animation inFromBottom = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, +1.0f,
        Animation.RELATIVE_TO_PARENT, 0.0f);
    inFromBottom.setDuration(300);
    return inFromBottom;
  }

  private Animation outToRightAnimation() {
    Animation outtoRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
        Animation.RELATIVE_TO_PARENT, 0.0f);
    outtoRight.setDuration(500);
    return outtoRight;
  }

  private Animation outToLeftAnimation() {
    Animation outToLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
        Animation.RELATIVE_TO_PARENT, 0.0f);
    outToLeft.setDuration(500);
    return outToLeft;
  }

  private Animation outToBottomAnimation() {
    Animation outToBottom = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
        Animation.RELATIVE_TO_PARENT, +1.0f);
    outToBottom.setDuration(500);
    return outToBottom;
  }

  /**
   * Each menu view must carry one of these string tags, since the tag is cast to String and
   * compared; an unknown tag does nothing.
   */
  public void menuCallback(View v) {
    String tag = (String) v.getTag();
    if (tag.equals("home")) {
      homeCallback(v);
    } else if (tag.equals("storage")) {
      storageCallback(v);
    } else if (tag.equals("construction")) {
      craftingCallback(v);
    } else if (tag.equals("auction")) {
      auctionCallback(v);
    } else if (tag.equals("banking")) {
      bankingCallback(v);
    } else if (tag.equals("skills")) {
      skillsCallback(v);
    } else if (tag.equals("professions")) {
      professionsCallback(v);
    } else if (tag.equals("notifications")) {
      notificationsCallback(v);
    } else if (tag.equals("settings")) {
      settingsCallback(v);
    } else if (tag.equals("logout")) {
      logoutCallback(v);
    }
  }

  public void homeCallback(View v) {
    hideSlideMenus();
    Intent i = new Intent(this, MainMenuActivity.class);
    // CLEAR_TOP closes the activities above an existing MainMenuActivity instead of stacking a
    // second copy.
    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(i);
  }

  public void storageCallback(View v) {
    hideSlideMenus();
    Intent i = new Intent(this, StorageActivity.class);
    startActivity(i);
  }

  public void skillsCallback(View v) {
    hideSlideMenus();
    Intent i = new Intent(this, SkillsActivity.class);
    startActivity(i);
  }

  public void auctionCallback(View v) {
    hideSlideMenus();
    Intent i = new Intent(this, AuctionActivity.class);
    startActivity(i);
  }

  public void bankingCallback(View v) {
    // No screen opens here; BankingCallbacks opens the returned URL once the server replies.
    ConnectionHandler conn = new ConnectionHandler(this, new BankingCallbacks());
    conn.getBankUrl();

    hideSlideMenus();
  }

  public void craftingCallback(View v) {
    hideSlideMenus();
    Intent i = new Intent(this, BlueprintsActivity.class);
    startActivity(i);
  }

  public void settingsCallback(View v) {
    hideSlideMenus();
    Intent i = new Intent(this, SettingsActivity.class);
    startActivity(i);
  }

  public void loginCallback(View v) {
    hideSlideMenus();
    Intent i = new Intent(this, LoginActivity.class);
    startActivity(i);
  }

  public void signupCallback(View v) {
    hideSlideMenus();
    Intent i = new Intent(this, CreateAccountActivity.class);
    startActivity(i);
  }

  public void professionsCallback(View v) {
    hideSlideMenus();
    Intent i = new Intent(this, ProfessionsActivity.class);
    startActivity(i);
  }

  public void notificationsCallback(View v) {
    hideSlideMenus();
    Intent i = new Intent(this, NotificationsActivity.class);
    startActivity(i);
  }

  public void logoutCallback(View v) {
    // The account is cleared and the menus are hidden only in LogoutCallbacks, after the server
    // replies.
    ConnectionHandler conn = new ConnectionHandler(this, new LogoutCallbacks());
    conn.logout();
  }

  public void hidePopupWindow() {
    // Needs a popup created by showPopup first; popupIsVisible is the variant that checks for
    // null.
    if (popupWindow.isShowing()) {
      popupWindow.dismiss();
    }
  }

  public void showPopup(View popContent, boolean dismissable) {
    View content = findViewById(android.R.id.content);
    // The popup takes the measured size of the activity's content frame, so it covers the whole
    // screen area; measured sizes are 0 until the first layout pass.
    popupWindow = new PopupWindow(popContent, content.getMeasuredWidth(), content.getMeasuredHeight());

    // The click listener holds this local copy, so it dismisses this popup even after a later
    // showPopup replaces the field.
    final PopupWindow pw = popupWindow;

    // PopupWindow needs a background drawable before outside touches and the Back key can dismiss
    // it; an empty BitmapDrawable gives it one without drawing anything.
    pw.setBackgroundDrawable(new BitmapDrawable());
    pw.setAnimationStyle(R.anim.fade);

    // Dismissable popups close on any tap on their content or outside; the numeric pickers pass
    // false, so only their own buttons close them.
    if (dismissable) {
      pw.setOutsideTouchable(true);
      popContent.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          pw.dismiss();
        }
      });
    }

    pw.showAtLocation(content, Gravity.CENTER, 0, 0);
  }

  public boolean popupIsVisible() {
    return (popupWindow != null && popupWindow.isShowing());
  }

  /**
   * Numeric Picker Wheel code.
   */
  public void showNumericPicker(OnWheelChangedListener onWheelChangedListener, int digits, int decimal_digits, String tag, Double value, Double min, Double max) {
    // Null warnings make the longer overload fall back to the standard over-max and below-min
    // string resources.
    showNumericPicker(onWheelChangedListener, digits, decimal_digits, tag, value, min, max, null, null);
  }

  public void showNumericPicker(OnWheelChangedListener onWheelChangedListener, int digits, int decimal_digits, String tag, Double value, Double min, Double max,
      String minWarning, String maxWarning) {
    // With showClamped set to false, the starting-value check and the per-wheel digit limits never
    // apply: every wheel runs from 0 to 9, and the range is enforced afterwards by
    // getNumericWheelValue.
    final boolean showClamped = false;

    if (showClamped && value > max) {
      throw new IllegalArgumentException("Starting value cannot be higher than max value.");
    }

    // Kept in fields because getNumericWheelValue needs them to map wheel positions back to powers
    // of ten.
    this.digits = digits;
    this.decimal_digits = decimal_digits;

    wheels = new ArrayList<WheelView>();

    numericWheelTag = tag;
    numericWheelMaxValue = max;
    numericWheelMinValue = min;

    if (maxWarning == null)
      valueOverMaxWarning = getString(R.string.warning_valueovermax);
    else
      valueOverMaxWarning = maxWarning;

    if (minWarning == null)
      valueBelowMinWarning = getString(R.string.warning_valuebelowmin);
    else
      valueBelowMinWarning = minWarning;

    Log.d(TAG, "Setting initial value to " + value);
    // Characters of the integer part, for example "123" for 123.45.
    char[] digs = String.valueOf(value.intValue()).toCharArray();
    // Characters of the fractional part, for example "45" for 123.45 and "0" for 5.0.
    char[] decs = String.valueOf(decimalValueFormatter(value)).toCharArray();

    char[] digsMax = String.valueOf(max.intValue()).toCharArray();
    char[] decsMax = String.valueOf((max - max.intValue()) * 100).toCharArray();

    // The default listener stores each wheel's new index, which equals the digit because
    // NumberAdapter starts at 0 with step 1. A caller that passes its own listener must keep the
    // adapter values current, since getNumericWheelValue reads only the stored values.
    OnWheelChangedListener wheelChangeListener = onWheelChangedListener != null ? onWheelChangedListener : new OnWheelChangedListener() {
      public void onChanged(WheelView wheel, int oldValue, int newValue) {
        // Get the NumberAdapter for the wheel that triggered the event and store
        // its current value for later reference.
        NumberAdapter numberAdapter = (NumberAdapter) wheel.getViewAdapter();
        numberAdapter.setCurrentValue(newValue);
      }
    };

    View popContent = getLayoutInflater().inflate(R.layout.number_picker, null);
    ViewGroup content = (ViewGroup) popContent.findViewById(R.id.popup_content);

    // One LayoutParams object, 40 dp wide with 2 dp side margins, is shared by all digit wheels.
    LayoutParams wheelParams = new LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()),
        LayoutParams.WRAP_CONTENT);
    int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
    wheelParams.leftMargin = margin;
    wheelParams.rightMargin = margin;

    int max_digit;
    WheelView wheel;
    // i is the power of ten the wheel stands for. Example: digits 4 and value 123 give digs "123";
    // the wheel for i=3 has no digit and stays at 0, then i=2, 1 and 0 take '1', '2' and '3', so
    // the wheels read 0123.
    for (int i = digits - 1; i >= 0; --i) {
      if (showClamped && (digsMax.length - 1 < i))
        continue;
      wheel = new WheelView(this);

      wheel.setLayoutParams(wheelParams);
      // max_digit comes from the leading digit of max and only reaches the adapter when
      // showClamped is true.
      if (digsMax.length - 1 == i)
        max_digit = digsMax[0] - 48;
      else
        max_digit = 9;

      NumberAdapter numberAdapter = new NumberAdapter(this, showClamped ? max_digit : 9, 1);
      wheel.setViewAdapter(numberAdapter);
      wheel.addChangingListener(wheelChangeListener);
      // The listener is already attached, so moving the wheel to its start digit also reaches the
      // adapter's stored value; subtracting 48 turns an ASCII digit character into its value.
      if (digs.length - 1 >= i)
        wheel.setCurrentItem(digs[digs.length - 1 - i] - 48);

      content.addView(wheel);
      wheels.add(wheel);
    }

    // The decimal point is a separate TextView with its own style, placed between the integer
    // wheels and the decimal wheels.
    if (decimal_digits > 0) {
      LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      params.gravity = Gravity.CENTER_VERTICAL;
      params.leftMargin = margin;
      params.rightMargin = margin;

      TextView comma = new TextView(this);
      comma.setLayoutParams(params);

      comma.setTextAppearance(this, R.style.NumericWheelDecimalPoint);
      comma.setText(getResources().getString(R.string.misc_decimalpoint));

      content.addView(comma);

      // Decimal wheels run left to right, with i=0 for tenths. Example: 123.45 gives decs "45", so
      // the wheels show 4 and 5; 5.0 gives decs "0", so the second decimal wheel is not moved.
      for (int i = 0; i <= decimal_digits - 1; ++i) {
        if (showClamped && (decsMax.length - 1 < i))
          continue;

        wheel = new WheelView(this);

        wheel.setLayoutParams(wheelParams);

        if (i == 0)
          max_digit = decsMax[0] - 48;
        else
          max_digit = 9;

        NumberAdapter numberAdapter = new NumberAdapter(this, showClamped ? max_digit : 9, 1);
        wheel.setViewAdapter(numberAdapter);
        wheel.addChangingListener(wheelChangeListener);

        content.addView(wheel);
        wheels.add(wheel);

        if (decs.length - 1 >= i) {
          wheel.setCurrentItem(decs[i] - 48);
        }
      }
    }

    // Not dismissable, so only setNumericWheelCallback or cancelNumericWheel close the picker.
    showPopup(popContent, false);
  }

  /**
   * Shows one wheel listing the given numbers; startIndex must be a valid index into numbers,
   * because its value is read before the wheel is built.
   */
  public void showNumericListPicker(OnWheelChangedListener onWheelChangedListener, final int[] numbers, int startIndex) {
    wheels = new ArrayList<WheelView>();

    // The default listener maps the wheel position to the matching entry of numbers; a position
    // past the end scrolls back to the last entry.
    OnWheelChangedListener wheelChangeListener = onWheelChangedListener == null ? new OnWheelChangedListener() {
      public void onChanged(WheelView wheel, int oldValue, int newValue) {
        // Get the NumberListAdapter for the wheel that triggered the event and store
        // its current value for later reference.
        if (wheel.getCurrentItem() < numbers.length) {
          Log.d(TAG, "Wheel set to item " + wheel.getCurrentItem() + " (" + numbers[wheel.getCurrentItem()] + ")");
          NumberListAdapter numbersAdapter = (NumberListAdapter) wheel.getViewAdapter();
          numbersAdapter.setCurrentValue(numbers[wheel.getCurrentItem()]);
        } else if (wheel.getCurrentItem() >= numbers.length)
          wheel.setCurrentItem(numbers.length - 1, true);
      }
    } : onWheelChangedListener;

    View popContent = getLayoutInflater().inflate(R.layout.number_picker, null);
    ViewGroup content = (ViewGroup) popContent.findViewById(R.id.popup_content);

    // One wheel, 100 dp wide, since each entry can have several digits.
    LayoutParams wheelParams = new LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics()),
        LayoutParams.WRAP_CONTENT);
    int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
    wheelParams.leftMargin = margin;
    wheelParams.rightMargin = margin;

    WheelView wheel = new WheelView(this);

    wheel.setLayoutParams(wheelParams);
    NumberListAdapter numbersAdapter = new NumberListAdapter(this, numbers);
    // The wheel tells its listeners only of a change, so the start value is stored here.
    numbersAdapter.setCurrentValue(numbers[startIndex]);
    wheel.setViewAdapter(numbersAdapter);
    wheel.addChangingListener(wheelChangeListener);

    content.addView(wheel);
    wheels.add(wheel);

    // The adapter already holds numbers[startIndex], so the value is right even if this call does
    // not notify the listener.
    wheel.setCurrentItem(startIndex);

    showPopup(popContent, false);
  }

  /**
   * Double's string form always uses '.' as the decimal separator whatever the locale, so the
   * first split gives the integer and fractional parts; 12.5 returns "5".
   */
  private String decimalValueFormatter(double value) {
    String strValue = String.valueOf(value);
    Log.d(TAG, "value to parse = " + strValue);

    String[] decs = strValue.split("\\.");
    if (decs.length < 1) {
      decs = strValue.split("\\,");
    }

    String parsed = decs[1].replace('.', ' ');
    Log.d(TAG, "decimalFormatter return Value = " + parsed.trim());

    return parsed.trim();
  }

  /**
   * Rebuilds the number from the stored wheel values: with digits 3, decimal_digits 2 and wheels
   * 1,2,3,4,5 it gives 100+20+3+0.4+0.05 = 123.45. A single wheel, from the list picker or a
   * one-digit picker, returns its stored value directly. A value out of range shows a warning and
   * returns -1.
   */
  public double getNumericWheelValue() {
    double value = 0;
    if (wheels.size() != 1) {
      for (int i = 0; i < digits; ++i) {
        WheelAdapter adapter = (WheelAdapter) wheels.get(i).getViewAdapter();
        value += adapter.getCurrentValue() * Math.pow(10, digits - 1 - i);
      }

      for (int i = 1; i <= decimal_digits; ++i) {
        WheelAdapter adapter = (WheelAdapter) wheels.get(digits + i - 1).getViewAdapter();
        value += adapter.getCurrentValue() * Math.pow(10, -i);
      }
    } else { /* if (wheels.size() == 1) */
      WheelAdapter adapter = (WheelAdapter) wheels.get(0).getViewAdapter();
      value = adapter.getCurrentValue();
    }

    // Example: with a max of 50.0, a pick of 75 shows the over-max text with "xxx" replaced by
    // "50.0" and returns -1.
    if (numericWheelMaxValue > 0 && value > numericWheelMaxValue) {
      final AlertDialog alertDialog = new AlertDialog.Builder(this).create();

      alertDialog.setTitle(getString(R.string.general_warning));
      alertDialog.setMessage(valueOverMaxWarning.replace("xxx", String.valueOf(numericWheelMaxValue)));
      alertDialog.setButton(getString(R.string.general_ok), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          alertDialog.dismiss();
        }
      });
      alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
      alertDialog.show();

      value = -1;
    } else if (numericWheelMinValue > 0 && value < numericWheelMinValue) {
      final AlertDialog alertDialog = new AlertDialog.Builder(this).create();

      alertDialog.setTitle(getString(R.string.general_warning));
      alertDialog.setMessage(valueBelowMinWarning.replace("xxx", String.valueOf(numericWheelMinValue)));
      alertDialog.setButton(getString(R.string.general_ok), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          alertDialog.dismiss();
        }
      });
      alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
      alertDialog.show();

      value = -1;
    }
    return value;
  }

  public void setNumericWheelCallback(View v) {
    double tmpValue = getNumericWheelValue();
    Log.d(TAG, "setNumericWheelCallback " + numericWheelMaxValue + " > " + numericWheelMinValue + " : " + tmpValue);
    // Only positive results close the picker; 0 and the -1 out-of-range marker both leave the
    // popup open and wheelsValue unchanged.
    if (tmpValue > 0) {
      wheelsValue = tmpValue;
      cancelNumericWheel();
    }
  }

  public void cancelNumericWheel() {
    // The bounds are cleared so a later list picker, which never sets them, is not checked against
    // limits left by an earlier numeric picker.
    this.numericWheelMaxValue = 0;
    this.numericWheelMinValue = 0;
    hidePopupWindow();
  }

  public void cancelNumericWheelCallback(View v) {
    cancelNumericWheel();
  }

  public void showBusyOverlay() {
    // Looks under the content frame first, so repeated calls reuse one overlay instead of stacking
    // new ones.
    overlay = (RelativeLayout) ((ViewGroup) findViewById(android.R.id.content)).findViewById(R.id.progress_overlay);

    if (overlay != null) // Overlay already added. Just make it visible.
      overlay.setVisibility(View.VISIBLE);
    else {
      // Lets add the busy overlay on top of the main content.
      overlay = (RelativeLayout) getLayoutInflater().inflate(R.layout.progress_overlay, null);
      ((ViewGroup) findViewById(android.R.id.content)).addView(overlay); // Add as a sibling
      overlay.setVisibility(View.VISIBLE);
    }
  }

  public void hideBusyOverlay() {
    // Does nothing when showBusyOverlay has never run.
    if (overlay != null) { // If we have no overlay, do nothing.
      overlay.setVisibility(View.GONE);
    }
  }

  @SuppressLint("NewApi")
  public String getUID() {
    TelephonyManager tm = (TelephonyManager) this.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
    String s = "";
    String tmDevice = "";
    String tmSerial = "";
    String androidId = "";

    tmDevice = tm.getDeviceId();
    tmSerial = tm.getSimSerialNumber();

    if (tmDevice != null && tmSerial != null && !tmDevice.equals("") && !tmSerial.equals(""))
      s = tmDevice + tmSerial;
    else {
      Log.d(TAG, "Could not find device id or sim serial, falling back to ANDROID_ID.");

      androidId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
      s = androidId;
    }

    Log.d(TAG, "s is now " + s);

    MessageDigest md = null;
    try {
      md = MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException("No such algorithm.");
    }

    md.reset();
    byte[] bytes = null;
    try {
      // Every Java platform must support UTF-8, so this catch is not expected to run.
      bytes = s.getBytes("UTF-8"); // String to byte array
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    byte[] digest = md.digest(bytes); // and then to hashed bytes
    Log.d(TAG, "digest length is " + digest.length);
    StringBuffer sb = new StringBuffer();
    for (byte b : digest) {
      // %02x writes each byte, including negative ones, as two hex digits, so the 32-byte digest
      // becomes 64 characters.
      sb.append(String.format("%02x", b));
    }
    String hash = sb.toString();
    Log.d(TAG, "Final device uuid is " + hash + " (" + hash.length() + ")");

    return hash;
  }

  /**
   * An empty list does nothing. If the bottom panel is hidden it is shown and an 8000 ms auto-hide
   * is scheduled; if it is already open, its text is replaced and no new timer starts.
   */
  public void showHofMessages(LinkedList<String> messages) {
    if (messages.size() == 0)
      return;

    // A new Handler on each call means removeCallbacks below cancels only the hide timer scheduled
    // by this call.
    final Handler handler = new Handler();

    final Runnable hofHide = new Runnable() {
      public void run() {
        hideHofSlideMenu(null);
      }
    };

    View contentView = null;

    if (!slideMenuVisible(R.id.slidemenubottom)) {
      contentView = showSlideMenu(R.id.slidemenubottom);
      handler.postDelayed(hofHide, hofShowTime);
    } else
      contentView = findViewById(R.id.slidemenubottom);

    if (contentView == null) {
      Log.d(TAG, "No slide menu, bailing out.");
      return;
    }

    LinearLayout content = (LinearLayout) contentView.findViewById(R.id.content);

    if (content != null) {
      content.removeAllViews();

      TextView tv;

      // Adds the list in reverse, so the last message in the list ends up at the top.
      for (int i = (messages.size() - 1); i >= 0; --i) {
        tv = new TextView(this);
        tv.setText(messages.get(i));
        content.addView(tv);
      }

      // A touch on the panel that reaches this listener hides it at once and consumes the event.
      contentView.setOnTouchListener(new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
          hideHofSlideMenu(null);
          return true;
        }
      });

      ((ScrollView) content.getParent()).setOnTouchListener(new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
          if (!hideCancelled) {
            handler.removeCallbacks(hofHide);
            Log.d(TAG, "Cancelled HOF hide timeout.");
          }

          hideCancelled = true;

          return false;
        }
      });
    } else {
      Log.d(TAG, "No content, bailing out.");
      return;
    }
  }

  /**
   * Resetting the flag lets the next panel's auto-hide be cancelled again.
   */
  public void hideHofSlideMenu(View v) {
    hideSlideMenu(R.id.slidemenubottom);

    hideCancelled = false;
  }

  /**
   * Expects the clear button to share a parent with its ClearableEditText, which must be that
   * parent's first child; any other layout ends in the catch and is only logged.
   */
  public void clearText(View v) {
    try {
      ClearableEditText edittext = (ClearableEditText) ((ViewGroup) v.getParent()).getChildAt(0);
      edittext.setText("");
    } catch (Exception e) {
      Log.d(TAG, "Whoopsie, this clear button does not have a corresponding edittext. " + e.getMessage());
    }
  }

  /**
   * Returns every stored entry of the prefsName file, or null when prefsName is empty.
   */
  public Map<String, ?> getPreferences() {
    Map<String, ?> prefs = null;
    if (prefsName != null && !prefsName.equals("")) {
      SharedPreferences sharedprefs = getSharedPreferences(prefsName, MODE_PRIVATE);
      prefs = sharedprefs.getAll();
    } else {
      Log.d(TAG, "No prefsName.");
    }

    return prefs;
  }

  /**
   * Subclasses override this with their default values; a null result makes isDefaultPreferences
   * report the defaults as in use.
   */
  public Map<String, ?> getDefaultPreferences() {
    return null;
  }

  /**
   * Compares only keys present in the defaults, so extra stored keys are ignored, and a missing
   * stored key compares as null and returns false. A null current map counts as not default, even
   * when there are no defaults.
   */
  public boolean isDefaultPreferences(Map<String, ?> currentPrefs) {
    Map<String, ?> defaultPrefs = getDefaultPreferences();
    if (currentPrefs == null) {
      Log.d(TAG, "Current preferences are null.");
    } else if (defaultPrefs != null) {
      for (Iterator<String> iter = defaultPrefs.keySet().iterator(); iter.hasNext();) {
        String key = iter.next();
        Object currentValue = currentPrefs.get(key);
        Object defaultValue = defaultPrefs.get(key);

        Log.d(TAG, "Preference " + key + " has values " + currentValue + " and " + defaultValue);

        if (!defaultValue.equals(currentValue))
          return false;
      }

      return true;
    } else {
      Log.d(TAG, "Default preferences are null.");
      return true;
    }

    return false;
  }

  public boolean isDefaultPreferences() {
    return isDefaultPreferences(getPreferences());
  }

  /**
   * Called from onResume: the filter label turns italic orange when preferences differ from the
   * defaults and plain white otherwise.
   */
  public void checkFilter() {
    Button filterButton = (Button) findViewById(R.id.filter);
    if (filterButton != null) {
      // A new SpannableString is built each time, so an italic span from an earlier call does not
      // remain after a reset to the defaults.
      SpannableString filterText = new SpannableString(CustomActivity.this.getResources().getString(R.string.general_filter));

      if (!isDefaultPreferences()) {
        filterText.setSpan(new StyleSpan(Typeface.ITALIC), 0, filterText.length(), 0);
        filterButton.setTextColor(Color.rgb(255, 135, 0));
      } else {
        filterButton.setTextColor(Color.WHITE);
      }
      filterButton.setText(filterText);
    }
  }

  /**
   * Shows the full text in a dialog only when the last line of the TextView's layout is
   * ellipsized; a view not yet laid out has no layout and is skipped.
   */
  public void avatarNameCallback(View v) {
    // Hook for ellipsized text. Display the text on a popup :)
    Layout layout = ((TextView) v).getLayout();
    if (layout != null) {
      int lines = layout.getLineCount();

      if (lines > 0) {
        int ellipsisCount = layout.getEllipsisCount(lines - 1);
        if (ellipsisCount > 0) {
          Log.d(TAG, "Ellipsized text, showing popup.");
          final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
          alertDialog.setMessage(((TextView) v).getText());
          alertDialog.setButton(getString(R.string.general_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              alertDialog.dismiss();
            }
          });
          alertDialog.show();
        } else {
          Log.d(TAG, "Not ellipsized.");
        }
      } else {
        Log.d(TAG, "Not ellipsized.");
      }
    } else {
      Log.d(TAG, "Not ellipsized.");
    }

  }

  /* Begin callback classes */

  public class DefaultCallbacks implements AsyncCallbacks {
    /**
     * Kept as a field so subclasses can read the parse result after calling super.post.
     */
    protected SuccessXMLParser parser;

    /* (non-Javadoc)
     * @see com.norrinor.eu.virtualtycoon.communication.AsyncCallbacks#pre()
     */
    @Override
    public void pre() {

    }

    /* (non-Javadoc)
     * @see com.norrinor.eu.virtualtycoon.communication.AsyncCallbacks#post(java.lang.Object)
     */
    @Override
    public void post(Object o) {
      String xml = (String) o;

      parser = new SuccessXMLParser();

      // The message is read only when tryParse fails, and a toast appears only when the server
      // gave a non-empty message.
      if (!parser.tryParse(xml) && !parser.message.equals("")) {
        Toast.makeText(CustomActivity.this, parser.message, Toast.LENGTH_LONG).show();
      }
    }

    /* (non-Javadoc)
     * @see com.norrinor.eu.virtualtycoon.communication.AsyncCallbacks#progress(java.lang.Integer)
     */
    @Override
    public void progress(Integer percent) {

    }

    /* (non-Javadoc)
     * @see com.norrinor.eu.virtualtycoon.communication.AsyncCallbacks#fail()
     */
    @Override
    public void fail() {

    }
  }

  protected class HOFRunnable implements Runnable {
    /**
     * Cleared by stop; once cleared, a run that still fires neither polls nor posts itself again.
     */
    private volatile boolean running = true;
    /**
     * Set so that a stop before the first run keeps the rest of the delay that onResume posted.
     */
    private long startingTime = System.currentTimeMillis() + CustomActivity.timeLeft - CustomActivity.sleepTime;

    public HOFRunnable() {
      Log.d(TAG, "Created new runnable.");
    }

    public void stop() {
      this.running = false;
      CustomActivity.this.hofHandler.removeCallbacks(this);
      // The time still due before the next poll, counted from the start of the last run. Example:
      // a pause 120000 ms after a run gives 300000 - 120000 = 180000 ms. An overdue poll clamps to
      // 0.
      CustomActivity.timeLeft = this.startingTime + CustomActivity.sleepTime - System.currentTimeMillis();
      if (CustomActivity.timeLeft < 0)
        CustomActivity.timeLeft = 0;
    }

    public void run() {
      // Marks the start of this run, which stop uses to work out how much of the interval is left.
      // At creation the start is set back by what already passed: timeLeft 180000 gives now minus
      // 120000, so an immediate stop saves 180000 again.
      this.startingTime = System.currentTimeMillis();

      if (this.running) {
        // Sends the server time that GetHOFCallbacks saved from the previous reply, or an empty
        // string before any reply has been stored.
        ConnectionHandler conn = new ConnectionHandler(getApplicationContext(), new GetHOFCallbacks());
        conn.getHOFMessages(getApplicationContext().getSharedPreferences("com.norrinor.entropiamobile", Context.MODE_PRIVATE).getString(CustomActivity.HOF_TIME_TAG, ""));

        // Schedule the next run
        CustomActivity.this.hofHandler.postDelayed(this, CustomActivity.sleepTime);
      }
    }
  }

  /**
   * super.post shows any failure message from the reply; the same reply is then parsed for a URL,
   * which opens in whatever app handles ACTION_VIEW.
   */
  private class BankingCallbacks extends DefaultCallbacks {
    public void post(Object o) {
      super.post(o);

      String xml = (String) o;

      UrlXMLParser parser = new UrlXMLParser();

      if (parser.tryParse(xml)) {
        String wholeUrl = parser.url;

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(wholeUrl));
        startActivity(browserIntent);
      }
    }
  }

  /**
   * Updates only the balance held by Account; the right menu shows it the next time it opens. It
   * does not call super.post, so failures make no toast.
   */
  protected class AccountBalanceCallbacks extends DefaultCallbacks {
    public void post(Object o) {
      String xml = (String) o;

      BalanceXMLParser parser = new BalanceXMLParser();

      if (parser.tryParse(xml)) {
        Account acc = Account.getInstance(CustomActivity.this);
        acc.setBalance(String.valueOf(parser.balance));
        Log.d(TAG, "Updated account balance.");
      }
    }
  }

  /**
   * A reply that does not parse is treated as an expired session: the local account is logged out,
   * any server message is shown, and LoginActivity opens with CLEAR_TOP.
   */
  private class PingCallbacks implements AsyncCallbacks {

    @Override
    public void pre() {

    }

    @Override
    public void post(Object o) {
      String xml = (String) o;

      PingXMLParser parser = new PingXMLParser("");

      if (!parser.tryParse(xml)) {
        // Session has expired. Bring up the Login page
        Log.d(TAG, "Ping failed, throwing user to Login prompt");
        Account acc = Account.getInstance(CustomActivity.this);
        acc.logout();
        if (!parser.message.equals("")) {
          Toast.makeText(CustomActivity.this, parser.message, Toast.LENGTH_LONG).show();
        }
        Intent i = new Intent(CustomActivity.this, LoginActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
      }
    }

    @Override
    public void progress(Integer percent) {

    }

    @Override
    public void fail() {

    }
  }

  /**
   * The reply is not parsed, so the local logout and the move to LoginActivity happen whatever the
   * server answered; finish also closes this screen.
   */
  private class LogoutCallbacks extends DefaultCallbacks {
    public void post(Object o) {
      Account acc = Account.getInstance(CustomActivity.this);
      acc.logout();

      hideSlideMenus();

      Intent i = new Intent(CustomActivity.this, LoginActivity.class);
      i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(i);
      finish(); // Finish base activity as well
    }
  }

  /**
   * Shows the parsed messages and saves the server time for the next poll. The parser's list is
   * passed on even when parsing fails, and showHofMessages returns at once for an empty list.
   */
  public class GetHOFCallbacks extends DefaultCallbacks {
    public void post(Object o) {
      String xml = (String) o;

      HOFMessagesXMLParser parser = new HOFMessagesXMLParser();
      if (parser.tryParse(xml)) {

        CustomActivity.this.showHofMessages(parser.messages);

        Log.d(TAG, "Got " + parser.messages.size() + " HOF messages");

        // Store the currentServerTime as a time_limit for the next HOFMessages Request
        if (!parser.time.equals("")) {
          SharedPreferences prefs = CustomActivity.this.getApplicationContext().getSharedPreferences("com.norrinor.entropiamobile", Context.MODE_PRIVATE);
          SharedPreferences.Editor edit = prefs.edit();
          edit.putString(HOF_TIME_TAG, parser.time);
          // commit writes synchronously, so the next poll reads the new time.
          edit.commit();
        }
      } else {
        Log.d(TAG, "Failed to get HOF messages");
        CustomActivity.this.showHofMessages(parser.messages);
      }
    }
  }

  /**
   * Items run from 0 to maxValue/step, and each item's text is index*step; with maxValue 9 and
   * step 1 the wheel shows 0 to 9. currentValue is whatever a listener stored, not something
   * worked out from the wheel position.
   */
  private class NumberAdapter extends NumericWheelAdapter implements WheelAdapter {
    private int step;
    private int currentValue;

    public NumberAdapter(Context context, int maxValue, int step) {
      super(context, 0, maxValue / step);
      this.step = step;

      setItemResource(R.layout.wheel_text);
      setItemTextResource(R.id.text);
    }

    /**
     * Gets value by index
     * @param index the item index
     * @return the char sequence
     */
    public CharSequence getItemText(int index) {
      if (index >= 0 && index < getItemsCount()) {
        int value = index * step;
        return Integer.toString(value);
      }
      return null;
    }

    /**
     * {@inheritDoc}
     */
    public int getCurrentValue() {
      return currentValue;
    }

    public void setCurrentValue(int currentValue) {
      this.currentValue = currentValue;
    }
  }

  /**
   * The range 0 to numbers.length-1 gives one item per entry; the text comes from numbers, while
   * currentValue is the entry stored by the picker's listener.
   */
  private class NumberListAdapter extends NumericWheelAdapter implements WheelAdapter {
    private int[] numbers;
    private int currentValue;

    public NumberListAdapter(Context context, int[] numbers) {
      // One item for each of the numbers, whose text comes from numbers.
      super(context, 0, numbers.length - 1);
      this.numbers = numbers;
    }

    /**
     * Gets value by index
     * @param index the item index
     * @return the char sequence
     */
    public CharSequence getItemText(int index) {
      if (index >= 0 && index < numbers.length) {
        return Integer.toString(numbers[index]);
      }
      return null;
    }

    /**
     * {@inheritDoc}
     */
    public int getCurrentValue() {
      return currentValue;
    }

    public void setCurrentValue(int currentValue) {
      this.currentValue = currentValue;
    }
  }

  /**
   * Small interface to ensure that the getCurrentValue is implemented..
   */
  private interface WheelAdapter {
    /**
     * A value getter for the current wheel position
     * @return value
     */
    public int getCurrentValue();
  }

  /* End callback classes */

  /**
   * Keep screen awake, no sleep mode whatsoever.
   */
  protected void stayAwake() {
    // The keep-screen-on flag applies only while this activity's window is showing; allowSleep
    // removes it again.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  protected void allowSleep() {
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }
}
