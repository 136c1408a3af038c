/*
 * Abstract seller contact option with a value and a type string, parcelable between Android
 * components. performAction logs an analytics event for non-chat contacts opened from an item
 * detail screen; subclasses call it first and then start their own action. writeToParcel writes a
 * subclass tag from describeContents, then value and type, and subclasses append their own fields
 * after these. CREATOR reads the tag to pick the subclass constructor, which must read the fields
 * in the same order they were written.
 */
package com.obvafen.client.model.merchantContacts;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.obvafen.client.R;
import com.obvafen.client.activity.ItemDetailActivity;
import com.obvafen.client.model.GoogleAnalyticsEvent;
import com.obvafen.client.model.v2.Item;
import com.obvafen.client.tool.UserInfoManager;
import com.obvafen.client.tool.Utils;
import com.obvafen.client.tool.event.AppEventManager;

/**
 * Model represents possible seller's contact options
 */
public abstract class MerchantContact implements Parcelable {

    /**
     * Parcel tags returned by describeContents; they must stay distinct, because CREATOR switches
     * on them to choose the subclass.
     */
    protected static final int CONTENT_PHONE = 6;
    protected static final int CONTENT_SMS = 2;
    protected static final int CONTENT_EMAIL = 8;
    protected static final int CONTENT_CHAT = 4;

    private String value;
    private String type;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return getValue();
    }

    public void performAction(Activity activity) {
        // Chat contacts and screens other than ItemDetailActivity log nothing; getType() must be
        // non-null here, or equals throws.
        if (getType().equals(ContactType.CHAT) || !(activity instanceof ItemDetailActivity)) return;
        Item item = ((ItemDetailActivity) activity).getItem();
        if (item != null) {
            // The label records buyer auth id, seller id, item id and current time;
            // item.getSeller() must be non-null.
            AppEventManager.getInstance().createEvent(GoogleAnalyticsEvent.getEvent(R.string.analytics_category_contact_seller, getGaAction(),
                    String.format("buyer:%s,seller:%s,item:%s,date:%s"
                            , UserInfoManager.getInstance(activity).getAuthId()
                            , item.getSeller().getUserID()
                            , item.getItemID()
                            , Utils.getFullTime())
                    , activity));
            // Phone contacts also log a separate called-seller event.
            if(getType().equals(MerchantContact.ContactType.PHONE)){
                AppEventManager.getInstance().createEvent(R.string.analytics_event_called_seller, activity);
            }
        }
    }

    abstract public boolean isContactAvailable(Context context);

    /**
     * Maps phone, sms and email to analytics action string resources; any other type throws
     * IllegalStateException, which is why performAction filters out chat first.
     */
    private int getGaAction() {
        int action;
        switch (getType()) {
            case ContactType.PHONE:
                action = R.string.analytics_action_call_seller;
                break;
            case ContactType.SMS:
                action = R.string.analytics_action_sms_seller;
                break;
            case ContactType.EMAIL:
                action = R.string.analytics_action_email_seller;
                break;
            default:
                throw new IllegalStateException("Error. GA actions required for phone call, sms and email");
        }
        return action;
    }

    public static final Parcelable.Creator<MerchantContact> CREATOR = new Parcelable.Creator<MerchantContact>() {

        @Override
        public MerchantContact createFromParcel(Parcel source) {
            // Reads the tag that writeToParcel wrote first. For example, 8 builds an EmailContact,
            // whose constructor then reads value, type and selectionTitle; an unknown tag throws
            // AssertionError.
            int contactType = source.readInt();
            MerchantContact contact;
            switch (contactType) {
                case CONTENT_PHONE:
                    contact = new PhoneNumberContact(source);
                    break;
                case CONTENT_SMS:
                    contact = new SmsContact(source);
                    break;
                case CONTENT_EMAIL:
                    contact = new EmailContact(source);
                    break;
                case CONTENT_CHAT:
                    contact = new ChatContact(source);
                    break;
                default:
                    throw new AssertionError("Error! Undefined source: " + source.toString());
            }
            return contact;
        }

        @Override
        public MerchantContact[] newArray(int size) {
            return new MerchantContact[size];
        }
    };

    public MerchantContact() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The tag goes first because CREATOR must read it before it knows which constructor to
        // call.
        dest.writeInt(describeContents());
        dest.writeString(value);
        dest.writeString(type);
    }

    /**
     * Reads value and then type, matching writeToParcel's order after the tag, which CREATOR has
     * already consumed.
     */
    protected MerchantContact(Parcel in) {
        value = in.readString();
        type = in.readString();
    }

    public static final class ContactType {
        public static final String PHONE = "phone";
        public static final String SMS = "sms";
        public static final String EMAIL = "email";
        public static final String CHAT = "chat";
    }

}
