/*
 * Models an analytics event as three strings (category, action, label) and carries a catalogue of
 * int constants, grouped by screen or feature, that refer to string resources for those three
 * parts. Callers pick constants from a group and pass them with a Context to a getEvent factory.
 * getEvent resolves each id with Context.getString, so the stored text is whatever the app's
 * resources hold for the current configuration. The constructor lowercases the label, while
 * category and action are kept as resolved.
 */
package com.obvafen.client.model;

import android.content.Context;

import com.obvafen.client.R;

public class GoogleAnalyticsEvent extends AppEvent {

    /**
     * Each nested group holds Category, Action and sometimes Label classes. Their values are ids
     * to hand to getEvent, not the text itself, so the same id may appear under several groups.
     */
    public static final class Group {

        public static final class SplashScreenGroup {

            public static final class Category {

                /**
                 * Resolved by getEvent as the category of splash screen events.
                 */
                public static final int CATEGORY_GENERAL = R.string
                        .event_category_general;
            }

            public static final class Action {
                public static final int ACTION_SCREEN_OPENED = R.string
                        .event_action_splash_screen_opened;
            }

        }

        public static final class ErrorScreenGroup {

            public static final class Category {

                /**
                 * Resolved by getEvent as the category of error events shown to the user.
                 */
                public static final int CATEGORY_ERROR = R.string.event_category_error;
            }

            public static final class Action {
                /**
                 * The same resource as TransactionRatingReminderGroup.Action.SHOWN_ON_SCREEN, so
                 * both groups report the identical action text.
                 */
                public static final int ACTION_SHOW_ON_SCREEN = R.string
                        .event_action_shown_on_screen;
            }

        }

        public static final class SearchScreenGroup {

            public static final class Category {

                public static final int CATEGORY_SEARCH = R.string.event_category_search;
            }

            public static final class Action {
                /**
                 * The two search actions share CATEGORY_SEARCH and differ only in the action
                 * string.
                 */
                public static final int ACTION_SEARCH_ITEM = R.string.event_action_search_item;
                public static final int ACTION_SEARCH_USER = R.string.event_action_search_user;
            }

        }

        public static final class RateUsGroup {

            public static final class Category {

                public static final int RATE_US = R.string.event_category_rate_us;
            }

            /**
             * Labels here are ids, so events using them go through the int-label getEvent
             * overload, which resolves and then lowercases them.
             */
            public static class Label {
                public static final int START_GUIDE = R.string.rate_us_start_guide;
                public static final int CONFUSED = R.string.rate_us_confused;
                public static final int HAPPY = R.string.rate_us_happy;
                public static final int SEND_FEEDBACK = R.string.rate_us_send_feedback;
                public static final int UNHAPPY = R.string.rate_us_unhappy;
                public static final int WRITE_REVIEW = R.string.rate_us_write_review;
            }

            public static final class Action {
                public static final int SATISFACTION_SELECTED = R.string
                        .event_action_satisfaction_level_selected;
                public static final int REVIEW_METHOD_SELECTED = R.string
                        .event_action_selected_review_method;
                public static final int SHOWN = 2131297677;
            }

        }

        public static final class BuyerOfferStateOverlayGroup {

            public static final class Category {

                /**
                 * Both offer overlay groups point at the same benchmarking category resource, and
                 * their REPLY_POP_UP_OFFER actions also share one resource, so only the label
                 * tells buyer and seller events apart.
                 */
                public static final int BENCHMARKING = R.string.event_category_benchmarking;
            }

            public static class Label {
                public static final int LATER = R.string.offer_state_later;
                public static final int NOT_INTERESTED = R.string.offer_state_not_interested;
                public static final int OPEN_CHAT = R.string.offer_state_open_chat;
            }

            public static final class Action {
                public static final int REPLY_POP_UP_OFFER = R.string.event_action_pop_up_offer;
            }

        }

        public static final class SellerOfferStateOverlayGroup {

            public static final class Category {

                public static final int BENCHMARKING = R.string.event_category_benchmarking;
            }

            public static class Label {
                public static final int ACCEPT_OFFER = R.string.accept_offer_label;
                public static final int DECLINE_OFFER = R.string.decline_offer_label;
                public static final int MRK_SOLD = R.string.mark_sold_button;
                public static final int VIEW_OFFER = R.string.view_offer_label;
            }

            public static final class Action {
                public static final int REPLY_POP_UP_OFFER = R.string.event_action_pop_up_offer;
            }

        }

        public static final class TransactionRatingReminderGroup {

            public static final class Category {

                /**
                 * Points at the same resource as RateUsGroup.Category.RATE_US, so reminder events
                 * and rate-us events carry the same category text.
                 */
                public static final int TRANSACTION_RATING_REMINDER = R.string
                        .event_category_rate_us;
            }

            public static class Label {
                public static final int DO_NOT_KNOW = R.string
                        .transaction_rating_reminder_button_dont_know;
                public static final int DID_NOT_TAKE_PLACE = R.string
                        .transaction_rating_reminder_button_did_not_take_place;
                public static final int STARS = R.string
                        .transaction_rating_reminder_stars;
            }

            public static final class Action {
                public static final int GIVE_RATING = 2131297673;
                public static final int SHOWN_ON_SCREEN = R.string
                        .event_action_shown_on_screen;
                public static final int TAP_BUTTON = R.string
                        .event_action_tap_button;
            }

        }

        public final static class DeepLinkGroup {
            public final static class Category {
                /**
                 * Category for events raised about deep links.
                 */
                public final static int DEEP_LINK = R.string.event_category_deep_link;
            }
            public final static class Action {
                public final static int DEEP_LINK_NOT_EXISTING = R.string.event_action_deep_link_not_existing;
            }
        }

        public final static class ContactsGroup {
            public final static class Category {
                /**
                 * The three contact actions share CONTACT_SELLER and differ only in the channel
                 * named by the action.
                 */
                public final static int CONTACT_SELLER = R.string.event_category_contact_seller;
            }

            public final static class Action {
                public final static int SMS_SELLER = R.string.event_action_sms_seller;
                public final static int CALL_SELLER = R.string.event_action_call_seller;
                public final static int EMAIL_SELLER = R.string.event_action_email_seller;
            }
        }

        public static final class BidScreen {

            public static final class Category {

                public static final int BENCHMARKING = 2131297802;
            }

            public static final class Action {
                public static final int PRESS_ACCEPT_OFFER = R.string.event_action_press_accept_offer;
                public static final int PRESS_DECLINE_OFFER = R.string.event_action_press_decline_offer;
                public static final int PRESS_PAY_ONLINE = R.string.event_action_press_pay_online;
                public static final int PRESS_WE_WILL_HANDLE_IT = R.string.event_action_press_we_will_handle_it;
            }

            public static class Label {

                public static final int ACCEPT_OFFER = 2131297803;
                public static final int DECLINE_OFFER = 2131297805;

                /**
                 * Label resource for the button used to react to an offer.
                 */
                public static final int BUTTON_REACT_OFFER = R.string.offer_sent_label;
            }

        }

        public static final class CategoryScreenGroup {

            public static final class Category {
                /**
                 * One screen group with four categories; callers pair one of them with an action
                 * from the class below.
                 */
                public static final int CATEGORY_RANKING = R.string.ga_category_ranking;
                public static final int CATEGORY_BENCH_MARKING = 2131297688;
                public static final int CATEGORY_BUTTONS = R.string.event_category_buttons;
                public static final int CATEGORY_CHANGE_SUBCATEGOTY = R.string.event_category_change_subcategory;
            }


            public static final class Action {
                /**
                 * Actions for the category screen; which category each is sent with is chosen by
                 * the caller.
                 */
                public static final int ACTION_DISPLAY_RANKING = R.string
                        .event_action_display_ranking;
                public static final int ACTION_PRESS_ON_LIKE = R.string
                        .event_action_press_on_like;
                public static final int ACTION_SCROLL = R.string.event_action_scroll;
                public static final int ACTION_TAPPED_ITEM_ENTRY = R.string
                        .event_action_tapped_item_entry;
            }

        }

    }

    private String category;
    private String action;
    private String label;

    /**
     * Category and action are resolved through getString, so they must be valid string resource
     * ids or Android throws Resources.NotFoundException. The label is free text, passed through
     * unresolved and then lowercased by the constructor.
     */
    public static GoogleAnalyticsEvent getEvent(int category, int action, String label,
            Context context) {
        return new GoogleAnalyticsEvent(context.getString(category), context.getString(action),
                label);
    }

    /**
     * Resolves all three ids. For example, a label id whose text is "Send Feedback" is stored as
     * "send feedback".
     */
    public static GoogleAnalyticsEvent getEvent(int category, int action, int label,
            Context context) {
        return new GoogleAnalyticsEvent(context.getString(category), context.getString(action),
                context.getString(label));
    }

    /**
     * The label is lowercased with String.toLowerCase(), which uses the default locale, and a null
     * label stays null. Category and action are stored exactly as given.
     */
    protected GoogleAnalyticsEvent(String category, String action, String label) {
        this.category = category;
        this.action = action;
        this.label = (label != null ? label.toLowerCase() : label);
    }

    public String getCategory() {
        return category;
    }

    public String getAction() {
        return action;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        // Produces text such as "Category: Search; action: Search item; label: bike", with "null"
        // printed for a missing label.
        return "Category: " + getCategory() + "; action: " + getAction() + "; label: " + getLabel();
    }

}
