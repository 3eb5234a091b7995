/*
 * Posts two bridge calls in one run and expects each plugin's answer in order: PartnerWebView
 * rejects a blank URL, and Bluetooth resolves connect.
 */
package com.velrodor.bridgewallet;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class MainActivityTest extends Page {
    @Test
    public void callsPostedThroughTheBridgeReachEachPlugin() throws Exception {
        assertEquals(List.of("open rejected: url is required", "connect"), run(
                "{plugin:'PartnerWebView',method:'open',options:{url:' '}}",
                "{plugin:'Bluetooth',method:'connect'}"));
    }
}
