/*
 * Shows the reward panel for one game: a claim button while the reward is AVAILABLE, or a status
 * line for CLAIMED, EXPIRED and NOT_AVAILABLE. The panel is built in refreshView, which
 * onFrameUpdate calls whenever the static rewardVersion differs from the last version drawn. A
 * finished claim request also calls refreshView. The claim button reads readiness and the
 * remaining time once, when it is built, and its click path depends on ad availability. Static
 * formatDuration helpers turn milliseconds into localized hour, minute and second text through a
 * reusable TextBuilder.
 */
package app.seats;

import anim.AnimPlayer;
import app.animation.ShaderType;
import app.animation.WipeEffect;
import app.battle.Availability;
import app.battle.CommandType;
import app.battle.Game;
import app.config.GameConfig;
import app.battle.GamePlayer;
import app.battle.RewardCalculator;
import app.battle.ItemStack;
import app.command.CommandListener;
import app.input.ClickListener;
import app.layout.HorizontalStack;
import app.layout.SizeRule;
import app.layout.VerticalStack;
import app.pointer.PointerInputEvent;
import app.render.AppInstance;
import app.request3.ClaimMissionRewardCommand;
import app.shop2.ItemType;
import app.ui3.UiFactory;
import app.widget.BaseTextWidget;
import app.widget.BitmapLabel;
import app.widget.IconTextButton;
import java.util.concurrent.TimeUnit;
import scene.LabelActor;
import game.scene.Scene;
import game.scene.SceneManager;
import ui.widget.Alignment;
import ui.widget.Widget;
import calnenix.AdManager;
import calnenix.scene.account.CoinRainScene;
import calnenix.scene.dialog.ConfirmationDialogScene;
import calnenix.scene.dialog.DialogScene;
import calnenix.scene.dialog.MoreButtonsDialogScene;
import calnenix.scene.dialog.RewardedAdDialogScene;

public class GameRewardScene extends Widget {
	private final Scene parent;
	private final UiFactory app;
	private final Game game;
	/**
	 * The reward state read from game.difficultyLevel(); its availability and its visibility stack
	 * decide what the panel shows.
	 */
	private final GamePlayer reward;
	private final TextBuilder textBuilder;
	private final IconTextButton claimButton;
	private final BaseTextWidget statusText;

	/**
	 * Static, so every panel shares it, and each constructor resets it to 0. When it is positive,
	 * the CLAIMED text also gets " + " followed by this value.
	 */
	public static int rewardVersion;
	/**
	 * The rewardVersion last drawn; onFrameUpdate compares the two to decide whether to rebuild.
	 */
	private int renderedVersion = 0;

	public GameRewardScene(Scene scene, Game game) {
		super(null);
		this.parent = scene;
		app = UiFactory.getInstance2();
		this.game = game;

		reward = game.difficultyLevel();

		textBuilder = new TextBuilder();
		setLayout(new VerticalStack(app.halfLineHeight)
			.setHorizontalAnchor(Alignment.CENTER));
		// A tutorial game in the INITIAL state is forced to an available gift of 5 before
		// createClaimButton runs, because the button reads reward.visibility when it is built.
		if (game.isTutorialGame() && reward.state.equals(CommandType.PlayerType.INITIAL)) {
			setClaimAvailable();
		}

		claimButton = createClaimButton();
		statusText = createStatusText();

		// Since renderedVersion also starts at 0, no rebuild happens until something changes
		// rewardVersion or calls refreshView.
		rewardVersion = 0;
	}

	/**
	 * Resets the shared builder first. A zero duration gives colored local text 1352. Otherwise,
	 * 3,725,000 ms gives h=1, leaves 125,000, then m=2 and s=5, so the text is 1 with the hour
	 * suffix and 2 with the minute suffix, and seconds are dropped. 125,000 ms gives h=0, so the
	 * text is 2 with the minute suffix and 5 with the seconds suffix.
	 */
	public static String formatDuration(long duration, TextBuilder textBuilder,
										UiFactory app,
										boolean animatedIcon, boolean glueText) {
		textBuilder.reset();
		if (duration == 0) {
			textBuilder.append('┎');
			textBuilder.appendWide(0xa0ffa0);
			textBuilder.appendLocalText(1352);
			textBuilder.append('┑');
			return textBuilder.toString();
		}
		if (glueText) {
			textBuilder.append('\u2847');
		}
		if (animatedIcon) {
			textBuilder.append('\u2004');  // next icon should jump
		}
		TimeUnit timeUnit = TimeUnit.MILLISECONDS;
		long h = timeUnit.toHours(duration);
		duration -= TimeUnit.HOURS.toMillis(h);
		long m = timeUnit.toMinutes(duration);
		long s = timeUnit.toSeconds(duration - TimeUnit.MINUTES.toMillis(m));
		if (h > 0) {
			textBuilder.appendLong(h);
			textBuilder.appendText(app.getString(264));
			textBuilder.appendText(" ");
		}
		textBuilder.appendLong(m);
		textBuilder.appendText(app.getString(261));
		if (h == 0) {
			textBuilder.appendText(" ");
			textBuilder.appendLong(s);
			textBuilder.appendText(app.getString(277));
		}
		textBuilder.append('┑');

		return textBuilder.toString();
	}

	/**
	 * Same as formatDuration with animatedIcon set and no glue prefix.
	 */
	public static String formatCompactDuration(long duration, TextBuilder tb, UiFactory app) {
		return formatDuration(duration, tb, app, true, false);
	}

	/**
	 * Same as formatDuration with both the animated-icon and glue prefixes.
	 */
	public static String formatDurationWithIcons(long duration, TextBuilder tb, UiFactory app) {
		return formatDuration(duration, tb, app, true, true);
	}

	/**
	 * Same as formatDuration without the glue prefix; the caller chooses the animated-icon prefix.
	 */
	public static String formatDurationFlagged(long duration, TextBuilder tb, UiFactory app, boolean animated) {
		return formatDuration(duration, tb, app, animated, false);
	}

	@Override
	protected void onFrameUpdate(int result) {
		super.onFrameUpdate(result);
		// Any change to the shared rewardVersion rebuilds this panel on the next frame.
		if (rewardVersion != renderedVersion) {
			refreshView();
		}
	}

	private BaseTextWidget createStatusText() {
		BitmapLabel statusText = app.createTextBlock("");
		statusText.setJustify(Alignment.CENTER);
		// Adds spaceWidth padding on the left and right only.
		statusText.padding.set(0, app.spaceWidth, 0, app.spaceWidth);
		return statusText;
	}

	private IconTextButton createClaimButton() {
		String text = app.getString(1345);
		// Both values are captured once, so the countdown label and the "not ready" dialog show
		// the time left when the button was built.
		final boolean ready = reward.visibility.remainingMillis <= 0;
		final long remaining = reward.visibility.remainingMillis;
		IconTextButton button = app.createSizedButton(parent, "", new ClickListener() {
			@Override
			public void onClick(PointerInputEvent e, Widget c) {
				if (ready) {
					// If ads may be shown and a rewarded placement is ready, a choice dialog
					// opens; otherwise the claim is sent at once with the coin rain.
					if (AppInstance.getInstance().getUser().canShowAds() &&
						AdManager.isRewardedAvailable(AdManager.AdPlacementKind.REWARDED_PLACEMENT_BONUS_GAME_REWARD)) {
						MoreButtonsDialogScene claimWithOptions =
							new MoreButtonsDialogScene(838, 1355);
						claimWithOptions.setCancelable(false);
						claimWithOptions.closeOnAction = false;
						claimWithOptions.showFirstButton = true;
						claimWithOptions.showSecondButton = true;
						claimWithOptions.showThirdButton = false;
						claimWithOptions.showCancelButton = false;

						// The second button is the plain claim: it closes the dialog and claims
						// with the coin rain.
						claimWithOptions.secondButton.setIconColor(app.iconSheet.getIcon(68));
						claimWithOptions.secondButton.setText(app.getString(1345));
						claimWithOptions.secondButton.setActionListener(new ClickListener() {
							@Override
							public void onClick(PointerInputEvent e, Widget c) {
								claimWithOptions.close();
								sendClaimRequest(true);
							}
						});

						claimWithOptions.firstButton.setIconColor(app.iconSheet.getIcon(418));
						// The first button's label adds " +", the formatted value 2.0 and a glyph
						// character to the claim text.
						String amount = " +" + GameConfig.formatNumber(2.0F) + "\u2852";
						claimWithOptions.firstButton.setText
							(app.getString(1345) + amount);
						claimWithOptions.firstButton.setActionListener(new ClickListener() {
							@Override
							public void onClick(PointerInputEvent event, Widget widget) {
								// Asks for confirmation first; after OK it closes both dialogs,
								// opens the rewarded-video dialog and sends the claim with
								// showRain false.
								ConfirmationDialogScene dialog =
									new ConfirmationDialogScene(1402, 1727);
								dialog.okButton.setActionListener(new ClickListener() {
									@Override
									public void onClick(PointerInputEvent e, Widget c) {
										dialog.close();
										claimWithOptions.close();

										RewardedAdDialogScene.show
											(game, ItemType.REWARDED_VIDEO_FOR_GAME_WIN_BONUS);
										sendClaimRequest(false);
									}
								});
								SceneManager.push(dialog);
							}
						});
						app.setBlueToGreen(claimWithOptions.firstButton, true);
						SceneManager.push(claimWithOptions);
					} else {
						sendClaimRequest(true);
					}
				} else {
					// Not ready: a dialog whose text has its "#" replaced by the remaining time,
					// formatted without the animated icon.
					DialogScene dialog = new DialogScene(
						app.getString(1347),
						app.getString(1346)
							.replace("#", formatDurationFlagged(remaining, textBuilder, app, false))
					);
					SceneManager.push(dialog);
				}
			}
		});
		Widget content = new Widget();
		content.layoutWeightX = 1;
		content.setLayout(new VerticalStack(app.halfLineHeight / 2).setHorizontalAnchor(Alignment.CENTER));
		// A ready button gets a spacer in place of the timer row, so its content height still
		// differs from the timer layout.
		if (ready) {
			content.addVerticalSpacer(app.halfLineHeight);
		} else {
			Widget top = new Widget(new HorizontalStack(app.spaceWidth / 2).setVerticalAnchor(Alignment.CENTER));
			top.addChild(new LabelActor(new AnimPlayer(app.iconSheet, 4)));
			String timerText = formatCompactDuration(remaining, textBuilder, app);
			top.addChild(app.createSecondaryLabel(timerText).setJustify(Alignment.CENTER));

			content.addChild(top);
		}

		int iconIndex = getRewardIconCount();

		content.addChild(new LabelActor(app.imageSheet.getIcon(iconIndex)));
		content.addChild(app.createSecondaryLabel(text).setJustify(Alignment.CENTER));
		button.addChild(content);

		// A ready button gets the blue-to-green shader and its detailed background, and each
		// direct child of content gets the DEFAULT shader instead.
		if (ready) {
			button.shader = app.canvas.getCachedShader(ShaderType.BLUE_TO_GREEN);
			button.setMainImage(button.getDetailedBackground());
			for (int i = 0; i < content.getChildCount(); i++) {
				Widget child = content.getChild(i);
				child.shader = app.canvas.getCachedShader(ShaderType.DEFAULT);
			}
		}
		return button;
	}

	/**
	 * Maps the reward race to an image sheet index: Titans 5, Khraleans 6, and every other race 4.
	 */
	private int getRewardIconCount() {
		int iconIndex = 0;
		switch (reward.race) {
			default:
				iconIndex = 4;
				break;
			case Titans:
				iconIndex = 5;
				break;
			case Khraleans:
				iconIndex = 6;
				break;
		}
		return iconIndex;
	}

	/**
	 * On success with a GIFT_TO_PLAYER stack, it can show the coin rain, then sets a wipe effect
	 * on the parent and records the amount as a negative analytics value. refreshView runs after
	 * every result, failed ones included.
	 */
	private void sendClaimRequest(final boolean showRain) {
		ClaimMissionRewardCommand command = new ClaimMissionRewardCommand(game);
		command.addListener(new CommandListener() {
			@Override
			public void onResult(boolean success) {
				if (success && reward.visibility.itemType == ItemType.GIFT_TO_PLAYER) {
					if (showRain) {
						CoinRainScene.RainReward
							rainReward = CoinRainScene.RainReward.forAmount(reward.visibility.amount, 0);
						SceneManager.push(new CoinRainScene(rainReward));
					}
					parent.frontNode = new WipeEffect(reward.race);
					UiFactory.getCanvas().spookyAnalyticsJSONObject.addIapStat
						("GAME_REWARD", -reward.visibility.amount, 1);
				}

				refreshView();
			}
		});
		command.execute();
	}

	/**
	 * Both conditions must hold; for example, AVAILABLE with 30,000 ms remaining is not claimable.
	 */
	public boolean isClaimable() {
		return reward.availability == Availability.AVAILABLE &&
			reward.visibility.remainingMillis <= 0;
	}

	/**
	 * Rebuilds the children from the reward's current availability, then asks the parent to lay
	 * out its layers again.
	 */
	public void refreshView() {
		// Set first, so onFrameUpdate does not rebuild again for the same version.
		renderedVersion = rewardVersion;
		detachAllChildren();
		Availability availability = reward.availability;
		// AVAILABLE sizes the width from the claim button; every other state takes its width from
		// the parent.
		policyWidth = availability == Availability.AVAILABLE ?
			SizeRule.FROM_CHILDREN : SizeRule.FROM_PARENT;
		switch (availability) {
			default:
				break;
			case AVAILABLE:
				addChild(claimButton);
				break;
			case CLAIMED: {
				textBuilder.reset();
				// A gift shows its count. Any other item shows an orange title, with a prefix when
				// the amount is above 1; for example, an amount of 3 gives "3x " before the title.
				ItemType item = reward.visibility.itemType;
				switch (item) {
					case GIFT_TO_PLAYER:
						textBuilder.appendCount(reward.visibility.amount);
						break;
					default:
						textBuilder.append('┎');
						textBuilder.appendWide(0xffa500);
						if (reward.visibility.amount > 1) {
							textBuilder.appendText(reward.visibility.amount + "x ");
						}
						textBuilder.appendText(item.getTitle());
						textBuilder.append('┑');
						break;
				}
				if (rewardVersion > 0) {
					textBuilder.appendText(" + ").appendCount(rewardVersion);
				}
				String text = app.getTextWithoutDot(1351);
				text = text.replace("#", textBuilder.toString());
				statusText.setText(TextBuilder.wrapDefault(text));
				addChild(statusText);
			}
				break;
			case EXPIRED: {
				String text = app.getString(1349);
				statusText.setText(TextBuilder.wrapDefault(text));
				addChild(statusText);
			}
				break;
			case NOT_AVAILABLE:
				// With countInPeriod 3 and round 1, the extra sentence has its "#" replaced by 3;
				// from round 3 on, only the period text is shown.
				String text = app.getPeriodText(1364);
				int countInPeriod = RewardCalculator.countRewards(game);
				if (game.round < countInPeriod) {
					int textId = game.isRated() ? 1365 :
						1366;
					String untilReward = app.getString(textId).replace("#", "" + countInPeriod);
					text += " " + untilReward;
				}
				statusText.setText(TextBuilder.wrapDefault(text));
				addChild(statusText);
				break;
		}
		parent.layoutLayers();
	}

	/**
	 * Forces the reward to AVAILABLE with a gift stack of amount 5.
	 */
	public void setClaimAvailable() {
		reward.availability = Availability.AVAILABLE;
		reward.visibility = new ItemStack(ItemType.GIFT_TO_PLAYER, 5, 0);
	}
}
