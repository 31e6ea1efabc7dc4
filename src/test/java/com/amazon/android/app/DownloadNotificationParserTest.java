/*
 * Feeds an Intent for each of the four download actions into a DownloadNotificationParser. A
 * Mockito mock of IDownloadCallback verifies that each reaches its matching method with the extras
 * it carried. Then the test checks the inputs that must not reach a callback. An unknown action
 * throws IllegalArgumentException. A null intent, an intent with no action and completed-action
 * intents that lack extras all return without calling the handler. The final
 * verifyNoMoreInteractions makes the four verified calls the only ones the handler received.
 */
package com.amazon.android.app;

import static com.amazon.android.app.IAmazonDownloadManager.COMPLETION_EXTRAS;
import static com.amazon.android.app.IAmazonDownloadManager.EXTRA_APP_SPECIFIC_ID;
import static com.amazon.android.app.IAmazonDownloadManager.EXTRA_DEST_URI;
import static com.amazon.android.app.IAmazonDownloadManager.EXTRA_DOWNLOAD_ID;
import static com.amazon.android.app.IAmazonDownloadManager.EXTRA_HEADER_MAP;
import static com.amazon.android.app.IAmazonDownloadManager.EXTRA_STATUS;
import static com.amazon.android.app.IAmazonDownloadManager.EXTRA_TIMESTAMP;
import static com.amazon.android.app.IAmazonDownloadManager.RESTART_EXTRAS;
import static org.junit.Assert.assertThrows;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class DownloadNotificationParserTest {

    /**
     * A Bundle with one known "key" entry lets the callbacks' Bundle arguments be matched by
     * content through argThat rather than by identity.
     */
    private static Bundle bundle(String value) {
        Bundle bundle = new Bundle();
        bundle.putString("key", value);
        return bundle;
    }

    @Test
    public void eachBroadcastReachesItsCallbackWithItsExtras() {
        Context context = RuntimeEnvironment.getApplication();
        // The mock records every callback call, so both the expected calls and the absence of any
        // others can be verified.
        IAmazonDownloadManager.IDownloadCallback handler = mock(IAmazonDownloadManager.IDownloadCallback.class);
        DownloadNotificationParser parser = new DownloadNotificationParser(handler);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/zip");

        parser.parse(context, new Intent(IAmazonDownloadManager.AMZ_DOWNLOAD_COMPLETED_ACTION)
                .putExtra(EXTRA_DOWNLOAD_ID, 7L).putExtra(EXTRA_APP_SPECIFIC_ID, "pkg_7")
                .putExtra(EXTRA_STATUS, IAmazonDownloadManager.STATUS_SUCCESSFUL)
                .putExtra(EXTRA_DEST_URI, "file:///pkg_7").putExtra(EXTRA_TIMESTAMP, 70L)
                .putExtra(COMPLETION_EXTRAS, bundle("done")));
        parser.parse(context, new Intent(IAmazonDownloadManager.AMZ_DOWNLOAD_HEADERS_READY_ACTION)
                .putExtra(EXTRA_DOWNLOAD_ID, 8L).putExtra(EXTRA_HEADER_MAP, headers));
        parser.parse(context, new Intent(IAmazonDownloadManager.AMZ_DOWNLOAD_STATUS_UPDATE_ACTION)
                .putExtra(EXTRA_DOWNLOAD_ID, 9L).putExtra(EXTRA_APP_SPECIFIC_ID, "pkg_9")
                .putExtra(EXTRA_STATUS, IAmazonDownloadManager.STATUS_RUNNING)
                .putExtra(EXTRA_DEST_URI, "file:///pkg_9").putExtra(EXTRA_TIMESTAMP, 90L));
        parser.parse(context, new Intent(IAmazonDownloadManager.AMZ_DOWNLOAD_RESTART_ACTION)
                .putExtra(EXTRA_DOWNLOAD_ID, 10L).putExtra(EXTRA_APP_SPECIFIC_ID, "pkg_10")
                .putExtra(EXTRA_TIMESTAMP, 100L).putExtra(RESTART_EXTRAS, bundle("again")));

        // The status reaches the callback as an object, so it is matched through
        // getTranslatedStatus instead of the raw int extra.
        verify(handler).onDownloadComplete(eq(7L), eq("pkg_7"),
                argThat(s -> s.getTranslatedStatus() == IAmazonDownloadManager.STATUS_SUCCESSFUL),
                eq("file:///pkg_7"), eq(70L), argThat(b -> "done".equals(b.getString("key"))));
        // The headers intent carries no app-specific id, and the expected second argument is null.
        verify(handler).onHeadersAvailable(8L, null, headers);
        verify(handler).onStatusUpdate(eq(9L), eq("pkg_9"),
                argThat(s -> s.getTranslatedStatus() == IAmazonDownloadManager.STATUS_RUNNING),
                eq("file:///pkg_9"), eq(90L));
        verify(handler).onRestart(eq(10L), eq("pkg_10"), eq(100L), argThat(b -> "again".equals(b.getString("key"))));

        // Only the unknown action throws; the null and action-less intents below must return
        // quietly.
        assertThrows(IllegalArgumentException.class, () -> parser.parse(context, new Intent("other.ACTION")));
        parser.parse(context, null);
        parser.parse(context, new Intent());
        // A broadcast with no extras, or without one it needs, reaches no callback.
        parser.parse(context, new Intent(IAmazonDownloadManager.AMZ_DOWNLOAD_COMPLETED_ACTION));
        // This intent carries only the download id, without the status, URI or timestamp extras of
        // the full completed intent above.
        parser.parse(context, new Intent(IAmazonDownloadManager.AMZ_DOWNLOAD_COMPLETED_ACTION)
                .putExtra(EXTRA_DOWNLOAD_ID, 11L));
        // Fails if any of the rejected intents above reached the handler.
        verifyNoMoreInteractions(handler);
    }
}
