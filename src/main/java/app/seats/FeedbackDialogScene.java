/*
 * Builds a horizontal row of thumbs-up and thumbs-down feedback buttons and turns a selection into
 * a reward request. The two feedback buttons share one radio group and cannot be deselected. A
 * click that leaves a button selected calls sendFeedbackReward, which sends a MapFeedbackRequest
 * only while pendingCoins or pendingBonus is positive. setFeedbackState changes the selection from
 * stored feedback with the click listeners detached. The constructor adds only the two feedback
 * buttons; the messages button joins the row once setGame is called, and its click reads the game
 * that setGame stored.
 */
package app.seats;

import anim.Gob;
import anim.NinePatchLayout;
import app.command.CommandListener;
import app.input.ClickListener;
import app.layout.HorizontalStack;
import app.layout.SizeRule;
import app.level2.BattleSettings;
import app.pointer.PointerInputEvent;
import app.request2.MapFeedbackRequest;
import app.ui3.UiFactory;
import app.widget.IconTextButton;
import app.widget.StateBackground;
import java.util.ArrayList;
import scene.LabelActor;
import game.scene.Scene;
import ui.widget.Alignment;
import ui.widget.Widget;
import calnenix.game.ui.Toast;
import calnenix.scene.chat.SendPrivateMessageDialogScene;

public class FeedbackDialogScene extends Widget {

	private final Scene parentScene;

	/**
	 * Shared UiFactory instance that supplies icons, frames, strings and spacing for every button
	 * built here.
	 */
	private final UiFactory app;

	public final IconTextButton positiveButton, negativeButton;
	public final IconTextButton messagesButton;
	/**
	 * Public amounts sent with the reward request; sendFeedbackReward does nothing unless at least
	 * one of the two is above zero. applyFeedback overwrites pendingBonus.
	 */
	public int pendingCoins;
	public int pendingBonus;
	/**
	 * Stays null until setGame runs; the messages click passes this value to
	 * SendPrivateMessageDialogScene.openFeedback.
	 */
	private BattleSettings game;

	public FeedbackDialogScene(Scene parent) {
		this.parentScene = parent;
		app = UiFactory.getInstance2();

		// Each feedback button gets a pair of icons from the icon sheet, which
		// createFeedbackButton hands to setColors.
		Gob smallThumbUpIcon = app.iconSheet.getIcon(126);
		Gob largeThumbUpIcon = app.iconSheet.getIcon(125);
		positiveButton = createFeedbackButton(smallThumbUpIcon, largeThumbUpIcon);
		Gob mediumThumbDownIcon = app.iconSheet.getIcon(128);
		Gob largeThumbDownIcon = app.iconSheet.getIcon(127);
		negativeButton = createFeedbackButton
			(mediumThumbDownIcon, largeThumbDownIcon);

		// The messages button opens the private message dialog for the current game and shows a
		// toast only when that dialog reports success.
		messagesButton = createActionButton(26, new ClickListener() {
			@Override
			public void onClick(PointerInputEvent event, Widget widget) {
				logMessage("MESSAGES");
				SendPrivateMessageDialogScene.openFeedback
					(game, new CommandListener() {
						@Override
						public void onResult(boolean success) {
							if (success) {
								Toast.show(app.getString(1248));
							}
						}
					});
			}
		});
		// Copies the negative button's height and fixes the size rule, so the messages button
		// keeps the feedback buttons' height instead of sizing from its icon; negativeButton must
		// already exist at this point.
		messagesButton.heightProperty.set(negativeButton.heightProperty.get());
		messagesButton.policyHeight = SizeRule.FROM_ITSELF;
		messagesButton.resetHeightPolicy();

		// Must run after both feedback buttons exist; the returned array is not used here.
		setupFeedbackButtons();

		setLayout(new HorizontalStack(app.spaceWidth)
			.setVerticalAnchor(Alignment.CENTER));
		addChild(positiveButton);
		addChild(negativeButton);

		// The listeners are attached last, so nothing that happens while the buttons are built
		// sends a reward; positive sends showAnimation true, negative sends false.
		positiveButton.setActionListener(new ClickListener() {
			@Override
			public void onClick(PointerInputEvent event, Widget widget) {
				if (positiveButton.isSelected()) {
					sendFeedbackReward(true);
				}
			}
		});
		negativeButton.setActionListener(new ClickListener() {
			@Override
			public void onClick(PointerInputEvent event, Widget widget) {
				if (negativeButton.isSelected()) {
					sendFeedbackReward(false);
				}
			}
		});
	}

	/**
	 * Builds a menu-item button with two icons and frame 3 as its anchor, with text centered and
	 * deselection disabled.
	 */
	private IconTextButton createFeedbackButton(Gob smallIcon, Gob largeIcon) {
		IconTextButton button = app.createMenuItem(parentScene, -1);
		button.setColors(smallIcon, largeIcon);
		NinePatchLayout frame = app.guiSheet.getFrame(3).toLayout();
		button.setAllowDeselect(false);  // do not allow selected button to become deselected
		button.setAnchor(frame);
		button.setHorizontalAlign(Alignment.CENTER);
		return button;
	}

	/**
	 * Puts both buttons in radio mode with the same group list, so the two behave as one choice.
	 */
	private IconTextButton[] setupFeedbackButtons() {
		positiveButton.setRadioMode(true);
		negativeButton.setRadioMode(true);
		ArrayList<StateBackground> group = new ArrayList<StateBackground>();
		group.add(positiveButton);
		group.add(negativeButton);
		positiveButton.setRadioGroup(group);
		negativeButton.setRadioGroup(group);
		return new IconTextButton[]{positiveButton, negativeButton};
	}

	/**
	 * An iconIndex of -1 gives a null icon, so createActionButton(-1, listener) builds a framed
	 * button with an empty LabelActor.
	 */
	public IconTextButton createActionButton(int iconIndex, ClickListener listener) {
		Gob icon = iconIndex == -1 ? null : app.iconSheet.getIcon(iconIndex);
		return createIconButton(icon, listener);
	}

	/**
	 * Builds a framed button that holds only the icon, centered both ways, and ties it to the
	 * parent scene with a null tag.
	 */
	public IconTextButton createIconButton(Gob icon, ClickListener listener) {
		NinePatchLayout frame;
		frame = app.guiSheet.getFrame(3).toLayout();
		LabelActor contents = new LabelActor(icon);  // button icon
		IconTextButton button = new IconTextButton(frame, contents);
		button.setAnchor(frame);
		button.setActionListener(listener);
		button.setAlignment(Alignment.CENTER, Alignment.CENTER);
		button.setSceneAndTag(parentScene, null);
		return button;
	}

	/**
	 * For example, coins 0 and bonus 0 return at once, while coins 0 and bonus 3 send a request.
	 * The alpha animations are started right after start(), without waiting for the result.
	 */
	public void sendFeedbackReward(final boolean showAnimation) {

		boolean noReward = pendingCoins <= 0 && pendingBonus <= 0;
		if (noReward)return;

		//  ------------------- send feedback reward ---------------------
		MapFeedbackRequest command = new MapFeedbackRequest
			(pendingCoins, pendingBonus, showAnimation);
		command.addListener(new CommandListener() {
			@Override
			public void onResult(boolean success) {
				if (success) {
					Toast.show(app.getString(1248));
				}
			}
		});
		command.start();
		positiveButton.alphaProperty.animateTo(255, 100);
		negativeButton.alphaProperty.animateTo(255, 100);
	}

	/**
	 * Stores the entry's gameId as the pending bonus, then shows its polarity without sending
	 * anything.
	 */
	public void applyFeedback(MapFeedbackManager.MapFeedback mapFeedback) {
		this.pendingBonus = mapFeedback.gameId;
		setFeedbackState(mapFeedback.feedback);
	}

	/**
	 * Polarity NONE leaves both buttons unselected, and POSITIVE or NEGATIVE selects only the
	 * matching one. The listeners are read first so they can be put back after the change.
	 */
	public void setFeedbackState(BattleSettings.Polarity feedbackType) {
		// hack: while setting feedback, don't send feedback reward
		ClickListener positiveListener = positiveButton.getActionListener();
		ClickListener negativeListener = negativeButton.getActionListener();
		positiveButton.setActionListener(null);
		negativeButton.setActionListener(null);
		positiveButton.setSelected(feedbackType == BattleSettings.Polarity.POSITIVE);
		negativeButton.setSelected(feedbackType == BattleSettings.Polarity.NEGATIVE);
		positiveButton.setActionListener(positiveListener);
		negativeButton.setActionListener(negativeListener);
	}

	/**
	 * Rebuilds the children so that the messages button sits between the positive and negative
	 * buttons.
	 */
	public void setGame(BattleSettings game) {
		this.game = game;

		detachAllChildren();
		addChild(positiveButton);
		addChild(messagesButton);
		addChild(negativeButton);
	}
}
