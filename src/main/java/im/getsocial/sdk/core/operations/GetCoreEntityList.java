/*
 * Fetches the users that the user with the given guid follows and stores them, in reply order, as
 * InternalUser entries. The type field is never read, so every call asks for the following list.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonElement;

import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.resources.entities.CoreEntity;
import im.getsocial.sdk.core.resources.entities.InternalUser;

import java.util.ArrayList;
import java.util.List;

public class GetCoreEntityList extends OperationBase {

    public enum EntityListType {
        FOLLOWING
    }

    public String guid;
    public EntityListType type = EntityListType.FOLLOWING;
    public List<CoreEntity> entities;

    @Override
    protected void execute() throws Exception {
        List<CoreEntity> result = new ArrayList<>();
        for (JsonElement user : request("GET", "/users/" + guid + "/following", null).getAsJsonArray("data")) {
            result.add(InternalUser.fromJson(user.getAsJsonObject()));
        }
        // The field is assigned only after the whole array has parsed, so a failure part-way
        // leaves its earlier value.
        entities = result;
    }
}
