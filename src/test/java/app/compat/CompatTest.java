/*
 * Exercises the compat helpers the way their callers use them: route-set resolution, HTTP response
 * dispatch by status code, emoji-aware deletion around the cursor, and reflective construction.
 * Each test builds a MultiTypeHolder with a leading 0 plus whatever the case needs: nothing, a
 * ResponseCallback, or a Constructor. Results are checked through the holder's own outputs,
 * through a Recorder that logs callbacks in order, or through the edited text.
 */
package app.compat;

import static org.junit.Assert.*;

import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import routing.IpRange;

/** The app/compat calls, made as their callers make them. */
@RunWith(RobolectricTestRunner.class)
public class CompatTest {

    static IpRange range(String address, int prefix, boolean included) throws Exception {
        // getByName on an IP literal only parses it, so building a range needs no network.
        return new IpRange(InetAddress.getByName(address), prefix, included);
    }

    /** 10/8 in, 10.1/16 out, 10.1.2/24 in again: the included set is 10/8 minus 10.1/16 plus 10.1.2/24. */
    @Test
    public void nestedRoutesResolveToIncludedRanges() throws Exception {
        MultiTypeHolder routes = new MultiTypeHolder(0);
        // The unchecked cast holds only while a holder built with just 0 keeps its target as a
        // TreeSet of IpRange.
        TreeSet<IpRange> set = (TreeSet<IpRange>) routes.target;
        set.add(range("10.0.0.0", 8, true));
        set.add(range("10.1.0.0", 16, false));
        set.add(range("10.1.2.0", 24, true));
        // The excluded /16 splits 10/8 into the sibling halves left at each step: 10.128/9,
        // 10.64/10, and so on down to 10.2/15 and 10.0/16. The included 10.1.2/24 is then added
        // back, and the list comes out sorted by address.
        assertEquals("[10.0.0.0/16, 10.1.2.0/24, 10.2.0.0/15, 10.4.0.0/14, 10.8.0.0/13, 10.16.0.0/12, "
                + "10.32.0.0/11, 10.64.0.0/10, 10.128.0.0/9]", routes.getIncludedRanges().toString());
        // Excluded ranges come back as they were added, not split.
        assertEquals("[10.1.0.0/16]", routes.getRanges(false).toString());
    }

    static class Recorder implements com.velnerix.parsvpnpublic.ResponseCallback {
        /**
         * Holds each callback's argument in call order, so a test can check which callback fired
         * and how often.
         */
        final List<Object> calls = new ArrayList<>();
        public void onSuccess(JSONObject response) { calls.add(response); }
        public void onFailure(Exception e) { calls.add(e); }
        public void onStatus(String message) { calls.add(message); }
    }

    static http.HttpResponse response(int code, byte[] body) {
        // The declared charset is always utf-8, so any other decoding a test sees must come from
        // the body itself.
        return new http.HttpResponse(code, "msg", new http.SourceBody("text/plain; charset=utf-8",
                new bytes.ByteSource(new ByteArrayInputStream(body))));
    }

    /** A 2xx body (its BOM winning over the declared charset) goes to onStatus; a 404 to onFailure. */
    @Test
    public void httpCallbackRoutesByStatusCode() throws Exception {
        Recorder ok = new Recorder();
        byte[] bom = {(byte) 0xFF, (byte) 0xFE};
        byte[] text = "héllo".getBytes(StandardCharsets.UTF_16LE);
        byte[] body = new byte[bom.length + text.length];
        System.arraycopy(bom, 0, body, 0, 2);
        // The body is the FF FE byte order mark followed by UTF-16LE text. Decoding "héllo"
        // correctly therefore shows that the mark overrode the declared utf-8.
        System.arraycopy(text, 0, body, 2, text.length);
        // 204 is in the 2xx range, and its decoded text reaches onStatus rather than onSuccess.
        new MultiTypeHolder(0, ok).onHttpResponse(response(204, body));
        assertEquals(List.of("héllo"), ok.calls);

        Recorder missing = new Recorder();
        new MultiTypeHolder(0, missing).onHttpResponse(response(404, "not found".getBytes()));
        assertEquals(1, missing.calls.size());
        assertTrue(missing.calls.get(0) instanceof IOException);
        // The failure arrives once, as an IOException whose text carries the status code.
        assertTrue(missing.calls.get(0).toString().contains("404"));
    }

    /** Deleting one code point inside an emoji span removes the whole glyph; no span or a broken pair deletes nothing. */
    @Test
    public void deleteSurroundingCodePointsRemovesWholeEmoji() {
        // The connection is built with fullEditor true over a bare View, and only serves as the
        // argument the helper expects.
        BaseInputConnection ic = new BaseInputConnection(new View(RuntimeEnvironment.getApplication()), true);
        // "a" + thumbs up + skin tone (two surrogate pairs, one glyph) + "b", cursor after the glyph
        SpannableStringBuilder text = new SpannableStringBuilder("a\uD83D\uDC4D\uD83C\uDFFDb");
        // Index 0 is 'a', indices 1-2 and 3-4 are the two surrogate pairs, and 5 is 'b'. The span
        // 1..5 covers both pairs, and the cursor at 5 sits just after it.
        text.setSpan(new emoji.EmojiGlyphSpan(), 1, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        Selection.setSelection(text, 5);
        // Asking for one code point before the cursor removes all four chars under the span.
        assertTrue(CompatDelegate.deleteSurroundingCodePoints(ic, text, 1, 0, true));
        assertEquals("ab", text.toString());

        SpannableStringBuilder plain = new SpannableStringBuilder("a\uD83D\uDE00b");
        Selection.setSelection(plain, 3);
        // Without a span, the helper returns false and leaves the emoji in place.
        assertFalse(CompatDelegate.deleteSurroundingCodePoints(ic, plain, 1, 0, true));
        assertEquals("a\uD83D\uDE00b", plain.toString());

        SpannableStringBuilder broken = new SpannableStringBuilder("a\uDE00b");
        broken.setSpan(new emoji.EmojiGlyphSpan(), 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        Selection.setSelection(broken, 2);
        // A lone low surrogate under a span is not deleted either.
        assertFalse(CompatDelegate.deleteSurroundingCodePoints(ic, broken, 1, 0, true));
        assertEquals("a\uDE00b", broken.toString());
    }

    public static class Throwing {
        public Throwing() { throw new IllegalStateException("ctor failed"); }
    }

    /** construct() builds through the constructor and rethrows a constructor's own exception unwrapped as the cause. */
    @Test
    public void constructRethrowsConstructorFailure() throws Exception {
        // Uses the public no-arg constructor, so the built list is empty.
        assertEquals(new ArrayList<>(), new MultiTypeHolder(0, ArrayList.class.getConstructor()).construct());
        try {
            new MultiTypeHolder(0, Throwing.class.getConstructor()).construct();
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("Failed to invoke constructor"));
            // The cause is the constructor's own exception, not the reflective
            // InvocationTargetException around it.
            assertTrue(e.getCause() instanceof IllegalStateException);
            assertEquals("ctor failed", e.getCause().getMessage());
        }
    }
}
