/*
 * Stands in for the game that calls the update module (the game and its engine are not here): under Robolectric it
 * does the game's part and no more. Not a test; run it as
 *   mvn -B -q test -Dtest=UpdateExample -Dversions=FILE -Dcurrent=VERSION [-Dsdcard=DIR] [-Dpress=positive|negative]
 */
package com.JALRONEX.update;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateExample {

	@Test
	public void run() throws Exception {
		// the device's storage, before UpdateManager's class reads it
		String sdcard = System.getProperty("sdcard", "");
		if (!sdcard.isEmpty()) {
			// With no sdcard property, Robolectric's default storage folder stays in place.
			ShadowEnvironment.setExternalStorageDirectory(Paths.get(sdcard).toAbsolutePath());
		}
		// The versions property is required. Without it, Paths.get(null) throws before anything
		// runs.
		String versions = new String(Files.readAllBytes(Paths.get(System.getProperty("versions"))), "UTF-8");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UpdateManager manager = new UpdateManager(activity, activity);
		System.out.println("storage: " + manager.SDCardAddress());
		manager.checkUpdateInfo(versions, System.getProperty("current"));
		// Runs the tasks posted to the main looper, so the dialog from checkUpdateInfo has shown
		// before it is looked up.
		shadowOf(getMainLooper()).idle();
		AlertDialog dialog = show();
		String press = System.getProperty("press", "");
		if (dialog != null && !press.isEmpty()) {
			// Any press value other than "positive" clicks the negative button.
			Button button = dialog.getButton(press.equals("positive") ? DialogInterface.BUTTON_POSITIVE
					: DialogInterface.BUTTON_NEGATIVE);
			System.out.println("pressed: " + button.getText());
			button.performClick();
			shadowOf(getMainLooper()).idle();
			// If the click opened another dialog, such as the download one, that dialog is printed
			// too.
			if (ShadowAlertDialog.getLatestAlertDialog() != dialog) {
				show();
			}
			// the installer opens as the game quits
			for (int i = 0; i < 3000 && ShadowToast.getLatestToast() == null && !activity.isFinishing(); i++) {
				Thread.sleep(20);
				shadowOf(getMainLooper()).idle();
			}
			// Null when no activity was started.
			Intent installer = shadowOf(activity).getNextStartedActivity();
			if (installer != null) {
				System.out.println("installer: " + installer.getDataString() + " " + installer.getType());
			}
			if (ShadowToast.getLatestToast() != null) {
				System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			}
		}
		System.out.println("activity finishing: " + activity.isFinishing());
	}

	/** prints the dialog that shows, or that none does */
	private static AlertDialog show() {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		if (dialog == null) {
			System.out.println("no dialog");
			return null;
		}
		StringBuilder buttons = new StringBuilder();
		for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE }) {
			if (dialog.getButton(which).getVisibility() == Button.VISIBLE) {
				buttons.append(" [").append(dialog.getButton(which).getText()).append("]");
			}
		}
		System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage() + buttons);
		return dialog;
	}
}
