/*
 * Robolectric tests of ActivitySearch's offline lookup under ru-RU qualifiers. A number typed and
 * searched must show the expected carrier and region, an empty field must show a toast and leave
 * the carrier blank, and a number passed as an intent extra must be looked up as soon as the
 * activity starts.
 */
package com.lorbetix.mobilecarriers;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru-rRU")
public class ActivitySearchTest {

    /**
     * Builds the activity with the given intent and runs it through the full create, start and
     * resume setup.
     */
    private ActivitySearch start(Intent intent) {
        ActivityController<ActivitySearch> controller = Robolectric.buildActivity(ActivitySearch.class, intent);
        return controller.setup().get();
    }

    /**
     * Types the number, clicks search and waits until the carrier text is non-empty; it returns
     * the carrier text first and the region text second.
     */
    private String[] lookUp(ActivitySearch activity, String number) throws Exception {
        final TextView carrier = (TextView) activity.findViewById(R.id.txtCarrier);
        ((TextView) activity.findViewById(R.id.edtNumber)).setText(number);
        activity.findViewById(R.id.btnSearch).performClick();
        TestUtil.waitFor(() -> carrier.getText().length() > 0);
        return new String[]{carrier.getText().toString(),
                ((TextView) activity.findViewById(R.id.txtRegion)).getText().toString()};
    }

    @Test
    public void showsCarrierAndRegionOfEachRangeTable() throws Exception {
        ActivitySearch activity = start(new Intent(RuntimeEnvironment.getApplication(), ActivitySearch.class));
        // Each row holds the input as typed, the expected carrier and the expected region;
        // punctuated input and input starting with 8 are included.
        String[][] cases = {
                {"+79161234567", "ПАО \"МТС\"", "г. Москва и Московская область"},
                {"8 (925) 123-45-67", "ПАО \"МегаФон\"", "г. Москва и Московская область"},
                {"+73431234567", "ПАО \"Ростелеком\"", "Свердловская область"},
                {"+74951234567", "ПАО \"МГТС\"", "г. Москва"},
                {"+78631234567", "ПАО \"МТС\"", "Ростовская область"},
                {"+380671234567", "Київстар", "Украина"},
        };
        for (String[] c : cases) {
            String[] shown = lookUp(activity, c[0]);
            // The input number is the assertion message, so a failure names the case.
            assertEquals(c[0], c[1], shown[0]);
            assertEquals(c[0], c[2], shown[1]);
        }
        // Not in the sample ranges: libphonenumber names the country.
        String[] foreign = lookUp(activity, "+14155552671");
        // Only the carrier text is checked for this number.
        assertEquals("San Francisco, CA", foreign[0]);
    }

    @Test
    public void emptyFieldShowsMessage() {
        ActivitySearch activity = start(new Intent(RuntimeEnvironment.getApplication(), ActivitySearch.class));
        // Search is clicked while the number field is still empty.
        activity.findViewById(R.id.btnSearch).performClick();
        assertEquals(activity.getString(R.string.enter_number), ShadowToast.getTextOfLatestToast());
        assertEquals("", ((TextView) activity.findViewById(R.id.txtCarrier)).getText().toString());
    }

    @Test
    public void numberFromExtraIsSearchedAtOnce() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivitySearch.class)
                .putExtra(Functions.NUMBER, "79031234567");
        ActivitySearch activity = start(intent);
        final TextView carrier = (TextView) activity.findViewById(R.id.txtCarrier);
        TestUtil.waitFor(() -> carrier.getText().length() > 0);
        assertEquals("ПАО \"ВымпелКом\" (Билайн)", carrier.getText().toString());
    }
}
