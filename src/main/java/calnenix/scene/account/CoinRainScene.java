/*
 * Rains coins over the screen for a RainReward and counts them as they leave it. onCreate replaces
 * the loaded emitters with four staggered copies of the first. Each updateOverlay ticks the scene
 * beneath, advances the effect and retires particles that pass 40 beyond the screen height. It
 * then turns the collected count into the offsets reported by getWidth and getHeight. The scene
 * removes itself once the collected coins reach totalCoins.
 */
package calnenix.scene.account;

import anim.AnimPlayer;
import anim.Gob;

import app.account.Sized;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;

import java.util.Random;
import java.util.concurrent.TimeUnit;

import app.ui.MainMenuBar;

import app.effects.ParticleEffect;
import app.effects.ParticleEmitter2;
import app.effects.ShapedEmitter;

import app.billing.ProductInfo;

import app.render.Graphics;

import game.scene.Scene;
import game.scene.SceneManager;

import calnenix.scene.FullscreenScene;

public class CoinRainScene extends FullscreenScene implements Sized {

	/**
	 * Every preset has baseCoins 0, and its totalCoins, the particle count, can differ from
	 * bonusCoins. fillRatio is the share of screen width that coins fall across, and scale
	 * multiplies coin size.
	 */
	public enum RainReward {
		UNICOINS_200(0, 200, 200, 0.5f, 15), UNICOINS_550(0, 550, 400, 0.6f, 25), UNICOINS_1200(0, 1200, 600, 0.75f, 40), UNICOINS_2500(0, 2500, 1000, 0.9f, 60), UNICOINS_6500(0, 6500, 1500, 1f, 80), UNICOINS_14000(0, 14000, 2000, 1f, 160), CUSTOM_REWARD(0, 0, 0, 0.5f, 30);

		public int baseCoins;
		public int bonusCoins;
		public int totalCoins;
		public float fillRatio;
		public float speed;
		public float scale;

		private RainReward(int baseCoins, int bonusCoins, int total, float fillRatio, float speed) {
			this(baseCoins, bonusCoins, total, fillRatio, speed, 1);
		}

		private RainReward(int baseCoins, int bonusCoins, int total, float fillRatio, float speed, float scale) {
			this.baseCoins = baseCoins;
			this.bonusCoins = bonusCoins;
			totalCoins = total;
			this.fillRatio = fillRatio;
			this.speed = speed;
			this.scale = scale;
		}

		private void setAmounts(int baseCoins, int bonusCoins, float fillRatio, float speed) {
			this.baseCoins = baseCoins;
			this.bonusCoins = bonusCoins;
			totalCoins = baseCoins + bonusCoins;
			this.fillRatio = fillRatio;
			this.speed = speed;
			scale = 1;
		}

		public static RainReward forReward(ProductInfo reward) {
			return byIndexClamped(reward.getTier());
		}

		/**
		 * Writes into the shared CUSTOM_REWARD. setAmounts resets scale to 1, so only totals under
		 * 25 keep 0.7. For example, 300 plus 0 gives fill 0.6 and speed 35.
		 */
		public static RainReward forAmount(int coinAmount, int bonusAmount) {
			int total = coinAmount + bonusAmount;
			if (total < 100) {
				RainReward.CUSTOM_REWARD.setAmounts(coinAmount, bonusAmount, 0.4f, 15);
				if (total < 25)
					RainReward.CUSTOM_REWARD.scale = 0.7f;
			} else if (total >= 1000)
				RainReward.CUSTOM_REWARD.setAmounts(coinAmount, bonusAmount, 1, 125);
			else if (total >= 500)
				RainReward.CUSTOM_REWARD.setAmounts(coinAmount, bonusAmount, 0.8f, 70);
			else if (total >= 250)
				RainReward.CUSTOM_REWARD.setAmounts(coinAmount, bonusAmount, 0.6f, 35);
			else if (total >= 100)
				RainReward.CUSTOM_REWARD.setAmounts(coinAmount, bonusAmount, 0.5f, 30);
			return RainReward.CUSTOM_REWARD;
		}

		/**
		 * With seven constants, -3 gives UNICOINS_200 and 10 gives CUSTOM_REWARD.
		 */
		public static RainReward byIndexClamped(int value) {
			return RainReward.values()[Math.max(0, Math.min(value, RainReward.values().length - 1))];
		}
	}

	private ParticleEffect coinFx;
	private AnimPlayer[] coinSprites;
	private boolean coinSoundPending;
	private int coinSoundTimer;
	private final RainReward reward;
	public int offsetX;
	public int offsetY;
	private boolean finished;
	private boolean showOverlay;
	private MainMenuBar menuBar;

	public CoinRainScene(RainReward reward) {
		this(reward, false);
	}

	public CoinRainScene(RainReward reward, boolean showOverlay) {
		super();
		this.reward = reward;
		this.showOverlay = showOverlay;
	}

	/**
	 * remainingCount is the collected count times the base share of the total, and each offset is
	 * minus the part of its amount not yet covered. Example: base 300, bonus 100, total 400 and
	 * 200 collected give 150, so offsetX is -150 and offsetY is 0. With baseCoins 0, as in every
	 * preset, offsetX stays 0 and offsetY stays minus bonusCoins. A totalCoins of 0 makes finished
	 * true at once.
	 */
	private void updateOffsets() {
		int collected = 0;
		for (ParticleEmitter2 e : coinFx.getEmitters())
			collected += e.collected;
		finished = collected >= reward.totalCoins;
		int remainingCount = (int) (collected * ((float) reward.baseCoins / reward.totalCoins));

		offsetX = -(reward.baseCoins - Math.min(reward.baseCoins, remainingCount));
		offsetY = -(reward.bonusCoins - Math.min(reward.bonusCoins, remainingCount));
	}

	private void collectCoins() {
		for (ParticleEmitter2 emitter : coinFx.getEmitters()) {
			float marginY = SceneManager.getScreenHeight() + 40;
			for (int i = 0; i < emitter.particles.length; ++i)
				if (emitter.alive[i]) {
					if (emitter.particles[i].getY() >= marginY) {
						emitter.alive[i] = false;
						--emitter.aliveCount;
						++emitter.collected;
						coinSoundPending = true;
					}
				}
		}
		// The pending flag outlasts the 100 ms cooldown, so coins landing within it still trigger
		// one sound once the timer reaches 100.
		if (coinSoundPending && coinSoundTimer >= 100) {
			canvas.resources.playSfx("sfx/coin.wav");
			coinSoundTimer = 0;
			coinSoundPending = false;
		}
	}

	@Override
	public void unload() {
		super.unload();
		if (coinFx != null)
			coinFx.dispose();
	}

	@Override
	public void updateOverlay(int deltaTimeMillis) {
		Scene data = getNextScene();
		if (data != null)
			data.tick(deltaTimeMillis);

		super.updateOverlay(deltaTimeMillis);
		for (AnimPlayer p : coinSprites)
			p.update((int) (deltaTimeMillis * 1f));
		coinSoundTimer += deltaTimeMillis;
		float delta = Gdx.graphics.getDeltaTime() * 1;
		coinFx.update(delta);

		collectCoins();
		updateOffsets();
		// On the finishing frame the scene beneath is ticked a second time with the same delta
		// before removal.
		if (finished) {
			if (data != null)
				data.tick(deltaTimeMillis);
			remove();
		}
	}

	@Override
	public int getWidth() {
		return offsetY;
	}

	@Override
	public int getHeight() {
		return offsetX;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		coinFx = new ParticleEffect();

		FileHandle dir = Gdx.files.internal("fx");
		coinFx.load(dir.child("fx_coin_rain.txt"), dir);
		coinSprites = new AnimPlayer[20];
		Random r = new Random();
		for (int i = 0; i < coinSprites.length; ++i) {
			AnimPlayer sprite = new AnimPlayer(app.iapSheet, 2);
			coinSprites[i] = sprite;
			sprite.update(r.nextInt(sprite.getAnimFrameCount()));
		}
		Gob source = app.iapSheet.getGob(12);

		Array<ParticleEmitter2> all = coinFx.getEmitters();
		// The first loaded emitter serves only as a template. The effect is emptied and refilled
		// with four copies whose start delays are 1, 1.25, 1.5 and 1.75.
		ShapedEmitter gravityEmitter = (ShapedEmitter) all.first();
		all.clear();

		int carry = reward.totalCoins;
		for (int i = 0; i < 4; ++i) {
			ShapedEmitter emitter = new ShapedEmitter(gravityEmitter);
			emitter.setStartDelay(1 + i * 0.25f);
			all.add(emitter);

			float width = SceneManager.getScreenWidth();
			float height = SceneManager.getScreenHeight();
			float activeWidth = width * reward.fillRatio;
			// Coins spawn across a horizontally centred band. A width of 1000 with fillRatio 0.6
			// gives a 600-wide band starting at 200.
			emitter.originX = (width - activeWidth) / 2;
			emitter.originY = 0;
			int count;
			// The first three emitters take a quarter of totalCoins each and the last takes the
			// remainder, so 1002 splits as 250, 250, 250 and 252.
			if (i == 3)
				count = carry;
			else
				count = reward.totalCoins / 4;
			emitter.quota = count;
			carry -= count;
			emitter.count = count;
			emitter.spawnRange.setLow(activeWidth);
			emitter.emission.setLow(reward.speed);
			emitter.totalMillis = TimeUnit.MINUTES.toMillis(1);
			emitter.duration.setHigh(TimeUnit.MINUTES.toMillis(1));
			emitter.duration.setLow(TimeUnit.MINUTES.toMillis(1));
			float baseSize = height * emitter.sizeFactor * reward.scale;
			emitter.posXRange.setHigh(baseSize * 0.9f);
			emitter.posXRange.setLow(baseSize * 1.1f);
			// Rewards with bonus coins draw the static sprite 12; all others use the animated
			// players.
			if (reward.bonusCoins > 0)
				emitter.setSource(source);
			else
				emitter.setSources(coinSprites);
		}

		// The menu bar is always built but is attached only when showOverlay is set.
		menuBar = new MainMenuBar(this);
		if (showOverlay)
			addNode(menuBar);

		coinFx.end();
	}

	@Override
	public void render(Graphics g) {
		Scene data = getNextScene();
		if (data != null)
			data.render(g);

		super.render(g);
		coinFx.draw(g);
	}

}
