/*
 * Builds the browser authorization URL for an OpenID Connect implicit sign-in and reads the tokens
 * back from the redirect. Each instance creates a random state and nonce on construction.
 * getYAuthUrl puts both into the request, and parseUrlFragment keeps the returned tokens only when
 * the redirect carries the same state. The tokens are then saved as encrypted preferences, so the
 * same instance must build the URL and parse its answer.
 */
package com.evremex.maintenance.dataclasses;

import android.content.Context;

import com.evremex.maintenance.utilities.SecurePreferences;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.UUID;

public class yAuth {

    private String mClientId;
    private String mState;
    private String mNonce;
    private String CloudURL;

    public yAuth(String clientId) {
        mClientId = clientId;
        // A UUID string has 36 characters; removing its four hyphens leaves 32 hexadecimal
        // characters, used as a one-time value for this sign-in.
        mState = UUID.randomUUID().toString().replace("-","");
        mNonce = UUID.randomUUID().toString().replace("-","");
    }

    public yAuth(String clientId, String cloudUrl) {
        mClientId = clientId;
        CloudURL = cloudUrl;
        mState = UUID.randomUUID().toString().replace("-","");
        mNonce = UUID.randomUUID().toString().replace("-","");
    }

    public String getCloudURL()
    {
        return CloudURL;
    }

    /**
     * The host comes from the cloud URL, which stays null when the one-argument constructor was
     * used.
     */
    public String getYAuthUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("%s/yAuth2/identity/connect/authorize", CloudURL));
        HashMap<String, String> params = new HashMap<String, String>();

        params.put("client_id", String.format("%s_yardimaintmgr", mClientId));
        params.put("response_type","id_token token");
        params.put("scope","openid VoyagerAPI");
        params.put("redirect_uri","yardimaintmgr://yardicloud");
        params.put("response_mode","fragment");
        params.put("state",mState);
        params.put("nonce",mNonce);

        StringBuilder param = new StringBuilder();
        for (String key : params.keySet()) {

            // HashMap iteration order is not fixed, so parameters may appear in any order. The
            // first one gets "?" and every later one gets "&"; the space in "id_token token" is
            // encoded as "+".
            param.append(param.length() == 0 ? "?" : "&");
            try {
                param.append(URLEncoder.encode(key, "UTF-8"));
            } catch (Exception e)
            {

            }
            param.append("=");
            try {
                param.append(URLEncoder.encode(params.get(key), "UTF-8"));
            } catch (Exception e) {

            }
        }

        sb.append(param.toString());

        return sb.toString();
    }


    public void parseUrlFragment(Context context, String fragment) {
        HashMap<String, String> params = new HashMap<String, String>();
        if (fragment != null) {
            String[] fragSplit = fragment.split("\\&");
            for (String frag : fragSplit) {
                String[] fragSplit2 = frag.split("\\=");
                // Pieces without exactly one "=" are dropped, including any value that itself
                // contains "=".
                if (fragSplit2.length == 2) {
                    params.put(fragSplit2[0], fragSplit2[1]);
                }
            }
        }

        // Tokens from a redirect that answers another authorization request are not kept.
        if (!mState.equals(params.get("state"))) {
            params.clear();
        }

        String idToken = "", accessToken;

        // URLDecoder.decode throws on a missing (null) value. If id_token is missing, or the state
        // did not match, both tokens stay "". If only access_token is missing, the decoded id
        // token is still kept.
        try {
            idToken = URLDecoder.decode(params.get("id_token"), "UTF-8");
            accessToken = URLDecoder.decode(params.get("access_token"), "UTF-8");
        } catch (Exception e) {
            accessToken = "";
        }

        SecurePreferences prefs = new SecurePreferences(context);
        SecurePreferences.Editor edit = prefs.edit();
        // Both keys are overwritten on every call, so a failed or mismatched redirect replaces any
        // tokens stored earlier with empty strings.
        edit.putEncryptedString("IdentityToken", idToken);
        edit.putEncryptedString("AccessToken", accessToken);
        edit.commit();

    }
}
