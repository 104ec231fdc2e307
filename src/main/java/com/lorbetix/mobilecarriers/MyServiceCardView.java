/*
 * Shows a floating card over other windows with a phone number's carrier and region, and can add
 * contact details and yes/no buttons, all styled from the default shared preferences.
 * onStartCommand reads the intent extras, then inflates and styles the card, attaches drag and tap
 * handling, and adds the card through WindowManager. After that it fills in contact fields and
 * starts the background carrier check. The view, preferences and alpha values are static so that
 * the static nested AsyncTask can restyle the card from onPostExecute. Stopping the service runs
 * onDestroy, which removes the card and clears the RUNNING guard.
 */
package com.lorbetix.mobilecarriers;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.crash.FirebaseCrash;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MyServiceCardView extends Service {

    private static final String TAG = "MyServiceCardView";
    /**
     * Guard against a second card: it is set true only after addView succeeds and cleared in
     * finishView, and while it is true onStartCommand skips all setup.
     */
    private static Boolean RUNNING = false;
    /**
     * Static so the static nested task can reach the card, and nulled by finishView; each task
     * helper checks it for null before touching views.
     */
    private static View mView;
    // Прозрачность всплывающей карточки
    private static float alpha_float = (float) 0.9;
    /**
     * Alpha on a 0–255 scale for the card background colour, derived from the same transparency
     * preference as alpha_float.
     */
    private static int alpha_int = 10;
    private static SharedPreferences prefs;
    /**
     * Static and only reassigned when the INFO extra is non-null, so a start without INFO reuses
     * the value left by an earlier start.
     */
    private static boolean move_while_calling = true;
    TextView textview;
    private Context context;
    private WindowManager mWindowManager;
    WindowManager.LayoutParams mLayoutParams;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent or an already shown card skips all setup, and the service just returns
        // START_NOT_STICKY.
        if (intent != null && !RUNNING) {
            context = this;
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            Bundle extras = intent.getExtras();
            String init_info = extras.getString("INFO");
            final boolean call = extras.getBoolean("CALL");
            final String number = extras.getString("NUMBER");
            final boolean show_buttons = extras.getBoolean("SHOW_BUTTONS");
            final boolean IN_BDPN = extras.getBoolean("IN_BDPN");

            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

            boolean FULL_WEIGHT;
            // When "diff_set_call" is on and this start is for a call, the "_ish" preference keys
            // are used for width, icon alignment and position, and the buttons are shown only for
            // calls.
            final boolean CHECK_MERGE_SETTINGS = prefs.getBoolean("diff_set_call", false);
            int layout = R.layout.sticky_card_view_match_parent;
            int width = WindowManager.LayoutParams.MATCH_PARENT;
            // Если включены раздельные настройки и идет вызов, считываем соответствующие префы
            if (CHECK_MERGE_SETTINGS && call) FULL_WEIGHT = prefs.getBoolean("full_weight_ish", true);
            else FULL_WEIGHT = prefs.getBoolean("full_weight", true);
            // When the card is not full width it uses the wrap layout, and the window width
            // becomes WRAP_CONTENT instead of MATCH_PARENT.
            if (!FULL_WEIGHT) {
                layout = R.layout.sticky_card_view;
                width = WindowManager.LayoutParams.WRAP_CONTENT;
            }

            mView = inflater.inflate(layout, null, false);

            textview = mView.findViewById(R.id.message_info);

            // Если при звонке не стоит галка "Двигать всплывашку", то двигать ее нельзя
            if (init_info != null) move_while_calling = (init_info.equals(getString(R.string.welcome_message)) ||
                    !(init_info.equals(getString(R.string.welcome_message))) && prefs.getBoolean("move_while_calling", true));

            // Настраиваем прозрачность
            int int_value_transparency = prefs.getInt("pref_transparency_new", 10);
            // Example: transparency 10 gives alpha_float 1 − 0.10 = 0.9 and alpha_int 255 × 90 /
            // 100 = 229, because integer division truncates 229.5.
            alpha_float = (float) 1 - ((float) int_value_transparency / (float) 100);
            alpha_int = 255 * (100 - int_value_transparency) / 100;

            // Настраиваем цвет, стиль и размер шрифта
            setTextIntoTv(init_info, textview, false);

            // Если кнопки отображаются
            if (show_buttons && (!CHECK_MERGE_SETTINGS || (CHECK_MERGE_SETTINGS && call))) {
                // The button row is only made visible here, so without buttons it keeps whatever
                // visibility the layout gives it.
                mView.findViewById(R.id.layout_buttons).setVisibility(View.VISIBLE);
                Button button_yes = mView.findViewById(R.id.button_yes);
                button_yes.setAlpha(alpha_float);
                button_yes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // "Yes" records proof_call = true and hides the buttons while keeping the
                        // card on screen; it dials only when a non-empty number was passed.
                        setSharedPrefs(true);
                        mView.findViewById(R.id.layout_buttons).setVisibility(View.GONE);
                        if (number != null && !number.equals("")) {
                            Intent callIntent = new Intent(Intent.ACTION_CALL);
                            callIntent.setData(Uri.parse("tel:" + number));
                            // Needed because startActivity is called from a Service context, which
                            // has no activity task to join.
                            callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(callIntent); // стартуем активность для звонка
                        }
                    }
                });
                Button button_no = mView.findViewById(R.id.button_no);
                button_no.setAlpha(alpha_float);
                button_no.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // "No" records false and stops the service, and onDestroy then removes the
                        // card.
                        setSharedPrefs(false);
                        stopSelf();
                    }
                });
            }

            CardView cardView = mView.findViewById(R.id.sticky_card_view);
            setBackgroundLayout(cardView);

            // The window is not focusable, so key input stays with the app underneath, and it is
            // not touch-modal, so touches outside the card pass through. It can also show over the
            // lock screen and turn the screen on.
            mLayoutParams = new WindowManager.LayoutParams(
                    width, WindowManager.LayoutParams.WRAP_CONTENT,
                    0, 0,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                    PixelFormat.TRANSLUCENT);

            // Ставим иконку оператора
            set_icon(CHECK_MERGE_SETTINGS, call);

            // With CENTER gravity, x and y are offsets from the screen centre, which is why every
            // drag calculation subtracts half the screen size.
            mLayoutParams.gravity = Gravity.CENTER;

            mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            // Вычисляем половину высоты и ширины экрана
            DisplayMetrics displaymetrics = new DisplayMetrics();
            mWindowManager.getDefaultDisplay().getMetrics(displaymetrics);
            // Integer halves of the screen size in pixels, used to turn raw touch coordinates into
            // centre-relative offsets.
            final int HALF_HEIGHT = displaymetrics.heightPixels / 2;
            final int HALF_WIDTH = displaymetrics.widthPixels / 2;

            String coord_x_pref = "toast_offset_x_new";
            String coord_y_pref = "toast_offset_y_new";
            if (CHECK_MERGE_SETTINGS && call) {
                coord_x_pref = "toast_offset_x_ish_new";
                coord_y_pref = "toast_offset_y_ish_new";
            }
            // Offsets are stored as strings under the same keys that ACTION_UP writes after a
            // drag, so a card reopens where it was last dropped; "0" centres it.
            mLayoutParams.x = Integer.parseInt(prefs.getString(coord_x_pref, "0"));
            mLayoutParams.y = Integer.parseInt(prefs.getString(coord_y_pref, "0"));

            // Высота статус-бара для пересчета координат касания в координаты окна
            final int statusBarHeight = getStatusBarHeight();

            mView.findViewById(R.id.sticky_card_view).setOnTouchListener(new View.OnTouchListener() {

                // A press must last longer than this many milliseconds before a move can begin, so
                // quick touches count as taps.
                private static final int MAX_CLICK_DURATION = 500;
                boolean isMoved = false;
                private long startClickTime;
                private Rect rect;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Raw coordinates are absolute on screen, matching the window position space,
                    // unlike getX/getY which are relative to the view.
                    final int coord_y = (int) event.getRawY();
                    final int coord_x = (int) event.getRawX();

                    switch (event.getAction() & MotionEvent.ACTION_MASK) {

                        case MotionEvent.ACTION_DOWN:
                            try {
                                // The card's bounds in its parent's coordinates, captured at press
                                // start for the inside-card tests below.
                                rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                                startClickTime = System.currentTimeMillis();
                            } catch (Exception e) {
                                FirebaseCrash.logcat(Log.ERROR, TAG, "ACTION_DOWN");
                                FirebaseCrash.report(e);
                            }
                            break;

                        case MotionEvent.ACTION_MOVE:
                            try {
                                if (!isMoved) {
                                    long clickDuration = System.currentTimeMillis() - startClickTime;
                                    if ((v != null && rect != null) && (clickDuration > MAX_CLICK_DURATION)) {
                                        // Adding getLeft/getTop moves the view-relative touch
                                        // point into parent coordinates so it can be compared with
                                        // rect; moving starts only if the finger is still on the
                                        // card.
                                        if (rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY()))
                                            isMoved = true;
                                    }
                                } else {
                                    // Example: on a 1080×1920 screen with a 72 px status bar,
                                    // HALF_HEIGHT 960 and HALF_WIDTH 540, a touch at (700, 1200)
                                    // puts the window at y = 1200 − (960 + 36) = 204 and x = 700 −
                                    // 540 = 160.
                                    if (mView != null && move_while_calling)
                                        updateView(mView, coord_y - (HALF_HEIGHT + statusBarHeight / 2), coord_x - HALF_WIDTH);
                                }
                            } catch (Exception e) {
                                FirebaseCrash.logcat(Log.ERROR, TAG, "ACTION_MOVE");
                                FirebaseCrash.report(e);
                            }
                            break;

                        case MotionEvent.ACTION_UP:
                            try {
                                // Lifting inside the card without having entered move mode counts
                                // as a tap. That clears proof_call and dismisses the card.
                                if ((v != null && rect != null) && !isMoved && rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                                    setSharedPrefs(false);
                                    stopSelf();
                                } else {
                                    // After a real drag the final offsets are saved with the same
                                    // formula and keys used for reading, choosing the "_ish" keys
                                    // for calls when separate settings are on.
                                    if (move_while_calling && isMoved) {
                                        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
                                        SharedPreferences.Editor editor = sPref.edit();

                                        String coord_x_pref = "toast_offset_x_new";
                                        String coord_y_pref = "toast_offset_y_new";
                                        if (CHECK_MERGE_SETTINGS && call) {
                                            coord_x_pref = "toast_offset_x_ish_new";
                                            coord_y_pref = "toast_offset_y_ish_new";
                                        }
                                        editor.putString(coord_y_pref, String.valueOf(coord_y - (HALF_HEIGHT + statusBarHeight / 2)));
                                        editor.putString(coord_x_pref, String.valueOf(coord_x - HALF_WIDTH));
                                        editor.apply();
                                    }
                                }
                            } catch (Exception e) {
                                FirebaseCrash.logcat(Log.ERROR, TAG, "ACTION_UP");
                                FirebaseCrash.report(e);
                            } finally {
                                // Reset in finally so the next gesture starts in tap mode even if
                                // saving threw.
                                isMoved = false;
                            }
                            break;
                    }
                    // Consuming every event keeps ACTION_MOVE and ACTION_UP coming to this
                    // listener after ACTION_DOWN.
                    return true;
                }
            });

            try {

                // RUNNING is set only after addView returns, so if the window cannot be added the
                // exception is swallowed and a later start tries again. Exceptions from the
                // contact and carrier steps are also swallowed, but RUNNING is already true by
                // then.
                mWindowManager.addView(mView, mLayoutParams);
                RUNNING = true;

                if (IN_BDPN) ((ImageView) mView.findViewById(R.id.mnp_bdpn))
                        .setImageDrawable(new IconicsDrawable(this)
                                .icon(FontAwesome.Icon.faw_user_secret)
                                .color(Color.BLACK)
                                .sizeDp(16));

                // Runs after addView, so the contact fields are filled into a card that is already
                // on screen.
                additional_info_card_view(number);

                // Проверка на номер
                check_for_mnp(number, init_info, call, IN_BDPN);

            } catch (Exception ignored) {
            }
        }

        // The system will not recreate this service after killing it, since every start depends on
        // its intent extras.
        return Service.START_NOT_STICKY;
    }

    /**
     * Note the argument order, y before x. It moves the window by rewriting the shared layout
     * params and reapplying them.
     */
    public void updateView(View yourView, Integer coord_y, Integer coord_x) {
        mLayoutParams.x = coord_x;
        mLayoutParams.y = coord_y;
        mWindowManager.updateViewLayout(yourView, mLayoutParams);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * Looks up the carrier icon from the main text view's current text, so it must run after
     * setTextIntoTv has set that text. Example with size 85 at density 2: 67 × 0.85 = 56.95 and 42
     * × 0.85 = 35.7 dp, cast to 113 × 71 px.
     */
    private void set_icon(boolean CHECK_MERGE_SETTINGS, boolean call) {
        if (prefs.getBoolean("icon_available", true)) {
            ImageView img = mView.findViewById(R.id.icon_carrier);
            String operator = (String) textview.getText();
            int icon = Functions.returnIconCarrier(operator, context);
            // With the placeholder icon the method returns early, leaving the image view without a
            // background and with its layout-defined params.
            if (icon == R.drawable.empty) return; // Если вернулась иконка пустышка
            img.setBackgroundResource(icon);
            float image_size_y = 42 * ((float) prefs.getInt("pref_icon_size", 85) / (float) 100);
            float image_size_x = 67 * ((float) prefs.getInt("pref_icon_size", 85) / (float) 100);
            float scale = getResources().getDisplayMetrics().density;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (image_size_x * scale), (int) (image_size_y * scale));
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            // Aligns left when the card is not full width, checking the same preference that chose
            // the layout in onStartCommand.
            if (CHECK_MERGE_SETTINGS && call) {
                if (!prefs.getBoolean("full_weight_ish", true))
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            } else if (!prefs.getBoolean("full_weight", true))
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            params.setMargins(5, 0, 0, 0);
            img.setLayoutParams(params);
            img.setAlpha(alpha_float);
        }
    }

    /**
     * Returns 0 when the system "status_bar_height" dimension cannot be found, which drops the
     * status bar correction from the drag offsets.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    //Читаем информацию из контактов и отображаем в кардвью
    private void additional_info_card_view(String number) {
        if (prefs.getBoolean("add_info", false)) {

            // Holds label strings, matched against the same string resources below, so each entry
            // must equal the localized label of a field.
            Set<String> SET_FIELDS_CONTACTS = prefs.getStringSet("fields", null);

            if (SET_FIELDS_CONTACTS != null) {
                HashMap contactInfo_output;
                // An empty number fills every field with its own label text instead of looking up
                // a contact.
                if (number.equals("")) {
                    contactInfo_output = new HashMap<>();
                    contactInfo_output.put("NAME", getString(R.string.FIO));
                    contactInfo_output.put("NICKNAME", getString(R.string.nickname));
                    contactInfo_output.put("NUMBER", getString(R.string.tlf_number));
                    contactInfo_output.put("ORGANIZATION", getString(R.string.organization));
                    contactInfo_output.put("POSITION", getString(R.string.position));
                    contactInfo_output.put("NOTE", getString(R.string.note));
                } else {
                    contactInfo_output = Functions.contactInfo(number, context);
                }

                boolean information_is_visible_top = false;
                boolean information_is_visible_middle = false;

                // ФИО
                if (SET_FIELDS_CONTACTS.contains(context.getString(R.string.FIO)) && contactInfo_output.get("NAME") != null && !contactInfo_output.get("NAME").equals("NO_CONTACT_INFORMATION")) {
                    // "NO_CONTACT_INFORMATION" is the lookup's no-contact marker, so the name row
                    // is shown only for a real name.
                    mView.findViewById(R.id.rl_header).setVisibility(View.VISIBLE);
                    TextView name = mView.findViewById(R.id.cardview_name);
                    name.setVisibility(View.VISIBLE);

                    setTextIntoTv(contactInfo_output.get("NAME").toString(), name, true);

                    information_is_visible_top = true;
                } else mView.findViewById(R.id.cardview_name).setVisibility(View.GONE);

                // Ник
                if (SET_FIELDS_CONTACTS.contains(context.getString(R.string.nickname)) && contactInfo_output.get("NICKNAME") != null) {
                    mView.findViewById(R.id.rl_header).setVisibility(View.VISIBLE);
                    TextView nickname = mView.findViewById(R.id.cardview_nickname);
                    nickname.setVisibility(View.VISIBLE);

                    setTextIntoTv(contactInfo_output.get("NICKNAME").toString(), nickname, true);

                    information_is_visible_top = true;
                } else mView.findViewById(R.id.cardview_nickname).setVisibility(View.GONE);

                // Номер телефона
                if (SET_FIELDS_CONTACTS.contains(context.getString(R.string.tlf_number)) && contactInfo_output.get("NUMBER") != null) {
                    mView.findViewById(R.id.rl_header).setVisibility(View.VISIBLE);
                    TextView tlf = mView.findViewById(R.id.cardview_number);
                    tlf.setVisibility(View.VISIBLE);

                    // When a TYPE entry exists the line reads TYPE, a space, then NUMBER.
                    String data = contactInfo_output.get("NUMBER").toString();
                    if (contactInfo_output.get("TYPE") != null)
                        data = contactInfo_output.get("TYPE").toString() + " " + contactInfo_output.get("NUMBER").toString();
                    setTextIntoTv(data, tlf, true);

                    information_is_visible_top = true;
                } else mView.findViewById(R.id.cardview_number).setVisibility(View.GONE);

                // The header is hidden only if none of name, nickname or number was shown, because
                // each shown field turned it visible.
                if (!information_is_visible_top)
                    // Если не разу не включали видимость - то скрываем RelativeLayout
                    mView.findViewById(R.id.rl_header).setVisibility(View.GONE);

                // Организация
                TextView organization = mView.findViewById(R.id.cardview_organization);
                // Body fields also skip empty strings, while the header fields above only check
                // for null.
                if (SET_FIELDS_CONTACTS.contains(context.getString(R.string.organization)) && contactInfo_output.get("ORGANIZATION") != null && !contactInfo_output.get("ORGANIZATION").toString().equals("")) {
                    mView.findViewById(R.id.rl_body_add).setVisibility(View.VISIBLE);
                    organization.setVisibility(View.VISIBLE);
                    setTextIntoTv(contactInfo_output.get("ORGANIZATION").toString(), organization, true);
                    information_is_visible_middle = true;
                } else organization.setVisibility(View.GONE);

                // Должность
                TextView position = mView.findViewById(R.id.cardview_position);
                if (SET_FIELDS_CONTACTS.contains(context.getString(R.string.position)) && contactInfo_output.get("POSITION") != null && !contactInfo_output.get("POSITION").toString().equals("")) {
                    mView.findViewById(R.id.rl_body_add).setVisibility(View.VISIBLE);
                    position.setVisibility(View.VISIBLE);
                    setTextIntoTv(contactInfo_output.get("POSITION").toString(), position, true);
                    information_is_visible_middle = true;
                } else position.setVisibility(View.GONE);

                // Примечание
                TextView note = mView.findViewById(R.id.cardview_note);
                if (SET_FIELDS_CONTACTS.contains(context.getString(R.string.note)) && contactInfo_output.get("NOTE") != null && !contactInfo_output.get("NOTE").toString().equals("")) {
                    mView.findViewById(R.id.rl_body_add).setVisibility(View.VISIBLE);
                    note.setVisibility(View.VISIBLE);
                    setTextIntoTv(contactInfo_output.get("NOTE").toString(), note, true);
                    information_is_visible_middle = true;
                } else note.setVisibility(View.GONE);

                if (!information_is_visible_middle)
                    // Если не разу не включали видимость - то скрываем RelativeLayout
                    mView.findViewById(R.id.rl_body_add).setVisibility(View.GONE);
            }
        }
    }

    // Устанавливаем фон закладки и задаем ему прозрачность
    private void setBackgroundLayout(CardView cardView) {
        if (prefs.getBoolean("background_available", true)) {
            // Any alpha byte in the stored colour is discarded and replaced by alpha_int. Example:
            // 0x3366CC gives r 51, g 102, b 204. The view alpha is applied on top, so 229/255 ×
            // 0.9 ≈ 0.81 overall.
            final int color_bg = prefs.getInt("color_2", 0xFFFFFF);
            final int red_bg = (color_bg >> 16) & 0xFF;
            final int green_bg = (color_bg >> 8) & 0xFF;
            final int blue_bg = (color_bg) & 0xFF;
            cardView.setCardBackgroundColor(Color.argb(alpha_int, red_bg, green_bg, blue_bg));
            cardView.setAlpha(alpha_float);
        } else {
            // With the background turned off, the card is fully transparent and drops its shadow,
            // so only text and icons remain visible.
            cardView.setCardBackgroundColor(Color.TRANSPARENT);
            cardView.setCardElevation(0);
        }
    }

    // Настраиваем цвет, стиль и размер шрифта
    // text -> что будет записывать в TexView
    // TextView -> сам TextView
    // is_add_field -> основной текст или дополнительное поле из контактов
    private void setTextIntoTv(String text, TextView textview, boolean is_add_field) {

        String prefix = "";
        // The "_add" keys apply only to contact fields, and only when separate styling for added
        // text is turned on; otherwise every text uses the main keys.
        if (prefs.getBoolean("diff_set_add_text", false) && is_add_field) prefix = "_add";

        // The colour is rebuilt with Color.rgb, so it is fully opaque, and transparency comes only
        // from the view alpha set next.
        int color = prefs.getInt("color" + prefix, 0x000000);
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = (color) & 0xFF;

        textview.setTextColor(Color.rgb(red, green, blue));
        textview.setAlpha(alpha_float);

        String size = prefs.getString("pref_size_msg" + prefix, "16");
        // An empty size string falls back to 16 sp.
        textview.setTextSize(size.length() > 0 ? Float.parseFloat(size) : 16);

        int style = Typeface.NORMAL;
        String STYLE_FONT = prefs.getString("pref_style_msg" + prefix, getString(R.string.font_normal));
        // Both checks use contains, so a value naming both bold and italic gives BOLD + ITALIC = 1
        // + 2 = 3, which is BOLD_ITALIC.
        if (STYLE_FONT.contains(getString(R.string.font_bold)))
            style = Typeface.BOLD;
        if (STYLE_FONT.contains(getString(R.string.font_italics)))
            style += Typeface.ITALIC;
        textview.setTypeface(null, style);

        // Если вторая строка текста пустая, оставляем только первую
        if (text != null && text.contains("\r\n")) {
            String[] tmp = text.split("\r\n");
            // Example: "Carrier\r\n  " splits into two parts, the second blank, so only "Carrier"
            // is shown. A text ending in "\r\n" splits into one part, because split drops trailing
            // empty strings, and is left unchanged.
            if (tmp.length == 2 && tmp[1].trim().equals("")) text = tmp[0];
        }
        textview.setText(text);
    }

    /**
     * RUNNING is cleared in finally so that a later start can show a new card even if removeView
     * throws.
     */
    public void finishView() {
        try {
            if (mView != null) {
                WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                windowManager.removeView(mView);
                mView = null;
            }
        } finally {
            RUNNING = false;
        }
    }

    /**
     * Writes to the separate "PREFERENCE" file, not to the default preferences used for styling.
     */
    private void setSharedPrefs(boolean boolValue) {
        // Пишем в хранилище только при изменении значения
        if (boolValue != getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("proof_call", false)) {
            getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("proof_call", boolValue).apply();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Every stop resets proof_call to false, so a true value written by the "Yes" button lasts
        // only while the card is alive.
        setSharedPrefs(false);
        finishView();
    }

    /**
     * Does the carrier lookup off the UI thread. doInBackground only sets result flags and writes
     * the database, and onPostExecute turns those flags into icon and text changes on the static
     * card.
     */
    private static class handleMnpNew extends AsyncTask<Void, Void, Void> {

        private String number;
        private boolean IN_BDPN;

        private boolean spy;
        private boolean checked;
        private boolean error;
        /**
         * cached_data marks a result taken from stored data without a new lookup, and change_data
         * asks onPostExecute to rewrite the card text.
         */
        private boolean cached_data;
        private boolean change_data;

        private String carrier = "";
        private String region = "";

        private String displayed_carrier;
        private String displayed_region;

        handleMnpNew(String number, boolean IN_BDPN, String displayed_carrier, String displayed_region) {
            this.number = number;
            this.IN_BDPN = IN_BDPN;

            this.displayed_carrier = displayed_carrier;
            this.displayed_region = displayed_region;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // A number flagged IN_BDPN is never looked up; it gets the spy and cached icons
            // straight away.
            if (!IN_BDPN) {
                boolean in_unmigrated_table = false;
                Date date = null;
                Cursor cursor = null;
                try {
                    String[] projection = new String[]{"date"};
                    String selection_mnp = "[number] = (?)";
                    // The table stores numbers without the leading "+", hence substring(1) here
                    // and in every write below.
                    cursor = ApplicationContext.getAppContext().getContentResolver().query(CarriersDescriptor.def.CONTENT_URI_UNMIGRATED_NUMBERS, projection, selection_mnp,
                            new String[]{number.substring(1)}, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        String DATE = cursor.getString(cursor.getColumnIndex("date"));
                        try {
                            // An unparsable date leaves in_unmigrated_table false, so the number
                            // takes the first-time lookup path and is inserted again.
                            date = Functions.FulldateFormat.parse(DATE);
                            in_unmigrated_table = true;
                        } catch (ParseException ex) {
                            //ignore
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                if (in_unmigrated_table) {
                    // Days are counted by integer division before the float cast, so 7.9 days
                    // counts as 7 and is not refreshed; refreshing starts from 8 whole days.
                    if ((float) ((new Date().getTime() - date.getTime()) / 86400000) > (float) 7) {
                        // Данные, сохраненные более 7 дней назад, требуют обновления

                        Map input = new HashMap<>();
                        input.put("NUMBER", number);
                        input.put("CONTEXT", ApplicationContext.getAppContext());

                        // The lookup thread is started and then joined, so this background thread
                        // waits for it. If interrupted, the code still reads whatever data it
                        // produced.
                        ThreadGetMnpNumber threadGetMnpNumber = new ThreadGetMnpNumber(input);
                        threadGetMnpNumber.start();
                        try {
                            threadGetMnpNumber.join();
                        } catch (InterruptedException e) {
                            // ignore
                        }
                        Functions.ListModel mnpdata = threadGetMnpNumber.getData();

                        // An empty or "unknown" carrier only sets the error icon, and nothing in
                        // the database changes.
                        if (mnpdata.getCarrier().equals("") || mnpdata.getCarrier().equals(ApplicationContext.getAppContext().getString(R.string.unknown))) {
                            error = true;
                        } else {

                            // Если номер теперь у другого оператора, удаляем его из таблицы не мигрированных, а иначе обновляем дату проверки
                            if (mnpdata.checkIsMigrated()) {
                                // Номер остался у текущего оператора
                                if (displayed_carrier.toLowerCase(Locale.getDefault()).contains(mnpdata.getCarrier().toLowerCase(Locale.getDefault()))) {
                                    // The displayed carrier contains the looked-up one, compared
                                    // case-insensitively, so only the check date is refreshed.
                                    updateUnmigratedNumber(number.substring(1));
                                } else {
                                    // Номер теперь принадлежит другому оператору
                                    ApplicationContext.getAppContext().getContentResolver().delete(CarriersDescriptor.def.CONTENT_URI_UNMIGRATED_NUMBERS,
                                            "[number] = (?)",
                                            new String[]{number.substring(1)});

                                    //поищем номер в контактах
                                    String NAME = ApplicationContext.getAppContext().getString(R.string.neizvestno);
                                    // getContactName signals that no contact was found with the
                                    // text "NO_CONTACT_INFORMATION"; in that case the localised
                                    // "unknown" name is kept.
                                    String name = Functions.getContactName(number, ApplicationContext.getAppContext());

                                    if (!name.equals("NO_CONTACT_INFORMATION")) NAME = name;

                                    ContentValues values = new ContentValues();
                                    values.put("name", NAME);
                                    values.put("number", number.substring(1));
                                    values.put("carrier", mnpdata.getCarrier());
                                    values.put("region", mnpdata.getRegion());
                                    ApplicationContext.getAppContext().getContentResolver().insert(CarriersDescriptor.def.CONTENT_URI_MNP, values);

                                    spy = true;
                                }
                            } else {
                                // Номер не мигрирован
                                updateUnmigratedNumber(number.substring(1));
                            }

                            // Set for every successful lookup on this path, whichever table it
                            // updated.
                            checked = true;
                        }
                    } else {
                        // Проверять ещё рано, берем данные из хранилища
                        cached_data = true;
                    }
                } else {
                    // Not cached yet, so a lookup is always made, and its result becomes the
                    // number's first stored record.
                    Map input = new HashMap<>();
                    input.put("NUMBER", number);
                    input.put("CONTEXT", ApplicationContext.getAppContext());

                    ThreadGetMnpNumber threadGetMnpNumber = new ThreadGetMnpNumber(input);
                    threadGetMnpNumber.start();
                    try {
                        threadGetMnpNumber.join();
                    } catch (InterruptedException e) {
                        // ignore
                    }
                    Functions.ListModel mnpdata = threadGetMnpNumber.getData();

                    if (mnpdata.getCarrier().equals("") || mnpdata.getCarrier().equals(ApplicationContext.getAppContext().getString(R.string.unknown))) {
                        error = true;
                    } else {

                        // Если номер у другого оператора, сохраняем его в таблицу MNP, а иначе в таблицу не мигрированных
                        if (mnpdata.checkIsMigrated()) {
                            // Номер остался у текущего оператора
                            if (displayed_carrier.toLowerCase(Locale.getDefault()).contains(mnpdata.getCarrier().toLowerCase(Locale.getDefault()))) {
                                // Same carrier as displayed, so the number is recorded as
                                // unmigrated with today's date, which starts its 7-day window.
                                insertUnmigratedNumber(number.substring(1));
                            } else {
                                // Номер принадлежит другому оператору
                                //поищем номер в контактах
                                String NAME = ApplicationContext.getAppContext().getString(R.string.neizvestno);
                                String name = Functions.getContactName(number, ApplicationContext.getAppContext());

                                if (!name.equals("NO_CONTACT_INFORMATION")) NAME = name;

                                ContentValues values = new ContentValues();
                                values.put("name", NAME);
                                values.put("number", number.substring(1));
                                values.put("carrier", mnpdata.getCarrier());
                                // Unlike the refresh path, this stores the displayed region, and
                                // sets change_data so the card shows the new carrier with that
                                // region.
                                values.put("region", displayed_region);
                                ApplicationContext.getAppContext().getContentResolver().insert(CarriersDescriptor.def.CONTENT_URI_MNP, values);

                                change_data = true;
                                carrier = mnpdata.getCarrier();
                                region = displayed_region;
                                spy = true;
                            }
                        } else {
                            // Номер не мигрирован
                            insertUnmigratedNumber(number.substring(1));
                        }

                        checked = true;
                    }
                }
            } else {
                spy = true;
                cached_data = true;
            }

            return null;
        }

        /**
         * Only the check date changes; the row is matched by the number without "+".
         */
        private void updateUnmigratedNumber(String numberWithoutPlus) {
            ContentValues values;
            values = new ContentValues();
            values.put("number", numberWithoutPlus);
            values.put("date", Functions.FulldateFormat.format(new Date()));
            ApplicationContext.getAppContext().getContentResolver().update(CarriersDescriptor.def.CONTENT_URI_UNMIGRATED_NUMBERS, values,
                    "[number] = (?)",
                    new String[]{numberWithoutPlus});
        }

        private void insertUnmigratedNumber(String numberWithoutPlus) {
            ContentValues values = new ContentValues();
            values.put("number", numberWithoutPlus);
            values.put("date", Functions.FulldateFormat.format(new Date()));
            ApplicationContext.getAppContext().getContentResolver().insert(CarriersDescriptor.def.CONTENT_URI_UNMIGRATED_NUMBERS, values);
        }

        /**
         * Replaces only the text and icon. Colour, size and style set earlier by setTextIntoTv
         * stay on the view, and the icon keeps its size and position.
         */
        private void update_carrier_info(String carrier, String region) {
            if (mView != null) {
                TextView mnp = mView.findViewById(R.id.message_info);
                mnp.setText(carrier + "\r\n" + region);
                if (prefs.getBoolean("icon_available", true)) {
                    ImageView img = mView.findViewById(R.id.icon_carrier);
                    int icon = Functions.returnIconCarrier(carrier, ApplicationContext.getAppContext());
                    img.setBackgroundResource(icon);
                    img.setAlpha(alpha_float);
                }
            }
        }

        /**
         * Sized with Functions.DP_IN_ACTION_BAR, while onStartCommand draws the same icon at 16
         * dp.
         */
        private void set_spy() {
            if (mView != null) {
                ImageView icon = mView.findViewById(R.id.mnp_bdpn);
                icon.setImageDrawable(new IconicsDrawable(ApplicationContext.getAppContext())
                        .icon(FontAwesome.Icon.faw_user_secret)
                        .color(Color.BLACK)
                        .sizeDp(Functions.DP_IN_ACTION_BAR));
                icon.setAlpha(alpha_float);
            }
        }

        /**
         * Each status helper below draws into the same mnp_completed_icon view, so whichever runs
         * last is the one that stays visible.
         */
        private void set_checked() {
            if (mView != null) {
                ImageView icon = mView.findViewById(R.id.mnp_completed_icon);
                icon.setImageDrawable(new IconicsDrawable(ApplicationContext.getAppContext())
                        .icon(GoogleMaterial.Icon.gmd_check)
                        .color(Color.BLACK)
                        .sizeDp(16));
                icon.setAlpha(alpha_float);
            }
        }

        private void set_cached_data() {
            if (mView != null) {
                ImageView icon = mView.findViewById(R.id.mnp_completed_icon);
                icon.setImageDrawable(new IconicsDrawable(ApplicationContext.getAppContext())
                        .icon(GoogleMaterial.Icon.gmd_cloud_done)
                        .color(Color.BLACK)
                        .sizeDp(16));
                icon.setAlpha(alpha_float);
            }
        }

        private void set_checking() {
            if (mView != null) {
                ImageView icon = mView.findViewById(R.id.mnp_completed_icon);
                icon.setImageDrawable(new IconicsDrawable(ApplicationContext.getAppContext())
                        .icon(GoogleMaterial.Icon.gmd_find_replace)
                        .color(Color.BLACK)
                        .sizeDp(16));
                icon.setAlpha(alpha_float);
            }
        }

        private void set_error() {
            if (mView != null) {
                ImageView icon = mView.findViewById(R.id.mnp_completed_icon);
                icon.setImageDrawable(new IconicsDrawable(ApplicationContext.getAppContext())
                        .icon(GoogleMaterial.Icon.gmd_error_outline)
                        .color(Color.BLACK)
                        .sizeDp(16));
                icon.setAlpha(alpha_float);
            }
        }

        @Override
        protected void onPreExecute() {
            // Clears every result flag and shows the "checking" icon on the UI thread before the
            // background work starts.
            checked = spy = error = cached_data = change_data = false;
            set_checking();
        }

        @Override
        protected void onPostExecute(Void v) {
            // Checked, error and cached are set on separate paths of doInBackground, so a single
            // run ends with at most one of those three status icons.
            if (change_data) update_carrier_info(carrier, region);
            if (spy) set_spy();
            if (checked) set_checked();
            if (error) set_error();
            if (cached_data) set_cached_data();
        }
    }

    /**
     * Splits the initial text into carrier (first line) and region (second line, or "" if missing)
     * and passes them to the task for comparison and storage. Numbers that do not match "+79" plus
     * nine digits after normalizing are skipped.
     */
    private void check_for_mnp(String number, String init_info, boolean call, boolean IN_BDPN) {
        // Only a Russian mobile number can be checked online; the card shows "carrier\r\nregion".
        number = Functions.normalizeNumber(number);
        if (!number.matches("\\+79\\d{9}")) return;
        String[] info = init_info.split("\r\n");
        new handleMnpNew(number, IN_BDPN, info[0], info.length > 1 ? info[1] : "").execute();
    }
}
