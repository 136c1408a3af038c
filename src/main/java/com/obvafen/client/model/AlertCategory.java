/*
 * Groups alerts under one category string with an unread counter, deserialized by Jackson with
 * unknown keys skipped. setAlertReadState and decreaseUnread change that state in place, and their
 * JsonIgnore marks keep these helpers, and hasAlerts, out of the JSON.
 */
package com.obvafen.client.model;

import com.obvafen.client.model.v2.AbstractModel;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AlertCategory extends AbstractModel {

	public static final class Category {

		public static final String ALL = "ALL"; 
		public static final String SELLING_BUYING = "BUYSELL"; 

		/**
		 * Fixed-size list returned as is by asList, so every caller shares this one instance.
		 */
		private static final List<String> LIST;

		static {
			LIST = Arrays.asList(ALL, SELLING_BUYING);
		}

		public static final List<String> asList() {
			return LIST;
		}
	}
	
	public String getCategory() {
		return category;
	}
	
	public void setCategory(String category) {
		this.category = category;
	}
	
	public int getUnread() {
		return unread;
	}
	
	public void setUnread(int unread) {
		this.unread = unread;
	}
	
	public List<Alert> getAlerts() {
		return alerts;
	}
	
	public void setAlerts(List<Alert> alerts) {
		this.alerts = alerts;
	}

    @JsonIgnore
	public boolean hasAlerts() {
		return alerts != null && alerts.size() > 0;
	}

    @JsonIgnore
    public void setAlertReadState(String alertId, boolean isReadState) {
        if (hasAlerts()) {
            // Scans in list order and stops at the first alert whose id equals alertId. An unknown
            // id, or a null or empty list, changes nothing, and unread is left as it is.
            for (Alert alert : alerts) {
                if (alert.getId().equals(alertId)) {
                    alert.setRead(isReadState);
                    break;
                }
            }
        }
    }

    @JsonIgnore
    public void decreaseUnread() {
        // Subtracts one unless unread is already zero, so 3 becomes 2 while 0 stays 0.
        unread = unread - (unread == 0 ? 0 : 1);
    }

    @JsonProperty("category")
	private String category;
    @JsonProperty("unread")
	private int unread;
    @JsonProperty("alerts")
	private List<Alert> alerts;
}
