/*
 * Provides a single shared jOOQ catalog whose schema list holds only the auth schema. The private
 * constructor keeps DEFAULT_CATALOG as the one instance.
 */
package com.jalretia.modules.auth.database;

import com.jalretia.modules.auth.database.auth.Auth;

import java.util.Arrays;
import java.util.List;

import org.jooq.Schema;
import org.jooq.impl.CatalogImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class DefaultCatalog extends CatalogImpl {

    private static final long serialVersionUID = 1L;

    /**
     * The reference instance of <code></code>
     */
    public static final DefaultCatalog DEFAULT_CATALOG = new DefaultCatalog();

    /**
     * The schema <code>auth</code>.
     */
    public final Auth AUTH = Auth.AUTH;

    /**
     * No further instances allowed
     */
    private DefaultCatalog() {
        super("");
    }

    @Override
    public final List<Schema> getSchemas() {
        // Builds a new fixed-size list containing only Auth.AUTH on each call.
        return Arrays.<Schema>asList(
            Auth.AUTH);
    }
}
