/*
 * Turns plain substrings of a TextView's text into styled, optionally clickable links. Callers
 * describe each link with a LinkDescriptor, and applyLinks maps each one through getLink into a
 * LinkBuilder bound to the view. For every descriptor whose text lacks the "@" prefix, it also
 * adds a prefixed twin, then applies all links in a single build.
 */
package com.obvafen.client.tool;

import android.content.Context;
import android.widget.TextView;

import com.obvafen.client.R;
import com.klinker.android.link_builder.Link;
import com.klinker.android.link_builder.LinkBuilder;

import java.util.List;

public final class LinksHelper {

    private LinksHelper() {
    }

    public static class LinkColor {
        public static final int BLUE = 2131755032;
        public static final int ORANGE = 2131755033;
    }

    public static class LinkDescriptor {
        public final String link;
        public final Link.OnClickListener listener;
        public final int colorId;

        public LinkDescriptor(String link, int colorId) {
            this(link, colorId, null);
        }

        public LinkDescriptor(String link, int colorId, Link.OnClickListener listener) {
            this.link = link;
            this.colorId = colorId;
            this.listener = listener;
        }
    }

    /**
     * Resolves colorId through the context's resources and attaches the listener only when one is
     * given. Underline is always off and highlight alpha is always 255.
     */
    private static Link getLink(Context context, String link, int colorId, Link.OnClickListener listener) {
        Link res = new Link(link).setTextColor(context.getResources().getColor(colorId));
        if (listener != null) {
            res.setOnClickListener(listener);
        }
        res.setUnderlined(false);
        res.setHighlightAlpha(255);
        return res;
    }

    private static Link getLink(Context context, LinkDescriptor linkDescriptor) {
        return getLink(context, linkDescriptor.link, linkDescriptor.colorId, linkDescriptor.listener);
    }

    /**
     * A null list leaves the view untouched. build() runs once, after every link and twin has been
     * added.
     */
    public static void applyLinks(Context context, final TextView textView, final List<LinkDescriptor> links) {
        if (links != null) {
            LinkBuilder linkBuilder = LinkBuilder.on(textView);
            for (LinkDescriptor linkDescriptor : links) {
                linkBuilder.addLink(getLink(context, linkDescriptor));
                // also highlight the "@"-prefixed form of the link
                if (!linkDescriptor.link.startsWith("@")) {
                    // The twin keeps the descriptor's listener but always uses
                    // R.color.obvafen_blue, whatever colorId the descriptor had; for "shop", the
                    // text "@shop" is linked too.
                    linkBuilder.addLink(getLink(context,
                            new LinkDescriptor("@" + linkDescriptor.link, R.color.obvafen_blue, linkDescriptor.listener)));
                }
            }
            linkBuilder.build();
        }
    }
}
