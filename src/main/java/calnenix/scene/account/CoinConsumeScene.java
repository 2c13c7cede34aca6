/*
 * Plays a full-screen overlay in which coins travel between two points of the main menu bar, sized
 * by a CoinPack. create() reads the shop and bank button positions and pushes the scene, and
 * onCreate() builds the sprite players and two pairs of particle effects through initFx. Each
 * updateOverlay() ticks the scene beneath, then runs updateFx on the source pair and on the target
 * pair. Each run hands young particles to the partner effect, recomputes the offsets reported by
 * getWidth and getHeight, and removes the scene once a partner effect finishes.
 */
package calnenix.scene.account;

import anim.AnimPlayer;
import anim.GobSet;
import anim.Drawable2;

import app.account.Sized;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;

import java.util.Random;

import app.ui.MainMenuBar;
import app.ui.MainMenuProvider;

import app.effects.BaseParticleEffect;
import app.effects.ParticleEffect;
import app.effects.ParticleEmitter2;
import app.effects.ShapedEmitter;

import app.render.Graphics;

import app.shop2.ItemType;

import game.scene.Scene;
import game.scene.SceneManager;

import app.ui3.UiFactory;

import calnenix.scene.FullscreenScene;

import ui.widget.Widget;

public class CoinConsumeScene extends FullscreenScene implements Sized {

	/**
	 * The fields are public and mutable. rateFactor widens the emission angle in initFx, and
	 * duration serves both as the low speed in initFx and as a divisor in updateRemainingCoins.
	 * FACTORED and CUSTOM_PURCHASE are rewritten by each lookup, so an earlier result a caller
	 * still holds changes as well.
	 */
	public enum CoinPack {
		UNICOINS_5(5, 0, 5, 0, 1f, 5), UNICOINS_20(20, 0, 20, 0, 1f, 20), UNICOINS_25(25, 0, 25, 0, 1f, 25), UNICOINS_50(50, 0, 50, 0, 1f, 30), UNICOINS_99(99, 0, 99, 0, 1f, 35), UNICOINS_100(100, 0, 100, 0, 1f, 35), UNICOINS_199(199, 0, 199, 0, 1f, 40), UNICOINS_299(299, 0, 299, 0, 1f, 45), UNICOINS_499(499, 0, 499, 0, 1f,
				50), UNICOINS_999(999, 0, 999, 0, 1f, 100), UNICOINS_1499(1499, 0, 1499, 0, 1f, 150), CUSTOM_PURCHASE(0, 0, 0, 0, 1f, 30), GIFT_TO_FRIEND(0, 100, 0, 100, 1f, 30), FACTORED(0, 0, 0, 0, 1f, 0);

		public int sourceCount;
		public int bonusCount;
		public int targetCount;
		public int targetBonus;
		public float rateFactor;
		public float duration;

		private CoinPack(int sourceCount, int bonusCount, int targetCount, int targetBonus, float rateFactor, float duration) {
			this.sourceCount = sourceCount;
			this.bonusCount = bonusCount;
			this.targetCount = targetCount;
			this.targetBonus = targetBonus;
			this.rateFactor = rateFactor;
			this.duration = duration;
		}

		/**
		 * Target counts copy the source counts, and rateFactor is left at its constant value 1.
		 */
		private void setValues(int sourceCount, int bonusCount, float duration) {
			this.sourceCount = sourceCount;
			this.bonusCount = bonusCount;
			this.targetCount = sourceCount;
			this.targetBonus = bonusCount;
			this.duration = duration;
		}

		/**
		 * Example: scaled(UNICOINS_20, 3) sets FACTORED to source and target 60, bonuses 0 and
		 * duration 60.
		 */
		public static CoinPack scaled(CoinPack base, int factor) {
			FACTORED.bonusCount = base.bonusCount * factor;
			FACTORED.sourceCount = base.sourceCount * factor;
			FACTORED.targetCount = base.targetCount * factor;
			FACTORED.targetBonus = base.targetBonus * factor;
			FACTORED.rateFactor = base.rateFactor;
			FACTORED.duration = base.duration * factor;
			return FACTORED;
		}

		public static CoinPack forToken(ItemType itemType) {
			return forTokenScaled(itemType, 1);
		}

		/**
		 * Only the undo, upload, extra game, extra archive and gift cases scale by count; the
		 * fixed tiers return their constant whatever the count.
		 */
		public static CoinPack forTokenScaled(ItemType itemType, int count) {
			switch (itemType) {
			case UNDO_TURN_TOKEN:
				return scaled(CoinPack.UNICOINS_5, count);
			case UPLOAD_MAP_TOKEN:
				return scaled(CoinPack.UNICOINS_20, count);
			case EXTRA_GAME:
				//$FALL-THROUGH$
			case EXTRA_ARCHIVE:
				return scaled(CoinPack.UNICOINS_50, count);
			case JOIN_TOURNAMENT_CONSUMABLE:
				//$FALL-THROUGH$
			case CHANGE_USERNAME_CONSUMABLE:
				return CoinPack.UNICOINS_99;
			case GIFT_TO_PLAYER:
				return scaled(GIFT_TO_FRIEND, count);
			case CHOOSE_PREFERRED_RACE_ICON:
				//$FALL-THROUGH$
			case ACCESS_CHAMPIONSHIP:
				return CoinPack.UNICOINS_199;
			case SUPPORT_OUR_DEVELOPERS:
				return CoinPack.UNICOINS_299;
			case FLAG_PACK_HERALDIC:
				//$FALL-THROUGH$
			case FLAG_PACK_US:
				//$FALL-THROUGH$
			case FLAG_PACK_VARIOUS:
				//$FALL-THROUGH$
			case FLAG_PACK_ZODIAC:
				return CoinPack.UNICOINS_499;
			case UNDO_TURN_INFINITE:
				return CoinPack.UNICOINS_999;
			case FLAG_ANIMATION:
				return CoinPack.UNICOINS_1499;
			default:
				// The int cast binds to bonusPrice before the multiplication by count.
				return forAmount(itemType.price * count, (int) itemType.bonusPrice * count);
			}
		}

		/**
		 * Duration grows with the combined total: 300 plus 20 gives 320, which falls in the 250
		 * band, so the duration is 35. The final branch catches every total left, including zero
		 * and negative totals.
		 */
		public static CoinPack forAmount(int sourceCount, int bonusCount) {
			int total = sourceCount + bonusCount;
			if (total >= 1000)
				CoinPack.CUSTOM_PURCHASE.setValues(sourceCount, bonusCount, 115);
			else if (total >= 500)
				CoinPack.CUSTOM_PURCHASE.setValues(sourceCount, bonusCount, 50);
			else if (total >= 250)
				CoinPack.CUSTOM_PURCHASE.setValues(sourceCount, bonusCount, 35);
			else if (total >= 100)
				CoinPack.CUSTOM_PURCHASE.setValues(sourceCount, bonusCount, 30);
			else if (total >= 50)
				CoinPack.CUSTOM_PURCHASE.setValues(sourceCount, bonusCount, 25);
			else if (total < 50)
				CoinPack.CUSTOM_PURCHASE.setValues(sourceCount, bonusCount, 20);
			return CoinPack.CUSTOM_PURCHASE;
		}
	}

	/**
	 * Set by onCreate and cleared after the first updateOverlay. While it is true, updateFx frees
	 * one slot per partner emitter before transferring.
	 */
	private boolean firstFrame;
	private ParticleEffect consumeFx;
	private ParticleEffect consumeWindFx;
	private ParticleEffect targetFx;
	private ParticleEffect targetWindFx;
	private AnimPlayer[] coinSprites;
	private AnimPlayer[] windSprites;
	/**
	 * Counts particles handed over by transferCoins. updateRemainingCoins adds them to the live
	 * counts, so moved particles keep counting.
	 */
	private int sourceCoinsMoved;
	private int targetCoinsMoved;

	/**
	 * sourceOffsetX is returned by getHeight and sourceOffsetY by getWidth.
	 */
	private int sourceOffsetX;
	private int sourceOffsetY;

	private float sourceX;
	private float sourceY;
	private float targetX;
	private float targetY;
	private CoinPack coinPack;

	private CoinConsumeScene(float sX, float sY, float tX, float tY, CoinPack pack) {
		super();
		sourceX = sX;
		sourceY = sY;
		targetX = tX;
		targetY = tY;
		coinPack = pack;
	}

	/**
	 * Each side takes a particle count (moved plus alive in consumeFx or targetFx) and multiplies
	 * it by amount²/(target·duration), then caps the product at the amount and subtracts it.
	 * UNICOINS_20 gives 400/400 = 1, so 5 particles leave 15. GIFT_TO_FRIEND gives 10000/3000 ≈
	 * 3.33, so 6 particles leave 100 - 20 = 80. A zero amount over a zero divisor yields NaN,
	 * which the int cast turns into 0, so that offset stays 0.
	 */
	private void updateRemainingCoins() {
		int consumeAlive = sourceCoinsMoved;
		for (ParticleEmitter2 e : consumeFx.getEmitters())
			consumeAlive += e.aliveCount;
		int windAlive = targetCoinsMoved;
		for (ParticleEmitter2 e : targetFx.getEmitters())
			windAlive += e.aliveCount;

		final int sourceRemaining = coinPack.sourceCount;
		final float rateR = coinPack.targetCount;
		final float duration = coinPack.duration;
		final int bonusRemaining = coinPack.bonusCount;
		final float rateB = bonusRemaining * bonusRemaining / (coinPack.targetBonus * duration);
		sourceOffsetX = sourceRemaining - Math.min(sourceRemaining, (int) (consumeAlive * ((sourceRemaining * sourceRemaining) / (rateR * duration))));
		sourceOffsetY = bonusRemaining - Math.min(bonusRemaining, (int) (windAlive * rateB));
	}

	/**
	 * A particle counts as landed once its y reaches 40 past the screen height. aliveCount and
	 * collected are kept in step with the flag.
	 */
	private void collectLandedCoins(ParticleEffect effect) {
		for (ParticleEmitter2 emitter : effect.getEmitters()) {
			float marginY = SceneManager.getScreenHeight() + 40;
			for (int i = 0; i < emitter.particles.length; ++i)
				if (emitter.alive[i])
					if (emitter.particles[i].getY() >= marginY) {
						emitter.alive[i] = false;
						--emitter.aliveCount;
						++emitter.collected;
					}
		}
	}

	/**
	 * Kills only the first live particle of each emitter.
	 */
	private void releaseCoins(ParticleEffect effect) {
		for (ParticleEmitter2 emitter : effect.getEmitters()) {
			boolean[] alive = emitter.alive;
			for (int i = 0; i < alive.length; ++i)
				if (alive[i]) {
					alive[i] = false;
					--emitter.aliveCount;
					break;
				}
		}
	}

	/**
	 * Loads the coin and wind definitions from the internal fx folder, then retunes them, with
	 * sizes scaled to screen height. alpha is the angle in degrees whose tangent is half the width
	 * times rateFactor over the height. Coin offsets span 90±alpha and ranges span 90±2·alpha. For
	 * example, a 1920×1080 screen with rateFactor 1 gives alpha ≈ 41.6, so offsets run 48.4 to
	 * 131.6 and ranges 6.8 to 173.2.
	 */
	private void initFx(float posX, float posY, ParticleEffect effect, ParticleEffect windEffect, Drawable2[] sprites, Drawable2[] windSprites, int count) {
		FileHandle dir = Gdx.files.internal("fx");
		effect.load(dir.child("fx_coin_consume.txt"), dir);
		windEffect.load(dir.child("fx_coin_wind_gravity.txt"), dir);

		float width = SceneManager.getScreenWidth();
		float height = SceneManager.getScreenHeight();
		float scaling = height / 1f;
		float minSize = 0.5f * scaling;
		float maxSize = 1f * scaling;
		float minRot = 0.1f * scaling;

		float avgSize = (minSize + maxSize) / 2;
		float centeringShift = -0.25f * avgSize;

		float alpha = (float) (Math.atan2(width * 0.5f * coinPack.rateFactor, height) * 180 / Math.PI);
		float beta = 2 * alpha;
		float deltaMin = 90 - alpha, deltaMax = 90 + alpha;
		float waveMin = 90 - beta, waveMax = 90 + beta;

		// tune coin formation
		float maxLife = 0;
		for (ParticleEmitter2 emitter : effect.getEmitters()) {
			ShapedEmitter e = (ShapedEmitter) emitter;
			emitter.originX = posX;
			emitter.originY = posY;
			e.setAdditive(true);
			// Consume effects get targetCount here and target effects get targetBonus, so packs
			// without a bonus produce zero-count target emitters.
			emitter.count = count;
			emitter.speedRange.setLow(coinPack.duration);
			emitter.posXRange.setRange(minSize, maxSize);
			emitter.posXRange.setOffsetRange(centeringShift, 0);
			emitter.posYRange.setOffsetRange(deltaMin, deltaMax);
			emitter.posYRange.setRange(waveMin, waveMax);
			emitter.duration.setLow(emitter.duration.getLow() + 50);
			float min = emitter.lifeTime.getHigh() * 1f;
			emitter.duration.setRange(min, min + 500);
			emitter.alphaRange.setLow(1f);
			emitter.alphaRange.setHigh(0.5f);
			if (sprites.length == 1)
				e.setSource(sprites[0]);
			else
				e.setSources(sprites);
			// Each pass overwrites maxLife, so it ends as the last coin emitter's life high. The
			// wind lifetimes below are extended by it.
			maxLife = emitter.getLifeRange().getHigh();
		}

		// tune wind
		Array<ParticleEmitter2> all = windEffect.getEmitters();
		minSize = avgSize * 0.3f;
		maxSize = minSize * 2;
		for (int i = 0; i < all.size; ++i) {
			ParticleEmitter2 emitter = all.get(i);
			ShapedEmitter e = (ShapedEmitter) emitter;
			emitter.speedRange.setHigh(0);
			emitter.speedRange.setLow(0);
			emitter.originX = posX;
			emitter.originY = posY;
			e.setAdditive(true);
			emitter.count = count;
			float min = emitter.lifeTime.getHigh() * 0.5f;
			emitter.lifeTime.setHigh(emitter.lifeTime.getHigh() + maxLife);
			emitter.duration.setRange(min, min + 500);
			emitter.fixedAngle.set(true);
			emitter.posXRange.setLow(minSize);
			emitter.rotRange.setHigh(-minRot);
			emitter.rotRange.setLow(minRot);
			emitter.spreadRange.setLow(maxSize);
			if (windSprites.length == 1)
				e.setSource(windSprites[0]);
			else
				e.setSources(windSprites);
			all.set(i, e);
		}
		effect.begin();
		windEffect.begin();
		effect.end();
		windEffect.end();
	}

	/**
	 * The source sits at the shop button's right edge, minus icon 9's width plus 16. The target
	 * sits 16 past half of icon 11's width from the bank button's left. Both use their button's
	 * vertical centre. Without a provider or a bar, both fall back to half the screen width at y
	 * 0.
	 */
	public static CoinConsumeScene create(CoinPack pack) {
		MainMenuProvider provider = (MainMenuProvider) SceneManager.findScene(MainMenuProvider.class);
		float x, y0, x1 = SceneManager.getScreenWidth() / 2f, y1 = 0;
		if (provider != null) {
			MainMenuBar scene = provider.getMainMenu();
			if (scene != null) {
				Widget shopButton = scene.getShopButton();
				Widget bankButton = scene.getBankButton();
				GobSet icons = UiFactory.getInstance2().iapSheet;

				x = shopButton.getAbsolutePosition().x + shopButton.widthProperty.getValue() - icons.getGob(9).width + 16;
				y0 = shopButton.getAbsolutePosition().y + shopButton.heightProperty.getValue() / 2f;
				x1 = bankButton.getAbsolutePosition().x + icons.getGob(11).width / 2f + 16;
				y1 = bankButton.getAbsolutePosition().y + bankButton.heightProperty.getValue() / 2f;
			} else {
				x = x1;
				y0 = y1;
			}
		} else {
			x = x1;
			y0 = y1;
		}
		CoinConsumeScene scene = new CoinConsumeScene(x, y0, x1, y1, pack);
		SceneManager.pushScene(scene);
		return scene;
	}

	/**
	 * The null checks cover a reset that runs before onCreate has created the effects.
	 */
	@Override
	public void unload() {
		super.unload();
		if (consumeFx != null)
			consumeFx.dispose();
		if (consumeWindFx != null)
			consumeWindFx.dispose();
		if (targetFx != null)
			targetFx.dispose();
		if (targetWindFx != null)
			targetWindFx.dispose();
	}

	/**
	 * Order matters. Effects advance first, then young particles are transferred, and then offsets
	 * are recomputed from the new counts. Landed target particles are collected before the finish
	 * check. countAsTarget picks which counter receives the transferred amount.
	 */
	private void updateFx(ParticleEffect sourceFx, ParticleEffect targetFx, boolean release, boolean countAsTarget) {
		float delta = Gdx.graphics.getDeltaTime();
		sourceFx.update(delta);
		targetFx.update(delta);

		if (release)
			releaseCoins(targetFx);

		int amount = transferCoins(sourceFx, targetFx);
		if (countAsTarget)
			targetCoinsMoved += amount;
		else
			sourceCoinsMoved += amount;
		updateRemainingCoins();
		collectLandedCoins(targetFx);
		// This check runs in both updateFx calls, so either partner effect finishing removes the
		// scene.
		if (allFinished(targetFx))
			remove();
	}

	/**
	 * Ticks the scene beneath first so it keeps running behind the overlay. The source pair's
	 * transfers go to sourceCoinsMoved and the target pair's go to targetCoinsMoved.
	 */
	@Override
	public void updateOverlay(int millis) {
		Scene data = getNextScene();
		if (data != null)
			data.tick(millis);

		super.updateOverlay(millis);
		for (AnimPlayer p : coinSprites)
			p.update(millis);
		for (AnimPlayer p : windSprites)
			p.update(millis);
		updateFx(consumeFx, consumeWindFx, firstFrame, false);
		updateFx(targetFx, targetWindFx, firstFrame, true);
		firstFrame = false;
	}

	@Override
	public int getWidth() {
		return sourceOffsetY;
	}

	@Override
	public int getHeight() {
		return sourceOffsetX;
	}

	/**
	 * Only the first emitter of each effect takes part. Each live particle aged 50 or less gets a
	 * newly activated slot in B at its own position and is then killed in A. If B has no free
	 * slot, the particle stays alive in A. The search starts at index i, so B needs at least as
	 * many slots as A. Returns the count moved, or 0 if either effect has no emitters.
	 */
	public int transferCoins(ParticleEffect from, ParticleEffect to) {
		int moved = 0;
		if (from.getEmitters().size > 0 && to.getEmitters().size > 0) {
			ParticleEmitter2 emitterA = from.getEmitters().first();
			ParticleEmitter2.Particle[] validParticlesA = emitterA.particles;
			ParticleEmitter2 emitterB = to.getEmitters().first();
			ParticleEmitter2.Particle[] validParticlesB = emitterB.particles;
			boolean[] aliveA = emitterA.alive;
			boolean[] aliveB = emitterB.alive;
			for (int i = 0; i < validParticlesA.length; ++i) {
				if (aliveA[i]) {
					if (validParticlesA[i].age <= 50) {
						int j = i;
						while (aliveB[j]) {
							if (++j >= validParticlesB.length) {
								j = -1;
								break;
							}
						}

						// wrap around and look for a free slot before i
						if (j == -1) {
							for (int k = 0; k < i; ++k) {
								if (!aliveB[k]) {
									j = k;
									break;
								}
							}
						}
						if (j != -1) {
							emitterB.activate(j);
							validParticlesB[j].setX(validParticlesA[i].getX());
							validParticlesB[j].setY(validParticlesA[i].getY());
							aliveA[i] = false;
							--emitterA.aliveCount;
							++moved;
						}
					}
				}
			}
		}
		return moved;
	}

	/**
	 * True only when every emitter passes isFinished, and also for an effect with no emitters.
	 */
	public boolean allFinished(BaseParticleEffect effect) {
		boolean finished = true;
		for (ParticleEmitter2 emitter : effect.getEmitters())
			if (!finished || !isFinished(emitter))
				finished = false;
		return finished;
	}

	/**
	 * Finished when the emitter reports done, or when its elapsed time has reached its total and
	 * no alive flag is set.
	 */
	public boolean isFinished(ParticleEmitter2 emitter) {
		boolean someParticle = false;
		boolean[] alive = emitter.alive;
		for (int i = 0; i < alive.length; i++)
			someParticle |= alive[i];
		return emitter.isDone() || (emitter.elapsedMillis >= emitter.totalMillis && !someParticle);
	}

	/**
	 * Each animation player is advanced by a random frame count so the sprites do not animate in
	 * step. The target effects use sprite 12 alone for both coin and wind.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		coinSprites = new AnimPlayer[5];
		windSprites = new AnimPlayer[5];
		Random random = new Random();
		for (int i = 0; i < 5; ++i) {
			AnimPlayer coin = new AnimPlayer(app.iapSheet, 2);
			AnimPlayer wind = new AnimPlayer(app.iapSheet, 3);
			coinSprites[i] = coin;
			windSprites[i] = wind;
			coin.update(random.nextInt(coin.getAnimFrameCount()));
			wind.update(random.nextInt(coin.getAnimFrameCount()));
		}
		Drawable2[] targetSprites = { app.iapSheet.getGob(12) };
		consumeFx = new ParticleEffect();
		consumeWindFx = new ParticleEffect();
		targetFx = new ParticleEffect();
		targetWindFx = new ParticleEffect();
		initFx(sourceX, sourceY, consumeFx, consumeWindFx, coinSprites, windSprites, coinPack.targetCount);
		initFx(targetX, targetY, targetFx, targetWindFx, targetSprites, targetSprites, coinPack.targetBonus);
		firstFrame = true;
	}

	/**
	 * Draws the scene beneath, then this scene, then the four effects in order.
	 */
	@Override
	public void render(Graphics g) {
		Scene data = getNextScene();
		if (data != null)
			data.render(g);

		super.render(g);

		consumeFx.draw(g);
		consumeWindFx.draw(g);
		targetFx.draw(g);
		targetWindFx.draw(g);
	}

}
