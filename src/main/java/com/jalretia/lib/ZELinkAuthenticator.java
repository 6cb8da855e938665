/*
 * Runs a mutual challenge-response handshake over a ZxLink stream, based on a preshared key. Each
 * side sends a fresh bcrypt salt as its challenge and answers the peer's challenge with the key
 * hashed under that salt. authenticate and requestAuthentication perform the same four steps in
 * complementary orders, so one peer must call each. Any failure closes the stream and surfaces as
 * ZxLinkAuthenticationFailed.
 */
package com.jalretia.lib;

import com.google.inject.Inject;
import com.jalretia.lib.Error.InvalidPacketError;
import com.jalretia.lib.Error.ZxLinkAuthenticationFailed;
import com.jalretia.lib.json.JSONObject;

public class ZELinkAuthenticator
{
    private final ZELinkPresharedKeyProvider mPresharedKeyProvider;
    private final BCryptProvider            mBCrypt;

    @Inject
    public ZELinkAuthenticator(
            ZELinkPresharedKeyProvider presharedKeyProvider,
            BCryptProvider bCrypt
    )
    {
        mPresharedKeyProvider = presharedKeyProvider;
        mBCrypt = bCrypt;
    }

    public void authenticate(ZELinkStream stream, String host) throws ZxLinkAuthenticationFailed
    {
        try
        {
            // Accepting side: it reads the peer's challenge before sending its own, and checks the
            // peer's answer before sending its own answer.
            String salt = readChallenge(stream);

            String localSalt = sendChallenge(stream);

            readResponse(stream, host, localSalt);

            sendResponse(stream, salt);
        }
        catch(ZxLinkAuthenticationFailed ex)
        {
            stream.close();
            throw ex;
        }
        catch (Exception ex)
        {
            // Any other exception is wrapped together with the host, so callers catch one failure
            // type; the stream is closed in both catch paths.
            stream.close();
            throw new ZxLinkAuthenticationFailed(host, ex);
        }
    }

    public void requestAuthentication(ZELinkStream stream, String host) throws ZxLinkAuthenticationFailed
    {
        try
        {

            // Mirror order, so that each write here meets a matching read in authenticate on the
            // other peer.
            String localSalt = sendChallenge(stream);

            String salt = readChallenge(stream);

            sendResponse(stream, salt);

            readResponse(stream, host, localSalt);
        }
        catch(ZxLinkAuthenticationFailed ex)
        {
            stream.close();
            throw ex;
        }
        catch (Exception ex)
        {
            stream.close();
            throw new ZxLinkAuthenticationFailed(host, ex);
        }
    }

    private void readResponse(ZELinkStream stream, String host, String localSalt) throws InvalidPacketError, ZxLinkAuthenticationFailed
    {
        stream.readPacket();
        JSONObject responseJson = stream.getJSON();

        String response = responseJson.getString("response");
        // The answer must pass checkpw against the preshared key and must also pass checkSalt with
        // the salt this side issued; failing either check raises a failure naming the host.
        if(
                !(mBCrypt.checkpw(mPresharedKeyProvider.get(), response) &&
                mBCrypt.checkSalt(localSalt, response))
        )
        {
            throw new ZxLinkAuthenticationFailed(host);
        }
    }

    private void sendResponse(ZELinkStream stream, String salt) throws InvalidPacketError
    {
        JSONObject response = new JSONObject();
        response.put("response", mBCrypt.hashpw(mPresharedKeyProvider.get(), salt));
        stream.writeHeader(response);
        stream.writeEndOfPacket();
    }

    private String readChallenge(ZELinkStream stream) throws InvalidPacketError
    {
        stream.readPacket();
        JSONObject challenge = stream.getJSON();
        return challenge.getString("challenge");
    }

    private String sendChallenge(ZELinkStream stream) throws InvalidPacketError
    {
        JSONObject json = new JSONObject();
        String salt = mBCrypt.gensalt();
        json.put("challenge", salt);
        stream.writeHeader(json);
        stream.writeEndOfPacket();
        return  salt;
    }
}
