/*
 * Robolectric tests that open HelpActivity from each screen's help button and read the page the
 * WebView was given through ShadowWebView. They check which page is used, the bundled one or the
 * one downloaded at sign-in, and the scrolling script run once the page finishes loading. They
 * also cover mail intents from mailto links and the feedback button, and the privacy-policy link
 * in the footer.
 */
package org.evbevia.observerpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;

import com.elravik.util.LogT;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.evbevia.observerpro.modules.FormHelper;
import org.evbevia.observerpro.modules.HelpHelper;
import org.evbevia.observerpro.modules.MapHelper;
import org.evbevia.observerpro.modules.ObservationHelper;
import org.evbevia.observerpro.modules.PlantHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;


/** Help from every screen's help button, feedback mails and the privacy policy link of the splash screen. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest extends WithServer {
    /** Taps a screen's help button and runs the help screen it starts. */
    private static HelpHelper.HelpActivity openHelp(Activity screen) {
        screen.findViewById(R.id.help).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(HelpHelper.HelpActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric records the started intent but does not launch it, so the help screen is
        // built and set up from that intent here.
        return Robolectric.buildActivity(HelpHelper.HelpActivity.class, intent).setup().get();
    }

    /** The page as the WebView reads its data: base64, or else cut at a hash and percent-decoded. */
    private static String page(HelpHelper.HelpActivity help) {
        WebView web = help.findViewById(R.id.webView);
        ShadowWebView.LoadData data = shadowOf(web).getLastLoadData();
        if ("base64".equals(data.encoding)) {
            return new String(Base64.decode(data.data, Base64.DEFAULT), StandardCharsets.UTF_8);
        }
        // A hash in the data cuts the page there, which is why only the part before the first "#"
        // is decoded.
        return Uri.decode(data.data.split("#", -1)[0]);
    }

    /** Lets the page finish loading; returns the script the screen then runs, or null. */
    private static String scroll(HelpHelper.HelpActivity help) {
        WebView web = help.findViewById(R.id.webView);
        // The shadow WebView loads nothing, so onPageFinished is called directly; its URL argument
        // is not what is being tested. The screen's response is read back as the last loaded URL.
        shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
        return shadowOf(web).getLastLoadedUrl();
    }

    private static String bundledPage(Activity activity) throws IOException {
        try (InputStream in = activity.getAssets().open("help/bundledHelp.html")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String serverPage() throws IOException {
        // The path is resolved against the working directory of the test process.
        return new String(Files.readAllBytes(new File("stubs/server/data/help.html").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void helpButtonOfEachScreenOpensBundledHelpAtItsSection() throws Exception {
        SplashActivity splash = TestUtil.startSplash();
        HelpHelper.HelpActivity help = openHelp(splash);
        assertEquals(bundledPage(splash), page(help));
        // The splash screen opens help with no section, so no scroll script is loaded.
        assertNull(scroll(help));

        splash.findViewById(R.id.button_observationHistory).performClick();
        // Observation history is started for a result, so its intent is taken from
        // getNextStartedActivityForResult.
        Activity observations = Robolectric.buildActivity(
                ObservationHelper.ObservationListActivity.class,
                shadowOf(splash).getNextStartedActivityForResult().intent).setup().get();
        assertEquals("javascript:scrollAnchor(Observations);", scroll(openHelp(observations)));

        FormHelper.FormActivity form = TestUtil.newObservation(splash);
        help = openHelp(form);
        assertEquals(bundledPage(splash), page(help));
        assertEquals("javascript:scrollAnchor(Observation_Form);", scroll(help));

        TestUtil.formItem(form, "Plant").performClick();
        Activity plants = Robolectric.buildActivity(PlantHelper.PlantActivity.class,
                shadowOf(form).getNextStartedActivityForResult().intent).setup().get();
        assertEquals("javascript:scrollAnchor(Plant_List);", scroll(openHelp(plants)));

        TestUtil.formItem(form, "Location").performClick();
        Activity map = Robolectric.buildActivity(MapHelper.MapActivity.class,
                shadowOf(form).getNextStartedActivityForResult().intent).setup().get();
        assertEquals("javascript:scrollAnchor(Location_Map);", scroll(openHelp(map)));
    }

    @Test
    public void helpDownloadedAtSignInIsShownInstead() throws Exception {
        SplashActivity splash = TestUtil.startSplash();
        TestUtil.signIn(splash, "bob@localhost", "secret2");
        HelpHelper.HelpActivity help = openHelp(TestUtil.newObservation(splash));
        // Once a sign-in has downloaded help, the downloaded page replaces the bundled one, and
        // the screen's section is still scrolled to.
        assertEquals(serverPage(), page(help));
        assertEquals("javascript:scrollAnchor(Observation_Form);", scroll(help));
    }

    @Test
    public void helpPageWithColoursAndPercentSignsIsShownWhole() throws IOException {
        SplashActivity splash = TestUtil.startSplash();
        // The page contains "#" and "%", which plain loadData would cut or decode. Comparing the
        // page whole shows it reaches the WebView intact.
        String html = "<html><body style=\"color:#333\"><p>50% of the plants</p></body></html>";
        File file = new File(splash.getCacheDir(), "help.html");
        Files.write(file.toPath(), html.getBytes(StandardCharsets.UTF_8));
        HelpHelper.start(splash, null, file, null);
        HelpHelper.HelpActivity help = Robolectric.buildActivity(HelpHelper.HelpActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
        assertEquals(html, page(help));
    }

    @Test
    public void helpAnchorsAreSectionsOfBothPages() throws Exception {
        SplashActivity splash = TestUtil.startSplash();
        for (String page : new String[]{bundledPage(splash), serverPage()}) {
            for (int title : new int[]{R.string.title_plantList, R.string.title_map, R.string.title_form,
                    R.string.title_observations}) {
                // A section anchor is its screen title with spaces turned into underscores,
                // matching the names in the scroll scripts above.
                String anchor = splash.getString(title).replace(" ", "_");
                assertTrue(anchor, page.contains("id=\"" + anchor + "\""));
            }
            // loadData cuts the page at a hash and decodes percent signs
            assertFalse(page.contains("#") || page.contains("%"));
            // Both pages must define scrollAnchor, because the script run after loading calls it.
            assertTrue(page.contains("function scrollAnchor(x)"));
        }
    }

    @Test
    public void mailtoLinkInHelpOpensMailApp() {
        HelpHelper.HelpActivity help = openHelp(TestUtil.startSplash());
        WebView web = help.findViewById(R.id.webView);

        // A mailto link is taken over and becomes an ACTION_SENDTO intent with the address and the
        // percent-decoded subject.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "mailto:help@localhost?subject=Plant%20list"));
        Intent mail = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[]{"help@localhost"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Plant list", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // An http link returns false, so the WebView loads it itself and no activity is started.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost:8765/"));
        assertNull(shadowOf(help).getNextStartedActivity());
    }

    @Test
    public void feedbackMailsUserOrganizationAndProjectAndLongPressAddsTheLog() {
        SplashActivity splash = TestUtil.startSplash();
        TestUtil.signIn(splash, "bob@localhost", "secret2");
        String about = "Username: bob@localhost\nOrganization: Coast Dune Keepers\nProject: Dune Watch";

        // A short tap mails the user, organization and project, one per line, with the app name as
        // the subject.
        splash.findViewById(R.id.feedback).performClick();
        Intent mail = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[]{"feedback@localhost"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(splash.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(about, mail.getStringExtra(Intent.EXTRA_TEXT));

        Exception failure = new Exception("native");
        // A single frame with no file name and line -2 checks that the log text prints such a
        // frame without failing.
        failure.setStackTrace(new StackTraceElement[] {new StackTraceElement("Native", "call", null, -2)});
        LogT.w("HelpTest", "failed", failure);  // a frame with no file name
        splash.findViewById(R.id.feedback).performLongClick();
        String text = shadowOf(splash).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.startsWith(about + "\nLog: \n\n"));
        assertTrue(text.contains("D/SplashActivity: onLongClick: feedback"));
        assertTrue(text.contains("W/HelpTest: failed\n^^ null#call:-2"));
        // Each press starts exactly one mail intent.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void footerTextOpensPrivacyPolicyInBrowser() {
        SplashActivity splash = TestUtil.startSplash();
        // no browser: nothing opens
        splash.findViewById(R.id.footerText).performClick();
        assertNull(shadowOf(splash).getNextStartedActivity());

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:8765/privacy.html"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Browser";
        shadowOf(splash.getPackageManager()).addResolveInfoForIntent(view, browser);
        splash.findViewById(R.id.footerText).performClick();
        Intent opened = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://localhost:8765/privacy.html", opened.getDataString());
    }
}
