/*
 * Models chat and notification messages read from JSON with Jackson: the "type" property picks one
 * of the nested subclasses, and an unknown or missing type falls back to a plain Message. The base
 * class holds the fields every message shares: read flag, ID, update date, author and partner read
 * state. Bidding-flow subclasses override a pair of methods. One builds a localized sentence from
 * string resources. The other returns LinkDescriptor entries whose texts are values that sentence
 * also contains, and both draw on the payload, the author, or a BiddingProvider the caller passes
 * in. Equality, hashing and ordering all rest on messageID alone.
 */
package com.obvafen.client.model.v2;

import android.content.Context;

import com.obvafen.client.R;
import com.obvafen.client.model.BasicUser;
import com.obvafen.client.model.Price;
import com.obvafen.client.model.payment.Address;
import com.obvafen.client.tool.LinksHelper.LinkDescriptor;
import com.obvafen.client.tool.UserInfoManager;
import com.obvafen.client.tool.Utils;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonSubTypes.Type;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.klinker.android.link_builder.Link;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * System, buy/sell notification models
 */
@JsonIgnoreProperties(ignoreUnknown = true) // ignore unknown properties
@JsonSubTypes({
    // Jackson reads the "type" property and instantiates the class paired with that name, so
    // "offermade" builds Offer and "paymentwaitingcash" builds PaymentWaitingCash. A name not in
    // this list, or an object with no "type", becomes a plain Message because defaultImpl is
    // Message, and unknown fields are skipped instead of failing. A new message kind needs both a
    // nested class and an entry here, with the name spelled exactly as it appears in the JSON.
    @Type(name = "offermade", value = Message.Offer.class),
    @Type(name = "offerupdated", value = Message.OfferUpdated.class),
    @Type(name = "offercancelled", value = Message.OfferCancelled.class),
    @Type(name = "offerdeclined", value = Message.OfferDeclined.class),
    @Type(name = "sold", value = Message.Sold.class),
    @Type(name = "offeraccepted", value = Message.OfferAccepted.class),
    @Type(name = "soldother", value = Message.SoldOther.class),
    @Type(name = "text", value = Message.Text.class),
    @Type(name = "comment", value = Message.Comment.class),
    @Type(name = "listeditem", value = Message.ListedItem.class),
    @Type(name = "editeditem", value = Message.EditedItem.class),
    @Type(name = "publishedqa", value = Message.PublishedQA.class),
    @Type(name = "following", value = Message.Following.class),
    @Type(name = "friendjoined", value = Message.FriendJoined.class),
    @Type(name = "friendjoined2", value = Message.FriendJoined2.class),
    @Type(name = "rating", value = Message.Rating.class),
    @Type(name = "shippingcostupdated", value = Message.ShippingCostUpdated.class),
    @Type(name = "paymentwaiting", value = Message.PaymentWaiting.class),
    @Type(name = "paymentwaitingcash", value = Message.PaymentWaitingCash.class),
    @Type(name = "meetupconfirmed", value = Message.MeetupConfirmed.class),
    @Type(name = "paymentpaid", value = Message.PaymentPaid.class),
    @Type(name = "shipped", value = Message.Shipped.class),
    @Type(name = "received", value = Message.Received.class),
    @Type(name = "balanceupdated", value = Message.BalanceUpdated.class),
    @Type(name = "buyerfeedbackreminder", value = Message.BuyerFeedbackReminder.class),
    @Type(name = "sellerfeedbackreminder", value = Message.SellerFeedbackReminder.class),
    @Type(name = "paymentfraud", value = Message.PaymentFraud.class),
    @Type(name = "ordercancelled", value = Message.OrderCancelled.class),
    @Type(name = "offernolongeravailable", value = Message.OfferNoLongerAvailable.class),
})
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = Message.class)
public class Message implements Serializable, Comparable<Message> {
	
	// Read-state strings; no code in this class compares partnerReadState against them.
	public static final String STATE_UNREAD = "unread"; 
	public static final String STATE_READ = "read";
	public static final String STATE_SENT = "sent";
	
	private static final long serialVersionUID = 1L;
	
	// A primitive boolean, so a JSON object with no "read" field leaves it false rather than null.
	private boolean read;
	
	@JsonProperty("read")
	public boolean isRead() {
		return read;
	}
	@JsonProperty("read")
	public void setRead(boolean read) {
		this.read = read;
	}
	
	// The only field that equals, hashCode and compareTo look at; compareTo also needs it to hold
	// a decimal integer.
	private String messageID;
	
	@JsonProperty("messageID")
	public String getMessageID() {
		return messageID;
	}
	@JsonProperty("messageID")
	public void setMessageID(String messageID) {
		this.messageID = messageID;
	}
	
	private Date updatedDate;
	
	@JsonProperty("updatedDate")
	public Date getUpdatedDate() {
		return updatedDate;
	}
	@JsonProperty("updatedDate")
	public void setUpdatedDate(Date updatedDate) {
		this.updatedDate = updatedDate;
	}
	
	// Most bidding overrides call getAuthor().getName() or getUserID() without a null check, at
	// least when isMyMessage is false, so a message that lacks "author" throws a
	// NullPointerException there.
	private BasicUser author;
	
	@JsonProperty("author")
	public BasicUser getAuthor() {
		return author;
	}
	@JsonProperty("author")
	public void setAuthor(BasicUser author) {
		this.author = author;
	}
	
	private String partnerReadState;
	
	@JsonProperty("partnerReadState")
	public String getPartnerReadState() {
		return partnerReadState;
	}
	@JsonProperty("partnerReadState")
	public void setPartnerReadState(String partnerReadState) {
		this.partnerReadState = partnerReadState;
	}
	
	// Returns the empty string for message kinds that show no bidding-flow text. Subclasses
	// override it together with getBiddingFlowSystemLinks. In most overrides isMyMessage chooses
	// between an "_owner" resource and the plain one, and provider supplies the counterpart's name
	// and ID, the meetup-only flag and click listeners.
	public String getBiddingFlowSystemMessage(Context context, boolean isMyMessage, BiddingProvider provider) {
		return "";
	}

	// The base returns null rather than an empty list, so callers must allow for null. Overrides
	// return Collections.singletonList, a fixed-size Arrays.asList, a mutable ArrayList
	// (OfferNoLongerAvailable) or null (Shipped for own messages).
	public List<LinkDescriptor> getBiddingFlowSystemLinks(Context context, boolean isMyMessage, BiddingProvider provider) {
		return null;
	}

	@Override
	public String toString() {
		// Builds a new ObjectMapper on every call and leaves out null properties, so the text is
		// JSON of only the fields that are set.
		ObjectMapper objectMapper = new ObjectMapper();
		objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		String obj;
		try {
			obj = objectMapper.writeValueAsString(this);
		} catch (Exception e) {
			// If Jackson fails, the result falls back to Object.toString (class name and hash
			// code) and the stack trace is printed, so toString does not throw on serialization
			// errors.
			obj = super.toString();
			e.printStackTrace();
		}
		return obj;
	}

	// Carries courier and tracking data in its payload, but the bidding text uses only the author.
	public static class Shipped extends Message {
		
		private static final long serialVersionUID = 1L;
		
		private Payload payload;
		
		@JsonProperty("payload")
		public Payload getPayload() {
			return payload;
		}

		@JsonProperty("payload")
		public void setPayload(Payload payload) {
			this.payload = payload;
		}

		/**
		 * A non-static inner class, so each instance keeps a hidden reference to its enclosing
		 * Shipped object.
		 */
		public class Payload implements Serializable {

			private String trackingCode;
			private String courierName;

			@JsonProperty("courierName")
			public String getCourierName() {
				return courierName;
			}

			@JsonProperty("courierName")
			public void setCourierName(String courierName) {
				this.courierName = courierName;
			}

			@JsonProperty("trackingCode")
			public String getTrackingCode() {
				return trackingCode;
			}

			@JsonProperty("trackingCode")
			public void setTrackingCode(String trackingCode) {
				this.trackingCode = trackingCode;
			}
		}

		@Override
		public String getBiddingFlowSystemMessage(Context context, boolean isMyMessage, BiddingProvider provider) {
			// The owner resource takes no arguments; the other wording substitutes the author's
			// name.
			return isMyMessage
					? context.getString(R.string.bidding_flow_system_link_tracking_provided_owner)
					: context.getString(R.string.bidding_flow_system_link_tracking_provided, getAuthor().getName());
		}

		@Override
		public List<LinkDescriptor> getBiddingFlowSystemLinks(Context context, boolean isMyMessage, BiddingProvider provider) {
			// An own message returns null because its sentence has no inserted value to mark.
			// Otherwise there is one blue descriptor on the author's name, whose listener the
			// provider builds from the author's user ID.
			return isMyMessage
					? null
					: Collections.singletonList(new LinkDescriptor(getAuthor().getName(), R.color.bidding_link_blue, provider.retrieveUserLinkClickListener(getAuthor().getUserID())));
		}
	}

	// The payment amount and currency feed both the sentence and its descriptors; the other
	// payload fields are not used here.
	public static class PaymentPaid extends Message {

		private static final long serialVersionUID = 1L;

		private Payload payload;

		@JsonProperty("payload")
		public Payload getPayload() {
			return payload;
		}

		@JsonProperty("payload")
		public void setPayload(Payload payload) {
			this.payload = payload;
		}

		public class Payload implements Serializable {

			private BigDecimal amount;
			private String currency;
			private String paymentGateway;
			private String transactionID;
			private Address shippingAddress;

			@JsonProperty("amount")
			public BigDecimal getAmount() {
				return amount;
			}

			@JsonProperty("amount")
			public void setAmount(BigDecimal amount) {
				this.amount = amount;
			}

			@JsonProperty("currency")
			public String getCurrency() {
				return currency;
			}

			@JsonProperty("currency")
			public void setCurrency(String currency) {
				this.currency = currency;
			}

			@JsonProperty("paymentGateway")
			public String getPaymentGateway() {
				return paymentGateway;
			}

			@JsonProperty("paymentGateway")
			public void setPaymentGateway(String paymentGateway) {
				this.paymentGateway = paymentGateway;
			}

			@JsonProperty("transactionID")
			public String getTransactionID() {
				return transactionID;
			}

			@JsonProperty("transactionID")
			public void setTransactionID(String transactionID) {
				this.transactionID = transactionID;
			}

			@JsonProperty("shippingAddress")
			public Address getShippingAddress() {
				return shippingAddress;
			}

			@JsonProperty("shippingAddress")
			public void setShippingAddress(Address shippingAddress) {
				this.shippingAddress = shippingAddress;
			}
		}

		@Override
		public String getBiddingFlowSystemMessage(Context context, boolean isMyMessage, BiddingProvider provider) {
			// The currency symbol is joined to BigDecimal.toString with no rounding, so the amount
			// keeps its parsed scale. With symbol S and amount 25.50 the info is "S25.50", and a
			// null amount appends "null". A null payload throws a NullPointerException here.
			String info = Utils.getCurrencySymbol(context, getPayload().getCurrency()) + getPayload().getAmount();
			return isMyMessage
					? context.getString(R.string.bidding_flow_system_link_order_paid_owner, info, context.getString(R.string.bidding_flow_system_will_send_message))
					: context.getString(R.string.bidding_flow_system_link_order_paid, getAuthor().getName(), info, context.getString(R.string.bidding_flow_system_paid_message));
		}

		@Override
		public List<LinkDescriptor> getBiddingFlowSystemLinks(Context context, boolean isMyMessage, BiddingProvider provider) {
			// The info is recomputed the same way so descriptor and sentence text match. For own
			// messages the list is the amount and the will-send text, both orange with no
			// listener. Otherwise it is the author's name (blue, with listener), then the amount,
			// then the paid text, in that order.
			String info = Utils.getCurrencySymbol(context, getPayload().getCurrency()) + getPayload().getAmount();
			return isMyMessage
					? Arrays.asList(new LinkDescriptor(info, R.color.bidding_link_orange, null), new LinkDescriptor(context.getString(R.string.bidding_flow_system_will_send_message), R.color.bidding_link_orange, null))
					: Arrays.asList(new LinkDescriptor(getAuthor().getName(), R.color.bidding_link_blue, provider.retrieveUserLinkClickListener(getAuthor().getUserID())),
									new LinkDescriptor(info, R.color.bidding_link_orange, null),
									new LinkDescriptor(context.getString(R.string.bidding_flow_system_paid_message), R.color.bidding_link_orange, null));
		}
	}

	// Balance changes use one sentence for both sides and link a withdraw action rather than a
	// user.
	public static class BalanceUpdated extends Message {

		private static final long serialVersionUID = 1L;

		private Payload payload;

		@JsonProperty("payload")
		public Payload getPayload() {
			return payload;
		}

		@JsonProperty("payload")
		public void setPayload(Payload payload) {
			this.payload = payload;
		}

		public static class Payload implements Serializable {

			private BigDecimal amount;
			private String currency;

			@JsonProperty("amount")
			public BigDecimal getAmount() {
				return amount;
			}

			@JsonProperty("amount")
			public void setAmount(BigDecimal amount) {
				this.amount = amount;
			}

			@JsonProperty("currency")
			public String getCurrency() {
				return currency;
			}

			@JsonProperty("currency")
			public void setCurrency(String currency) {
				this.currency = currency;
			}
		}

		@Override
		public String getBiddingFlowSystemMessage(Context context, boolean isMyMessage, BiddingProvider provider) {
			Payload payload = getPayload();
			// A null payload yields an empty amount. Otherwise the amount goes through the model
			// package's Utils.round with scale 2, which is a different Utils from the imported
			// tool class that supplies the symbol, and unlike PaymentPaid it does not append the
			// raw BigDecimal.
			String info = payload == null ? "" : Utils.getCurrencySymbol(context, payload.getCurrency()) + com.obvafen.client.model.Utils.round(payload.getAmount(), 2);
			String withdrawLinkTitle = context.getString(R.string.bidding_flow_system_link_here_message);
			// isMyMessage is ignored; both sides see the same resource with the amount and the
			// "here" text.
			return context.getString(R.string.bidding_flow_system_link_balance_updated, info, withdrawLinkTitle);
		}

		@Override
		public List<LinkDescriptor> getBiddingFlowSystemLinks(Context context, boolean isMyMessage, BiddingProvider provider) {
			String withdrawLinkTitle = context.getString(R.string.bidding_flow_system_link_here_message);
			// Only the "here" text becomes a descriptor, with the provider's withdraw listener;
			// the amount is not marked.
			return Collections.singletonList(new LinkDescriptor(withdrawLinkTitle, R.color.bidding_link_blue, provider.retrieveWithdrawLinkClickListener()));
		}
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class ShippingCostUpdated extends Message {

		private static final long serialVersionUID = 1L;
		
		private Payload payload;
		
		@JsonProperty("payload")
		public Payload getPayload() {
			return payload;
		}

		@JsonProperty("payload")
		public void setPayload(Payload payload) {
			this.payload = payload;
		}

		public static class Payload implements Serializable {

			private BigDecimal amount;
			private String currency;

			@JsonProperty("amount")
			public BigDecimal getAmount() {
				return amount;
			}

			@JsonProperty("amount")
			public void setAmount(BigDecimal amount) {
				this.amount = amount;
			}

			@JsonProperty("currency")
			public String getCurrency() {
				return currency;
			}

			@JsonProperty("currency")
			public void setCurrency(String currency) {
				this.currency = currency;
			}
		}

		@Override
		public String getBiddingFlowSystemMessage(Context context, boolean isMyMessage, BiddingProvider provider) {
			Payload payload = getPayload();
			// Same as BalanceUpdated except the rounding scale is 0. A null payload still produces
			// an empty info string, and the links method below then builds a descriptor with empty
			// text.
			String info = payload == null ? "" : Utils.getCurrencySymbol(context, payload.getCurrency()) + com.obvafen.client.model.Utils.round(payload.getAmount(), 0);
			return isMyMessage
					? context.getString(R.string.bidding_flow_system_link_shipping_update_owner, info)
					: context.getString(R.string.bidding_flow_system_link_shipping_update, getAuthor().getName(), info);
		}

		@Override
		public List<LinkDescriptor> getBiddingFlowSystemLinks(Context context, boolean isMyMessage, BiddingProvider provider) {
			Payload payload = getPayload();
			String info = payload == null ? "" : Utils.getCurrencySymbol(context, payload.getCurrency()) + com.obvafen.client.model.Utils.round(payload.getAmount(), 0);
			// Own messages get only the orange amount. Other messages get the author's name first,
			// then the amount, so only that branch needs an author.
			return isMyMessage
					? Collections.singletonList(new LinkDescriptor(info, R.color.bidding_link_orange, null))
					: Arrays.asList(new LinkDescriptor(getAuthor().getName(), R.color.bidding_link_blue, provider.retrieveUserLinkClickListener(getAuthor().getUserID())),
									new LinkDescriptor(info, R.color.bidding_link_orange, null));
		}
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Rating extends Message {

		private static final long serialVersionUID = 1L;
		
		private PayloadRating payload;
		
		@JsonProperty("payload")
		public PayloadRating getPayload() {
			return payload;
		}
		
		@JsonProperty("payload")
		public void setPayload(PayloadRating payload) {
			this.payload = payload;
		}

		@Override
		public String getBiddingFlowSystemMessage(Context context, boolean isMyMessage, BiddingProvider provider) {
			// The name comes from the provider, not from the author; isMyMessage only chooses
			// which resource formats it.
			String userName = provider.retrieveUserName();
			return context.getString(isMyMessage ? R.string.bidding_flow_system_link_rated_owner : R.string.bidding_flow_system_link_rated, userName);
		}

		@Override
		public List<LinkDescriptor> getBiddingFlowSystemLinks(Context context, boolean isMyMessage, BiddingProvider provider) {
			// The links ignore isMyMessage and always mark the provider's user, with a listener
			// for the provider's user ID.
			String userName = provider.retrieveUserName();
			String userId = provider.retrieveUserId();
			return Collections.singletonList(new LinkDescriptor(userName, R.color.bidding_link_blue, provider.retrieveUserLinkClickListener(userId)));
		}
	}

	// Has no payload field, so ignoreUnknown drops any "payload" in the JSON; the base bidding
	// methods return "" and null.
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class FriendJoined2 extends Message {
		private static final long serialVersionUID = 1L;
	}

	// Keeps its payload, but with no bidding overrides it shows the base empty text and null
	// links.
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class FriendJoined extends Message {

		private static final long serialVersionUID = 1L;
		
		private PayloadSocialNetwork payload;

		@JsonProperty("payload")
		public PayloadSocialNetwork getPayload() {
			return payload;
		}

		@JsonProperty("payload")
		public void setPayload(PayloadSocialNetwork payload) {
			this.payload = payload;
		}
	}
	
	// Stores the fraud payment details only; no bidding overrides, so the text is "" and the links
	// are null.
	public static class PaymentFraud extends Message {
		private static final long serialVersionUID = 1L;
		
		private Payload payload;
		
		@JsonProperty("payload")
		public Payload getPayload() {
			return payload;
		}

		@JsonProperty("payload")
		public void setPayload(Payload payload) {
			this.payload = payload;
		}

		/**
		 * A non-static inner class, like the Shipped and PaymentPaid payloads, so each instance
		 * refers to its enclosing message.
		 */
		public class Payload implements Serializable {
			
			private BigDecimal amount;
			private String currency;
			private String transactionID;
			
			@JsonProperty("amount")
			public BigDecimal getAmount() {
				return amount;
			}
			
			@JsonProperty("amount")
			public void setAmount(BigDecimal amount) {
				this.amount = amount;
			}
			
			@JsonProperty("currency")
			public String getCurrency() {
				return currency;
			}
			
			@JsonProperty("currency")
			public void setCurrency(String currency) {
				this.currency = currency;
			}
			
			@JsonProperty("transactionID")
			public String getTransactionID() {
				return transactionID;
			}
			
			@JsonProperty("transactionID")
			public void setTransactionID(String transactionID) {
				this.transactionID = transactionID;
			}
		}
	}
	
	// Both wordings format the author's name, so an author is needed even for own messages; own
	// messages use the seller resource.
	public static class OfferNoLongerAvailable extends Message {
		private static final long serialVersionUID = 1L;
		
		@Override
		public String getBiddingFlowSystemMessage(Context context, boolean isMyMessage, BiddingProvider provider) {
			return isMyMessage
					? context.getString(R.string.bidding_flow_system_link_offer_no_longer_available_seller, getAuthor().getName())
					: context.getString(R.string.bidding_flow_system_link_offer_no_longer_available, getAuthor().getName());
		}

		@Override
		public List<LinkDescriptor> getBiddingFlowSystemLinks(Context context, boolean isMyMessage, BiddingProvider provider) {
			// Own messages get a new empty, mutable ArrayList instead of null, so callers see no
			// links rather than a null.
			return isMyMessage
					? new ArrayList<>()
					: Collections.singletonList(new LinkDescriptor(getAuthor().getName(), R.color.bidding_link_blue, provider.retrieveUserLinkClickListener(getAuthor().getUserID())));
		}
	}
	
	// isMyMessage is ignored: both sides see the author's name in the same sentence and the same
	// single blue descriptor.
	public static class OrderCancelled extends Message {
		private static final long serialVersionUID = 1L;

		@Override
		public String getBiddingFlowSystemMessage(Context context, boolean isMyMessage, BiddingProvider provider) {
			return context.getString(R.string.bidding_flow_system_link_order_cancelled, getAuthor().getName());
		}

		@Override
		public List<LinkDescriptor> getBiddingFlowSystemLinks(Context context, boolean isMyMessage, BiddingProvider provider) {
			return Collections.singletonList(new LinkDescriptor(getAuthor().getName(), R.color.bidding_link_blue, provider.retrieveUserLinkClickListener(getAuthor().getUserID())));
		}
	}

	// Builds its text from the provider's user, not the author, and never consults isMyMessage.
	public static class OrderCreated extends Message {

		private static final long serialVersionUID = 1L;

		@Override
		public String getBiddingFlowSystemMessage(Context context, boolean isMyMessage, BiddingProvider provider) {
			String userName = provider.retrieveUserName();
			// The same name fills both format arguments of the resource.
			return context.getString(R.string.bidding_flow_system_link_ordercreated, userName, userName);
		}

		@Override
		public List<LinkDescriptor> getBiddingFlowSystemLinks(Context context, boolean isMyMessage, BiddingProvider provider) {
			String userName = provider.retrieveUserName();
			String userId = provider.retrieveUserId();
			return Collections.singletonList(new LinkDescriptor(userName, R.color.bidding_link_blue, provider.retrieveUserLinkClickListener(userId)));
		}
	}

	public static class SellerFeedbackReminder extends FeedbackReminder {

		private static final long serialVersionUID = 1L;
	}

	public static class BuyerFeedbackReminder extends FeedbackReminder {

		private static final long serialVersionUID = 1L;
	}

	// Shared behaviour of the buyer and seller reminders, which differ only in their JSON type
	// name. The rating prompt names the provider's user, and isMyMessage is ignored in both
	// methods.
	public static abstract class FeedbackReminder extends Message {

		@Override
		public String getBiddingFlowSystemMessage(Context context, boolean isMyMessage, BiddingProvider provider) {
			String userName = provider.retrieveUserName();
			return context.getString(R.string.bidding_flow_system_link_leave_rating, userName);
		}

		@Override
		public List<LinkDescriptor> getBiddingFlowSystemLinks(Context context, boolean isMyMessage, BiddingProvider provider) {
			String userName = provider.retrieveUserName();
			String userId = provider.retrieveUserId();
			return Collections.singletonList(new LinkDescriptor(userName, R.color.bidding_link_blue, provider.retrieveUserLinkClickListener(userId)));
		}
	}

	// Marks the item as received; the inserted received text is highlighted in orange, and other
	// messages also link the author.
	public static class Received extends Message {

		private static final long serialVersionUID = 1L;

		@Override
		public String getBiddingFlowSystemMessage(Context context, boolean isMyMessage, BiddingProvider provider) {
			return isMyMessage
					? context.getString(R.string.bidding_flow_system_link_item_received_owner, context.getString(R.string.bidding_flow_system_received_message))
					: context.getString(R.string.bidding_flow_system_link_item_received, getAuthor().getName(), context.getString(R.string.bidding_flow_system_received_message));
		}

		@Override
		public List<LinkDescriptor> getBiddingFlowSystemLinks(Context context, boolean isMyMessage, BiddingProvider provider) {
			// Own messages get one orange descriptor; other messages put the author's name (blue,
			// with listener) before the received text.
			return isMyMessage
					? Collections.singletonList(new LinkDescriptor(context.getString(R.string.bidding_flow_system_received_message), R.color.bidding_link_orange, null))
					: Arrays.asList(new LinkDescriptor(getAuthor().getName(), R.color.bidding_link_blue, provider.retrieveUserLinkClickListener(getAuthor().getUserID())),
							        new LinkDescriptor(context.getString(R.string.bidding_flow_system_received_message), R.color.bidding_link_orange, null));
		}
	}

	// Jackson annotations sit on the private fields here, unlike the getter-annotated classes
	// above, so the field names fix the JSON names.
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class PaymentWaitingCash extends Message {

		private static final long serialVersionUID = 1L;

		public static class Payload implements Serializable {

		    @JsonProperty("transactionID")
			private String transactionID;

			@JsonProperty("verificationCode")
			private String verificationCode;

			public String getTransactionID() {
				return transactionID;
			}

			public void setTransactionID(String transactionID) {
				this.transactionID = transactionID;
			}

			public String getVerificationCode() {
				return verificationCode;
			}

			public void setVerificationCode(String verificationCode) {
				this.verificationCode = verificationCode;
			}
		}

		@JsonProperty("payload")
		private Payload payload;

		public Payload getPayload() {
			return payload;
		}

		public void setPayload(Payload payload) {
			this.payload = payload;
		}

		@Override
		public String getBiddingFlowSystemMessage(Context context, boolean isMyMessage, BiddingProvider provider) {
			if (isMyMessage) {
				Payload payload = getPayload();
				// A null payload leaves both values empty; only the "MY" branch below shows them.
				String transactionId = payload == null ? "" : payload.getTransactionID();
				String verificationCode = payload == null ? "" : payload.getVerificationCode();

				// Reads the country from the stored user profile, so the manager, profile and user
				// must all be present, and a null country throws in the string switch. For
				// example, "MY" formats the transaction ID, verification code, first-part text and
				// provider name, while "PH" and any other country produce the same PH sentence.
				String country = UserInfoManager.getInstance(context).getUserProfile().getUser().getCountry();
				String message;
				switch (country) {
					case "PH":
						message = context.getString(R.string.bidding_flow_system_link_payment_waiting_cash_ph, provider.retrieveUserName(), context.getString(R.string.bidding_flow_system_link_payment_waiting_cash_first_part_v2));
						break;
					case "MY":
						message = context.getString(R.string.bidding_flow_system_link_payment_waiting_cash_my, transactionId, verificationCode, context.getString(R.string.bidding_flow_system_link_payment_waiting_cash_first_part_v2), provider.retrieveUserName());
						break;
					default:
						message = context.getString(R.string.bidding_flow_system_link_payment_waiting_cash_ph, provider.retrieveUserName(), context.getString(R.string.bidding_flow_system_link_payment_waiting_cash_first_part_v2));
						break;
				}
				return message;
			}
			// For the other party, the author's name fills both arguments.
			return context.getString(R.string.bidding_flow_system_link_payment_waiting_cash_v2, getAuthor().getName(), getAuthor().getName());
		}

		@Override
		public List<LinkDescriptor> getBiddingFlowSystemLinks(Context context, boolean isMyMessage, BiddingProvider provider) {
			// Own messages mark the first-part text that every country branch inserts, with no
			// listener; other messages mark the author's name.
			return isMyMessage
					? Collections.singletonList(new LinkDescriptor(context.getString(R.string.bidding_flow_system_link_payment_waiting_cash_first_part_v2), R.color.bidding_link_orange, null))
					: Collections.singletonList(new LinkDescriptor(getAuthor().getName(), R.color.bidding_link_blue, provider.retrieveUserLinkClickListener(getAuthor().getUserID())));
		}
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class PaymentWaiting extends Message {

		private static final long serialVersionUID = 1L;

		public static class Payload implements Serializable {

		    @JsonProperty("transactionID")
			private String transactionID;

			public String getTransactionID() {
				return transactionID;
			}

			public void setTransactionID(String transactionID) {
				this.transactionID = transactionID;
			}
		}

		@JsonProperty("payload")
		private Payload payload;

		public Payload getPayload() {
			return payload;
		}

		public void setPayload(Payload payload) {
			this.payload = payload;
		}

		@Override
		public String getBiddingFlowSystemMessage(Context context, boolean isMyMessage, BiddingProvider provider) {
			// isMyMessage is ignored. A null payload gives an empty transaction ID, and the
			// first-part and device_debug_address resources are inserted as text.
			Payload payload = getPayload();
			String transactionId = payload == null ? "" : payload.getTransactionID();
			return context.getString(R.string.bidding_flow_system_link_payment_waiting, transactionId, context.getString(R.string.bidding_flow_system_link_payment_waiting_first_part), context.getString(R.string.device_debug_address));
		}

		@Override
		public List<LinkDescriptor> getBiddingFlowSystemLinks(Context context, boolean isMyMessage, BiddingProvider provider) {
			// The second descriptor is the only one in this file that uses the provider's email
			// listener; the first-part text has no listener.
			return Arrays.asList(new LinkDescriptor(context.getString(R.string.bidding_flow_system_link_payment_waiting_first_part), R.color.bidding_link_orange, null),
					             new LinkDescriptor(context.getString(R.string.device_debug_address), R.color.bidding_link_orange, provider.retrieveEmailLinkClickListener()));
		}
	}

	// The confirmation wording depends on isMyMessage and, for own messages, on the provider's
	// meetup-only flag.
	public static class MeetupConfirmed extends Message {

		private static final long serialVersionUID = 1L;

		@Override
		public String getBiddingFlowSystemMessage(Context context, boolean isMyMessage, BiddingProvider provider) {
			String userName = provider.retrieveUserName();
			// Own messages use the meetup-only resource with the provider's name when isOnlyMeetup
			// is true, and otherwise an owner resource with no arguments. Other messages pass the
			// provider's name twice.
			return isMyMessage
					? provider.isOnlyMeetup()
						? context.getString(R.string.bidding_flow_system_link_meetup_confirmed_owner_meetup_only, userName)
						: context.getString(R.string.bidding_flow_system_link_meetup_confirmed_owner)
					: context.getString(R.string.bidding_flow_system_link_meetup_confirmed, userName, userName);
		}

		@Override
		public List<LinkDescriptor> getBiddingFlowSystemLinks(Context context, boolean isMyMessage, BiddingProvider provider) {
			String userName = provider.retrieveUserName();
			// Both branches show the provider's name, but the listener is built from the
			// provider's user ID for own messages and from the author's ID otherwise. The marked
			// name and the ID behind the click can therefore come from different sources.
			return isMyMessage
					? Collections.singletonList(new LinkDescriptor(userName,
															       R.color.bidding_link_blue,
															       provider.retrieveUserLinkClickListener(provider.retrieveUserId())))
					: Collections.singletonList(new LinkDescriptor(userName,
						   				   	                       R.color.bidding_link_blue,
						   				   	                       provider.retrieveUserLinkClickListener(getAuthor().getUserID())));
		}
	}

	// This class and the next three declare no fields or overrides: they keep only the base data,
	// any payload is dropped, and their bidding text is "" with null links.
	public static class Following extends Message {

		private static final long serialVersionUID = 1L;

	}

	public static class PublishedQA extends Message {

		private static final long serialVersionUID = 1L;

	}

	public static class EditedItem extends Message {

		private static final long serialVersionUID = 1L;

	}

	public static class ListedItem extends Message {

		private static final long serialVersionUID = 1L;

	}

	// The payload binds to a String, so a JSON object or array under "payload" makes Jackson throw
	// instead of being skipped.
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Comment extends Message {

		private static final long serialVersionUID = 1L;
		
		private String payload;

		@JsonProperty("payload")
		public String getPayload() {
			return payload;
		}

		@JsonProperty("payload")
		public void setPayload(String payload) {
			this.payload = payload;
		}
		
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Text extends Message {

		private static final long serialVersionUID = 1L;
		
		private String payload;

		@JsonProperty("payload")
		public String getPayload() {
			return payload;
		}

		@JsonProperty("payload")
		public void setPayload(String payload) {
			this.payload = payload;
		}
		
	}

	// This class and Sold carry only the base fields and inherit the empty bidding text and null
	// links.
	public static class SoldOther extends Message {

		private static final long serialVersionUID = 1L;
		
	}

	public static class Sold extends Message {

		private static final long serialVersionUID = 1L;
		
	}

	public static class OfferAccepted extends Message {

		private static final long serialVersionUID = 1L;

		@Override
		public String getBiddingFlowSystemMessage(Context context, boolean isMyMessage, BiddingProvider provider) {
			// The own and other wordings draw on different sources: the provider's name and meetup
			// flag for the own side, and the author for the other side.
			if (isMyMessage) {
				String userName = provider.retrieveUserName();
				boolean onlyMeetup = provider.isOnlyMeetup();
				// When meetup-only, one shipping sentence with the name. Otherwise two resources
				// are joined by a single space: the accept-owner sentence with the confirmed text,
				// then the order-created sentence with the name twice.
				return onlyMeetup
						? context.getString(R.string.bidding_flow_system_link_ordercreated_shipping, userName)
						: context.getString(R.string.bidding_flow_system_link_offer_accept_owner, context.getString(R.string.bidding_flow_system_confirmed_message))
						  + " "
						  + context.getString(R.string.bidding_flow_system_link_ordercreated, userName, userName);
			}
			else {
				return context.getString(R.string.bidding_flow_system_link_offer_accept, getAuthor().getName(), context.getString(R.string.bidding_flow_system_accepted_message));
			}
		}

		@Override
		public List<LinkDescriptor> getBiddingFlowSystemLinks(Context context, boolean isMyMessage, BiddingProvider provider) {
			if (isMyMessage) {
				String userName = provider.retrieveUserName();
				String userId = provider.retrieveUserId();
				boolean onlyMeetup = provider.isOnlyMeetup();
				// The meetup-only list marks the awsome_message text, which this method does not
				// pass into the shipping sentence as an argument. The other list marks the
				// confirmed text. Both add the provider's name with a listener for the provider's
				// ID.
				return onlyMeetup
						? Arrays.asList(new LinkDescriptor(context.getString(R.string.bidding_flow_system_awsome_message),
														   R.color.bidding_link_orange, null),
										new LinkDescriptor(userName,
														   R.color.bidding_link_blue,
														   provider.retrieveUserLinkClickListener(userId)))
						: Arrays.asList(new LinkDescriptor(context.getString(R.string.bidding_flow_system_confirmed_message),
								   						   R.color.bidding_link_orange, null),
								   		new LinkDescriptor(userName,
								   						   R.color.bidding_link_blue,
														   provider.retrieveUserLinkClickListener(userId)));
			}
			else {
				// The accepted text comes before the author's name, the reverse of the order most
				// other classes use.
				return Arrays.asList(new LinkDescriptor(context.getString(R.string.bidding_flow_system_accepted_message), R.color.bidding_link_orange, null),
									 new LinkDescriptor(getAuthor().getName(), R.color.bidding_link_blue, provider.retrieveUserLinkClickListener(getAuthor().getUserID())));
			}
		}

	}

	public static class OfferDeclined extends Message {

		private static final long serialVersionUID = 1L;

		@Override
		public String getBiddingFlowSystemMessage(Context context, boolean isMyMessage, BiddingProvider provider) {
			// Both sides insert the same declined text; only the other side also inserts the
			// author's name.
			return isMyMessage
					? context.getString(R.string.bidding_flow_system_link_offer_decline_owner, context.getString(R.string.bidding_flow_system_declined_message))
					: context.getString(R.string.bidding_flow_system_link_offer_decline, getAuthor().getName(), context.getString(R.string.bidding_flow_system_declined_message));
		}

		@Override
		public List<LinkDescriptor> getBiddingFlowSystemLinks(Context context, boolean isMyMessage, BiddingProvider provider) {
			return isMyMessage
					? Collections.singletonList(new LinkDescriptor(context.getString(R.string.bidding_flow_system_declined_message), R.color.bidding_link_orange, null))
					: Arrays.asList(new LinkDescriptor(context.getString(R.string.bidding_flow_system_declined_message), R.color.bidding_link_orange, null),
							        new LinkDescriptor(getAuthor().getName(), R.color.bidding_link_blue, provider.retrieveUserLinkClickListener(getAuthor().getUserID())));
		}
	}

	public static class OfferCancelled extends Message {

		private static final long serialVersionUID = 1L;

		@Override
		public String getBiddingFlowSystemMessage(Context context, boolean isMyMessage, BiddingProvider provider) {
			// The own side uses canceled_message and the other side cancel_message, two separate
			// resources. The links below mirror that choice, so changing one resource means
			// changing the matching descriptor too.
			return isMyMessage
					? context.getString(R.string.bidding_flow_system_link_offer_cancel_owner, context.getString(R.string.bidding_flow_system_canceled_message))
					: context.getString(R.string.bidding_flow_system_link_offer_cancel, getAuthor().getName(), context.getString(R.string.bidding_flow_system_cancel_message));
		}

		@Override
		public List<LinkDescriptor> getBiddingFlowSystemLinks(Context context, boolean isMyMessage, BiddingProvider provider) {
			// The descriptor order is the cancel text, then the author.
			return isMyMessage
					? Collections.singletonList(new LinkDescriptor(context.getString(R.string.bidding_flow_system_canceled_message), R.color.bidding_link_orange, null))
					: Arrays.asList(new LinkDescriptor(context.getString(R.string.bidding_flow_system_cancel_message), R.color.bidding_link_orange, null),
								    new LinkDescriptor(getAuthor().getName(), R.color.bidding_link_blue, provider.retrieveUserLinkClickListener(getAuthor().getUserID())));
		}
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class OfferUpdated extends Message {

		private static final long serialVersionUID = 1L;
		
		private Price payload;
		
		@JsonProperty("payload")
		public Price getPayload() {
			return payload;
		}

		@JsonProperty("payload")
		public void setPayload(Price payload) {
			this.payload = payload;
		}

		@Override
		public String getBiddingFlowSystemMessage(Context context, boolean isMyMessage, BiddingProvider provider) {
			// Requires a non-null Price payload; its readable price is the first argument in both
			// wordings, and the other wording then adds the author's name and the changed text.
			return isMyMessage
					? context.getString(R.string.bidding_flow_system_link_offer_update_owner, getPayload().getReadablePrice(), context.getString(R.string.bidding_flow_system_changed_message))
					: context.getString(R.string.bidding_flow_system_link_offer_update, getPayload().getReadablePrice(), getAuthor().getName(), context.getString(R.string.bidding_flow_system_changed_message));
		}

		@Override
		public List<LinkDescriptor> getBiddingFlowSystemLinks(Context context, boolean isMyMessage, BiddingProvider provider) {
			// Own messages get the price and changed text in orange; other messages add the
			// author's name last, in blue with a listener.
			return isMyMessage
					? Arrays.asList(new LinkDescriptor(getPayload().getReadablePrice(), R.color.bidding_link_orange, null),
							        new LinkDescriptor(context.getString(R.string.bidding_flow_system_changed_message), R.color.bidding_link_orange, null))
					: Arrays.asList(new LinkDescriptor(getPayload().getReadablePrice(), R.color.bidding_link_orange, null),
							        new LinkDescriptor(context.getString(R.string.bidding_flow_system_changed_message), R.color.bidding_link_orange, null),
							        new LinkDescriptor(getAuthor().getName(), R.color.bidding_link_blue, provider.retrieveUserLinkClickListener(getAuthor().getUserID())));

		}
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Offer extends Message {

		private static final long serialVersionUID = 1L;
		
		private Price payload;
		
		@JsonProperty("payload")
		public Price getPayload() {
			return payload;
		}

		@JsonProperty("payload")
		public void setPayload(Price payload) {
			this.payload = payload;
		}

		@Override
		public String getBiddingFlowSystemMessage(Context context, boolean isMyMessage, BiddingProvider provider) {
			// The price comes from the Price payload, which must be non-null; the other side also
			// names the author.
			return isMyMessage
					? context.getString(R.string.bidding_flow_system_link_offer_owner, getPayload().getReadablePrice())
					: context.getString(R.string.bidding_flow_system_link_offer, getPayload().getReadablePrice(), getAuthor().getName());
		}

		@Override
		public List<LinkDescriptor> getBiddingFlowSystemLinks(Context context, boolean isMyMessage, BiddingProvider provider) {
			// The own-side price descriptor carries a listener for the author's user ID. The other
			// side's price uses the two-argument constructor without a listener, then the author's
			// name gets one.
			return isMyMessage
					? Collections.singletonList(new LinkDescriptor(getPayload().getReadablePrice(), R.color.bidding_link_orange, provider.retrieveUserLinkClickListener(getAuthor().getUserID())))
					: Arrays.asList(new LinkDescriptor(getPayload().getReadablePrice(), R.color.bidding_link_orange),
							        new LinkDescriptor(getAuthor().getName(), R.color.bidding_link_blue, provider.retrieveUserLinkClickListener(getAuthor().getUserID())));
		}

		/**
		 * Holds the string keys for offer list filters.
		 */
		public static final class Category {
			public static final String BUYING = "BUYING";
			public static final String SELLING = "SELLING";
			public static final String ALL = "ALL";
			/**
			 * Fixed order ALL, BUYING, SELLING. Arrays.asList gives a fixed-size list, so add or
			 * remove through asList() throws UnsupportedOperationException, while set would change
			 * the shared list for every caller.
			 */
			private static final List<String> LIST = Arrays.asList(ALL, BUYING, SELLING);
			public static final List<String> asList() {
				return LIST;
			}
		}
	}

	public static enum OfferState {
		ACTIVE,
		HISTORY;

		/**
		 * Maps a position to a state: 0 gives ACTIVE and 1 gives HISTORY, and every other value,
		 * such as -1 or 5, also gives ACTIVE.
		 */
		public static OfferState GetOfferState(int position) {
			switch (position) {
				case 0:
					return ACTIVE;
				case 1:
					return HISTORY;
				default:
					return ACTIVE;
			}
		}

		@Override
		public String toString() {
			// Returns the lowercase names "active" and "history" instead of the constant names.
			switch (this) {
				case ACTIVE:
					return "active";
				case HISTORY:
					return "history";
				// Needed so every path returns a value, even though both constants are handled
				// above.
				default:
					return "active";
			}
		}
	}

	@Override
	public int compareTo(Message another) {
		// Parses both IDs with Integer.valueOf, so a null or non-numeric ID throws
		// NumberFormatException. For IDs "10" and "3" the result is 7, so "3" sorts first. The
		// sign is correct only while the difference fits in an int, and messages of different
		// classes with the same ID compare as 0 although equals is false.
		return Integer.valueOf(this.messageID) - Integer.valueOf(another.messageID);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only messageID feeds the hash, so objects that are equal by equals always share a hash;
		// a null ID hashes to 31.
		result = prime * result + ((messageID == null) ? 0 : messageID.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// An exact class match is required, so an Offer and a Text with the same ID are not equal,
		// though they hash alike.
		if (getClass() != obj.getClass())
			return false;
		Message other = (Message) obj;
		// Two messages of the same class that both have a null ID count as equal.
		if (messageID == null) {
			if (other.messageID != null)
				return false;
		} else if (!messageID.equals(other.messageID))
			return false;
		return true;
	}

	// The caller implements this interface to give the bidding methods the counterpart's name and
	// ID, the meetup-only flag, and click listeners for user names, the email address and the
	// withdraw link.
	public interface BiddingProvider {
		String retrieveUserName();
		String retrieveUserId();
		boolean isOnlyMeetup();
		/**
		 * Builds a listener for the given user ID; the overrides pass either the author's ID or
		 * retrieveUserId().
		 */
		Link.OnClickListener retrieveUserLinkClickListener(String userId);
		Link.OnClickListener retrieveEmailLinkClickListener();
		Link.OnClickListener retrieveWithdrawLinkClickListener();
	}
}
