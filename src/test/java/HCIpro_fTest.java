/*
 * Tests the HCIpro_f JavaFX reaction-time app by starting the FX toolkit once and running each UI
 * action on the FX thread, blocking until it finishes. Each test opens a new stage, types a name
 * into the #tf field and clicks bt1 by sending an action event followed by a mouse click. The
 * measure helper waits until bt1's id becomes "bt_f" before making the click that gets recorded.
 * The exit test has the highest order, so it runs after all the others.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HCIpro_fTest {
	/**
	 * JUnit creates a new test instance for each method, so every test gets a fresh app.
	 */
	HCIpro_f app = new HCIpro_f();
	Stage st;

	@BeforeAll
	static void toolkit() {
		// Runs once for the class, because Platform.startup throws if it is called a second time
		// in the same JVM.
		Platform.startup(() -> {});
	}

	//FXスレッドで実行して結果を待つ
	static <T> T fx(Callable<T> c) throws Exception {
		CompletableFuture<T> f = new CompletableFuture<>();
		Platform.runLater(() -> {
			try { f.complete(c.call()); }
			catch (Throwable t) { f.completeExceptionally(t); }
		});
		// A stuck FX thread fails the test after 10 seconds instead of hanging it, and an
		// exception thrown by c comes back wrapped in an ExecutionException.
		return f.get(10, TimeUnit.SECONDS);
	}

	void open() throws Exception {
		app.de = 1;
		st = fx(() -> { Stage s = new Stage(); app.start(s); return s; });
	}

	void enterName(String n) throws Exception {
		fx(() -> {
			TextField tf = (TextField)st.getScene().lookup("#tf");
			tf.setText(n);
			tf.fireEvent(new ActionEvent());
			return null;
		});
	}

	//ユーザーのクリック: ActionEvent の後に MOUSE_CLICKED
	void click() throws Exception {
		fx(() -> {
			app.bt1.fire();
			// A primary-button click with clickCount 1, sent right after the action event fired by
			// fire().
			app.bt1.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
					false, false, false, false, false, false, false, false, false, true, null));
			return null;
		});
	}

	void measure(boolean early) throws Exception {
		enterName("Taro");
		click();
		if(early) {
			click();
			assertEquals("", fx(() -> app.lb[1].getText()), "画像が出る前のクリックは記録しない");
		}
		// Polls the id every 10 ms and gives up after 10 seconds.
		long end = System.currentTimeMillis() + 10000;
		while(!fx(() -> app.bt1.getId()).equals("bt_f")) {
			assertTrue(System.currentTimeMillis() < end, "画像が表示されない");
			Thread.sleep(10);
		}
		click();
	}

	@Test
	void startShowsWindow() throws Exception {
		open();
		assertTrue(fx(() -> st.isShowing()));
		assertEquals("反応速度測定アプリ", st.getTitle());
		assertTrue(app.bt1.isDisabled());
	}

	@Test
	void nameEnablesStart() throws Exception {
		open();
		enterName("Taro");
		assertFalse(app.bt1.isDisabled());
		assertEquals("ボタンを押して測定開始", app.bt1.getText());
		assertNotNull(app.bt1.getGraphic());
		assertEquals("Taro", app.name);
	}

	@Test
	void unitMenuSwitchesMode() throws Exception {
		open();
		fx(() -> { app.mi1[1].fire(); return null; });
		assertFalse(app.mode);
		fx(() -> { app.mi1[0].fire(); return null; });
		assertTrue(app.mode);
	}

	@Test
	void measureSeconds() throws Exception {
		open();
		String guide = app.lb[0].getText();
		boolean[] offFx = { false };
		// The |= keeps the flag true once any image change happens off the FX thread, even if
		// later changes happen on it.
		fx(() -> { app.iv.imageProperty().addListener((v, a, b) -> offFx[0] |= !Platform.isFxApplicationThread()); return null; });
		measure(true);
		assertFalse(offFx[0], "画像がFXスレッド外で変更された");
		// The E in the character class lets the record match a number printed in scientific
		// notation.
		assertTrue(fx(() -> app.lb[1].getText()).matches("Taroの記録:[0-9.E]+s"), app.lb[1].getText());
		assertNotEquals(guide, fx(() -> app.lb[0].getText()));
	}

	@Test
	void measureFrames() throws Exception {
		open();
		fx(() -> { app.mi1[1].fire(); return null; });
		measure(false);
		assertTrue(fx(() -> app.lb[1].getText()).matches("Taroの記録:[0-9.E]+f"), app.lb[1].getText());
	}

	@Test
	void scoreRules() throws Exception {
		open();
		String[] s = { "ハエ並", "超人級", "一般人並", "遅すぎ" };
		double[] sec = { 0.05, 0.15, 0.3, 0.5 };
		String[] f = { "まず崩れない", "まあまあ", "少し遅い", "ちゃんと画面" };
		double[] fsec = { 0.1, 0.25, 0.4, 0.6 }; //5.9, 14.7, 23.5, 35.3 フレーム
		for(int k = 0; k < 4; k++) {
			final int j = k;
			fx(() -> { app.Score_s(sec[j]); return null; });
			assertTrue(app.lb[0].getText().contains(s[j]), app.lb[0].getText());
			assertEquals("名無しさんの記録:" + sec[j] + "s", app.lb[1].getText());
			fx(() -> { app.Score_f(fsec[j]); return null; });
			assertTrue(app.lb[0].getText().contains(f[j]), app.lb[0].getText());
		}
		// The loop ends with Score_f(0.6), so lb[1] holds that frame record.
		assertEquals("名無しさんの記録:36.0f", app.lb[1].getText());
	}

	@Test
	@Order(Integer.MAX_VALUE) //FXは同じJVMで再開できないので最後
	void exitEndsProgram() throws Exception {
		// Takes a snapshot of the threads that exist before the app runs, so the check below only
		// looks at threads the app started.
		Set<Thread> before = Set.copyOf(Thread.getAllStackTraces().keySet());
		// Gets the FX application thread by running Thread::currentThread on it.
		Thread fxThread = fx(Thread::currentThread);
		open();
		measure(false);
		fx(() -> {
			// Finds the button labelled Exit in gp_2; get() fails the test if there is no such
			// button.
			Button bt2 = (Button)app.gp_2.getChildren().stream()
					.filter(n -> n instanceof Button && ((Button)n).getText().equals("Exit")).findFirst().get();
			bt2.fire();
			return null;
		});
		// Exit should stop the FX thread, so this waits up to 10 seconds for it to end.
		fxThread.join(10000);
		assertFalse(fxThread.isAlive());
		for(Thread t : Thread.getAllStackTraces().keySet())
			assertFalse(!before.contains(t) && !t.isDaemon(), "JVMを止めないスレッド: " + t);
	}
}
