/*
 * Checks under Robolectric how SnappiiApiExceptionHelper turns an error reply's XML body and
 * status into a SnappiiApiException. The code, the message and any extra child elements are read
 * out. Known codes map to their error kind and the app's own text, while unknown codes keep the
 * server's message.
 */
package com.solrafen.snappii.network.exceptions;

import static com.solrafen.snappii.network.exceptions.SnappiiApiExceptionHelper.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.SAXException;

@RunWith(RobolectricTestRunner.class)
public class SnappiiApiExceptionHelperTest {
    @Test
    public void listedCodeGetsTheAppsText() throws Exception {
        SnappiiApiException e = fromResponse("<error>\n  <code>22</code>\n  <message>Off</message>\n  <app>7</app>\n</error>", 403);
        assertEquals(22, e.getSnappiiCode());
        assertEquals(SnappiiApiErrorCode.APP_IS_DISABLED, e.getSnappiiApiErrorCode());
        assertEquals("Off", e.getMessage());
        assertEquals("7", e.getExtendedNodes().get("app"));
        assertEquals("This app is disabled.", getLocalizedMessageError(e));
        assertTrue(isAppDisabledException(e));
        assertFalse(isUserDisabledException(e));
        // A body holding only a code is enough for the user-disabled check.
        assertTrue(isUserDisabledException(fromResponse("<error><code>21</code></error>", 403)));
    }

    @Test
    public void unlistedCodeKeepsTheServersText() throws Exception {
        SnappiiApiException e = fromResponse("<error><code>5</code><message>Busy</message></error>", 503);
        assertEquals(SnappiiApiErrorCode.UNKNOWN_ERROR, e.getSnappiiApiErrorCode());
        assertEquals("Busy", getLocalizedMessageError(e));
        assertFalse(isAppDisabledException(e));
    }

    @Test(expected = SAXException.class)
    public void bodyThatIsNotXmlThrows() throws Exception {
        // A plain-text body, such as a gateway's, fails in the XML parser instead of becoming an
        // exception object.
        fromResponse("Bad Gateway", 502);
    }
}
