/*
 * Checks the JSON client's caching, error and cookie handling. get keeps a copy that cached
 * returns, while getUncached does not. A status outside 2xx becomes an ApiException with the
 * status and the server's message, and nothing is cached. The session cookie set by a post is seen
 * by new client instances and can be replaced from a header.
 */
package com.lorderix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class StudentApiTest extends PortalTestSupport {
    @Test
    public void getStoresTheCachedCopyAndGetUncachedDoesNot() throws Exception {
        StudentApi api = new StudentApi(context);
        // Null before any get means this test starts with no stored copy; getUncached then
        // succeeds yet still leaves it null.
        assertNull(api.cached("materials/adverts"));
        assertTrue(api.getUncached("materials/adverts").optBoolean("success"));
        assertNull(api.cached("materials/adverts"));
        JSONObject live = api.get("materials/adverts");
        // Comparing toString output checks that the cached copy has the same content as the live
        // answer, not that it is the same object.
        assertEquals(live.toString(), api.cached("materials/adverts").toString());
    }

    @Test
    public void aStatusOutside2xxThrowsApiExceptionWithTheServersMessage() throws Exception {
        StudentApi api = new StudentApi(context);
        try {
            // No sign-in happened in this test, so this page, which needs a session, must fail
            // with 401.
            api.get("profile/pages?page=subscription");
            fail("a page that needs a session answered without one");
        } catch (StudentApi.ApiException error) {
            assertEquals(401, error.statusCode);
            assertEquals("Please sign in first.", error.getMessage());
        }
        assertNull("failures are not cached", api.cached("profile/pages?page=subscription"));
    }

    @Test
    public void postSignsInAndTheSessionCookieTravelsBothWays() throws Exception {
        StudentApi api = new StudentApi(context);
        JSONObject answer = api.post("auth/login",
                new JSONObject().put("username", "amina").put("password", "amina-pass"));
        assertTrue(answer.optBoolean("success"));
        String cookies = api.cookiesForTrustedPages();
        assertTrue(cookies, cookies.startsWith("PORTALSESSID="));
        // A fresh StudentApi reads the referral code, so the test expects the session cookie to be
        // kept per context rather than per instance.
        assertEquals("AMINA25", new StudentApi(context).get("referral").getString("referral_code"));

        // Replacing the cookies through another instance changes what api sends, which the next
        // get shows by failing with 401 under the forged session.
        new StudentApi(context).replaceCookiesFromHeader("PORTALSESSID=forged; theme=dark");
        assertEquals("PORTALSESSID=forged; theme=dark", api.cookiesForTrustedPages());
        try {
            api.get("referral");
            fail("a forged session was accepted");
        } catch (StudentApi.ApiException error) {
            assertEquals(401, error.statusCode);
        }
        try {
            // A null header must throw IOException and leave the stored cookies in place, as the
            // catch block checks.
            api.replaceCookiesFromHeader(null);
            fail("an empty header replaced the session");
        } catch (IOException expected) {
            assertFalse(api.cookiesForTrustedPages().isEmpty());
        }
    }
}
