package com.ixtefen.test.web;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.ixtefen.sdk.android.Result;
import com.ixtefen.sdk.android.user.review.InAppReviewRequester;
import com.ixtefen.test.BridgeTest;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class InAppReviewTest extends BridgeTest {

    @Test
    public void reviewOpensTheStorePage() {
        List<Result<String>> results = new ArrayList<>();
        new InAppReviewRequester(host.game).requestInAppReview("", 1, results::add);
        host.pump();
        assertEquals(1, results.size());
        assertEquals("Success with ", results.get(0).unwrap());
    }
}
