/*
 * Turns a phone type code into display text: the stored label for TYPE_CUSTOM, otherwise the
 * platform's localized name for the type, looked up in the given Resources.
 */
package com.lorbetix.mobilecarriers;

import android.content.res.Resources;
import android.provider.ContactsContract;

public class ClassNumberTypes {
    private String label;
    private int type;
    private Resources res;

    ClassNumberTypes(int type, String labal, Resources res) {
        this.type = type;
        this.label = labal;
        this.res = res;
    }

    String getLabel() {
        if (type == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
            return label;
        else return ContactsContract.CommonDataKinds.Phone.getTypeLabel(res, type, "").toString();
    }
}
