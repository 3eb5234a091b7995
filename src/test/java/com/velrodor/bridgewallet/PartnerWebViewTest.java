/*
 * Exercises the partner payment panel through Page. Each test registers listeners for the five
 * panel events, opens the panel, and plays page, clock and dismiss steps, then checks the events
 * the page receives and the view state left in the activity. OPEN is left unclosed so each test
 * appends its own options and closing braces. Clock steps add up within a test: 7900 ms followed
 * by 100 ms reaches the 8000 ms mark.
 */
package com.velrodor.bridgewallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class PartnerWebViewTest extends Page {
    private static final String OPEN = "{plugin:'PartnerWebView',method:'open',options:{url:'https://partner.test/pay'";

    @Before
    public void listen() throws Exception {
        // JUnit runs the superclass's @Before first, so this runs after Page.startApp and these
        // five addListener calls take callback ids 1 to 5.
        listen("PartnerWebView", "visible", "navigation", "paymentStatus", "loadFailed", "closed");
    }

    private ViewGroup root() {
        // This is the container holding Capacitor's WebView. The CoordinatorLayout params and the
        // unchanged child count checked below show that the panel is laid out in it.
        return (ViewGroup) host.bridge().getWebView().getParent();
    }

    @Test
    public void openLaysThePanelOverTheBottomAndASecondOpenReplacesIt() throws Exception {
        assertEquals(List.of("open {\"opened\":true}"), run(OPEN + ",heightRatio:0.5}}"));
        assertTrue(root() instanceof CoordinatorLayout);
        int children = root().getChildCount();
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) host.partnerPanel().getLayoutParams();
        // Before a layout pass the root can report height 0, so the expected height falls back to
        // the screen height. With 1920 px and heightRatio 0.5, params.height must be 960.
        int parentHeight = root().getHeight() > 0 ? root().getHeight() : host.activity().getResources().getDisplayMetrics().heightPixels;
        assertEquals(Math.round(parentHeight * 0.5), params.height);
        assertEquals(Gravity.BOTTOM, params.gravity);
        // The panel is opened but not yet shown; it stays INVISIBLE until a visible event, which
        // the next test covers.
        assertEquals(View.INVISIBLE, host.partnerPanel().getVisibility());

        assertEquals(List.of("open {\"opened\":true}"), run(OPEN + ",heightRatio:1.0}}"));
        // A second open swaps the panel rather than adding another one, and heightRatio 1.0 maps
        // to MATCH_PARENT instead of a pixel count.
        assertEquals(children, root().getChildCount());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, host.partnerPanel().getLayoutParams().height);
        // Options with no url key are rejected with the same message as a blank url.
        assertEquals(List.of("open rejected: url is required"), run("{plugin:'PartnerWebView',method:'open',options:{}}"));
    }

    @Test
    public void thePanelBecomesVisibleOnceAtProgressCommitOrTimeout() throws Exception {
        run(OPEN + "}}");
        // Progress 69 is below the threshold and 70 shows the panel. The later commit and 9000 ms
        // of clock add nothing, because visible fires only once per open.
        assertEquals(List.of(), run("{host:'page',progress:69}"));
        assertEquals(List.of("visible {\"reason\":\"progress\",\"url\":\"https://partner.test/pay\"}"),
                run("{host:'page',progress:70}", "{host:'page',commit:true}", "{host:'clock',ms:9000}"));
        assertEquals(View.VISIBLE, host.partnerPanel().getVisibility());

        run(OPEN + "}}");
        // Reopening resets this, and a commit alone now shows the panel with reason commit.
        assertEquals(List.of("visible {\"reason\":\"commit\",\"url\":\"https://partner.test/pay\"}"), run("{host:'page',commit:true}"));

        run(OPEN + "}}");
        // With neither progress nor commit, the timeout fires once 8000 ms have passed since open:
        // 7900 is not enough, and 7900 plus 100 is.
        assertEquals(List.of(), run("{host:'clock',ms:7900}"));
        assertEquals(List.of("visible {\"reason\":\"timeout\",\"url\":\"https://partner.test/pay\"}"), run("{host:'clock',ms:100}"));
    }

    @Test
    public void urlRulesCloseOpenOutsideOrReportNavigation() throws Exception {
        // Each substring rule closes the panel with its own reason. The links below each contain
        // two of the substrings to show which rule wins.
        String rules = ",successUrlSubstring:'/ok',cancelUrlSubstring:'/cancel',closeUrlSubstring:'/done'";
        run(OPEN + rules + "}}");
        // The link matches both /cancel and /ok and is reported as success, so success is checked
        // before cancel.
        assertEquals(List.of("closed {\"reason\":\"success\",\"url\":\"https://p.test/cancel/ok\"}"),
                run("{host:'page',link:'https://p.test/cancel/ok'}"));
        run(OPEN + rules + "}}");
        // /done/cancel gives cancel, so cancel outranks the close rule. legacy:true routes the
        // link through the deprecated String overload of shouldOverrideUrlLoading, which gets the
        // same result.
        assertEquals(List.of("closed {\"reason\":\"cancel\",\"url\":\"https://p.test/done/cancel\"}"),
                run("{host:'page',link:'https://p.test/done/cancel',legacy:true}"));
        run(OPEN + rules + "}}");
        // The close substring on its own gives reason completed.
        assertEquals(List.of("closed {\"reason\":\"completed\",\"url\":\"https://p.test/done\"}"),
                run("{host:'page',link:'https://p.test/done'}"));

        run(OPEN + "}}");
        // With no rules, an https link stays in the panel and a non-web scheme goes to another app
        // through ACTION_VIEW. Both happen silently, since emitNavigationEvents was not set.
        assertEquals(List.of(), run("{host:'page',link:'https://p.test/next'}", "{host:'page',link:'bank://pay'}"));
        Intent intent = shadowOf(host.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("bank://pay", intent.getDataString());

        assertEquals(List.of("navigation {\"type\":\"pageStarted\",\"url\":\"https://partner.test/pay\"}"),
                run(OPEN + ",emitNavigationEvents:true}}").subList(1, 2));
        assertEquals(List.of("navigation {\"type\":\"externalApp\",\"url\":\"bank://pay\"}"),
                run("{host:'page',link:'bank://pay'}"));
        // A link to a local file is blocked too; Android refuses to hand a file:// Uri to another app.
        assertEquals(List.of("navigation {\"type\":\"externalApp\",\"url\":\"file:///sdcard/receipt.pdf\"}"),
                run("{host:'page',link:'file:///sdcard/receipt.pdf'}"));
    }

    @Test
    public void theDismissHeaderClosesWithTheCurrentUrl() throws Exception {
        // dismissButtonText adds a header whose dismiss step closes the panel with the page's
        // current URL, here the followed step2 link rather than the opened one.
        run(OPEN + ",dismissButtonText:'Back'}}", "{host:'page',link:'https://p.test/step2'}");
        assertEquals(List.of("closed {\"reason\":\"dismiss\",\"url\":\"https://p.test/step2\"}"), run("{host:'dismiss'}"));
    }

    @Test
    public void aResultPageReportsItsPaymentStatusAndCloses() throws Exception {
        String result = "{host:'page',link:'https://p.test/checkout/result'}";
        // The result URL is followed and committed, and 700 ms pass before the page sets any
        // status.
        run(OPEN + "}}", result, "{host:'page',commit:true}", "{host:'clock',ms:700}");
        // Found at the next poll, about 1.1 s after the commit; the panel closes 3 s later.
        assertEquals(List.of(), run("{host:'page',script:\"window.SERVER_PARAMS={checkout:{paymentStatus:'PAID'}}\"}", "{host:'clock',ms:1000}"));
        // The panel's second child is an overlay, shown once the status is found while the panel
        // is still open.
        View overlay = host.partnerPanel().getChildAt(1);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(List.of(), run("{host:'clock',ms:2000}"));
        // paymentStatus comes before closed, and the close carries reason result with the result
        // page's URL.
        assertEquals(List.of("paymentStatus {\"paymentStatus\":\"PAID\",\"url\":\"https://p.test/checkout/result\"}",
                "closed {\"reason\":\"result\",\"url\":\"https://p.test/checkout/result\"}"), run("{host:'clock',ms:1000}"));

        // A page whose script throws is polled like one without a status, and polling gives up.
        run(OPEN + "}}", result, "{host:'page',script:\"Object.defineProperty(window,'SERVER_PARAMS',{configurable:true,get:function(){throw new Error('x')}})\"}",
                "{host:'page',commit:true}", "{host:'clock',ms:3000}");
        // configurable:true lets this delete remove the throwing getter so a real status can be
        // set. The silence over the next 5000 ms therefore shows that polling had already stopped,
        // not that reads still throw.
        assertEquals(List.of(), run("{host:'page',script:\"delete window.SERVER_PARAMS; window.SERVER_PARAMS={checkout:{paymentStatus:'PAID'}}\"}",
                "{host:'clock',ms:5000}"));
    }

    @Test
    public void aMainFrameLoadFailureClosesOnceAndSubresourceErrorsAreIgnored() throws Exception {
        run(OPEN + "}}");
        // Failures on subresources (mainFrame:false) are ignored, whether HTTP or network errors.
        assertEquals(List.of(), run("{host:'page',httpError:404,reason:'Not Found',mainFrame:false}", "{host:'page',error:'net::ERR_FAILED',mainFrame:false}"));
        // A main-frame HTTP error reports loadFailed with statusCode and description, then closes
        // with reason error. Steps without mainFrame count as main frame.
        assertEquals(List.of("loadFailed {\"statusCode\":500,\"description\":\"Server Error\",\"url\":\"https://partner.test/pay\"}",
                "closed {\"reason\":\"error\",\"url\":\"https://partner.test/pay\"}"),
                run("{host:'page',httpError:500,reason:'Server Error'}"));
        run(OPEN + "}}");
        // A network error carries no status code, so loadFailed has only a description and the
        // url.
        assertEquals(List.of("loadFailed {\"description\":\"net::ERR_NAME_NOT_RESOLVED\",\"url\":\"https://partner.test/pay\"}",
                "closed {\"reason\":\"error\",\"url\":\"https://partner.test/pay\"}"),
                run("{host:'page',error:'net::ERR_NAME_NOT_RESOLVED'}"));
    }

    @Test
    public void closeClosesAndWithNothingOpenOnlyResolves() throws Exception {
        run(OPEN + "}}");
        // With the panel open, close first emits closed with reason closed and no url, then
        // resolves. The second close finds nothing open and only resolves.
        assertEquals(List.of("closed {\"reason\":\"closed\"}", "close"), run("{plugin:'PartnerWebView',method:'close'}"));
        assertEquals(List.of("close"), run("{plugin:'PartnerWebView',method:'close'}"));
    }
}
