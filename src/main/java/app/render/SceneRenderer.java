/*
 * Sets up and drives OpenGL ES 1.x drawing for the game screen as a GLSurfaceView renderer.
 * GLSurfaceView calls onSurfaceCreated, then onSurfaceChanged, then onDrawFrame for each frame,
 * all on its GL thread. onSurfaceCreated fills the public sprites array with 90 Texture objects
 * and decodes and uploads drawable images into most of them. onSurfaceChanged maps one GL unit to
 * one screen pixel with the origin at the top left. Each frame clears the screen and hands the GL
 * context to the activity's game view, which does the drawing.
 */
package app.render;

import android.content.Context;
import android.content.res.Resources;
import android.opengl.GLSurfaceView;

import com.dortadex.makyu.MakyuApp;
import com.dortadex.makyu.R;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 描画クラス。
 * ゲーム画面を描画する。Android標準のレンダラーを継承して実装。
 */
public class SceneRenderer implements GLSurfaceView.Renderer {

    /** スプライト総数 */
	private static int spriteCount = 90;

    /** スプライト配列データ */
    public Texture[] sprites = new Texture[spriteCount];

    /** コンテキスト */
	private final Context context;

    /** スケーリングサイズ */
	private float pixelScale = 0.0f;

    /** 初期化必要性フラグ */
	private boolean needsInit = true;

    /**
     * コンストラクタ。
     * @param context コンテキスト
     */
	public SceneRenderer(Context context) {
		// The context is kept only to reach Resources in onSurfaceCreated, which runs later on the
		// GL thread.
		this.context = context;
	}

    /**
     * フレーム描画時に呼び出される。
     * @param gl コンテキスト
     */
	@Override
	public void onDrawFrame(GL10 gl) {

        // 描画色の設定
		gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

        // 色をクリアして設定した色で塗りつぶす
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

        // 同期
		gl.glFlush();

        // スプライト描画処理
        MakyuApp.mainActivity.gameView.drawFrame(gl);

		// 初回呼び出しにゲーム処理に通知
		if(needsInit){
			// The flag is cleared before the callback, so onTapReady runs once, after the first
			// scene has been drawn.
			needsInit = false;
            // This runs on the GL thread, not the UI thread, so whatever onTapReady touches is
            // reached from the renderer's thread.
            MakyuApp.mainActivity.gameView.onTapReady();
        }
	}

    /**
     * サイズ変更時に呼び出される。
     * @param gl コンテキスト
     * @param w 幅
     * @param h 高さ
     */
	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h) {

        // 実際の画素数に合わせる。
		pixelScale = w / 512f;

        // スクリーンサイズを設定する。
		gl.glViewport(0, 0, w, h);

		// 射影行列の操作指定
		gl.glMatrixMode(GL10.GL_PROJECTION);

		// 射影行列の状態の初期化
		gl.glLoadIdentity();

		// 左上原点の正射影
		gl.glOrthof(0, w, h,0, -1, 1);
	}

    /**
     * 生成時に呼び出される。
     * ゲーム内部で使用する画像素材の初期化を行う。
     * @param gl コンテキスト
     * @param config コンフィグ
     */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {

        // グラフィックフレームワークの初期化
        // 色のクリア
		gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

		// Dither無効
		gl.glDisable(GL10.GL_DITHER);

		// シェーダーの設定
		gl.glShadeModel(GL10.GL_FLAT);

        // 透視投影の精度の設定
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);

		// スプライトインスタンス生成
		for(int i = 0; i < spriteCount; i++){
			// A new Texture fills every slot, including slots that get no image below;
			// Texture.drawAt draws nothing for those because their sprite stays null. A new GL
			// context brings a new onSurfaceCreated call, so the whole array is rebuilt and every
			// image is uploaded again.
			sprites[i] = new Texture();
		}
		/*
		 * スプライト
		 * 0-12    ピットブロック用*(13)
		 * 13-20   バットの画像*(8)
		 * 21      ボールの画像
		 * 22      背景画像
		 * 23      バットのエッジ
		 */
        Resources res = this.context.getResources();

		// 画像素材の読み込み
		sprites[0].load(gl, res, R.drawable.pit00);
		// Each load decodes the bitmap and retries for about 2 s before throwing a
		// RuntimeException, which would escape onSurfaceCreated; its true result is not checked
		// here.
		sprites[1].load(gl, res, R.drawable.pit01);
		sprites[2].load(gl, res, R.drawable.pit02);
		sprites[3].load(gl, res, R.drawable.pit03);
		sprites[4].load(gl, res, R.drawable.pit04);
		sprites[5].load(gl, res, R.drawable.pit05);
		sprites[6].load(gl, res, R.drawable.pit06);
		sprites[7].load(gl, res, R.drawable.pit07);
		sprites[8].load(gl, res, R.drawable.pit08);
		sprites[9].load(gl, res, R.drawable.pit09);
		sprites[10].load(gl, res, R.drawable.pit10);
		sprites[11].load(gl, res, R.drawable.pit11);
		sprites[12].load(gl, res, R.drawable.pit12);

		sprites[13].load(gl, res, R.drawable.bat00);
		sprites[14].load(gl, res, R.drawable.bat01);
		sprites[15].load(gl, res, R.drawable.bat02);
		sprites[16].load(gl, res, R.drawable.bat03);
		sprites[17].load(gl, res, R.drawable.bat04);
		sprites[18].load(gl, res, R.drawable.bat05);
		sprites[19].load(gl, res, R.drawable.bat06);
		sprites[20].load(gl, res, R.drawable.bat07);

		sprites[21].load(gl, res, R.drawable.ball0);
		sprites[22].load(gl, res, R.drawable.bg);
		sprites[23].load(gl, res, R.drawable.bat13);
		sprites[24].load(gl, res, R.drawable.kosoren);

		// Slots 25 and 26 get no image.
		sprites[27].load(gl, res, R.drawable.b1);
		sprites[28].load(gl, res, R.drawable.b2);
		sprites[29].load(gl, res, R.drawable.bat8);

		// The pit images are not contiguous: pit00 to pit12 are at 0 to 12, while pit13 is at 30
		// and pit14 is at 88.
		sprites[30].load(gl, res, R.drawable.pit13);

		sprites[31].load(gl, res, R.drawable.bat9);
		sprites[32].load(gl, res, R.drawable.bat10);
		sprites[33].load(gl, res, R.drawable.bat11);
		sprites[34].load(gl, res, R.drawable.bat12);

		// bmp0 to bmp9 sit in order at 35 to 44, so digit d is at 35 + d; for example, 7 is at 42.
		sprites[35].load(gl, res, R.drawable.bmp0);
		sprites[36].load(gl, res, R.drawable.bmp1);
		sprites[37].load(gl, res, R.drawable.bmp2);
		sprites[38].load(gl, res, R.drawable.bmp3);
		sprites[39].load(gl, res, R.drawable.bmp4);
		sprites[40].load(gl, res, R.drawable.bmp5);
		sprites[41].load(gl, res, R.drawable.bmp6);
		sprites[42].load(gl, res, R.drawable.bmp7);
		sprites[43].load(gl, res, R.drawable.bmp8);
		sprites[44].load(gl, res, R.drawable.bmp9);

		sprites[45].load(gl, res, R.drawable.hit_clean);
		sprites[46].load(gl, res, R.drawable.hit_hit);
		sprites[47].load(gl, res, R.drawable.hit_hebo);
		sprites[48].load(gl, res, R.drawable.hit_kara);
		sprites[49].load(gl, res, R.drawable.hit_mino);

		sprites[50].load(gl, res, R.drawable.hit_home);
		sprites[51].load(gl, res, R.drawable.hit_home2);
		sprites[52].load(gl, res, R.drawable.hit_home3);
		sprites[53].load(gl, res, R.drawable.hit_home4);
		sprites[54].load(gl, res, R.drawable.hit_home5);
		sprites[55].load(gl, res, R.drawable.hit_home6);
		sprites[56].load(gl, res, R.drawable.hit_home7);

		sprites[57].load(gl, res, R.drawable.combo);
		sprites[58].load(gl, res, R.drawable.combo_plus);
		// combo0 to combo9 sit at 59 to 68, so digit d is at 59 + d; for example, 3 is at 62. Slot
		// 69 gets no image.
		sprites[59].load(gl, res, R.drawable.combo0);
		sprites[60].load(gl, res, R.drawable.combo1);
		sprites[61].load(gl, res, R.drawable.combo2);
		sprites[62].load(gl, res, R.drawable.combo3);
		sprites[63].load(gl, res, R.drawable.combo4);
		sprites[64].load(gl, res, R.drawable.combo5);
		sprites[65].load(gl, res, R.drawable.combo6);
		sprites[66].load(gl, res, R.drawable.combo7);
		sprites[67].load(gl, res, R.drawable.combo8);
		sprites[68].load(gl, res, R.drawable.combo9);
		sprites[70].load(gl, res, R.drawable.ball1);
		sprites[71].load(gl, res, R.drawable.score);
		sprites[72].load(gl, res, R.drawable.level1);
		sprites[73].load(gl, res, R.drawable.level2);
		sprites[74].load(gl, res, R.drawable.level3);
		sprites[75].load(gl, res, R.drawable.level4);

		// ピットタイル
		sprites[76].load(gl, res, R.drawable.pitf06);
		// pitf06 to pitf13 fill slots 76 to 83 in order, and pitf14 is at 89.
		sprites[77].load(gl, res, R.drawable.pitf07);
		sprites[78].load(gl, res, R.drawable.pitf08);
		sprites[79].load(gl, res, R.drawable.pitf09);
		sprites[80].load(gl, res, R.drawable.pitf10);
		sprites[81].load(gl, res, R.drawable.pitf11);
		sprites[82].load(gl, res, R.drawable.pitf12);
		sprites[83].load(gl, res, R.drawable.pitf13);
		// The ball images are at 21, 70, 84 and 86; slot 85 between them gets no image.
		sprites[84].load(gl, res, R.drawable.ball2);
		sprites[86].load(gl, res, R.drawable.ball3);
		sprites[87].load(gl, res, R.drawable.level5);
		sprites[88].load(gl, res, R.drawable.pit14);
		sprites[89].load(gl, res, R.drawable.pitf14);
	}
}
