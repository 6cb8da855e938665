/*
 * Error for a chat user that could not be cleared from the database; it records the user's
 * address.
 */
package com.jalretia.lib.Error;

import com.jalretia.modules.chat.server.User;

public class UnableToClearChatUserFromDBError extends ZxError {
    public UnableToClearChatUserFromDBError(User user) {
        super(ErrorCodes.UNABLE_TO_CLEAR_CHAT_USER_FROM_DB);
        // Both user and its address are dereferenced, so neither may be null; the address is
        // stored in its toString form.
        setDetail("user",user.getAddress().toString());
    }
}
