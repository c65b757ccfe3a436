/*
 * A pooled drawing layer that pushes its own state into an attached LayerRenderer. updateRenderer
 * picks normal or special drawing mode and copies the position, and resetRenderer resets the
 * renderer. Renderers of other types are left untouched.
 */
package neat.system.graphics;

import neat.system.ObjectPool;
import neat.system.graphics.renderer.RenderLayerBase;
import neat.system.graphics.renderer.Renderer;

/**
 * 描画レイヤー.
 */
public class RenderLayer extends RenderLayerBase
{
	private static ObjectPool pool;

	/**
	 * レンダーの更新.
	 */
	public void updateRenderer()
	{
		Renderer renderObject = getRenderer();
		if(renderObject == null) return;

		if(renderObject instanceof LayerRenderer)
		{
			//通常描画が可能かどうかの判定
			boolean normal = true;
			// Normal mode is dropped when a transformed layer has a non-unit scale or a non-zero
			// rotation, or when any effect is set.
			if(isTransformed() && (getScale() != 1.0f || getRotation() != 0.0f))
			{
				normal = false;
			}
			if(getEffect() != null) normal = false;

			LayerRenderer r = (LayerRenderer)renderObject;
			r.setNormalMode(normal);
			// The position is copied on every update, whichever mode is chosen.
			r.setPosition(getX(),getY(),getZ());
		}
	}

	/**
	 * レンダーのリセット.
	 */
	public void resetRenderer()
	{
		Renderer renderObject = getRenderer();
		if(renderObject == null) return;

		if(renderObject instanceof LayerRenderer)
		{
			((LayerRenderer)renderObject).reset();
		}
	}


	/**
	 * プールから1つ取得.
	 * @return メモリープールから取得したオブジェクト
	 */
	public static RenderLayerBase obtain()
	{
		// The pool is built in the static block, so it exists before the first obtain.
		return (RenderLayer)pool.acquire();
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
		super.reset();
	}

	/**
	 * 破棄する.
	 */
	@Override
	public void dispose()
	{
		super.dispose();
	}

	//************************************************************************
	//プールの生成
	//************************************************************************

	//リフレクションによるクラスロードのためのメソッド
	static Class loadClass(String className)
	{
		try { return Class.forName(className); }
		catch(ClassNotFoundException ex) { throw new NoClassDefFoundError(ex.getMessage()); }
	}

	//クラス名の復号
	private static String decode(String s)
	{
		// XORs each character with one of five keys chosen by position modulo 5; applying it twice
		// restores the input.
		char[] cs = s.toCharArray();
		for(int i = 0; i < cs.length; i ++)
		{
			int key;
			switch(i % 5)
			{
			case 0: key = 54; break;
			case 1: key = 126; break;
			case 2: key = 56; break;
			case 3: key = 77; break;
			default: key = 74; break;
			}
			cs[i] = (char)(cs[i] ^ key);
		}
		return new String(cs).intern();
	}

	private static Class loadedClass;
	private static String className = decode("");


	static
	{
		pool = new ObjectPool(RenderLayer.class);
	}
}
