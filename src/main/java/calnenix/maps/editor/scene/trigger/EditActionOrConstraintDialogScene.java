/*
 * Base for the trigger editor dialogs that each edit one action or constraint. onInit calls
 * buildContent to create the widgets, then the parent's onInit, then syncFromModel to copy the
 * model into them. The OK button calls isValid, then either runs applyChanges and closes or calls
 * onRejected. Helper factories build comparison, player, range and unit-picker controls. The
 * selectedIndex field links a bound player spinner, the unit selector and the unit icons.
 */
package calnenix.maps.editor.scene.trigger;

import scene.LabelActor;

import app.input.ClickListener;

import app.ai.Mission;

import app.pointer.PointerInputEvent;

import game.rule.Comparison;

import app.animation.ScaledSprite;

import game.scene.SceneManager;

import app.battle.UnitRace;
import app.battle.UnitType;

import calnenix.maps.editor.scene.UnitSelectorDialogScene;

import calnenix.scene.menu.support.ScrollableMenuDialogScene;

import ui.widget.Widget;

import app.widget.IconTextButton;
import app.widget.ModelObserver;
import app.widget.NumberRangeModel;
import app.widget.Spinner;

public abstract class EditActionOrConstraintDialogScene extends ScrollableMenuDialogScene
{
	/**
	 * Player index used when drawing unit icons and opening the unit selector; bindMenuSelection
	 * updates it.
	 */
	int selectedIndex;

	public EditActionOrConstraintDialogScene(final int i, final int flags)
	{
		super(i, flags);
		registerClickHandler();
	}

	public EditActionOrConstraintDialogScene(final String title, final String text)
	{
		super(title, text);
		registerClickHandler();
	}

	abstract void applyChanges();

	abstract void buildContent();

	Spinner createDefaultMenu()
	{
		final Spinner optionMenu = app.createSpinner(this);
		optionMenu.setObjects(Comparison.LABELS);
		return optionMenu;
	}

	Spinner createOptionalPlayerMenu(final Mission map, final boolean allowAny)
	{
		// Without allowAny, entries run from 1 to the number of players; with it the range starts
		// at 0 and the first entry reads Any.
		final Spinner playerMenu = app.createSpinner(this);
		if (allowAny == false)
			playerMenu.setRange(1, map.players.length, 1);
		else
			playerMenu.setModel(
					// Start the range at 0 instead of 1
					new NumberRangeModel(0, map.players.length, 1)
					{
						@Override
						public String getText()
						{
							if (getSelectedIndex() == 0)
								return "Any";
							return super.getText();
						}
					});
		return playerMenu;
	}

	Spinner createPlayerMenu(final Mission map)
	{
		return createOptionalPlayerMenu(map, false);
	}

	Spinner createRangeMenu(final int min, final int max)
	{
		return createSteppedRangeMenu(min, max, 1);
	}

	private void registerClickHandler()
	{
		// Unlike a menu, the editor is confirmed with the dialog's OK button.
		this.showOkButton = true;
		// With the default isValid, OK always applies and closes; a subclass that overrides
		// isValid keeps the dialog open and gets onRejected instead.
		this.setOkListener(new ClickListener()
		{
			@Override
			public void onClick(final PointerInputEvent event, final Widget source)
			{
				if (isValid())
				{
					applyChanges();
					EditActionOrConstraintDialogScene.this.close();
				}
				else
					onRejected();
			}
		});
	}

	boolean isValid()
	{
		return true;
	}

	@Override
	public void onInit()
	{
		// syncFromModel runs after buildContent so the widgets it writes to already exist.
		buildContent();
		super.onInit();
		syncFromModel();
	}

	Comparison currentOptionValue(final Spinner optionSpinner)
	{
		return Comparison.fromLabel(optionSpinner.getModel().getText());
	}

	UnitType createUnitSpec(final int player, final Mission map, final short unitIndex)
	{
		return UnitType.create(map.getPlayerStats(player), unitIndex);
	}

	Spinner createSteppedRangeMenu(final int min, final int max, final int step)
	{
		final Spinner rangeMenu = app.createSpinner(this);
		rangeMenu.setRange(min, max, step);
		return rangeMenu;
	}

	void onRejected()
	{
	}

	IconTextButton createUnitSelectButton(final UnitType initialUnit, final UnitChooser chooser)
	{
		final IconTextButton button = app.createLinkButton(this, app.getString(1838), null);
		button.setClickListener(new ClickListener()
		{
			@Override
			public void onClick(final PointerInputEvent event, final Widget source)
			{
				// The tag holds the unit last shown by showUnitIcon, so the selector opens on that
				// unit's race.
				final UnitType unitType = (UnitType) button.getTag();
				SceneManager.show(new UnitSelectorDialogScene(unitType.race, selectedIndex)
				{
					@Override
					public void onUnitSelected(final UnitType spec)
					{
						// The chooser is told first, then the button's icon and tag are updated,
						// then the selector itself closes.
						chooser.onUnitChosen(spec);
						showUnitIcon(button, spec);
						close();	// Dismiss the dialog when a selection is made
					}
				});
			}
		});
		// Sets the tag before any click can read it.
		showUnitIcon(button, initialUnit);
		return button;
	}

	protected UnitType unitTypeFor(final int playerId, final Mission map)
	{
		// A player id of 0 or less falls back to the Sapiens race; the unit index is always 1.
		return UnitType.create((playerId > 0) ? map.getPlayerStats(playerId) : UnitRace.Sapiens, (short) 1);
	}

	void bindMenuSelection(final Spinner menu, final IconTextButton button)
	{
		menu.getModel().addListener(new ModelObserver()
		{
			@Override
			public void onChanged(final Object source)
			{
				// Remember the selected player (the menu values start at 1)
				final int selection = menu.getModel().getSelectedIndex() - 1;
				if (selection >= 0)
					selectedIndex = selection;

				// Redraw the icon for the selected player
				final UnitType unitType = (UnitType) button.getTag();
				showUnitIcon(button, unitType);
			}
		});
	}

	void selectOption(final Spinner optionMenu, final Comparison comparisonOption)
	{
		optionMenu.getModel().setSelected(comparisonOption.getLabel());
	}

	void showUnitIcon(final IconTextButton button, final UnitType unitType)
	{
		// The icon is drawn for selectedIndex, so it follows the player chosen in a bound menu.
		final ScaledSprite icon = app.createIconAt(unitType, selectedIndex);
		final LabelActor svgLabel = new LabelActor(icon);
		// Scaled to fit an 80 by 80 box and centred.
		svgLabel.sizeToFit(80.0F, 80.0F);
		svgLabel.setCenterContent(true);
		button.setIcon(svgLabel);
		// The tag is what later clicks and bindMenuSelection read back as the current unit.
		button.setTag(unitType);
	}

	abstract void syncFromModel();

	/**
	 * Callback through which createUnitSelectButton reports the unit picked in the selector.
	 */
	interface UnitChooser
	{
		void onUnitChosen(UnitType tu);
	}
}
