// Stand-in for the valsafen video player SDK (not served by any registry; see README): the player's
// script side (a web view in the SDK).
package com.valsafen.android.internal.util;

import com.valsafen.android.api.event.player.BasicEvent;
import com.valsafen.android.api.event.player.PlayerEventTypes;
import com.valsafen.android.internal.player.InternalPlayer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Java objects exposed to the player's scripts by name, and the scripts run, in order. An ad
 * start or the resumption of content reported to the IMA event handler becomes the player's
 * AD_BEGIN / AD_END event, as the player's script makes it.
 */
public class JavaScript {
    private final InternalPlayer player;
    private final Map<String, Object> interfaces = new LinkedHashMap<>();
    private final List<String> scripts = new ArrayList<>();

    public JavaScript(InternalPlayer player) { this.player = player; }

    public void addJavascriptInterface(Object object, String name) { interfaces.put(name, object); }

    public Object getInterface(String name) { return interfaces.get(name); }

    public void execute(String script) {
        scripts.add(script);
        if (script.startsWith("imaAndroidEventHandler.onAdEvent('start'")) {
            player.dispatch(PlayerEventTypes.AD_BEGIN, new BasicEvent(PlayerEventTypes.AD_BEGIN, player.getCurrentTime()));
        } else if (script.startsWith("imaAndroidEventHandler.onAdEvent('contentResumeRequested'")) {
            player.dispatch(PlayerEventTypes.AD_END, new BasicEvent(PlayerEventTypes.AD_END, player.getCurrentTime()));
        }
    }

    public List<String> getScripts() { return scripts; }
}
