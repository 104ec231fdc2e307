/*
 * Asks a remote lookup API, on a separate thread, for a Russian mobile number's current carrier,
 * region and whether it was ported. The constructor cuts the number down to the digits after
 * country code 7. It also stores the preferences and ANDROID_ID in static fields that every
 * instance overwrites. run builds a signed request from stored credentials, performs a blocking
 * GET and parses the JSON into a Functions.ListModel, shortening company names to brand names.
 * Errors are swallowed, so the model may stay partly filled; read getData only after run ends.
 */
package com.lorbetix.mobilecarriers;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ThreadGetMnpNumber extends Thread {

    private static SharedPreferences sharedPref;

    private static String android_id;

    private String number;

    private static OkHttpClient clientMedia24 = new OkHttpClient();

    private Functions.ListModel carrierInfo;

    private Context context;

    public ThreadGetMnpNumber(Object object) {

        @SuppressWarnings("unchecked")
        Map<String, Object> map = (HashMap<String, Object>) object;

        number = (String) map.get("NUMBER");
        context = (Context) map.get("CONTEXT");
        android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // "+79161234567" loses "+7" and becomes "9161234567". "79161234567" skips this step and
        // loses its leading 7 in the next check.
        if (number.startsWith("+79"))
            number = number.substring(2);

        if (number.startsWith("7"))
            number = number.substring(1);

        sharedPref = context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
    }

    public Functions.ListModel getData() {
        return carrierInfo;
    }

    @Override
    public void run() {

        carrierInfo = new Functions.ListModel();

        try {
            // The enable switch defaults to true when the preference is absent.
            CHECK_IN_MEDIA24(sharedPref.getBoolean(context.getString(R.string.ENABLED_MEDIA24), true));
        } catch (Exception ignored) {
        }
    }

    /**
     * First strips legal-form abbreviations, quotes, backslashes and a standalone АО. Then it maps
     * known company names to brand names. Every check runs, so a later match overrides an earlier
     * one. For example, "ПАО \"МегаФон\"" becomes " МегаФон" after the removals, "МегаФон" after
     * trim, and matches the мегафон rule.
     */
    private String retCarrier(String inp) {

        String out = inp;

        out = out.replace("ЗАО", "");
        out = out.replace("ОАО", "");
        out = out.replace("ООО", "");
        out = out.replace("ПАО", "");
        out = out.replace("\"", "");
        out = out.trim();
        out = out.replace("\\", "");

        // Done after trim so the space goes with the prefix: "АО Скартел" becomes "Скартел" and
        // then maps to Yota.
        if (out.startsWith("АО ")) out = out.substring(3);
        if (out.endsWith(" АО")) out = out.substring(0, out.length() - 3);

        // the checks run on the lower-cased name; without a match the cleaned name is returned
        String lower = out.toLowerCase(Locale.getDefault());

        if (lower.contains("межрегиональный транзиттелеком")) out = "МТТ";
        if (lower.contains("мегафон")) out = "МегаФон";
        if (lower.contains("ярославль-gsm")) out = "МегаФон";
        if (lower.contains("скартел")) out = "Yota";

        //Группа компаний Вымпелком
        if (lower.contains("вымпелком") || lower.contains("вымпел-коммуникации")) out = "Билайн";

        if (lower.contains("мобильные телесистемы")) out = "МТС";
        if (lower.contains("ктк телеком")) out = "Волна мобайл";
        if (lower.contains("севастополь телеком")) out = "Севмобайл";
        if (lower.contains("севтелекомсвязь")) out = "Севмобайл";
        if (lower.contains("крымтелеком")) out = "Крымтелеком";
        if (lower.contains("интернациональные телеком")) out = "ИНТЕРТЕЛЕКОМ";
        if (lower.contains("екатеринбург-2000")) out = "Мотив";
        if (lower.contains("т2 мобайл")) out = "Tele2";
        if (lower.equals("к-телеком")) out = "Win-mobile";
        if (lower.equals("тмт"))
            out = "Твои мобильные технологии";
        if (lower.equals("акос")) out = "Tele2";
        // This check comes last, so any name containing теле2 or tele2 ends as Tele2 whatever
        // matched before.
        if (lower.contains("теле2") || lower.contains("tele2")) out = "Tele2";

        return out;
    }

    /**
     * Returns without changes when disabled, when no credentials are stored, or when the call
     * fails. After a 200 reply the carrier is preset to the unknown string, so a parse error or an
     * empty provider name still leaves that value.
     */
    private void CHECK_IN_MEDIA24(boolean isEnabled) {
        if (!isEnabled) return;

        String request_api = build_api_query();

        if (!request_api.equals("")) {
            String JSON_ANSWER = performGetCall(request_api, clientMedia24);

            if (!JSON_ANSWER.equals(Functions.FAILED)) {

                carrierInfo.setCarrier(context.getString(R.string.unknown));

                try {
                    JsonObject jsonObject = new JsonParser().parse(JSON_ANSWER).getAsJsonObject();

                    String serverName = "default"; //по умолчанию сервер должен быть дефолтный

                    //проверяем, перенесен ли
                    JsonElement jsonElement_active_route = jsonObject.get("response").getAsJsonObject().get("data").getAsJsonObject().get("active_route");
                    if (jsonElement_active_route.isJsonObject()) {
                        // toString returns JSON text with its quotes, such as "\"mnp\"", hence the
                        // quote stripping before the comparison.
                        String active_route = jsonElement_active_route.getAsJsonObject().get("type").toString();

                        if (active_route.replace("\"", "").equals("mnp")) {
                            carrierInfo.setMigrated(true);
                            // A ported number is read from the "mnp" entry under route; every
                            // other case reads "default".
                            serverName = "mnp";
                        }

                    } else {
                        String active_route = jsonElement_active_route.toString();
                        if (active_route.replace("\"", "").equals("default")) {
                            carrierInfo.setMigrated(false);
                        }
                    }

                    // A missing key or a non-object value here throws, and the catch below keeps
                    // the preset unknown carrier.
                    JsonObject route = jsonObject.get("response").getAsJsonObject().get("data").getAsJsonObject().get("route").getAsJsonObject().get(serverName).getAsJsonObject();

                    String operator = route.get("ServiceProvider_name").toString();
                    String region = route.get("ServiceProvider_region").toString();
                    operator = operator.replace("\"", "");
                    region = region.replace("\"", "");

                    // An empty name sets no region, range or server name.
                    if (!operator.equals("")) {

                        operator = retCarrier(operator);
                        carrierInfo.setCarrier(operator);
                        carrierInfo.setRegion(region);
                        // number holds only the digits after the country code, so the 7 is added
                        // back: 9161234567 becomes 79161234567.
                        carrierInfo.setRange("7" + number);
                        carrierInfo.setServerName("media24");
                    }

                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Returns "" unless the SLA, UID and SECRET preferences are all non-empty. The request text
     * carries the credentials, the number, the device id and the current Unix time in seconds. The
     * secret inside it is replaced by the MD5 of the whole text. The MD5 of that result plus a
     * fixed suffix becomes a path segment in front of the request text.
     */
    private String build_api_query() {

        String query = "";
        String sla = sharedPref.getString(context.getString(R.string.SLA), "");
        String uid = sharedPref.getString(context.getString(R.string.UID), "");
        String sign = sharedPref.getString(context.getString(R.string.SECRET), "");

        if (!sla.equals("") && !uid.equals("") && !sign.equals("")) {

            long unixTime = System.currentTimeMillis() / 1000L;

            query = ("v3-sla" + sla + "-uid" + uid + "-sign" + sign + "-req" + "LOOKUP_BY_NUMBER=" + "number:+7" + number + "=v:1=loc:ru_RU=did:" + android_id + "=format:no=source:all=ts:" + unixTime);

            String md5 = Functions.md5(query);

            if (md5 != null) {
                // String.replace swaps every occurrence of the secret's text, not only the sign
                // field.
                query = query.replace(sign, md5);

                String md5_ = Functions.md5(query + "YOUR_SIGNATURE_SALT");

                // The mnp.api.url system property, when set, overrides the base address.
                if (md5_ != null)
                    query = System.getProperty("mnp.api.url", "https://core.api.netresult.ru/s/") + md5_ + "/" + query;
            }

        }

        return query;
    }

    /**
     * Yields Functions.FAILED unless the status is exactly 200 with a body; IOExceptions are
     * swallowed. A null client is replaced by a new one.
     */
    private String performGetCall(String requestURL, OkHttpClient client) {

        String response = Functions.FAILED;

        if (client == null)
            client = new OkHttpClient();

        Request rq = new Request.Builder().url(requestURL).build();

        try {
            Response rsp = client.newCall(rq).execute();

            if (rsp.code() == 200) {

                ResponseBody b = rsp.body();

                if (b != null) {
                    // ResponseBody.string reads the whole body and closes it, which is why only
                    // the non-200 branch closes explicitly.
                    response = b.string();
                }

            } else rsp.close();
        } catch (IOException ignored) {
        }

        return response;
    }
}
