/*
 * Robolectric tests that start a root widget whose start reply offers an update, click its
 * dialog's buttons by their text, and then check the JS callbacks on the view. They also check the
 * zip written to widgetone/down under the SD card root. Patches go through a DownloadDialog, which
 * can be cancelled or resume a partial file from the "updateInfo" preferences; full packages go
 * through an AlertDialog prompt. Several tests check that cbGetWidgetReportResult still arrives
 * after the update is done, cancelled, failed or not started. Each test runs between reset() and
 * stop().
 */
package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.sytavik.wbpalmstar.plugin.uexemm.analytics.ReportTests.*;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.sytavik.wbpalmstar.TestHost;
import org.sytavik.wbpalmstar.base.BUtility;
import org.sytavik.wbpalmstar.engine.EBrowserView;
import org.sytavik.wbpalmstar.plugin.R;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

/** Updates offered in the start reply: the patch path (with resume) and the full-package path. */
@RunWith(RobolectricTestRunner.class)
public class WidgetUpdateTest {

	@Rule
	public TestHost host = new TestHost();

	@Before
	public void setUp() throws Exception {
		reset();
	}

	@After
	public void tearDown() throws Exception {
		stop();
	}

	private static File downloaded(String name) {
		// getSdCardRootPath ends in "/", so the name is joined straight on.
		return new File(BUtility.getSdCardRootPath() + "widgetone/down/" + name);
	}

	private static String configOf(File zip, String appId) throws Exception {
		// Reads appId/config.xml inside the zip, which shows the version the package carries.
		try (ZipFile z = new ZipFile(zip); InputStream in = z.getInputStream(z.getEntry(appId + "/config.xml"))) {
			return new String(in.readAllBytes());
		}
	}

	private DownloadDialog patchDialog() {
		// The dialog shows only after the start reply arrives, so this waits for it.
		assertTrue(TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof DownloadDialog, 10000));
		return (DownloadDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void patchUpdateDownloadsAndReports() throws Exception {
		EBrowserView view = startMain("10002");
		assertTrue(click(patchDialog().getWindow().getDecorView(), "更新"));
		assertTrue(script(view, "uexEMM.onWidgetPatchUpdate(").contains("\"status\":\"ok\""));
		assertTrue(configOf(downloaded("10002_1.1.zip"), "10002").contains("version=\"1.1\""));
		// The report thread still delivers its result once the patch is done.
		assertNotNull(script(view, "uexEMM.cbGetWidgetReportResult(")); // the report thread goes on
	}

	@Test
	public void cancelledPatchDownloadWakesReportThread() throws Exception {
		EBrowserView view = startMain("10002");
		View dialog = patchDialog().getWindow().getDecorView();
		assertTrue(click(dialog, "更新"));
		// Cancels on the same dialog straight after starting the download.
		assertTrue(click(dialog, "取消")); // while it downloads
		assertNotNull(script(view, "uexEMM.cbGetWidgetReportResult("));
		// A cancelled download gives no patch callback.
		assertFalse(view.scripts.stream().anyMatch(s -> s.startsWith("uexEMM.onWidgetPatchUpdate(")));
	}

	@Test
	public void unfinishedPatchDownloadResumes() throws Exception {
		String url = host.activity.getString(R.string.widget_startup_report_host) + "/widgetStartup/package/10002_1.1.zip";
		byte[] full;
		// Fetches the whole package directly to know its bytes and length.
		try (InputStream in = new URL(url).openStream()) {
			full = in.readAllBytes();
		}
		File file = downloaded("10002_1.1.zip");
		file.getParentFile().mkdirs();
		byte[] kept = new byte[40];
		Arrays.fill(kept, (byte) 'x');
		Files.write(file.toPath(), kept);
		// These preferences describe a download stopped at byte 40, which makes the dialog offer
		// "继续".
		host.activity.getSharedPreferences("updateInfo", 0).edit().putString("url", url).putInt("totalSize", full.length)
				.putInt("downloaded", kept.length).putString("filePath", file.getPath()).commit();
		EBrowserView view = startMain("10002");
		assertTrue(click(patchDialog().getWindow().getDecorView(), "继续"));
		assertNotNull(script(view, "uexEMM.onWidgetPatchUpdate("));
		// Resuming from byte 40 keeps the 40 'x' bytes and appends full[40..]; a download
		// restarted from 0 would overwrite them and fail the comparison.
		System.arraycopy(kept, 0, full, 0, kept.length); // only the rest was fetched
		assertArrayEquals(full, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void fullPackageDownloadWakesReportThread() throws Exception {
		EBrowserView view = startMain("10003");
		assertTrue(TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		// The prompt carries the new version taken from the reply.
		assertEquals("新版本2.0", shadowOf(prompt).getMessage());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertNotNull(script(view, "uexEMM.cbGetWidgetReportResult("));
		assertTrue(configOf(downloaded("10003_2.0.zip"), "10003").contains("version=\"2.0\""));
	}

	@Test
	public void patchThatFailsOrStartsNothingLetsReportGoOn() throws Exception {
		// 10007: a forced patch without confirm whose package is missing; 10008: no needConfirm, not forced
		for (String appId : new String[] { "10007", "10008" }) {
			assertNotNull(appId, script(startMain(appId), "uexEMM.cbGetWidgetReportResult("));
			// Each appId needs a clean state, so the per-test stop and reset run between the two
			// starts.
			stop();
			reset();
		}
	}
}
