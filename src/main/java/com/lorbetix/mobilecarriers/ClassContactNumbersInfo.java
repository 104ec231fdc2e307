/*
 * Collects one contact's name and phone numbers, each stored as a typeNum with its number, type
 * code and custom label; typeNum uses the outer Resources to turn a type into display text.
 */
package com.lorbetix.mobilecarriers;

import android.content.res.Resources;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

class ClassContactNumbersInfo {
    public String name; // Контакт
    List<typeNum> phones_data;
    private Resources res;

    ClassContactNumbersInfo(String name, Resources res) {
        this.name = name;
        this.res = res;
    }

    void addPhone(int type, String number, String label) {
        // Created on the first add, so phones_data stays null for a contact with no numbers.
        if (phones_data == null) {
            phones_data = new ArrayList<>();
        }
        typeNum t = new typeNum(number, type, label);
        phones_data.add(t);
    }

    public class typeNum {
        private String label;
        private String number;
        private int type;

        typeNum(String number, int type, String label) {
            this.number = number;
            this.type = type;
            this.label = label;
        }

        String getNumber() {
            return number;
        }

        String getLabel() {
            // TYPE_CUSTOM returns the stored label; any other type gets the platform's localized
            // name for that type.
            if (type == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
                return label;
            else
                return ContactsContract.CommonDataKinds.Phone.getTypeLabel(res, type, "").toString();
        }
    }
}
