/*
 * Marker type for the auth database handler; it adds nothing to DbHandler.
 */
package com.jalretia.modules.auth.db;

import com.jalretia.lib.db.DbHandler;

public interface IAuthDbHandler extends DbHandler {

}
