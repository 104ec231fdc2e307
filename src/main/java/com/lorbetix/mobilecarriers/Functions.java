/*
 * Static helpers and small data types for a phone-number lookup app, built around turning raw
 * numbers into a common form and then reading or writing data keyed by that form. normalizeNumber
 * is the usual first step: it strips punctuation and rewrites a leading 8 as +7. The carrier
 * lookup in queryFromMainDB uses returnUri to pick one of several range tables. If no range
 * matches, it falls back to getCountry, which asks the phone-number library for carrier and region
 * text. Contact, call-log and list helpers read through the content resolver, and show_menu
 * combines normalization, the black/white list table and contact names into a popup menu. The
 * mutable static ShortLength is read at call time by normalizeNumber and CheckShortNumber, and the
 * date formats are shared static instances.
 */
package com.lorbetix.mobilecarriers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.util.LongSparseArray;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberToCarrierMapper;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.google.i18n.phonenumbers.geocoding.PhoneNumberOfflineGeocoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The class holds only static members and nested types. The class-level lint suppression covers
 * String.format calls such as md5's hex output and Country's drawable name, which use the default
 * locale.
 */
@SuppressLint("DefaultLocale")
public class Functions {
    /**
     * Numbers shorter than this count as short. normalizeNumber and CheckShortNumber read the value at call
     * time.
     */
    static int ShortLength = 8; // короткие номера
    /**
     * Private map key under which contactInfo stores the PhoneLookup _ID. It is read back from the
     * map to filter the organization, note and nickname queries and to load the photo.
     */
    private static final String CONTACT_ID = "CONTACT_ID";
    /**
     * Sentinel returned by getContactName and stored under NAME by contactInfo when permission is
     * missing or no contact matches. Callers detect it with equals, so a contact whose display
     * name is exactly this text cannot be told apart from no match.
     */
    static final String NO_CONTACT_INFORMATION = "NO_CONTACT_INFORMATION";
    /**
     * Keys of the map that contactInfo returns. NUMBER also names the extra that show_menu passes
     * to ActivitySearch.
     */
    static final String NAME = "NAME";
    static final String TYPE = "TYPE";
    static final String NUMBER = "NUMBER";
    static final String ORGANIZATION = "ORGANIZATION";
    static final String POSITION = "POSITION";
    static final String NOTE = "NOTE";
    static final String NICKNAME = "NICKNAME";
    static final String PHOTO = "PHOTO";

    /**
     * The int fields below are plain static constants named for the views they size, in dp.
     */
    static int TYPE_CALL_IN_CALL_LOG = 10;
    static int DP_SPY_SIZE = 12;
    static int DP_PHONE = 24;
    static int DP_IN_ACTION_BAR = 18;
    static int DP_DELETE = 24;
    static int DP_SIM_AND_TYPE_CALL = 10;
    static String FAILED = "FAILED";

    /**
     * Each format is built once at class load with the default locale of that moment. A later
     * locale change does not reach these shared instances.
     */
    static DateFormat FulldateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
    static DateFormat onlyDateFormat = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());
    static DateFormat onlyTimeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    static DateFormat onlyNameOfDayFormat = new SimpleDateFormat("EEEE", Locale.getDefault());

    /**
     * Returns {low, high}: val right-padded with zeros and with nines up to a full length chosen
     * from its prefix. Example: "7916" has 4 chars and target 11, so seven pads give "79160000000"
     * and "79169999999". val must be non-empty, because substring(0, 1) throws on "".
     */
    @SuppressWarnings("HardCodedStringLiteral")
    static String[] GetValues(String val) {
        int j = val.length();
        String[] ret = val.substring(0, 1).equals("9") ? new String[]{val, val} : new String[]{val, val};
        // The full length is picked by prefix, checked in this order. A prefix of "38" gives 12
        // and "375" gives 12. "993" gives 11. Any other value starting with "9" gives 12, and
        // everything else gives 11. So "3751" pads to 12 digits and "9931" to 11.
        int lenght_full = j >= 2 && val.substring(0, 2).equals("38") ? 12 : j >= 3 && val.substring(0, 3).equals("375") ? 12 : j >= 3 && val.substring(0, 3).equals("993") ? 11 : val.substring(0, 1).equals("9") ? 12 : 11;
        // The loop runs target minus current length times. A value already at or past the target
        // runs zero times and comes back unchanged in both slots.
        for (int i = 0; i < (lenght_full - j); i++) {
            ret[0] += "0";
            ret[1] += "9";
        }
        return ret;
    }

    /**
     * Parcelable row holding one number with its type label, carrier, region, icon resource and a
     * flag. Its fields cross process or bundle boundaries only through the two methods below.
     */
    static class ChildItem implements Parcelable {
        String number_type;
        String number;
        String carrier;
        String region;
        int icon;
        boolean spy;

        ChildItem() {
        }

        /**
         * Fields are read in exactly the order writeToParcel writes them. Adding, removing or
         * reordering a field in one method without the other shifts every later value.
         */
        private ChildItem(Parcel in) {
            number_type = in.readString();
            number = in.readString();
            carrier = in.readString();
            region = in.readString();
            icon = in.readInt();
            // The flag travels as one byte. Any nonzero byte reads back as true, and writeToParcel
            // only ever writes 0 or 1.
            spy = in.readByte() != 0x00;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order must mirror the Parcel constructor: four strings, then the int icon,
            // then the flag byte.
            dest.writeString(number_type);
            dest.writeString(number);
            dest.writeString(carrier);
            dest.writeString(region);
            dest.writeInt(icon);
            dest.writeByte((byte) (spy ? 0x01 : 0x00));
        }

        /**
         * Android finds this creator by reflection through the field name CREATOR, so the name and
         * static modifier must stay.
         */
        public static final Parcelable.Creator<ChildItem> CREATOR = new Parcelable.Creator<ChildItem>() {
            @Override
            public ChildItem createFromParcel(Parcel in) {
                return new ChildItem(in);
            }

            @Override
            public ChildItem[] newArray(int size) {
                return new ChildItem[size];
            }
        };
    }

    /**
     * Groups the ChildItem rows of one contact. The list is created with the object, so callers
     * can add to it without a null check.
     */
    static class GroupItem {
        Long contact_id;
        String name;
        List<ChildItem> items = new ArrayList<>();
    }

    /**
     * Pairs a SIM slot with its ICC id. getSimSlotNumber compares call-log account ids against
     * iccId in list order.
     */
    static class SimInfo {
        int slot_number;
        String iccId;

        SimInfo(int slot_number, String iccId) {
            this.slot_number = slot_number;
            this.iccId = iccId;
        }
    }

    /**
     * Holds a contact id with its display name. The constructor takes the id first.
     */
    static class ContactNameWithId {
        String name;
        int contactId;

        ContactNameWithId(int contactId, String name) {
            this.contactId = contactId;
            this.name = name;
        }
    }

    //используется в методе "loadMappedRecentCalls"
    static LongSparseArray<ClassNumberTypes> getNumbersType(Context context) {
        // On Android M and later without READ_CONTACTS this returns null, not an empty array, so
        // callers must null-check. Below M the permission is granted at install time and the check
        // is skipped.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        // Keys are contact numbers reduced to digits and parsed as long; values describe the
        // number's type label. The same number on two contacts keeps only the entry seen last in
        // SORT_KEY_ALTERNATIVE order, because put overwrites.
        LongSparseArray<ClassNumberTypes> array = new LongSparseArray<>();
        Cursor c = null;
        try {
            final Uri uri = ContactsContract.Data.CONTENT_URI;
            final String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.LABEL};
            // Limits Data rows to phone entries. The MIME type is bound as an argument rather than
            // joined into the SQL.
            final String selection = ContactsContract.Data.MIMETYPE + " in (?)";
            final String order = ContactsContract.CommonDataKinds.Phone.SORT_KEY_ALTERNATIVE;
            c = context.getContentResolver().query(uri, projection, selection, new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE}, order);
            while (c != null && c.moveToNext()) {
                final String number = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                final int type = c.getInt(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                final String customLabel = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                final ClassNumberTypes contactNumbersInfo = new ClassNumberTypes(type, customLabel, context.getResources());
                // Traced example: "8 (916) 123-45-67" becomes "+79161234567" in normalizeNumber.
                // The next step removes the plus too, leaving "79161234567" as the key.
                String digits = normalizeNumber(number);
                digits = digits.replaceAll("[^0-9]", "");
                // isLong drops rows whose digits are empty or have too many digits for a long, so
                // such numbers never get a key.
                if (isLong(digits)) {
                    array.put(Long.valueOf(digits), contactNumbersInfo);
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return array;
    }

    //Поиск контактов, принимаем search=для фильтра,accounts=директория,какие аккаунты отображать
    //возращает объект а также всю структуру контактов и их номера
    static LongSparseArray<ClassContactNumbersInfo> getNumbers(Context context, String fetchContactsNameLike, Set<String> accounts) {
        // Keyed by contact id, with one entry per contact that gathers all of that contact's phone
        // rows.
        LongSparseArray<ClassContactNumbersInfo> array = new LongSparseArray<>();
        LongSparseArray<String> accountsMap = new LongSparseArray<>();
        // Account filtering is off only when the set holds exactly one element, the "all accounts"
        // tag. accounts must be non-null, and an empty set turns filtering on, so it filters out
        // every row.
        boolean isAccountNamesEmpty = accounts.size() == 1 && accounts.contains(context.getString(R.string.all_account_tag));
        String[] projection;
        final Uri uri = ContactsContract.Data.CONTENT_URI;// всегда возвращает таблицу контактов
        if (isAccountNamesEmpty) {
            projection = new String[]{ContactsContract.CommonDataKinds.Phone.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.LABEL};
        } else {
            // RAW_CONTACT_ID is added only for the filtered case. The loop reads it to find each
            // row's account type in accountsMap.
            projection = new String[]{ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, ContactsContract.CommonDataKinds.Phone.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.LABEL};
            Cursor cursor = null;
            try {
                //у таблицы ContactsContract.Data задействуем такое поле raw_contact_id
                //сделано это для того, что бы сузить выборку по аккаунтам номеров телефонов = параметр accounts
                cursor = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts._ID, ContactsContract.RawContacts.ACCOUNT_TYPE}, null, null, null);
                // Reads every raw contact once, with no selection, and maps its id to its account
                // type, so the filter below needs no per-row query.
                while (cursor != null && cursor.moveToNext()) {
                    Long id = cursor.getLong(cursor.getColumnIndex(ContactsContract.RawContacts._ID));
                    String accountType = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE));
                    accountsMap.put(id, accountType);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        final String selection;
        final String[] selectionArgs;
        // fetchContactsNameLike must be non-null. An empty string selects every phone row, and any
        // other text is matched as a substring of the display name.
        if (fetchContactsNameLike.equals("")) {
            selection = ContactsContract.Data.MIMETYPE + " in (?)";
            selectionArgs = new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE};
        } else {
            selection = ContactsContract.CommonDataKinds.Phone.MIMETYPE + " in (?) and " + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE (?)";
            // The pattern is bound as an argument, so quotes in the text stay literal. A % or _
            // typed by the user still acts as a LIKE wildcard.
            selectionArgs = new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "%" + fetchContactsNameLike + "%"};
        }
        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri, projection, selection, selectionArgs, ContactsContract.CommonDataKinds.Phone.SORT_KEY_ALTERNATIVE);
            while (c != null && c.moveToNext()) {
                if (!isAccountNamesEmpty) {
                    // A row is skipped when its raw contact's account type, looked up in
                    // accountsMap, is not in accounts.
                    String accountType = accountsMap.get(c.getLong(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID)));
                    if (!accounts.contains(accountType)) {
                        continue;
                    }
                }
                Long id = c.getLong(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                // The first row of a contact creates its entry with the display name. Later rows
                // of that contact only add numbers, so the name comes from the first row in sort
                // order.
                ClassContactNumbersInfo contact = array.get(id);
                if (contact == null) {
                    String name = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    contact = new ClassContactNumbersInfo(name, context.getResources());
                    array.put(id, contact);
                }
                final String number = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                final int type = c.getInt(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                final String customLabel = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                // Each surviving phone row goes to addPhone with its raw number, type and custom
                // label. No normalization happens here.
                contact.addPhone(type, number, customLabel);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return array;
    }

    /**
     * Parses without keeping the value. Empty, null, non-numeric and out-of-range strings all give
     * false. For example, "79161234567" gives true and a 20-digit string gives false. A leading
     * sign is accepted by Long.parseLong.
     */
    static boolean isLong(String num) {// Проверяет допустим ли в тип long полученная строка
        try {
            Long.parseLong(num);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    /**
     * Same test as isLong but within int range. getSimSlotNumber uses it to skip sub ids that are
     * not plain numbers, so "-1" passes and "abc" does not.
     */
    static boolean isInteger(String integer) {
        try {
            //noinspection ResultOfMethodCallIgnored
            Integer.parseInt(integer);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    //для Android 5.0+
    @SuppressWarnings({"StringEquality", "EqualsLiteralUsedAsIdentifier"})
    static int getSimSlotNumber(List<SimInfo> simIdNumberMap, Cursor callLogCursor, List<String> subIds) {

        // Return codes: -1 when no sub ids are known, on Android below 5.0, or when no ICC id
        // matches; -2 when the call row has no account id or a single non-digit id. Otherwise the
        // result is a slot index. callLogCursor must already sit on a row.
        if (subIds.size() <= 0 || android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return -1;
        }
        //сопоставляем subscription_id из журнала звонков со слотом сим карты

        String subscription_id = callLogCursor.getString(callLogCursor.getColumnIndex(CallLog.Calls.PHONE_ACCOUNT_ID));
        if (subscription_id == null) {
            return -2;
        }

        //вариант ПОЛНОГО или частичного соответствия ID с iccid_sim модели
        if (subscription_id.length() != 1) {
            for (SimInfo s : simIdNumberMap) {
                if (s.iccId.equals(subscription_id)) {
                    return s.slot_number;
                } else if (subscription_id.endsWith(s.iccId)) {// частичное совпадение
                    return s.slot_number;
                }
            }
            return -1; // ни какого совпадения
        }

        //Если ID является числом, отсчитываем от наименьшего числового sub_id
        if (subscription_id.matches("[0-9]+")) {
            int result = Integer.valueOf(subscription_id);
            int subId;
            int minSubId = 0;
            boolean found = false;
            //subIds.get(i) = sub_id для каждой сим выбранного телефона
            for (int i = 0; i < subIds.size(); i++) {
                if (Functions.isInteger(subIds.get(i))) {
                    subId = Integer.valueOf(subIds.get(i));
                    // The first numeric sub id seeds the minimum, so the starting value 0 never
                    // counts as a real sub id.
                    if (!found) {
                        minSubId = subId;
                        found = true;
                    }
                    if (subId < minSubId) {
                        minSubId = subId;
                    }
                }
            }
            return result - minSubId;
        }
        return -2;
    }

    static String normalizeNumberUsingIso(String phoneNumber, String isoCode) {
        // A number already starting with "+" is returned untouched. Any other number is rewritten
        // only when the library judges it valid for the given region; otherwise it comes back
        // exactly as passed.
        if (!phoneNumber.startsWith("+")) {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            try {
                //Getting Country Code for Phone number using ISO code
                Phonenumber.PhoneNumber ph = phoneUtil.parse(phoneNumber, isoCode.toUpperCase(Locale.getDefault()));
                if (phoneUtil.isValidNumber(ph)) {
                    // E.164 form is "+" plus country code plus national digits with no spaces. For
                    // a valid Russian number "9161234567" with region "RU" this gives
                    // "+79161234567".
                    phoneNumber = phoneUtil.format(ph, PhoneNumberUtil.PhoneNumberFormat.E164);
                }
            } catch (NumberParseException e) {
                Log.d("TAG", "Unable to parse phoneNumber " + e.toString()); //Log the error message at the developer end
            }
        }
        return phoneNumber;

    }

    static boolean isActivityFinishedOrDestroyed(Context context) {
        // The cast throws ClassCastException if context is not an Activity, so only Activity
        // contexts may be passed.
        Activity activity = (Activity) context;
        // isDestroyed exists from API 17, the first level above JELLY_BEAN, so older systems can
        // only report finishing.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            return activity.isDestroyed() || activity.isFinishing();
        } else {
            return activity.isFinishing();
        }

    }

    //нормализация всех номеров для удобства дальнейшего использования, убираем все слэши и пробелы
    public static String normalizeNumber(String num) {
        // Null becomes "". Dashes, parentheses, dots and all whitespace are removed, and a leading
        // "8" is replaced with "+7" when the stripped number has at least ShortLength chars.
        // Example: "8 (916) 123-45-67" becomes "89161234567", which is 11 long, so it becomes
        // "+79161234567". "8800" stays as is because it is shorter than 8. A "+" and any other
        // characters are kept.
        if (num != null) {
            num = num.replace("-", "").replace("(", "").replace(")", "").replace(".", "").replaceAll("\\s+", "");
            if (num.startsWith("8") && num.length() >= ShortLength) {
                num = "+7" + num.substring(1);
            }
        } else {
            num = "";
        }
        return num;
    }

    //проверяет является ли номер по длине коротким и есть ли возможность добавить к нему
    static String CheckShortNumber(String num, Boolean showShortNumbers, String countryPrefixPref) {
        // Prepends "+" and the prefix only when the number is shorter than ShortLength, the flag
        // is true and the prefix is non-empty. "12345" with prefix "7" gives "+712345".
        // showShortNumbers must be non-null because it is unboxed.
        String result = num;
        if (num.length() < ShortLength && showShortNumbers) {
            if (!countryPrefixPref.equals("")) {
                result = "+" + countryPrefixPref + num;
            }
        }
        return result;
    }

    // возращает строку в формате Uri
    static Uri returnUri(String Number) {
        // CONTENT_URI_9 is the default table. It stays chosen for an empty number, a lone "7", and
        // a second digit of 0, 1, 2 or 5, because no switch case sets anything for those.
        Uri uri_reg = CarriersDescriptor.def.CONTENT_URI_9;
        // Only one leading plus is dropped, so "+7495..." and "7495..." pick the same table.
        Number = !Number.startsWith("+") ? Number : Number.substring(1);
        if (Number.length() > 0) {
            // Any number whose first digit is not 7 goes to the INO table.
            if (!Number.substring(0, 1).equals("7")) {
                uri_reg = CarriersDescriptor.def.CONTENT_URI_INO;
            } else {
                if (Number.length() > 1) {
                    // The second digit picks the table: 3 and 4 get their own tables, 6 and 7 go
                    // to INO, and 8 and 9 get their own tables unless digits three and four are
                    // "40". Example: "+79401234567" has second digit 9 and substring(2,4) "40", so
                    // it goes to INO. "74951234567" goes to CONTENT_URI_4.
                    switch (Number.substring(1, 2)) {
                        case "9":
                            if (Number.length() >= 4 && Number.substring(2, 4).equals("40")) {
                                uri_reg = CarriersDescriptor.def.CONTENT_URI_INO;
                            } else {
                                uri_reg = CarriersDescriptor.def.CONTENT_URI_9;
                            }
                            break;
                        case "3":
                            uri_reg = CarriersDescriptor.def.CONTENT_URI_3;
                            break;
                        case "4":
                            uri_reg = CarriersDescriptor.def.CONTENT_URI_4;
                            break;
                        case "6":
                            uri_reg = CarriersDescriptor.def.CONTENT_URI_INO;
                            break;
                        case "8":
                            if (Number.length() >= 4 && Number.substring(2, 4).equals("40")) {
                                uri_reg = CarriersDescriptor.def.CONTENT_URI_INO;
                            } else {
                                uri_reg = CarriersDescriptor.def.CONTENT_URI_8;
                            }
                            break;
                        case "7":
                            uri_reg = CarriersDescriptor.def.CONTENT_URI_INO;
                            break;
                    }
                }
            }
        }
        return uri_reg;
    }

    //узнаем оператора и регион с помощью библиотеки Phonenumber
    private static String getCountry(String number) {

        // Returns "" when the number cannot be parsed or is not valid. Otherwise it returns the
        // carrier name, the geographic description, or both.
        String country = "";
        String carrierName;
        String description;
        Locale locale = Locale.getDefault();
        try {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber phoneNumberProto;

            // Parsing with an empty default region only works for numbers in international form,
            // so the plus is added. For example, "79161234567" is parsed as "+79161234567".
            if (!number.startsWith("+"))
                number = '+' + number;
            phoneNumberProto = phoneUtil.parse(number, "");

            if (phoneUtil.isValidNumber(phoneNumberProto)) {
                PhoneNumberOfflineGeocoder phoneNumberOfflineGeocoder = PhoneNumberOfflineGeocoder.getInstance();
                PhoneNumberToCarrierMapper carrierMapper = PhoneNumberToCarrierMapper.getInstance();
                // Both lookups use the default locale and return "" when the library has no data,
                // never null, so equals below is safe to call.
                carrierName = carrierMapper.getNameForNumber(phoneNumberProto, locale);
                description = phoneNumberOfflineGeocoder.getDescriptionForNumber(phoneNumberProto, locale);
                if (!carrierName.equals("")) {
                    country = carrierName;
                }
                if (!description.equals("")) {
                    // When both parts exist they are joined by CRLF, giving the same two-line
                    // layout as the carrier-and-region text built in queryFromMainDB.
                    country = country.equals("") ? description : country + "\r\n" + description;
                }
            }
        } catch (NumberParseException ignored) {
        }
        return country;
    }

    public static int returnIconCarrier(String namecarrier, Context context) {
        // The empty drawable is returned when nothing matches. namecarrier must be non-null.
        int icon = R.drawable.empty;
        // Matching is case-insensitive through default-locale lower-casing. Most branches test
        // substring containment, and the first branch that matches wins. A short key can therefore
        // claim a longer name that also contains it, so new keys must be placed with the order in
        // mind.
        namecarrier = namecarrier.toLowerCase(Locale.getDefault());
        if (namecarrier.contains("тримоб")) {
            icon = R.drawable.icon_3mob;
        } else if (namecarrier.contains("airtel")) {
            icon = R.drawable.icon_airtel;
        } else if (namecarrier.contains("комкор")) {
            icon = R.drawable.icon_akado;
        } else if (namecarrier.contains("акадо")) {
            icon = R.drawable.icon_akado;
        } else if (namecarrier.contains("altel")) {
            icon = R.drawable.icon_altel;
        } else if (namecarrier.contains("асвт")) {
            icon = R.drawable.icon_asvt;
        } else if (namecarrier.contains("bakcell")) {
            icon = R.drawable.icon_bakcell;
        } else if (namecarrier.contains("башинформсвязь")) {
            icon = R.drawable.icon_bashtel;
        } else if (namecarrier.contains("билайн")) {
            icon = R.drawable.icon_beeline;
        } else if (namecarrier.contains("vimpelcom")) {
            icon = R.drawable.icon_beeline;
        } else if (namecarrier.contains("арментел")) {
            icon = R.drawable.icon_beeline;
        } else if (namecarrier.contains("белтелеком")) {
            icon = R.drawable.icon_beltelecom;
        } else if (namecarrier.contains("bsnl")) {
            icon = R.drawable.icon_bsnl;
        } else if (namecarrier.contains("china mobile")) {
            icon = R.drawable.icon_china_mobile;
        } else if (namecarrier.contains("china telecom")) {
            icon = R.drawable.icon_china_telecom;
        } else if (namecarrier.contains("china unicom")) {
            icon = R.drawable.icon_china_unicom;
        } else if (namecarrier.contains("комстар")) {
            icon = R.drawable.icon_comstar;
        } else if (namecarrier.contains("eplus")) {
            icon = R.drawable.icon_eplus;
        } else if (namecarrier.contains("эр-телеком")) {
            icon = R.drawable.icon_ertelecom;
        } else if (namecarrier.contains("etisalat")) {
            icon = R.drawable.icon_etisalat;
        } else if (namecarrier.contains("феникс")) {
            icon = R.drawable.icon_feniks;
        } else if (namecarrier.contains("газпром")) {
            icon = R.drawable.icon_gazprom;
        } else if (namecarrier.contains("глобал телеком")) {
            icon = R.drawable.icon_global_telecom;
        } else if (namecarrier.contains("globe")) {
            icon = R.drawable.icon_globe;
        } else if (namecarrier.contains("инвест мобайл")) {
            icon = R.drawable.icon_gold_telecom;
        } else if (namecarrier.contains("idea")) {
            icon = R.drawable.icon_idea;
        } else if (namecarrier.contains("interdnestrcom")) {
            icon = R.drawable.icon_idc;
        } else if (namecarrier.contains("iнтертелеком")) {
            icon = R.drawable.icon_intertelecom_ua;
        } else if (namecarrier.contains("интертелеком")) {
            icon = R.drawable.icon_intertelecom;
        } else if (namecarrier.contains("казахтелеком")) {
            icon = R.drawable.icon_kazakhtelecom;
        } else if (namecarrier.contains("київстар")) {
            icon = R.drawable.icon_kievstar;
        } else if (namecarrier.contains("комтел")) {
            icon = R.drawable.icon_komtel;
        } else if (namecarrier.contains("крымтелеком")) {
            icon = R.drawable.icon_ktk;
        } else if (namecarrier.contains("твои мобильные технологи")) {
            icon = R.drawable.icon_letai;
        } else if (namecarrier.contains("life:)")) {
            icon = R.drawable.icon_life;
        } else if (namecarrier.contains("лтк")) {
            icon = R.drawable.icon_ltk;
        } else if (namecarrier.contains("лугаком")) {
            icon = R.drawable.icon_lugakom;
        } else if (namecarrier.contains("манго")) {
            icon = R.drawable.icon_mango;
        } else if (namecarrier.contains("maxis")) {
            icon = R.drawable.icon_maxis;
        } else if (namecarrier.contains("мегафон")) {
            icon = R.drawable.icon_megafon;
        } else if (namecarrier.contains("мгтс")) {
            icon = R.drawable.icon_mgts;
        } else if (namecarrier.contains("mobifone")) {
            icon = R.drawable.icon_mobifone;
        } else if (namecarrier.contains("moldtelecom")) {
            icon = R.drawable.icon_moldtelecom;
        } else if (namecarrier.contains("мотив")) {
            icon = R.drawable.icon_motiv;
        } else if (namecarrier.contains("mtn")) {
            icon = R.drawable.icon_mtn_group;
        } else if (namecarrier.contains("мтс")) {
            icon = R.drawable.icon_mts;
        } else if (namecarrier.contains("ums")) {
            icon = R.drawable.icon_mts;
        } else if (namecarrier.contains("mt:s")) {
            icon = R.drawable.icon_mts_serbia;
        } else if (namecarrier.contains("мтт")) {
            icon = R.drawable.icon_mtt;
        } else if (namecarrier.contains("nar mobile")) {
            icon = R.drawable.icon_narmobile;
        } else if (namecarrier.contains("нэт бай нэт")) {
            icon = R.drawable.icon_nbn;
        } else if (namecarrier.contains("норильск-телеком")) {
            icon = R.drawable.icon_norilsk;
        } else if (namecarrier.contains("o2")) {
            icon = R.drawable.icon_o2;
        } else if (namecarrier.contains("омские кабельные сети")) {
            icon = R.drawable.icon_omsk_cab_seti;
        } else if (namecarrier.contains("orange")) {
            icon = R.drawable.icon_orange;
        } else if (namecarrier.contains("peoplenet")) {
            icon = R.drawable.icon_peoplenet;
        } else if (namecarrier.contains("perfectum mobile")) {
            icon = R.drawable.icon_perfectum_mobile;
        } else if (namecarrier.contains("reliance")) {
            icon = R.drawable.icon_reliance;
        } else if (namecarrier.contains("ростелеком")) {
            icon = R.drawable.icon_rst;
        } else if (namecarrier.contains("рт-мобайл")) {
            icon = R.drawable.icon_rst;
        } else if (namecarrier.contains("ржд")) {
            icon = R.drawable.icon_rzd;
        } else if (namecarrier.contains("сбербанк")) {
            icon = R.drawable.icon_sberbank;
        } else if (namecarrier.contains("севмобайл")) {
            icon = R.drawable.icon_sevmobile;
        } else if (namecarrier.contains("сибтелеком")) {
            icon = R.drawable.icon_sibtelecom;
        } else if (namecarrier.contains("синт")) {
            icon = R.drawable.icon_sint;
        } else if (namecarrier.contains("скай-1800")) {
            icon = R.drawable.icon_skylink;
        } else if (namecarrier.contains("скай линк")) {
            icon = R.drawable.icon_skylink;
        } else if (namecarrier.contains("смартс")) {
            icon = R.drawable.icon_smarts;
        } else if (namecarrier.contains("stc")) {
            icon = R.drawable.icon_stc;
        } else if (namecarrier.contains("t-mobile")) {
            icon = R.drawable.icon_t_mobile;
        } else if (namecarrier.contains("таттелеком")) {
            icon = R.drawable.icon_tattelecom;
        } else if (namecarrier.contains("tele2")) {
            icon = R.drawable.icon_tele2;
        } else if (namecarrier.contains("теле2")) {
            icon = R.drawable.icon_tele2;
        } else if (namecarrier.contains("telefónica")) {
            icon = R.drawable.icon_telefonica;
        } else if (namecarrier.contains("телемир")) {
            icon = R.drawable.icon_telemir;
        } else if (namecarrier.contains("telenor")) {
            icon = R.drawable.icon_telenor;
        } else if (namecarrier.contains("telkomsel")) {
            icon = R.drawable.icon_telkomsel;
        } else if (namecarrier.contains("тинькофф")) {
            icon = R.drawable.icon_tinkoff;
        } else if (namecarrier.contains("tim")) {
            icon = R.drawable.icon_tim;
        } else if (namecarrier.contains("точиктелеком")) {
            icon = R.drawable.icon_to4iktelecom;
        } else if (namecarrier.contains("altyn asyr")) {
            icon = R.drawable.icon_tmcell;
        } else if (namecarrier.contains("транстелеком")) {
            icon = R.drawable.icon_ttk;
        } else if (namecarrier.contains("lifecell")) {
            icon = R.drawable.icon_turkcell;
        } else if (namecarrier.contains("turkcell")) {
            icon = R.drawable.icon_turkcell;
        } else if (namecarrier.contains("türkmentelekom")) {
            icon = R.drawable.icon_turkmentelecom;
        } else if (namecarrier.startsWith("ucell")) {
            icon = R.drawable.icon_ucell;
        } else if (namecarrier.startsWith("kcell")) {
            icon = R.drawable.icon_ucell;
        } else if (namecarrier.startsWith("tcell")) {
            icon = R.drawable.icon_ucell;
        } else if (namecarrier.contains("azercell")) {
            icon = R.drawable.icon_ucell;
        } else if (namecarrier.contains("moldcell")) {
            icon = R.drawable.icon_ucell;
        } else if (namecarrier.contains("ucom")) {
            icon = R.drawable.icon_ucom;
        } else if (namecarrier.contains("укртелеком")) {
            icon = R.drawable.icon_ukrtelecom;
        } else if (namecarrier.contains("unite")) {
            icon = R.drawable.icon_unite;
        } else if (namecarrier.contains("uzmobile")) {
            icon = R.drawable.icon_uzmobile;
        } else if (namecarrier.contains("uztelecom")) {
            icon = R.drawable.icon_uzmobile;
        } else if (namecarrier.contains("вайнах телеком")) {
            icon = R.drawable.icon_vainah;
        } else if (namecarrier.contains("velcom")) {
            icon = R.drawable.icon_velcom;
        } else if (namecarrier.contains("vietnamobile")) {
            icon = R.drawable.icon_vietnamobile;
        } else if (namecarrier.contains("viettel")) {
            icon = R.drawable.icon_viettel;
        } else if (namecarrier.contains("vinaphone")) {
            icon = R.drawable.icon_vinaphone;
        } else if (namecarrier.contains("vip")) {
            icon = R.drawable.icon_vip;
        } else if (namecarrier.contains("vodafone")) {
            icon = R.drawable.icon_vodafone;
        } else if (namecarrier.contains("волна мобайл")) {
            icon = R.drawable.icon_volna;
        } else if (namecarrier.contains("xl")) {
            icon = R.drawable.icon_xl;
        } else if (namecarrier.contains("win-mobile")) {
            icon = R.drawable.icon_win;
        } else if (namecarrier.contains("yota")) {
            icon = R.drawable.icon_yota;
        } else if (namecarrier.equals(context.getResources().getString(R.string.welcome_message).toLowerCase(Locale.getDefault()))) {
            icon = R.drawable.s_tap_to_close;
        }
        return icon;
    }

    /**
     * Get the current locale
     *
     * @param context Context to use
     * @return Locale corresponding to value provided by system
     */
    static Locale getCurrentLocale(Context context) {
        Locale locale;
        // From Android N the configuration holds a locale list and the first entry is used.
        // Earlier versions expose one locale field.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            locale = context.getResources().getConfiguration().getLocales().get(0);
        else
            locale = context.getResources().getConfiguration().locale;

        return locale;
    }

    /**
     * Returns the MD5 digest of the UTF-8 bytes as lowercase hex. The %02x format turns each byte,
     * negative ones included, into exactly two digits, so the result is always 32 characters. It
     * returns null if the digest or charset is unavailable, and s must be non-null.
     */
    public static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(s.getBytes("UTF-8"));
            StringBuffer hexString = new StringBuffer();

            for (int i = 0; i < hash.length; i++) {
                hexString.append(String.format("%02x", hash[i]));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            return null;
        }
    }

    public static int getMyTheme(Context context) {
        // The dark flag lives under key "theme" in the private "PREFERENCE" file, shared with
        // getThemeColor. A missing key means false, so the light theme is chosen.
        SharedPreferences sPref = context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        final boolean themeBoolean = sPref.getBoolean("theme", false);
        return themeBoolean ? R.style.MyThemeDark : R.style.MyThemeLight;
    }

    static int getStatisticBackgroundColor(Context context) {
        TypedValue typedValue = new TypedValue();
        // Resolves the current theme's windowBackground with references followed. The returned
        // data is a packed ARGB value when that attribute resolves to a color.
        context.getTheme().resolveAttribute(android.R.attr.windowBackground, typedValue, true);
        return typedValue.data;
    }

    static int getThemeColor(Context context, boolean reverseColor) {
        SharedPreferences sPref = context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        final boolean themeBoolean = sPref.getBoolean("theme", false);
        int themeColor;
        // Dark theme maps to white and light theme to black. reverseColor swaps them, so dark with
        // reverse gives black.
        themeColor = themeBoolean ? Color.WHITE : Color.BLACK;

        if (reverseColor)
            themeColor = themeColor == Color.WHITE ? Color.BLACK : Color.WHITE;
        return themeColor;
    }

    static void show_menu(final String num, View view, final Context ctx) {
        // The check is an exact match on the localized private-number label. Such entries get only
        // a toast and no menu.
        if (num.equals(ctx.getString(R.string.private_number))) {
            Toast.makeText(ctx, ctx.getString(R.string.private_number_ca_not_to_handle), Toast.LENGTH_SHORT).show();
            return;
        }

        Cursor c = null;
        final String number_temp = normalizeNumber(num);
        // number, in E.164 where the network country makes it valid, is used for list lookups and
        // writes. number_temp, only passed through normalizeNumber, is used for copying and for the
        // MNP check.
        final String number = normalizeNumberUsingIso(number_temp, ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso());
        // These flags record whether the number is already on each list. They decide the menu
        // labels and whether a click deletes or inserts.
        boolean black = false;
        boolean white = false;

        try {
            // The check table keeps both lists. description names the list, and "date" holds the
            // number, a newline and a nickname. The LIKE prefix number% therefore matches a stored
            // entry whose text starts with this number.
            final String[] projection = {"date"};
            c = ctx.getContentResolver().query(CarriersDescriptor.def.CONTENT_URI_CHECK, projection, "[description]=(?) and [date] like (?)", new String[]{
                    ctx.getResources().getString(R.string.BLACKLISTNUMBERS), number + "%"}, null);
            if (c != null && c.moveToNext()) {
                black = true;
            }
            // The first cursor is closed before c is reused. Without this it would leak, because
            // the finally block sees only the second cursor.
            if (c != null) {
                c.close();
            }
            c = ctx.getContentResolver().query(CarriersDescriptor.def.CONTENT_URI_CHECK, projection, "[description]=(?) and [date] like (?)", new String[]{
                    ctx.getResources().getString(R.string.WHITELISTNUMBERS), number + "%"}, null);
            if (c != null && c.moveToNext()) {
                white = true;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // The listener runs later and can capture only final locals. List membership is therefore
        // fixed when the menu is built and is not re-read on click.
        final boolean t_black = black;
        final boolean t_white = white;
        // Each list item toggles: its label reads delete when the number is on that list and add
        // when it is not. The click handler tells the action apart by this same label text.
        final String menu_black_item = black ? ctx.getString(R.string.delete_from_blacklist) : ctx.getString(R.string.add_to_black_list);
        final String menu_white_item = white ? ctx.getString(R.string.delete_from_whitelist) : ctx.getString(R.string.add_to_white_list);
        final String check_for_mnp = ctx.getString(R.string.mnp_checking);
        final String menu_copy = ctx.getString(R.string.copy);
        PopupMenu menu = new PopupMenu(ctx, view);
        menu.getMenu().add(menu_black_item);
        menu.getMenu().add(menu_white_item);
        menu.getMenu().add(menu_copy);
        // The MNP item is offered only for the normalized form with exactly 12 characters starting
        // "+79", for example "+79161234567".
        if (number_temp.length() == 12 && number_temp.startsWith("+79")) {// только мобильные 12 знаков итого его необходимо проверять
            menu.getMenu().add(check_for_mnp);
        }
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Items are matched by their title text, so the four labels must differ from one
                // another for each click to reach its own branch.
                if (item.toString().equals(menu_black_item)) {
                    if (t_black) {
                        // The delete uses the same prefix pattern as the lookup, so every matching
                        // row on that list is removed, not just one.
                        ctx.getContentResolver().delete(CarriersDescriptor.def.CONTENT_URI_CHECK, "[description] = (?) and [date] like (?)", new String[]{
                                ctx.getResources().getString(R.string.BLACKLISTNUMBERS), number + "%"});
                        Toast.makeText(ctx, ctx.getString(R.string.removed_from_black_list, number), Toast.LENGTH_SHORT).show();
                    } else {
                        final String unknown = ctx.getString(R.string.neizvestno);
                        // getContactName receives the raw num, not the normalized number. The
                        // dialog is pre-filled with the contact name, or with the localized
                        // unknown label when there is none.
                        final String text = Functions.getContactName(num, ctx);
                        final String message = text.equals(Functions.NO_CONTACT_INFORMATION) ? unknown : text;
                        new MaterialDialog.Builder(ctx).title(ctx.getString(R.string.add_to_black_list)).inputType(InputType.TYPE_CLASS_TEXT).input(ctx.getString(R.string.nickname), message, new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                                String message = input.toString();
                                // An empty nickname falls back to the unknown label, so the stored
                                // text always has something after the newline.
                                if (message.equals(""))
                                    message = ctx.getString(R.string.neizvestno);
                                ContentValues cv = new ContentValues();
                                // Stored as number, newline, nickname. The prefix LIKE lookup and
                                // delete above rely on the number coming first.
                                cv.put("date", number + "\n" + message);
                                cv.put("description", ctx.getResources().getString(R.string.BLACKLISTNUMBERS));
                                ctx.getContentResolver().insert(CarriersDescriptor.def.CONTENT_URI_CHECK, cv);
                                Toast.makeText(ctx, ctx.getString(R.string.added_to_black_list, number), Toast.LENGTH_SHORT).show();
                            }
                        }).show();
                    }
                } else if (item.toString().equals(menu_white_item)) {
                    if (t_white) {
                        ctx.getContentResolver().delete(CarriersDescriptor.def.CONTENT_URI_CHECK, "[description] = (?) and [date] like (?)", new String[]{
                                ctx.getResources().getString(R.string.WHITELISTNUMBERS), number + "%"});
                        Toast.makeText(ctx, ctx.getString(R.string.removed_from_white_list, number), Toast.LENGTH_SHORT).show();
                    } else {
                        final String unknown = ctx.getString(R.string.neizvestno);
                        final String text = Functions.getContactName(num, ctx);
                        final String message = text.equals(Functions.NO_CONTACT_INFORMATION) ? unknown : text;
                        new MaterialDialog.Builder(ctx).title(ctx.getString(R.string.add_to_white_list)).inputType(InputType.TYPE_CLASS_TEXT).input(ctx.getString(R.string.nickname), message, new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                                String message = input.toString();
                                if (message.equals(""))
                                    message = ctx.getString(R.string.neizvestno);
                                ContentValues cv = new ContentValues();
                                cv.put("date", number + "\n" + message);
                                cv.put("description", ctx.getResources().getString(R.string.WHITELISTNUMBERS));
                                // This insert goes through the application context's resolver. It
                                // writes to the same table as the blacklist insert.
                                ctx.getApplicationContext().getContentResolver().insert(CarriersDescriptor.def.CONTENT_URI_CHECK, cv);
                                Toast.makeText(ctx, ctx.getString(R.string.added_to_white_list, number), Toast.LENGTH_SHORT).show();
                            }
                        }).show();
                    }
                } else if (item.toString().equals(menu_copy)) {
                    ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                    // The copied text is number_temp. It keeps a leading "+7" produced by
                    // normalizeNumber but is not rewritten to E.164.
                    ClipData clip = ClipData.newPlainText("label", number_temp);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(ctx, ctx.getString(R.string.number_copied, number_temp), Toast.LENGTH_SHORT).show();
                }
                // This is a separate if rather than an else-if. Only one label can equal the
                // clicked title, so at most one branch runs.
                if (item.toString().equals(check_for_mnp)) {
                    // The first character, the plus guaranteed by the menu condition, is dropped.
                    // "+79161234567" is sent as "79161234567".
                    String myNumber = number_temp.substring(1);
                    Intent intent = new Intent(ctx, ActivitySearch.class);
                    intent.putExtra(NUMBER, myNumber);
                    ctx.startActivity(intent);
                }
                // Returning false reports the click as not consumed, and the menu closes either
                // way.
                return false;
            }
        });
        // The popup is anchored to view.
        menu.show();
    }

    /**
     * Returns the display name of the first PhoneLookup match, or NO_CONTACT_INFORMATION when none
     * matches or READ_CONTACTS is missing on M and later. The number is URI-encoded so characters
     * such as "+" and spaces survive as one path segment of the filter URI.
     */
    static String getContactName(String number, Context context) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return Functions.NO_CONTACT_INFORMATION;
        }
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        final String[] mPhoneNumberProjection = {ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME};
        Cursor cur = context.getContentResolver().query(lookupUri, mPhoneNumberProjection, null, null, null);
        try {
            if (cur != null) {
                if (cur.moveToFirst()) {
                    return cur.getString(cur.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                }
            }
        } finally {
            if (cur != null)
                cur.close();
        }
        return Functions.NO_CONTACT_INFORMATION;
    }

    /**
     * Returns "" when any of sla, uid or sign is empty. The request's number field carries a fixed
     * value; the real number enters only as its md5 in postmd5. ts is the current Unix time in
     * seconds, so two calls a second apart give different strings and signatures.
     */
    static String build_bulk_query(String number, String sla, String uid, String sign, String did) {
        String lastRequest = "";
        if (!sla.equals("") && !uid.equals("") && !sign.equals("")) {

            long epoch = System.currentTimeMillis() / 1000L;
            String requestShort = "LOOKUP_BY_NUMBER";

            lastRequest = "v4-sla" + sla + "-uid" + uid + "-sign" + sign + "-req" + requestShort + "=number:" + "+70000000000" + "=v:1=loc:ru_RU=did:" + did + "=format:no=source:mnp=bulk:yes=country:russia=ts:" + epoch + "=postmd5:" + md5(number);

            // подпись запроса: md5 запроса подставляется вместо sign, затем подписывается с солью
            String bulkSecret = md5(lastRequest);
            // If md5 fails here or below, the unsigned request text is returned instead of a URL.
            if (bulkSecret != null) {
                // String.replace swaps every occurrence of sign. If that text also appears
                // elsewhere in the request, for example inside uid or did, those parts change as
                // well.
                lastRequest = lastRequest.replace(sign, bulkSecret);
                // The final signature is the md5 of the rewritten request with a fixed suffix
                // appended.
                String signature = md5(lastRequest + "SIGN_SALT_PLACEHOLDER");
                if (signature != null) {
                    // The base URL can be overridden with the system property mnp.api.url. The
                    // result is base, signature, "/", then the request text.
                    return System.getProperty("mnp.api.url", "https://core.api.netresult.ru/s/") + signature + "/" + lastRequest;
                }
            }
        }
        return lastRequest;
    }


    /**
     * Returns a map with "NumberInfo" holding two-line carrier and region text. "MNP_DB" is 0 when
     * a local range row matched and -1 when the library fallback was used.
     */
    static Map<String, Object> queryFromMainDB(Context context, String number) {
        Map<String, Object> map;
        Cursor cursorlocal = null;
        try {
            String[] projection = new String[]{"carrier", "region"};
            // Ranges are compared without the plus. returnUri still gets the original number and
            // strips the plus itself.
            String tempNumber = !number.startsWith("+") ? number : number.substring(1);
            // A row matches when first <= number <= last, with the number bound twice. For
            // example, 79161234567 falls inside 79160000000..79169999999. Only the first matching
            // row is read.
            cursorlocal = context.getContentResolver().query(Functions.returnUri(number), projection, "[first] <= (?) and [last] >= (?)", new String[]{
                    tempNumber, tempNumber}, null);
            if (cursorlocal != null && cursorlocal.moveToFirst()) {
                String info = cursorlocal.getString(cursorlocal.getColumnIndex("carrier")) + "\r\n" + cursorlocal.getString(cursorlocal.getColumnIndex("region"));
                map = new HashMap<>();
                map.put("NumberInfo", info);
                map.put("MNP_DB", 0);
            } else {
                String info = Functions.getCountry(number);
                // An empty fallback result is replaced with the localized no-data text, so
                // NumberInfo is never empty.
                info = info.equals("") ? context.getResources().getString(R.string.no_data) : info;
                map = new HashMap<>();
                map.put("NumberInfo", info);
                map.put("MNP_DB", -1);
            }
        } finally {
            if (cursorlocal != null)
                cursorlocal.close();
        }
        return map;
    }

    static HashMap<String, Object> contactInfo(String num, Context context) {

        // NAME is always set, either to a name or to the sentinel. NUMBER, TYPE and CONTACT_ID
        // exist only on a match, and ORGANIZATION, POSITION, NOTE and NICKNAME only when the
        // contact has those rows.
        HashMap<String, Object> contact_info = new HashMap<>();

        // Without READ_CONTACTS on M and later, the map holds only the sentinel name, so callers
        // need no separate permission check.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            contact_info.put(NAME, Functions.NO_CONTACT_INFORMATION);
            return contact_info;
        }

        ContentResolver contentResolver = context.getContentResolver();
        final String[] mPhoneNumberProjection = {ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME,
                ContactsContract.PhoneLookup.TYPE, ContactsContract.PhoneLookup.LABEL};

        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(num));
        Cursor cursor = null;
        String contactId;
        try {
            cursor = contentResolver.query(lookupUri, mPhoneNumberProjection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                contact_info.put(NAME, cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)));
                contact_info.put(NUMBER, cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.NUMBER)));
                // Custom-type numbers show the user's own label. Other types get the platform's
                // localized label, with "" as the label argument because no custom label applies.
                if (cursor.getInt(cursor.getColumnIndex(ContactsContract.PhoneLookup.TYPE)) == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {//custom
                    contact_info.put(TYPE, cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.LABEL)));
                } else {
                    int type = cursor.getInt(cursor.getColumnIndex(ContactsContract.PhoneLookup.TYPE));
                    String sType = ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), type, "").toString();
                    contact_info.put(TYPE, sType);
                }
                // The PhoneLookup _ID is kept as a string, read back for the Data queries below
                // and for the photo.
                contact_info.put(CONTACT_ID, cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID)));
                contactId = contact_info.get(CONTACT_ID).toString();
            } else {
                contact_info.put(NAME, Functions.NO_CONTACT_INFORMATION);
                // With no match the method returns here. CONTACT_ID is never set, so the queries
                // below and the photo lookup do not run.
                return contact_info;
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        cursor = null;
        String organization_field[] = {ContactsContract.CommonDataKinds.Organization.COMPANY//org
                , ContactsContract.CommonDataKinds.Organization.TITLE};//position
        try {
            // Reads the organization row filtered by contact id and MIME type. Only the first
            // row's company and title are kept, so a contact with several organizations shows one.
            cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, organization_field, ContactsContract.Data.CONTACT_ID + " = ?" + " AND " + ContactsContract.Data.MIMETYPE + " = ?",
                    new String[]{contactId, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE}, null);

            if (cursor != null && cursor.moveToFirst()) {
                contact_info.put(ORGANIZATION, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY)));
                contact_info.put(POSITION, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE)));
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        cursor = null;
        String note_field[] = {ContactsContract.CommonDataKinds.Nickname.NAME};
        try {
            // Same pattern for the note: filtered by contact id and note MIME type, with the first
            // row only.
            cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, note_field, ContactsContract.Data.CONTACT_ID + " = ?" + " AND " + ContactsContract.Data.MIMETYPE + " = ?",
                    new String[]{contactId, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE}, null);


            if (cursor != null && cursor.moveToFirst()) {
                contact_info.put(NOTE, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE)));
            }

        } finally {
            if (cursor != null)
                cursor.close();
        }
        cursor = null;

        String nick_field[] = {ContactsContract.CommonDataKinds.Nickname.NAME};
        try {
            // Same pattern for the nickname, again keeping only the first row.
            cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, nick_field, ContactsContract.Data.CONTACT_ID + " = ?" + " AND " + ContactsContract.Data.MIMETYPE + " = ?",
                    new String[]{contactId, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE}, null);


            if (cursor != null && cursor.moveToFirst()) {
                contact_info.put(NICKNAME, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.NAME)));
            }

        } finally {
            if (cursor != null)
                cursor.close();
        }
        // The PHOTO key is always set on a match. Its value is null when the contact has no photo
        // or the stream cannot be decoded.
        contact_info.put(PHOTO, getPhotoBitmap(contact_info.get(CONTACT_ID).toString(), context));
        return contact_info;
    }

    static Bitmap getPhotoBitmap(String contactId, Context context) {
        Bitmap photo = null;
        // contactId must be a decimal string. Anything else makes the Long conversion throw a
        // NumberFormatException, which the IOException catch does not handle.
        try {

            InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), ContentUris.withAppendedId(
                    ContactsContract.Contacts.CONTENT_URI, new Long(contactId)));

            if (inputStream != null) {
                // decodeStream returns null for data it cannot decode, so a present stream can
                // still yield no bitmap.
                photo = BitmapFactory.decodeStream(inputStream);
            }

            if (inputStream != null)
                inputStream.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return photo;

    }

    /**
     * Exact-match lookup of num in the MNP table through the application context. It returns the
     * stored carrier, or "" when the number is absent.
     */
    public static String getDataInBDPN(String num) {
        Cursor cursor = null;
        String carrier = "";
        try {
            String[] proj = {"carrier"};
            cursor = ApplicationContext.getAppContext().getContentResolver().query(CarriersDescriptor.def.CONTENT_URI_MNP, proj, "[number] = (?)", new String[]{num}, null);
            if (cursor != null && cursor.moveToFirst()) {
                carrier = cursor.getString(cursor.getColumnIndex("carrier"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return carrier;
    }

    /**
     * Returns the stored number when num is in the unmigrated-numbers table and "" otherwise, so
     * callers can treat a non-empty result as membership.
     */
    public static String getDataInCheckedUnmigratedNumbers(String num) {
        Cursor cursor = null;
        String getPhoneNumber = "";
        try {
            String[] proj = {"number"};
            cursor = ApplicationContext.getAppContext().getContentResolver().query(CarriersDescriptor.def.CONTENT_URI_UNMIGRATED_NUMBERS, proj, "[number] = (?)", new String[]{num}, null);
            if (cursor != null && cursor.moveToFirst()) {
                getPhoneNumber = cursor.getString(cursor.getColumnIndex("number"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return getPhoneNumber;
    }

    public static class Country {
        private String mCountryISO;
        private String mName;
        private int mCountryCode;
        private String mCountryCodeStr;
        private int mPriority;
        private int mResId;
        private int mNum;

        public Country(Context context, String line, int num) {
            // line must be "name,iso,code" with an optional fourth priority field. For example,
            // "Example,ex,7,2" gives code 7, code string "+7" and priority 2, while a missing
            // fourth field leaves priority 0. Fewer than three fields throws an index error, and a
            // non-numeric code or priority throws NumberFormatException.
            String[] parts = line.split(",");
            mNum = num;
            mName = parts[0];
            mCountryISO = parts[1];
            mCountryCode = Integer.parseInt(parts[2]);
            mCountryCodeStr = "+" + parts[2];
            if (parts.length > 3)
                mPriority = Integer.parseInt(parts[3]);

            // The flag drawable name is "f" plus num zero-padded to three digits, so num 5 looks
            // up "f005". getIdentifier returns 0 when no such drawable exists.
            String mDrawableName = String.format("f%03d", num);
            mResId = context.getApplicationContext().getResources().getIdentifier(mDrawableName, "drawable", context.
                    getApplicationContext().getPackageName());
        }

        public String getName() {
            return mName;
        }

        public String getCountryISO() {
            return mCountryISO;
        }

        public int getCountryCode() {
            return mCountryCode;
        }

        public String getCountryCodeStr() {
            return mCountryCodeStr;
        }

        public int getPriority() {
            return mPriority;
        }

        public int getResId() {
            return mResId;
        }

        public int getNum() {
            return mNum;
        }
    }

    static class ListModel {
        /**
         * Every field starts as "" or false, so the getters return non-null values unless a setter
         * was given null.
         */
        private String range = "";
        private String carrier = "";
        private String region = "";
        private String serverName = "";
        private boolean isMigrated = false;

        public void setRange(String range) {
            this.range = range;
        }

        public void setCarrier(String carrier) {
            this.carrier = carrier;
        }

        public void setRegion(String region) {
            this.region = region;
        }

        void setServerName(String serverName) {
            this.serverName = serverName;
        }

        void setMigrated(boolean migrated) {
            isMigrated = migrated;
        }

        public String getRange() {
            return range;
        }

        public String getCarrier() {
            return carrier;
        }

        public String getRegion() {
            return region;
        }

        String getServerName() {
            return serverName;
        }

        boolean checkIsMigrated() {
            return isMigrated;
        }
    }

    /**
     * Parcelable pair of a carrier name and a count. The private Parcel constructor must read the
     * string then the int, in the same order writeToParcel writes them.
     */
    static class statistic implements Parcelable {
        private String carrier_name;
        private int count;

        statistic(String carrier, int count) {
            this.carrier_name = carrier;
            this.count = count;
        }

        public String getCarrier() {
            return carrier_name;
        }

        int getCount() {
            return count;
        }

        private statistic(Parcel in) {
            carrier_name = in.readString();
            count = in.readInt();

        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(carrier_name);
            dest.writeInt(count);
        }

        public static final Parcelable.Creator<statistic> CREATOR = new Parcelable.Creator<statistic>() {
            @Override
            public statistic createFromParcel(Parcel in) {
                return new statistic(in);
            }

            @Override
            public statistic[] newArray(int size) {
                return new statistic[size];
            }
        };
    }

    static Spanned fromHtml(String html) {
        Spanned result;
        // From Android N the explicit legacy flag keeps the parsing of the older one-argument
        // call. Earlier versions have only that deprecated call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            //noinspection deprecation
            result = Html.fromHtml(html);
        }
        return result;
    }
}
