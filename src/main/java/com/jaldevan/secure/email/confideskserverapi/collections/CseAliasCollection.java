/*
 * Turns a list of CseAlias entries into a single form parameter for a request. getParams has
 * getJsonParams build a JSON object that holds a keys array from getCollectionAsJson together with
 * the password and token. It serializes that object and wraps it as the one json_params
 * NameValuePair. A JSONException is logged, and the parameter then carries an empty object.
 */
package com.jaldevan.secure.email.confideskserverapi.collections;

import android.util.Log;

import com.jaldevan.secure.email.confideskserverapi.CObject;
import com.jaldevan.secure.email.confideskserverapi.models.CseAlias;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CseAliasCollection extends ArrayList<CseAlias> implements CObject
{
    /**
     * Names of the JSON fields and of the form parameter that getParams writes.
     */
    public static final class ParamsKeys
    {
        public static final String PASSWORD = "password";
        public static final String TOKEN = "token";
        public static final String JSON_PARAMS = "json_params";
        public static final String KEYS = "keys";
        public static final String ALIAS = "alias";
        public static final String KEY = "key";

        private ParamsKeys() {}
    }

    public List<NameValuePair> getParams(String password, String token)
    {
        List<NameValuePair> params = new ArrayList<>();
        JSONObject jsonParams = new JSONObject();

        // If building fails, jsonParams stays the empty object created above, so the request still
        // gets a json_params value of {}.
        try
        {
            jsonParams = getJsonParams(password, token);
        }
        catch(JSONException jse)
        {
            Log.e("JALDEVAN_DEBUG", jse.getMessage());
        }

        params.add(new BasicNameValuePair(ParamsKeys.JSON_PARAMS, jsonParams.toString()));
        return params;
    }

    private JSONObject getJsonParams(String password, String token) throws JSONException
    {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(ParamsKeys.KEYS, getCollectionAsJson());
        // A null password or token leaves that key out, because org.json's put removes the key
        // when the value is null.
        jsonObject.put(ParamsKeys.PASSWORD, password);
        jsonObject.put(ParamsKeys.TOKEN, token);
        return jsonObject;
    }

    private JSONArray getCollectionAsJson() throws JSONException
    {
        JSONArray collectionAsJson = new JSONArray();
        JSONObject aliasJsonObject;
        // Adds one object per alias, in list order, with the alias name under alias and its public
        // key under key; an empty list gives an empty array.
        for(CseAlias alias : this)
        {
            aliasJsonObject = new JSONObject();
            aliasJsonObject.put(ParamsKeys.ALIAS, alias.getName());
            aliasJsonObject.put(ParamsKeys.KEY, alias.getPublicKey());
            collectionAsJson.put(aliasJsonObject);
        }

        return collectionAsJson;
    }
}
