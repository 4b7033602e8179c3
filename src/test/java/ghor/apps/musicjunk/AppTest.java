/*
 * Sets up the Robolectric tests. Before each test it starts WebStandIn from the stubs folder,
 * creates EngineService through a ServiceController, and registers that instance's binder, so any
 * bindService call for EngineService connects to it. After each test it destroys the service and
 * stops the server. Subclasses use the engine field to inspect dList, and waitFor drives the main
 * looper while it polls.
 */
package ghor.apps.musicjunk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import standin.WebStandIn;

/**
 * Runs the web stand-in and the real EngineService, bound as Android binds it, around each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected WebStandIn web;
	protected EngineService engine;
	private ServiceController<EngineService> engineController;

	@Before
	public void startServices() throws Exception {
		web = WebStandIn.start("stubs", "target/test-keystore.p12");
		engineController = Robolectric.buildService(EngineService.class).create();
		engine = engineController.get();
		Application app = RuntimeEnvironment.getApplication();
		// Registering the binder hands MainActivity's bindService this very engine, so tests and
		// activities share one dList.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, EngineService.class), engine.onBind(null));
	}

	@After
	public void stopServices() {
		// Destroying the service clears running, so its queue thread stops after its current
		// sleep.
		engineController.destroy();
		web.stop();
	}

	/** Waits until the searching dialog has come and gone. */
	protected static void waitForSearch() throws InterruptedException {
		// Both checks are needed: there is no dialog before the search starts, and the dialog
		// shows while the search runs.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
	}

	/** Runs the main looper until done holds, for at most 20 seconds. */
	protected static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			// Fails the test and never loops forever.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
			// Results from background threads are posted to the main looper, and they run only
			// when it is idled here.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
