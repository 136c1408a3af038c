/*
 * Callback for a click on a user's profile, receiving that user.
 */
package com.obvafen.client.tool;

import com.obvafen.client.model.BasicUser;

public interface ItemClickListener {
    void onProfileClick(BasicUser user);
}
