/*
 * Loads one user by guid from the API and stores it, parsed by InternalUser.fromJson, in user.
 */
package im.getsocial.sdk.core.operations;

import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.resources.entities.InternalUser;

public class GetUser extends OperationBase {
    public String guid;
    public InternalUser user;

    @Override
    protected void execute() throws Exception {
        user = InternalUser.fromJson(request("GET", "/users/" + guid, null));
    }
}
