/*
 * Requests an in-app review twice through InAppReviewRequester and checks both results.
 */
package com.ixtefen.test.web;

import static org.junit.Assert.assertEquals;

import com.ixtefen.sdk.android.Result;
import com.ixtefen.sdk.android.user.review.InAppReviewRequester;
import com.ixtefen.test.BridgeTest;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class InAppReviewTest extends BridgeTest {

    @Test
    public void reviewPopupNeedsThePlayStoreTheStorePageDoesNot() {
        List<Result<String>> results = new ArrayList<>();
        InAppReviewRequester requester = new InAppReviewRequester(host.game);
        // With 0 as the second argument the result arrives asynchronously, so the loop settles in
        // 20 ms steps for up to 10 seconds; the result is an error with code 1000.
        requester.requestInAppReview("", 0, results::add);
        long end = System.currentTimeMillis() + 10_000;
        while (results.isEmpty() && System.currentTimeMillis() < end) host.settle(20);
        assertEquals(1000, results.get(0).getErrorInfo().getCode());

        // With 1 a single pump is enough, and the result unwraps to the text Success with followed
        // by a space.
        requester.requestInAppReview("", 1, results::add);
        host.pump();
        assertEquals("Success with ", results.get(1).unwrap());
    }
}
