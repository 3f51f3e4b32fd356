/*
 * Loads a contact-access implementation by a fixed class name through reflection, and subclasses
 * supply phone-number lookup for a contact URI and launching a contact picker.
 */
package com.elvalio.itelswitchplus.activity.utility;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import java.util.List;

public abstract class ContactWrapper {
    private static ContactWrapper instance;

    /**
     * Each call builds a new instance and overwrites the static field. Any reflection failure,
     * such as a missing class or no usable no-argument constructor, is rethrown as
     * IllegalStateException.
     */
    public static ContactWrapper createInstance() {
        String implClass;
        try {
            implClass = "com.elvalio.itelswitchplus.activity.utility.ContactWrapperImpl";
            instance = Class.forName(implClass).asSubclass(ContactWrapper.class).newInstance();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return instance;
    }

    public abstract List<String> getContactPhoneNumbers(Context context, Uri uri);

    public abstract void pickContact(Activity parent, int requestCode);
}
