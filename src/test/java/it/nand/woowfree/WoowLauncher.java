/*
 * Runs once as a JUnit test with the same screen shadow as the activity tests, and leaves its
 * result as a file rather than as an assertion.
 */
package it.nand.woowfree;

import android.graphics.Bitmap;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

/**
 * Starts the program under Robolectric, its host here (mvn -q test -Dtest=WoowLauncher): builds the
 * activity through its lifecycle, shows the panel's surface so that its own thread draws, and after
 * a few seconds writes the screen to target/woowfree.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowScreenSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WoowLauncher {

	@Test
	public void launch() throws Exception {
		NandSOFTWoowFREEActivity activity = Robolectric
				.buildActivity(NandSOFTWoowFREEActivity.class).setup().get();
		ViewGroup graph = activity.findViewById(R.id.linearLayoutGraph);
		ShadowScreenSurfaceView surface = Shadow.extract(graph.getChildAt(0));

		surface.create();
		// The fixed three-second sleep is the only wait. No pixel is checked, so the image shows
		// whatever the thread had drawn by then.
		Thread.sleep(3000);
		File png = new File("target", "woowfree.png");
		// FileOutputStream throws if the target directory is missing; under Maven it already
		// exists. Quality 100 is ignored because PNG is lossless.
		try (FileOutputStream out = new FileOutputStream(png)) {
			surface.snapshot().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Destroying the surface after the snapshot lets the panel end its drawing thread; nothing
		// here waits for that thread to finish.
		surface.destroy();
		System.out.println("Screen written to " + png.getAbsolutePath());
	}
}
