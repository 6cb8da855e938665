/*
 * Returns a user's S/MIME certificates as Base64 strings. handle requires an existing account with
 * S/MIME enabled. For a non-local account it re-sends the whole request to the account's mail host
 * and copies the reply back. For a local account it reads the ".pem" items of the account's
 * "-smimecertificates" folder, parses each as X.509 and collects the Base64 of their encoded form.
 * getCertificates is the calling side: it asks an account's mail host for this action and returns
 * the strings from a successful reply.
 */
package com.jalretia.modules.mobile.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ErrorCodes;
import com.jalretia.lib.Error.SMimeNotEnabledError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEClientHelper;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.openzal.zal.Account;
import org.openzal.zal.Folder;
import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.NoSuchAccountException;
import org.openzal.zal.exceptions.ZimbraException;

@Deprecated
public class GetSMimeCertificatesHandler extends ZEPAPIHandler
{
    /**
     * Sent as the action value of the request that getCertificates builds.
     */
    public static final String sNAME = "getSMimeCertificates";

    private final ZEClientHelper mClientHelper;
    private final Provisioning mProvisioning;
    private final MailboxManager mMailboxManager;


    @Inject
    public GetSMimeCertificatesHandler(
        Provisioning provisioning,
        MailboxManager mailboxManager,
        ZEClientHelper clientHelper
        )
    {
        mProvisioning = provisioning;
        mMailboxManager = mailboxManager;
        mClientHelper = clientHelper;
    }

    /**
     * The stream is closed in finally whether or not reading succeeded. The list is built only
     * when the reply has ok set to true and a response array; an empty array gives an empty list.
     * Any other reply throws a RuntimeException instead of returning.
     */
    public List<String> getCertificates(
        Account account
    ) throws ZxError, JSONException
    {
        ZELinkStream stream = null;
        JSONObject request = new JSONObject();
        List<String> certificates = null;
        try
        {
            request.put( "module", "ZxMobile" );
            request.put( "zxlink", false );
            request.put( "action", sNAME );
            request.put( "accountId", account.getId() );

            stream = mClientHelper.sendRequestTo( request, account.getMailHost() );

            JSONObject response = stream.getJSON();
            // optBoolean defaults to false, so a reply without an "ok" field counts as a failure.
            if( response.optBoolean( "ok", false ) == true &&
                response.has( "response" ))
            {
                JSONArray jsonCertificates = response.getJSONArray( "response" );
                certificates = new ArrayList<String>();
                for( int i = 0; i < jsonCertificates.length(); i++ )
                {
                    String certificate = jsonCertificates.getString( i );
                    certificates.add( certificate );
                }
            }
        }
        finally
        {
            ZEUtils.closeQuietly( stream );
        }

        if( certificates == null )
        {
            throw new RuntimeException( "No valid certificate founds" );
        }

        return certificates;
    }

    @Override
    public ZEPAPIResponse handle( final ZEPAPIContext context) throws ZxError, JSONException
    {
        ZEPAPIResponse resp = new ZEPAPIResponse();

        try
        {
            String accountId = context.getParameter("accountId");

            Account account = mProvisioning.getAccountById(accountId);
            if( account == null )
            {
                throw new NoSuchAccountException( accountId );
            }

            if( !account.isFeatureSMIMEEnabled() )
            {
                throw new SMimeNotEnabledError(ErrorCodes.SMIME_NOT_ENABLED_FOR_ACCOUNT);
            }

            // The original request, rebuilt by context.createJSON(), is forwarded and the remote
            // JSON map is copied into resp as is. The method returns before setOk is reached, so
            // the reply carries whatever the remote body contains.
            if( !account.isLocalAccount() )
            {
                ZELinkStream stream = mClientHelper.sendRequestTo( context.createJSON(), account.getMailHost() );
                try
                {
                    resp.json().putAll( stream.getJSON().getPrivateMap() );
                    return resp;
                }
                finally
                {
                    // Closes the remote stream even when reading or copying its JSON throws.
                    ZEUtils.closeQuietly( stream );
                }
            }
            else
            {

                Mailbox mailbox = mMailboxManager.getMailboxByAccount(account);
                OperationContext operationContext = mailbox.newOperationContext();

                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");

                // The folder name is the mailbox's account ID followed by "-smimecertificates".
                Folder folder = mailbox.getFolderByName(
                        operationContext,
                        mailbox.getAccountId() + "-smimecertificates",
                        11
                );

                JSONArray jsonCertificates = new JSONArray();

                // certificates are stored as .pem documents in this folder
                List<Integer> itemIds = mailbox.listItemIds(
                    operationContext,
                    (byte) 8,
                    folder.getId()
                );
                // Items whose names do not end in ".pem" are ignored. A file that fails to parse
                // is logged and left out, so one bad certificate does not fail the whole call.
                for (Integer id : itemIds)
                {
                    Item item = mailbox.getItemById(operationContext, id, (byte) 8);
                    if (item.getName().endsWith(".pem"))
                    {
                        InputStream is = null;
                        try
                        {
                            is = item.getContentStream();

                            Certificate certificate =
                                certificateFactory.generateCertificate(is);
                            // getEncoded returns the certificate's DER bytes, so the output is
                            // Base64 of DER whatever the layout of the PEM text.
                            jsonCertificates.add(Base64.encodeBase64String(certificate.getEncoded()));

                        }
                        catch (CertificateException e)
                        {
                            ZELog.mobile.err(ZEUtils.exceptionToString(e));
                        }
                        finally
                        {
                            // Each item's content stream is released here even when parsing
                            // throws.
                            ZEUtils.closeQuietly(is);
                        }
                    }
                }

                resp.json().put("response", jsonCertificates);
            }
        }catch (CertificateException e)
        {
            // Parse errors of single items are handled inside the loop, so a CertificateException
            // that reaches this point comes from CertificateFactory.getInstance.
            return encodeException( resp, e );
        }
        catch (ZimbraException zimbraException)
        {
            return encodeException( resp, zimbraException );
        }

        // Only the local path reaches this point, since the remote path returns earlier.
        return resp.setOk();
    }


}
