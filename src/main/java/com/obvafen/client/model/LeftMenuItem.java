/*
 * Holds the display settings for one menu entry. The title is either a string resource id or a
 * dynamic string, and the icon is either a resource id or a URL; an optional secondary icon, a
 * round-icon flag, visibility, enabled state, text colour and font complete the entry. Each
 * constructor fills a different subset, and every field a constructor skips keeps its default of
 * 0, null or false. Constructors with an int title set the tag to STATIC_TITLE, and those with a
 * String title take it from the caller.
 */
package com.obvafen.client.model;

public class LeftMenuItem {

    /**
     * The int-title constructors always choose STATIC_TITLE, and the String-title constructors
     * store whatever tag they are given, null included.
     */
    public enum ItemTitleTag {
        PROFILE, STATIC_TITLE
    }

    /**
     * No constructor sets this, so every item starts disabled until setEnabled(true) is called.
     */
    private boolean enabled;
    private boolean useRoundIcon;
    private boolean visible;
    private String dynamicTitle;
    private String resourceUrl;
    private int primaryIconResource;
    private int secondaryIconResource;
    private int titleResource;
    /**
     * A value of 0 means no custom colour or font was given, because only the two colour-taking
     * constructors set them.
     */
    private int customTextColor;
    private int customTextFont;
    private ItemTitleTag tag;

    /**
     * The base constructor that the int-title overloads chain to. The URL, dynamic title,
     * secondary icon, colour and font stay unset.
     */
    public LeftMenuItem(int titleResource, int primaryIconResource, boolean visible) {
        this.titleResource = titleResource;
        this.primaryIconResource = primaryIconResource;
        this.visible = visible;
        this.tag = ItemTitleTag.STATIC_TITLE;
    }

    /**
     * The icon comes from a URL here, so primaryIconResource stays 0 and the dynamic title stays
     * null.
     */
    public LeftMenuItem(int titleResource, String resourceUrl, boolean visible,
            boolean useRoundIcon, int secondaryIndicator) {
        this.titleResource = titleResource;
        this.resourceUrl = resourceUrl;
        this.visible = visible;
        this.useRoundIcon = useRoundIcon;
        this.secondaryIconResource = secondaryIndicator;
        this.tag = ItemTitleTag.STATIC_TITLE;
    }

    /**
     * The title is a string, so titleResource stays 0, and the icon comes from a URL.
     */
    public LeftMenuItem(String dynamicTitle, String resourceUrl, boolean visible,
            boolean useRoundIcon, int secondaryIndicator, ItemTitleTag tag) {
        this.dynamicTitle = dynamicTitle;
        this.resourceUrl = resourceUrl;
        this.visible = visible;
        this.useRoundIcon = useRoundIcon;
        this.secondaryIconResource = secondaryIndicator;
        this.tag = tag;
    }

    /**
     * The title is a string and the icon is a resource id, so titleResource stays 0 and
     * resourceUrl stays null.
     */
    public LeftMenuItem(String dynamicTitle, int primaryIconResource, boolean visible,
            boolean useRoundIcon, int secondaryIndicator, ItemTitleTag tag) {
        this.dynamicTitle = dynamicTitle;
        this.primaryIconResource = primaryIconResource;
        this.visible = visible;
        this.useRoundIcon = useRoundIcon;
        this.secondaryIconResource = secondaryIndicator;
        this.tag = tag;
    }

    /**
     * This overload differs from the next one only in where the boolean sits. (int, int, boolean,
     * int) sets the secondary icon, while (int, int, int, boolean) sets the text colour.
     */
    public LeftMenuItem(int titleResource, int primaryIconResource, boolean visible, int secondaryResource) {
        this(titleResource, primaryIconResource, visible);
        this.secondaryIconResource = secondaryResource;
    }

    public LeftMenuItem(int displayName, int primaryIconResource, int customTextColor, boolean visible) {
        this(displayName, primaryIconResource, visible);
        this.customTextColor = customTextColor;
    }

    /**
     * Chains through the colour constructor to the base one, so colour and font are set and the
     * secondary icon stays 0.
     */
    public LeftMenuItem(int displayName, int primaryIconResource, int customTextColor, int customTextFont, boolean visible) {
        this(displayName, primaryIconResource, customTextColor, visible);
        this.customTextFont = customTextFont;
    }

    public int getCustomTextFont() {
        return customTextFont;
    }

    public void setCustomTextFont(int customTextFont) {
        this.customTextFont = customTextFont;
    }

    public int getCustomTextColor() {
        return customTextColor;
    }

    public void setCustomTextColor(int customTextColor) {
        this.customTextColor = customTextColor;
    }

    public boolean isUseRoundIcon() {
        return useRoundIcon;
    }

    public void setUseRoundIcon(boolean useRoundIcon) {
        this.useRoundIcon = useRoundIcon;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getPrimaryIconResource() {
        return primaryIconResource;
    }

    public void setPrimaryIconResource(int primaryIconResource) {
        this.primaryIconResource = primaryIconResource;
    }

    public String getResourceUrl() {
        return resourceUrl;
    }

    public void setResourceUrl(String resourceUrl) {
        this.resourceUrl = resourceUrl;
    }

    public String getDynamicTitle() {
        return dynamicTitle;
    }

    public void setDynamicTitle(String dynamicTitle) {
        this.dynamicTitle = dynamicTitle;
    }

    public int getTitleResource() {
        return titleResource;
    }

    public void setTitleResource(int titleResource) {
        this.titleResource = titleResource;
    }

    public ItemTitleTag getTag() {
        return tag;
    }

    public void setTag(ItemTitleTag tag) {
        this.tag = tag;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getSecondaryIconResource() {
        return secondaryIconResource;
    }

    public void setSecondaryIconResource(int secondaryIconResource) {
        this.secondaryIconResource = secondaryIconResource;
    }
}
