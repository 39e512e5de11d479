/*
 * Measures reaction time in a JavaFX window. Entering a name enables the button, and clicking it
 * submits a worker that waits 3 s plus de ms. The worker then swaps the image, sets t0 and retags
 * the button bt_f, all on the FX thread. The button's action handler times each press from t0. On
 * the first press after the retag, it passes the seconds to Score_s or Score_f, as chosen by the
 * unit menu through mode.
 */
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Stage;

public class HCIpro_f extends Application {
		RadioMenuItem[] mi1 = new RadioMenuItem[2];
		GridPane gp_2 = new GridPane();
		/**
		 * im is shown at start and as the cue; im_1 is shown from a press until the cue.
		 */
		Image im = new Image("bikkuri.png");
		Image im_1 = new Image("color.png");
		ImageView iv = new ImageView("color.png");
		int i = 1; 		//何回測定したか
		/**
		 * Stays 0 until the cue, so a press before then gives the current epoch milliseconds as
		 * time, which is printed but not scored.
		 */
		long t0 = 0; //画像表示された瞬間の時間
		long time;
		/**
		 * Starts at 1 and is decremented on the first scored press, so the labels get one result.
		 */
		int s = 1;
		/**
		 * Drawn once per instance: (int)(r*5000) gives 0..4999, plus 1 gives 1..5000; e.g. r=0.25
		 * gives 1251, so the cue comes 4251 ms after the worker starts.
		 */
		int de = (int)(Math.random()*5000)+1;
		//乱数の生成。1~5000の範囲の乱数を使う。

		String name = "名無しさん"; //テキストフィールドから入力される名前
		Label[] lb = new Label[3]; //ラベル
		Button bt1 = new Button("名前を入力してEnterキー");
		boolean go = false; //多重クリック防止
		volatile boolean con = true; //同じスレッドの使用を停止
		boolean mode = true; //判定モード s:true f:false

		public void start(Stage st) throws Exception{
			// Daemon threads let the JVM exit after Platform.exit even if a worker is still
			// sleeping.
			final ExecutorService exec = Executors.newFixedThreadPool(5, r -> { Thread th = new Thread(r); th.setDaemon(true); return th; });

		//----------------上部のメニューバー---------------------------
			MenuBar m = new MenuBar();
			Background b = new Background(new BackgroundFill(Color.LIGHTGRAY,null,null));
			m.setBackground(b);

			Menu unit = new Menu("単位");
				mi1[0] = new RadioMenuItem("second");
				mi1[0].setId("second");
				mi1[1] = new RadioMenuItem("frame");
				mi1[1].setId("frame");
				mi1[0].setSelected(true);

			ToggleGroup tg = new ToggleGroup();
			mi1[0].setToggleGroup(tg);
			mi1[1].setToggleGroup(tg);

			m.getMenus().add(unit);
				unit.getItems().addAll(mi1);

			MyEventHandler_2 s_e = new MyEventHandler_2();
			// Action events from either radio item reach this handler with the item as target.
			unit.addEventHandler(ActionEvent.ANY, s_e);

		//----------------ここまで--------------------------------------

			////////メニュー、画像、テキストフィールド
			BorderPane b0 = new BorderPane();
			b0.setTop(m);
			Font f = new Font("HGSoeiKakupoptai",20);
			lb[0] = new Label("\n測定を開始した後、上に画像が表示されたら下のボタンを押してください\n上部のメニューバーからフレーム表示にも変更できます");
			lb[1] = new Label("");
			lb[2] = new Label("測定者の名前");
			lb[0].setFont(f);
			lb[1].setFont(f);
			iv.setFitWidth(300); iv.setFitHeight(300);

		//----------------ボタン------------------------------------------
			bt1.setId("bt1");
			MyEventHandler_1 bt1_e = new MyEventHandler_1(); //ここでイベントハンドラーをインスタンス化
			bt1.addEventHandler(ActionEvent.ANY, bt1_e);
			bt1.setPrefSize(200,50);
			// Enabled only by pressing Enter in the name field.
			bt1.setDisable(true);

			Button bt2 = new Button("Exit");
				bt2.setOnAction(e -> Platform.exit());

			TextField tf = new TextField("名無しさん");
			tf.setPromptText("名前を入力");
			tf.setId("tf");
			MyEventHandler_n tf_e = new MyEventHandler_n();
			tf.addEventHandler(ActionEvent.ANY, tf_e);
			// The lambda reads the field i when it runs, not when it is built.
			Thread t = new Thread(() -> Sokutei(i));
			//ラムダ式。計測開始から3秒+乱数ミリ秒後に画像を変化させる(Thread)
			bt1.setOnMouseClicked(e -> exec.execute(t));

			BorderPane b1 = new BorderPane();
			iv.setImage(im);
			b1.setCenter(iv); b1.setBottom(lb[0]);

			gp_2.add(tf,35,2); gp_2.add(lb[2],33,2);
			gp_2.add(bt1,35,3); gp_2.add(bt2,55,3);
			gp_2.add(lb[1],35,1);
			gp_2.setPadding(new Insets(10));
			gp_2.setHgap(5);
			gp_2.setVgap(10);
			gp_2.setBackground(null);

			VBox vb = new VBox(); ObservableList<Node> o = vb.getChildren();
			o.add(b0); o.add(b1); o.add(gp_2);
			vb.setBackground(null);

			Scene sc = new Scene(vb);
			sc.setFill(Color.ORANGE);

			st.setMinWidth(700); st.setMinHeight(600);
			st.setScene(sc); st.setTitle("反応速度測定アプリ");
			st.show();
		}

		//-----------------------------------------------
		public void Score_s(double sec) {

			// Upper bounds are inclusive; e.g. 0.25 s passes none of the first two tests and gets
			// the third message.
			if(sec <= 0.1)
			lb[0].setText("\n   　　　            あなたの反応速度は“ハエ並”です");
			else if(sec <= 0.2) //good
			lb[0].setText("\n   　　　            あなたの反応速度は“超人級です”");
			else if(sec <= 0.4) //middle
			lb[0].setText("\n    　　　           あなたの反応速度は“一般人並”です");
			else //bad
			lb[0].setText("\n 　　　                    あまりにも遅すぎます　　　　");

			lb[1].setText(name + "の記録:" + sec + "s");

		}

		public void Score_f(double sec) {

			// One frame counts as 0.017 s; e.g. 0.25 s gives about 14.7 frames, which falls in the
			// 18 bracket.
			double f = sec/0.017; //秒をフレーム数に換算
			if(f <= 13) //good
			lb[0].setText("\n         　　　      あなたの反応速度ならまず崩れないでしょう.");
			else if(f <= 18) //middle
			lb[0].setText("\n        　　       　　　まあまあの反応速度ですね.");
			else if(f <= 25) //bad
			lb[0].setText("\n        　　       　　　　　少し遅いですね.");
			else
			lb[0].setText("\n           　　    　　　ちゃんと画面見てましたか？");

			// Math.ceil returns a double, so 14.7 frames shows as "15.0f".
			lb[1].setText(name + "の記録:" + Math.ceil(f) + "f");

		}
	//-----------------------------------------------
		public void Sokutei(int i) //スレッド用
		{
				if(con) {
					// Cleared before the wait, so later submissions skip it and never reset
					// t0; only one measurement happens per app run.
					con = false;
					this.i = i;
				// Sleeping on the worker keeps the FX thread responsive; an interrupt only ends
				// the wait early.
				try{ Thread.sleep(3000+de); }
				catch (InterruptedException e) { }

				// The FX thread also runs MyEventHandler_1, so a press sees all three changes or
				// none of them.
				Platform.runLater(() -> { //画面の変更はFXスレッドで
				iv.setImage(im);
				t0 = System.currentTimeMillis(); //時間の計測
				bt1.setId("bt_f");
				});
				}
		}

	//---------------------------
		//主に動作の挙動に関するクラス
		private class MyEventHandler_1 implements EventHandler<ActionEvent> {
			public void handle(ActionEvent e) {
				String id = ((Button)e.getTarget()).getId();

				//----------------------------
					i++;//ラムダ式ではなくEventハンドラーを使って関数を呼ぶ
					iv.setImage(im_1);
					bt1.setText("   測定中   ");

					if(0 <= i) {
					// e.g. a press 250 ms after the cue gives time 250 and suc_s 0.25.
					time = System.currentTimeMillis() - t0;
					System.out.println(time);
					double suc_s = (double)time/1000;

					// Before the cue the id is still bt1, so the press only shows im_1 and the
					// measuring text.
					if(id.equals("bt_f")) {
						if(s == 1) {
							s--;
							// true means seconds and false means frames.
							if(mode) {
								Score_s(suc_s);
							} else if(!mode) {
								Score_f(suc_s);
							}
						}
						iv.setImage(im);
						bt1.setText("   測定終了   ");
					}
					}
			}
		}
		private class MyEventHandler_2 implements EventHandler<ActionEvent> {
			public void handle(ActionEvent e) {
				String id = ((RadioMenuItem)e.getTarget()).getId();

				if(id.equals("second"))
					mode = true;
				else if(id.equals("frame"))
					mode = false;
				}
		}
		private class MyEventHandler_n implements EventHandler<ActionEvent> {
			public void handle(ActionEvent e) {
				TextField tf = (TextField)e.getTarget();
				// While go is false, each Enter re-enables bt1 and resets its text and icon.
				if(!go) {
				 bt1.setDisable(false);
					name = tf.getText();
					bt1.setText("ボタンを押して測定開始");
					bt1.setGraphic(new ImageView("stopwatch.png"));
					System.out.println(name);
					} else {
						bt1.setDisable(true);
					}
				// Read after either branch, so the next score uses the latest field text.
				name = tf.getText();
			}
		}
	//---------------------------
	public static void main(String[] args){
		launch(args); //コマンドライン引数 "String[] args"
	}
}
