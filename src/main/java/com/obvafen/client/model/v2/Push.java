/*
 * Holds one push notification as read from JSON: alert text, badge count, sound, image URL, and a
 * typed payload read from the "p" key through PushPayload's custom deserializer. Unknown JSON keys
 * are ignored. The sound is kept as an enum, and the setter maps a sound file name onto it.
 */
package com.obvafen.client.model.v2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Push implements Serializable {

  private static final long serialVersionUID = 1L;

  private PushPayload payload;
  private String alert;
  /**
   * If the JSON has no badge or sound key, badge stays 0 and sound stays BELL.
   */
  private int badge = 0;
  private PushSound sound = PushSound.BELL;
  private String displayImageUrl;

  @JsonProperty("alert")
  public String getAlert() {
    return alert;
  }

  @JsonProperty("alert")
  public void setAlert(String alert) {
    this.alert = alert;
  }

  /**
   * The "p" value is a JSON array whose second element picks which PushPayload subclass the
   * deserializer builds.
   */
  @JsonProperty("p")
  @JsonDeserialize(using = PushPayload.PushPayloadJsonDeserializer.class)
  public PushPayload getPayload() {
    return payload;
  }

  @JsonProperty("p")
  @JsonDeserialize(using = PushPayload.PushPayloadJsonDeserializer.class)
  public void setPayload(PushPayload payload) {
    this.payload = payload;
  }

  public int getBadge() {
    return badge;
  }

  public void setBadge(int badge) {
    this.badge = badge;
  }

  public PushSound getSound() {
    return sound;
  }

  /**
   * Removes ".wav" and then maps the name, so "cashier.wav" becomes "cashier" and then CASHIER,
   * while an unknown name such as "chime.wav" falls back to BELL.
   */
  public void setSound(String sound) {
    this.sound = PushSound.Convert(sound.replace(".wav", ""));
  }

  public String getDisplayImageUrl() {
    return displayImageUrl;
  }

  public void setDisplayImageUrl(String displayImageUrl) {
    this.displayImageUrl = displayImageUrl;
  }

  /**
   * Each constant's toString gives the lowercase name that Convert accepts, so
   * Convert(s.toString()) returns s.
   */
  public enum PushSound {
    BELL {
      @Override
      public String toString() {
        return "bell";
      }
    }, CASHIER {
      @Override
      public String toString() {
        return "cashier";
      }
    }, TINKLE {
      @Override
      public String toString() {
        return "tinkle";
      }
    };


    /**
     * Matching is case-sensitive: "Tinkle" misses every case and becomes BELL, the same as any
     * other unknown name.
     */
    public static PushSound Convert (String pushSound) {
      PushSound sound;
      switch (pushSound) {
        case "cashier":
          sound = PushSound.CASHIER;
          break;
        case "tinkle":
          sound = PushSound.TINKLE;
          break;
        case "bell":
        default:
          sound = PushSound.BELL;
          break;
      }
      return sound;
    }
  }
}
