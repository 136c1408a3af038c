/*
 * Holds a user's account settings as a Jackson-bound bean: notification settings, email,
 * marketplace memberships, a basic user record, two email preference flags, linked social networks
 * and language. Each field binds to the JSON property of the same name through annotated getter
 * and setter pairs, and unknown JSON fields are skipped when reading.
 */
package com.obvafen.client.model.v2;

import com.obvafen.client.model.BasicUser;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenvavo.common.util.ModelPrinter;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Settings implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Null until set or read from JSON.
	 */
	private NotificationSettings notificationSettings;
	private String email;
	/**
	 * The list setters store the given reference without copying, so later changes to that list
	 * show up here.
	 */
	private List<String> memberOfMarketplaces;
	private BasicUser user;
	/**
	 * Primitive flags read as false when the JSON omits them, so an absent value and an explicit
	 * false look the same.
	 */
	private boolean emailNotifications;
	private boolean newsletter;
	private List<String> connectedSocialNetworks;
	/**
	 * A single network name kept apart from connectedSocialNetworks; nothing here checks that it
	 * is one of them.
	 */
	private String profileHostingSocialNetwork;
	private String language;

	/**
	 * 
	 * @return The notificationSettings
	 */
	@JsonProperty("notificationSettings")
	public NotificationSettings getNotificationSettings() {
		return notificationSettings;
	}

	/**
	 * 
	 * @param notificationSettings
	 *            The notificationSettings
	 */
	@JsonProperty("notificationSettings")
	public void setNotificationSettings(
			NotificationSettings notificationSettings) {
		this.notificationSettings = notificationSettings;
	}

	/**
	 * 
	 * @return The email
	 */
	@JsonProperty("email")
	public String getEmail() {
		return email;
	}

	/**
	 * 
	 * @param email
	 *            The email
	 */
	@JsonProperty("email")
	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * 
	 * @return The memberOfMarketplaces
	 */
	@JsonProperty("memberOfMarketplaces")
	public List<String> getMemberOfMarketplaces() {
		return memberOfMarketplaces;
	}

	/**
	 * 
	 * @param memberOfMarketplaces
	 *            The memberOfMarketplaces
	 */
	@JsonProperty("memberOfMarketplaces")
	public void setMemberOfMarketplaces(List<String> memberOfMarketplaces) {
		this.memberOfMarketplaces = memberOfMarketplaces;
	}

	/**
	 * 
	 * @return The user
	 */
	@JsonProperty("user")
	public BasicUser getUser() {
		return user;
	}

	/**
	 * 
	 * @param user
	 *            The user
	 */
	@JsonProperty("user")
	public void setUser(BasicUser user) {
		this.user = user;
	}

	/**
	 * 
	 * @return The emailNotifications
	 */
	@JsonProperty("emailNotifications")
	public boolean isEmailNotifications() {
		return emailNotifications;
	}

	/**
	 * 
	 * @param emailNotifications
	 *            The emailNotifications
	 */
	@JsonProperty("emailNotifications")
	public void setEmailNotifications(boolean emailNotifications) {
		this.emailNotifications = emailNotifications;
	}

	/**
	 * 
	 * @return The newsletter
	 */
	@JsonProperty("newsletter")
	public boolean isNewsletter() {
		return newsletter;
	}

	/**
	 * 
	 * @param newsletter
	 *            The newsletter
	 */
	@JsonProperty("newsletter")
	public void setNewsletter(boolean newsletter) {
		this.newsletter = newsletter;
	}

	@JsonProperty("profileHostingSocialNetwork")
	public String getProfileHostingSocialNetwork() {
		return profileHostingSocialNetwork;
	}

	@JsonProperty("profileHostingSocialNetwork")
	public void setProfileHostingSocialNetwork(String socialNetwork) {
		this.profileHostingSocialNetwork = socialNetwork;
	}

	@JsonProperty("connectedSocialNetworks")
	public List<String>  getConnectedSocialNetworks() {
		return connectedSocialNetworks;
	}

	/**
	 * When the JSON has no connectedSocialNetworks field this stays null rather than an empty
	 * list.
	 */
	@JsonProperty("connectedSocialNetworks")
	public void setConnectedSocialNetworks(List<String> socialNetworks) {
		this.connectedSocialNetworks = socialNetworks;
	}
	
	

	/**
	 * 
	 * @return The language
	 */
	@JsonProperty("language")
	public String getLanguage() {
		return language;
	}

	/**
	 * 
	 * @param language
	 *            The language
	 */
	@JsonProperty("language")
	public void setLanguage(String language) {
		this.language = language;
	}

	@Override
	public String toString() {
		// Text output is built by ModelPrinter.printCompleteObject, not by Jackson.
		return ModelPrinter.printCompleteObject(this);
	}

}
