/*
 * Runs UpdateManager end to end under Robolectric against a local HTTP server. Each test builds a
 * version list with line, runs checkUpdateInfo through check, reads the latest AlertDialog,
 * presses buttons with press, then checks the installer intent, toast, package bytes and which
 * activities are finishing. The server answers from served and pauses halfway through each body on
 * the release latch, so a test can cancel while a download is in progress. setUp empties the
 * game's files directory before each test, so no local package or log carries over between tests.
 */
package com.JALRONEX.update;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.JALRONEX.gamedata.R;
import com.sun.net.httpserver.HttpServer;

import io.sigpipe.jbsdiff.Diff;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

	/**
	 * Two different contents whose SHA-1 values and bsdiff patch drive the hash checks and the
	 * patch path.
	 */
	private static final byte[] OLD_APK = "old game package;".repeat(300).getBytes();
	private static final byte[] NEW_APK = "new game package, patched;".repeat(300).getBytes();

	/**
	 * Maps a request path, /full or /patch, to its body; a path with no entry leaves body null and
	 * the handler throws.
	 */
	private final Map<String, byte[]> served = new HashMap<>();
	/**
	 * A zero count makes await return at once, so downloads run straight through;
	 * cancelStopsTheDownload swaps in a one-count latch. volatile because the server thread reads
	 * the field that the test thread replaces.
	 */
	private volatile CountDownLatch release = new CountDownLatch(0);
	private HttpServer server;
	private Activity game;
	private Activity other;
	private File dir;
	private File localApk;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which line reads back through getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = served.get(exchange.getRequestURI().getPath());
			// The full length is declared up front, so the client keeps waiting for the second
			// half while the handler blocks on release.
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body, 0, body.length / 2);
			out.flush();
			try {
				// Waits at most 10 seconds, so the response still completes if a test never counts
				// down.
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			out.write(body, body.length / 2, body.length - body.length / 2);
			exchange.close();
		});
		server.start();
		game = Robolectric.buildActivity(Activity.class).setup().get();
		other = Robolectric.buildActivity(Activity.class).setup().get();
		// The directory where the update module keeps localApk.apk and logtxt.txt, under the
		// storage root reported by SDCardAddress.
		dir = new File(new UpdateManager(game, game).SDCardAddress() + "/Android/data/com.JALRONEX.gamedata/files/");
		localApk = new File(dir, "localApk.apk");
		dir.mkdirs();
		for (File file : dir.listFiles()) {
			file.delete();
		}
	}

	@After
	public void tearDown() {
		// Frees any handler still blocked on the latch before the server stops.
		release.countDown();
		server.stop(0);
	}

	@Test
	public void nothingNewerLetsTheGameGoOnAndLogsTheList() throws Exception {
		// Removes the directory and its parent, so the log file the test reads later proves the
		// check created them again.
		dir.delete();
		dir.getParentFile().delete();
		// The list's only version is 1.0, the current one, so no dialog is expected.
		String list = line("1.0", 0, "0.9", "", "");
		assertNull(check(list, "1.0"));
		assertTrue(game.isFinishing());
		assertFalse(other.isFinishing());
		assertTrue(new String(Files.readAllBytes(new File(dir, "logtxt.txt").toPath()), "UTF-8").contains(list));
	}

	@Test
	public void optionalFullUpdateCanBePutOff() throws Exception {
		// The local package hashes to oldSha1, so a full update with sign 0 is offered as
		// optional, with updateMsgA.
		Files.write(localApk.toPath(), OLD_APK);
		AlertDialog dialog = check(line("1.1", 0, "1.0", sha1(OLD_APK), sha1(NEW_APK)), "1.0");
		assertEquals("游戏版本更新", shadowOf(dialog).getTitle().toString());
		assertEquals(GameStr.updateMsgA, shadowOf(dialog).getMessage().toString());
		assertEquals("下载", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		press(dialog, DialogInterface.BUTTON_NEGATIVE, "以后再说");
		assertTrue(game.isFinishing());
		assertFalse(other.isFinishing());
	}

	@Test
	public void fullUpdateIsForcedBySignUnknownPackageOrSkippedVersion() throws Exception {
		Files.write(localApk.toPath(), OLD_APK);
		// mid is the SHA-1 of the text 1.1, which matches neither OLD_APK nor NEW_APK.
		String old = sha1(OLD_APK), mid = sha1("1.1".getBytes()), neu = sha1(NEW_APK);
		// Three lists that each force updateMsgB: sign 1; a local package that does not match
		// oldSha1; and a 1.2 patch from 1.1, which a device on 1.0 cannot apply.
		String[] lists = { line("1.1", 1, "1.0", old, neu), line("1.1", 0, "1.0", mid, neu),
				line("1.1", 2, "1.0", old, mid) + line("1.2", 2, "1.1", mid, neu) };
		AlertDialog dialog = null;
		for (String list : lists) {
			dialog = check(list, "1.0");
			assertEquals(list, GameStr.updateMsgB, shadowOf(dialog).getMessage().toString());
			assertEquals("下载", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		}
		// Putting off a forced update also finishes the other activity, unlike
		// optionalFullUpdateCanBePutOff.
		press(dialog, DialogInterface.BUTTON_NEGATIVE, "以后再说");
		assertTrue(other.isFinishing());
	}

	@Test
	public void forcedFullUpdateIsDownloadedAndInstalled() throws Exception {
		// No local package exists, so the full download is forced even though sign is 0.
		served.put("/full", NEW_APK);
		AlertDialog dialog = check(line("1.1", 0, "1.0", sha1(OLD_APK), sha1(NEW_APK)), "1.0");
		assertEquals(GameStr.updateMsgB, shadowOf(dialog).getMessage().toString());
		press(dialog, DialogInterface.BUTTON_POSITIVE, "下载");
		// The progress dialog is now the latest dialog shown.
		AlertDialog download = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("软件版本更新中", shadowOf(download).getTitle().toString());
		assertNotNull(download.findViewById(R.id.progress));
		Intent installer = awaitInstaller();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		// The download overwrites localApk in place, and the installer opens it through a file
		// URI.
		assertEquals("file://" + localApk, installer.getDataString());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertArrayEquals(NEW_APK, Files.readAllBytes(localApk.toPath()));
		assertTrue(other.isFinishing());
	}

	@Test
	public void patchIsDownloadedAppliedAndInstalled() throws Exception {
		Files.write(localApk.toPath(), OLD_APK);
		// The served patch is the bsdiff from OLD_APK to NEW_APK, applied to the local package.
		served.put("/patch", diff(OLD_APK, NEW_APK));
		AlertDialog dialog = check(line("1.1", 2, "1.0", sha1(OLD_APK), sha1(NEW_APK)), "1.0");
		assertEquals(GameStr.updateMsgA, shadowOf(dialog).getMessage().toString());
		// With sign 2 and a matching old hash, the dialog is optional and the positive button
		// offers the patch.
		press(dialog, DialogInterface.BUTTON_POSITIVE, "增量下载");
		assertEquals("file://" + localApk, awaitInstaller().getDataString());
		assertArrayEquals(NEW_APK, Files.readAllBytes(localApk.toPath()));
	}

	@Test
	public void patchedPackageWithAnotherSha1IsNotInstalled() throws Exception {
		Files.write(localApk.toPath(), OLD_APK);
		served.put("/patch", diff(OLD_APK, NEW_APK));
		// The appended 0 makes newSha1 41 characters, so no patched result can match it, whatever
		// replace changes.
		AlertDialog dialog = check(line("1.1", 3, "1.0", sha1(OLD_APK), sha1(OLD_APK).replace('A', 'B') + "0"), "1.0");
		assertEquals(GameStr.updateMsgB, shadowOf(dialog).getMessage().toString());
		press(dialog, DialogInterface.BUTTON_POSITIVE, "增量下载");
		assertNull(awaitInstaller());
		assertEquals("新apk已合成失败9999", ShadowToast.getTextOfLatestToast());
		// The local package keeps its old bytes after the failed hash check.
		assertArrayEquals(OLD_APK, Files.readAllBytes(localApk.toPath()));
	}

	@Test
	public void packageAlreadyThereIsInstalled() throws Exception {
		// The local package already hashes to newSha1, so an install prompt replaces the download
		// offer.
		Files.write(localApk.toPath(), NEW_APK);
		AlertDialog dialog = check(line("1.1", 0, "1.0", sha1(OLD_APK), sha1(NEW_APK)), "1.0");
		assertEquals("安装", shadowOf(dialog).getTitle().toString());
		assertEquals("安装包已是最新，请安装！", shadowOf(dialog).getMessage().toString());
		press(dialog, DialogInterface.BUTTON_POSITIVE, "确定");
		assertEquals("file://" + localApk, shadowOf(game).getNextStartedActivity().getDataString());
	}

	@Test
	public void cancelStopsTheDownload() throws Exception {
		served.put("/full", NEW_APK);
		Files.write(localApk.toPath(), OLD_APK);
		// One optional pass (sign 0) and one forced pass (sign 1); release is renewed on each pass
		// so the server holds the download at its midpoint until cancel is pressed.
		for (boolean forced : new boolean[] { false, true }) {
			release = new CountDownLatch(1);
			press(check(line("1.1", forced ? 1 : 0, "1.0", sha1(OLD_APK), sha1(NEW_APK)), "1.0"), DialogInterface.BUTTON_POSITIVE, "下载");
			press((AlertDialog) ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE, "取消");
			release.countDown();
			// Gives the download thread time to receive the rest of the body, so a cancel that did
			// not stop it would show as an installer intent or changed bytes.
			Thread.sleep(500);
			shadowOf(getMainLooper()).idle();
			assertNull(shadowOf(game).getNextStartedActivity());
			assertArrayEquals(OLD_APK, Files.readAllBytes(localApk.toPath()));
			assertTrue(game.isFinishing());
			// Only the forced pass takes the other activity down on cancel.
			assertEquals(forced, other.isFinishing());
		}
	}

	@Test
	public void versionsCompareNumberByNumber() {
		// 1 means the second argument is newer; 1.2.9 against 1.10.0 compares 2 with 10 as
		// numbers, not as text.
		assertEquals(1, UpdateManager.compervercode("1.2.9", "1.10.0"));
		assertEquals(-1, UpdateManager.compervercode("2.0.0", "1.9.9"));
		assertEquals(0, UpdateManager.compervercode("1.0.1", "1.0.1"));
		// A missing part counts as older, so 1.0 is older than 1.0.1.
		assertEquals(1, UpdateManager.compervercode("1.0", "1.0.1"));
		assertEquals(-1, UpdateManager.compervercode("1.0.1", "1.0"));
		// The same two versions in the other order and with other line breaks give the opposite
		// result.
		assertTrue(UpdateManager.SimpleVerCompare("1.0,0\r1.1,0\r\n", "1.0"));
		assertFalse(UpdateManager.SimpleVerCompare("1.1,0\r\n1.0,0\r\n", "1.0"));
	}

	private String line(String version, int sign, String from, String oldSha1, String newSha1) {
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		// Fields in order: version, sign, full URL, three empty fields, patch URL, from-version,
		// old and new SHA-1, then CRLF.
		return version + "," + sign + "," + url + "/full,,,," + url + "/patch," + from + "," + oldSha1 + "," + newSha1 + "\r\n";
	}

	/**
	 * Uses a fresh UpdateManager on each call and idles the main looper so posted dialogs appear;
	 * returns null if no dialog has shown during this test.
	 */
	private AlertDialog check(String list, String current) {
		new UpdateManager(game, game).checkUpdateInfo(list, current);
		shadowOf(getMainLooper()).idle();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(AlertDialog dialog, int which, String text) {
		// Checking the label first makes a test fail if the wrong dialog or button would be
		// pressed.
		assertEquals(text, dialog.getButton(which).getText().toString());
		dialog.getButton(which).performClick();
		shadowOf(getMainLooper()).idle();
	}

	/** idles the main looper while the download runs, until the installer opens or a toast shows */
	private Intent awaitInstaller() throws InterruptedException {
		// Up to 500 rounds of 20 ms, about 10 seconds; a toast ends the wait early, as on the
		// failed patch in patchedPackageWithAnotherSha1IsNotInstalled.
		for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
			shadowOf(getMainLooper()).idle();
			Intent intent = shadowOf(game).getNextStartedActivity();
			if (intent != null) {
				return intent;
			}
			Thread.sleep(20);
		}
		return null;
	}

	private static String sha1(byte[] data) throws Exception {
		// Uppercase and zero-padded to 40 hex digits; signum 1 makes BigInteger treat the digest
		// as unsigned.
		return String.format("%040X", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(data)));
	}

	private static byte[] diff(byte[] oldBytes, byte[] newBytes) throws Exception {
		ByteArrayOutputStream patch = new ByteArrayOutputStream();
		// Writes a bsdiff patch that turns oldBytes into newBytes.
		Diff.diff(oldBytes, newBytes, patch);
		return patch.toByteArray();
	}
}
