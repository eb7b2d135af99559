/*
 * Exercises app helpers under Robolectric, with no server involved. It covers toggling pinned
 * rooms and the pin order that results, reading a stored pin order with a fallback to an older
 * unordered set, ordering and filtering share targets, and picking a MIME type.
 */
package cn.fenritec.jianqiao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PinOrderTest {

    /**
     * Only the token and name are set, which is all the share-target filter reads in these cases.
     */
    private static Models.RoomInfo room(String token, String name) {
        Models.RoomInfo r = new Models.RoomInfo();
        r.token = token;
        r.name = name;
        return r;
    }

    @Test
    public void togglePinnedRoomKeepsPinOrderAndUnpins() {
        Context ctx = RuntimeEnvironment.getApplication();
        // A newly pinned token returns true, and each new pin is appended after the existing ones.
        assertTrue(ApiClient.togglePinnedRoom(ctx, "b"));
        // The surrounding spaces are trimmed, so the token is stored as "a", as the order check
        // below shows.
        assertTrue(ApiClient.togglePinnedRoom(ctx, " a "));
        // A token that is blank after trimming returns false and does not change the order.
        assertFalse(ApiClient.togglePinnedRoom(ctx, "  "));
        assertEquals(Arrays.asList("b", "a"), ApiClient.getPinnedRoomOrder(ctx));
        // Toggling a token that is already pinned returns false and removes only that token.
        assertFalse(ApiClient.togglePinnedRoom(ctx, "b"));
        assertEquals(Arrays.asList("a"), ApiClient.getPinnedRoomOrder(ctx));
    }

    @Test
    public void legacySetIsReadWhenNoOrderedJsonAndBadJsonFallsBack() {
        assertEquals(Arrays.asList("x", "y"),
                RoomListSortHelper.deserializePinOrderJson("", new HashSet<>(Arrays.asList("y", "x"))));
        assertEquals(Arrays.asList("y"),
                RoomListSortHelper.deserializePinOrderJson("not json", new HashSet<>(Arrays.asList("y"))));
        // A null legacy set is accepted, duplicates keep their first position, and blank entries
        // are dropped.
        assertEquals(Arrays.asList("q", "p"),
                RoomListSortHelper.deserializePinOrderJson("[\"q\",\"p\",\"q\",\" \"]", null));
    }

    @Test
    public void shareTargetsPutPinnedFirstAndFilterByQuery() {
        List<Models.RoomInfo> rooms = new ArrayList<>(Arrays.asList(
                room("r1", "Alpha"), room("r2", "Beta"), room("r3", "Gamma"), null));
        // Pinned rooms come first in pin-list order, and unpinned rooms follow.
        List<Models.RoomInfo> out = IncomingShareHelper.filterTargetRooms(rooms, Arrays.asList("r3", "r2"), null);
        assertEquals("r3", out.get(0).token);
        assertEquals("r2", out.get(1).token);
        assertEquals("r1", out.get(2).token);
        assertEquals(3, out.size());
        // The query is trimmed and matched regardless of case ("bet" finds "Beta"), and pinned
        // rooms that don't match are left out.
        out = IncomingShareHelper.filterTargetRooms(rooms, Arrays.asList("r3"), " bet ");
        assertEquals(1, out.size());
        assertEquals("r2", out.get(0).token);
    }

    @Test
    public void mimeComesFromExtensionThenHintThenOctetStream() {
        assertEquals("image/png", AppState.resolveMimeType("a.PNG", null));
        Models.ChatMessage m = new Models.ChatMessage();
        m.attachmentName = "x.bin";
        m.attachmentMime = "image/gif";
        // The stored MIME hint makes this an image even though the ".bin" name suggests otherwise.
        assertTrue(m.isImageAttachment());
        // With no extension, the wildcard hint is not used and the result falls back to
        // octet-stream.
        assertEquals("application/octet-stream", AppState.resolveMimeType("noext", "*/*"));
    }
}
