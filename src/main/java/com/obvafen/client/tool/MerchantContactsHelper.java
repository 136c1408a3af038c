/*
 * Builds a map of the ways to reach a merchant, keyed by contact type, from a MerchantContacts
 * record. The constructor adds phone, sms and email entries only when their value is non-empty and
 * the contact reports itself available, and it always adds a chat entry. The query methods then
 * read that map. Two static helpers format the subject and body of a direct message about an item.
 */
package com.obvafen.client.tool;

import android.content.Context;
import android.text.TextUtils;

import com.obvafen.client.R;
import com.obvafen.client.model.merchantContacts.ChatContact;
import com.obvafen.client.model.merchantContacts.EmailContact;
import com.obvafen.client.model.merchantContacts.MerchantContact;
import com.obvafen.client.model.merchantContacts.MerchantContacts;
import com.obvafen.client.model.merchantContacts.PhoneNumberContact;
import com.obvafen.client.model.merchantContacts.SelectableMerchantContact;
import com.obvafen.client.model.merchantContacts.SmsContact;
import com.obvafen.client.model.v2.Item;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public final class MerchantContactsHelper {
    final MerchantContacts merchantContacts;

    /**
     * Keys are "phone", "sms", "email" and "chat", and each key holds at most one contact.
     */
    private HashMap<String, MerchantContact> contacts = new HashMap<>();

    /**
     * The fixed order, sms then email, sets the order of getMessagingContacts and
     * getSelectableContacts.
     */
    private List<String> MESSAGING_CONTACTS = Arrays.asList("sms", "email");

    /**
     * Returns null instead of throwing when merchantContacts is null, so callers must check the
     * result.
     */
    public static MerchantContactsHelper from(Context context, MerchantContacts merchantContacts) {
        if (merchantContacts != null) {
            return new MerchantContactsHelper(context, merchantContacts);
        }
        return null;
    }

    private MerchantContactsHelper(Context context, MerchantContacts merchantContacts) {
        if (merchantContacts == null) {
            throw new IllegalStateException("MerchantContacts shouldn't be null");
        }

        this.merchantContacts = merchantContacts;

        if (!TextUtils.isEmpty(merchantContacts.getPhone())) {
            MerchantContact phoneContact = new PhoneNumberContact();
            phoneContact.setType("phone");
            phoneContact.setValue(merchantContacts.getPhone());

            if (phoneContact.isContactAvailable(context)) {
                contacts.put("phone", phoneContact);
            }
        }

        if (!TextUtils.isEmpty(merchantContacts.getSms())) {
            SelectableMerchantContact smsContact = new SmsContact();
            smsContact.setType("sms");
            smsContact.setValue(merchantContacts.getSms());
            smsContact.setSelectionTitle(context.getString(R.string.contact_sms_string));

            if (smsContact.isContactAvailable(context)) {
                contacts.put("sms", smsContact);
            }
        }

        if (!TextUtils.isEmpty(merchantContacts.getEmail())) {
            SelectableMerchantContact emailContact = new EmailContact();
            emailContact.setType("email");
            emailContact.setValue(merchantContacts.getEmail());
            emailContact.setSelectionTitle(context.getString(R.string.contact_email_string));

            if (emailContact.isContactAvailable(context)) {
                contacts.put("email", emailContact);
            }
        }

        // Chat needs no value and skips the availability check, so the map always holds at least
        // this entry after construction.
        ChatContact chatContact = new ChatContact();
        chatContact.setType("chat");
        chatContact.setValue("");
        chatContact.setSelectionTitle(context.getString(R.string.contact_chat_sring));
        contacts.put("chat", chatContact);
    }

    public boolean isEmpty() {
        return contacts.isEmpty();
    }

    public boolean hasPhoneNumber() {
        return contacts.containsKey("phone");
    }

    /**
     * True when sms or email passed the constructor's checks; phone and chat do not count.
     */
    public boolean hasMessagingContacts() {
        boolean result = false;
        for (String key : MESSAGING_CONTACTS) {
            result = result || contacts.containsKey(key);
        }
        return result;
    }

    /**
     * Walks MESSAGING_CONTACTS in order and skips absent keys; for example, with only email
     * available the result is [email].
     */
    public ArrayList<MerchantContact> getMessagingContacts() {
        ArrayList<MerchantContact> messagingContacts = new ArrayList<>();

        for (String key : MESSAGING_CONTACTS) {
            if (contacts.containsKey(key)) {
                messagingContacts.add(contacts.get(key));
            }
        }

        return messagingContacts;
    }

    /**
     * Appends chat after the messaging contacts, so with only email available the result is
     * [email, chat].
     */
    public ArrayList<MerchantContact> getSelectableContacts() {
        ArrayList<MerchantContact> messagingContacts = getMessagingContacts();
        messagingContacts.add(getContactByType("chat"));

        return messagingContacts;
    }

    /**
     * Returns null for any type not in the map, including phone, sms or email entries that failed
     * their checks.
     */
    public MerchantContact getContactByType(String contactType) {
        if (contacts.containsKey(contactType)) {
            return contacts.get(contactType);
        } else {
            return null;
        }
    }

    /**
     * Fills the body template with, in order, the seller's name, the item's name, the username
     * from UserInfoManager's stored profile and the application name.
     */
    public static String getDirectMessageBody(Context context, Item item) {
        return context.getString(R.string.item_detail_direct_message_body,
                item.getSeller().getName(),
                item.getName(),
                UserInfoManager.getInstance(context).getUserProfile().getUser().getUsername(),
                context.getString(R.string.application_name));
    }

    public static String getDirectMessageSubject(Context context) {
        return context.getString(R.string.item_detail_direct_message_subject,
                context.getString(R.string.application_name));
    }
}
