// Stand-in for LiveKit access tokens: a plainly readable token (base64url of {"room","identity","name"}) that the stand-in SFU reads; only tests and tries make one.
package standin.livekit;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class Tokens {
    private Tokens() {}

    /** What a token grants: a room, and the identity (the player UUID) and name to join it as. */
    public record Grant(String room, String identity, String name) {}

    /** A token for {@code identity} (the player UUID) in {@code room}; name defaults to the identity. */
    public static String make(String room, String identity, String name) {
        if (room == null || room.isEmpty()) throw new IllegalArgumentException("room is required");
        if (identity == null || identity.isEmpty()) throw new IllegalArgumentException("identity is required");
        JsonObject json = new JsonObject();
        json.addProperty("room", room);
        json.addProperty("identity", identity);
        json.addProperty("name", name != null ? name : identity);
        // Unlike a LiveKit access token, a JWT signed with the API secret, this is unsigned JSON
        // with no expiry.
        return Base64.getUrlEncoder().withoutPadding()
            .encodeToString(json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Reads a token; IllegalArgumentException when it is not one (the SFU refuses the connect). */
    public static Grant read(String token) {
        if (token == null || token.isBlank()) throw new IllegalArgumentException("no token");
        JsonObject json;
        try {
            String text = new String(Base64.getUrlDecoder().decode(token.trim()), StandardCharsets.UTF_8);
            json = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("invalid token: not base64url of a JSON object", e);
        }
        String room = json.has("room") ? json.get("room").getAsString() : "";
        String identity = json.has("identity") ? json.get("identity").getAsString() : "";
        if (room.isEmpty() || identity.isEmpty()) throw new IllegalArgumentException("token lacks room or identity");
        String name = json.has("name") ? json.get("name").getAsString() : identity;
        return new Grant(room, identity, name);
    }
}
