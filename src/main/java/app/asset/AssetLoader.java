/*
 * Builds assets fresh on each call, with no caching, and hands raw reads and path rewriting to the
 * AssetResolver held by the application instance. A model is a GobSet whose image is made after
 * loading; when the GobSet names an animation, it is linked both ways to that animation. Texts are
 * read as bytes and wrapped for one language.
 */
package app.asset;

import anim.Animation;
import anim.GobSet;
import anim.MarkupFont;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import app.io.LocalizedStrings;
import app.render.AppInstance;
import app.render.TextureImage;
import app.ui3.Language;

public class AssetLoader {
	public static Animation loadTexture(String id) {
		return Animation.load(id);
	}

	public static String getAnimationPath(String path) {
		return AssetLoader.getResolver().getAnimationPath(path);
	}

	public static String getImagePath(String path) {
		return AssetLoader.getResolver().getImagePath(path);
	}

	public static byte[] readBytes(String id) {
		return AssetLoader.getResolver().readBytes(id);
	}

	public static MarkupFont loadAtlas(String id) {
		return MarkupFont.fromData(createModel(id));
	}

	public static GobSet loadModel(String id) {
		GobSet gobSet = createModel(id);
		// An empty animation id means the model has no animation, so no linking happens.
		if (!gobSet.getAnimId().isEmpty()) {
			Animation animation = loadTexture(gobSet.getAnimId());
			gobSet.setAnimSet(animation);
			animation.setGobSet(gobSet);
		}
		return gobSet;
	}

	public static GobSet createModel(String id) {
		GobSet gobSet = new GobSet();
		gobSet.load(id);
		// The image is created only after load has run on the set.
		gobSet.image = gobSet.createImage();
		return gobSet;
	}

	public static TextureImage createFile(String id) {
		return AssetLoader.getResolver().createFile(id);
	}

	/**
	 * The resolver is looked up from the application instance on every call rather than stored.
	 */
	public static AssetResolver getResolver() {
		return AppInstance.getInstance().getAssetResolver();
	}

	public static DataInputStream openDataInput(String id) {
		byte[] bytes = readBytes(id);
		return new DataInputStream(new ByteArrayInputStream(bytes));
	}

	public static LocalizedStrings loadTyped(String id, byte languageCode) {
		// The ISO code comes from the requested language and is kept even when the fallback file
		// below is read; ids are lowercased before reading.
		String isoCode = Language.getIsoCode(languageCode);
		byte[] bytes = AssetLoader.readBytes(id.toLowerCase());
		// A language whose texts file is not shipped shows the texts of the first language.
		if (bytes == null) {
			bytes = AssetLoader.readBytes(Language.getTextsFileName((byte) 0).toLowerCase());
		}
		return new LocalizedStrings(bytes, isoCode);
	}
}
