/*
 * Models the typed data carried inside a push: a protocol version and a short type code, plus ids
 * that depend on the type and are held by nested subclasses. Two factories build these objects
 * from the same positional layout: element 0 is the version, 1 is the type code, and 2 and 3 hold
 * ids. createFrom parses raw array text, and PushPayloadJsonDeserializer reads a parsed JSON
 * array. Both compare the code with the same literals that Type declares, and both return null for
 * a missing or unknown code. Adding a type means adding a constant, a subclass and a branch in
 * each factory.
 */
package com.obvafen.client.model.v2;

import android.util.Log;

import com.obvafen.client.tool.Utils;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.Serializable;

public abstract class PushPayload implements Serializable {

  private static final long serialVersionUID = 1L;
  private String type;
  private int protocolVersion;

  public PushPayload(int protocolVersion, String type) {
    this.protocolVersion = protocolVersion;
    this.type = type;
  }

  public int getProtocolVersion() {
    return protocolVersion;
  }

  public void setProtocolVersion(int protocolVersion) {
    this.protocolVersion = protocolVersion;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  // Parses a raw array string of the form [version,type,id,extraId]
  public static PushPayload createFrom(String val) throws Exception {


    // Logs each raw input before parsing.
    Log.e("info", "createFrom: [" + val + "]");
    PushPayload result = null;

    // Splits on every comma, so "[1,\"b\",\"42\",\"7\"]" gives "[1", "\"b\"", "\"42\"" and
    // "\"7\"]". Each piece still carries the brackets and quotes that the later steps remove.
    String[] payload = val.split(",");

    if (payload != null) {

      String type = null;
      // id and extraId start empty, so an input with too few elements gives subclasses "" instead
      // of null.
      String id = new String();
      String extraId = new String();
      // An input with only one element, such as "[1]", leaves type null, and the method returns
      // null.
      if (payload.length > 1) {
        // Removing every character that is not a letter or digit strips quotes, brackets and
        // spaces, so "\"sc\"" becomes "sc". Any other symbols inside an id are dropped too, so
        // "a-b" becomes "ab".
        type = payload[1].replaceAll("[^A-Za-z0-9]", "");
      }

      if (payload.length > 2) {
        id = payload[2].replaceAll("[^A-Za-z0-9]", "");
      }

      if (payload.length > 3) {
        extraId = payload[3].replaceAll("[^A-Za-z0-9]", "");
      }

      if (type == null) {
        result = null;
      } else if (type.equals("b")) {
        // For "b", id becomes itemID and extraId becomes collectionID. Integer.valueOf throws
        // NumberFormatException if the cleaned version text is not a valid int.
        result = new BiddingFlowPushPayload(Integer.valueOf(Utils.removeNonNumeric(payload[0])), id, extraId);
      } else if (type.equals("c")) {
        result = new CommentsPushPayload(Integer.valueOf(Utils.removeNonNumeric(payload[0])), id);
      } else if (type.equals("sc")) {
        result = new StateChangesPushPayload(Integer.valueOf(Utils.removeNonNumeric(payload[0])), id);
      } else if (type.equals("fo")) {
        result = new FollowingPushPayload(Integer.valueOf(Utils.removeNonNumeric(payload[0])), id);
      } else if (type.equals("fj")) {
        result = new FriendJoinedPushPayload(Integer.valueOf(Utils.removeNonNumeric(payload[0])), id);
      } else if (type.equals("r")) {
        result = new RatingPushPayload(Integer.valueOf(Utils.removeNonNumeric(payload[0])), id);
      } else if (type.equals("m")) {
        // For "m", and for "l" below, the constructor takes userID first, so id is the user and
        // extraId is the item.
        result = new MentionFlowPushPayload(Integer.valueOf(Utils.removeNonNumeric(payload[0])), id, extraId);
      } else if (type.equals("l")) {
        result = new LikePushPayload(Integer.valueOf(Utils.removeNonNumeric(payload[0])), id, extraId);
      } else if (type.equals("p")) {
        result = new PayoutPushPayload(Integer.valueOf(Utils.removeNonNumeric(payload[0])), id);
      } else if (type.equals("no")) {
        result = new EmptyPushPayload(Integer.valueOf(Utils.removeNonNumeric(payload[0])));
      } else if (type.equals("wl")) {
        result = new WeeklyLogPayload(Integer.valueOf(Utils.removeNonNumeric(payload[0])));
      } else if (type.equals("ar")) {
        result = new ActivityRemindersPayload(Integer.valueOf(Utils.removeNonNumeric(payload[0])));
      } else if (type.equals("wc")) {
        result = new WarningContentPushPayload(Integer.valueOf(Utils.removeNonNumeric(payload[0])));
      } else if (type.equals("dl")) {
        // The deep link is read from payload[2] again and only double quotes and ']' are removed,
        // so characters that the id cleaning would drop, such as '/' or ':', are kept:
        // "\"app/item/5\"]" becomes "app/item/5".
        result = new DeeplinkPushPayload(Integer.valueOf(Utils.removeNonNumeric(payload[0])), payload[2].replaceAll("\"", "").replace("]", ""));
      }
    }

    // Null comes back both when the type is missing and when the code matches no branch, so
    // callers must check for it.
    return result;

  }


  /**
   * Built for code "dl"; besides the version it keeps only the link text.
   */
  public static final class DeeplinkPushPayload extends PushPayload {

    private static final long serialVersionUID = 1L;
    private String deepLink;

    public DeeplinkPushPayload(int protocolVersion, String deepLink) {
      super(protocolVersion, Type.DEEP_LINK);
      this.deepLink = deepLink;

    }

    public String getDeepLink() {
      return deepLink;
    }

    public void setDeepLink(String deepLink) {
      this.deepLink = deepLink;
    }

  }


  /**
   * The payloads for "wc", "ar", "wl" and "no" carry only the version and the type code.
   */
  public static final class WarningContentPushPayload extends PushPayload {

    private static final long serialVersionUID = 1L;

    public WarningContentPushPayload(int protocloVersionUID) {
      super(protocloVersionUID, Type.WARNING_CONTENT);
    }

  }

  public static final class ActivityRemindersPayload extends PushPayload {

    private static final long serialVersionUID = 1L;

    public ActivityRemindersPayload(int protocloVersionUID) {
      super(protocloVersionUID, Type.ACTIVITY_REMINDER);
    }

  }


  public static final class WeeklyLogPayload extends PushPayload {

    private static final long serialVersionUID = 1L;

    public WeeklyLogPayload(int protocloVersionUID) {
      super(protocloVersionUID, Type.WEEKLY_LOG);
    }

  }

  /**
   * Built for code "p"; payoutID comes from element 2.
   */
  public static final class PayoutPushPayload extends PushPayload {

    private static final long serialVersionUID = 1L;
    private String payoutID;

    public PayoutPushPayload(int protocolVersion, String payoutID) {
      super(protocolVersion, PushPayload.Type.PAYOUT);
      this.payoutID = payoutID;
    }

    public String getPayoutID() {
      return payoutID;
    }

    public void setPayoutID(String payoutID) {
      this.payoutID = payoutID;
    }

  }

  public static final class EmptyPushPayload extends PushPayload {

    private static final long serialVersionUID = 1L;


    public EmptyPushPayload(int protocloVersionUID) {
      super(protocloVersionUID, Type.EMPTY_PAYLOAD);
    }

  }

  /**
   * Built for code "r"; userID comes from element 2.
   */
  public static final class RatingPushPayload extends PushPayload {

    private static final long serialVersionUID = 1L;
    private String userID;

    public RatingPushPayload(int protocolVersion, String userID) {
      super(protocolVersion, Type.RATING);
      this.userID = userID;
    }

    public String getUserID() {
      return userID;
    }

    public void setUserID(String userID) {
      this.userID = userID;
    }

  }

  /**
   * Built for code "fj"; userID comes from element 2.
   */
  public static final class FriendJoinedPushPayload extends PushPayload {

    private static final long serialVersionUID = 1L;
    private String userID;

    public FriendJoinedPushPayload(int protocolVersion, String userID) {
      super(protocolVersion, Type.FRIEND_JOINED);
      this.userID = userID;
    }

    public String getUserID() {
      return userID;
    }

    public void setUserID(String userID) {
      this.userID = userID;
    }

  }

  /**
   * Built for code "fo"; followerID comes from element 2.
   */
  public static final class FollowingPushPayload extends PushPayload {

    private static final long serialVersionUID = 1L;
    private String followerID;

    public FollowingPushPayload(int protocolVersion, String followerID) {
      super(protocolVersion, Type.FOLLOWING);
      this.followerID = followerID;
    }

    public String getFollowerID() {
      return followerID;
    }

    public void setFollowerID(String followerID) {
      this.followerID = followerID;
    }

  }

  /**
   * Built for code "sc"; itemID comes from element 2.
   */
  public static final class StateChangesPushPayload extends PushPayload {

    private static final long serialVersionUID = 1L;
    private String itemID;

    public StateChangesPushPayload(int protocolVersion, String itemID) {
      super(protocolVersion, Type.STATE_CHANGES);
      this.itemID = itemID;
    }

    public String getItemID() {
      return itemID;
    }

    public void setItemID(String itemID) {
      this.itemID = itemID;
    }

  }

  /**
   * Built for code "c"; itemID comes from element 2.
   */
  public static final class CommentsPushPayload extends PushPayload {

    private static final long serialVersionUID = 1L;
    private String itemID;

    public CommentsPushPayload(int protocolVersion, String itemID) {
      super(protocolVersion, Type.COMMENTS);
      this.itemID = itemID;
    }

    public String getItemID() {
      return itemID;
    }

    public void setItemID(String itemID) {
      this.itemID = itemID;
    }

  }

  /**
   * Reuses the mention fields for likes. The superclass constructor sets the type to "m", and
   * setType then replaces it with "l". Without that call, a like would report itself as a mention.
   */
  public static final class LikePushPayload extends MentionFlowPushPayload {

    private static final long serialVersionUID = 1L;

    public LikePushPayload(int protocolVersion, String userID, String itemID) {
      super(protocolVersion, userID, itemID);
      this.setType(Type.LIKE);
    }

  }

  /**
   * Not final because LikePushPayload extends it. Built for code "m".
   */
  public static class MentionFlowPushPayload extends PushPayload {

    private static final long serialVersionUID = 1L;
    private String itemID;
    private String userID;

    public MentionFlowPushPayload(int protocolVersion, String userID, String itemID) {
      super(protocolVersion, Type.MENTION);
      this.itemID = itemID;
      this.userID = userID;
    }

    public String getItemID() {
      return itemID;
    }

    public void setItemID(String itemID) {
      this.itemID = itemID;
    }

    public String getUserID() {
      return userID;
    }

    public void setUserID(String userID) {
      this.userID = userID;
    }

  }

  public static final class BiddingFlowPushPayload extends PushPayload {

    private static final long serialVersionUID = 1L;
    private String itemID;
    private String collectionID;

    /**
     * Both factories pass element 2 as itemID and element 3 as collectionID.
     */
    public BiddingFlowPushPayload(int protocolVersion, String itemID, String collectionID) {
      super(protocolVersion, Type.BIDDING_FLOW);
      this.itemID = itemID;
      this.collectionID = collectionID;
    }

    public String getItemID() {
      return itemID;
    }

    public void setItemID(String itemID) {
      this.itemID = itemID;
    }

    public String getCollectionID() {
      return collectionID;
    }

    public void setCollectionID(String collectionID) {
      this.collectionID = collectionID;
    }

  }



  /**
   * Both factories compare against string literals that equal these constants, so a code changed
   * here must also be changed in each factory's branches.
   */
  public static class Type {

    public static final String BIDDING_FLOW = "b";
    public static final String STATE_CHANGES = "sc";
    public static final String COMMENTS = "c";
    public static final String FOLLOWING = "fo";
    public static final String FRIEND_JOINED = "fj";
    public static final String RATING = "r";
    public static final String MENTION = "m";
    public static final String LIKE = "l";
    public static final String PAYOUT = "p";
    public static final String EMPTY_PAYLOAD = "no";
    public static final String WEEKLY_LOG = "wl";
    public static final String ACTIVITY_REMINDER = "ar";
    public static final String WARNING_CONTENT = "wc";
    public static final String DEEP_LINK = "dl";

  }


  public static class PushPayloadJsonDeserializer extends JsonDeserializer<PushPayload> {

    @Override
    public PushPayload deserialize(JsonParser jp, DeserializationContext ctx) throws IOException, JsonProcessingException {

      // Reads the whole "p" value as a tree, which is expected to be an array.
      JsonNode pushPayload = jp.readValueAsTree();

      PushPayload result = null;
      // Requires more than two elements, even for types that use only the version. For example,
      // [1,"no"] gives null, while [1,"no",""] gives an EmptyPushPayload.
      if (pushPayload != null && pushPayload.size() > 2) {
        // asText returns a JSON string's value without quotes, so no stripping is needed here,
        // unlike in createFrom.
        String type = pushPayload.get(1).asText();
        if (type != null) {

          if (type.equals("b")) {
            // asInt reads the version from either the number 2 or the string "2", and returns 0
            // when the text is not numeric.
            result = new PushPayload.BiddingFlowPushPayload(pushPayload.get(0).asInt(), pushPayload.get(2).asText(), pushPayload.get(3).asText());
          } else if (type.equals("c")) {
            result = new PushPayload.CommentsPushPayload(pushPayload.get(0).asInt(), pushPayload.get(2).asText());
          } else if (type.equals("sc")) {
            result = new PushPayload.StateChangesPushPayload(pushPayload.get(0).asInt(), pushPayload.get(2).asText());
          } else if (type.equals("fo")) {
            result = new PushPayload.FollowingPushPayload(pushPayload.get(0).asInt(), pushPayload.get(2).asText());
          } else if (type.equals("fj")) {
            result = new PushPayload.FriendJoinedPushPayload(pushPayload.get(0).asInt(), pushPayload.get(2).asText());
          } else if (type.equals("r")) {
            result = new PushPayload.RatingPushPayload(pushPayload.get(0).asInt(), pushPayload.get(2).asText());
          } else if (type.equals("m")) {
            result = new PushPayload.MentionFlowPushPayload(pushPayload.get(0).asInt(), pushPayload.get(2).asText(), pushPayload.get(3).asText());
          } else if (type.equals("l")) {
            result = new PushPayload.LikePushPayload(pushPayload.get(0).asInt(), pushPayload.get(2).asText(), pushPayload.get(3).asText());
          } else if (type.equals("p")) {
            result = new PushPayload.PayoutPushPayload(pushPayload.get(0).asInt(), pushPayload.get(2).asText());
          } else if (type.equals("no")) {
            result = new PushPayload.EmptyPushPayload(pushPayload.get(0).asInt());
          } else if (type.equals("wl")) {
            result = new PushPayload.WeeklyLogPayload(pushPayload.get(0).asInt());
          } else if (type.equals("ar")) {
            result = new PushPayload.ActivityRemindersPayload(pushPayload.get(0).asInt());
          } else if (type.equals("wc")) {
            result = new PushPayload.WarningContentPushPayload(pushPayload.get(0).asInt());
          } else if (type.equals("dl")) {
            // Unlike createFrom, the link is taken exactly as the JSON string gives it.
            result = new PushPayload.DeeplinkPushPayload(pushPayload.get(0).asInt(), pushPayload.get(2).asText());
          }
        }
      }

      return result;
    }


  }



}
