package pelveno.rarextractor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import pelveno.rarextractor.model.FileItem;

/**
 * The start: does the host's part as Android would and launches MainActivity on the folder -Dstorage names.
 * Run as: mvn -q test -Dtest=Launch -Dstorage=FOLDER
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	/** Makes the folder the external storage, grants storage, binds FileService and launches MainActivity. */
	static MainActivity launch(File storage) throws InterruptedException {
		ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
		Application application = RuntimeEnvironment.getApplication();
		shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		FileService service = Robolectric.buildService(FileService.class).create().get();
		shadowOf(application).setComponentNameAndServiceForBindService(
				new ComponentName(application, FileService.class), service.onBind(null));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		while (activity.fileItems.isEmpty()) {
			idle();
		}
		return activity;
	}

	static void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(20);
	}

	@Test
	public void start() throws InterruptedException {
		MainActivity activity = launch(new File(System.getProperty("storage")).getAbsoluteFile());
		System.out.println(activity.pathView.getText());
		for (FileItem item : activity.fileItems) {
			System.out.println(item.getName());
		}
	}
}
