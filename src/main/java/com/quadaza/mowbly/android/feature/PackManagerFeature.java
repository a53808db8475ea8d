/*
 * Exposes pack-manager operations to page JavaScript as the "packmanager" feature. getPacks
 * returns the current packs and getUpdates asks the manager to update. The per-pack methods look
 * up a pack in the manager's collection by its id and space, then hand it to the matching install,
 * update, revoke or download operation. Those methods return an empty response, so outcomes are
 * not carried back in it; install, update and getUpdates run asynchronously while revoke and
 * download do not.
 */
package com.quadaza.mowbly.android.feature;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.feature.BaseFeature;
import com.quadaza.mowbly.feature.Response;
import com.quadaza.mowbly.pack.PackManager;

public class PackManagerFeature extends BaseFeature {
    public static final String NAME = "packmanager";

    public PackManagerFeature() {
        super(NAME);
    }

    @Method(args = {}, async = true)
    public Response getPacks() {
        Response response = new Response();
        // The result is the values view of the pack collection, not the keyed map itself.
        response.setResult(EnterpriseMowbly.getPackManager().getPacks().values());
        return response;
    }


    @Method(args = {}, async = true)
    public Response getUpdates() {
        EnterpriseMowbly.getPackManager().update();
        return new Response();
    }

    @Method(async = true, args = {
            @Argument(name = "packId", type = long.class),
            @Argument(name = "space", type = String.class)
    })
    public Response installPack(long packId, String space) {
        PackManager packManager = EnterpriseMowbly.getPackManager();
        // A pack is identified by the pair of id and space, and the same id may appear in more
        // than one space.
        packManager.install(packManager.getPacks().get(packId, space));
        return new Response();
    }

    @Method(async = true, args = {
            @Argument(name = "packId", type = long.class),
            @Argument(name = "space", type = String.class)
    })
    public Response updatePack(long packId, String space) {
        PackManager packManager = EnterpriseMowbly.getPackManager();
        packManager.update(packManager.getPacks().get(packId, space));
        return new Response();
    }

    @Method(async = false, args = {
            @Argument(name = "packId", type = long.class),
            @Argument(name = "space", type = String.class)
    })
    public Response revokePack(long packId, String space) {
        PackManager packManager = EnterpriseMowbly.getPackManager();
        packManager.revoke(packManager.getPacks().get(packId, space));
        return new Response();
    }

    @Method(async = false, args = {
            @Argument(name = "packId", type = long.class),
            @Argument(name = "space", type = String.class)
    })
    public Response downloadPack(long packId, String space) {
        PackManager packManager = EnterpriseMowbly.getPackManager();
        packManager.download(packManager.getPacks().get(packId, space));
        return new Response();
    }
}
