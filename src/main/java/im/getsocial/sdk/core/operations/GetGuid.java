package im.getsocial.sdk.core.operations;

import im.getsocial.sdk.core.operation.OperationBase;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Finds the guid of the user known to a provider under the given id.
 */
public class GetGuid extends OperationBase {
    public String provider;
    public String id;
    public String guid;

    @Override
    protected void execute() throws Exception {
        // Both values are URL-encoded, so an id with "&" or spaces stays one parameter; null
        // values throw.
        guid = request("GET", "/guid?provider=" + URLEncoder.encode(provider, StandardCharsets.UTF_8.name())
                + "&id=" + URLEncoder.encode(id, StandardCharsets.UTF_8.name()), null).get("guid").getAsString();
    }
}
