/*
 * Keeps one shared instance per asset key in a static table, loading through AssetLoader on the
 * first request and returning the stored object afterwards. Models are fetched as nodes and then
 * linked with their animation, and fonts are built from a cached node. disposeAll releases every
 * disposable entry and empties the table, so later requests load again.
 */
package app.asset;

import com.badlogic.gdx.utils.Disposable;

import anim.Animation;
import anim.GobSet;
import anim.MarkupFont;

import java.util.Hashtable;
import java.util.Map;

import app.render.TextureImage;

public class AssetCache {
	/**
	 * Keys are asset ids, plus the '#atlas' suffix for fonts; a key read through one getter must
	 * not hold another type, or the cast there throws ClassCastException.
	 */
	private static Hashtable<String, Object> cache = new Hashtable();

	public static void disposeAll() {
		for (Map.Entry<String, Object> entry : cache.entrySet()) {
			Object value = entry.getValue();
			if (value instanceof Disposable) {
				Disposable d = (Disposable) value;
				d.dispose();
			}
		}
		cache.clear();
	}

	public static Object get(String key) {
		return cache.get(key);
	}

	public static Animation getCachedTexture(String key) {
		Animation value = (Animation) get(key);
		if (value == null) {
			value = AssetLoader.loadTexture(key);
			put(key, value);
		}
		return value;
	}

	public static MarkupFont getCachedAtlas(String key) {
		// The suffix keeps the font apart from the node cached under the plain key for the same
		// id, which is read just below.
		String atlasKey = key + "#atlas";
		MarkupFont value = (MarkupFont) get(atlasKey);
		if(value == null) {
			value = MarkupFont.fromData(AssetCache.getCachedNode(key));
			put(atlasKey, value);			
		}
		return value;
	}

	public static GobSet getCachedModel(String key) {
		GobSet node = getCachedNode(key);
		String animPath = node.getAnimId();
		// The two-way link is redone on every call, even when both the node and the animation came
		// from the table.
		if (!animPath.equals("")) {
			Animation anim = getCachedTexture(animPath);
			node.setAnimSet(anim);
			anim.setGobSet(node);
		}
		return node;
	}

	public static GobSet getCachedNode(String key) {
		GobSet value = (GobSet)get(key);
		if (value == null) {
			value = AssetLoader.createModel(key);
			put(key, value);
		}
		return value;
	}

	public static TextureImage getCachedFile(String key) {
		TextureImage value = (TextureImage)get(key);
		if (value == null) {
			value = AssetLoader.createFile(key);
			put(key, value);
		}
		return value;
	}

	private static void put(String key, Object value) {
		cache.put(key, value);
	}
}
