package app.render;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * スプライトクラス。
 */
public class Sprite {

	/** ステータス */
	private Transform transform = new Transform();

	/** UV座標用変数 */
	private FloatBuffer texCoordBuffer = null;
	/** ローカル座標用変数 */
	private FloatBuffer vertexBuffer = null;

	/** サイズ */
	private final int width, height, halfWidth, halfHeight;


	/**
	 *  コンストラクタ。
     * @param width 幅
     * @param height 高さ
     */
	public Sprite(int width, int height) {
		this.width = width;
		this.height = height;
		// Integer division rounds odd sizes down, so a 5-pixel-wide sprite gets halfWidth 2.
		this.halfWidth = width / 2;
		this.halfHeight = height / 2;

		this.texCoordBuffer = createTexCoordBuffer();
		this.vertexBuffer = createVertexBuffer();
	}

	/**
	 * UV座標情報の生成。
	 * @return FloatBuffer 頂点座標を格納したバッファ。
	 */
	private FloatBuffer createTexCoordBuffer() {
		// UV order matches the vertex order below. Bitmap row 0 is at the top and the projection
		// puts its origin top-left, so v = 0 maps to the top edge.
		return toFloatBuffer(new float[] {
            0.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 0.0f,
            1.0f, 1.0f,
		});
	}

	/**
	 * スプライト座標情報の生成。
	 * @return FloatBuffer 頂点座標を格納したバッファ。
	 */
	private FloatBuffer createVertexBuffer() {
		// デフォルト（原点）の頂点座標
		float x1 = 0, y1 = 0, x2 = 0, y2 = height+0.0f, x3 = width+0.0f, y3 = 0, x4 = width+0.0f, y4 = height+0.0f;

		// Triangle-strip order: vertices 0-1-2 and 1-2-3 form the two triangles of the quad.
		// Coordinates are in pixels, measured from the sprite's top-left corner.
		return toFloatBuffer(new float[] {
            x1, y1, 0.0f,  // 左上
            x2, y2, 0.0f,  // 左下
            x3, y3, 0.0f,  // 右上
            x4, y4, 0.0f,  // 右下
		});
	}

	/**
	 *  描画。
	 * @param gl コンテキスト
	 * @param textureId テクスチャID（nullならテクスチャなし）
	 * @param alpha アルファ値
	 */
	public void draw(GL10 gl, Integer textureId, float alpha) {
		// 頂点座標
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

		// ブレンド
		gl.glEnable(GL10.GL_BLEND); 
		// Standard source-over blending. The alpha passed to glColor4f scales the texture's alpha
		// under the default modulate environment.
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

		// 色(RGBA)
		gl.glColor4f(1.0f, 1.0f, 1.0f, alpha);

		// テクスチャ
		if(textureId != null){
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
			gl.glActiveTexture(GL10.GL_TEXTURE0);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
		}
		// 頂点座標を渡す
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		// 現在の状態を保存
		gl.glPushMatrix();
		// 座標ステータス更新
		gl.glTranslatef(transform.x, transform.y, 0.0f);
		// Rotation pivots on the scaled centre. A 64x32 sprite at scale 2 turns about (64, 32)
		// relative to its position.
		if(transform.rotation > 0 || transform.rotation < 0){
			// 乗算(回転)
			gl.glTranslatef(halfWidth  * transform.scaleX, halfHeight * transform.scaleY, 0.0f);
			gl.glRotatef(transform.rotation, 0, 0, 1.0f);
			gl.glTranslatef(-halfWidth * transform.scaleX, -halfHeight * transform.scaleY, 0.0f);
		}
		// 乗算(拡縮)
		gl.glScalef(transform.scaleX, transform.scaleY, 1.0f);
		// 描画
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		// 最後に保存した座標ステータスを復元
		gl.glPopMatrix();

		// 頂点座標（使用終了）
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		// Texture state is cleared even when textureId was null. The next draw then starts from
		// the same state either way.
		gl.glDisable(GL10.GL_TEXTURE_2D);
		// テクスチャ
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		// ブレンド
		gl.glDisable(GL10.GL_BLEND);
	}

	/**
	 *  バッファー生成。
	 * @param buffer 格納する値
	 * @return 値を格納したネイティブ順のバッファ
	 */
	public FloatBuffer toFloatBuffer(float[] buffer) {
		// Four bytes per float. GL pointer calls read a direct buffer in native byte order.
		FloatBuffer floatBuffer = ByteBuffer.allocateDirect(buffer.length * 4)
        .order(ByteOrder.nativeOrder())
        .asFloatBuffer();
		// put leaves the position at the end, so it is rewound for GL to read from the first
		// element.
		floatBuffer.put(buffer).position(0);
		return floatBuffer;
	}

	/**
	 *  座標・拡大率・回転・フリップを設定する。
	 * @param gl コンテキスト
	 * @param x X座標
	 * @param y Y座標
	 * @param scaleX X軸拡大率
	 * @param scaleY Y軸拡大率
	 * @param rotation 回転(度)
	 * @param flipX X軸反転
	 * @param flipY Y軸反転
	 */
	public void updateTransform(GL10 gl, float x, float y, float scaleX, float scaleY, float rotation, boolean flipX, boolean flipY) {
		transform.set(width, height, x, y, scaleX, scaleY, rotation, flipX, flipY);
	}


	/** 
	 *  トランスフォーム 
	 */
	private class Transform {

		/** X座標 */
		public float x = 0f;
		/** Y座標 */
		public float y = 0f;
		/** X軸拡大率 */
		public float scaleX = 1f;
		/** Y軸拡大率 */
		public float scaleY = 1f;
		/** 回転(度) */
		public float rotation = 0.0f;

		/**
		 *  設定。
		 * @param width 幅
		 * @param height 高さ
		 * @param x X座標
		 * @param y Y座標
		 * @param scaleX X軸拡大率
		 * @param scaleY Y軸拡大率
		 * @param rotation 回転(度)
		 * @param flipX X軸反転
		 * @param flipY Y軸反転
		 */
		public void set(int width, int height, float x, float y, float scaleX, float scaleY, float rotation, boolean flipX, boolean flipY) {
			this.x = x;
			this.y = y;
			this.scaleX = scaleX;
			this.scaleY = scaleY;
			this.rotation = rotation;

			// フリップ処理。
			// 座標系を考慮し拡大率を基準に判定
			if(flipX) {
				// A negative scale mirrors the quad about x. Adding the scaled width moves it back
				// into place: with width 32, x 10 and scale -2, the quad spans 10 to 74 again.
				this.scaleX = scaleX * -1;
				this.x = x + width * scaleX;
			}
			if(flipY) {
				this.scaleY = scaleY * -1;
				this.y = y + height * scaleY;
			}
		}
	}
}
