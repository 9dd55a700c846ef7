package com.ixtefen.test.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixtefen.example.PlayServices;
import com.ixtefen.gmsdkunity.features.PushDelegate;

import org.junit.Test;

public class PushTopicTest extends PushBridgeTest {

    /** The token and the topic calls go through the Firebase library to Play services. */
    @Test
    public void tokenAndTopicsGoThroughPlayServices() {
        // Platform 1 is the Firebase push; the icons are left null because this test shows
        // nothing.
        PushDelegate.setPushConfig(1, null, null);
        PushDelegate.getCurrentRegistrationToken();
        String token = unity("OnGetCurrentRegistrationToken").get("token").getAsString();
        assertFalse(token.isEmpty());

        PushDelegate.subscribeTopic("guild_42");
        assertEquals("Success", unity("OnSubscribeTopicCallback").get("message").getAsString());
        // The topic is looked up under the token just returned, so it shows the subscription
        // reached Play services for this device.
        assertTrue(PlayServices.topics(token).contains("guild_42"));

        PushDelegate.unSubscribeTopic("guild_42");
        assertEquals("Success", unity("OnUnSubscribeTopicCallback").get("message").getAsString());
        assertFalse(PlayServices.topics(token).contains("guild_42"));
    }

    /** Topics are Firebase's: with the BeePost platform they are refused. */
    @Test
    public void beePostPlatformRefusesTopics() {
        PushDelegate.setPushConfig(2, null, null);
        PushDelegate.subscribeTopic("guild_42");
        // 1001 is returned for both calls, and no subscription is attempted on this platform.
        assertEquals(1001, unity("OnSubscribeTopicCallback").get("resultCode").getAsInt());
        PushDelegate.unSubscribeTopic("guild_42");
        assertEquals(1001, unity("OnUnSubscribeTopicCallback").get("resultCode").getAsInt());
    }
}
