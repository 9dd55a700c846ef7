/*
 * Fetches the announcement list for a guest session straight from the API. It then shows that list
 * in AnnouncementWebDialog and drives the dialog's page bridge the way the web page would,
 * checking that the shown and closed callbacks fire in that order.
 */
package com.ixtefen.test.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.google.gson.JsonParser;
import com.ixtefen.example.Host;
import com.ixtefen.example.Screen;
import com.ixtefen.sdk.android.Result;
import com.ixtefen.sdk.android.announcement.AnnouncementListCallback;
import com.ixtefen.sdk.android.announcement.api.AnnouncementApi;
import com.ixtefen.sdk.android.announcement.model.AnnouncementListData;
import com.ixtefen.sdk.android.announcement.ui.AnnouncementWebDialog;
import com.ixtefen.test.BridgeTest;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

public class AnnouncementTest extends BridgeTest {

    @Test
    public void listFromTheBackendShownInItsDialog() throws Exception {
        String token = JsonParser.parseString(loginAsGuest()).getAsJsonObject().get("accessToken").getAsString();
        // getNavigationAnnouncementList is a suspend function, so runBlocking supplies the
        // continuation and blocks this thread until the Result comes back; the unchecked cast
        // gives the result its list type.
        @SuppressWarnings("unchecked")
        Result<AnnouncementListData> result = (Result<AnnouncementListData>) BuildersKt.runBlocking(
                EmptyCoroutineContext.INSTANCE, (scope, continuation) -> AnnouncementApi.Companion
                        .getNavigationAnnouncementList(token, 1, "vn", "vi", "", continuation));
        // unwrap yields the data of a successful Result; the backend serves two announcements,
        // with Maintenance first.
        AnnouncementListData data = result.unwrap();
        assertEquals(2, data.getAnnouncements().size());
        assertEquals("Maintenance", data.getAnnouncements().get(0).getPayload().getTitle());

        List<String> events = new ArrayList<>();
        new AnnouncementWebDialog(host.game, data, new AnnouncementListCallback() {
            @Override
            public void onDialogShown() {
                events.add("shown");
            }

            @Override
            public void onDialogClosed() {
                events.add("closed");
            }
        }).show();
        Screen.loadPages();
        List<WebView> webViews = Screen.webViews();
        // The dialog's page is the newest web view, so the test takes the last one and checks that
        // it loaded the announcements URL.
        WebView page = webViews.get(webViews.size() - 1);
        assertEquals(Host.COMMON_HOST + "/web/announcements", page.getUrl());
        // The page reads the list, then closes its dialog.
        Screen.page("msdkAnnouncement", "getAnnouncementList", new String[]{"1", "onList"});
        // The list answer goes back to the page as script, so the announcement body text must
        // appear in the last evaluated JavaScript.
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("Season 2 starts this week."));
        Screen.page("msdkWebView", "close", new String[]{"2", "onClosed"});
        host.pump();
        assertEquals(List.of("shown", "closed"), events);
    }
}
