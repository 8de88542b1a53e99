package app.render;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import javax.microedition.khronos.opengles.GL10;

/**
 * テクスチャ(スプライト)クラス。
 * スプライトクラスを内包し、画像ローダーとしての役割も持つ。
 */
public class Texture {

	/** テクスチャID */
	private Integer textureId = null;

    /** スプライト */
	private Sprite sprite = null;

	/**
	 *  2のべき乗かどうかを判定する。
     * @param x 判定する値
     */
	private boolean isPowerOfTwo(int x) {
		// x & (x - 1) clears the lowest set bit, so only powers of two give 0. For example, 64 &
		// 63 = 0 but 96 & 95 = 64. Zero also returns true.
		return (x & (x - 1)) == 0;
	}

	/**
     * テクスチャデータの転送を行う。
     * @param gl コンテキスト
     * @param bitmap ビットマップデータ
     */
	private void uploadTexture(GL10 gl, Bitmap bitmap) {
        int[] textureIds = new int[1];
		gl.glGenTextures(1, textureIds, 0);
		textureId = textureIds[0];
        gl.glBindTexture(GL10.GL_TEXTURE_2D,  textureId);
        // Only mip level 0 is uploaded. The minification filter set below must not be a mipmap
        // mode, or the texture is incomplete.
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

		// テクスチャの縮小・拡大補間の指定
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
				GL10.GL_NEAREST);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
				GL10.GL_NEAREST);

		// テクスチャを繰り返す
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
				GL10.GL_REPEAT);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
				GL10.GL_REPEAT);
	}

	/**
     * テクスチャを描画する。
     * @param gl コンテキスト
     * @param x X座標
     * @param y Y座標
     * @param scaleX X軸スケーリング
     * @param scaleY Y軸スケーリング
     */
	public void draw(GL10 gl, float x, float y, float scaleX, float scaleY) {
		// An alpha of 1.0 draws fully opaque.
		drawAt(gl, x, y, scaleX, scaleY, 1.0f);
	}

	/**
     * テクスチャをアルファ値付きで描画する。
     * @param gl コンテキスト
     * @param x X座標
     * @param y Y座標
     * @param scaleX X軸スケーリング
     * @param scaleY Y軸スケーリング
     * @param alpha アルファ値
     */
	public void drawAt(GL10 gl, float x, float y, float scaleX, float scaleY, float alpha) {
		// Does nothing until load has succeeded.
		if(sprite != null){
			// 座標設定
			sprite.updateTransform(gl, x, y, scaleX, scaleY, 0f, false, false);
			// 描画
			sprite.draw(gl, textureId ,alpha);
		}
	}

	/**
     * リソースから画像をロードする。
     * PNGファイルのリソースIDで設定を行う。失敗時はロードを繰り返し試行する。
     * @param gl コンテキスト
     * @param res リソースマネージャー
     * @param resource リソースID
     * @return 設定結果
     */
	public boolean load(GL10 gl, Resources res, int resource) {

		// ロード処理
		Bitmap bitmap = BitmapFactory.decodeResource(res, resource);
		int retryCount = 0;

		// 数回試して読み込めなければ Error
		while(bitmap == null) {
			// One decode happens before the loop and one per pass. The exception comes when
			// retryCount reaches 41, after 42 decodes and about 2 s of sleeping.
			retryCount++;
			System.gc();

			Thread.yield();
			try{Thread.sleep(50); }catch(Exception e){}
			Thread.yield();
			bitmap = BitmapFactory.decodeResource(res, resource);

			if( (retryCount > 40) && (bitmap == null)){
				// error
				throw new RuntimeException("Load bmp ERROR!! id:" + resource + " count:"+retryCount);
			}
		}
		// Size is read before the bitmap is recycled below.
		int finalWidth = bitmap.getWidth();
		int finalHeight = bitmap.getHeight();

        // 2のべき乗（幅高さ）の判定（結果は使用しない）
		if (isPowerOfTwo(finalWidth)) {
			isPowerOfTwo(finalHeight);
		}

        // テクスチャを表すスプライトを生成
		sprite = new Sprite(finalWidth, finalHeight);
        // The sprite is sized in bitmap pixels. At scale 1 each texel covers one projection unit.
        uploadTexture(gl, bitmap);

		// ビットマップリソースは不要なので破棄する
        try {bitmap.recycle(); } catch(Exception e){}
        try {System.gc();} catch(Exception e) {}
		// Always true. Failure surfaces only as the exception above.
		return true;
	}
}
