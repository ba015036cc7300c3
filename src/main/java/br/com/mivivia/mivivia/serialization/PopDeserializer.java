/*
 * Builds a Pop from a JSON string with Gson and takes its id from the objectId key through a
 * second parse with org.json. A null payout defaults to 0.0.
 */
package br.com.mivivia.mivivia.serialization;

import br.com.mivivia.mivivia.exceptions.DeserializerException;
import br.com.mivivia.mivivia.model.Pop;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONObject;

public class PopDeserializer {

    public PopDeserializer() {
        super();
    }

    public static Pop fromJsonString(String jsonString) throws DeserializerException
    {
        GsonBuilder gsonb = new GsonBuilder();
        Gson gson = gsonb.create();

        Pop pop = new Pop();

        try {
            pop = gson.fromJson(jsonString, Pop.class);
            pop.setId(new JSONObject(jsonString).getString("objectId"));

            if (pop.getPayout() == null) {
                pop.setPayout(0.0);
            }
        } catch (Exception e) {
            // Any failure, including a missing objectId or null input, surfaces as
            // DeserializerException carrying only the original message.
            throw new DeserializerException(e.getMessage());
        }

        return pop;
    }
}
