/*
 * Wraps the AppUserMob that the getUser endpoint returns.
 */
package net.norrelia.app.rest.dto;

import net.norrelia.app.pojo.AppUserMob;

public class AppUserMobResponse {
    private AppUserMob appUserMob;

    public AppUserMob getAppUserMob() {
        return appUserMob;
    }
}
