/*
 * Checks that CloudText turns legacy colour codes into hex tags, maps null to an empty component,
 * and serializes click tags into JSON.
 */
package de.tordalor.core.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.kyori.adventure.text.Component;

import org.junit.jupiter.api.Test;

class CloudTextTest {

    @Test
    void legacyCodesBecomeHexTagsAndClickTagsReachTheJson() throws Exception {
        // Both & and § codes are converted, regardless of case: "&a" gives <#55ff55> and "§C"
        // gives <#ff5555>. "&l" and a lone trailing & are left as they are.
        assertEquals("<#55ff55>Hi <#ff5555>there &lbold &", CloudText.replaceColorCodes("&aHi §Cthere &lbold &"));
        assertEquals(Component.empty(), CloudText.parse(null));

        String json = CloudText.toJson("&aJoin <click:run_command:/server lobby>here</click>");
        assertTrue(json.contains("\"run_command\"") && json.contains("/server lobby") && json.contains("\"green\""), json);
        // the project's own serializer classes are loaded ahead of the relocated jar's copies
        String source = Class.forName("net.kyori.adventure.text.serializer.gson.ClickEventActionSerializer")
            .getProtectionDomain().getCodeSource().getLocation().getPath();
        // A code source ending in /classes/ means the class came from the build's class folder,
        // not from a jar.
        assertTrue(source.endsWith("/classes/"), source);
    }
}
