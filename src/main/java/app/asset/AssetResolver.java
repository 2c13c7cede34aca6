/*
 * Passes asset reads to the application instance and rewrites file extensions, keeping everything
 * up to and including the last dot: "ui/hero.png" becomes "ui/hero.anim", and a path with no dot
 * becomes just "anim".
 */
package app.asset;

import app.render.AppInstance;
import app.render.TextureImage;

public class AssetResolver {
	public String getAnimationPath(String imagePath) {
		return imagePath.substring(0, imagePath.lastIndexOf('.') + 1) + "anim";
	}

	public String getImagePath(String pngPath) {
		return pngPath.substring(0, pngPath.lastIndexOf('.') + 1) + "png";
	}

	public byte[] readBytes(String assetId) {
		return AppInstance.getInstance().readAsset(assetId);
	}

	public TextureImage createFile(String path) {
		return new TextureImage(path);
	}
}
