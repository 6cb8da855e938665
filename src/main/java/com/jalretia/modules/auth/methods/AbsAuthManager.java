/*
 * Base for authentication strategies: each subclass reports which AuthMethods value it handles and
 * turns a request payload into a Try of AuthManagerResponse, building tokens through the shared
 * JalretiaTokenFactory helpers below.
 */
package com.jalretia.modules.auth.methods;

import com.jalretia.lib.Try;
import com.jalretia.modules.auth.entities.AuthMethods;
import com.jalretia.modules.auth.entities.contexts.Context;
import com.jalretia.modules.auth.entities.httprequest.contracts.AbstractAuthPayload;
import com.jalretia.modules.auth.entities.tokens.TokenInformation;
import com.jalretia.modules.auth.entities.tokens.factories.JalretiaTokenFactory;
import com.jalretia.modules.auth.methods.entities.AuthManagerResponse;

import javax.annotation.Nonnull;

import org.openzal.zal.Account;

public abstract class AbsAuthManager {

    private final JalretiaTokenFactory jalretiaTokenFactory;

    AbsAuthManager(JalretiaTokenFactory jalretiaTokenFactory) {
        this.jalretiaTokenFactory = jalretiaTokenFactory;
    }

    public abstract AuthMethods getMethod();

    @Nonnull
    public abstract Try<AuthManagerResponse> authenticate(AbstractAuthPayload authPayload,
                                                 Context ctx,
                                                 boolean loginWithAuthToken);

    /**
     * Unwraps the factory's Try with getOrThrow, so a token failure is thrown rather than
     * returned; callers wrap this in Try.of when they need a failed Try instead.
     */
    protected TokenInformation createTokenInformation(Account account, Context ctx, boolean needsToken) {
        return jalretiaTokenFactory.create(ctx, account, needsToken).getOrThrow();
    }

    /**
     * Same unwrapping as above, for a named guest acting for the owning account id.
     */
    protected TokenInformation createTokenInformationForAnonymous(String user, Context ctx, String accountOwnerId){
        return jalretiaTokenFactory.createForAnonymous(ctx, user, accountOwnerId).getOrThrow();
    }
}
