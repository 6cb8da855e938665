/*
 * Implements the "token" command with two subcommands. Each resolves the account first, then hands
 * CommandProxy both a local action and a ProxyCommandRequest describing the same subcommand. list
 * encodes the account's tokens, optionally narrowed by credential id or label, into a "list"
 * array; invalidate removes one token or all of them and reports how many. A failed dispatch
 * result becomes an ok=false reply with the error message, while an unknown account raises
 * UnableToFindAccountError before dispatch.
 */
package com.jalretia.modules.auth.handlers.token;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.UnableToFindAccountError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.auth.entities.Token;
import com.jalretia.modules.auth.handlers.CommandProxy;
import com.jalretia.modules.auth.handlers.DispatchCommandHandler;
import com.jalretia.modules.auth.handlers.KeyedZEPAPIHandler;
import com.jalretia.modules.auth.repository.ITokenRepository;
import com.jalretia.modules.auth.repository.ZimbraAuthTokensRepository;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

/**
 * The "token" command: "list" the tokens of an account, "invalidate" one of them or all.
 */
public class TokenHandler extends DispatchCommandHandler {

  /**
   * Token id value meaning every token of the account; a token id equal to this string always
   * takes the bulk path, never a lookup by id.
   */
  public static final String ALL = "all";

  @Inject
  public TokenHandler(ListTokenHandler listTokenHandler, InvalidateTokenHandler invalidateTokenHandler) {
    // Registers both subcommand handlers with the dispatcher under their keys, "list" and
    // "invalidate".
    super(entries(new KeyedZEPAPIHandler[]{listTokenHandler, invalidateTokenHandler}));
  }

  /**
   * Accepts either a name or an id, so the forwarded requests below can carry the account name
   * even under the "accountId" key.
   */
  private static Account assertAccount(Provisioning provisioning, String account) throws ZxError {
    return Optional.ofNullable(ZEUtils.getAccountByNameOrId(provisioning, account))
        .orElseThrow(() -> new UnableToFindAccountError(account));
  }

  public static class ListTokenHandler extends KeyedZEPAPIHandler {

    public static final String LIST_KEY = "list";

    private final Provisioning provisioning;
    private final ITokenRepository tokenRepository;
    private final Token.Encoder tokenEncoder;
    private final CommandProxy commandProxy;

    @Inject
    public ListTokenHandler(Provisioning provisioning, ITokenRepository tokenRepository,
        Token.Encoder tokenEncoder, CommandProxy commandProxy) {
      super(LIST_KEY);
      this.provisioning = provisioning;
      this.tokenRepository = tokenRepository;
      this.tokenEncoder = tokenEncoder;
      this.commandProxy = commandProxy;
    }

    @Override
    public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError {
      final Account account = assertAccount(provisioning, context.getParameter("account"));
      final Optional<String> credentialId = Optional.ofNullable(context.getParameter("credentialId", null));
      final Optional<String> credentialLabel = Optional.ofNullable(context.getParameter("credentialLabel", null));
      // The local action runs the query inside Try, so a repository failure becomes a failed
      // result and then an ok=false reply.
      return commandProxy.dispatch(account,
          () -> Try.of(() -> {
            final List<Container> tokens = tokenRepository
                .getTokensByAccount(account.getId(), credentialId, credentialLabel)
                .stream().map(tokenEncoder::encode).collect(Collectors.toList());
            final Container response = new ContainerImpl();
            response.putListContainer(LIST_KEY, tokens);
            return ZEPAPIResponse.success(new JSONObject(response));
          }),
          () -> {
            // The forwarded request repeats the parameters, with the account given by name and the
            // credential filters included only when present.
            final Container container = new ContainerImpl();
            container.putString("account", account.getName());
            credentialId.ifPresent(it -> container.putString("credentialId", it));
            credentialLabel.ifPresent(it -> container.putString("credentialLabel", it));
            return new CommandProxy.ProxyCommandRequest("token", LIST_KEY, container);
          }).getOrElse(err -> new ZEPAPIResponse().setOk(false).setMessage(err.getMessage()));
    }
  }

  public static class InvalidateTokenHandler extends KeyedZEPAPIHandler {

    public static final String INVALIDATE_KEY = "invalidate";

    private final Provisioning provisioning;
    private final ITokenRepository tokenRepository;
    private final ZimbraAuthTokensRepository zimbraAuthTokensRepository;
    private final CommandProxy commandProxy;

    @Inject
    public InvalidateTokenHandler(Provisioning provisioning, ITokenRepository tokenRepository,
        ZimbraAuthTokensRepository zimbraAuthTokensRepository, CommandProxy commandProxy) {
      super(INVALIDATE_KEY);
      this.provisioning = provisioning;
      this.tokenRepository = tokenRepository;
      this.zimbraAuthTokensRepository = zimbraAuthTokensRepository;
      this.commandProxy = commandProxy;
    }

    /**
     * "all" removes every token of the account; an id removes that token if it is the account's.
     */
    @Override
    public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError {
      final Account account = assertAccount(provisioning, context.getParameter("accountId"));
      final String tokenId = context.getParameter("tokenId");
      // An unknown id, or a token owned by another account, yields an empty success list, so the
      // reply reports removedItems 0 rather than an error.
      return commandProxy.dispatch(account,
          () -> (ALL.equals(tokenId)
              ? zimbraAuthTokensRepository.removeTokensByUser(account.getId())
              : tokenRepository.getTokenById(tokenId)
                  .filter(token -> token.getUserId().equals(account.getId()))
                  .map(token -> zimbraAuthTokensRepository.deleteToken(tokenId))
                  .orElse(Try.success(Collections.<Token>emptyList())))
              .map(removed -> {
                final Container response = new ContainerImpl();
                // The count is the size of the list the repository returns; for example, "all" on
                // an account whose removal returns three tokens answers removedItems 3.
                response.putLong("removedItems", removed.size());
                return new ZEPAPIResponse().setOk().setResponse(new JSONObject(response));
              }),
          () -> {
            final Container container = new ContainerImpl();
            // The account goes out by name even though the key is "accountId".
            container.putString("accountId", account.getName());
            container.putString("tokenId", tokenId);
            return new CommandProxy.ProxyCommandRequest("token", INVALIDATE_KEY, container);
          }).getOrElse(err -> new ZEPAPIResponse().setOk(false).setMessage(err.getMessage()));
    }
  }
}
