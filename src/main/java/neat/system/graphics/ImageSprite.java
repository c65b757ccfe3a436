/*
 * Holds one sprite frame's image, an optional ARGB pixel source and a sound clip, and produces
 * scaled, rotated or mirrored copies of the image. getRotatedImage is the entry point. It checks a
 * per-instance frame cache and maps the angle to a frame with frameIndexForAngle and
 * angleForFrame. On a miss it renders through drawRotated, which resamples the pixel array into a
 * reusable scratch buffer and hands it to the ImageFactory set by obtain. Instances come from a
 * shared ObjectPool, and releaseFrames flushes cached images when the frame count or scale changes
 * and on dispose.
 */
package neat.system.graphics;

import java.applet.AudioClip;
import java.awt.Graphics;
import java.awt.Image;

import neat.system.ObjectPool;
import neat.system.graphics.renderer.RenderNode;
import neat.util.PooledIterator;
import neat.util.PooledList;

/**
 * Sprite用イメージクラス
 */
public class ImageSprite extends RenderNode
{
	/**
	 * Bilinear weights for 4x4 quarter-pixel positions, four per position in the order top-left,
	 * top-right, bottom-left, bottom-right, built in the static block below.
	 */
	private static final int[] bilinearWeights;
	private static ObjectPool pool;

	//作業データ
	private ImageFactory canvas = null;

	//イメージ関連
	private Image image = null;
	private Graphics graphics = null;
	private int width,height;
	/**
	 * ARGB source read by drawRotated with a row stride equal to the image width; null makes every
	 * non-identity transform fall back to the unmodified image.
	 */
	private int[] pixels = null;
	private byte[] data = null;
	private int index;

	//サウンド関連
	private AudioClip audioClip = null;

	//フレームキャッシュ
	private int frameCount;
	/**
	 * One slot per frame index holding a rendered Image; it is released and rebuilt when the frame
	 * count or scale changes.
	 */
	private PooledList frameCache = null;
	/**
	 * Used only with a single frame: that slot is reused while this is true and the requested
	 * angle equals cachedAngle.
	 */
	private boolean cacheValid;
	private float cachedAngle;
	/**
	 * Scales the cached frames were rendered with; a different hScale or vScale discards every
	 * cached frame.
	 */
	private float cachedHScale,cachedVScale;

	//回転用ワーク
	private int[] scratch = null;

	/**
	 * イメージをセットする（Spriteフレーム用）.
	 * @param image Image
	 */
	public void setImage(Image image)
	{
		// Clearing pixels makes drawRotated return null, so getRotatedImage hands back this image
		// for any transform.
		this.image = image;
		this.pixels = null;
		this.width = image.getWidth(null);
		this.height = image.getHeight(null);
	}

	/**
	 * ピクセルソースをセットする（テクスチャー用）.
	 * @param image Image
	 * @param pixels ピクセルデータ
	 */
	public void setImage(Image image,int[] pixels)
	{
		this.image = image;
		this.pixels = pixels;
		this.width = image.getWidth(null);
		this.height = image.getHeight(null);
	}

	/**
	 * イメージを取得する
	 * @return Image イメージ
	 */
	public Image getImage()
	{
		return image;
	}


	/**
	 * AudioClipをセットする.
	 * @param audioClip AudioClip
	 */
	public void setAudioClip(AudioClip audioClip)
	{
		this.audioClip = audioClip;
	}

	/**
	 * AudioClipを取得する.
	 * @return AudioClip
	 */
	public AudioClip getAudioClip()
	{
		return audioClip;
	}

	/**
	 * 各種状態を初期化する.
	 */
	private void resetState()
	{
		frameCount = 0;
		cacheValid = false;
		cachedAngle = 0;
	}

	/**
	 * フレームキャッシュを解放する.
	 */
	private void releaseFrames()
	{
		if(frameCache != null)
		{
			// Flush each cached image before returning the iterator and list to their pools;
			// scratch is dropped so a later render sizes it to the current pixels.
			PooledIterator c = frameCache.iterator();
			while(c.hasNext())
			{
				Image img = (Image)c.next();
				if(img != null) img.flush();
			}
			c.release();
			frameCache.release();
			frameCache = null;
		}
		frameCount = 0;
		cacheValid = false;
		scratch = null;
	}

	//************************************************************************
	//イメージの拡大縮小・回転
	//************************************************************************

	/**
	 * 拡大縮小・回転・反転イメージを取得する（マルチフレーム対応）.
	 * @param angle 角度（360で1回転）
	 * @param hScale 左右の拡大率
	 * @param vScale 上下の拡大率
	 * @param frames フレーム数（1の時は同じ角度の場合のみキャッシュを使う、拡大率が変わるとキャッシュは作り直す）
	 * @param flags 補間モード
	 * @return Image 変換後のイメージ（失敗時や等倍の場合は現在のイメージ）
	 */
	public Image getRotatedImage(final float angle,final float hScale,final float vScale,int frames,final int flags)
	{
		//等倍の場合、現在のイメージをそのまま返す
		if(angle == 0.0f && hScale == 1.0f && vScale == 1.0f) return getImage();

		if(frames <= 0) frames = 1;

		//フレーム数か拡大率が変わったらキャッシュをクリアする
		if(frameCount != frames || hScale != cachedHScale || vScale != cachedVScale)
		{
			// frameCount must be stored before frameIndexForAngle or angleForFrame run, since both
			// divide the circle by it.
			this.releaseFrames();
			frameCount = frames;
			cachedHScale = hScale;
			cachedVScale = vScale;
			frameCache = PooledList.obtain();
			frameCache.setSize(frames);
		}

		//1フレームの場合
		Image img;
		float need_angle;
		int frameIndex = 0;
		// With one frame, the slot holds the image for the last angle rendered, so a new angle
		// flushes it and renders exactly the requested angle.
		if(frames == 1)
		{
			img = (Image)frameCache.get(0);

			//キャッシュが有効な場合、そのまま返す
			if(cacheValid && angle == cachedAngle && img != null) return img;
			cacheValid = false;

			if(img != null)
			{
				img.flush();
				img = null;
			}

			need_angle = angle;
		}

		//マルチフレームの場合
		else
		{
			//フレーム番号を取得する
			frameIndex = this.frameIndexForAngle(angle);
			if(frameIndex < 0 || frameIndex >= frames) return getImage();

			//キャッシュ参照
			img = (Image)frameCache.get(frameIndex);
			if(img != null) return img;

			// Render at the frame's own angle, so all angles that round to this frame share one
			// image; with 8 frames, 30 and 40 both use frame 1, drawn at 45.
			need_angle = angleForFrame(frameIndex);
		}

		//変換イメージを生成 / 失敗の場合現在のイメージを返す
		img = drawRotated(need_angle,hScale,vScale,flags);
		// A null result (no pixel source) is not cached, so the next call tries again.
		if(img == null) return getImage();

		if(frames == 1)
		{
			cacheValid = true;
			cachedAngle = need_angle;
			frameCache.set(0,img);
		}
		else
		{
			frameCache.set(frameIndex,img);
		}
		return img;
	}

	/**
	 * 回転角度からフレーム番号を取得する.
	 * @param angle 角度（360で1回転）
	 * @return 変換後のフレーム番号
	 */
	private int frameIndexForAngle(float angle)
	{
		// Works in thousandths of a degree to round to the nearest frame with integer math. With 8
		// frames srate is 45000: angle 30 gives 30000+22500=52500, truncated to 45000, which is
		// frame 1.
		if(frameCount <= 0) return 0;

		final int mul = 1000;
		final float fmul = (float)mul;
		final int circle = 360 * mul;
		final int scount = frameCount * mul;
		final int srate = circle / frameCount;

		// Negative angles are reduced by magnitude and then mirrored, so -30 becomes 330000 and
		// lands on frame 7 of 8.
		final int rawAngle = (int)(angle * fmul);
		int sangle = rawAngle;
		if(sangle < 0) sangle = -sangle;
		sangle %= circle;
		if(rawAngle < 0) sangle = circle - sangle;
		sangle += srate / 2;
		sangle -= sangle % srate;
		int frameIndex = sangle / srate;
		// Rounding up from just below 360 yields frameCount, which wraps to frame 0; for example,
		// 350 with 8 frames reaches 360000.
		if(frameIndex < 0) frameIndex += frameCount;
		else if(frameIndex >= frameCount) frameIndex -= frameCount;
		return frameIndex;
	}

	/**
	 * フレーム番号から回転角度を取得する.
	 * @param frameIndex フレーム番号
	 * @return 変換後の角度（360で1回転）
	 */
	private float angleForFrame(int frameIndex)
	{
		if(frameCount <= 0) return 0;

		// Frame i starts at i times 360/frameCount degrees; with 8 frames, frame 3 is at 135.
		float sangle = ((float)frameIndex + 0) * (360.0f / (float)frameCount);
		return sangle;
	}

	/**
	 * 拡大・回転を行う.
	 *
	 * 角度が90度単位でxScale,yScaleが1,-1の場合は高速な回転処理が発動する.
	 * @param angle 回転角度（360度系）
	 * @param xScale 横方向の引き延ばし倍率
	 * @param yScale 縦方向の引き延ばし倍率
	 * @param mode 0:補間なし 0以外:バイリニア補間（負の値は90度単位の回転時に補間しない）
	 * @return 変換したイメージ
	 */
	private Image drawRotated(final float angle,final float xScale,final float yScale,final int mode)
	{
		// Inverse-maps each output pixel back into the source and writes a result the size of the
		// source, so content moved outside that rectangle is clipped. It needs pixels and the
		// factory from obtain.
		if(pixels == null) return null;

		final int w = this.getWidth();
		final int h = this.getHeight();
		final float cx = w / 2.0f;
		final float cy = h / 2.0f;

		//カラーバッファの準備
		final int[] inbuf = pixels;
		// Offsets below count four units per pixel, so a row spans w*4 and every index is shifted
		// right by 2 before use.
		final int inwidth = w << 2;
		if(scratch == null) scratch = new int[inbuf.length];
		else if(scratch.length < inbuf.length) scratch = new int[inbuf.length];
		final int[] outbuf = scratch;
		final int outwidth = w << 2;

		final boolean alphaFlag = true;
		// borderFlag selects bilinear sampling; mode 0 always samples the nearest pixel.
		boolean borderFlag = (mode == 0)?false:true;

		//赤青と緑を分けてまとめて計算するモード（未使用）
		boolean packedMode = false;

		//90度単位の回転・反転の場合
		boolean ammode = false;
		// msxv and msxo build the source x, and msyv and msyo the source y; they are whole-pixel
		// steps in the direct copy and 16.16 fixed point in the general path.
		int msxv = 1,msxo = 0;
		int msyv = 0,msyo = 1;

		if((angle == 0.0f || angle == 90.0f || angle == 180.0f || angle == 270.0f)
		&& (xScale == 1.0f || xScale == -1.0f) && (yScale == 1.0f || yScale == -1.0f))
		{
			float anA;

			//補間の有無
			if(mode < 0) borderFlag = false;

			//回転角度の設定（0度・180度は高速転送）
			if(angle == 0.0f)
			{
				// Only 0 and 180 degrees take the direct copy loop; 90 and 270 get exact unit
				// coefficients but still run through the general path below.
				anA = 0.0f;
				msxv = 1;
				msxo = 0;
				msyv = 0;
				msyo = 1;
				ammode = true;
			}
			else if(angle == 90.0f)
			{
				anA = 3.1415927f;
				msxv = 0;
				msxo = 1;
				msyv = 1;
				msyo = 0;
			}
			else if(angle == 180.0f)
			{
				anA = 6.2831855f;
				msxv = -1;
				msxo = 0;
				msyv = 0;
				msyo = -1;
				ammode = true;
			}
			else
			{
				anA = 9.424778f;
				msxv = 0;
				msxo = -1;
				msyv = -1;
				msyo = 0;
			}

			//X反転処理
			if(xScale < 0)
			{
				msxv = -msxv;
				msxo = -msxo;
			}

			//Y反転処理
			if(yScale < 0)
			{
				msyv = -msyv;
				msyo = -msyo;
			}

			//固定小数点化
			if(!ammode)
			{
				// The general path expects 16.16 fixed point, so unit steps become 65536.
				msxv <<= 16;
				msxo <<= 16;
				msyv <<= 16;
				msyo <<= 16;
			}
		}

		//細かい回転処理
 		else
		{
			//補間の有無
			if(mode < 0) borderFlag = true;

			//回転角度の設計
			float anA = angle / 360.0f * 6.2831855f;
			float anS = (float)Math.sin(anA);
			float anC = (float)Math.cos(anA);

			// Rotation rows scaled per axis in 16.16 fixed point; for example, 30 degrees at scale
			// 1 gives msxv = (int)(0.866*65536) = 56755.
			msxv = (int)(xScale * anC * 65536.0f);
			msxo = (int)(xScale * anS * 65536.0f);
			msyv = (int)(yScale * anS * 65536.0f);
			msyo = (int)(yScale * anC * 65536.0f);
		}

		final int chkUe = 0xFF000000;
		int xx,yy,mi,ue,coll,lightening,pp;
		int wo,wi,reread;
		int tmp;
		int ColorX0,ColorY0,ColorB0,ColorG0,ColorR0;
		int ColorX1,ColorY1,ColorB1,ColorG1,ColorR1;
		// Set when any output pixel ends up transparent; passed to createImage.
		boolean alp = false;

		//高速回転処理
		if(ammode)
		{
			//キャンバス横方向の操作量を計算
			final int owidth = w;
			final int oheight = h;

			//倍率計算
			final int sxo = (owidth - w) / 2;
			final int syo = (owidth - w) / 2;
			// In the direct copy the steps are plus or minus one pixel; a negative step starts at
			// the last column or row and walks backwards, giving the 180 degree turn or a mirror.
			final int xp = msxv;
			final int yp = msyo;

			//転送開始位置の計算
			int xp0;
			if(xp > 0) xp0 = 0;
			else xp0 = w - 1;
			if(yp > 0) wi = 0;
			else wi = h - 1;

			//計算開始位置を求める
			int xjm = sxo;
			int tyc = syo;

			//データ転送
			int xh,yc;
			final int cx0 = w;
			final int cy0 = h;
			yc = wi + tyc * yp;
			ue = 0;
			for(int cnt0 = 0; cnt0 < oheight; cnt0 ++)
			{
				if(yc < 0 || yc >= cy0)
				{
					yc += yp;
					continue;
				}
				mi = ue - 4;
				xh = xp0 + xjm * xp;

				//水平転送
				for(int cnt = 0; cnt < owidth; cnt ++)
				{
					mi += 4;
					if(xh < 0 || xh >= cx0)
					{
						xh += xp;
						continue;
					}

					xx = (xh << 2) + (yc * inwidth);
					xx >>= 2;
					xx = inbuf[xx];
					coll = (xx >> 24) & 255;

					// Alpha is thresholded at 128: lower values become fully transparent with
					// their colour bits kept, and higher ones become fully opaque.
					if(coll != 255)
					{
						if(coll < 128)
						{
							//透明化
							alp = true;
							xx &= 16777215;
						}
						else
						{
							//不透明化
							xx |= 255 << 24;
						}
					}
					outbuf[mi >> 2] = xx;

				xh += xp;
				}

				//水平転送完了
				ue += outwidth;
				yc += yp;
			}

			//高速回転処理完了
		}

		//回転処理
		else
		{
			final int tuchi0 = w;
			final int tuchi1 = h;
			final int tuchi2 = w / 2;
			final int tuchi3 = h / 2;
			final int P1 = 1;
			int U0,V0,U1,V1;
			int ooo1,ooo2,ooo3,ooo4;
			int tsx,tsy,fol;

			//出力ラインの先頭位置
			yy = 0;

			for(int ky = 0; ky < h; ky ++)
			{
				//拡大後の座標
				tsy = P1 + (((ky-(int)(cy))<<1));
				// P1 and the doubling express coordinates in half pixels, so 2*(k-c)+1 is the
				// centre of pixel k relative to the image centre.
				tsx = P1 + (((-(int)(cx))<<1));
				// Source coordinates of the left edge (U0,V0) and right edge (U1,V1) of this
				// output row, in doubled 16.16 units; halving them below removes the doubling.
				U0 = tsx * msxv + msxo * tsy;
				V0 = -tsx * msyv + msyo * tsy;
				tsx = P1 + ((((tuchi0)-(int)(cx))<<1));
				U1 = msxv * tsx + msxo * tsy;
				V1 = -msyv * tsx + msyo * tsy;
				ooo1 = U0 >> 1;
				ooo2 = V0 >> 1;
				ooo3 = U1 >> 1;
				ooo4 = V1 >> 1;

				//加算値
				U1 = (ooo3 - ooo1) / tuchi0;
				// The per-pixel step is the edge-to-edge difference divided by the width, so the
				// row is traversed linearly.
				V1 = (ooo4 - ooo2) / tuchi0;

				//開始値
				U0 = (int)(tuchi2)<<16;
				// Start at the source centre plus the left-edge offset, minus one step because the
				// loop adds the step before sampling.
				V0 = (int)(tuchi3)<<16;
				U0 += ooo1;					//X軸開始位置
				V0 += ooo2;					//Y軸開始位置
				U0 -= U1;
				V0 -= V1;

				//ボーダーの有無
				int QX,QY;
				// With bilinear sampling the limit is one pixel short, so the right and lower
				// neighbours read below stay inside the source.
				if(borderFlag)
				{
					QX = (tuchi0-P1)<<16;
					QY = (tuchi1-P1)<<16;
				}
				else
				{
					QX = (tuchi0)<<16;
					QY = (tuchi1)<<16;
				}
				mi = yy;
				mi -= 4;
				for(int kx = 0; kx < tuchi0; kx ++)
				{
					mi += 4;
					U0 += U1;
					V0 += V1;
					if(U0 < 0 || U0 >= QX || V0 < 0 || V0 >= QY)
					{
						//元画像の外は透明
						alp = true;
						outbuf[mi >> 2] = 0;
						continue;
					}

					//座標の取り出し
					ue = ((U0 >> 16) << 2) + (V0 >> 16) * inwidth;

					if(borderFlag)
					{
						ColorX0 = 0;
						ColorY0 = 0;
						ColorR0 = 0;
						ColorG0 = 0;
						ColorB0 = 0;
						fol = 0;

						//補間係数の取得（小数部の上位2ビットずつで引く）
						pp = (((U0 >> 14) & 3) + ((V0 >> 12) & 12)) << 2;
						// The index takes the top two fraction bits of U0 as fx and of V0 as fy;
						// fractions 0x4000 and 0x8000 give fx 1 and fy 2, so index 36 holds
						// weights 6, 2, 6, 2.
						ooo1 = bilinearWeights[pp];
						ooo2 = bilinearWeights[pp + 1];
						ooo3 = bilinearWeights[pp + 2];
						ooo4 = bilinearWeights[pp + 3];

						//バイリニアフィルタをセット
						lightening = 4;
						if(packedMode)
						{
							reread = inbuf[ue >> 2];
							ColorX1 = reread & 16711935;
							ColorY1 = (reread & 65280) << 8;
							if(alphaFlag == false) ColorY1 |= (reread >> 24) & 255;
							ColorX0 = ColorX1 * ooo1;
							ColorY0 = ColorY1 * ooo1;

							//右隣
							if(ooo2 != 0)
							{
								reread = inbuf[(ue + 4) >> 2];
								ColorX1 = reread & 16711935;
								ColorY1 = (reread & 65280) << 8;
								if(alphaFlag == false) ColorY1 |= (reread >> 24) & 255;
								ColorX0 += ColorX1 * ooo2;
								ColorY0 += ColorY1 * ooo2;
							}

							//下隣
							if(ooo3 != 0)
							{
								reread = inbuf[(ue + inwidth) >> 2];
								ColorX1 = reread & 16711935;
								ColorY1 = (reread & 65280) << 8;
								if(alphaFlag == false) ColorY1 |= (reread >> 24) & 255;
								ColorX0 += ColorX1 * ooo3;
								ColorY0 += ColorY1 * ooo3;
							}

							//右下
							if(ooo4 != 0)
							{
								reread = inbuf[(ue + inwidth + 4) >> 2];
								ColorX1 = reread & 16711935;
								ColorY1 = (reread & 65280) << 8;
								if(alphaFlag == false) ColorY1 |= (reread >> 24) & 255;
								ColorX0 += ColorX1 * ooo4;
								ColorY0 += ColorY1 * ooo4;
							}

							//計算補正
							if(lightening != 0)
							{
								ColorX0 >>= lightening;
								ColorY0 >>= lightening;
							}
						}
						else
						{
							// Each channel, alpha included, is summed over up to four weighted
							// neighbours; neighbours with zero weight are not read.
							wo = 0;
							reread = inbuf[ue >> 2];
							ColorR1 = (reread >> 16) & 255;
							ColorG1 = (reread >> 8) & 255;
							ColorB1 = reread & 255;
							if(alphaFlag) wo = (reread >> 24) & 255;
							ColorR0 = ColorR1 * ooo1;
							ColorG0 = ColorG1 * ooo1;
							ColorB0 = ColorB1 * ooo1;
							if(alphaFlag) fol = wo * ooo1;

							//右隣
							if(ooo2 != 0)
							{
								reread = inbuf[(ue + 4) >> 2];
								ColorR1 = (reread >> 16) & 255;
								ColorG1 = (reread >> 8) & 255;
								ColorB1 = reread & 255;
								if(alphaFlag) wo = (reread >> 24) & 255;
								ColorR0 += ColorR1 * ooo2;
								ColorG0 += ColorG1 * ooo2;
								ColorB0 += ColorB1 * ooo2;
								if(alphaFlag) fol += wo * ooo2;
							}

							//下隣
							if(ooo3 != 0)
							{
								reread = inbuf[(ue + inwidth) >> 2];
								ColorR1 = (reread >> 16) & 255;
								ColorG1 = (reread >> 8) & 255;
								ColorB1 = reread & 255;
								if(alphaFlag) wo = (reread >> 24) & 255;
								ColorR0 += ColorR1 * ooo3;
								ColorG0 += ColorG1 * ooo3;
								ColorB0 += ColorB1 * ooo3;
								if(alphaFlag) fol += wo * ooo3;
							}

							//右下
							if(ooo4 != 0)
							{
								reread = inbuf[(ue + inwidth + 4) >> 2];
								ColorR1 = (reread >> 16) & 255;
								ColorG1 = (reread >> 8) & 255;
								ColorB1 = reread & 255;
								if(alphaFlag) wo = (reread >> 24) & 255;
								ColorR0 += ColorR1 * ooo4;
								ColorG0 += ColorG1 * ooo4;
								ColorB0 += ColorB1 * ooo4;
								if(alphaFlag) fol += wo * ooo4;
							}

							//計算補正
							if(lightening != 0)
							{
								// The weights total 16, so shifting by 4 restores the 0..255
								// range.
								ColorR0 >>= lightening;
								ColorG0 >>= lightening;
								ColorB0 >>= lightening;
								if(alphaFlag) fol >>= lightening;
							}
						}

						//色の合成
						if(packedMode)
						{
							tmp = (ColorX0 & 16711935) | ((ColorY0 >> 8) & 65280);
							if(alphaFlag) tmp |= (ColorY0 & 255) << 24;
						}
						else tmp = ((fol & 255) << 24) | ((ColorR0 & 255) << 16) | ((ColorG0 & 255) << 8) | (ColorB0 & 255);
					}
					else tmp = inbuf[ue >> 2];

					// Same 128 alpha threshold as the direct copy, applied after interpolation.
					coll = (tmp >> 24) & 255;
					if(coll != 255)
					{
						if(coll < 128)
						{
							//透明化
							alp = true;
							tmp &= 16777215;
						}
						else
						{
							//不透明化
							tmp |= chkUe;
						}
					}
					outbuf[mi >> 2] = tmp;

				}

				//ライン移動
				yy += outwidth;
			}
		}

		//イメージ取得
		return canvas.createImage(outbuf,w,h,alp);
	}


	//************************************************************************
	//固定情報
	//************************************************************************

	public int getWidth()			{ return (image == null) ? 0 : width; }
	public int getHeight()			{ return (image == null) ? 0 : height; }

	public boolean isDynamic()		{ return false; }


	//************************************************************************
	//プール処理
	//************************************************************************

	/**
	 * プールから1つ取得.
	 * @param canvas イメージ生成に使うオブジェクト
	 * @return メモリープールから取得したImageSprite
	 */
	public static ImageSprite obtain(ImageFactory canvas)
	{
		// The factory must be set here because drawRotated creates its result through it; dispose
		// clears it again.
		ImageSprite sprite = (ImageSprite)pool.acquire();
		sprite.canvas = canvas;
		return sprite;
	}

	/**
	 * プールに返却.
	 */
	public void recycle()
	{
		pool.release(this);
	}

	/**
	 * 状態のリセット.
	 */
	@Override
	public void reset()
	{
		// Resets the counters and marks the stored size as -1; the image, pixels and frame list
		// are left for setImage, getRotatedImage or dispose to replace.
		super.reset();
		index = 0;
		resetState();
		this.width = this.height = -1;
	}

	/**
	 * 破棄する.
	 */
	@Override
	public void dispose()
	{
		// Releases cached frames first, then flushes the image and drops every reference,
		// including the factory, before the base class disposes.
		releaseFrames();

		//作業変数の破棄
		if(image != null)
		{
			image.flush();
			image = null;
		}
		graphics = null;
		pixels = null;
		data = null;
		audioClip = null;
		canvas = null;
		super.dispose();
	}

	//************************************************************************
	//初期化処理
	//************************************************************************

	//補間用テーブル
	static
	{
		//4x4 quarter steps, 4 weights each, summing to 16
		bilinearWeights = new int[64];
		// Each entry is the product of the distances to the opposite corner; for example, fx 0 and
		// fy 0 put all 16 on the top-left pixel.
		for(int fy = 0; fy < 4; fy ++) for(int fx = 0; fx < 4; fx ++)
		{
			int k = (fy * 4 + fx) * 4;
			bilinearWeights[k] = (4 - fx) * (4 - fy);
			bilinearWeights[k + 1] = fx * (4 - fy);
			bilinearWeights[k + 2] = (4 - fx) * fy;
			bilinearWeights[k + 3] = fx * fy;
		}
	}

	//リフレクションによるクラスロードのためのメソッド
	static Class loadClass(String className)
	{
		try { return Class.forName(className); }
		catch(ClassNotFoundException ex) { throw new NoClassDefFoundError(ex.getMessage()); }
	}

	//クラス名の復号
	private static String decode(String s)
	{
		// XORs each character with one of five keys chosen by its position modulo 5, so applying
		// it twice restores the input; the result is interned.
		char[] cs = s.toCharArray();
		for(int i = 0; i < cs.length; i ++)
		{
			int key;
			switch(i % 5)
			{
			case 0: key = 76; break;
			case 1: key = 123; break;
			case 2: key = 11; break;
			case 3: key = 55; break;
			default: key = 26; break;
			}
			cs[i] = (char)(cs[i] ^ key);
		}
		return new String(cs).intern();
	}

	//************************************************************************
	//プールの生成
	//************************************************************************
	private static Class loadedClass;
	private static String className = decode("");

	static
	{
		// Created in static initialisation after the weight table, so obtain is usable once the
		// class is loaded.
		pool = new ObjectPool(ImageSprite.class);
	}
}
